/*
 * Maps BatchSend and SelSum of the LinkWS service onto invoke calls of AxisWrappedStub, each with
 * the operation name, int.class as the result type and alternating parameter names and values.
 * LinkWSSoap12Stub inherits both methods.
 */
package net.taltevan.isone.modules.sms.impl.zxt;

import java.net.URL;
import java.rmi.RemoteException;

import net.taltevan.isone.commons.AxisWrappedStub;

import org.apache.axis.AxisFault;

/**
 * Axis client of the LinkWS SMS web service.
 */
public class LinkWSSoap_BindingStub extends AxisWrappedStub implements LinkWSSoap_PortType {
    private static final String NS = "http://tempuri.org/";

    public LinkWSSoap_BindingStub(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
        super(endpointURL, service, NS, NS, NS);
    }

    public int batchSend(String CorpID, String Pwd, String Mobile, String Content, String Cell, String SendTime) throws RemoteException {
        // The Integer that invoke returns is unboxed, so a null answer throws a
        // NullPointerException instead of giving back a code.
        return ((Integer) invoke("BatchSend", int.class, "CorpID", CorpID, "Pwd", Pwd, "Mobile", Mobile, "Content", Content, "Cell", Cell, "SendTime", SendTime)).intValue();
    }

    public int selSum(String CorpID, String Pwd) throws RemoteException {
        return ((Integer) invoke("SelSum", int.class, "CorpID", CorpID, "Pwd", Pwd)).intValue();
    }
}
