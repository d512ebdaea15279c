/*
 * Splits a requested product refund across an order's payment records and puts the resulting
 * refund entries into the event context. getRefundMoneyObjByOrder totals earlier approved
 * after-sale refunds per payment key, written as payInterfaceId_payRecId. getRealPayRecs subtracts
 * those totals from each payment to get what is still refundable, along with the refundable
 * delivery fee. onEvent then splits the refund by the product-price ratio when the request is
 * partial. When the request equals the remaining refundable product amount, it uses each payment's
 * remaining amount instead. setRefundInfo converts each result into a refund entry.
 */
package net.taltevan.isone.modules.order.afterservice.event;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.financials.sales.salesreport.utils.SalesReportHelper;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.afterservice.SalesOrderUtil;
import net.taltevan.isone.modules.order.afterservice.bean.AfterSaleState;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 售后生成退款单接口
 */
public class HengdaCalcRefundInfoEvent implements EventHandler {
    /**
     * Returned by getEventName and filled only through setEventName; onEvent ignores it.
     */
    private String eventName;
    /**
     * onEvent does nothing unless this is exactly the string "true"; the comparison is
     * case-sensitive and null fails.
     */
    private String condition;

    /**
     * Always returns 1, whether it bailed out early or finished. The only output is ctx
     * "jRefunds", which is set only when at least one payment record produced an entry. Payment
     * records in the order are mutated: payMoneyAmount and fPayMoneyAmount are overwritten with
     * the refund share.
     */
    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {

        JSONObject jOrder = (JSONObject) ctx.get("order_object");
        if (jOrder == null)
            return 1;

        String strTotalProductRefundPrice = (String) ctx.get("totalProductRefundPrice");
        if (StringUtils.isBlank(strTotalProductRefundPrice)) {
            return 1;
        }
        
        // Checked for blank only; its value is not used afterwards.
        String strTotalOrderPayPrice = (String) ctx.get("totalOrderPayPrice");
        if (StringUtils.isBlank(strTotalOrderPayPrice)) {
            return 1;
        }

		if(!StringUtils.equals("true", condition)){
			return 1;
		}
        // Integer amount in the same units as payMoneyAmount; a non-integer string throws
        // NumberFormatException.
        long totalProductRefundPrice = Long.parseLong(strTotalProductRefundPrice);
        JSONObject jPrice = OrderUtil.getPriceInfo(jOrder);
        String  strTotalProductPrice =  OrderPriceUtil.getPriceLongValue(jPrice, OrderPriceKey.totalProductPrice )+"";
        BigDecimal totalProductPrice = new BigDecimal(strTotalProductPrice);
        // An empty returnOrderId means no after-sale document is excluded by id, except ones whose
        // own id is blank.
        JSONObject realPayRecsObj = getRealPayRecs(jOrder, "");
        JSONObject realPayRecs = realPayRecsObj.optJSONObject("realPayRecs");
        BigDecimal canRefundDelivery = new BigDecimal(realPayRecsObj.optLong("canRefundDelivery", 0));
        // Product amount still refundable after earlier approved refunds; comparing the request
        // against it picks the calculation mode below.
        BigDecimal nextRefundProductPrice = new BigDecimal(realPayRecsObj.optString("nextRefundProductPrice"));
        BigDecimal totalAveragePrice = BigDecimal.ZERO;//总退款金额
        //使用BigDecimal避免精度丢失
        BigDecimal btotalProductRefundPrice = new BigDecimal(totalProductRefundPrice);
        BigDecimal totalAveragePriceCount = BigDecimal.ZERO;
        BigDecimal average = BigDecimal.ZERO;
        BigDecimal payMoneyAmount = BigDecimal.ZERO;
        //可退列表
        JSONArray jRefunds = new JSONArray();
        JSONArray orderPayRecs = OrderUtil.getPayRecArrayInfo(jOrder);
        List<JSONObject> sortedPayRecList = Util.toJSONObjectList(orderPayRecs);
        // Ascending, so the largest payment is processed last and absorbs the rounding remainder
        // in proportional mode.
        listSort(sortedPayRecList);//按支付金额排序
        orderPayRecs = Util.toJSONArray(sortedPayRecList);
        int len = orderPayRecs.length();
        for (int i = 0; i < len; i++) {
            JSONObject payRec = orderPayRecs.optJSONObject(i);
            if(payRec==null) continue;
            String key = payRec.optString("payInterfaceId")+"_"+payRec.optString("payRecId");
            payMoneyAmount = new BigDecimal(payRec.optLong("payMoneyAmount"));
            // Unequal means a partial refund, split proportionally: every record except the last
            // gets payMoneyAmount times the ratio, and the last gets the request minus what
            // earlier records took, so shares always sum exactly to the request.
            if(btotalProductRefundPrice.compareTo(nextRefundProductPrice)!=0){
                //按比例
                if(i==len-1){
                    //最后一个支付方式 剩余金额减该支付
                    totalAveragePrice = btotalProductRefundPrice.subtract(totalAveragePriceCount).setScale(0, java.math.RoundingMode.HALF_EVEN);
                }else{
                    // The ratio is against totalProductPrice, kept to 4 decimals. Example: request
                    // 3000, product price 10000, payments 2000 and 8000; the ratio is 0.3000, the
                    // first share is 600 and the last is 3000 - 600 = 2400. A zero product price
                    // makes divide throw ArithmeticException.
                    average = btotalProductRefundPrice.divide(totalProductPrice,4, java.math.RoundingMode.HALF_EVEN);
                    totalAveragePrice = payMoneyAmount.multiply(average).setScale(0, java.math.RoundingMode.HALF_EVEN);
                }
            }else{
                //不按例算
                totalAveragePrice = new BigDecimal(realPayRecs.optJSONObject(key).optLong("payMoneyAmount"));
                //找出可退运费
                if(!SalesReportHelper.isElectronicMoney(payRec.optString("payInterfaceId"))){
                    // The refundable delivery fee is taken off the first non-electronic-money
                    // payment large enough to cover it, then zeroed so it is deducted only once.
                    // Example: remaining 1500 and delivery 500 give a refund of 1000.
                    if(canRefundDelivery.compareTo(BigDecimal.ZERO)==1
                            && totalAveragePrice.compareTo(canRefundDelivery)!=-1){
                        totalAveragePrice = totalAveragePrice.subtract(canRefundDelivery);
                        canRefundDelivery = BigDecimal.ZERO;

                    }
                }
            }
            // Running total of shares, used by the last record's remainder calculation.
            totalAveragePriceCount = totalAveragePriceCount.add(totalAveragePrice);

            // Both fields are overwritten so setRefundInfo reads the share rather than the
            // original payment amount.
            payRec.put("fPayMoneyAmount", PriceUtil.divide100(totalAveragePrice));
            payRec.put("payMoneyAmount", totalAveragePrice);
            JSONObject refundInfo = new JSONObject();
            // operatorInfo is dereferenced inside setRefundInfo, so the order must carry it.
            setRefundInfo(refundInfo, payRec, jOrder.optJSONObject("operatorInfo"));
            jRefunds.put(refundInfo);
        }

        if (jRefunds != null && jRefunds.length() > 0) {
            ctx.put("jRefunds", jRefunds);
        }
        return 1;
    }

    //返回实际可退的payRecs  JSONObject的key支付接口id_payRecId
    private  JSONObject getRealPayRecs (JSONObject order, String returnOrderId) throws Exception{
        // Returns null for a null or empty order. Otherwise it returns canRefundDelivery,
        // nextRefundProductPrice and realPayRecs, a map from payInterfaceId_payRecId to a copy of
        // the payment record whose payMoneyAmount is the amount still refundable.
        JSONObject  result = null;
        JSONObject realPayRecs = null;
        //该订单的售后订单的退款金额汇总
        if (order == null || order.length() == 0) {
            return result;
        }
        result = new JSONObject();
        realPayRecs = new JSONObject();
        // The after-sale document with this id is left out of the earlier-refund totals.
        JSONObject  refundMoneyObj = getRefundMoneyObjByOrder(order, returnOrderId);//当前退款单不计算在内
        JSONObject refundDetailMoney = refundMoneyObj != null && refundMoneyObj.length()!=0 ? refundMoneyObj.optJSONObject("refundDetailMoney") : null;

        BigDecimal realPayMoneyAmount = BigDecimal.ZERO;
        BigDecimal realPayMoneyAmountCount = BigDecimal.ZERO;
        BigDecimal negativePrice = BigDecimal.ZERO;//剩余负数支付
        JSONArray payRecs = OrderUtil.getPayRecArrayInfo(order);
        // Tags each record with num before sorting, so account balance (-1) comes first, points
        // (0) next, and all others (1) last; Collections.sort is stable, so equal tags keep their
        // order.
        setPayRecNum(payRecs);

        List<JSONObject> payRecList = Util.toJSONObjectList(payRecs);
        listSortByInterfaceId(payRecList);
        payRecs = Util.toJSONArray(payRecList);

        BigDecimal canRefundDelivery = BigDecimal.ZERO; //可退的运费 不包括电子券支付的运费
        BigDecimal actualDelivery = BigDecimal.ZERO; //实际的可退运费
        long orderDeliveryPrice = getOrderDeliveryPrice(order);
        long totalRefundDelivery = refundMoneyObj.optLong("totalRefundDelivery");
        // If more delivery has been refunded than the order's net delivery fee, canRefundDelivery
        // stays 0.
        if(orderDeliveryPrice>=totalRefundDelivery){
            canRefundDelivery = new BigDecimal(orderDeliveryPrice).subtract(new BigDecimal(totalRefundDelivery));
        }
        int len =  payRecs.length();
        for(int i=0;i<len;i++){
            JSONObject payRec = payRecs.optJSONObject(i);

            // Parsed from the serialized text, so it is a separate object and edits to it leave
            // payRec untouched.
            JSONObject realPayRec = new JSONObject(payRec.toString());
            long payMoneyAmount = payRec.optLong("payMoneyAmount");
            String key  = payRec.optString("payInterfaceId") +"_"+ payRec.optString("payRecId");
            //如果退款金额大于实际支付的金额，则realPayMoneyAmount为0，账户余额拼接剩余的需退款金额
            if( refundDetailMoney!=null && refundDetailMoney.length()>0
                    && refundDetailMoney.optJSONObject(key) !=null
                    && refundDetailMoney.optJSONObject(key).length()>0){
                JSONObject refund = refundDetailMoney.optJSONObject(key);
                // An over-refunded payment gets 0, and the excess is carried in negativePrice. It
                // is deducted from later records that also have earlier refunds. Example: balance
                // paid 500 with 700 refunded leaves 0 and carries 200; a card paid 1000 with 300
                // refunded then has 700 - 200 = 500 left. Records without earlier refunds never
                // absorb the carry.
                if(payMoneyAmount<refund.optLong("money")){
                    realPayMoneyAmount = BigDecimal.ZERO;
                    negativePrice= negativePrice.add((new BigDecimal(payMoneyAmount).subtract(new BigDecimal(refund.optLong("money")))).abs());
                }else{
                    realPayMoneyAmount = (new BigDecimal(payMoneyAmount)).subtract(new BigDecimal(refund.optLong("money")));
                    // When the remainder equals or is below the carry, the record drops to 0 and
                    // only part of the carry is consumed.
                    if(realPayMoneyAmount.compareTo(negativePrice)==1){
                        realPayMoneyAmount = realPayMoneyAmount.subtract(negativePrice);
                        negativePrice = BigDecimal.ZERO;
                    }else{
                        negativePrice = negativePrice.subtract(realPayMoneyAmount);
                        realPayMoneyAmount = BigDecimal.ZERO;
                    }
                }
                // Card ids already refunded are removed; if none remain, cardIds becomes empty.
                if(StringUtils.isNotBlank(realPayRec.optString("cardIds"))){
                    List<String> cardIdList = new ArrayList<String>(Arrays.asList(realPayRec.optString("cardIds").split(",")));
                    String[] refundCardIdStrs = refund.optString("cardId").split(",");
                    int j=0,refunlen=refundCardIdStrs.length;
                    for(j=0;j<refunlen;j++){
                        if(cardIdList.contains(refundCardIdStrs[j])){
                            cardIdList.remove(refundCardIdStrs[j]);
                        }
                    }
                    if(cardIdList.size()>0){
                        Object[] cardArray = cardIdList.toArray();
                        // Arrays.toString gives "[a, b]"; stripping the brackets and spaces yields
                        // "a,b".
                        String cardIds = Arrays.toString(cardArray).substring(1, Arrays.toString(cardArray).length()-1);
                        cardIds = cardIds.replaceAll(" ", "");
                        realPayRec.put("cardIds", cardIds);
                    }else{
                        realPayRec.put("cardIds", "");
                    }
                }
            }else{
                realPayMoneyAmount = new BigDecimal(payMoneyAmount);
            }
            // Only non-electronic-money remainders count toward the delivery fee that can be
            // refunded.
            if(!SalesReportHelper.isElectronicMoney(payRec.optString("payInterfaceId"))){
                actualDelivery = actualDelivery.add(realPayMoneyAmount) ;
            }

            if(realPayRec.optString("payInterfaceId").equals("payi_2")){//账户余额
                realPayRec.put("num","-1");
            }else if(realPayRec.optString("payInterfaceId").equals("payi_4")
                    || realPayRec.optString("payInterfaceId").equals("payi_136")){//积分抵扣
                realPayRec.put("num","0");
            }else{
                realPayRec.put("num","1");
            }
            OrderPriceUtil.setPriceLongValue(realPayRec, OrderPayPriceKey.payMoneyAmount,
                    realPayMoneyAmount.longValue());
            realPayRecs.put(key, realPayRec);
        }
        // The refundable delivery fee is capped by what non-electronic payments still hold.
        if(canRefundDelivery.compareTo(actualDelivery)>0){
            canRefundDelivery = actualDelivery;
        }
        result.put("canRefundDelivery", canRefundDelivery.longValue());
        result.put("nextRefundProductPrice", refundMoneyObj.optLong("nextRefundProductPrice") );
        result.put("realPayRecs", realPayRecs);
        return  result;
    }

    //获取一个订单当前退款金额明细，返回一个JSON对象
    private static JSONObject getRefundMoneyObjByOrder(JSONObject order, String returnOrderId) throws Exception{
        // Totals refunds from this order's after-sale documents, skipping returnOrderId and those
        // pending or cancelled. It returns refundDetailMoney per payment key with summed money and
        // merged card ids, plus totalRefundPrice, totalRefundDelivery and nextRefundProductPrice.
        // With no after-sale list it returns only nextRefundProductPrice, equal to
        // totalProductPrice.
        JSONObject result  = null;
        BigDecimal totalRefundPrice = BigDecimal.ZERO;
        BigDecimal totalRefundDelivery = BigDecimal.ZERO;
        //所有的该订单的售后订单
        List<JSONObject> afterInfoList = SalesOrderUtil.getAllAfterDocSameStateForSalesOrder(order,"");
        JSONObject priceInfo = OrderUtil.getPriceInfo(order);
        long nextRefundProductPrice = OrderPriceUtil.getPriceLongValue(priceInfo, OrderPriceKey.totalProductPrice );
        //-剩余可退金额
        if(afterInfoList == null){
            result = new JSONObject();
            result.put("nextRefundProductPrice", nextRefundProductPrice);
            return result;
        }
        result = new JSONObject();

        JSONObject refundDetailMoney = new JSONObject();
        for(JSONObject afterOrder : afterInfoList){
            if(afterOrder==null || afterOrder.length()==0 || StringUtils.equals(afterOrder.optString("id"), returnOrderId)){
                continue;
            }
            // Documents without an approval state, or in state_0 or state_2, are not counted.
            JSONObject states =  afterOrder.optJSONObject("states");
            //退款不计算还未处理的
            if(states==null || states.optJSONObject("approveState")==null
                    || StringUtils.equals(AfterSaleState.state_0.name(), states.optJSONObject("approveState").optString("state"))
                    ||StringUtils.equals(AfterSaleState.state_2.name(), states.optJSONObject("approveState").optString("state"))
                    ){
                continue;
            }
            // The delivery price is summed from every counted document, even one without
            // refundInfo.
            totalRefundDelivery = totalRefundDelivery.add(new BigDecimal(afterOrder.optLong("deliveryPrice",0)));
            JSONArray refundInfo =  afterOrder.optJSONArray("refundInfo");
            if(refundInfo==null) continue;
            for(int i=0,len=refundInfo.length();i<len;i++){
                JSONObject refundDetail = refundInfo.optJSONObject(i);
                totalRefundPrice = totalRefundPrice.add(new BigDecimal(refundDetail.optLong("money")));
                String refundInterfaceId = refundDetail.optString("refundInterfaceId");
                String payRecId = refundDetail.optString("payRecId");
                String key = refundInterfaceId + "_" + payRecId;//key值
                //获取refundDetailMoney对象判断是否已经存在此key
                if(refundDetailMoney.optJSONObject(key)!=null
                        && refundDetailMoney.optJSONObject(key).length()>0){
                    // A repeated key adds its money to the existing entry and unions its card ids
                    // into it.
                    JSONObject refund = refundDetailMoney.optJSONObject(key);
                    long money = refund.optLong("money");
                    money+=refundDetail.optLong("money");
                    refund.put("money", money);
                    List<String> cardIdList = new ArrayList<String>(Arrays.asList(refund.optString("cardId").split(",")));
                    String[] refundCardIdStrs = refundDetail.optString("cardId").split(",");
                    int j=0,len1=refundCardIdStrs.length;
                    for(j=0;j<len1;j++){
                        if(!cardIdList.contains(refundCardIdStrs[j])){
                            cardIdList.add(refundCardIdStrs[j]);
                        }
                    }
                    if(cardIdList.size()>0){
                        Object[] cardArray = cardIdList.toArray();
                        String cardIds = Arrays.toString(cardArray).substring(1, Arrays.toString(cardArray).length()-1);
                        cardIds = cardIds.replaceAll(" ", "");
                        refund.put("cardId", cardIds);
                    }
                    refundDetailMoney.put(key, refund);
                }else{
                    JSONObject refund = new JSONObject();
                    refund.put("money", refundDetail.optLong("money"));
                    // On the first entry for a key, card ids are recorded only for account balance
                    // (payi_2).
                    if(StringUtils.equals(refundInterfaceId,"payi_2")){
                        refund.put("cardId", refundDetail.optString("cardId"));
                    }
                    refundDetailMoney.put(key, refund);
                }
            }
        }
        //剩余可退金额
        nextRefundProductPrice = (new BigDecimal(nextRefundProductPrice)).subtract(totalRefundPrice.subtract(totalRefundDelivery)).longValue();
        // nextRefundProductPrice, computed just above, is totalProductPrice minus refunds net of
        // delivery; for example, product 10000 and refunds 3500 including 500 delivery leave 10000
        // - 3000 = 7000.
        result.put("refundDetailMoney", refundDetailMoney);
        result.put("totalRefundPrice", totalRefundPrice);
        result.put("nextRefundProductPrice",nextRefundProductPrice);
        // Stored as a string; getRealPayRecs reads it back with optLong.
        result.put("totalRefundDelivery",totalRefundDelivery.longValue()+"");
        return result;
    }

    /**
     * Same tagging as in getRealPayRecs, applied in place so listSortByInterfaceId can order the
     * records; a JSONException is printed and the loop stops.
     */
    private void setPayRecNum(JSONArray payRecs){
        if(payRecs == null) return;
        try {
            int len = payRecs.length();
            for(int i=0;i<len;i++){
                JSONObject payRec = payRecs.optJSONObject(i);
                if(payRec!=null){
					if(payRec.optString("payInterfaceId").equals("payi_2")){//账户余额
						payRec.put("num","-1");
					}else if(payRec.optString("payInterfaceId").equals("payi_4")
							|| payRec.optString("payInterfaceId").equals("payi_136")){//积分抵扣
						payRec.put("num","0");
					}else{
						payRec.put("num","1");
					}
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据支付方式去排序  -1，0，1
     * @param list
     */
    public static void listSortByInterfaceId(List<JSONObject> list){
        // Sorts ascending by num, where a missing value counts as 0.
        Collections.sort(list,new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                JSONObject j1 = (JSONObject)o1;
                JSONObject j2 = (JSONObject)o2;
                Integer d1 = j1.optInt("num");
                Integer d2 = j2.optInt("num");
                return d1.compareTo(d2);
            }
        });
    }

    /**
     * Net delivery fee: totalDeliveryPrice minus deliveryProductPreferPrice, or 0 when the
     * discount is larger or any exception occurs.
     */
    private long getOrderDeliveryPrice(JSONObject order){
        long  result = 0;
        try {
            if(order==null) return result;
            JSONObject priceInfo= OrderUtil.getPriceInfo(order);
            long orderDeliveryPrice = OrderPriceUtil.getPriceLongValue(priceInfo, OrderPriceKey.totalDeliveryPrice );
            long totalDeliveryPreferPrice = OrderPriceUtil.getPriceLongValue(priceInfo, OrderPriceKey.deliveryProductPreferPrice );
            result = orderDeliveryPrice >= totalDeliveryPreferPrice ?  (orderDeliveryPrice - totalDeliveryPreferPrice) : result;
        } catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 返回退款列表--退款的方式
     * @param jRefundInfo
     * @param payRec
     * @throws Exception
     */
    public static void setRefundInfo(JSONObject jRefundInfo,
                                     JSONObject payRec, JSONObject operatorInfo) throws Exception {
        //ERP退款，退款金额使用 fMoney
        String fPayMoneyAmount = payRec.optString("fPayMoneyAmount");
        // Maps one adjusted payment record to a refund entry. fPayMoneyAmount must be a numeric
        // string, because money is built from it with new BigDecimal; onEvent sets it before each
        // call.
        jRefundInfo.put("fMoney", fPayMoneyAmount);

        //退款方式名称
        String paymentName = payRec.optString("paymentName");
        jRefundInfo.put("refundWay", paymentName);

        //退款方式id
        String paymentId = payRec.optString("paymentId");//ERP退款字段
        jRefundInfo.put("paymentId", paymentId==null ? "" : paymentId);

        //退款方式id
        String payInterfaceId = payRec.optString("payInterfaceId");//ERP退款字段
        jRefundInfo.put("refundWayId", payInterfaceId);
        jRefundInfo.put("refundInterfaceId", payInterfaceId);
        jRefundInfo.put("accountName", "");//户名 payRec中无该信息
        jRefundInfo.put("openBank", "");//开户银行 payRec中无该信息
        jRefundInfo.put("cardId", payRec.optString("cardIds"));//账户余额 会员卡号
        jRefundInfo.put("bankAccount",  payRec.optString("bankAccount")); //银行账号
        // bankAccount falls back first to tranSerialNo and then to cardNumber, whichever is first
        // non-blank.
        if(StringUtils.isBlank(jRefundInfo.optString("bankAccount"))
                && StringUtils.isNotBlank(payRec.optString("tranSerialNo"))){
            jRefundInfo.put("bankAccount", payRec.optString("tranSerialNo"));
        }
        if(StringUtils.isBlank(jRefundInfo.optString("bankAccount"))
                && StringUtils.isNotBlank(payRec.optString("cardNumber"))){
            jRefundInfo.put("bankAccount", payRec.optString("cardNumber"));
        }

        // money holds the same amount as fMoney, but as a double rather than a string.
        jRefundInfo.put("money", new BigDecimal(fPayMoneyAmount).doubleValue()); //退款金额
        jRefundInfo.put("remarks", "");  //退款备注

        String bankAccountId = payRec.optString("bankAccountId");
        if(StringUtils.isNotBlank(bankAccountId)){
            jRefundInfo.put("bankAccountId", bankAccountId);
        }

        String rateOfExchange = payRec.optString("rateOfExchange");
        if(StringUtils.isNotBlank(rateOfExchange)){
            jRefundInfo.put("rateOfExchange", rateOfExchange);
        }

        //原订单中的操作者
        String operator = operatorInfo.optString("operator");
        // operatorInfo is dereferenced directly, so a null argument throws NullPointerException.
        jRefundInfo.put("operator", (operator==null ? "" : operator));
        String operatorId = operatorInfo.optString("operatorId");
        jRefundInfo.put("operatorId", (operatorId==null ? "" : operatorId));

        String payRecId = payRec.optString("payRecId");
        jRefundInfo.put("payRecId", payRecId == null ? "" : payRecId);
        String realPayRecId = payRec.optString("realPayRecId");
        jRefundInfo.put("realPayRecId", realPayRecId==null ? "" : realPayRecId);
    }

    public void listSort(List<JSONObject> list) throws Exception{
        // Sorts ascending by fPayMoneyAmount read as a double; a missing or non-numeric value
        // counts as 0, so such records sort first.
        Collections.sort(list,new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                JSONObject j1 = (JSONObject)o1;
                JSONObject j2 = (JSONObject)o2;
                Double d1 = j1.optDouble("fPayMoneyAmount",0);
                Double d2 = j2.optDouble("fPayMoneyAmount",0);
                return d1.compareTo(d2);
            }
        });
    }

    @Override
    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }
}
