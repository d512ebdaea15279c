/*
 * JAX-RPC service contract that hands out ServiceSoap_PortType objects, for its reported address
 * or a given URL, with ServiceException on failure.
 */
package net.taltevan.isone.modules.email.impl.spread;

import java.net.URL;

import javax.xml.rpc.ServiceException;

public interface Service extends javax.xml.rpc.Service {
	public String getServiceSoapAddress();

	public ServiceSoap_PortType getServiceSoap() throws ServiceException;

	public ServiceSoap_PortType getServiceSoap(URL portAddress) throws ServiceException;
}
