/*
 * Remote operations of the mobile ticket web service. Each one takes a single string and returns a
 * single string. TicketUtil passes XML documents with Header and Business sections to
 * validatePoints and synchronizeBill, and it parses the XML reply.
 */
package net.taltevan.thirdinterface.jfshare.client.mobileInterface.ticket;

public interface MyClientPortType extends java.rmi.Remote {
    public java.lang.String validatePoints(java.lang.String in0) throws java.rmi.RemoteException;
    public java.lang.String checkIsActive(java.lang.String in0) throws java.rmi.RemoteException;
    public java.lang.String querySendMsgResult(java.lang.String in0) throws java.rmi.RemoteException;
    public java.lang.String activeApprove(java.lang.String in0) throws java.rmi.RemoteException;
    public java.lang.String sendMsg(java.lang.String in0) throws java.rmi.RemoteException;
    public java.lang.String synchronizeBill(java.lang.String in0) throws java.rmi.RemoteException;
}
