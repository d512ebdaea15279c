package net.taltevan.isone.modules.sms.impl.ydmw;

import java.net.URL;

import org.apache.axis.AxisFault;

/**
 * The same client on the SOAP 1.2 port, which takes the same calls.
 */
public class WmgwSoap12Stub extends WmgwSoap_BindingStub {

    public WmgwSoap12Stub(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
        super(endpointURL, service);
    }
}
