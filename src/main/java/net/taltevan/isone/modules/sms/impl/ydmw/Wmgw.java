/*
 * A JAX-RPC service that exposes one WmgwSoap_PortType contract through two ports, wmgwSoap12 and
 * wmgwSoap. Each port can be obtained at its configured address or at a URL the caller gives.
 */
package net.taltevan.isone.modules.sms.impl.ydmw;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface Wmgw extends Service {

    public String getwmgwSoap12Address();

    public WmgwSoap_PortType getwmgwSoap12() throws ServiceException;

    public WmgwSoap_PortType getwmgwSoap12(URL portAddress) throws ServiceException;

    public String getwmgwSoapAddress();

    public WmgwSoap_PortType getwmgwSoap() throws ServiceException;

    public WmgwSoap_PortType getwmgwSoap(URL portAddress) throws ServiceException;
}
