/*
 * JAX-RPC service interface for the cash card SOAP service, giving the endpoint address and the
 * port, either at the default address or at a given URL.
 */
package net.taltevan.isone.openwebservice.bdemall;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface CrmCashCardWebService extends Service {
    public String getCrmCashCardWebServiceSoapAddress();

    public CrmCashCardWebServiceSoap_PortType getCrmCashCardWebServiceSoap() throws ServiceException;

    public CrmCashCardWebServiceSoap_PortType getCrmCashCardWebServiceSoap(URL portAddress) throws ServiceException;
}
