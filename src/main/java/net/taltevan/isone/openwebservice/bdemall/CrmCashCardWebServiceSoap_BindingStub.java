/*
 * Calls the cash-card service's operations over SOAP, wrapped document/literal, all through one
 * private invoke. Each public method lists its in parameters as name, class and value triples. It
 * names the success and message out parameters and, when there is one, the result out parameter
 * with its class. It then copies the returned values into the caller's holders via out. Confirm
 * and cancel share one shape, so both go through payment with only the operation name differing.
 */
package net.taltevan.isone.openwebservice.bdemall;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.holders.BooleanHolder;
import javax.xml.rpc.holders.IntHolder;
import javax.xml.rpc.holders.StringHolder;

import net.taltevan.isone.commons.AxisWrappedStub;
import net.taltevan.isone.openwebservice.bdemall.holders.CashCardHolder;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.constants.Style;
import org.apache.axis.constants.Use;
import org.apache.axis.description.ParameterDesc;
import org.apache.axis.encoding.XMLType;
import org.apache.axis.utils.JavaUtils;

/**
 * Axis client of the CRM cash-card web service. Every operation answers through out parameters:
 * whether it worked, a message, and the operation's own result.
 */
public class CrmCashCardWebServiceSoap_BindingStub extends AxisWrappedStub implements CrmCashCardWebServiceSoap_PortType {
    /**
     * Namespace of every operation and parameter QName. The SOAPAction is this string followed by
     * the operation name, for example NS + "GetCashCard".
     */
    private static final String NS = "http://tempuri.org/";

    public CrmCashCardWebServiceSoap_BindingStub(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
        super(endpointURL, service, NS, NS, NS);
    }

    public void getCashCard(int type, String cashCardNo, String cardCode, String verifyCode, String cashcardPwd, String storeCode, BooleanHolder returnSuccessful, StringHolder returnMessage, CashCardHolder returnCashCard) throws RemoteException {
        Map<?, ?> out = invoke("GetCashCard", new Object[] { "type", int.class, type, "cashCardNo", String.class, cashCardNo,
                "cardCode", String.class, cardCode, "verifyCode", String.class, verifyCode, "cashcardPwd", String.class, cashcardPwd,
                "storeCode", String.class, storeCode }, "returnSuccessful", "returnMessage", "returnCashCard", CashCard.class);
        // out looks each value up by the same name passed to invoke above, so the two names must
        // stay identical.
        returnSuccessful.value = (Boolean) out(out, "returnSuccessful", boolean.class);
        returnMessage.value = (String) out(out, "returnMessage", String.class);
        returnCashCard.value = (CashCard) out(out, "returnCashCard", CashCard.class);
    }

    public void prepareTransCashCardPayment(String storeCode, String posId, int billId, String cashier, Calendar PayTime, CashCardPayment[] PayMoneys, BooleanHolder returnSuccessful, StringHolder returnMessage, IntHolder returnTransId) throws RemoteException {
        Map<?, ?> out = invoke("PrepareTransCashCardPayment", new Object[] { "storeCode", String.class, storeCode, "posId", String.class, posId,
                "billId", int.class, billId, "cashier", String.class, cashier, "PayTime", Calendar.class, PayTime,
                "PayMoneys", CashCardPayment[].class, PayMoneys }, "returnSuccessful", "returnMessage", "returnTransId", int.class);
        returnSuccessful.value = (Boolean) out(out, "returnSuccessful", boolean.class);
        returnMessage.value = (String) out(out, "returnMessage", String.class);
        // The transaction id comes back as an int result, declared as int.class in the invoke call
        // above.
        returnTransId.value = (Integer) out(out, "returnTransId", int.class);
    }

    public void confirmTransCashCardPayment(int transId, int type, double payMoneyFace, BooleanHolder returnSuccessful, StringHolder rettunMessage) throws RemoteException {
        // Only the operation name tells confirm from cancel; the parameters and out names are the
        // same.
        payment("ConfirmTransCashCardPayment", transId, type, payMoneyFace, returnSuccessful, rettunMessage);
    }

    public void cancelTransCashCardPayment(int transId, int type, double payMoneyFace, BooleanHolder returnSuccessful, StringHolder rettunMessage) throws RemoteException {
        payment("CancelTransCashCardPayment", transId, type, payMoneyFace, returnSuccessful, rettunMessage);
    }

    public void changeCardPassowrd(int type, String cashCardNo, String cardCode, String verifyCode, String oldPassword, String newPassword, BooleanHolder returnSuccessful, StringHolder returnMessage) throws RemoteException {
        Map<?, ?> out = invoke("ChangeCardPassowrd", new Object[] { "type", int.class, type, "cashCardNo", String.class, cashCardNo,
                "cardCode", String.class, cardCode, "verifyCode", String.class, verifyCode, "oldPassword", String.class, oldPassword,
                "newPassword", String.class, newPassword }, "returnSuccessful", "returnMessage", null, null);
        returnSuccessful.value = (Boolean) out(out, "returnSuccessful", boolean.class);
        returnMessage.value = (String) out(out, "returnMessage", String.class);
    }

    private void payment(String op, int transId, int type, double payMoneyFace, BooleanHolder returnSuccessful, StringHolder rettunMessage) throws RemoteException {
        Map<?, ?> out = invoke(op, new Object[] { "transId", int.class, transId, "type", int.class, type,
                "payMoneyFace", double.class, payMoneyFace }, "returnSuccessful", "rettunMessage", null, null);
        returnSuccessful.value = (Boolean) out(out, "returnSuccessful", boolean.class);
        rettunMessage.value = (String) out(out, "rettunMessage", String.class);
    }

    /**
     * One Axis call, wrapped document/literal: the in parameters as (name, class, value) triples,
     * then the success flag, the message and an optional result as out parameters. Answers the
     * out values by name.
     */
    private Map<?, ?> invoke(String op, Object[] in, String successName, String messageName, String resultName, Class<?> resultClass) throws RemoteException {
        // A new Call is made for each operation, so no parameter list carries over from an earlier
        // call.
        try {
            Call call = _createCall();
            call.setTargetEndpointAddress(cachedEndpoint);
            // A timeout is set only when one is cached; otherwise the Call keeps its own default.
            if (cachedTimeout != null) {
                call.setTimeout(cachedTimeout);
            }
            call.setOperationStyle(Style.WRAPPED);
            call.setOperationUse(Use.LITERAL);
            call.setUseSOAPAction(true);
            call.setSOAPActionURI(NS + op);
            call.setOperationName(new QName(NS, op));
            // The in array holds three entries per parameter. For example, getCashCard passes 18
            // entries, which gives 6 values in the order the triples appear.
            Object[] values = new Object[in.length / 3];
            for (int i = 0; i < values.length; i++) {
                Class<?> cls = (Class<?>) in[3 * i + 1];
                values[i] = in[3 * i + 2];
                ParameterDesc param = new ParameterDesc(new QName(NS, (String) in[3 * i]), ParameterDesc.IN, typeOf(call, cls), cls, false, false);
                // Array parameters name their items after the component class. CashCardPayment[]
                // items go out as CashCardPayment elements in NS.
                if (cls.isArray()) {
                    param.setItemQName(new QName(NS, cls.getComponentType().getSimpleName()));
                }
                call.getOperation().addParameter(param);
            }
            call.addParameter(new QName(NS, successName), XMLType.XSD_BOOLEAN, boolean.class, ParameterMode.OUT);
            call.addParameter(new QName(NS, messageName), XMLType.XSD_STRING, String.class, ParameterMode.OUT);
            // The result out parameter is added only when a name is given, after the success flag
            // and message, which are always registered.
            if (resultName != null) {
                call.addParameter(new QName(NS, resultName), typeOf(call, resultClass), resultClass, ParameterMode.OUT);
            }
            // The operation declares no return value, since every answer comes back as an out
            // parameter read through getOutputParams.
            call.setReturnType(XMLType.AXIS_VOID);
            setRequestHeaders(call);
            call.invoke(values);
            return call.getOutputParams();
        } catch (ServiceException e) {
            // AxisFault extends RemoteException, so a ServiceException leaves as the
            // RemoteException these methods declare.
            throw AxisFault.makeFault(e);
        }
    }

    private static Object out(Map<?, ?> out, String name, Class<?> cls) {
        // Finds the out value by its QName in NS and converts it to the requested class with
        // JavaUtils.convert.
        return JavaUtils.convert(out.get(new QName(NS, name)), cls);
    }
}
