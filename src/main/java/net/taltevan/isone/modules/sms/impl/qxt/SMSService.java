/*
 * JAX-RPC service factory for one SMS port, giving SMS_PortType stubs, with an address getter and
 * an overload that takes an explicit URL.
 */
package net.taltevan.isone.modules.sms.impl.qxt;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface SMSService extends Service {

    public String getSMSAddress();

    public SMS_PortType getSMS() throws ServiceException;

    public SMS_PortType getSMS(URL portAddress) throws ServiceException;
}
