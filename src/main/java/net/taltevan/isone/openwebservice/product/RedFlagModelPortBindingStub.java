/*
 * Calls the red-flag sales operation over SOAP through the inherited invoke. It passes two texts
 * and reads the reply as a RedFlagEntity.
 */
package net.taltevan.isone.openwebservice.product;

import java.net.URL;
import java.rmi.RemoteException;

import net.taltevan.isone.commons.AxisWrappedStub;

import org.apache.axis.AxisFault;

/**
 * Axis client of the red-flag sales web service.
 */
public class RedFlagModelPortBindingStub extends AxisWrappedStub implements RedFlagModelDelegate {
    private static final String NS = "http://product.openwebservice/";

    public RedFlagModelPortBindingStub(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
        super(endpointURL, service, NS, null, "");
    }

    /**
     * The two arguments go out as arg0 and arg1, in that order. The answer is cast to
     * RedFlagEntity, the class given as the result type.
     */
    public RedFlagEntity saleNegativeByElectric(String sWTXML, String macStr) throws RemoteException {
        return (RedFlagEntity) invoke("saleNegativeByElectric", RedFlagEntity.class, "arg0", sWTXML, "arg1", macStr);
    }
}
