/*
 * Implements the MyClient port over Axis. Every public operation forwards its single XML string to
 * the private invoke method. That method builds a fresh Call against the endpoint and service
 * given to the constructor, sends the string as parameter in0 and returns the string reply. No
 * Call object is shared between operations.
 */
package net.taltevan.thirdinterface.jfshare.client.mobileInterface.ticket;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import org.apache.axis.client.Call;
import org.apache.axis.encoding.XMLType;

/**
 * Axis client stub of the "MyClient" port: each operation sends one XML text as in0 and returns
 * the service's XML text.
 */
public class MyClientHttpBindingStub extends org.apache.axis.client.Stub implements MyClientPortType {

    public MyClientHttpBindingStub(java.net.URL endpointURL, javax.xml.rpc.Service service) {
        super.service = service;
        super.cachedEndpoint = endpointURL;
    }

    private String invoke(String operation, String in0) throws java.rmi.RemoteException {
        try {
            Call call = super._createCall();
            call.setTargetEndpointAddress(super.cachedEndpoint);
            // A timeout is set only when one was cached on the stub; otherwise the Call keeps
            // Axis's own default.
            if (super.cachedTimeout != null) {
                call.setTimeout(super.cachedTimeout);
            }
            call.setOperationName(new QName("", operation));
            call.addParameter("in0", XMLType.XSD_STRING, ParameterMode.IN);
            call.setReturnType(XMLType.XSD_STRING);
            return (String) call.invoke(new Object[]{in0});
        } catch (javax.xml.rpc.ServiceException e) {
            // A failure to create the Call is wrapped as an AxisFault, which is a RemoteException,
            // so callers only ever see that one checked type. Faults raised by the service itself
            // pass out of invoke unchanged.
            throw new org.apache.axis.AxisFault("Failure trying to get the Call object", e);
        }
    }

    public String validatePoints(String in0) throws java.rmi.RemoteException {
        return invoke("validatePoints", in0);
    }

    public String checkIsActive(String in0) throws java.rmi.RemoteException {
        return invoke("checkIsActive", in0);
    }

    public String querySendMsgResult(String in0) throws java.rmi.RemoteException {
        return invoke("querySendMsgResult", in0);
    }

    public String activeApprove(String in0) throws java.rmi.RemoteException {
        return invoke("activeApprove", in0);
    }

    public String sendMsg(String in0) throws java.rmi.RemoteException {
        return invoke("sendMsg", in0);
    }

    public String synchronizeBill(String in0) throws java.rmi.RemoteException {
        return invoke("synchronizeBill", in0);
    }
}
