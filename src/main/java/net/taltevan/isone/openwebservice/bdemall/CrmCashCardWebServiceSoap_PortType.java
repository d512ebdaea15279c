/*
 * Remote port of the cash card SOAP service, declaring card lookup, prepare, confirm and cancel of
 * a card payment, and password change. Results come back through holder arguments rather than
 * return values: a success flag, a message, and for lookup and prepare a card or transaction id.
 * Each call can throw RemoteException.
 */
package net.taltevan.isone.openwebservice.bdemall;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Calendar;

import javax.xml.rpc.holders.BooleanHolder;
import javax.xml.rpc.holders.IntHolder;
import javax.xml.rpc.holders.StringHolder;

import net.taltevan.isone.openwebservice.bdemall.holders.CashCardHolder;

public interface CrmCashCardWebServiceSoap_PortType extends Remote {
    public void getCashCard(int type, String cashCardNo, String cardCode, String verifyCode, String cashcardPwd, String storeCode, BooleanHolder returnSuccessful, StringHolder returnMessage, CashCardHolder returnCashCard) throws RemoteException;

    public void prepareTransCashCardPayment(String storeCode, String posId, int billId, String cashier, Calendar PayTime, CashCardPayment[] PayMoneys, BooleanHolder returnSuccessful, StringHolder returnMessage, IntHolder returnTransId) throws RemoteException;

    /**
     * The transId here is the value prepareTransCashCardPayment returns in its IntHolder, as
     * CashCardHandlerWS passes it on.
     */
    public void confirmTransCashCardPayment(int transId, int type, double payMoneyFace, BooleanHolder returnSuccessful, StringHolder rettunMessage) throws RemoteException;

    public void cancelTransCashCardPayment(int transId, int type, double payMoneyFace, BooleanHolder returnSuccessful, StringHolder rettunMessage) throws RemoteException;

    public void changeCardPassowrd(int type, String cashCardNo, String cardCode, String verifyCode, String oldPassword, String newPassword, BooleanHolder returnSuccessful, StringHolder returnMessage) throws RemoteException;
}
