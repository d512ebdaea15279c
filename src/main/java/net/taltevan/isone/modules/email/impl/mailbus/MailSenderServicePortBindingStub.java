/*
 * Calls the mail bus over Axis. The constructor hands the endpoint, the locator and the namespace
 * to AxisWrappedStub, and sendMessage passes each argument under its wire name.
 */
package net.taltevan.isone.modules.email.impl.mailbus;

import java.net.URL;
import java.rmi.RemoteException;

import net.taltevan.isone.commons.AxisWrappedStub;

import org.apache.axis.AxisFault;

/**
 * Axis client of the mail bus sender port.
 */
public class MailSenderServicePortBindingStub extends AxisWrappedStub implements MailSenderPort {
    private static final String NS = "http://mailbus/";

    public MailSenderServicePortBindingStub(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
        // The namespace fills two of the three namespace arguments and the third is an empty
        // string.
        super(endpointURL, service, NS, NS, "");
    }

    public int sendMessage(String sender, String recipient, MailInfo mail_info) throws RemoteException {
        // The reply is cast to Integer and unboxed, so anything but a non-null Integer ends in an
        // exception.
        return ((Integer) invoke("sendMessage", int.class, "sender", sender, "recipient", recipient, "mail_info", mail_info)).intValue();
    }
}
