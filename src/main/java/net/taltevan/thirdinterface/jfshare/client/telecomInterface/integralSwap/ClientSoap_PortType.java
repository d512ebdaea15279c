package net.taltevan.thirdinterface.jfshare.client.telecomInterface.integralSwap;

/**
 * The port of the telecom points-exchange service "Client" (SOAP 1.1 and 1.2 bindings).
 */
public interface ClientSoap_PortType extends java.rmi.Remote {
}
