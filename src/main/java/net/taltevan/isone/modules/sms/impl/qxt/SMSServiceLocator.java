/*
 * Hands out SMS_PortType clients: getSMS() parses the stored address into a URL and delegates to
 * getSMS(URL), which builds an SMSSoapBindingStub tied to this locator. A malformed address and an
 * AxisFault from the stub constructor both come back as ServiceException, so callers handle one
 * exception type.
 */
package net.taltevan.isone.modules.sms.impl.qxt;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;

/**
 * Axis locator of the QXT SMS web service. The default address is this machine.
 */
public class SMSServiceLocator extends org.apache.axis.client.Service implements SMSService {

    private String SMS_address = "http://localhost/services/SMS";

    public String getSMSAddress() {
        return SMS_address;
    }

    public SMS_PortType getSMS() throws ServiceException {
        try {
            return getSMS(new URL(SMS_address));
        } catch (MalformedURLException e) {
            throw new ServiceException(e);
        }
    }

    public SMS_PortType getSMS(URL portAddress) throws ServiceException {
        try {
            return new SMSSoapBindingStub(portAddress, this);
        } catch (AxisFault e) {
            throw new ServiceException(e);
        }
    }
}
