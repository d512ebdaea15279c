/*
 * Builds clients for the delivery service's customer web service. The no-argument getter turns the
 * stored address string into a URL and passes it to the URL overload. That overload constructs a
 * new CustomerServiceServiceSoapBindingStub tied to this locator. Both getters wrap their checked
 * failures in ServiceException.
 */
package net.taltevan.isone.modules.delivery.impl.sf;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;

/**
 * Axis locator of the SF customer web service. The default address is this machine.
 */
public class CustomerServiceServiceLocator extends org.apache.axis.client.Service implements CustomerServiceService {

    private String CustomerServicePort_address = "http://localhost/bsp-ws/CustomerService";

    public String getCustomerServicePortAddress() {
        return CustomerServicePort_address;
    }

    public ICustomerService getCustomerServicePort() throws ServiceException {
        try {
            // A malformed address string comes out here as ServiceException rather than
            // MalformedURLException.
            return getCustomerServicePort(new URL(CustomerServicePort_address));
        } catch (MalformedURLException e) {
            throw new ServiceException(e);
        }
    }

    public ICustomerService getCustomerServicePort(URL portAddress) throws ServiceException {
        try {
            // Each call builds a fresh stub; nothing is cached.
            return new CustomerServiceServiceSoapBindingStub(portAddress, this);
        } catch (AxisFault e) {
            throw new ServiceException(e);
        }
    }
}
