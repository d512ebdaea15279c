/*
 * Builds WebServiceSoap_PortType clients: the no-argument getter parses the stored address and
 * delegates to the URL overload, which creates a WebServiceSoap_BindingStub tied to this locator.
 * A malformed address or an AxisFault from the stub constructor surfaces as ServiceException. A
 * URL passed to the overload is used as given, and only the no-argument getter reads the stored
 * address.
 */
package net.taltevan.isone.modules.sms.impl.sdkinfo;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;

/**
 * Axis locator of the TXMD SMS web service. The default address is this machine; TXMDService passes its WebserviceUrl setting.
 */
public class WebServiceLocator extends org.apache.axis.client.Service implements WebService {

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
