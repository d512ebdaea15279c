/*
 * Computes how a product refund, plus any delivery refund, is spread back over an order's payment
 * records, and leaves the resulting refund lines in the event context under jRefunds. onEvent
 * first has getRealPayRecs reduce each payment record by what earlier approved after-sale
 * documents already refunded, as gathered by getRefundMoneyObjByOrder, and work out how much
 * delivery is still refundable. getActualPayRecs then splits that delivery by payment share and
 * has createCardPayObj turn payi_2 records into whole-card refunds and possibly a payi_300 record.
 * It then shares the remaining product refund among the other records. setRefundInfo turns each
 * record into a refund line, and totalEffectiveRefundInfo merges lines of a few interface ids into
 * one line each. The order set by the num and amount sorts decides which record takes the rounding
 * remainder.
 */
package net.taltevan.isone.modules.order.afterservice.event;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.financials.sales.salesreport.utils.SalesReportHelper;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;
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
 * Event handler whose onEvent returns 1 on every path, whether it computed refunds or left early;
 * results travel only through the ctx map.
 */
public class CommonCalcRefundInfoEvent implements EventHandler {

	/**
	 * Stored and returned by the accessors only; onEvent works from its own eventName parameter.
	 */
	private String eventName;
	/**
	 * Gate for onEvent: any value other than the exact string "true", including null, makes the
	 * handler return without touching ctx.
	 */
	private String condition;

	public int onEvent(String eventName, Map ctx) throws Exception {

		// ctx must carry order_object as a JSONObject and both totals as strings; a missing or
		// blank one ends the handler before any work.
		JSONObject jOrder = ( JSONObject ) ctx.get("order_object");

		if ( jOrder == null ) return 1;

		String strTotalProductRefundPrice = ( String ) ctx.get("totalProductRefundPrice");
		if ( StringUtils.isBlank(strTotalProductRefundPrice) ) return 1;

		String strTotalOrderPayPrice = ( String ) ctx.get("totalOrderPayPrice");
		if ( StringUtils.isBlank(strTotalOrderPayPrice) ) return 1;

		if ( !"true".equals(condition) )
		return 1;

		// The product refund total is parsed as a whole long and divided by 100 below, so text
		// with a decimal point throws NumberFormatException out of onEvent.
		long totalProductRefundPrice = Long.parseLong(strTotalProductRefundPrice);
		BigDecimal totalOrderPayPrice = new BigDecimal(strTotalOrderPayPrice);

		// Delivery refund starts at zero, so the total refund equals the product refund unless the
		// cap below replaces it.
		double dDeliveryRefundPrice = 0.00;
		// 实际退货金额(商品)
		double dProductRefundPrice = PriceUtil.divide100(new BigDecimal(
				totalProductRefundPrice)).doubleValue();
		// 实际退货总金额(含运费)
		double dTotalRefundPrice = PriceUtil.divide100(
				new BigDecimal(totalProductRefundPrice)).doubleValue();

		JSONArray jRefunds = new JSONArray();
		// Records come back already reduced by earlier after-sale refunds; canRefundDelivery and
		// nextRefundProductPrice are long amounts that divide100 converts here.
		JSONObject realPayRecsObj = getRealPayRecs(jOrder,"");

		String canRefundDelivery = PriceUtil.divide100(realPayRecsObj
				.optLong("canRefundDelivery"));

		// Caps the delivery refund at what is still refundable; when the cap applies, the total is
		// rebuilt as delivery plus product, rounded half-up to 2 places.
		if (new BigDecimal(dDeliveryRefundPrice).compareTo(new BigDecimal(
					canRefundDelivery)) > 0) {
				dDeliveryRefundPrice = new BigDecimal(canRefundDelivery)
						.doubleValue();
				dTotalRefundPrice = new BigDecimal(dDeliveryRefundPrice).add(
						new BigDecimal(dProductRefundPrice)).setScale(2,
						BigDecimal.ROUND_HALF_UP).doubleValue();
		}

	    JSONArray realPayRecs = realPayRecsObj.optJSONArray("realPayRecs");
	    List<JSONObject> payRecs = Util.toJSONObjectList(realPayRecs);
	    // Sorts ascending by fPayMoneyAmount. getActualPayRecs later re-sorts by num with a stable
	    // sort, so within one num value this smaller-first order decides which record comes last
	    // and takes the rounding remainder.
	    listSort(payRecs);
	    realPayRecs = Util.toJSONArray(payRecs);


	    BigDecimal totalPrice = BigDecimal.ZERO;
	    BigDecimal productPrice = BigDecimal.ZERO;

	    // Sums fPayMoneyAmount over state "1" records only; the value may be stored as a Double or
	    // as a String, and values of other types, such as Integer, are not counted.
	    for(JSONObject md: payRecs){
	    	String state = md.optString("state");
	    	if(!"1".equals(state))
	    		continue;
	    	Object fieldPrice = md.opt("fPayMoneyAmount");
	    	if(fieldPrice instanceof Double){
	    		totalPrice = totalPrice.add(new BigDecimal(((Double)fieldPrice).doubleValue()));
	    	}
	    	if(fieldPrice instanceof String){
	    		totalPrice = totalPrice.add(new BigDecimal(((String)fieldPrice)));
	    	}
	    }
	    productPrice = totalPrice.subtract(new BigDecimal(canRefundDelivery)).setScale(2, BigDecimal.ROUND_HALF_UP);
	    BigDecimal realPrice = BigDecimal.ZERO;
	    // Remaining product refund after earlier documents, converted by divide100;
	    // createCardPayObj compares leftover card money against it.
	    double nextRefundProductPrice = PriceUtil.divide100(new BigDecimal(realPayRecsObj
                .optLong("nextRefundProductPrice"))).doubleValue();

	    // canRefundDelivery becomes the delivery pool that is split across non-electronic records;
	    // an exception inside yields an empty array and so no jRefunds.
	    realPayRecs = getActualPayRecs(realPayRecs,totalPrice.doubleValue(),new BigDecimal(canRefundDelivery).doubleValue(),dTotalRefundPrice,dProductRefundPrice,dDeliveryRefundPrice,nextRefundProductPrice);

	    BigDecimal realPriceCount = BigDecimal.ZERO;
	    int count = 0;
	    int size = realPayRecs.length();
	    List<JSONObject> refundInfoList = new ArrayList<JSONObject>();
	    for(int i = 0; i < size ; i ++){
	    	JSONObject md = realPayRecs.optJSONObject(i);
	    	JSONObject refundInfo = new JSONObject();
	    	// Each record is copied through its JSON text, so setRefundInfo never writes to the
	    	// array's own objects; a null operatorInfo throws NullPointerException inside
	    	// setRefundInfo.
	    	JSONObject jRealPayRec = new JSONObject(md.toString());
	        setRefundInfo(refundInfo, jRealPayRec, jOrder.optJSONObject("operatorInfo"));
	        realPriceCount = realPriceCount.add(realPrice).setScale(2, BigDecimal.ROUND_HALF_UP);
	        refundInfoList.add(refundInfo);
	    }

        // Lines for payi_4, payi_11, payi_300 and payi_136 collapse to one line per interface id;
        // all other lines pass through unchanged.
        List<JSONObject> effectiveRefundInfo = totalEffectiveRefundInfo(refundInfoList);
        jRefunds = Util.toJSONArray(effectiveRefundInfo);

        // ctx gets jRefunds only when at least one line exists, so callers must read a missing key
        // as no refund.
        if (jRefunds != null && jRefunds.length() > 0) {
            ctx.put("jRefunds",jRefunds);
        }
		return 1;
	}
	/**
	 * 扣除其他售后单已退金额后的实际支付信息
	 * @param order
	 * @param returnOrderId
	 */
	private JSONObject getRealPayRecs(JSONObject order,String returnOrderId) throws Exception{

		// Returns null for a null or empty order; onEvent dereferences the result, so it needs a
		// non-empty order.
		JSONObject result = null;
		JSONArray realPayRecs = null;
		if(order == null || order.length() == 0)
			return result;
		result = new JSONObject();
		realPayRecs = new JSONArray();

		// Never null in the shown code; it holds the per-interface refunded money and card ids
		// from other approved after-sale documents.
		JSONObject refundMoneyObj = getRefundMoneyObjByOrder(order,returnOrderId);

		JSONObject refundDetailMoney = (refundMoneyObj == null || refundMoneyObj.length() == 0) ? null :refundMoneyObj.optJSONObject("refundDetailMoney");
		BigDecimal realPayMoneyAmount = BigDecimal.ZERO;
		BigDecimal realPayMoneyAmountCount = BigDecimal.ZERO;
		BigDecimal negativePrice = BigDecimal.ZERO;
		JSONArray payRecs = OrderUtil.getPayRecArrayInfo(order);
		// num orders the records: payi_2 first (-1), then payi_4 and payi_136 (0), then all others
		// (1); the stable sort keeps the original order within each group.
		setPayRecNum(payRecs);

		List<JSONObject> payRecList = Util.toJSONObjectList(payRecs);
		listSortByInterfaceId(payRecList);
		payRecs = Util.toJSONArray(payRecList);
		BigDecimal canRefundDelivery = BigDecimal.ZERO;
		BigDecimal actualDelivery = BigDecimal.ZERO;
		long orderDeliveryPrice = getOrderDeliveryPrice(order);//订单运费
		// totalRefundDelivery is stored as a string and optLong parses it; when there are no prior
		// documents the key is absent and reads as 0.
		long totalRefundDelivery = (refundMoneyObj.optLong("totalRefundDelivery"));
		// Delivery still refundable is the order's net delivery minus what earlier documents
		// refunded, or 0 if they refunded more than that.
		if (orderDeliveryPrice >= totalRefundDelivery)
			canRefundDelivery = new BigDecimal(orderDeliveryPrice).subtract(new BigDecimal(totalRefundDelivery));
		for (int i = 0; i < payRecs.length(); i++) {
			JSONObject payRec = payRecs.optJSONObject(i);
			// The copy is what gets reduced and returned, so the order's own records stay
			// untouched.
			JSONObject realPayRec = new JSONObject(payRec.toString());//最终的
			long payMoneyAmount = payRec.optLong("payMoneyAmount");
			if(refundDetailMoney != null && refundDetailMoney.length() > 0 && refundDetailMoney.optJSONObject(payRec.optString("payInterfaceId")) != null&&refundDetailMoney.optJSONObject(payRec.optString("payInterfaceId")).length() > 0){

				JSONObject refund = refundDetailMoney.optJSONObject(payRec.optString("payInterfaceId"));
				// Refunded money above this record's payment is carried in negativePrice and taken
				// from later records that also have a refund entry; records with no entry never
				// absorb it. Example: paid 500 with 800 refunded gives 0 and a carry of 300; a
				// next record paid 1000 with 200 refunded gives 800 - 300 = 500.
				if(payMoneyAmount < refund.optLong("money")){
					realPayMoneyAmount = BigDecimal.ZERO;
					negativePrice = negativePrice.add(new BigDecimal(payMoneyAmount).subtract(new BigDecimal(refund.optLong("money"))).abs());
				}else{
					realPayMoneyAmount = new BigDecimal(payMoneyAmount).subtract(new BigDecimal(refund.optLong("money")));
					// compareTo == 1 means strictly greater; when the two are equal, the carry
					// consumes the whole amount and the record drops to 0.
					if(realPayMoneyAmount.compareTo(negativePrice) == 1){
						realPayMoneyAmount = realPayMoneyAmount.subtract(negativePrice);
						negativePrice = BigDecimal.ZERO;
					}else{
						negativePrice = negativePrice.subtract(realPayMoneyAmount);
						realPayMoneyAmount = BigDecimal.ZERO;
					}
				}

				// Card ids already refunded are removed from the record's list, one occurrence per
				// id, and the rest are rejoined with commas by stripping the brackets and spaces
				// from Arrays.toString.
				if(StringUtils.isNotBlank(realPayRec.optString("cardIds"))){
					List<String> cardIdList = new ArrayList<String>(Arrays.asList(realPayRec.optString("cardIds").split(",")));
					String[] refundCardIdStrs = refund.optString("cardId").split(",");
					for(int j=0,len=refundCardIdStrs.length;j<len;j++){
						if(cardIdList.contains(refundCardIdStrs[j]))
							cardIdList.remove(refundCardIdStrs[j]);
					}
					if(cardIdList.size() > 0){
						Object[] cardArray = cardIdList.toArray();
						String cardIds = Arrays.toString(cardArray).substring(1, Arrays.toString(cardArray).length()-1);
						cardIds = cardIds.replaceAll(" ","");
						realPayRec.put("cardIds",cardIds);
					}else{
						realPayRec.put("cardIds","");
					}
				}
			}else{
				// With no earlier refund for this interface, the full paid amount stays available.
				realPayMoneyAmount = new BigDecimal(payMoneyAmount);

			}
			// Only non-electronic-money amounts count toward the delivery ceiling applied after
			// the loop.
			if(!SalesReportHelper.isElectronicMoney(payRec.optString("payInterfaceId"))){
				actualDelivery = actualDelivery.add(realPayMoneyAmount);
			}

			// Same num mapping as setPayRecNum, written again on the copy.
			if(realPayRec.optString("payInterfaceId").equals("payi_2")){
				realPayRec.put("num", "-1");
			}else{
				if(realPayRec.optString("payInterfaceId").equals("payi_4")||realPayRec.optString("payInterfaceId").equals("payi_136")){
					realPayRec.put("num", "0");
				}else{
					realPayRec.put("num", "1");
				}
			}
			// Stores the remaining amount under the payMoneyAmount key through OrderPriceUtil.
			OrderPriceUtil.setPriceLongValue(realPayRec, OrderPayPriceKey.payMoneyAmount,
					realPayMoneyAmount.longValue());
			realPayRecs.put(realPayRec);
		}

		// The delivery refund can't exceed what non-electronic payments still hold. Example: 1000
		// of delivery left with 600 remaining on non-electronic payments gives 600.
		if(canRefundDelivery.compareTo(actualDelivery) > 0){
			canRefundDelivery = actualDelivery;
		}
		result.put("canRefundDelivery", canRefundDelivery.longValue());
		result.put("nextRefundProductPrice", refundMoneyObj.optLong("nextRefundProductPrice"));
		result.put("realPayRecs", realPayRecs);


		return result;
	}

	/**
	 * 根据订单获取已经其他生效售后退款信息
	 * @param order
	 * @return
	 * @throws Exception
	 */
	private static JSONObject getRefundMoneyObjByOrder(JSONObject order,String returnOrderId) throws Exception{

		// Builds refundDetailMoney keyed by refund interface id, each entry holding summed money
		// and, for payi_2, a comma list of card ids; payi_300 refunds are folded into payi_2.
		JSONObject result = null;
		BigDecimal totalRefundPrice = BigDecimal.ZERO;//总退款金额(小计/100)
		BigDecimal totalRefundDelivery =  BigDecimal.ZERO;
		List<JSONObject> afterInfoList = SalesOrderUtil.getAllAfterDocSameStateForSalesOrder(order,"");
		JSONObject priceInfo = OrderUtil.getPriceInfo(order);
		// Starts from the order's total product price; refunds already made are taken off at the
		// end.
		long nextRefundProductPrice = OrderPriceUtil.getPriceLongValue(priceInfo, OrderPriceKey.totalProductPrice);
		// With no after-sale documents only nextRefundProductPrice is set, so refundDetailMoney is
		// absent and totalRefundDelivery reads as 0.
		if(afterInfoList == null){
			result = new JSONObject();
			result.put("nextRefundProductPrice", nextRefundProductPrice);
			return result;
		}
		result = new JSONObject();
		JSONObject refundDetailMoney = new JSONObject();
		for(JSONObject afterOrder : afterInfoList){//循环处理所有售后单


			if(afterOrder == null || afterOrder.length() == 0)
				continue;
			//略过本次需要处理的售后单
			if(StringUtils.equals(afterOrder.optString("id"),returnOrderId))
				continue;
			JSONObject states = afterOrder.optJSONObject("states");
			// Documents that lack an approveState, or whose approveState is state_0 or state_2,
			// are not counted as refunded.
			if(states == null||states.optJSONObject("approveState") == null ||StringUtils.equals(AfterSaleState.state_0.name(),states.optJSONObject("approveState").optString("state")) || StringUtils.equals(AfterSaleState.state_2.name(),states.optJSONObject("approveState").optString("state")))
				continue;
			// Delivery counts for every counted document, even one that has no refundInfo.
			totalRefundDelivery = totalRefundDelivery.add(new BigDecimal(afterOrder.optLong("deliveryPrice", 0)));
			JSONArray refundInfo = afterOrder.optJSONArray("refundInfo");
			if(refundInfo == null)
				continue;
			for(int i=0;i<refundInfo.length();i++){
				JSONObject refundDetail = refundInfo.optJSONObject(i);//售后单中退款信息
				totalRefundPrice = totalRefundPrice.add(new BigDecimal(refundDetail.optLong("money")));
				String refundInterfaceId = refundDetail.optString("refundInterfaceId");
				if(StringUtils.equals(refundInterfaceId, "payi_300"))
					refundInterfaceId = "payi_2";
				if(refundDetailMoney.optJSONObject(refundInterfaceId) != null&&refundDetailMoney.optJSONObject(refundInterfaceId).length() > 0){
					JSONObject refund = refundDetailMoney.optJSONObject(refundInterfaceId); //汇总退款信息
					long money = refund.optLong("money");
					money += refundDetail.optLong("money");
					refund.put("money", money);
					// Merges card ids as a set union, keeping first-seen order.
					List<String> cardIdList = new ArrayList<String>(Arrays.asList(refund.optString("cardId").split(",")));
					String[] refundCardIdStrs = refundDetail.optString("cardId").split(",");
					for(int j=0,len=refundCardIdStrs.length;j<len;j++){
						if(!cardIdList.contains(refundCardIdStrs[j]))
							cardIdList.add(refundCardIdStrs[j]);
					}
					if(cardIdList.size() > 0){

						Object[] cardArray = cardIdList.toArray();
						String cardIds = Arrays.toString(cardArray).substring(1, Arrays.toString(cardArray).length()-1);
						cardIds = cardIds.replaceAll(" ","");
						refund.put("cardId",cardIds);
					}
					refundDetailMoney.put(refundInterfaceId, refund);
				}else{
					// Only payi_2 entries start with a cardId; all others start with money alone.
					JSONObject refund = new JSONObject();
					refund.put("money", refundDetail.optLong("money"));
					if(StringUtils.equals(refundInterfaceId, "payi_2"))
						refund.put("cardId", refundDetail.optString("cardId"));
					refundDetailMoney.put(refundInterfaceId, refund);
				}
			}
		}
		// Remaining product refund is the product price minus refunds with delivery excluded.
		// Example: product 10000 with 3500 refunded, of which 500 was delivery, gives 10000 - 3000
		// = 7000.
		nextRefundProductPrice = new BigDecimal(nextRefundProductPrice).subtract(totalRefundPrice.subtract(totalRefundDelivery)).longValue();
		result.put("refundDetailMoney", refundDetailMoney);
		result.put("totalRefundPrice", totalRefundPrice);
		result.put("nextRefundProductPrice", nextRefundProductPrice);
		// totalRefundDelivery is written as a string, while totalRefundPrice stays a BigDecimal.
		result.put("totalRefundDelivery", totalRefundDelivery.longValue()+"");
		return result;
	}

	 /**
	  * Copies one adjusted pay record into a refund line: payInterfaceId serves as both
	  * refundWayId and refundInterfaceId, and operatorInfo supplies the operator fields.
	  */
	 public static void setRefundInfo(JSONObject jRefundInfo,JSONObject payRec,JSONObject operatorInfo) throws Exception {
		    String fPayMoneyAmount = payRec.optString("fPayMoneyAmount");


	        jRefundInfo.put("fMoney", fPayMoneyAmount);
	        String paymentName = payRec.optString("paymentName");
	        jRefundInfo.put("refundWay", paymentName);
	        String paymentId = payRec.optString("paymentId");
	        jRefundInfo.put("paymentId", paymentId == null ? "" : paymentId);
	        String payInterfaceId = payRec.optString("payInterfaceId");
	        jRefundInfo.put("refundWayId", payInterfaceId);
	        jRefundInfo.put("refundInterfaceId", payInterfaceId);
	        jRefundInfo.put("accountName", "");
	        jRefundInfo.put("openBank", "");
	        jRefundInfo.put("cardId", payRec.optString("cardIds"));//电子卡号
	        jRefundInfo.put("bankAccount", payRec.optString("bankAccount"));
	        // bankAccount falls back to tranSerialNo and then to cardNumber, taking the first
	        // non-blank one.
	        if (StringUtils.isBlank(jRefundInfo
	                .optString("bankAccount"))
	                && StringUtils.isNotBlank(payRec.optString(
	                "tranSerialNo")))
	            jRefundInfo.put("bankAccount", payRec
	                    .optString("tranSerialNo"));
	        if (StringUtils.isBlank(jRefundInfo
	                .optString("bankAccount"))
	                && StringUtils.isNotBlank(payRec.optString(
	                "cardNumber")))
	            jRefundInfo.put("bankAccount", payRec.optString(
	                    "cardNumber"));
	        // fPayMoneyAmount must be numeric text; a blank or missing value makes new BigDecimal
	        // throw, and the exception leaves onEvent.
	        jRefundInfo.put("money", new BigDecimal(fPayMoneyAmount).doubleValue());
	        jRefundInfo.put("remarks", "");
	        String bankAccountId = payRec.optString("bankAccountId");
	        if (StringUtils.isNotBlank(bankAccountId))
	            jRefundInfo.put("bankAccountId", bankAccountId);

	        String rateOfExchange = payRec.optString("rateOfExchange");
	        if (StringUtils.isNotBlank(rateOfExchange))
	            jRefundInfo.put("rateOfExchange", rateOfExchange);


	        String operator = operatorInfo.optString("operator");
	        jRefundInfo.put("operator", operator == null ? "" : operator);
	        String operatorId = operatorInfo.optString("operatorId");
	        jRefundInfo.put("operatorId", operatorId == null ? "" : operatorId);

	        String payRecId = payRec.optString("payRecId");
	        jRefundInfo.put("payRecId", payRecId == null ? "" : payRecId);
	        String realPayRecId = payRec.optString("realPayRecId");
	        jRefundInfo.put("realPayRecId", realPayRecId == null ? "" : realPayRecId);
	    }
	 /**
	  * Fills only the keys oldData lacks, so values already in oldData, such as the summed money,
	  * are never overwritten.
	  */
	 private static void mergeData(JSONObject oldData,JSONObject newData)throws Exception{
		   if(newData == null){

			   return;
		   }
		    Iterator it = newData.keys();
		    while (it.hasNext()) {
		        String fieldName = (String) it.next();
		        if (oldData.opt(fieldName) == null) {
		            oldData.put(fieldName, newData.opt(fieldName));
		        }
		    }
	 }

	 /**
	     * 合并相同类型退款信息
	     *
	     * @param refundInfo
	     * @return
	    * @throws Exception
	     */
	    List<JSONObject> totalEffectiveRefundInfo(List<JSONObject> refundInfo) throws Exception {
	        // A null list is returned as it is.
	        if (refundInfo == null)
	            return refundInfo;
	        List<JSONObject> list = new ArrayList<JSONObject>();
	        Map<String, JSONObject> refundMap = new HashMap<String, JSONObject>();
	        for (JSONObject refund : refundInfo) {
	            JSONObject newRefund = new JSONObject(refund.toString());
	            String refundInterfaceId = newRefund.optString("refundInterfaceId");
	            // These four ids are merged per id; every line is copied first, so the input list
	            // is not modified.
	            if ("payi_4".equals(refundInterfaceId)
	                    || "payi_11".equals(refundInterfaceId)
	                    || "payi_300".equals(refundInterfaceId)||"payi_136".equals(refundInterfaceId)) {
	                // money must parse as a number. Example: two payi_4 lines of 12.5 and 7.25 end
	                // as one line with money and fMoney "19.75", other fields taken from the first
	                // line and gaps filled from later ones.
	                BigDecimal payRecMoneyAmount = new BigDecimal(newRefund.optString("money"));
	                if (refundMap.get(refundInterfaceId) != null) {
	                    JSONObject tempRefund = refundMap.get(refundInterfaceId);
	                    double payMoneyAmount = new BigDecimal(tempRefund.optString("money")).doubleValue();
                        double recPayMoneyAmount = payRecMoneyAmount.add(
                                new BigDecimal(payMoneyAmount)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
	                    tempRefund.put("money", recPayMoneyAmount + "");
	                    tempRefund.put("fMoney", recPayMoneyAmount + "");
	                    mergeData(tempRefund, newRefund);
	                    refundMap.put(refundInterfaceId, tempRefund);
	                } else {
	                    // The first line for an id gets money rounded to 2 places but printed from
	                    // a double, so 12.50 becomes "12.5".
	                    newRefund.put("money",
	                            payRecMoneyAmount.setScale(2,
	                                    BigDecimal.ROUND_HALF_UP).doubleValue()
	                                    + "");
	                    newRefund.put("fMoney",
	                            payRecMoneyAmount.setScale(2,
	                                    BigDecimal.ROUND_HALF_UP).doubleValue()
	                                    + "");
	                    refundMap.put(refundInterfaceId, newRefund);
	                }
	            } else {
	                list.add(newRefund);
	            }
	        }
	        // Merged lines are appended after all other lines in HashMap order, which is
	        // unspecified; each gets rateOfExchange from InteractionUtils, replacing any value it
	        // copied.
	        if (refundMap != null) {
	            for (Iterator iterator = refundMap.keySet().iterator(); iterator
	                    .hasNext();) {
	                String key = (String) iterator.next();
	                JSONObject payi4Rec = refundMap.get(key);
	                double rateOfExchange = InteractionUtils.getRateOfRmb2IntegralExchange();
	                payi4Rec.put("rateOfExchange", rateOfExchange);
	                list.add(payi4Rec);
	            }
	        }
	        return list;
	    }

	    /**
	     * 获取订单商品运费
	     *
	     * @param order
	     * @return
	     */
	    private long getOrderDeliveryPrice(JSONObject order) {
	        // Net delivery is totalDeliveryPrice minus deliveryProductPreferPrice, or 0 when the
	        // discount exceeds the price or reading fails. Example: 1000 - 300 = 700, while 200 -
	        // 500 gives 0.
	        long result = 0;
	        try {
	            if(order == null)
	                return result;
	            JSONObject priceInfo = OrderUtil.getPriceInfo(order);
	            long orderDeliveryPrice = OrderPriceUtil.getPriceLongValue(priceInfo, OrderPriceKey.totalDeliveryPrice);// 实际支付运费
	            long totalDeliveryPreferPrice = OrderPriceUtil.getPriceLongValue(
	                    priceInfo, OrderPriceKey.deliveryProductPreferPrice);// 优惠运费
	            result = orderDeliveryPrice >= totalDeliveryPreferPrice ? orderDeliveryPrice
	                    - totalDeliveryPreferPrice
	                    : result;
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        return result;
	    }
	    /*
	     * 获取平均分摊后的支付方式
	     */
	    private JSONArray getActualPayRecs(JSONArray payRecs,double totalOrderPrice,double orderDeliveryPrice,double totalRefundPrice,double productRefundPrice,double deliveryRefundPrice,double nextRefundProductPrice){

	    	// Arguments are amounts after divide100. Shares the delivery pool over non-electronic
	    	// state "1" records, has createCardPayObj pull out payi_2 card refunds, splits the
	    	// remaining product refund by payment share, then appends the card records; any
	    	// exception returns an empty array.
	    	try {

	    		JSONArray onlinePayRecs = new JSONArray();
	    		BigDecimal onlineTotalPrice = BigDecimal.ZERO;
	    		int len = payRecs.length();
	    		for(int i=0;i<len;i++){

	    			JSONObject md = payRecs.optJSONObject(i);
	    			String state = md.optString("state");
                    // Only state "1" non-electronic records take part in the delivery split; the
                    // later loop looks up these same records by payRecId.
                    if ("1".equals(state) && !SalesReportHelper.isElectronicMoney(md.optString("payInterfaceId"))) {
                        Object fieldPrice = md.opt("fPayMoneyAmount");
                        if (fieldPrice instanceof Double) {
                            onlineTotalPrice = onlineTotalPrice.add(new BigDecimal(
                                    ((Double) fieldPrice).doubleValue()));
                        }
                        if (fieldPrice instanceof String) {
                            onlineTotalPrice = onlineTotalPrice.add(new BigDecimal(
                                    ((String) fieldPrice)));
                        }
                        onlinePayRecs.put(md);
                    }
	    		}
	    		JSONObject onlinePayRec = new JSONObject();
	    		double rateCount = 0;//计算比例
	    		double deliveryPriceCount = 0;
	    		int len1 = onlinePayRecs.length();
	    		for(int i=0;i<len1;i++){
	    			JSONObject md = onlinePayRecs.optJSONObject(i);
	    			double price = md.optDouble("fPayMoneyAmount");
	    			double rate = 0;
	    			if(onlineTotalPrice.compareTo(BigDecimal.ZERO) != 0){
	    				// Rate is this record's share of the non-electronic total, to 4 places; a
	    				// zero total leaves every rate at 0.
	    				rate = new BigDecimal(price).divide(onlineTotalPrice, 4, BigDecimal.ROUND_HALF_UP).doubleValue();
	    			}

	    			double deliveryPrice = new BigDecimal(orderDeliveryPrice).multiply(new BigDecimal(rate)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
	    			// The last record takes 1 minus the summed rates and the pool minus the
	    			// delivery already assigned, so the shares add up exactly. Example: records of
	    			// 30 and 70 with a pool of 10 give rates 0.3 and 0.7 and delivery 3.00 and
	    			// 7.00.
	    			if(i == len1-1){
	    				rate = new BigDecimal("1").subtract(new BigDecimal(rateCount)).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();
	    				deliveryPrice = new BigDecimal(orderDeliveryPrice).subtract(new BigDecimal(deliveryPriceCount)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
	    			}
	    			// price is the payment with its delivery share removed, e.g. 30 - 3 = 27; if
	    			// that lands on exactly 0, the full payment is kept.
	    			price = new BigDecimal(price).subtract(new BigDecimal(deliveryPrice)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

	    			if(price == 0 && md.optDouble("fPayMoneyAmount") != 0)
	    				price = md.optDouble("fPayMoneyAmount");
	    			rateCount = new BigDecimal(rateCount).add(new BigDecimal(rate)).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();
	    			deliveryPriceCount = new BigDecimal(deliveryPriceCount).add(new BigDecimal(deliveryPrice)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
	    			JSONObject payRec = new JSONObject();
	    			payRec.put("deliveryRate", rate+"");
	    			payRec.put("deliveryPrice", deliveryPrice+"");
	    			payRec.put("price", price+"");
	    			// Keyed by payRecId, so records need distinct payRecId values, or a later
	    			// entry replaces an earlier one.
	    			onlinePayRec.put(md.optString("payRecId"),payRec);
	    		}
	    		double priceCount = 0;

	    		// A stable sort by num on top of the amount order set in onEvent puts payi_2 first
	    		// for createCardPayObj.
	    		List<JSONObject> payRecList = Util.toJSONObjectList(payRecs);
	    		listSortByInterfaceId(payRecList );
	    		payRecs = Util.toJSONArray(payRecList);
	    		// From here productRefundPrice is what remains after card refunds, and
	    		// totalOrderPrice becomes the summed fPayMoneyAmount of the records left after
	    		// createCardPayObj, whatever their state.
	    		JSONObject cardPayRecObj = createCardPayObj(payRecs,productRefundPrice,nextRefundProductPrice);
	    		JSONArray cardPayRecs = cardPayRecObj.optJSONArray("cardPayRecs");
	    		productRefundPrice = cardPayRecObj.optDouble("productRefundPrice", 0);
	    		payRecs = cardPayRecObj.optJSONArray("payRecs");
	    		totalOrderPrice = cardPayRecObj.optDouble("totalPrice");
	    		JSONObject newPayRec = new JSONObject();
	    		for(int i=0;i<payRecs.length();i++){
	    			JSONObject payRec = payRecs.optJSONObject(i);
	    			String state = payRec.optString("state");
	    			if(!"1".equals(state))
	    				continue;
                    double fPayMoneyAmount = 0;
                    if (SalesReportHelper.isElectronicMoney(payRec
                            .optString("payInterfaceId"))) {
                        // An electronic-money record gets a share of productRefundPrice in
                        // proportion to its paid amount over totalOrderPrice (ratio rounded to 4
                        // places). If totalOrderPrice is 0 the division throws, and the catch
                        // below returns an empty array.
                        fPayMoneyAmount = new BigDecimal(
                                payRec.optDouble("fPayMoneyAmount", 0)).divide(
                                new BigDecimal(totalOrderPrice), 4,
                                BigDecimal.ROUND_HALF_UP).multiply(
                                new BigDecimal(productRefundPrice)).setScale(2,
                                BigDecimal.ROUND_HALF_UP).doubleValue();

                    } else {
                        // Non-electronic share is price / totalOrderPrice (4 places) *
                        // productRefundPrice, plus the delivery refund times the same delivery
                        // rate. Example: price 27 with a total of 100 and a product refund of 50
                        // gives 13.50.
                        JSONObject onlinePayRecObj = onlinePayRec
                                .optJSONObject(payRec.optString("payRecId"));
                        double price = onlinePayRecObj.optDouble("price");
                        double rate = onlinePayRecObj.optDouble("deliveryRate");

                        double productPrice = 0;
                        // A zero totalOrderPrice leaves the product share at 0.
                        if (totalOrderPrice != 0) {
                            productPrice = new BigDecimal(price)
                                    .divide(new BigDecimal(totalOrderPrice), 4,
                                            BigDecimal.ROUND_HALF_UP).multiply(
                                            new BigDecimal(productRefundPrice))
                                    .setScale(2, BigDecimal.ROUND_HALF_UP)
                                    .doubleValue();
                            // A share that rounds to 0 on a nonzero price falls back to the whole
                            // price.
                            if (productPrice == 0 && price != 0)
                                productPrice = price;
                        }
                        double deliveryPrice = new BigDecimal(deliveryRefundPrice)
                                .multiply(new BigDecimal(rate)).setScale(2,
                                        BigDecimal.ROUND_HALF_UP).doubleValue();

                        fPayMoneyAmount = new BigDecimal(productPrice)
                                .add(new BigDecimal(deliveryPrice)).setScale(2,
                                        BigDecimal.ROUND_HALF_UP).doubleValue();
                    }

                    // The last remaining record gets productRefundPrice minus everything assigned
                    // before it, so the refunds add up to exactly productRefundPrice. "Last" means
                    // no later record with state "1" in the current array, which shrinks as
                    // records are removed.
                    if (isLastActivePayRec(payRecs, i))
                        fPayMoneyAmount = new BigDecimal(productRefundPrice)
                                .subtract(new BigDecimal(priceCount)).setScale(2,
                                        BigDecimal.ROUND_HALF_UP).doubleValue();

                    // Zero-amount records are dropped and the index stepped back so the next
                    // record is not skipped; the removed object still gets the amount fields
                    // written below.
                    if (fPayMoneyAmount == 0) {
                        payRecs.remove(i);
                        i--;
                    }
                    payRec.put("fPayMoneyAmount", fPayMoneyAmount + "");
                    payRec
                            .put("payMoneyAmount", PriceUtil.multiply100(
                                    new BigDecimal(fPayMoneyAmount)).longValue()
                                    + "");

                    priceCount = new BigDecimal(priceCount).add(
                            new BigDecimal(fPayMoneyAmount)).setScale(2,
                            BigDecimal.ROUND_HALF_UP).doubleValue();
	    		}
	    		if(newPayRec.length() > 0){
	    			payRecs.put(newPayRec);
	    		}
	    		// Card refund records from createCardPayObj come after the adjusted records.
	    		payRecList = Util.toJSONObjectList(payRecs);

	    		payRecList.addAll(Util.toJSONObjectList(cardPayRecs));
	    		payRecs = Util.toJSONArray(payRecList);

	    	} catch (Exception e) {
	    		e.printStackTrace();
	    		return new JSONArray();
	    	}
	    	return payRecs;
	    }

	    /**
	     * True when no record after index has state "1"; records of other states after it don't
	     * count.
	     */
	    static boolean isLastActivePayRec(JSONArray payRecs, int index) {
	    	for (int j = index + 1; j < payRecs.length(); j++) {
	    		if ("1".equals(payRecs.optJSONObject(j).optString("state")))
	    			return false;
	    	}
	    	return true;
	    }




	    /**
	    *
	    * @param list 要排序的list
	    */
	    public static void listSort(List<JSONObject> list) throws Exception{

	    	// Ascending by fPayMoneyAmount, with missing or non-numeric values counting as 0; the
	    	// sort is stable, so ties keep their order.
	    	Collections.sort(list, new Comparator() {
	    	public int compare(Object o1, Object o2) {
	    		JSONObject j1 = (JSONObject)o1;
	    		JSONObject j2 = (JSONObject)o2;
	    		Double d1 = j1.optDouble("fPayMoneyAmount", 0);
	    		Double d2 = j2.optDouble("fPayMoneyAmount", 0);
	    		return d1.compareTo(d2);

	    	}

	    	});
	    }


	    /**
	    *
	    * @param list 要排序的list
	    */
	    public static void listSortByInterfaceId(List<JSONObject> list){

	    	// Ascending by num, read with optInt so the strings "-1", "0" and "1" compare as
	    	// numbers; a missing num counts as 0.
	    	Collections.sort(list, new Comparator() {
	    	public int compare(Object o1, Object o2) {
	    		JSONObject j1 = (JSONObject)o1;
	    		JSONObject j2 = (JSONObject)o2;
	    		Integer d1 = j1.optInt("num");
	    		Integer d2 = j2.optInt("num");
	    		return d1.compareTo(d2);
	    	}

	    	});
	    }

	    private static JSONObject getCardIds(String cardIds,double payMoneyAmount){

	    	// Greedily picks whole cards whose amount fits within payMoneyAmount, largest first,
	    	// and returns their ids and summed amount, or null.
	    	JSONObject result = null;
	    	JSONObject cardIdJSON = null;
	    	double returnPayMoneyAmount = new BigDecimal(payMoneyAmount).doubleValue();
	    	try{
	    		if(StringUtils.isBlank(cardIds))
	    			return result;

	    		List<String> list = new Vector<String>(Arrays.asList(cardIds.split(",")));
	    		List<JSONObject> cardObjList = IsoneModulesEngine.cardService.getListDataByIds(list, false);
	    		// Largest amount first, so bigger cards are taken before smaller ones. Example: a
	    		// budget of 100 with cards of 80, 50 and 20 takes 80, skips 50 because only 20 is
	    		// left, then takes 20.
	    		Collections.sort(cardObjList, new Comparator<JSONObject>() {
	    		public int compare(JSONObject o1, JSONObject o2) {
	    			Double o1d = o1.optDouble("amount", 0);
	    			Double o2d = o2.optDouble("amount", 0);
	    			return o2d.compareTo(o1d);

	    		}

	    		});
	    		for(JSONObject card : cardObjList){
	    			double cardAmount = card.optDouble("amount", 0);
	    			// A card worth more than what is left is skipped, never split.
	    			if(cardAmount > returnPayMoneyAmount){
	    				continue;
	    			}
	    			if(cardIdJSON == null)
	    				cardIdJSON = new JSONObject();
	    			cardIdJSON.put(card.optString("id"), cardAmount);
	    			returnPayMoneyAmount = returnPayMoneyAmount-cardAmount;
	    		}
	    		StringBuilder cardIdBuilder = new StringBuilder();
	    		BigDecimal totalCardAmount = BigDecimal.ZERO;
	    		// If no card fitted, cardIdJSON is still null and this throws; the empty catch
	    		// then returns null, as it does for any other failure, e.g. one from cardService.
	    		for(Iterator<String> it = cardIdJSON.keys();it.hasNext();){
					String cardId = it.next();
					cardIdBuilder.append(cardId).append(",");
					totalCardAmount = totalCardAmount.add(new BigDecimal(cardIdJSON.optString(cardId))).setScale(2,
							BigDecimal.ROUND_HALF_UP);
				}
	    		// cardIds keeps a trailing comma, e.g. "a,b,"; cardAmount is the summed amount
	    		// rounded to 2 places, as text.
	    		if(cardIdBuilder.toString().length() > 0){
	    			if(result == null)
	    				result = new JSONObject();
	    			result.put("cardIds", cardIdBuilder.toString());
	    			result.put("cardAmount",totalCardAmount.toString());
	    		}

	    	}catch(Exception e){

	    	}

	    	return result;

	    }

	    /*
	     * 生成电子卡 虚拟的支付方式
	     */
	    private JSONObject createCardPayObj(JSONArray payRecs,double productRefundPrice,double nextRefundProductPrice)throws Exception{
	    	// Moves payi_2 records out of payRecs into card refund records and lowers
	    	// productRefundPrice by what they cover; totalPrice sums fPayMoneyAmount over every
	    	// record left, whatever its state.
	    	JSONObject result = new JSONObject();
	    	JSONArray cardPayRecs = new JSONArray();
	    	BigDecimal totalPrice = BigDecimal.ZERO;//余额合计
	    	for(int i = 0;i<payRecs.length();i++){
	    		JSONObject payRec = payRecs.optJSONObject(i);
	    		JSONObject cardPayRec = null;
	    		double fPayMoneyAmount = 0;
	    		if(SalesReportHelper.isElectronicMoney(payRec.optString("payInterfaceId"))){
	    			if(payRec.optString("payInterfaceId").equals("payi_2")){
	    				// A card refund covers at most the lesser of this payment and the product
	    				// refund still open.
	    				double cardPayMoney = payRec.optDouble("fPayMoneyAmount") < productRefundPrice ? payRec.optDouble("fPayMoneyAmount"):productRefundPrice;
	    				JSONObject cardIds = getCardIds(payRec.optString("cardIds"),cardPayMoney);
	    				int removeCount = 0;
	    				// The cards chosen by getCardIds become one copy of the record, carrying
	    				// just those ids and their total. Example: paid 60 with 50 still open and
	    				// cards of 30 and 25 gives a record of 30, leaving 20 open.
	    				if(cardIds != null ){
	    					fPayMoneyAmount = cardIds.optDouble("cardAmount", 0);
	    					cardPayRec = new JSONObject(payRec.toString());
	    					cardPayRec.put("cardIds", cardIds.optString("cardIds"));
	    					cardPayRec.put("fPayMoneyAmount", fPayMoneyAmount+"");
	    					cardPayRec.put("payMoneyAmount", PriceUtil.multiply100(new BigDecimal(fPayMoneyAmount)).longValue()+"");
	    					productRefundPrice = new BigDecimal(productRefundPrice).subtract(new BigDecimal(fPayMoneyAmount)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
	    					cardPayMoney = new BigDecimal(cardPayMoney).subtract(new BigDecimal(fPayMoneyAmount)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
	    					cardPayRecs.put(cardPayRec);
	    					payRecs.remove(i);
	    					i--;
	    					removeCount++;
	    				}
	    				// Leftover card money becomes a payi_300 copy only when it exceeds
	    				// nextRefundProductPrice; otherwise the record stays in payRecs if no
	    				// cards were taken, and is already gone if cards were. Example: a leftover
	    				// of 20 with nextRefundProductPrice 10 gives a payi_300 record of 20.
	    				if(cardPayMoney > 0 && nextRefundProductPrice < cardPayMoney){
	    					cardPayRec = new JSONObject(payRec.toString());
	    					fPayMoneyAmount = cardPayMoney;
	    					// Interface id and name come from payInterfaceService, and
	    					// tranSerialNo is cleared, so setRefundInfo moves on to cardNumber
	    					// when bankAccount is blank.
	    					JSONObject newPayInterface = IsoneModulesEngine.payInterfaceService.getPayInterface("payi_300");
	    					cardPayRec.put("payInterfaceId", newPayInterface.optString("id"));
			                cardPayRec.put("refundInterfaceId",newPayInterface.optString("id"));
	    					cardPayRec.put("paymentName", newPayInterface.optString("payInterfaceName"));
	    					cardPayRec.put("tranSerialNo", "");
	    					cardPayRec.put("fPayMoneyAmount", fPayMoneyAmount+"");
	    					cardPayRec.put("payMoneyAmount", PriceUtil.multiply100(new BigDecimal(fPayMoneyAmount)).longValue()+"");
	    					productRefundPrice = new BigDecimal(productRefundPrice).subtract(new BigDecimal(fPayMoneyAmount)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
	    					cardPayRecs.put(cardPayRec);
	    					// 当前支付记录只需移除一次
	    					if(removeCount == 0){
	    						payRecs.remove(i);
	    						i--;
	    					}
	    					removeCount++;
	    				}
	    			    // A moved record is left out of totalPrice, so later shares are computed
	    			    // only against the payments still in payRecs.
	    			    if(removeCount != 0)
	    			    	continue;
	    			}

	    		}
	    		// Every record still in payRecs counts here, including records whose state is not
	    		// "1".
	    		totalPrice = totalPrice.add(new BigDecimal(payRec.optDouble("fPayMoneyAmount"))).setScale(2, BigDecimal.ROUND_HALF_UP);
	    	}
	    	result.put("payRecs", payRecs);
	    	result.put("cardPayRecs", cardPayRecs);
	    	result.put("productRefundPrice", productRefundPrice);
	    	result.put("totalPrice", totalPrice.doubleValue());
	    	return result;
	    }

		/**
		 * 设置实际支付信息支付方式的num
		 *
		 * @param payRecs
		 *            支付信息
		 */
		private void setPayRecNum(JSONArray payRecs) {
			// A null array is ignored, null elements are skipped, and a JSONException is printed
			// rather than thrown.
			if (payRecs == null) {
				return;
			}
			try {
				int len = payRecs.length();
				for (int i = 0; i < len; i++) {
					JSONObject payRec = payRecs.optJSONObject(i);
					if (payRec != null) {
						// num -1 sorts payi_2 first, 0 puts payi_4 and payi_136 next, and 1 puts
						// every other interface last.
						if (payRec.optString("payInterfaceId").equals(
								"payi_2")) {
							payRec.put("num", "-1");
						} else {
							if (payRec.optString("payInterfaceId").equals(
									"payi_4")
									|| payRec.optString("payInterfaceId").equals(
											"payi_136")) {
								payRec.put("num", "0");
							} else {
								payRec.put("num", "1");
							}
						}
					}
				}
			} catch (JSONException e) {

				e.printStackTrace();
			}
		}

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
