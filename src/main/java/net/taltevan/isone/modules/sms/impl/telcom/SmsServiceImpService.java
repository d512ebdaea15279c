/*
 * A JAX-RPC service that hands out SmsService ports, either at its own configured address or at a
 * URL the caller gives.
 */
package net.taltevan.isone.modules.sms.impl.telcom;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface SmsServiceImpService extends Service {

    public String getSmsServiceImpPortAddress();

    public SmsService getSmsServiceImpPort() throws ServiceException;

    public SmsService getSmsServiceImpPort(URL portAddress) throws ServiceException;
}
