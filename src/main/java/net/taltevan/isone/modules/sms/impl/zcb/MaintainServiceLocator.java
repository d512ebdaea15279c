/*
 * An Axis client locator for MaintainService that keeps a mutable endpoint address and a WSDD port
 * name for each of two ports, MaintainServiceSoap12 and MaintainServiceSoap. It builds a fresh
 * stub bound to this locator whenever a port is requested. The typed getters parse the stored
 * address and delegate to their URL overloads, and the generic getPort methods dispatch by
 * interface or by port QName. setEndpointAddress routes a port name to the matching setter, so
 * only stubs requested later use the new address.
 */
package net.taltevan.isone.modules.sms.impl.zcb;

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

public class MaintainServiceLocator extends Service implements MaintainService {

    /**
     * This constructor relies on the base Service defaults. The other two pass either a custom
     * engine configuration or a WSDL location and service name to the Axis base class.
     */
    public MaintainServiceLocator() {
    }


    public MaintainServiceLocator(EngineConfiguration config) {
        super(config);
    }

    public MaintainServiceLocator(String wsdlLoc, QName sName) throws ServiceException {
        super(wsdlLoc, sName);
    }

    // Use to get a proxy class for MaintainServiceSoap12
    private String MaintainServiceSoap12_address = "http://203.0.113.10:81/ZCBService/MaintainService.asmx";

    @Override
    public String getMaintainServiceSoap12Address() {
        return MaintainServiceSoap12_address;
    }

    // The WSDD service name defaults to the port name.
    private String MaintainServiceSoap12WSDDServiceName = "MaintainServiceSoap12";

    public String getMaintainServiceSoap12WSDDServiceName() {
        return MaintainServiceSoap12WSDDServiceName;
    }

    public void setMaintainServiceSoap12WSDDServiceName(String name) {
        MaintainServiceSoap12WSDDServiceName = name;
    }

    @Override
    public MaintainServiceSoap_PortType getMaintainServiceSoap12() throws ServiceException {
        URL endpoint;
        try {
            // A malformed stored address becomes a ServiceException rather than a null port.
            endpoint = new URL(MaintainServiceSoap12_address);
        } catch (MalformedURLException e) {
            throw new ServiceException(e);
        }
        return getMaintainServiceSoap12(endpoint);
    }

    @Override
    public MaintainServiceSoap_PortType getMaintainServiceSoap12(URL portAddress) throws ServiceException {
        try {
            // Every call builds a new stub. An AxisFault during construction is swallowed and
            // reported as a null return, so callers must check for null.
            MaintainServiceSoap12Stub _stub = new MaintainServiceSoap12Stub(portAddress, this);
            _stub.setPortName(getMaintainServiceSoap12WSDDServiceName());
            return _stub;
        }
        catch (AxisFault e) {
            return null;
        }
    }

    public void setMaintainServiceSoap12EndpointAddress(String address) {
        MaintainServiceSoap12_address = address;
    }


    // Use to get a proxy class for MaintainServiceSoap
    private String MaintainServiceSoap_address = "http://203.0.113.10:81/ZCBService/MaintainService.asmx";

    @Override
    public String getMaintainServiceSoapAddress() {
        return MaintainServiceSoap_address;
    }

    // The WSDD service name defaults to the port name.
    private String MaintainServiceSoapWSDDServiceName = "MaintainServiceSoap";

    public String getMaintainServiceSoapWSDDServiceName() {
        return MaintainServiceSoapWSDDServiceName;
    }

    public void setMaintainServiceSoapWSDDServiceName(String name) {
        MaintainServiceSoapWSDDServiceName = name;
    }

    @Override
    public MaintainServiceSoap_PortType getMaintainServiceSoap() throws ServiceException {
        URL endpoint;
        try {
            endpoint = new URL(MaintainServiceSoap_address);
        } catch (MalformedURLException e) {
            throw new ServiceException(e);
        }
        return getMaintainServiceSoap(endpoint);
    }

    @Override
    public MaintainServiceSoap_PortType getMaintainServiceSoap(URL portAddress) throws ServiceException {
        try {
            MaintainServiceSoap_BindingStub _stub = new MaintainServiceSoap_BindingStub(portAddress, this);
            _stub.setPortName(getMaintainServiceSoapWSDDServiceName());
            return _stub;
        }
        catch (AxisFault e) {
            return null;
        }
    }

    public void setMaintainServiceSoapEndpointAddress(String address) {
        MaintainServiceSoap_address = address;
    }


    /**
     * Chooses a stub by testing whether the requested interface is assignable to the port type. A
     * matching request gets the MaintainServiceSoap12 stub at its stored address. Any construction
     * error, including a malformed URL or the exception isAssignableFrom throws for a null
     * interface, is wrapped in ServiceException. A non-matching interface reaches the final throw.
     */
    public Remote getPort(Class serviceEndpointInterface) throws ServiceException
    {
        try {
            if (MaintainServiceSoap_PortType.class.isAssignableFrom(serviceEndpointInterface)) {
                MaintainServiceSoap12Stub _stub = new MaintainServiceSoap12Stub(new URL(MaintainServiceSoap12_address), this);
                _stub.setPortName(getMaintainServiceSoap12WSDDServiceName());
                return _stub;
            }
            if (MaintainServiceSoap_PortType.class.isAssignableFrom(serviceEndpointInterface)) {
                MaintainServiceSoap_BindingStub _stub = new MaintainServiceSoap_BindingStub(new URL(MaintainServiceSoap_address), this);
                _stub.setPortName(getMaintainServiceSoapWSDDServiceName());
                return _stub;
            }
        }
        catch (java.lang.Throwable t) {
            throw new ServiceException(t);
        }
        throw new ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
    }

    public Remote getPort(QName portName, Class serviceEndpointInterface) throws ServiceException {
        // A null port name falls back to the interface-based lookup.
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        String inputPortName = portName.getLocalPart();
        if ("MaintainServiceSoap12".equals(inputPortName)) {
            return getMaintainServiceSoap12();
        }
        else  if ("MaintainServiceSoap".equals(inputPortName)) {
            return getMaintainServiceSoap();
        }
        else  {
            // For an unrecognised local name, the stub comes from the interface-based lookup and
            // is then relabelled with the full QName given.
            Remote _stub = getPort(serviceEndpointInterface);
            ((Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public QName getServiceName() {
        return new QName("http://tempuri.org/", "MaintainService");
    }

    /**
     * The set is built lazily on the first getPorts call and reused afterwards.
     */
    private  HashSet ports = null;

    public Iterator getPorts() {
        if (ports == null) {
            ports = new HashSet();
            ports.add(new QName("http://tempuri.org/", "MaintainServiceSoap12"));
            ports.add(new QName("http://tempuri.org/", "MaintainServiceSoap"));
        }
        return ports.iterator();
    }

    /**
     * Only the two exact local port names are accepted. For example, "MaintainServiceSoap12"
     * updates that port's address, while any other name, including null, throws.
     */
    public void setEndpointAddress(String portName, String address) throws ServiceException {
        if ("MaintainServiceSoap12".equals(portName)) {
            setMaintainServiceSoap12EndpointAddress(address);
        }
        else  if ("MaintainServiceSoap".equals(portName)) {
            setMaintainServiceSoapEndpointAddress(address);
        }
        else 
        { // Unknown Port Name
            throw new ServiceException(" Cannot set Endpoint Address for Unknown Port" + portName);
        }
    }

    public void setEndpointAddress(QName portName, String address) throws ServiceException {
        // Only the local part is compared, so the QName's namespace is ignored, and a null QName
        // throws NullPointerException here.
        setEndpointAddress(portName.getLocalPart(), address);
    }

}
