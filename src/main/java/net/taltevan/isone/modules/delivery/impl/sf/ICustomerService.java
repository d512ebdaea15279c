/*
 * Remote SOAP port for the customer service; each operation sends one XML request string and
 * returns the XML reply string, throwing RemoteException on transport failure.
 */
package net.taltevan.isone.modules.delivery.impl.sf;

import java.rmi.Remote;

public interface ICustomerService extends Remote {
    public java.lang.String routeTrackingService(java.lang.String xml) throws java.rmi.RemoteException;

    public java.lang.String queryMailnoDetailService(java.lang.String xml) throws java.rmi.RemoteException;

    public java.lang.String logisticQueryStandard(java.lang.String xml) throws java.rmi.RemoteException;

    public java.lang.String orderService(java.lang.String xml) throws java.rmi.RemoteException;

    public java.lang.String orderMailBindingService(java.lang.String xml) throws java.rmi.RemoteException;

    public java.lang.String cancelOrderService(java.lang.String xml) throws java.rmi.RemoteException;
}
