package net.taltevan.isone.modules.sms.impl.zxt;

import java.net.URL;

import org.apache.axis.AxisFault;

/**
 * The same client on the SOAP 1.2 port, which takes the same calls.
 */
public class LinkWSSoap12Stub extends LinkWSSoap_BindingStub {

    public LinkWSSoap12Stub(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
        super(endpointURL, service);
    }
}
