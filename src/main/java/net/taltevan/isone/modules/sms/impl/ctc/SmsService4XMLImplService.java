/*
 * Declares the JAX-RPC service factory for ISmsService4XML, giving the endpoint address and a port
 * at that address or at a supplied URL.
 */
package net.taltevan.isone.modules.sms.impl.ctc;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface SmsService4XMLImplService extends Service {

	/**
	 * @return the endpoint address of the SmsService4XML port
	 */
	public java.lang.String getSmsService4XMLImplPortAddress();

	public ISmsService4XML getSmsService4XMLImplPort() throws ServiceException;

	public ISmsService4XML getSmsService4XMLImplPort(
			URL portAddress) throws ServiceException;

}
