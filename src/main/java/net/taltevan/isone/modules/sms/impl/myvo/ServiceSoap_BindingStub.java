/*
 * Maps each Myvo operation to invoke with its capitalised service name, the expected return type
 * and the parameter name and value pairs. Operations declared as int ask invoke for int.class and
 * unwrap the Integer it returns. IsIncludeKeyWord and GetMo return their reply text as a String.
 * The send calls build on one another: SendSms2 adds code, and SendSms3 adds code and customerID.
 */
package net.taltevan.isone.modules.sms.impl.myvo;

import java.net.URL;
import java.rmi.RemoteException;

import net.taltevan.isone.commons.AxisWrappedStub;

import org.apache.axis.AxisFault;

/**
 * Axis client of the Myvo SMS web service.
 */
public class ServiceSoap_BindingStub extends AxisWrappedStub implements ServiceSoap_PortType {
    private static final String NS = "http://tempuri.org/";

    public ServiceSoap_BindingStub(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
        // Passes the same namespace for all three namespace arguments, like the MDKJ stub.
        super(endpointURL, service, NS, NS, NS);
    }

    public int send(String userId, String password, String destnumber, String msg, String time) throws RemoteException {
        // Sends one number under destnumber, where the other send calls use destnumbers. The
        // result is cast to Integer before intValue, so a null reply ends in NullPointerException.
        return ((Integer) invoke("Send", int.class, "userId", userId, "password", password, "destnumber", destnumber, "msg", msg, "time", time)).intValue();
    }

    public int sendSms(String userId, String password, String destnumbers, String msg, String time) throws RemoteException {
        return ((Integer) invoke("SendSms", int.class, "userId", userId, "password", password, "destnumbers", destnumbers, "msg", msg, "time", time)).intValue();
    }

    public int sendSms2(String userId, String password, String destnumbers, String msg, String time, String code) throws RemoteException {
        // The same call as sendSms with code added; sendSms3 then also adds customerID.
        return ((Integer) invoke("SendSms2", int.class, "userId", userId, "password", password, "destnumbers", destnumbers, "msg", msg, "time", time, "code", code)).intValue();
    }

    public int sendSms3(String userId, String password, String destnumbers, String msg, String time, String code, String customerID) throws RemoteException {
        return ((Integer) invoke("SendSms3", int.class, "userId", userId, "password", password, "destnumbers", destnumbers, "msg", msg, "time", time, "code", code, "customerID", customerID)).intValue();
    }

    /**
     * Sends only the text to check, with no user id or password.
     */
    public String isIncludeKeyWord(String knowWord) throws RemoteException {
        return (String) invoke("IsIncludeKeyWord", String.class, "knowWord", knowWord);
    }

    /**
     * The balance query passes ipAdd exactly as the caller gives it, and ChangePWd below does the
     * same.
     */
    public int querySMSLeft(String userId, String password, String ipAdd) throws RemoteException {
        return ((Integer) invoke("QuerySMSLeft", int.class, "userId", userId, "password", password, "ipAdd", ipAdd)).intValue();
    }

    public int changePWd(String userId, String oldpassword, String newpassword, String ipAdd) throws RemoteException {
        // Sends the old and new passwords exactly as given; this stub hashes nothing.
        return ((Integer) invoke("ChangePWd", int.class, "userId", userId, "oldpassword", oldpassword, "newpassword", newpassword, "ipAdd", ipAdd)).intValue();
    }

    /**
     * Sends only userId, with no password, and returns the reply text unparsed.
     */
    public String getMo(String userId) throws RemoteException {
        return (String) invoke("GetMo", String.class, "userId", userId);
    }
}
