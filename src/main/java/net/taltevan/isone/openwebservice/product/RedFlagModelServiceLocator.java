/*
 * Hands out clients of the red-flag sales service. Each getter call makes a new binding stub tied
 * to this locator.
 */
package net.taltevan.isone.openwebservice.product;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;

/**
 * Axis locator of the red-flag sales web service. OneCardPayUtil sets the address from the system argument redFlagWebServiceUrl; the default is this machine.
 */
public class RedFlagModelServiceLocator extends org.apache.axis.client.Service implements RedFlagModelService {

    /**
     * Used only by the no-argument getter. A new address applies to stubs made after the setter is
     * called.
     */
    private String RedFlagModelPort_address = "http://localhost/RedFlagModelService";

    public String getRedFlagModelPortAddress() {
        return RedFlagModelPort_address;
    }

    public void setRedFlagModelPortEndpointAddress(String address) {
        RedFlagModelPort_address = address;
    }

    public RedFlagModelDelegate getRedFlagModelPort() throws ServiceException {
        try {
            // The address is parsed at each call, and a malformed one is rethrown as a
            // ServiceException.
            return getRedFlagModelPort(new URL(RedFlagModelPort_address));
        } catch (MalformedURLException e) {
            throw new ServiceException(e);
        }
    }

    public RedFlagModelDelegate getRedFlagModelPort(URL portAddress) throws ServiceException {
        try {
            // Building the stub can raise AxisFault, which is wrapped so that callers deal with
            // ServiceException alone.
            return new RedFlagModelPortBindingStub(portAddress, this);
        } catch (AxisFault e) {
            throw new ServiceException(e);
        }
    }
}
