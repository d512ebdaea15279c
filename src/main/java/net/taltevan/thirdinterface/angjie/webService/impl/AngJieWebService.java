package net.taltevan.thirdinterface.angjie.webService.impl;

import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import net.taltevan.thirdinterface.angjie.common.AngJieInterfaceUtil;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;
import org.json.JSONObject;

/**
 * One call of an operation of the AngJie ERP web service at AngJieInterfaceUtil's URL, in the
 * form the stock and basic-info clients use: the return value comes back as strRet and each
 * output parameter under its own name, JSON object text as an object.
 */
class AngJieWebService {

    static String invoke(String operation, String[] names, Object[] values) throws Exception {
        String webServiceUrl = AngJieInterfaceUtil.getWebServiceUrl();
        Service service = new Service();
        Call call = (Call) service.createCall();
        call.setTargetEndpointAddress(new URL(webServiceUrl));
        call.setSOAPActionURI("urn:wcfEC/" + operation);
        call.setOperationName(new QName("", operation));
        for (String name : names) {
            call.addParameter(name, XMLType.XSD_STRING, ParameterMode.IN);
        }
        call.setReturnType(XMLType.XSD_STRING);
        String strRet = (String) call.invoke(values);
        JSONObject result = new JSONObject();
        result.put("strRet", strRet);
        Map resultMap = call.getOutputParams();
        if (resultMap != null) {
            for (Iterator it = resultMap.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry e = (Map.Entry) it.next();
                Object value = e.getValue();
                if (value instanceof String && ((String) value).trim().startsWith("{")) {
                    value = new JSONObject((String) value);
                }
                result.put(((QName) e.getKey()).getLocalPart(), value);
            }
        }
        return result.toString();
    }
}
