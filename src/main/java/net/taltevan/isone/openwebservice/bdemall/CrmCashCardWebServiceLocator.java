/*
 * Hands out clients of the CRM cash-card service. Each getter call makes a new binding stub bound
 * to this locator as its service.
 */
package net.taltevan.isone.openwebservice.bdemall;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;

/**
 * Axis locator of the CRM cash-card web service. CashCardHandlerWS sets the address from the stored-card settings; the default is this machine.
 */
public class CrmCashCardWebServiceLocator extends org.apache.axis.client.Service implements CrmCashCardWebService {

    /**
     * Read only by the no-argument getter. Changing it affects stubs made afterwards, not ones
     * already handed out.
     */
    private String CrmCashCardWebServiceSoap_address = "http://localhost/CrmCashCardWebService.asmx";

    public String getCrmCashCardWebServiceSoapAddress() {
        return CrmCashCardWebServiceSoap_address;
    }

    public void setCrmCashCardWebServiceSoapEndpointAddress(String address) {
        CrmCashCardWebServiceSoap_address = address;
    }

    public CrmCashCardWebServiceSoap_PortType getCrmCashCardWebServiceSoap() throws ServiceException {
        try {
            // The address is parsed at each call, so a malformed address surfaces here as a
            // ServiceException wrapping the MalformedURLException.
            return getCrmCashCardWebServiceSoap(new URL(CrmCashCardWebServiceSoap_address));
        } catch (MalformedURLException e) {
            throw new ServiceException(e);
        }
    }

    public CrmCashCardWebServiceSoap_PortType getCrmCashCardWebServiceSoap(URL portAddress) throws ServiceException {
        try {
            // An AxisFault from building the stub is rewrapped as ServiceException, the only
            // checked exception these getters declare.
            return new CrmCashCardWebServiceSoap_BindingStub(portAddress, this);
        } catch (AxisFault e) {
            throw new ServiceException(e);
        }
    }
}
