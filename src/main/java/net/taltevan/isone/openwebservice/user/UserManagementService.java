/*
 * Declares a SOAP user lookup service whose operations each take a sign parameter and return their
 * answer as a string.
 */
package net.taltevan.isone.openwebservice.user;

import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.ws.BindingType;

@WebService(targetNamespace = "http://ws.api.member.com/")
@SOAPBinding(style = SOAPBinding.Style.RPC)
@BindingType(value = "http://www.w3.org/2003/05/soap/bindings/HTTP/")
public interface UserManagementService {


	/**
	 * 获取商户用户信息(通过电话号码判断是否为商户用户)
	 */
	public String getUserInfoByPhone(@WebParam(name = "phone") String phone, @WebParam(name = "sign") String sign) throws Exception;

	/**
	 * 获取用户积分账户余额（通过用户Id查询）
	 */
	public String getUserIntegralByUserId(@WebParam(name = "userId") String userId, @WebParam(name = "sign") String sign) throws Exception;

	/**
	 * 获取用户会员卡（通过用户Id查询）
	 */
	public String getUserCardByUserId(@WebParam(name = "userId") String userId, @WebParam(name = "sign") String sign) throws Exception;
	
	/**
	 * 获取用户定单信息（通过用户Id查询对应定单）
	 */
	public String getOrderByUserId(@WebParam(name = "userId") String userId, @WebParam(name = "start") long start,@WebParam(name = "limit") long limit, @WebParam(name = "sign") String sign) throws Exception;

}
