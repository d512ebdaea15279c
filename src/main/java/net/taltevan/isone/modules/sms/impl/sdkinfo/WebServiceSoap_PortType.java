package net.taltevan.isone.modules.sms.impl.sdkinfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Operations of the SMS web service that TXMDService calls. mt answers the rrid it was given on
 * success and a negative code otherwise; balance answers the balance or a negative code.
 */
public interface WebServiceSoap_PortType extends Remote {

    public String mt(String sn, String pwd, String mobile, String content, String ext, String stime, String rrid) throws RemoteException;

    public String balance(String sn, String pwd) throws RemoteException;
}
