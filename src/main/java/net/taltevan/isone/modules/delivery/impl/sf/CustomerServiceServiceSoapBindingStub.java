/*
 * A client stub whose six operations each send one XML string, as the argument named arg0, to the
 * remote operation of the same name through the inherited invoke. Each one casts the reply to
 * String. The constructor passes the endpoint, the owning service and the namespace to
 * AxisWrappedStub.
 */
package net.taltevan.isone.modules.delivery.impl.sf;

import java.net.URL;
import java.rmi.RemoteException;

import net.taltevan.isone.commons.AxisWrappedStub;

import org.apache.axis.AxisFault;

/**
 * Axis client of the SF customer web service.
 */
public class CustomerServiceServiceSoapBindingStub extends AxisWrappedStub implements ICustomerService {
    private static final String NS = "http://service.sf/";

    public CustomerServiceServiceSoapBindingStub(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
        // Only the first namespace argument is filled: the fourth argument is null and the fifth
        // is empty, unlike WebServiceSoap12Stub, which passes NS for all three.
        super(endpointURL, service, NS, null, "");
    }

    public String routeTrackingService(String xml) throws RemoteException {
        // The cast holds only if invoke returns a String for String.class; any other reply type
        // fails with ClassCastException.
        return (String) invoke("routeTrackingService", String.class, "arg0", xml);
    }

    public String queryMailnoDetailService(String xml) throws RemoteException {
        return (String) invoke("queryMailnoDetailService", String.class, "arg0", xml);
    }

    public String logisticQueryStandard(String xml) throws RemoteException {
        return (String) invoke("logisticQueryStandard", String.class, "arg0", xml);
    }

    public String orderService(String xml) throws RemoteException {
        return (String) invoke("orderService", String.class, "arg0", xml);
    }

    public String orderMailBindingService(String xml) throws RemoteException {
        return (String) invoke("orderMailBindingService", String.class, "arg0", xml);
    }

    public String cancelOrderService(String xml) throws RemoteException {
        return (String) invoke("cancelOrderService", String.class, "arg0", xml);
    }
}
