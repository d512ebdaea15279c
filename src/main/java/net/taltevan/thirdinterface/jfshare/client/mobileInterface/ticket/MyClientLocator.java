package net.taltevan.thirdinterface.jfshare.client.mobileInterface.ticket;

/**
 * Axis locator of the mobile points service "MyClient". Its address is the system argument
 * webserviceUrl; the default below points at this machine.
 */
public class MyClientLocator extends org.apache.axis.client.Service implements MyClient {

    private java.lang.String MyClientHttpPort_address = "http://localhost:8080/services/MyClient";

    public java.lang.String getMyClientHttpPortAddress() {
        return MyClientHttpPort_address;
    }

    public MyClientPortType getMyClientHttpPort() throws javax.xml.rpc.ServiceException {
        java.net.URL endpoint;
        try {
            endpoint = new java.net.URL(MyClientHttpPort_address);
        } catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getMyClientHttpPort(endpoint);
    }

    public MyClientPortType getMyClientHttpPort(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        MyClientHttpBindingStub _stub = new MyClientHttpBindingStub(portAddress, this);
        _stub.setPortName("MyClientHttpPort");
        return _stub;
    }
}
