package net.taltevan.isone.modules.sms.impl.mdkj;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Operations of the MDKJ SMS web service that MDKJService calls. Each reply is the gateway's text:
 * an id or balance on success, a negative code otherwise.
 */
public interface WebServiceSoap_PortType extends Remote {

    public String mt(String sn, String pwd, String mobile, String content, String ext, String stime, String rrid) throws RemoteException;

    public String getBalance(String sn, String pwd) throws RemoteException;

    public String register(String sn, String pwd, String province, String city, String trade, String entname, String linkman, String phone, String mobile, String email, String fax, String address, String postcode, String sign) throws RemoteException;
}
