package net.taltevan.isone.commons;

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
 * Base of the Axis clients of the web services: one call per operation, wrapped document/literal,
 * parameters named as the service names them, the reply read as the given Java type.
 */
public abstract class AxisWrappedStub extends Stub {
    /** Namespace of the operations and of the bean types. */
    protected final String ns;
    /** SOAPAction is this prefix and the operation name; null sends an empty SOAPAction. */
    private final String actionPrefix;
    /** Namespace of the parameter elements ("" for unqualified). */
    private final String paramNs;

    protected AxisWrappedStub(URL endpointURL, javax.xml.rpc.Service service, String ns, String actionPrefix, String paramNs) {
        this.cachedEndpoint = endpointURL;
        this.service = service;
        this.ns = ns;
        this.actionPrefix = actionPrefix;
        this.paramNs = paramNs;
    }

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
            call.setSOAPActionURI(actionPrefix == null ? "" : actionPrefix + op);
            call.setOperationName(new QName(ns, op));
            Object[] params = new Object[nameValues.length / 2];
            for (int i = 0; i < params.length; i++) {
                params[i] = nameValues[2 * i + 1];
                Class<?> cls = params[i] == null ? String.class : params[i].getClass();
                call.addParameter(new QName(paramNs, (String) nameValues[2 * i]), typeOf(call, cls), cls, ParameterMode.IN);
            }
            call.setReturnType(ret == void.class ? XMLType.AXIS_VOID : typeOf(call, ret), ret);
            setRequestHeaders(call);
            return call.invoke(params);
        } catch (ServiceException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /** The XML type of the class (of its items for an array); a bean class not yet mapped is mapped in ns. */
    protected QName typeOf(Call call, Class<?> cls) {
        Class<?> c = cls.isArray() ? cls.getComponentType() : cls;
        QName type = call.getTypeMapping().getTypeQName(c);
        if (type == null) {
            type = new QName(ns, c.getSimpleName());
            call.registerTypeMapping(c, type, BeanSerializerFactory.class, BeanDeserializerFactory.class);
        }
        return type;
    }
}
