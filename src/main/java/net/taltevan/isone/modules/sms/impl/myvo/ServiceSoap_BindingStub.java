package net.taltevan.isone.modules.sms.impl.myvo;

import java.net.URL;
import java.rmi.RemoteException;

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
 * Axis client of the Myvo SMS web service.
 */
public class ServiceSoap_BindingStub extends Stub implements ServiceSoap_PortType {
    private static final String NS = "http://tempuri.org/";

    public ServiceSoap_BindingStub(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
        this.cachedEndpoint = endpointURL;
        this.service = service;
    }

    public int send(String userId, String password, String destnumber, String msg, String time) throws RemoteException {
        return ((Integer) invoke("Send", int.class, "userId", userId, "password", password, "destnumber", destnumber, "msg", msg, "time", time)).intValue();
    }

    public int sendSms(String userId, String password, String destnumbers, String msg, String time) throws RemoteException {
        return ((Integer) invoke("SendSms", int.class, "userId", userId, "password", password, "destnumbers", destnumbers, "msg", msg, "time", time)).intValue();
    }

    public int sendSms2(String userId, String password, String destnumbers, String msg, String time, String code) throws RemoteException {
        return ((Integer) invoke("SendSms2", int.class, "userId", userId, "password", password, "destnumbers", destnumbers, "msg", msg, "time", time, "code", code)).intValue();
    }

    public int sendSms3(String userId, String password, String destnumbers, String msg, String time, String code, String customerID) throws RemoteException {
        return ((Integer) invoke("SendSms3", int.class, "userId", userId, "password", password, "destnumbers", destnumbers, "msg", msg, "time", time, "code", code, "customerID", customerID)).intValue();
    }

    public String isIncludeKeyWord(String knowWord) throws RemoteException {
        return (String) invoke("IsIncludeKeyWord", String.class, "knowWord", knowWord);
    }

    public int querySMSLeft(String userId, String password, String ipAdd) throws RemoteException {
        return ((Integer) invoke("QuerySMSLeft", int.class, "userId", userId, "password", password, "ipAdd", ipAdd)).intValue();
    }

    public int changePWd(String userId, String oldpassword, String newpassword, String ipAdd) throws RemoteException {
        return ((Integer) invoke("ChangePWd", int.class, "userId", userId, "oldpassword", oldpassword, "newpassword", newpassword, "ipAdd", ipAdd)).intValue();
    }

    public String getMo(String userId) throws RemoteException {
        return (String) invoke("GetMo", String.class, "userId", userId);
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
            call.setSOAPActionURI(NS + op);
            call.setOperationName(new QName(NS, op));
            Object[] params = new Object[nameValues.length / 2];
            for (int i = 0; i < params.length; i++) {
                params[i] = nameValues[2 * i + 1];
                Class<?> cls = params[i] == null ? String.class : params[i].getClass();
                call.addParameter(new QName(NS, (String) nameValues[2 * i]), typeOf(call, cls), cls, ParameterMode.IN);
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
