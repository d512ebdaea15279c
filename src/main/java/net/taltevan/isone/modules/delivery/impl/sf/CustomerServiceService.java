/*
 * Web service locator that hands out the ICustomerService port, either at its configured address
 * or at a caller-supplied URL.
 */
package net.taltevan.isone.modules.delivery.impl.sf;

import javax.xml.rpc.Service;

public interface CustomerServiceService extends Service {
    public java.lang.String getCustomerServicePortAddress();

    public net.taltevan.isone.modules.delivery.impl.sf.ICustomerService getCustomerServicePort() throws javax.xml.rpc.ServiceException;

    public net.taltevan.isone.modules.delivery.impl.sf.ICustomerService getCustomerServicePort(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
