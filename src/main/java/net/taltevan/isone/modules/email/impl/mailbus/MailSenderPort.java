/*
 * Remote contract with one call taking a sender, a recipient and a MailInfo, and returning an int
 * result.
 */
package net.taltevan.isone.modules.email.impl.mailbus;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface MailSenderPort extends Remote {
	public int sendMessage(String sender,String recipient,MailInfo mail_info) throws RemoteException;
}
