/*
 * Maps each SMS_PortType operation onto one generic invoke call of AxisWrappedStub, passing the
 * SOAP operation name, the Java class expected back, and then the parameter names and values in
 * alternating order. The overloads of send, sendGroup and findCallbackResult call the same
 * operation name as their shorter forms and differ only in the extra trailing parameter. Each
 * result is cast from what invoke returns, so the class passed must match the cast.
 */
package net.taltevan.isone.modules.sms.impl.qxt;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.Calendar;

import net.taltevan.isone.commons.AxisWrappedStub;

import org.apache.axis.AxisFault;

/**
 * Axis client of the QXT SMS web service.
 */
public class SMSSoapBindingStub extends AxisWrappedStub implements SMS_PortType {
    /**
     * Namespace handed to the superclass together with null and an empty string, whereas the
     * tempuri stubs in this module pass their namespace in all three positions.
     */
    private static final String NS = "http://sms.qxt/";

    public SMSSoapBindingStub(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
        super(endpointURL, service, NS, null, "");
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
        // invoke is asked for boolean.class, but the result is cast to Boolean and then unboxed,
        // so a null answer throws a NullPointerException here instead of yielding false.
        return ((Boolean) invoke("queryStatus", boolean.class, "userId", userId)).booleanValue();
    }

    public String queryErrorCode(String errorCode) throws RemoteException {
        return (String) invoke("queryErrorCode", String.class, "errorCode", errorCode);
    }

    public CallBackResult[] findCallbackResult(String account) throws RemoteException {
        return (CallBackResult[]) invoke("findCallbackResult", CallBackResult[].class, "account", account);
    }

    /**
     * The parameter goes to invoke under the name "Count" with a capital C, exactly as written in
     * this string; the Java parameter name plays no part.
     */
    public CallBackResult[] findCallbackResult(String account, int Count) throws RemoteException {
        return (CallBackResult[]) invoke("findCallbackResult", CallBackResult[].class, "account", account, "Count", Count);
    }

    public CallBackResult[] findDeliverSms(String account, Calendar startTime, Calendar endTime) throws RemoteException {
        return (CallBackResult[]) invoke("findDeliverSms", CallBackResult[].class, "account", account, "startTime", startTime, "endTime", endTime);
    }
}
