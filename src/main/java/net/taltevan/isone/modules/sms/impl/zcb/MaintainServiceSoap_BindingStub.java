/*
 * Wraps SendSms and QuerySmsStatus in invoke calls of AxisWrappedStub. Each call gives the
 * operation name, the reply class from this package (Response or QueryResult) and alternating
 * parameter names and values. MaintainServiceSoap12Stub reuses both methods, and extCode and
 * sendTime go out as the exact strings the caller passes.
 */
package net.taltevan.isone.modules.sms.impl.zcb;

import java.net.URL;
import java.rmi.RemoteException;

import net.taltevan.isone.commons.AxisWrappedStub;

import org.apache.axis.AxisFault;

/**
 * Axis client of the ZCB MaintainService SOAP port.
 */
public class MaintainServiceSoap_BindingStub extends AxisWrappedStub implements MaintainServiceSoap_PortType {
    private static final String NS = "http://tempuri.org/";

    public MaintainServiceSoap_BindingStub(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
        super(endpointURL, service, NS, NS, NS);
    }

    public Response sendSms(String userName, String password, String mobile, String content, String extCode, String sendTime) throws RemoteException {
        return (Response) invoke("SendSms", Response.class, "userName", userName, "password", password, "mobile", mobile, "content", content, "extCode", extCode, "sendTime", sendTime);
    }

    public QueryResult querySmsStatus(String userName, String password, String mobile, String messageId) throws RemoteException {
        return (QueryResult) invoke("QuerySmsStatus", QueryResult.class, "userName", userName, "password", password, "mobile", mobile, "messageId", messageId);
    }
}
