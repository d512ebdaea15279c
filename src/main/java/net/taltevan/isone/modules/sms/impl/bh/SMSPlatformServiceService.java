/*
 * Declares the JAX-RPC service factory for SMSPlatformService, returning a port at its configured
 * address or at a given URL.
 */
package net.taltevan.isone.modules.sms.impl.bh;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface SMSPlatformServiceService extends Service {
    public String getSMSPlatformServicePortAddress();

    public SMSPlatformService getSMSPlatformServicePort() throws ServiceException;

    public SMSPlatformService getSMSPlatformServicePort(URL portAddress) throws ServiceException;
}
