/*
 * Names the index fields used for financial settlement searches, grouped into general indexed
 * fields and a price field, so that query and indexing code share one spelling of each field name.
 */
package net.taltevan.isone.modules.financials.sales.financialsettlement.search;

public class FinancialSettlementSearchFields {

    public final static class Indexed {
        public static final String ID = "id";

        public static final String CREATE_TIME = "createTime";
        
        //支付时间
        public static String BEGIN_PAY_TIME = "beginPayDate";
        
        public static String END_PAY_TIME = "endPayDate";

        public static final String SELLER_ID = "sellerId";
        
        public static String FINANCIAL_SETTLEMENT_STATUS = "financialSettlementStatus";
        
        public static String FINANCIAL_SETTLEMENT_NOTIFICATION = "notification";
        
        public static String FINANCIAL_SETTLEMENT_PERIOD = "financialSettlementPeriod";
    }


    /**
     * The price field is kept apart from the id, time, status and period fields in Indexed.
     */
    public final static class PriceIndex {
        public static final  String TOTAL_PAY_PRICE= "totalPayPrice";


    }

}
