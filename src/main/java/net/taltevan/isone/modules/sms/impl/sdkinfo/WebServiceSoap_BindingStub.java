/*
 * Turns mt and balance into invoke calls of AxisWrappedStub, each giving the operation name,
 * String.class as the expected result, and the parameters as alternating names and values. Every
 * argument, stime and rrid included, is passed on as the String the caller gives, with no checks
 * or formatting here.
 */
package net.taltevan.isone.modules.sms.impl.sdkinfo;

import java.net.URL;
import java.rmi.RemoteException;

import net.taltevan.isone.commons.AxisWrappedStub;

import org.apache.axis.AxisFault;

/**
 * Axis client of the TXMD SMS web service.
 */
public class WebServiceSoap_BindingStub extends AxisWrappedStub implements WebServiceSoap_PortType {
    private static final String NS = "http://tempuri.org/";

    public WebServiceSoap_BindingStub(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
        super(endpointURL, service, NS, NS, NS);
    }

    public String mt(String sn, String pwd, String mobile, String content, String ext, String stime, String rrid) throws RemoteException {
        return (String) invoke("mt", String.class, "sn", sn, "pwd", pwd, "mobile", mobile, "content", content, "ext", ext, "stime", stime, "rrid", rrid);
    }

    public String balance(String sn, String pwd) throws RemoteException {
        return (String) invoke("balance", String.class, "sn", sn, "pwd", pwd);
    }
}
