/*
 * Builds client stubs for the mail bus port. The no-argument getter parses the stored default
 * address and delegates to the URL overload, which creates a MailSenderServicePortBindingStub tied
 * to this locator.
 */
package net.taltevan.isone.modules.email.impl.mailbus;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;

/**
 * Axis locator of the mail bus sender service. The default address is this machine.
 */
public class MailSenderServiceLocator extends org.apache.axis.client.Service implements MailSenderService {

    /**
     * Nothing in this class changes this address, so reaching another server means passing a URL
     * to the overload.
     */
    private String MailSenderServicePort_address = "http://localhost/MailSenderService";

    public String getMailSenderServicePortAddress() {
        return MailSenderServicePort_address;
    }

    public MailSenderPort getMailSenderServicePort() throws ServiceException {
        try {
            return getMailSenderServicePort(new URL(MailSenderServicePort_address));
        } catch (MalformedURLException e) {
            // A malformed address is reported as ServiceException, the same failure type the
            // overload uses for Axis faults.
            throw new ServiceException(e);
        }
    }

    public MailSenderPort getMailSenderServicePort(URL portAddress) throws ServiceException {
        try {
            return new MailSenderServicePortBindingStub(portAddress, this);
        } catch (AxisFault e) {
            throw new ServiceException(e);
        }
    }
}
