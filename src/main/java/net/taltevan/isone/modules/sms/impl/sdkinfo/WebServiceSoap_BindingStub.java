package net.taltevan.isone.modules.sms.impl.sdkinfo;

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
 * Axis client of the TXMD SMS web service.
 */
public class WebServiceSoap_BindingStub extends Stub implements WebServiceSoap_PortType {
    private static final String NS = "http://tempuri.org/";

    public WebServiceSoap_BindingStub(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
        this.cachedEndpoint = endpointURL;
        this.service = service;
    }

    public String mt(String sn, String pwd, String mobile, String content, String ext, String stime, String rrid) throws RemoteException {
        return (String) invoke("mt", String.class, "sn", sn, "pwd", pwd, "mobile", mobile, "content", content, "ext", ext, "stime", stime, "rrid", rrid);
    }

    public String balance(String sn, String pwd) throws RemoteException {
        return (String) invoke("balance", String.class, "sn", sn, "pwd", pwd);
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
