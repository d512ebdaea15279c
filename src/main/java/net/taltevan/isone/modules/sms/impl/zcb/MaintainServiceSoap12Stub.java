package net.taltevan.isone.modules.sms.impl.zcb;

import java.net.URL;

import org.apache.axis.AxisFault;

/**
 * The same client on the SOAP 1.2 port, which takes the same calls.
 */
public class MaintainServiceSoap12Stub extends MaintainServiceSoap_BindingStub {

    public MaintainServiceSoap12Stub(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
        super(endpointURL, service);
    }
}
