package net.taltevan.thirdinterface.angjie.webService.ECMember.service;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.ws.BindingType;

/**
 * 电商会员积分互转接口
  */
@WebService(targetNamespace = "http://ws.api.member.com/")
@SOAPBinding(style = SOAPBinding.Style.RPC)
@BindingType(value = "http://www.w3.org/2003/05/soap/bindings/HTTP/")
public interface ECMemberInterfaceSercvice {
    //积分调入
    @WebMethod
    public String getOnMemberSource(@WebParam(name = "offMemberId") String offMemberId,
                                    @WebParam(name = "onMemberId") String onMemberId,
                                    @WebParam(name = "offMemberCardNo") String offMemberCardNo);

    //积分记录查询
    @WebMethod
    public String getMemberSourceRecords(@WebParam(name = "cErpID") String cErpID,
                                         @WebParam(name = "cEcID") String cEcID,
                                         @WebParam(name = "cCardNo") String cCardNo,
                                         @WebParam(name = "cStTime") String cStTime,
                                         @WebParam(name = "cEtTime") String cEtTime,
                                         @WebParam(name = "cConsumerType") String cConsumerType,
                                         @WebParam(name = "page") String page,
                                         @WebParam(name = "pageSize") String pageSize);


    //积分调换
    @WebMethod
    public String tranMemberSource(@WebParam(name = "cErpID") String cErpID,
                                   @WebParam(name = "cEcID") String cEcID,
                                   @WebParam(name = "cCardNo") String cCardNo,
                                   @WebParam(name = "cAmount") String cAmount,
                                   @WebParam(name = "cRatio") String cRatio,
                                   @WebParam(name = "transcationType") String transcationType);
}
