/*
 * Declares the remote XML-based SMS operations: balance by login name, deliver by sp code, and
 * submit and report taking XML strings.
 */
package net.taltevan.isone.modules.sms.impl.ctc;

public interface ISmsService4XML  extends java.rmi.Remote {
    
    public String balance(String loginName) throws java.rmi.RemoteException;
    public String deliver(String spCode) throws java.rmi.RemoteException;
    public String submit(String xml) throws java.rmi.RemoteException;

    public String report(String xml) throws java.rmi.RemoteException;
}
