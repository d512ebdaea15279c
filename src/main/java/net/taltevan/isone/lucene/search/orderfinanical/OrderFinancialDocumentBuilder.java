/*
 * Builds JSON search-index documents for financial records. The constructor stores a collection of
 * record ids, and getDoc walks that collection, calling getDocument for each id and keeping only
 * the non-null results. getDocument loads the record and then its order, and skips records whose
 * order is deleted or of pack type. Any exception inside getDocument is logged and also yields
 * null, so one bad id does not stop the batch. changePayment2DocumentObj copies the record's
 * values into a JSONObject under the names in OrderFinancialSearchFields. getKeys returns the same
 * collection that getDoc iterates.
 */
package net.taltevan.isone.lucene.search.orderfinanical;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.AbstractDocumentBuilder;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.orderfinancial.bean.FinancialRecord;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class OrderFinancialDocumentBuilder extends AbstractDocumentBuilder {
    /**
     * The ids passed to the constructor, kept as that same reference; getDoc iterates it and
     * getKeys returns it.
     */
    private Collection<String> ids;
    private Log log = LogFactory.getLog(OrderFinancialDocumentBuilder.class);

    public SearchType getSearchType() {
        return SearchTypes.ORDERFINANCIAL;
    }

    public OrderFinancialDocumentBuilder(Collection<String> ids) {
        this.ids = ids;
    }

    /**
     * The returned list can be shorter than ids, because every id whose getDocument result is null
     * is dropped. Duplicate ids yield duplicate documents. A null ids collection makes the loop
     * throw NullPointerException.
     */
    public Collection<JSONObject> getDoc() throws Exception {
        List<JSONObject> docs = new ArrayList<JSONObject>();
        for (String id : ids) {
            JSONObject doc = getDocument(id);
            if (doc != null) {
                docs.add(doc);
            }
        }
        return docs;
    }

    public Collection<String> getKeys() throws Exception {
        return this.ids;
    }

    /**
     * Returns null when no record exists for the id, when the record's order is deleted, when the
     * order type is pack, or when anything in the try block throws. Example: a record whose order
     * is of pack type logs only the "indexing" info line and returns null.
     */
    private JSONObject getDocument(String id) {
        JSONObject jDoc = null;
        try {
            // The order is not loaded from the id passed in; its id is taken from the financial
            // record, so a missing record ends here, before any order lookup.
            FinancialRecord orderFinancial = IsoneOrderEngine.orderFinancialService.getOrderFinancial(id);
            if (null == orderFinancial) {
                log.info("can't build indexing of orderFinancial : id == " + id);
                return jDoc;
            }
            String orderId = orderFinancial.getOrderId();
            String orderAliasCode = orderFinancial.getOrderAliasCode();
            log.info("indexing orderFinancial : orderId == " + orderId + " | aliasCode == " + orderAliasCode);
            JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
            if (OrderUtil.isDeleted(jOrder)) {
                log.error("indexing order financial error :  order already delete . orderId == " + orderId + " | aliasCode == " + orderAliasCode);
                return jDoc;
            }
            OrderType orderType = OrderUtil.getOrderType(jOrder);
            // Pack orders are skipped silently, while deleted orders are logged at error level.
            if (orderType == OrderType.pack)
                return jDoc;
            // jDoc is assigned only here, so every earlier return hands back null.
            jDoc = changePayment2DocumentObj(orderFinancial);
        } catch (Exception ex) {
            //build document 出错，记录错误日志
            log.error("indexing order financial exception : id == " + id, ex);
        }
        return jDoc;
    }

    /**
     * Builds one error line from the order id, the alias code and the stack text from
     * ExceptionUtil. If jOrder is null, or if reading either value throws, the empty-string
     * defaults stay in the message.
     */
    private void printExceptionLog(Exception ex, JSONObject jOrder) {
        String orderId = "";
        String orderAliasCode = "";
        if (null != jOrder) {
            try {
                orderId = OrderUtil.getOrderId(jOrder);
                orderAliasCode = OrderUtil.getOrderAliasCode(jOrder);
            } catch (Exception ext) {
            }
        }
        StringBuilder sb = new StringBuilder(256);
        sb.append("indexing order financial exception : orderId == ").append(orderId).append(" | aliasCode == ").append(orderAliasCode);
        sb.append(",exception info == (").append(ExceptionUtil.getStackMsg(ex)).append(")");
        this.log.error(sb.toString());
    }

    /**
     * Reads every record value first and then writes them into a new JSONObject. With org.json,
     * putting a null value removes the key, so a record value that is null leaves its field out of
     * the document.
     */
    private JSONObject changePayment2DocumentObj(FinancialRecord financialRecord) throws Exception {
        String id = financialRecord.getId();
        String payRecId = financialRecord.getPayRecId();
        String payInterfaceId = financialRecord.getPayInterfaceId();
        String payInterfaceName = financialRecord.getPayInterfaceName();
        String paymentId = financialRecord.getPaymentId();
        String paymentName = financialRecord.getPaymentName();
        String paymentNo = financialRecord.getPayNo();
        String paymentCreateTime = financialRecord.getCreateTime();
        String paymentPayTime = financialRecord.getPayTime();
        // The amount is stored as a number, and getFpayMoneyAmount's formatted string goes into a
        // separate field.
        long paymentMoneyAmount = financialRecord.getPayMoneyAmount();
        String fPaymentMoneyAmount = financialRecord.getFpayMoneyAmount();
        String orderId = financialRecord.getOrderId();
        String aliasCode = financialRecord.getOrderAliasCode();
        String buyerId = financialRecord.getBuyerId();
        String buyerName = financialRecord.getBuyerName();
        String buyerLoginId = financialRecord.getBuyerLoginId();
        String sellerMid = financialRecord.getSellerId();
        String sellerName = financialRecord.getSellerName();

        JSONObject jDoc = new JSONObject();
        jDoc.put(OrderFinancialSearchFields.ID, id);
        jDoc.put(OrderFinancialSearchFields.PAY_REC_ID, payRecId);
        jDoc.put(OrderFinancialSearchFields.PAYMENT, paymentId);
        jDoc.put(OrderFinancialSearchFields.PAYMENT_NAME, paymentName);
        jDoc.put(OrderFinancialSearchFields.PAYMENT_NUMBER, paymentNo);
        // The same payment number is written under both the plain field and its _text variant;
        // alias code is likewise written twice below.
        jDoc.put(OrderFinancialSearchFields.PAYMENT_NUMBER_ANALYZED, paymentNo);
        jDoc.put(OrderFinancialSearchFields.PAYMENT_CREATE_TIME, paymentCreateTime);
        jDoc.put(OrderFinancialSearchFields.PAYMENT_PAY_TIME, paymentPayTime);
        jDoc.put(OrderFinancialSearchFields.PAYMENT_MONEY_AMOUNT, paymentMoneyAmount);
        jDoc.put(OrderFinancialSearchFields.FORMAT_PAYMENT_MONEY_AMOUNT, fPaymentMoneyAmount);
        jDoc.put(OrderFinancialSearchFields.PAY_INTERFACE, payInterfaceId);
        jDoc.put(OrderFinancialSearchFields.PAY_INTERFACE_NAME, payInterfaceName);
        jDoc.put(OrderFinancialSearchFields.ORDER_ID, orderId);
        jDoc.put(OrderFinancialSearchFields.ALIAS_CODE, aliasCode);
        jDoc.put(OrderFinancialSearchFields.ALIAS_CODE_ANALYZED, aliasCode);
        jDoc.put(OrderFinancialSearchFields.BUYER_ID, buyerId);
        // Buyer name, buyer login id and seller name are skipped when blank, so whitespace-only
        // values are never indexed; the other fields have no such check.
        if (StringUtils.isNotBlank(buyerName))
            jDoc.put(OrderFinancialSearchFields.BUYER_NAME, buyerName);
        if (StringUtils.isNotBlank(buyerLoginId))
            jDoc.put(OrderFinancialSearchFields.BUYER_LOGIN_ID, buyerLoginId);
        jDoc.put(OrderFinancialSearchFields.SELLER_ID, sellerMid);
        if (StringUtils.isNotBlank(sellerName))
            jDoc.put(OrderFinancialSearchFields.SELLER_NAME, sellerName);

        return jDoc;
    }
}
