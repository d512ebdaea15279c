/*
 * Remote operations of the service. sendSms also takes an extension code and a send time and
 * returns a Response, and querySmsStatus returns a QueryResult.
 */
package net.taltevan.isone.modules.sms.impl.zcb;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface MaintainServiceSoap_PortType extends Remote {

    /**
     * 发送短信
     */
    public Response sendSms(String userName, String password, String mobile, String content, String extCode, String sendTime) throws RemoteException;
    public QueryResult querySmsStatus(String userName, String password, String mobile, String messageId) throws RemoteException;
}
