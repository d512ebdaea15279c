/*
 * Declares a service lookup with two SOAP ports; each reports its configured address and returns a
 * proxy of the same port type, at that address or one the caller gives.
 */
package net.taltevan.isone.modules.sms.impl.zxt;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface LinkWS extends Service {

    public String getLinkWSSoapAddress();

    public LinkWSSoap_PortType getLinkWSSoap() throws ServiceException;

    public LinkWSSoap_PortType getLinkWSSoap(URL portAddress) throws ServiceException;

    public String getLinkWSSoap12Address();

    public LinkWSSoap_PortType getLinkWSSoap12() throws ServiceException;

    public LinkWSSoap_PortType getLinkWSSoap12(URL portAddress) throws ServiceException;
}
