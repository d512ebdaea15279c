package net.taltevan.isone.modules.sms.impl.ydmw;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Operations of the wmgw SMS gateway that YdmwService calls. A send answers a message id on
 * success and a negative code otherwise.
 */
public interface WmgwSoap_PortType extends Remote {

    public String mongateCsSpSendSmsNew(String userId, String password, String pszMobis, String pszMsg, int iMobiCount, String pszSubPort) throws RemoteException;

    public int mongateQueryBalance(String userId, String password) throws RemoteException;
}
