/*
 * JAX-RPC service interface offering the same port type through two bindings, SOAP 1.2 and SOAP,
 * each with an address getter, a default-address port getter and a port getter for a given URL.
 */
package net.taltevan.isone.modules.delivery.impl.zto;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface WebService extends Service {
    public String getWebServiceSoap12Address();

    public WebServiceSoap_PortType getWebServiceSoap12() throws ServiceException;

    public WebServiceSoap_PortType getWebServiceSoap12(URL portAddress) throws ServiceException;

    public String getWebServiceSoapAddress();

    public WebServiceSoap_PortType getWebServiceSoap() throws ServiceException;

    public WebServiceSoap_PortType getWebServiceSoap(URL portAddress) throws ServiceException;
}
