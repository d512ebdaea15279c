/*
 * JAX-RPC service factory with two ports, Soap12 and Soap, that both yield WebServiceSoap_PortType
 * stubs, so switching ports leaves the code that uses the stub unchanged.
 */
package net.taltevan.isone.modules.sms.impl.mdkj;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface WebService extends Service {
    public String getWebServiceSoap12Address();

    public WebServiceSoap_PortType getWebServiceSoap12() throws ServiceException;

    /**
     * Takes an explicit endpoint URL for the stub.
     */
    public WebServiceSoap_PortType getWebServiceSoap12(URL portAddress) throws ServiceException;

    public String getWebServiceSoapAddress();

    public WebServiceSoap_PortType getWebServiceSoap() throws ServiceException;

    public WebServiceSoap_PortType getWebServiceSoap(URL portAddress) throws ServiceException;
}
