/*
 * Sends the gateway's two operations through AxisWrappedStub.invoke, passing the SOAP operation
 * name with its leading capital, the expected result class and alternating parameter names and
 * values. WmgwSoap12Stub inherits both methods unchanged.
 */
package net.taltevan.isone.modules.sms.impl.ydmw;

import java.net.URL;
import java.rmi.RemoteException;

import net.taltevan.isone.commons.AxisWrappedStub;

import org.apache.axis.AxisFault;

/**
 * Axis client of the wmgw SMS gateway.
 */
public class WmgwSoap_BindingStub extends AxisWrappedStub implements WmgwSoap_PortType {
    private static final String NS = "http://tempuri.org/";

    public WmgwSoap_BindingStub(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
        super(endpointURL, service, NS, NS, NS);
    }

    public String mongateCsSpSendSmsNew(String userId, String password, String pszMobis, String pszMsg, int iMobiCount, String pszSubPort) throws RemoteException {
        return (String) invoke("MongateCsSpSendSmsNew", String.class, "userId", userId, "password", password, "pszMobis", pszMobis, "pszMsg", pszMsg, "iMobiCount", iMobiCount, "pszSubPort", pszSubPort);
    }

    public int mongateQueryBalance(String userId, String password) throws RemoteException {
        // The balance is requested as int.class and cast to Integer before unboxing, so a null
        // result throws a NullPointerException here instead of returning a number.
        return ((Integer) invoke("MongateQueryBalance", int.class, "userId", userId, "password", password)).intValue();
    }
}
