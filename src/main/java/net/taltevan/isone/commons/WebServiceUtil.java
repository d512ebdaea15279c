/*
 * Calls an Axis2 RPC web service operation at the given address, passing the JSON object as its
 * single string argument. invokeBlocking waits for the reply and returns its first value as a
 * String, while invokeRobust returns nothing. Both create a fresh client for each call and release
 * its transport and resources in finally, even when the call throws.
 */
package net.taltevan.isone.commons;

import javax.xml.namespace.QName;

import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.rpc.client.RPCServiceClient;
import org.json.JSONObject;

public class WebServiceUtil {


    public static String invokeBlocking(String address, String namespaceURI, String localPart, JSONObject jPostData) throws Exception {

        RPCServiceClient serviceClient = new RPCServiceClient();
        try {
        Options options = serviceClient.getOptions();
        EndpointReference targetEPR = new EndpointReference(address);
        options.setTo(targetEPR);
        Object[] entryArgs = new Object[] {jPostData.toString()};
        // Tells Axis2 to read the response as one String, so index 0 holds that value.
        Class[] classes = new Class[] {String.class};
        QName opName = new QName(namespaceURI, localPart);
        final Object result = serviceClient.invokeBlocking(opName, entryArgs, classes)[0];
        return (String)result;
        } finally {
            serviceClient.cleanupTransport();
            serviceClient.cleanup();
        }
    }


    public static void invokeRobust(String address, String namespaceURI, String localPart, JSONObject jPostData) throws Exception {
        RPCServiceClient serviceClient = new RPCServiceClient();
        try {
        Options options = serviceClient.getOptions();
        EndpointReference targetEPR = new EndpointReference(address);
        options.setTo(targetEPR);
        Object[] entryArgs = new Object[] {jPostData.toString()};
        QName opName = new QName(namespaceURI, localPart);
        // Throws if the service returns a fault. Otherwise it returns with no response value.
        serviceClient.invokeRobust(opName, entryArgs);
        } finally {
            serviceClient.cleanupTransport();
            serviceClient.cleanup();
        }
    }

}
