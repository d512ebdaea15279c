/*
 * JAX-RPC service view for the MyClientHttp port: one getter returns its stored address, and two
 * return a MyClientPortType stub, either at that address or at a given URL.
 */
package net.taltevan.thirdinterface.jfshare.client.mobileInterface.ticket;

public interface MyClient extends javax.xml.rpc.Service {
    public java.lang.String getMyClientHttpPortAddress();

    public net.taltevan.thirdinterface.jfshare.client.mobileInterface.ticket.MyClientPortType getMyClientHttpPort() throws javax.xml.rpc.ServiceException;

    public net.taltevan.thirdinterface.jfshare.client.mobileInterface.ticket.MyClientPortType getMyClientHttpPort(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
