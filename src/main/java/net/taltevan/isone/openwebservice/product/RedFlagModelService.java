/*
 * JAX-RPC service contract that supplies RedFlagModelDelegate ports, either at the address it
 * reports or at a URL the caller gives.
 */
package net.taltevan.isone.openwebservice.product;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface RedFlagModelService extends Service {
    public String getRedFlagModelPortAddress();

    public RedFlagModelDelegate getRedFlagModelPort() throws ServiceException;

    public RedFlagModelDelegate getRedFlagModelPort(URL portAddress) throws ServiceException;
}
