/*
 * Forwards each MDKJ operation to invoke with the operation name, String as the return type, and
 * each parameter value paired with the name the service expects. The reply text is cast to String
 * and returned unparsed; no result codes are checked here.
 */
package net.taltevan.isone.modules.sms.impl.mdkj;

import java.net.URL;
import java.rmi.RemoteException;

import net.taltevan.isone.commons.AxisWrappedStub;

import org.apache.axis.AxisFault;

/**
 * Axis client of the MDKJ SMS web service.
 */
public class WebServiceSoap_BindingStub extends AxisWrappedStub implements WebServiceSoap_PortType {
    private static final String NS = "http://tempuri.org/";

    public WebServiceSoap_BindingStub(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
        // Passes the same namespace for all three namespace arguments, as the Myvo stub does.
        super(endpointURL, service, NS, NS, NS);
    }

    public String mt(String sn, String pwd, String mobile, String content, String ext, String stime, String rrid) throws RemoteException {
        // Each value follows its name, so a value moved without its name lands under the wrong
        // parameter. The optional ext, stime and rrid values are always sent.
        return (String) invoke("mt", String.class, "sn", sn, "pwd", pwd, "mobile", mobile, "content", content, "ext", ext, "stime", stime, "rrid", rrid);
    }

    public String getBalance(String sn, String pwd) throws RemoteException {
        return (String) invoke("getBalance", String.class, "sn", sn, "pwd", pwd);
    }

    public String register(String sn, String pwd, String province, String city, String trade, String entname, String linkman, String phone, String mobile, String email, String fax, String address, String postcode, String sign) throws RemoteException {
        return (String) invoke("register", String.class, "sn", sn, "pwd", pwd, "province", province, "city", city, "trade", trade, "entname", entname, "linkman", linkman, "phone", phone, "mobile", mobile, "email", email, "fax", fax, "address", address, "postcode", postcode, "sign", sign);
    }
}
