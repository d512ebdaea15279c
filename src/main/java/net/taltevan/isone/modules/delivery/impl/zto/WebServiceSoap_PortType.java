/*
 * Remote port with one operation, search, taking the WaybillCode, MemberCode and Token strings.
 */
package net.taltevan.isone.modules.delivery.impl.zto;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface WebServiceSoap_PortType extends Remote {

    public SearchResponseSearchResult search(
            String WaybillCode, String MemberCode,
            String Token) throws RemoteException;
}
