/*
 * Offers two ports of the same gateway. getwmgwSoap12 builds a WmgwSoap12Stub and getwmgwSoap
 * builds a WmgwSoap_BindingStub, each either from its own stored address or from a URL the caller
 * supplies. Failures to parse the address or to construct the stub come back as ServiceException.
 */
package net.taltevan.isone.modules.sms.impl.ydmw;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;

/**
 * Axis locator of the wmgw SMS gateway. The default address is this machine; YdmwService passes its WebserviceUrl setting.
 */
public class WmgwLocator extends org.apache.axis.client.Service implements Wmgw {

    /**
     * Default address for the SOAP 1.2 port, read only by the no-argument getwmgwSoap12; changing
     * it has no effect on getwmgwSoap, which reads wmgwSoap_address.
     */
    private String wmgwSoap12_address = "http://localhost/MWGate/wmgw.asmx";

    public String getwmgwSoap12Address() {
        return wmgwSoap12_address;
    }

    public WmgwSoap_PortType getwmgwSoap12() throws ServiceException {
        try {
            return getwmgwSoap12(new URL(wmgwSoap12_address));
        } catch (MalformedURLException e) {
            throw new ServiceException(e);
        }
    }

    public WmgwSoap_PortType getwmgwSoap12(URL portAddress) throws ServiceException {
        try {
            return new WmgwSoap12Stub(portAddress, this);
        } catch (AxisFault e) {
            throw new ServiceException(e);
        }
    }

    /**
     * Default address for the plain SOAP port. It is kept separate from wmgwSoap12_address,
     * although both start out holding the same text.
     */
    private String wmgwSoap_address = "http://localhost/MWGate/wmgw.asmx";

    public String getwmgwSoapAddress() {
        return wmgwSoap_address;
    }

    public WmgwSoap_PortType getwmgwSoap() throws ServiceException {
        try {
            return getwmgwSoap(new URL(wmgwSoap_address));
        } catch (MalformedURLException e) {
            throw new ServiceException(e);
        }
    }

    public WmgwSoap_PortType getwmgwSoap(URL portAddress) throws ServiceException {
        try {
            return new WmgwSoap_BindingStub(portAddress, this);
        } catch (AxisFault e) {
            throw new ServiceException(e);
        }
    }
}
