/*
 * Wraps four SOAP operations of the ERP web service with Apache Axis: stock query, freeze, cancel
 * freeze and stock update. Each method builds a new Service and Call against the URL from
 * ThirdConnection.getWebServiceUrl(). It declares three string IN parameters, sends the JSONArray
 * as its JSON text, and reads the returned string as the state. That state and the output
 * parameter named result are copied into a JSONObject whose text is returned for callers to parse.
 * Freeze and update also copy message and code.
 */
package net.taltevan.thirdinterface.taifu.imp;

import java.net.URL;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.thirdinterface.taifu.IThirdWebServiceMethodService;
import net.taltevan.thirdinterface.taifu.bean.ThirdConnection;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;
import org.json.JSONArray;
import org.json.JSONObject;

public class ThirdWebServiceMethodServiceImp implements IThirdWebServiceMethodService {
    IPigeonEngine pigeon;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    @Override
    public String getThirdProductERPStock(String acId, String whId, JSONArray skuIds) throws Exception {
        String webServiceUrl = ThirdConnection.getWebServiceUrl();
        Service service = new Service();
        // Service and Call are created per request, so no call state is shared between
        // invocations.
        Call call = (Call) service.createCall();
        call.setTargetEndpointAddress(new URL(webServiceUrl));
        // The SOAP action URI and the operation name both name GetGdsStock; the operation is in
        // the empty namespace.
        call.setSOAPActionURI("urn:wcfEC/GetGdsStock");
        call.setOperationName(new QName("", "GetGdsStock"));
        call.addParameter("acId", XMLType.XSD_STRING, ParameterMode.IN);
        call.addParameter("whId", XMLType.XSD_STRING, ParameterMode.IN);
        call.addParameter("skuIds", XMLType.XSD_STRING, ParameterMode.IN);
        call.setReturnType(XMLType.XSD_STRING);
        // Arguments are positional, in the order the parameters were added. The return value is
        // kept as the state string that callers test against "true".
        String state = (String) call.invoke(new Object[]{acId, whId, skuIds.toString()});
        // Output parameters are read after invoke and looked up by QName. A missing result entry
        // gives null, which JSONObject.put treats as removing the key.
        Map resultMap = call.getOutputParams();
        JSONObject result = new JSONObject();
        result.put("state", state);
        result.put("result", resultMap.get(new QName("", "result")));
        System.out.println("result is " + result);
        return result.toString();
    }

    @Override
    public String lockThirdProductERPStock(String acId, String key, JSONArray opLedger) throws Exception {
        // Unlike the other three methods, every failure here, a timeout included, is rethrown as a
        // plain Exception with a fixed prefix before the original message.
        try {
            String webServiceUrl = ThirdConnection.getWebServiceUrl();
            Service service = new Service();
            Call call = (Call) service.createCall();
            call.setTargetEndpointAddress(new URL(webServiceUrl));
            call.setSOAPActionURI("urn:wcfEC/FreezeGdsStock");
            call.setOperationName(new QName("", "FreezeGdsStock"));
            call.addParameter("acId", XMLType.XSD_STRING, ParameterMode.IN);
            call.addParameter("key", XMLType.XSD_STRING, ParameterMode.IN);
            call.addParameter("opLedger", XMLType.XSD_STRING, ParameterMode.IN);
            call.setReturnType(XMLType.XSD_STRING);
            String state = (String) call.invoke(new Object[]{acId, key, opLedger.toString()});
            Map resultMap = call.getOutputParams();
            JSONObject result = new JSONObject();
            result.put("state", state);
            result.put("result", resultMap.get(new QName("", "result")));
            // message and code are copied as well; modifyOrderERPLedger puts them into its reply
            // when a freeze is refused.
            result.put("message", resultMap.get(new QName("", "message")));
            result.put("code", resultMap.get(new QName("", "code")));
            System.out.println("result is " + result);
            return result.toString();
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("锁定宏远erp库存失败" + e.getMessage());
        }
    }

    @Override
    public String releaseThirdProductERPStock(String acId, String key, JSONArray skuIds) throws Exception {
        String webServiceUrl = ThirdConnection.getWebServiceUrl();
        Service service = new Service();
        Call call = (Call) service.createCall();
        call.setTargetEndpointAddress(new URL(webServiceUrl));
        call.setSOAPActionURI("urn:wcfEC/CancelFreezeGdsStock");
        call.setOperationName(new QName("", "CancelFreezeGdsStock"));
        call.addParameter("acId", XMLType.XSD_STRING, ParameterMode.IN);
        call.addParameter("key", XMLType.XSD_STRING, ParameterMode.IN);
        // The third parameter is named opLedger, while its value comes from the skuIds argument.
        call.addParameter("opLedger", XMLType.XSD_STRING, ParameterMode.IN);
        call.setReturnType(XMLType.XSD_STRING);
        String state = (String) call.invoke(new Object[]{acId, key, skuIds.toString()});
        Map resultMap = call.getOutputParams();
        JSONObject result = new JSONObject();
        result.put("state", state);
        result.put("result", resultMap.get(new QName("", "result")));
        System.out.println("result is " + result);
        return result.toString();
    }

    @Override
    public String updateLockThirdProductERPStock(String acId, String key, JSONArray opLedger) throws Exception {
        String webServiceUrl = ThirdConnection.getWebServiceUrl();
        Service service = new Service();
        Call call = (Call) service.createCall();
        call.setTargetEndpointAddress(new URL(webServiceUrl));
        // Only this call explicitly turns SOAP action use on before setting the action URI.
        call.setUseSOAPAction(true);
        call.setSOAPActionURI("urn:wcfEC/UpdateGdsStock");
        call.setOperationName(new QName("", "UpdateGdsStock"));
        call.addParameter("acId", XMLType.XSD_STRING, ParameterMode.IN);
        call.addParameter("key", XMLType.XSD_STRING, ParameterMode.IN);
        call.addParameter("opLedger", XMLType.XSD_STRING, ParameterMode.IN);
        call.setReturnType(XMLType.XSD_STRING);
        String state = (String) call.invoke(new Object[]{acId, key, opLedger.toString()});
        Map resultMap = call.getOutputParams();
        JSONObject result = new JSONObject();
        result.put("state", state);
        result.put("result", resultMap.get(new QName("", "result")));
        result.put("message", resultMap.get(new QName("", "message")));
        result.put("code", resultMap.get(new QName("", "code")));
        System.out.println("result is " + result);
        return result.toString();
    }
}
