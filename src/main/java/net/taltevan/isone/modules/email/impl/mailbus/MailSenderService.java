/*
 * JAX-RPC service contract that hands out MailSenderPort objects, either for its own reported
 * address or for a URL the caller supplies; both lookups may throw ServiceException.
 */
package net.taltevan.isone.modules.email.impl.mailbus;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface MailSenderService extends Service {
	public String getMailSenderServicePortAddress();

	public MailSenderPort getMailSenderServicePort() throws ServiceException;

	public MailSenderPort getMailSenderServicePort(URL portAddress) throws ServiceException;
}
