package net.taltevan.isone.modules.sms.impl.mdkj;

import java.net.URL;

import org.apache.axis.AxisFault;

/**
 * The same client on the SOAP 1.2 port, which takes the same calls.
 */
public class WebServiceSoap12Stub extends WebServiceSoap_BindingStub {

    public WebServiceSoap12Stub(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
        super(endpointURL, service);
    }
}
