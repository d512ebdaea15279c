/*
 * JAX-RPC service view of the Client web service. For each of its two ports, ClientSoap12 and
 * ClientSoap, it declares an address getter and two stub getters, one using the stored address and
 * one taking an explicit URL. All four stub getters return the same ClientSoap_PortType.
 */
package net.taltevan.thirdinterface.jfshare.client.telecomInterface.integralSwap;

public interface Client extends javax.xml.rpc.Service {
    public java.lang.String getClientSoap12Address();

    public net.taltevan.thirdinterface.jfshare.client.telecomInterface.integralSwap.ClientSoap_PortType getClientSoap12() throws javax.xml.rpc.ServiceException;

    public net.taltevan.thirdinterface.jfshare.client.telecomInterface.integralSwap.ClientSoap_PortType getClientSoap12(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;

    public java.lang.String getClientSoapAddress();

    public net.taltevan.thirdinterface.jfshare.client.telecomInterface.integralSwap.ClientSoap_PortType getClientSoap() throws javax.xml.rpc.ServiceException;

    public net.taltevan.thirdinterface.jfshare.client.telecomInterface.integralSwap.ClientSoap_PortType getClientSoap(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
