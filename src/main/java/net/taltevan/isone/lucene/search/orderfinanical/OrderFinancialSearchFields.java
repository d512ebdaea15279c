/*
 * Names of the index fields, shared by the document builder that writes them and the query builder
 * that filters on them, so changing a constant changes both sides. Names ending in _text hold the
 * buyer, seller, payment and pay-interface names, plus second copies of the alias code and payment
 * number.
 */
package net.taltevan.isone.lucene.search.orderfinanical;

public class OrderFinancialSearchFields {
    
    public static final String ID = "id";
    public static final String PAY_REC_ID = "payRecId";
    public static final String ORDER_ID = "orderId";
    public static final String ALIAS_CODE = "aliasCode";
    /**
     * Resolves to "aliasCodeAnalyzed_text", built by appending the suffix to ALIAS_CODE.
     */
    public static final String ALIAS_CODE_ANALYZED = ALIAS_CODE + "Analyzed_text";
    public static final String BUYER_ID = "buyerId";
    public static final String BUYER_NAME = "buyerName_text";
    public static final String BUYER_LOGIN_ID = "buyerLoginId";
    public static final String SELLER_ID = "sellerId";
    public static final String SELLER_NAME = "sellerName_text";
    public static final String PAYMENT = "paymentId";  //付款方式
    public static final String PAYMENT_NAME = "paymentName_text";
    public static final String PAY_INTERFACE = "payInterfaceId";
    public static final String PAY_INTERFACE_NAME = "payInterfaceName_text";
    public static final String PAYMENT_NUMBER = "paymentNo";
    /**
     * Resolves to "paymentNo_text", built from PAYMENT_NUMBER plus "_text".
     */
    public static final String PAYMENT_NUMBER_ANALYZED = PAYMENT_NUMBER + "_text";
    public static final String PAYMENT_CREATE_TIME = "paymentCreateTime";
    public static final String PAYMENT_PAY_TIME = "paymentPayTime";
    public static final String PAYMENT_MONEY_AMOUNT = "paymentMoneyAmount";
    public static final String FORMAT_PAYMENT_MONEY_AMOUNT = "fPaymentMoneyAmount"; // 支付金额（格式化）

}
