/*
 * Remote SMS gateway contract: each operation takes an account name and md5Pwd credential pair and
 * answers with a String array, and every call crosses the network, so each one may fail with
 * RemoteException.
 */
package net.taltevan.isone.modules.sms.impl.ctc.quick;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ISmsService extends Remote {

    public String[] getReport(String account, String md5Pwd, MtNewMessage[] messages) throws RemoteException;

    public String[] getSms(String account, String md5Pwd) throws RemoteException;

    public String[] sendSms(String account, String md5Pwd, MtNewMessage message) throws RemoteException;

    public String[] batchSendSms(String account, String md5Pwd, MtNewMessage[] messages) throws RemoteException;

    public String[] getBalance(String account, String md5Pwd) throws RemoteException;
}
