/*
 * Axis service locator that creates stubs for the Client service's two ports, ClientSoap12 and
 * ClientSoap. Both ports start with the same default address. Each port keeps its own endpoint
 * address and WSDD name in mutable fields, and these are read whenever a stub is built, so a
 * setter only affects stubs created after it runs. The named getters parse the stored address into
 * a URL, build a new stub with this locator as its service, and set the port name on it. The
 * getPort methods and setEndpointAddress pick one of these paths by interface or by port name.
 */
package net.taltevan.thirdinterface.jfshare.client.telecomInterface.integralSwap;

public class ClientLocator extends org.apache.axis.client.Service implements Client {

    /**
     * Uses the default Axis configuration; the ports keep their built-in addresses until changed.
     */
    public ClientLocator() {
    }


    /**
     * Uses the given Axis engine configuration instead of the default.
     */
    public ClientLocator(org.apache.axis.EngineConfiguration config) {
        super(config);
    }

    /**
     * Loads the service from a WSDL location and service QName.
     */
    public ClientLocator(java.lang.String wsdlLoc, javax.xml.namespace.QName sName) throws javax.xml.rpc.ServiceException {
        super(wsdlLoc, sName);
    }

    // Use to get a proxy class for ClientSoap12
    private java.lang.String ClientSoap12_address = "http://jf.189.cn/WebClintPrint/Client.asmx";

    public java.lang.String getClientSoap12Address() {
        return ClientSoap12_address;
    }

    // The WSDD service name defaults to the port name.
    private java.lang.String ClientSoap12WSDDServiceName = "ClientSoap12";

    public java.lang.String getClientSoap12WSDDServiceName() {
        return ClientSoap12WSDDServiceName;
    }

    /**
     * Only stubs created afterwards get the new name, because the name is applied when a stub is
     * built.
     */
    public void setClientSoap12WSDDServiceName(java.lang.String name) {
        ClientSoap12WSDDServiceName = name;
    }

    /**
     * Parses the stored address on every call, so setClientSoap12EndpointAddress affects later
     * stubs. A malformed address becomes a ServiceException.
     */
    public ClientSoap_PortType getClientSoap12() throws javax.xml.rpc.ServiceException {
       java.net.URL endpoint;
        try {
            endpoint = new java.net.URL(ClientSoap12_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getClientSoap12(endpoint);
    }

    /**
     * Builds a new stub on each call. If construction fails with AxisFault, this returns null
     * instead of throwing, so callers must check the result.
     */
    public ClientSoap_PortType getClientSoap12(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            ClientSoap12Stub _stub = new ClientSoap12Stub(portAddress, this);
            _stub.setPortName(getClientSoap12WSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            return null;
        }
    }

    public void setClientSoap12EndpointAddress(java.lang.String address) {
        ClientSoap12_address = address;
    }


    // Use to get a proxy class for ClientSoap
    private java.lang.String ClientSoap_address = "http://jf.189.cn/WebClintPrint/Client.asmx";

    public java.lang.String getClientSoapAddress() {
        return ClientSoap_address;
    }

    // The WSDD service name defaults to the port name.
    private java.lang.String ClientSoapWSDDServiceName = "ClientSoap";

    public java.lang.String getClientSoapWSDDServiceName() {
        return ClientSoapWSDDServiceName;
    }

    public void setClientSoapWSDDServiceName(java.lang.String name) {
        ClientSoapWSDDServiceName = name;
    }

    /**
     * Same path as getClientSoap12, but it uses the ClientSoap address.
     */
    public ClientSoap_PortType getClientSoap() throws javax.xml.rpc.ServiceException {
       java.net.URL endpoint;
        try {
            endpoint = new java.net.URL(ClientSoap_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getClientSoap(endpoint);
    }

    /**
     * Builds a ClientSoap_BindingStub named with the ClientSoap WSDD name. It returns null on
     * AxisFault, like the SOAP 1.2 getter.
     */
    public ClientSoap_PortType getClientSoap(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            ClientSoap_BindingStub _stub = new ClientSoap_BindingStub(portAddress, this);
            _stub.setPortName(getClientSoapWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            return null;
        }
    }

    public void setClientSoapEndpointAddress(java.lang.String address) {
        ClientSoap_address = address;
    }


    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        // Any interface assignable to ClientSoap_PortType gets a SOAP 1.2 stub at the ClientSoap12
        // address; getPort(ClientSoap_PortType.class) returns a ClientSoap12Stub named
        // ClientSoap12. A null interface throws inside isAssignableFrom and, like a bad address,
        // is wrapped in ServiceException.
        try {
            if (ClientSoap_PortType.class.isAssignableFrom(serviceEndpointInterface)) {
                ClientSoap12Stub _stub = new ClientSoap12Stub(new java.net.URL(ClientSoap12_address), this);
                _stub.setPortName(getClientSoap12WSDDServiceName());
                return _stub;
            }
            if (ClientSoap_PortType.class.isAssignableFrom(serviceEndpointInterface)) {
                ClientSoap_BindingStub _stub = new ClientSoap_BindingStub(new java.net.URL(ClientSoap_address), this);
                _stub.setPortName(getClientSoapWSDDServiceName());
                return _stub;
            }
        }
        catch (java.lang.Throwable t) {
            throw new javax.xml.rpc.ServiceException(t);
        }
        throw new javax.xml.rpc.ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(javax.xml.namespace.QName portName, Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        // With no port name, the stub is chosen by interface alone.
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        java.lang.String inputPortName = portName.getLocalPart();
        // Known local names go to the named getters, which use the stored addresses and WSDD
        // names.
        if ("ClientSoap12".equals(inputPortName)) {
            return getClientSoap12();
        }
        else if ("ClientSoap".equals(inputPortName)) {
            return getClientSoap();
        }
        else  {
            // Unknown names get the interface-based stub, renamed to the requested QName.
            java.rmi.Remote _stub = getPort(serviceEndpointInterface);
            ((org.apache.axis.client.Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public javax.xml.namespace.QName getServiceName() {
        // Returns a new QName on each call, with local name Client in the same namespace as the
        // port names.
        return new javax.xml.namespace.QName("http://tempuri.org/", "Client");
    }

    private java.util.HashSet ports = null;

    /**
     * The set is built on the first call and reused afterwards. It holds both port QNames.
     */
    public java.util.Iterator getPorts() {
        if (ports == null) {
            ports = new java.util.HashSet();
            ports.add(new javax.xml.namespace.QName("http://tempuri.org/", "ClientSoap12"));
            ports.add(new javax.xml.namespace.QName("http://tempuri.org/", "ClientSoap"));
        }
        return ports.iterator();
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(java.lang.String portName, java.lang.String address) throws javax.xml.rpc.ServiceException {
        
// Matches the local port name exactly; for example, ClientSoap12 changes only that port's address
// and leaves ClientSoap unchanged.
if ("ClientSoap12".equals(portName)) {
            setClientSoap12EndpointAddress(address);
        }
        else 
if ("ClientSoap".equals(portName)) {
            setClientSoapEndpointAddress(address);
        }
        else 
{ // Unknown Port Name
            // Any other name, including null, ends here.
            throw new javax.xml.rpc.ServiceException(" Cannot set Endpoint Address for Unknown Port" + portName);
        }
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(javax.xml.namespace.QName portName, java.lang.String address) throws javax.xml.rpc.ServiceException {
        // Only the local part of the QName is used; its namespace is not checked.
        setEndpointAddress(portName.getLocalPart(), address);
    }

}
