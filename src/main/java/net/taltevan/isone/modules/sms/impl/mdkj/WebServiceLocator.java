/*
 * Hands out clients for the MDKJ service's SOAP 1.2 and plain SOAP ports. Each port has its own
 * stored address and a no-argument getter that parses it and calls the URL overload. The 1.2
 * getter builds WebServiceSoap12Stub and the plain getter builds WebServiceSoap_BindingStub, both
 * with this locator as their service. Malformed addresses and Axis faults are rethrown as
 * ServiceException.
 */
package net.taltevan.isone.modules.sms.impl.mdkj;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;

/**
 * Axis locator of the MDKJ SMS web service. The default address is this machine.
 */
public class WebServiceLocator extends org.apache.axis.client.Service implements WebService {

    /**
     * Kept apart from the plain SOAP address below, though both hold the same default.
     */
    private String WebServiceSoap12_address = "http://localhost/webservice.asmx";

    public String getWebServiceSoap12Address() {
        return WebServiceSoap12_address;
    }

    public WebServiceSoap_PortType getWebServiceSoap12() throws ServiceException {
        try {
            return getWebServiceSoap12(new URL(WebServiceSoap12_address));
        } catch (MalformedURLException e) {
            // A malformed stored address comes out as ServiceException rather than
            // MalformedURLException.
            throw new ServiceException(e);
        }
    }

    public WebServiceSoap_PortType getWebServiceSoap12(URL portAddress) throws ServiceException {
        try {
            // WebServiceSoap12Stub only calls its parent's constructor, so both ports send the
            // same calls and only the stub class differs.
            return new WebServiceSoap12Stub(portAddress, this);
        } catch (AxisFault e) {
            throw new ServiceException(e);
        }
    }

    private String WebServiceSoap_address = "http://localhost/webservice.asmx";

    public String getWebServiceSoapAddress() {
        return WebServiceSoap_address;
    }

    public WebServiceSoap_PortType getWebServiceSoap() throws ServiceException {
        try {
            return getWebServiceSoap(new URL(WebServiceSoap_address));
        } catch (MalformedURLException e) {
            throw new ServiceException(e);
        }
    }

    public WebServiceSoap_PortType getWebServiceSoap(URL portAddress) throws ServiceException {
        try {
            return new WebServiceSoap_BindingStub(portAddress, this);
        } catch (AxisFault e) {
            throw new ServiceException(e);
        }
    }
}
