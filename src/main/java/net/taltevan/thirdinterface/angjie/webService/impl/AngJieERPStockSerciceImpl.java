/*
 * Calls four stock operations of an external SOAP service for one account: read warehouse stock
 * for a set of SKUs, freeze stock under a key, cancel that freeze, and change the frozen
 * quantities. Each method opens a new Axis Call to the URL from AngJieInterfaceUtil, turns its
 * JSONArray argument into JSON text, and sends it with the other values as xsd:string parameters.
 * It then merges the string return with the result and message out-parameters, plus code for every
 * operation except the read, into a JSON object string. That string is printed to standard output
 * and returned. The freeze, cancel and update calls all take the same acId and key pair.
 */
package net.taltevan.thirdinterface.angjie.webService.impl;

import java.net.URL;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import net.taltevan.thirdinterface.angjie.common.AngJieInterfaceUtil;
import net.taltevan.thirdinterface.angjie.webService.service.IAngJieERPStockService;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 结算库存接口实现
  */
public class AngJieERPStockSerciceImpl implements IAngJieERPStockService {
    /**
     * 获取erp库存
     * @param acId ecAccountId
     * @param whId 仓库Id
     * @param skuIds 商品Id集合
     * @return {"strRet":"true","result":"","message":""}
     * @throws Exception 调用失败时
     */
    @Override
    public String getAngJieERPStock(String acId, String whId,
                                    JSONArray skuIds) throws Exception {
        try{
            String webServiceUrl= AngJieInterfaceUtil.getWebServiceUrl();
            Service service = new Service();
            Call call = (Call)service.createCall();
            call.setTargetEndpointAddress(new URL(webServiceUrl));
            call.setSOAPActionURI("urn:wcfEC/GetGdsStock");
            call.setOperationName(new QName("","GetGdsStock"));
            call.addParameter("acId", XMLType.XSD_STRING, ParameterMode.IN);
            call.addParameter("whId",XMLType.XSD_STRING,ParameterMode.IN);
            call.addParameter("skuIds", XMLType.XSD_STRING, ParameterMode.IN);
            call.setReturnType(XMLType.XSD_STRING);
            // skuIds.toString() gives compact JSON text such as ["1001","1002"]. A null array
            // throws a NullPointerException here, which the catch below rewraps like any other
            // failure.
            String strRet = (String)call.invoke(new Object[]{acId,whId,skuIds.toString()});
            Map resultMap=call.getOutputParams();//获取执行结果集
            JSONObject result=new JSONObject();
            result.put("strRet",strRet);
            // Out-parameters are looked up by unqualified QName after invoke. A name the service
            // did not return yields null, and org.json then leaves that key out.
            result.put("result",resultMap.get(new QName("","result")));
            result.put("message",resultMap.get(new QName("","message")));
            System.out.println("result is "+result);
            return result.toString();
        }catch (Exception ex){
            ex.printStackTrace();
            // The cause's message is appended with no separator, and only that message is kept.
            // The stack trace goes to standard error.
            throw new  Exception("获取erp库存失败"+ex.getMessage());
        }
    }

    /**
     * 锁定erp库存
     * @param acId ecAccountId
     * @param key billno
     * @param opLedger 商品id与数量集合
     * @return {"strRet":"true","result":"","message":"","code":""}
     * @throws Exception 调用失败时
     */
    @Override
    public String lockAngJieERPStock(String acId, String key,
                                     JSONArray opLedger) throws Exception {
        try{
            String webServiceUrl= AngJieInterfaceUtil.getWebServiceUrl();
            Service service = new Service();
            Call call = (Call)service.createCall();
            call.setTargetEndpointAddress(new URL(webServiceUrl));
            call.setSOAPActionURI("urn:wcfEC/FreezeGdsStock");
            call.setOperationName(new QName("","FreezeGdsStock"));
            call.addParameter("acId", XMLType.XSD_STRING, ParameterMode.IN);
            call.addParameter("key",XMLType.XSD_STRING,ParameterMode.IN);
            // opLedger is sent as a single JSON string that keeps the array's element order.
            call.addParameter("opLedger", XMLType.XSD_STRING, ParameterMode.IN);
            call.setReturnType(XMLType.XSD_STRING);
            String strRet = (String)call.invoke(new Object[]{acId,key,opLedger.toString()});
            Map resultMap=call.getOutputParams();//获取执行结果集
            JSONObject result=new JSONObject();
            result.put("strRet",strRet);
            result.put("result",resultMap.get(new QName("","result")));
            result.put("message",resultMap.get(new QName("","message")));
            // The freeze-related calls also pass back a code out-parameter, which is copied
            // through unchanged.
            result.put("code",resultMap.get(new QName("","code")));
            System.out.println("result is "+result);
            return result.toString();
        }catch (Exception e){
            e.printStackTrace();
            // The same wrapping applies as in the stock read: the message is prefixed, and the
            // cause's stack trace is only printed.
            throw new  Exception("锁定erp库存失败"+e.getMessage());
        }
    }

    /**
     * 释放库存(取消)
     * @param acId ecAccountId
     * @param key billno
     * @param skuIds 以opLedger参数发送的商品集合
     * @return {"strRet":"true","result":"","message":"","code":""}
     * @throws Exception 调用失败时
     */
    @Override
    public String releaseAngJieERPStock(String acId, String key,
                                        JSONArray skuIds) throws Exception {
        try{
            String webServiceUrl= AngJieInterfaceUtil.getWebServiceUrl();
            Service service = new Service();
            Call call = (Call)service.createCall();
            call.setTargetEndpointAddress(new URL(webServiceUrl));
            call.setSOAPActionURI("urn:wcfEC/CancelFreezeGdsStock");
            call.setOperationName(new QName("","CancelFreezeGdsStock"));
            call.addParameter("acId", XMLType.XSD_STRING, ParameterMode.IN);
            call.addParameter("key",XMLType.XSD_STRING,ParameterMode.IN);
            // The cancel operation takes its items in a parameter named opLedger, so the skuIds
            // array is bound to that name.
            call.addParameter("opLedger", XMLType.XSD_STRING, ParameterMode.IN);
            call.setReturnType(XMLType.XSD_STRING);
            // The values are bound by position to acId, key and opLedger, as declared above.
            String strRet = (String)call.invoke(new Object[]{acId,key,skuIds.toString()});
            Map resultMap=call.getOutputParams();//获取执行结果集
            JSONObject result=new JSONObject();
            result.put("strRet",strRet);
            result.put("result",resultMap.get(new QName("","result")));
            result.put("message",resultMap.get(new QName("","message")));
            result.put("code",resultMap.get(new QName("","code")));
            System.out.println("result is "+result);

            return result.toString();
        }catch (Exception ex){
            ex.printStackTrace();
            throw new  Exception("释放erp库存失败"+ex.getMessage());
        }
    }

    /**
     * 修改已锁定的erp库存
     * @param acId ecAccountId
     * @param key billno
     * @param opLedger 商品id与数量集合
     * @return {"strRet":"true","result":"","message":"","code":""}
     * @throws Exception 调用失败时
     */
    @Override
    public String updateFreezeAngJieERPStock(String acId, String key,
                                             JSONArray opLedger) throws Exception {
        try{
            String webServiceUrl= AngJieInterfaceUtil.getWebServiceUrl();
            Service service = new Service();
            Call call = (Call)service.createCall();
            call.setTargetEndpointAddress(new URL(webServiceUrl));
            // This is the only method that explicitly switches SOAPAction use on before setting
            // the action URI.
            call.setUseSOAPAction(true);
            call.setSOAPActionURI("urn:wcfEC/updateFreezeGdsStock");//设置SoapAction
            // The SOAPAction names updateFreezeGdsStock, while the operation element is
            // UpdateGdsStock. Both are sent exactly as set, so changing either one changes what
            // the service receives.
            call.setOperationName(new QName("","UpdateGdsStock"));
            call.addParameter("acId", XMLType.XSD_STRING, ParameterMode.IN);
            call.addParameter("key",XMLType.XSD_STRING,ParameterMode.IN);
            call.addParameter("opLedger", XMLType.XSD_STRING, ParameterMode.IN);
            call.setReturnType(XMLType.XSD_STRING);
            // The argument order matches the three addParameter calls: account, key, then the
            // serialised ledger.
            String strRet = (String)call.invoke(new Object[]{acId,key,opLedger.toString()});
            Map resultMap=call.getOutputParams();//获取执行结果集
            JSONObject result=new JSONObject();
            result.put("strRet",strRet);
            result.put("result",resultMap.get(new QName("","result")));
            result.put("message",resultMap.get(new QName("","message")));
            result.put("code",resultMap.get(new QName("","code")));
            System.out.println("result is "+result);
            return result.toString();

        }catch (Exception ex){
            ex.printStackTrace();
            // The message prefix tells a failed update apart from a failed freeze or cancel, since
            // all three share the same return shape.
            throw new  Exception("修改锁定erp库存失败"+ex.getMessage());
        }
    }
}
