package net.taltevan.isone.modules.sms.impl.zxt;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Operations of the LinkWS SMS web service that ZXTService calls; both answer a status code or,
 * for selSum, the remaining count.
 */
public interface LinkWSSoap_PortType extends Remote {

    public int batchSend(String CorpID, String Pwd, String Mobile, String Content, String Cell, String SendTime) throws RemoteException;

    public int selSum(String CorpID, String Pwd) throws RemoteException;
}
