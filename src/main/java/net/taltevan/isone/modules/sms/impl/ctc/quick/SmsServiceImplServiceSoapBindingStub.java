/*
 * Maps each quick SMS operation to one invoke call, giving the operation name, the expected return
 * type, and name and value pairs named arg0, arg1 and arg2. Every operation returns a String array
 * cast from invoke's result.
 */
package net.taltevan.isone.modules.sms.impl.ctc.quick;

import java.net.URL;
import java.rmi.RemoteException;

import net.taltevan.isone.commons.AxisWrappedStub;

import org.apache.axis.AxisFault;

/**
 * Axis client of the quick SMS web service.
 */
public class SmsServiceImplServiceSoapBindingStub extends AxisWrappedStub implements ISmsService {
    private static final String NS = "http://service.sms/";

    public SmsServiceImplServiceSoapBindingStub(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
        // Passes the namespace first, then null and an empty string where the MDKJ and Myvo stubs
        // pass the namespace again.
        super(endpointURL, service, NS, null, "");
    }

    public String[] getReport(String account, String md5Pwd, MtNewMessage[] messages) throws RemoteException {
        // md5Pwd is sent exactly as given; this stub hashes nothing.
        return (String[]) invoke("getReport", String[].class, "arg0", account, "arg1", md5Pwd, "arg2", messages);
    }

    public String[] getSms(String account, String md5Pwd) throws RemoteException {
        return (String[]) invoke("getSms", String[].class, "arg0", account, "arg1", md5Pwd);
    }

    /**
     * Takes a single message, while getReport and batchSendSms take arrays; all three send it
     * under the name arg2.
     */
    public String[] sendSms(String account, String md5Pwd, MtNewMessage message) throws RemoteException {
        return (String[]) invoke("sendSms", String[].class, "arg0", account, "arg1", md5Pwd, "arg2", message);
    }

    public String[] batchSendSms(String account, String md5Pwd, MtNewMessage[] messages) throws RemoteException {
        return (String[]) invoke("batchSendSms", String[].class, "arg0", account, "arg1", md5Pwd, "arg2", messages);
    }

    public String[] getBalance(String account, String md5Pwd) throws RemoteException {
        return (String[]) invoke("getBalance", String[].class, "arg0", account, "arg1", md5Pwd);
    }
}
