/*
 * A JAX-RPC service for MaintainServiceSoap_PortType with two ports, MaintainServiceSoap12 and
 * MaintainServiceSoap. Each port has an address getter, a getter that uses that address and a
 * getter for a URL the caller gives. MaintainServiceLocator implements it with Axis stubs.
 */
package net.taltevan.isone.modules.sms.impl.zcb;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface MaintainService extends Service {

    public String getMaintainServiceSoap12Address();

    public MaintainServiceSoap_PortType getMaintainServiceSoap12() throws ServiceException;

    public MaintainServiceSoap_PortType getMaintainServiceSoap12(URL portAddress) throws ServiceException;

    public String getMaintainServiceSoapAddress();

    public MaintainServiceSoap_PortType getMaintainServiceSoap() throws ServiceException;

    public MaintainServiceSoap_PortType getMaintainServiceSoap(URL portAddress) throws ServiceException;
}
