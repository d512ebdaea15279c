package net.taltevan.isone.modules.sms.impl.qxt;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.Calendar;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;
import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Stub;
import org.apache.axis.constants.Style;
import org.apache.axis.constants.Use;
import org.apache.axis.encoding.XMLType;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;

/**
 * Axis client of the QXT SMS web service.
 */
public class SMSSoapBindingStub extends Stub implements SMS_PortType {
    private static final String NS = "http://sms.qxt/";

    public SMSSoapBindingStub(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
        this.cachedEndpoint = endpointURL;
        this.service = service;
    }

    public String send(String userId, String password, String mobile, String smsContent) throws RemoteException {
        return (String) invoke("send", String.class, "userId", userId, "password", password, "mobile", mobile, "smsContent", smsContent);
    }

    public String send(String userId, String password, String mobile, String smsContent, int encoding) throws RemoteException {
        return (String) invoke("send", String.class, "userId", userId, "password", password, "mobile", mobile, "smsContent", smsContent, "encoding", encoding);
    }

    public String send(String userId, String password, String mobile, String smsContent, String extCode) throws RemoteException {
        return (String) invoke("send", String.class, "userId", userId, "password", password, "mobile", mobile, "smsContent", smsContent, "extCode", extCode);
    }

    public String[] sendGroup(String userId, String[] mobileList, String password, String smsContent) throws RemoteException {
        return (String[]) invoke("sendGroup", String[].class, "userId", userId, "mobileList", mobileList, "password", password, "smsContent", smsContent);
    }

    public String[] sendGroup(String userId, String[] mobileList, String password, String smsContent, String extCode) throws RemoteException {
        return (String[]) invoke("sendGroup", String[].class, "userId", userId, "mobileList", mobileList, "password", password, "smsContent", smsContent, "extCode", extCode);
    }

    public boolean queryStatus(String userId) throws RemoteException {
        return ((Boolean) invoke("queryStatus", boolean.class, "userId", userId)).booleanValue();
    }

    public String queryErrorCode(String errorCode) throws RemoteException {
        return (String) invoke("queryErrorCode", String.class, "errorCode", errorCode);
    }

    public CallBackResult[] findCallbackResult(String account) throws RemoteException {
        return (CallBackResult[]) invoke("findCallbackResult", CallBackResult[].class, "account", account);
    }

    public CallBackResult[] findCallbackResult(String account, int Count) throws RemoteException {
        return (CallBackResult[]) invoke("findCallbackResult", CallBackResult[].class, "account", account, "Count", Count);
    }

    public CallBackResult[] findDeliverSms(String account, Calendar startTime, Calendar endTime) throws RemoteException {
        return (CallBackResult[]) invoke("findDeliverSms", CallBackResult[].class, "account", account, "startTime", startTime, "endTime", endTime);
    }

    /**
     * One Axis call per operation: wrapped document/literal, parameters named as the service names
     * them, the reply read as the given Java type.
     */
    protected Object invoke(String op, Class<?> ret, Object... nameValues) throws RemoteException {
        try {
            Call call = _createCall();
            call.setTargetEndpointAddress(cachedEndpoint);
            if (cachedTimeout != null) {
                call.setTimeout(cachedTimeout);
            }
            if (cachedUsername != null) {
                call.setUsername(cachedUsername);
                call.setPassword(cachedPassword);
            }
            call.setOperationStyle(Style.WRAPPED);
            call.setOperationUse(Use.LITERAL);
            call.setUseSOAPAction(true);
            call.setSOAPActionURI("");
            call.setOperationName(new QName(NS, op));
            Object[] params = new Object[nameValues.length / 2];
            for (int i = 0; i < params.length; i++) {
                params[i] = nameValues[2 * i + 1];
                Class<?> cls = params[i] == null ? String.class : params[i].getClass();
                call.addParameter(new QName("", (String) nameValues[2 * i]), typeOf(call, cls), cls, ParameterMode.IN);
            }
            call.setReturnType(ret == void.class ? XMLType.AXIS_VOID : typeOf(call, ret), ret);
            setRequestHeaders(call);
            return call.invoke(params);
        } catch (ServiceException e) {
            throw AxisFault.makeFault(e);
        }
    }

    private static QName typeOf(Call call, Class<?> cls) {
        Class<?> c = cls.isArray() ? cls.getComponentType() : cls;
        QName type = call.getTypeMapping().getTypeQName(c);
        if (type == null) {
            type = new QName(NS, c.getSimpleName());
            call.registerTypeMapping(c, type, BeanSerializerFactory.class, BeanDeserializerFactory.class);
        }
        return type;
    }
}
