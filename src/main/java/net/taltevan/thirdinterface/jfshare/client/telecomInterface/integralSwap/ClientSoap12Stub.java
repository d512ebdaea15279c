package net.taltevan.thirdinterface.jfshare.client.telecomInterface.integralSwap;

/**
 * Axis client stub of the "Client" service's port at the given endpoint.
 */
public class ClientSoap12Stub extends org.apache.axis.client.Stub implements ClientSoap_PortType {

    public ClientSoap12Stub(java.net.URL endpointURL, javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
        if (service == null) {
            super.service = new org.apache.axis.client.Service();
        } else {
            super.service = service;
        }
        super.cachedEndpoint = endpointURL;
    }
}
