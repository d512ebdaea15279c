/*
 * Implements that lookup as an Axis client service that builds proxy stubs for two ports. Each
 * port has a mutable endpoint address and a mutable service name, which every stub built for that
 * port receives as its port name. The no-argument getters turn the stored address into a URL and
 * pass it to the URL-taking getters. The generic getPort methods and setEndpointAddress pick a
 * port by its local name or by the requested interface. Both ports share one endpoint address by
 * default but use different stub classes.
 */
package net.taltevan.isone.modules.sms.impl.zxt;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.Remote;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.EngineConfiguration;
import org.apache.axis.client.Service;
import org.apache.axis.client.Stub;

public class LinkWSLocator extends Service implements LinkWS {

    /**
     * Keeps Axis's default engine configuration.
     */
    public LinkWSLocator() {
    }


    public LinkWSLocator(EngineConfiguration config) {
        super(config);
    }

    /**
     * Loads the service description from the given WSDL location for the named service.
     */
    public LinkWSLocator(String wsdlLoc, QName sName) throws ServiceException {
        super(wsdlLoc, sName);
    }

    // Use to get a proxy class for LinkWSSoap
    private String LinkWSSoap_address = "http://www.10610086.com:81/czSMs/linkWS.asmx";

    /**
     * Returns the address last set through setLinkWSSoapEndpointAddress or setEndpointAddress, or
     * the initial default.
     */
    public String getLinkWSSoapAddress() {
        return LinkWSSoap_address;
    }

    // The WSDD service name defaults to the port name.
    private String LinkWSSoapWSDDServiceName = "LinkWSSoap";

    /**
     * The name returned here becomes the port name of every stub built for this port.
     */
    public String getLinkWSSoapWSDDServiceName() {
        return LinkWSSoapWSDDServiceName;
    }

    public void setLinkWSSoapWSDDServiceName(String name) {
        LinkWSSoapWSDDServiceName = name;
    }

    /**
     * A stored address that is not a valid URL fails here as a ServiceException wrapping the
     * MalformedURLException, before any stub is built.
     */
    public LinkWSSoap_PortType getLinkWSSoap() throws ServiceException {
        URL endpoint;
        try {
            endpoint = new URL(LinkWSSoap_address);
        }
        catch (MalformedURLException e) {
            throw new ServiceException(e);
        }
        return getLinkWSSoap(endpoint);
    }

    /**
     * An AxisFault from the stub constructor gives null rather than an exception, so callers must
     * check the result.
     */
    public LinkWSSoap_PortType getLinkWSSoap(URL portAddress) throws ServiceException {
        try {
            LinkWSSoap_BindingStub _stub = new LinkWSSoap_BindingStub(portAddress, this);
            _stub.setPortName(getLinkWSSoapWSDDServiceName());
            return _stub;
        }
        catch (AxisFault e) {
            return null;
        }
    }

    /**
     * Later calls to getLinkWSSoap() use this address; stubs already returned keep the address
     * they were built with.
     */
    public void setLinkWSSoapEndpointAddress(String address) {
        LinkWSSoap_address = address;
    }


    // Use to get a proxy class for LinkWSSoap12
    private String LinkWSSoap12_address = "http://www.10610086.com:81/czSMs/linkWS.asmx";

    public String getLinkWSSoap12Address() {
        return LinkWSSoap12_address;
    }

    // The WSDD service name defaults to the port name.
    private String LinkWSSoap12WSDDServiceName = "LinkWSSoap12";

    public String getLinkWSSoap12WSDDServiceName() {
        return LinkWSSoap12WSDDServiceName;
    }

    public void setLinkWSSoap12WSDDServiceName(String name) {
        LinkWSSoap12WSDDServiceName = name;
    }

    /**
     * Same flow as getLinkWSSoap(), but uses the second port's address and stub class.
     */
    public LinkWSSoap_PortType getLinkWSSoap12() throws ServiceException {
        URL endpoint;
        try {
            endpoint = new URL(LinkWSSoap12_address);
        }
        catch (MalformedURLException e) {
            throw new ServiceException(e);
        }
        return getLinkWSSoap12(endpoint);
    }

    /**
     * Builds the second binding's stub class and, like the first port, returns null on AxisFault.
     */
    public LinkWSSoap_PortType getLinkWSSoap12(URL portAddress) throws ServiceException {
        try {
            LinkWSSoap12Stub _stub = new LinkWSSoap12Stub(portAddress, this);
            _stub.setPortName(getLinkWSSoap12WSDDServiceName());
            return _stub;
        }
        catch (AxisFault e) {
            return null;
        }
    }

    public void setLinkWSSoap12EndpointAddress(String address) {
        LinkWSSoap12_address = address;
    }


    /**
     * Matches the requested interface against the port type; any failure while building the stub,
     * including a malformed stored address, is rethrown wrapped in a ServiceException.
     */
    public Remote getPort(Class serviceEndpointInterface) throws ServiceException {
        try {
            if (LinkWSSoap_PortType.class.isAssignableFrom(serviceEndpointInterface)) {
                LinkWSSoap_BindingStub _stub = new LinkWSSoap_BindingStub(new URL(LinkWSSoap_address), this);
                _stub.setPortName(getLinkWSSoapWSDDServiceName());
                return _stub;
            }
            if (LinkWSSoap_PortType.class.isAssignableFrom(serviceEndpointInterface)) {
                LinkWSSoap12Stub _stub = new LinkWSSoap12Stub(new URL(LinkWSSoap12_address), this);
                _stub.setPortName(getLinkWSSoap12WSDDServiceName());
                return _stub;
            }
        }
        catch (Throwable t) {
            throw new ServiceException(t);
        }
        throw new ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
    }

    /**
     * Known local names go to the named getters; any other name falls back to the interface lookup
     * and then gets the given QName as its port name.
     */
    public Remote getPort(QName portName, Class serviceEndpointInterface) throws ServiceException {
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        String inputPortName = portName.getLocalPart();
        if ("LinkWSSoap".equals(inputPortName)) {
            return getLinkWSSoap();
        }
        else if ("LinkWSSoap12".equals(inputPortName)) {
            return getLinkWSSoap12();
        }
        else {
            // The cast relies on getPort(Class) returning an Axis Stub, which holds for the stub
            // it builds.
            Remote _stub = getPort(serviceEndpointInterface);
            ((Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public QName getServiceName() {
        return new QName("http://tempuri.org/", "LinkWS");
    }

    /**
     * Built on the first getPorts call and reused afterwards.
     */
    private java.util.HashSet ports = null;

    /**
     * Lists the two port QNames, both in the same namespace as the service name.
     */
    public Iterator getPorts() {
        if (ports == null) {
            ports = new HashSet();
            ports.add(new QName("http://tempuri.org/", "LinkWSSoap"));
            ports.add(new QName("http://tempuri.org/", "LinkWSSoap12"));
        }
        return ports.iterator();
    }

    /**
     * Only the two known port names are accepted; any other name, including null, throws without
     * changing either address.
     */
    public void setEndpointAddress(String portName, String address) throws ServiceException {
        if ("LinkWSSoap".equals(portName)) {
            setLinkWSSoapEndpointAddress(address);
        }
        else
        if ("LinkWSSoap12".equals(portName)) {
            setLinkWSSoap12EndpointAddress(address);
        }
        else
        {
            throw new ServiceException(" Cannot set Endpoint Address for Unknown Port" + portName);
        }
    }

    /**
     * Uses only the local part of the QName, so its namespace is ignored.
     */
    public void setEndpointAddress(QName portName, String address) throws ServiceException {
        setEndpointAddress(portName.getLocalPart(), address);
    }

}
