/*
 * A client stub for one remote operation, Search. It sends a waybill code, a member code and a
 * token as named arguments through the inherited invoke.
 */
package net.taltevan.isone.modules.delivery.impl.zto;

import java.net.URL;
import java.rmi.RemoteException;

import net.taltevan.isone.commons.AxisWrappedStub;

import org.apache.axis.AxisFault;

/**
 * Axis client of the ZTO tracking web service.
 */
public class WebServiceSoap12Stub extends AxisWrappedStub implements WebServiceSoap_PortType {
    private static final String NS = "http://tempuri.org/";

    public WebServiceSoap12Stub(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
        // Passes NS in all three trailing arguments, where the customer service stub fills only
        // the first.
        super(endpointURL, service, NS, NS, NS);
    }

    public SearchResponseSearchResult search(String WaybillCode, String MemberCode, String Token) throws RemoteException {
        // The reply is cast to SearchResponseSearchResult, whose type description lets Axis fill
        // it.
        return (SearchResponseSearchResult) invoke("Search", SearchResponseSearchResult.class, "WaybillCode", WaybillCode, "MemberCode", MemberCode, "Token", Token);
    }
}
