/*
 * JAX-RPC factory with Soap and Soap12 ports that both return ServiceSoap_PortType stubs.
 */
package net.taltevan.isone.modules.sms.impl.myvo;

import java.net.URL;

import javax.xml.rpc.ServiceException;

/**
 * The supertype is written fully qualified because this interface's own simple name, Service,
 * would otherwise refer to itself.
 */
public interface Service extends javax.xml.rpc.Service {

    public String getServiceSoapAddress();

    public ServiceSoap_PortType getServiceSoap() throws ServiceException;

    public ServiceSoap_PortType getServiceSoap(URL portAddress) throws ServiceException;

    public String getServiceSoap12Address();

    public ServiceSoap_PortType getServiceSoap12() throws ServiceException;

    public ServiceSoap_PortType getServiceSoap12(URL portAddress) throws ServiceException;
}
