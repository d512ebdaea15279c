/*
 * Builds clients for the quick SMS service. The no-argument getter parses the stored address and
 * delegates to the URL overload, which builds a new binding stub with this locator as its service.
 * Checked failures are rethrown as ServiceException.
 */
package net.taltevan.isone.modules.sms.impl.ctc.quick;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;

/**
 * Axis locator of the quick SMS web service. The default address is this machine.
 */
public class SmsServiceImplServiceLocator extends org.apache.axis.client.Service implements SmsServiceImplService {

    /**
     * Has no setter, so the no-argument getter always targets this address; pass a URL to the
     * overload to reach another host.
     */
    private String SmsServiceImplPort_address = "http://localhost/SmsService";

    public String getSmsServiceImplPortAddress() {
        return SmsServiceImplPort_address;
    }

    public ISmsService getSmsServiceImplPort() throws ServiceException {
        try {
            return getSmsServiceImplPort(new URL(SmsServiceImplPort_address));
        } catch (MalformedURLException e) {
            // A malformed stored address comes out as ServiceException, the getter's only checked
            // exception.
            throw new ServiceException(e);
        }
    }

    public ISmsService getSmsServiceImplPort(URL portAddress) throws ServiceException {
        try {
            return new SmsServiceImplServiceSoapBindingStub(portAddress, this);
        } catch (AxisFault e) {
            throw new ServiceException(e);
        }
    }
}
