/*
 * Builds client stubs for the mail web service. The no-argument getter parses the stored default
 * address and delegates to the URL overload, which creates a ServiceSoap_BindingStub tied to this
 * locator. Both URL and Axis failures are rethrown as ServiceException.
 */
package net.taltevan.isone.modules.email.impl.spread;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;

/**
 * Axis locator of the Spread mail web service. The default address is this machine.
 */
public class ServiceLocator extends org.apache.axis.client.Service implements Service {

    /**
     * This class never changes this address, so reaching another host means passing a URL to the
     * overload.
     */
    private String ServiceSoap_address = "http://localhost/Service.asmx";

    public String getServiceSoapAddress() {
        return ServiceSoap_address;
    }

    public ServiceSoap_PortType getServiceSoap() throws ServiceException {
        try {
            return getServiceSoap(new URL(ServiceSoap_address));
        } catch (MalformedURLException e) {
            throw new ServiceException(e);
        }
    }

    public ServiceSoap_PortType getServiceSoap(URL portAddress) throws ServiceException {
        try {
            return new ServiceSoap_BindingStub(portAddress, this);
        } catch (AxisFault e) {
            throw new ServiceException(e);
        }
    }
}
