/*
 * JAX-RPC service factory that hands out ISmsService stubs for a single port.
 */
package net.taltevan.isone.modules.sms.impl.ctc.quick;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface SmsServiceImplService extends Service {
    public String getSmsServiceImplPortAddress();

    public ISmsService getSmsServiceImplPort() throws ServiceException;

    /**
     * Accepts an explicit endpoint URL for the returned stub.
     */
    public ISmsService getSmsServiceImplPort(URL portAddress) throws ServiceException;
}
