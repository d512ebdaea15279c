/*
 * A remote SMS endpoint. sendSms submits a message under account credentials, and querySmsStatus
 * fetches a status by mobile number and message id.
 */
package net.taltevan.isone.modules.sms.impl.telcom;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface SmsService extends Remote {
    QueryResult querySmsStatus(String userName, String password, String mobile, String messageId) throws RemoteException;
    Response sendSms(String userName, String password, String mobile, String content, String extCode) throws RemoteException;

}
