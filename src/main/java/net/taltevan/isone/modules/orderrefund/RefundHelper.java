/*
 * Builds refund documents either from a sales order or from an after-sales return order, and
 * handles the points, coupon and prepaid-balance side of refunds. Both autoRefundOrder overloads
 * copy buyer, delivery and payment data, rework item prices after filtering the items through
 * getOrderItems, attach refund records, and pass the result with an empty config to
 * RefundOrderAddUtil.addRefundOrder. Gift-point clawback is a chain of calls: getNoDeductAccount
 * and autoRollBackAccount call getOrderAccount, which calls getItemAccount for each item, and
 * getItemAccount reloads the source order. autoRollBackAccount marks the document with
 * isDeductAccount "1", so getNoDeductAccount skips it afterwards. The remaining helpers convert
 * refund-record amounts and payment-way ids between mall and ERP form, read merchant settings, and
 * keep the record-to-document links in RefundRecUtil in step.
 */
package net.taltevan.isone.modules.orderrefund;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;

import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.functions.CommonFunctions;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.retrunproduct.AfterServiceSearchArgs;
import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.interaction.service.InteractionHelper;
import net.taltevan.isone.modules.interaction.service.InteractionSysArgumentUtils;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;
import net.taltevan.isone.modules.order.OrderItemHelper;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderRefundRecUtil;
import net.taltevan.isone.modules.order.OrderSignUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.afterservice.bean.AfterSaleState;
import net.taltevan.isone.modules.order.afterservice.tools.ReturnOrderValueUtil;
import net.taltevan.isone.modules.order.bean.OrderItemObjectType;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderAddUtil;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderValueUtil;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so no state is shared between calls beyond what the
 * engine singletons and the passed JSON objects carry; several methods change their JSON arguments
 * in place.
 */
public class RefundHelper {

    /**
     * 根据订单自动生成退款单
     */
    public static JSONObject autoRefundOrder(JSONObject jOrder, String refundType, String userId) throws Exception {
        JSONObject jRefundOrderInfo = new JSONObject();

        String orderId = OrderUtil.getOrderId(jOrder);
        // Sums money over every entry in the order's refundRecs map; a missing map leaves the
        // total at 0.
        JSONObject jRefundRecs = jOrder.optJSONObject("refundRecs");
        long money =0;
        if(jRefundRecs!=null){
            Iterator it =jRefundRecs.keys();
            while(it.hasNext()){
                String refundRecId=(String)it.next();
                JSONObject jsonObject=jRefundRecs.optJSONObject(refundRecId);
                money+=jsonObject.optLong("money");
            }
        }

        // The same converted total is written to both totalRefundPrice and totalExpensePrice
        // further down.
        String fMoney = PriceUtil.divide100(money);/*退款总金额*/

        JSONObject jBuyerInfo = OrderUtil.getBuyerInfo(jOrder);
        String loginId = jBuyerInfo.optString("loginId");
        String buyerUserId = jBuyerInfo.optString("userId");

        OrderUtil.setBuyerInfo(jRefundOrderInfo, jBuyerInfo, userId);

        //deliveryInfo
        JSONObject jDeliveryInfo = OrderUtil.getDeliveryInfo(jOrder);
        OrderUtil.setDeliveryInfo(jRefundOrderInfo, jDeliveryInfo, userId);

        //payRecs
        JSONObject jPayRecs = OrderUtil.getPayRecsInfo(jOrder);
        OrderUtil.setPayRecsInfo(jRefundOrderInfo, jPayRecs);

        //商品信息
        JSONObject jItems = getOrderItems(jOrder);

        Iterator it = jItems.keys();
        JSONObject  jReturnItems = new JSONObject ();
        while(it.hasNext()){
            String itemId = (String) it.next();
            JSONObject jItem = jItems.getJSONObject(itemId);
            JSONObject jNewItem = OrderItemHelper.getItemObject(jItem);

            JSONObject tempJpriceInfo = OrderUtil.getPriceInfo(jItem);
            long unitPrice = tempJpriceInfo.optLong("unitPrice");
            // getDouble throws when the item object has no numeric amount, so every remaining item
            // must carry one.
            double tempExchangedAmount = jNewItem.getDouble("amount");
            long lTotalSalePayPrice = tempJpriceInfo.optLong("totalPrice");
            
            // Fallback when the order stored no totalPrice: unitPrice times amount, truncated by
            // the long cast; for example 1999 times 1.5 gives 2998.5 and stores 2998.
            if(lTotalSalePayPrice==0){
            	lTotalSalePayPrice = (long) (unitPrice*tempExchangedAmount);
            }
            
            long supplyPrice=tempJpriceInfo.optLong("supplyPrice");   
            if(!refundType.equals("change")){
            	 jNewItem.put("exchangedAmount", tempExchangedAmount);                                            
                 jNewItem.put("refundPrice", unitPrice);
                 jNewItem.put("totalSalePayPrice",lTotalSalePayPrice);
            }              
            // totalPrice is written back for every refund type, so the fallback value also lands
            // on the price info for "change".
            tempJpriceInfo.put("totalPrice", lTotalSalePayPrice);     
            if(!refundType.equals("change")){
            	tempJpriceInfo.put("refundPrice", unitPrice);
                tempJpriceInfo.put("totalSalePayPrice", lTotalSalePayPrice);
                tempJpriceInfo.put("totalRefundPrice", lTotalSalePayPrice);
            }
            jNewItem.put("supplyPrice", supplyPrice); 
            long lTotalSupplyPrice = tempJpriceInfo.optLong("totalSupplyPrice");
            // Same fallback for the supply total; for example supplyPrice 800 times amount 2.5
            // gives 2000.
            if(lTotalSupplyPrice==0){
            	lTotalSupplyPrice = (long) (supplyPrice*tempExchangedAmount);
            }
            jNewItem.put("totalSupplyPrice", lTotalSupplyPrice);
            //logo
            String logo = CommonFunctions.getPicListSizeImage(jNewItem, "attr_10000", "40X40", "/upload/nopic_40.gif", 0);
            jNewItem.put("logo", logo);

            // Keyed by the new object's itemId rather than by the source key, so two items sharing
            // an itemId keep only the later one.
            jReturnItems.put(jNewItem.optString("itemId"), jNewItem);

        }
        OrderUtil.setOrderItems(jRefundOrderInfo, jReturnItems);

        //其他信息
        String sellerId = OrderUtil.getSellerId(jOrder);
        String aliasCode = OrderUtil.getOrderAliasCode(jOrder);
        String remark = jOrder.optString("remark");
        // This one timestamp becomes the modifyTime of the new document.
        long currentTime = System.currentTimeMillis();

        //refundInfo(退款凭证)
        JSONArray jRefundRecArray = OrderRefundRecUtil.getOrderRefundRecArray(jOrder) == null?new JSONArray():new JSONArray(OrderRefundRecUtil.getOrderRefundRecArray(jOrder).toString());/*复制订单的退款记录*/
        // The order of steps matters: money and refundWayId are rewritten first, missing ids are
        // filled next, and only then are enterprise details added and the array attached to the
        // document.
        resetRefundInfo(jRefundRecArray);//重置
    	setRefundInfoRecId(jRefundRecArray);

        RefundUtil.setRefundEnterpriseInfo(jRefundRecArray);
        RefundUtil.setRefundInfo(jRefundOrderInfo, jRefundRecArray);

        jRefundOrderInfo.put("totalRefundPrice", fMoney);
        jRefundOrderInfo.put("totalExpensePrice", fMoney);
        jRefundOrderInfo.put("deliveryPrice", "0");
        jRefundOrderInfo.put("otherDiscountPrice", "0");
        jRefundOrderInfo.put("factRefundPrice", "0");
        jRefundOrderInfo.put("orderId", orderId);
        jRefundOrderInfo.put("merchantId", sellerId);
        jRefundOrderInfo.put("refundType", refundType);
        jRefundOrderInfo.put("aliasCode", aliasCode);
        jRefundOrderInfo.put("buyerUserId", buyerUserId);
        // applyUser prefers the buyer's loginId and falls back to the buyer userId when loginId is
        // blank or absent.
        if(StringUtils.isBlank(loginId)){
        	jRefundOrderInfo.put("applyUser", buyerUserId);
        }else{
        	jRefundOrderInfo.put("applyUser", loginId);
        }
        jRefundOrderInfo.put("modifyTime", currentTime);
        jRefundOrderInfo.put("remark", remark);

        // items receives the filtered source items from getOrderItems, alongside whatever
        // setOrderItems stored from jReturnItems.
        jRefundOrderInfo.put("items", jItems);

        // Fixed default reason for refunds generated straight from an order.
        JSONObject jReason = new JSONObject();
        jReason.put("name", "其他原因");
        jReason.put("value", "13");
        jRefundOrderInfo.put("reason", jReason);


        JSONObject jConfig = new JSONObject();
        
        return RefundOrderAddUtil.addRefundOrder(userId,jRefundOrderInfo,jConfig);

    }

    /**
     * 根据售后单自动生成退款单
     */
    public static JSONObject autoRefundOrder(JSONArray jRefundInfo,String refundType,String returnOrderId,String userId) throws Exception{
        JSONObject jRefundOrder = new JSONObject();
        /*取得对应的售后单*/
        JSONObject jReturnOrder = IsoneOrderEngine.afterService.getOrder(returnOrderId);
        String merchantId = ReturnOrderValueUtil.getMerchantId(jReturnOrder);
        String orderId = ReturnOrderValueUtil.getOrderId(jReturnOrder);
        
        // The total comes from the return order's own total price, not from summing jRefundInfo.
        jRefundOrder.put("totalRefundPrice", PriceUtil.divide100(ReturnOrderValueUtil.getTotalReturnOrderPrice(jReturnOrder)));
        
        String deliveryPrice = jReturnOrder.optString("deliveryPrice");
        // A blank deliveryPrice becomes "0"; any other value must parse as a BigDecimal, so a
        // non-numeric string throws NumberFormatException.
        if(StringUtils.isNotBlank(deliveryPrice)){
            jRefundOrder.put("deliveryPrice", PriceUtil.divide100(new BigDecimal(deliveryPrice)));
        }else{
            jRefundOrder.put("deliveryPrice", "0");
        }
        jRefundOrder.put("refundType", refundType);
        jRefundOrder.put("orderId", orderId);
        jRefundOrder.put("returnOrderId", returnOrderId);
        jRefundOrder.put("merchantId", merchantId);
        
        JSONObject jOrderInfo = jReturnOrder.optJSONObject("orderInfo");
        // The return order must contain orderInfo, because its reason is read without a null
        // check; the reason object itself is copied through unchanged, even when it is null.
        JSONObject jReason = jOrderInfo.optJSONObject("reason");
        jRefundOrder.put("reason", jReason);
        
        String remark = jReturnOrder.optString("remark");
        jRefundOrder.put("remark", remark);
        
        /*退款记录*/
        if(jRefundInfo != null){
        	RefundUtil.setRefundEnterpriseInfo(jRefundInfo);
            jRefundOrder.put("refundInfo", jRefundInfo);

        }
        // Buyer, delivery and payment data come from the return order, read with the same
        // OrderUtil getters the order path uses.
        JSONObject jBuyerInfo = OrderUtil.getBuyerInfo(jReturnOrder);
        String loginId = jBuyerInfo.optString("loginId");
        String buyerUserId = jBuyerInfo.optString("userId");
        if(StringUtils.isBlank(loginId)){
        	jRefundOrder.put("applyUser", buyerUserId);
        }else{
        	jRefundOrder.put("applyUser", loginId);
        }
        jRefundOrder.put("buyerUserId", buyerUserId);
        OrderUtil.setBuyerInfo(jRefundOrder, jBuyerInfo, userId);
        JSONObject jDeliveryInfo = OrderUtil.getDeliveryInfo(jReturnOrder);
        OrderUtil.setDeliveryInfo(jRefundOrder, jDeliveryInfo, userId);
        JSONObject jPayRecs = OrderUtil.getPayRecsInfo(jReturnOrder);
        OrderUtil.setPayRecsInfo(jRefundOrder, jPayRecs);
        
        // Items go through the same filtering as in the order path, but the sale total here
        // mirrors the price info's refundTotalPrice instead of totalPrice.
        JSONObject jItems = getOrderItems(jReturnOrder);
        if(jItems!=null){
        	// names() yields the item ids as a separate array, so the loop walks them by index
        	// while each jItem is changed in place inside jItems.
        	JSONArray jItemIdArray=jItems.names();
        	JSONObject jItem =null;
        	JSONObject jItemPrice=null;
        	int length = jItemIdArray.length();
        	
        	for(int i = 0; i <length; i++){
        		jItem = jItems.optJSONObject(jItemIdArray.optString(i));
        		jItemPrice = OrderItemUtil.getItemPriceInfo(jItem);
        		long supplyPrice = jItemPrice.optLong("supplyPrice");
        		jItem.put("supplyPrice", supplyPrice);
        		         
                double tempExchangedAmount = jItem.optDouble("amount");
                // supplyPrice times amount, truncated to a long; for example 350 times 3 gives
                // 1050.
                long lTotalSupplyPrice = (long) (supplyPrice*tempExchangedAmount);
                jItem.put("totalSupplyPrice", lTotalSupplyPrice);
        		
                jItemPrice.put("totalSalePayPrice", jItemPrice.optLong("refundTotalPrice"));   
                jItem.put("totalSalePayPrice", jItemPrice.optLong("refundTotalPrice"));   

        	}
        }
        jRefundOrder.put("items", jItems);
        
        //扣款明细
        JSONArray deductionInfo = jReturnOrder.optJSONArray("deductionInfo");
        if(deductionInfo != null){
            jRefundOrder.put("deductionInfo", deductionInfo);
        }
        JSONObject jConfig=new JSONObject();
        return RefundOrderAddUtil.addRefundOrder(userId,jRefundOrder,jConfig);
    }
    
    /**
     * 重置筛选出来的退款记录值
     */
    public static void resetRefundInfo(JSONArray jRefundInfo) throws Exception{
        for(int i=0;i<jRefundInfo.length();i++){
            JSONObject jRefundDetail = jRefundInfo.optJSONObject(i);
            // A record without refundInterfaceId gets an empty refundWayId and no rate.
            String mPayId = jRefundDetail.optString("refundInterfaceId");
            jRefundDetail.put("refundWayId", mPayId);
            if (mPayId.equals("payi_4")){
                jRefundDetail.put("rateOfExchange",InteractionUtils.getRateOfRmb2IntegralExchange());/*积分兑换比例*/
            }else if(mPayId.equals("payi_11")){
                jRefundDetail.put("rateOfExchange",InteractionUtils.getRateOfRmb2IntegralExchange());/*积分兑换比例*/                
            }
            jRefundDetail.put("money", PriceUtil.divide100(jRefundDetail.optLong("money")));
        }
    }
    
    /**
	 * 为没有id的退款凭证记录设置新id
	 */
	public static void setRefundInfoRecId(JSONArray jRefundInfo) throws Exception{
		if(jRefundInfo == null){
			return;
		}
        int length = jRefundInfo.length();
		for(int i =0; i < length; i++){
			JSONObject jRefundDetail = jRefundInfo.optJSONObject(i);
			String id = jRefundDetail.optString("id");
			if(StringUtils.isBlank(id)){
                id = IsoneModulesEngine.refundService.getNewRefundRecId();
				jRefundDetail.put("id", id);
			}
		}
	}
	
	/**
	 * 根据订单别名和商户id，统计已入库且未扣除的退货单赠送积分总额
	 */
	public static long getNoDeductAccount(String aliasCode,String merchantId) throws Exception{
		long totalAccount=0;
		AfterServiceSearchArgs searchArgs = new AfterServiceSearchArgs();
        
        StringBuffer sb = new StringBuffer();
        sb.append(aliasCode);
        
        searchArgs.setOrderType("returnProduct");
        searchArgs.setMerchantId(merchantId);
        searchArgs.setKeyword(sb.toString());
        searchArgs.setFromPath(0);
        // At most 10000 hits are fetched, starting from the first; any matches beyond that are not
        // counted.
        searchArgs.setFetchCount(10000);
        
        boolean reverse = true;
        SortField[] sortFields = new SortField[1];
        // Sorted on createTime as a string field with reverse set; the sort order does not affect
        // the sum.
        sortFields[0] = new SortField("createTime", SortField.Type.STRING, reverse);
        
        searchArgs.setSortFields(sortFields);
        // The search yields only ids; getListDataByIds then loads the full documents that the
        // filters below inspect.
        SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
        List<String> ids = searchResult.getLists();
        List<JSONObject> listData = IsoneOrderEngine.orderService.getListDataByIds(ids, false);
        for(JSONObject jOrder : listData){
        	// 跳过来源为售后服务的单据
        	if(jOrder.optString("afterSource").equals("afterService")){
        		continue;
        	}
        	//未入库的跳过
        	JSONObject jStoreState = jOrder.optJSONObject("states");
        	boolean isWarehousing = getIsWarehousing(jStoreState);
        	if(!isWarehousing){
        		continue;
        	}
        	
        	// Only the exact string "1" counts as deducted, so blank or "0" documents are summed;
        	// autoRollBackAccount is what sets this flag.
        	String isDeductAccount = jOrder.optString("isDeductAccount");//isDeductAccount:1/0
        	if(isDeductAccount.equals("1")){
        		continue;
        	}
        	long orderAccount = getOrderAccount(jOrder);
        	totalAccount += orderAccount;
        }
        return totalAccount;
	}
	
	/**
	 * 根据单据计算出赠送积分总额
	 */
	public static long getOrderAccount(JSONObject jOrder) throws Exception{
		long totalOrderAccount=0L;
		
		JSONObject  jItems = OrderUtil.getOrderItems(jOrder);
		String orderId = jOrder.optString("orderId");
		Iterator it =jItems.keys();
		while(it.hasNext()){
			String itemId =(String)it.next();
			
			JSONObject jItem = jItems.optJSONObject(itemId);
			// optInt returns 0 when exchangedAmount is missing, so a missing value counts as zero
			// and only an explicit negative value falls back to amount. Example: exchangedAmount 2
			// at 50 points per unit adds 100, while exchangedAmount -1 with amount 3 adds 150.
			int exchangedAmount = jItem.optInt("exchangedAmount");
			int amount =0;/*退货数量*/
			if(exchangedAmount < 0){
				amount = jItem.optInt("amount");
			}else{
				amount  = exchangedAmount;
			}
			long orderAccount = getItemAccount(itemId, orderId);
			orderAccount=orderAccount*amount;
			totalOrderAccount +=orderAccount;
		}
		return totalOrderAccount;
	}
	
	
	/**
	 * 根据商品id、订单id，取得商品的赠送积分
	 */
	public static long getItemAccount(String itemId,String orderId) throws Exception{
		long giveProductIntegral=0L;
		JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
		JSONObject  jItems = OrderUtil.getOrderItems(jOrder);
		Iterator it =jItems.keys();
		// The loop keeps scanning after a match; only the key equal to itemId sets the value.
		while(it.hasNext()&&jItems.has(itemId)){
			String newItemId =(String)it.next();
			if(!newItemId.equals(itemId)){
				continue;
			}
			JSONObject jItem = jItems.optJSONObject(itemId);
			
			JSONObject jPriceInfo = jItem.optJSONObject("priceInfo");
			giveProductIntegral = jPriceInfo.optLong("giveProductIntegral");
		}
		
		return giveProductIntegral;
	}
	
	
	/**
	 * 判断退货是否已入库
	 * warehousingState:Y,N
	 */
	public static boolean getIsWarehousing(JSONObject jStoreState){
		boolean isWarehousing = false;
		if(jStoreState == null){
			return isWarehousing;
		}
		String warehousingState = jStoreState.optString("warehousingState");
		if(warehousingState.equals(AfterSaleState.Warehousing_Y.name())){
			return Boolean.TRUE;
		}
		return isWarehousing;
	}
	
	
    /*
     * 退款单中追加扣回赠送积分的退款记录
     */
	 public static boolean autoRollBackAccount(JSONObject jRefundOrder){
		 try {
				long totalAccount = getOrderAccount(jRefundOrder);
				//判断是否是ERP商户
				String merchantId=jRefundOrder.optString("merchantId");
                // For ERP merchants the total is cut down to whole hundreds.
                boolean workWithERP = InteractionSysArgumentUtils.getWorkWithERP(merchantId);
        		//ERP商户积分取整（舍去百位以下）
        		if(workWithERP){
        			BigDecimal bTotalAccount= new BigDecimal(String.valueOf(totalAccount));
            		// Example: 12345 divided by 100 gives 123.45, longValue drops the fraction to
            		// leave 123, and multiplying back gives 12300; any total under 100 becomes 0,
            		// and the greater-than-zero check below then skips the record.
            		BigDecimal  divide100 = bTotalAccount.divide(new BigDecimal("100"), 2, BigDecimal.ROUND_HALF_UP);
            		totalAccount= new BigDecimal(String.valueOf(divide100.longValue())).multiply(new BigDecimal("100")).longValue();
        		}
				
				String  orderId = jRefundOrder.optString("orderId");
				JSONObject jOrder= IsoneOrderEngine.orderService.getOrder(orderId);
				/*订单已发放积分，且需扣回的积分大于零*/
				if(OrderSignUtil.isGiveUserIntegralOfOrder(jOrder)&&(totalAccount>0)){
					JSONArray jRefundInfo = jRefundOrder.optJSONArray("refundInfo");
					if(jRefundInfo == null){
						// A document without refundInfo gets a new array, which is then stored
						// back on it.
						jRefundInfo =new JSONArray();
					}
					JSONObject jRefund = new JSONObject();
					String id=IsoneModulesEngine.refundService.getNewRefundRecId();
					jRefund.put("id", id);
					// money and factRefundPrice both take the point total as a long.
					jRefund.put("money", totalAccount);
					jRefund.put("rateOfExchange", InteractionUtils.getRateOfRmb2IntegralExchange());
					jRefund.put("factRefundPrice", totalAccount);
					jRefund.put("refundWay", "赠送积分");
					jRefund.put("refundWayId", "payi_11");
					jRefund.put("refundInterfaceId", "payi_11");
					jRefundInfo.put(jRefund);
					
					jRefundOrder.put("refundInfo", jRefundInfo);
					// This flag is what makes getNoDeductAccount skip the document from then on.
					jRefundOrder.put("isDeductAccount", "1");
		        	
					//添加更新退款凭证关系
					RefundRecUtil.addRefundRecId2RefundDocId(id, RefundUtil.getRefundId(jRefundOrder));
					
		        	// The link for the new record is added before this update, and the document is
		        	// saved under its own id field.
		        	IsoneOrderEngine.afterService.updateRefundOrder(jRefundOrder, jRefundOrder.optString("id"));
				}
				
		 } catch (Exception e) {
				e.printStackTrace();
              return Boolean.FALSE;
		 }
       return Boolean.TRUE;
    }
	
	/**
	 * 取得处理过的商品：去掉虚拟组合商品，其余更新sku
	 */
	public static JSONObject getOrderItems(JSONObject jOrder) throws Exception{
        JSONObject jItems = OrderUtil.getOrderItems(jOrder);
        Iterator it = jItems.keys();
        while (it.hasNext()) {
            String itemId = (String) it.next();
            JSONObject jItem = jItems.optJSONObject(itemId);
            if (OrderItemUtil.checkItemIsVirtual(jItem)
                    && OrderItemUtil.getItemObjectType(jItem) == OrderItemObjectType.combine) {
                // Removing through the key iterator drops the entry from jItems while the loop
                // goes on.
                it.remove();
            }
            else{
                jItem.put("sku",OrderItemUtil.getNewestRealSkuId(jItem));/*更新为最新的真实skuId*/
            }
        }
		return jItems;
	}
	
	/**
	 * Sums the long money of each record; a null array gives 0, and a record without money adds 0.
	 */
	public static long getTotalFromRefundInfo(JSONArray jRefundInfo)
	{
	    long totalPrice = 0;
	    if (jRefundInfo == null){
	        return totalPrice;
	    }
	    for(int i = 0; i < jRefundInfo.length(); i++)
	    {
	        JSONObject jRefundDetail = jRefundInfo.optJSONObject(i);
	        long money = jRefundDetail.optLong("money");
	        totalPrice += money;
	    }

	    return totalPrice;
	}

	/**
	 * 转换退款方式id，并按兑换比例换算积分退款的金额
	 *
	 * @param isErp true(erp->mall)/false(mall->erp)
	 * @param isReturn 0: 积分换算为金额；1: 金额换算为积分
	 */
	public static JSONArray convertRefundWay(JSONArray jRefundInfo, boolean isErp,String isReturn,String merchantId) throws Exception{
		//1.convert id       2:convert rateOfExchange 3: convert money
		for(int i = 0; i < jRefundInfo.length(); i++){
			// Every record has its refundWayId mapped by convertPayInterfaceId; only payi_11
			// records also have money and factRefundPrice rescaled by rateOfExchange, and those
			// two fields are stored as doubles.
			JSONObject jInfo = jRefundInfo.optJSONObject(i);
			String refundWayId = jInfo.optString("refundWayId");
			if(refundWayId.equals("payi_11")){
				// A payi_11 record must carry a numeric rateOfExchange and money, since both are
				// parsed as BigDecimal; a blank factRefundPrice is treated as zero.
				BigDecimal bRateOfExchange = new BigDecimal(jInfo.optString("rateOfExchange"));

				String sMoney= jInfo.optString("money"); /*1.money*/
				String sFactRefundPrice=  jInfo.optString("factRefundPrice");/*2.factRefundPrice*/

				BigDecimal lMoney=null,lFactRefundPrice=null;

				BigDecimal bMoney= new BigDecimal(sMoney);
				BigDecimal bFactRefundPrice=  BigDecimal.ZERO;
				if(StringUtils.isNotBlank(sFactRefundPrice)){
					bFactRefundPrice=  new BigDecimal(sFactRefundPrice);
				}

				// isReturn is expected to be "0" or "1"; only these two branches assign lMoney and
				// lFactRefundPrice.
				if(isReturn.equals("0")){
					// Division by 100 always ends in a finite decimal, so no scale or rounding
					// mode is needed. Example at rate 0.5: money 2500 gives 25, times 0.5 gives
					// 12.5, and times 100 stores 1250.0.
					BigDecimal bInteraction =bMoney.divide(new BigDecimal("100"));
		    		BigDecimal bYuan = bInteraction.multiply(bRateOfExchange);   /*change to yuan*/
		    		
		    		lMoney =bYuan.multiply(new BigDecimal("100"));/*store in cent*/
		    		
		    		//factRefundPrice
		    		BigDecimal bInteraction2Fact =bFactRefundPrice.divide(new BigDecimal("100"));
		    		BigDecimal bYuan2Fact = bInteraction2Fact.multiply(bRateOfExchange);
		    		
			    	lFactRefundPrice=bYuan2Fact.multiply(new BigDecimal("100"));/*store in cent*/				
				}
				
				if(isReturn.equals("1")){
					BigDecimal bYuan=bMoney.divide(new BigDecimal("100"));
    					
    				// Here the rate is the divisor, rounded half-up to two decimals: money 2500
    				// gives 25, divided by 0.5 gives 50.00, and 5000.0 is stored; a rate of zero
    				// throws ArithmeticException.
    				BigDecimal bInteraction =bYuan.divide(bRateOfExchange,2,BigDecimal.ROUND_HALF_UP);/*换算为积分，取2位小数*/
    				lMoney=bInteraction.multiply(new BigDecimal("100"));
    				
    				BigDecimal bYuan4Fact =bFactRefundPrice.divide(new BigDecimal("100"));
    				BigDecimal bInteraction4Fact =bYuan4Fact.divide(bRateOfExchange,2,BigDecimal.ROUND_HALF_UP);
    				lFactRefundPrice=bInteraction4Fact.multiply(new BigDecimal("100"));

				}

				jInfo.put("money", lMoney.doubleValue());
				jInfo.put("factRefundPrice", lFactRefundPrice.doubleValue());
			}
			// The payi_11 check above tested the id before conversion; the converted id replaces
			// it only at the end of each pass.
			String erpRefundWayId = convertPayInterfaceId(refundWayId, isErp,merchantId);
			jInfo.put("refundWayId", erpRefundWayId);
		}

		return jRefundInfo;
	}

    /**
     * For each record, a non-blank fMoney or fFactRefundPrice string replaces money or
     * factRefundPrice directly; otherwise the long value is converted with PriceUtil.divide100. A
     * null array is returned as null.
     */
    public static JSONArray convertRefundMoney(JSONArray jRefundInfo) throws Exception {

        if(jRefundInfo!=null){
            for(int i=0; i<jRefundInfo.length(); i++){
                JSONObject jRefund = jRefundInfo.optJSONObject(i);
                String fMoney = jRefund.optString("fMoney");
                String fFactRefundPrice = jRefund.optString("fFactRefundPrice");
                if(StringUtils.isNotBlank(fMoney)){
                    jRefund.put("money", fMoney);
                }else{
                    long money = jRefund.optLong("money");
                    jRefund.put("money",PriceUtil.divide100(money));
                }
                if(StringUtils.isNotBlank(fFactRefundPrice)){
                    jRefund.put("factRefundPrice", fFactRefundPrice);
                }else{
                    long money = jRefund.optLong("factRefundPrice");
                    jRefund.put("factRefundPrice", PriceUtil.divide100(money));
                }

            }
        }
        return jRefundInfo;
    }

    /**
	 * 在商城与ERP的支付方式id之间转换
	 *
	 * @param fromERP 为true表示payInterfaceId来自ERP；false: mall->ERP
	 */
	public static String convertPayInterfaceId(String payInterfaceId, boolean fromERP,String merchantId) {
		// fromERP picks the direction: true maps an ERP id to the mall id, false maps the reverse,
		// both through InteractionHelper.
		if (fromERP) {
			return InteractionHelper.changeERP2EMallByPayInterfaceId(payInterfaceId, merchantId);
		} else {
			return InteractionHelper.changeEMall2ERPByPayInterfaceId(payInterfaceId, merchantId);
		}
	}

    /**
	 * 取isTrue
	 */
	public static boolean getIsTrue(String merchantId, String columnId, String val) {
		// Defaults to true when the setting is blank; otherwise Boolean.parseBoolean decides, so
		// only "true" in any letter case gives true, and a value such as "yes" gives false.
		boolean isTrue=Boolean.TRUE;
		String strErp =SysArgumentUtil.getSysArgumentStringValue(merchantId, columnId, val);
		if(StringUtils.isNotBlank(strErp)){
			isTrue= Boolean.parseBoolean(strErp);
		}
		return isTrue;
	}

	/**
	 * 取整数参数，默认15
	 */
	public static int getIsInteger(String merchantId, String columnId, String val) {
		// Defaults to 15 when the setting is blank; a non-blank value must be a plain integer,
		// because Integer.parseInt throws NumberFormatException on anything else, such as "15.0".
		int isInteger = 15;
		String strInt =SysArgumentUtil.getSysArgumentStringValue(merchantId, columnId, val);
		if(StringUtils.isNotBlank(strInt)){
			isInteger= Integer.parseInt(strInt);
		}
		return isInteger;

	}

    /**
     * 对未完成的退款记录，退还积分、购物券和预存款
     */
	    public static JSONObject refundAccountAndCoupons(JSONObject jRefundOrder,boolean isLocalHost) throws Exception {
        // Sends unfinished refund records to the points, coupon and prepaid-balance services and
        // writes each outcome onto the matching record; the result carries one flag per group plus
        // a combined message.
        JSONObject jResult = new JSONObject();
        /*将退款记录分为积分、购物券、预存款三类，分别传入接口*/
        StringBuffer sb = new StringBuffer();
        String id= jRefundOrder.optString("id");

        JSONArray jRefundInfo = RefundOrderValueUtil.getRefundInfo(jRefundOrder);
        JSONObject jBuyerInfo = RefundOrderValueUtil.getBuyerInfo(jRefundOrder);
   	    String loginId = jBuyerInfo.optString("loginId");                /*登陆用户id*/
	    String isUserId = jBuyerInfo.optString("userId");
        String merchantId = jRefundOrder.optString("merchantId");
        JSONArray jIntegralArr = new JSONArray();  /*需要退还的积分    */
        JSONArray jCouponArr = new JSONArray();    /*需要退还的购物券   */
        JSONArray jEWalletArr = new JSONArray();   /*需要退还的预存款*/

        for(int i=0; i<jRefundInfo.length();i++){
            JSONObject jRefundDetail = jRefundInfo.optJSONObject(i);
            String  refundRecId = jRefundDetail.optString("id");
            String refundWayId = jRefundDetail.optString("refundWayId");
            String  state = jRefundDetail.optString("state");
            long amount = jRefundDetail.optLong("factRefundPrice");
            // Records already in state "1" are skipped, so a rerun does not send them again.
            if (!"1".equals(state)) {
                JSONObject jObj = new JSONObject();
                // payi_2 records go to the coupon call, with the coupon number read from
                // bankAccount.
                if (refundWayId.equals("payi_2")) {
                    String couponNo = jRefundDetail.optString("bankAccount");
                    jObj.put("couponNo",couponNo);
                    jObj.put("loginId",loginId);
                    jObj.put("buyerUserId",isUserId);
                    jObj.put("refundItemId",refundRecId);
                    jObj.put("docId",id);
                    jCouponArr.put(jObj);
                } else if (refundWayId.equals("payi_11")) {
                    // payi_11 sends the amount negated and payi_4 sends it positive, both in the
                    // same integral batch; for example factRefundPrice 300 goes as -300 for
                    // payi_11 and as 300 for payi_4. Other refundWayId values are not sent
                    // anywhere.
                    jObj.put("integral",-amount);
                    jObj.put("loginId",loginId);
                    jObj.put("buyerUserId",isUserId);
                    jObj.put("refundItemId",refundRecId);
                    jObj.put("docId",id);
                    jIntegralArr.put(jObj);
                } else if (refundWayId.equals("payi_4")) {
                    jObj.put("integral",amount);
                    jObj.put("loginId",loginId);
                    jObj.put("buyerUserId",isUserId);
                    jObj.put("refundItemId",refundRecId);
                    jObj.put("docId",id);
                    jIntegralArr.put(jObj);
                } else if (refundWayId.equals("payi_5")) {    /*预存款*/
                    jObj.put("eWallet",amount);
                    jObj.put("loginId",loginId);
                    jObj.put("buyerUserId",isUserId);
                    jObj.put("refundItemId",refundRecId);
                    jObj.put("docId",id);
                    jEWalletArr.put(jObj);
                }
            }
        }
        /*积分*/
        boolean isIntegralOk =true;
        // currentTime is taken once per service response, so every record updated from the same
        // response shares one refundOrderTime.
        long currentTime = 0L;
        try{
            // Each group is called only when it has entries; an empty group keeps its flag true.
            if( jIntegralArr != null && jIntegralArr.length() != 0) {
                JSONObject jIntegralBack = IsoneInteractionEngine.interactionService.returnIntegral(merchantId,jIntegralArr,isLocalHost);/*含错误信息*/
                // The group flag comes from the response's overall success, separately from the
                // per-record success values handled below.
                isIntegralOk = jIntegralBack.optBoolean("success");
                JSONArray jIntegralBackArr = jIntegralBack.optJSONArray("result");
                currentTime = System.currentTimeMillis();
                for(int i =0; i < jIntegralBackArr.length(); i++) {
                    JSONObject jBack = jIntegralBackArr.optJSONObject(i);
                    boolean success = jBack.optBoolean("success");
                    String description = jBack.optString("error");
                    String refundItemId = jBack.optString("refundItemId");
                    // Results are matched to records by comparing refundItemId with each record's
                    // id; a success sets state "1" so later runs skip the record, while a failure
                    // leaves the state unchanged and appends the error to the message.
                    for(int j = 0; j < jRefundInfo.length(); j++) {
                        JSONObject jDetail = jRefundInfo.optJSONObject(j);
                        if(refundItemId.equals(jDetail.optString("id"))) {
                            if(!success) {
                                jDetail.put("refundDescription", description);
                                sb.append("退积分失败：" + description + "<br>");
                            } else {
                                jDetail.put("state", "1");
                                jDetail.put("refundOrderTime", currentTime);
                                jDetail.put("refundDescription", description);
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            // An exception, including one from a response with no result array, marks only this
            // group as failed; the coupon and prepaid steps still run.
            isIntegralOk =Boolean.FALSE;
            sb.append("退积分出现异常<br>");
        }

        boolean isCouponOk=true;
        try{
            /*购物券*/
            if( jCouponArr != null && jCouponArr.length() != 0) {
                // Same matching and state rules as the integral step.
                JSONObject jCouponBack = IsoneInteractionEngine.interactionService.returnCoupon(merchantId, jCouponArr,isLocalHost);
                isCouponOk = jCouponBack.optBoolean("success");
                JSONArray jCouponBackArr = jCouponBack.optJSONArray("result");
                currentTime = System.currentTimeMillis();
                for(int i = 0; i < jCouponBackArr.length(); i++) {
                    JSONObject jBack = jCouponBackArr.optJSONObject(i);
                    boolean success = jBack.optBoolean("success");
                    String description = jBack.optString("error");
                    String refundItemId = jBack.optString("refundItemId");
                    for(int j = 0; j < jRefundInfo.length(); j++) {
                        JSONObject jDetail = jRefundInfo.optJSONObject(j);
                        if(refundItemId.equals(jDetail.optString("id"))){
                            if(!success) {
                                jDetail.put("refundDescription", description);
                                sb.append("退购物券失败："+description+"<br>");
                            }else{
                                jDetail.put("state", "1");
                                jDetail.put("refundOrderTime", currentTime);
                                jDetail.put("refundDescription", description);
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            isCouponOk =Boolean.FALSE;
            sb.append("退购物券操作出现异常<br>");
        }
        /*预存款*/
        boolean isEWalletOk = true;
        try{
            if(jEWalletArr != null && jEWalletArr.length() != 0) {
                // Same matching and state rules as the integral step.
                JSONObject jEWalletBack = IsoneInteractionEngine.interactionService.returnEWallet(merchantId, jEWalletArr,isLocalHost);
                isEWalletOk = jEWalletBack.optBoolean("success");
                JSONArray jEWalletBackArr = jEWalletBack.optJSONArray("result");
                currentTime = System.currentTimeMillis();
                for(int i = 0; i < jEWalletBackArr.length(); i++) {
                    JSONObject jBack = jEWalletBackArr.optJSONObject(i);
                    boolean success = jBack.optBoolean("success");
                    String description = jBack.optString("error");
                    String refundItemId = jBack.optString("refundItemId");
                    for(int j = 0; j < jRefundInfo.length(); j++) {
                        JSONObject jDetail = jRefundInfo.optJSONObject(j);
                        if(refundItemId.equals(jDetail.optString("id"))) {
                            if(!success) {
                                jDetail.put("refundDescription", description);
                                sb.append("退预存款失败："+description+"<br>");
                            }else{
                                jDetail.put("state", "1");
                                jDetail.put("refundOrderTime", currentTime);
                                jDetail.put("refundDescription", description);
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            isEWalletOk =Boolean.FALSE;
            sb.append("退预存款操作出现异常");
        }
        // The success text is added only when all three groups report success; failure texts are
        // separated by <br>.
        if(isIntegralOk&&isCouponOk&&isEWalletOk)sb.append("退款成功");

        jResult.put("isIntegralOk",isIntegralOk);
        jResult.put("isCouponOk",isCouponOk);
        jResult.put("isEWalletOk",isEWalletOk);
        jResult.put("msg",sb.toString());
        return jResult;
    }

    /**
     * 添加/编辑 退款凭证与退款单的关系
     */
    public static void addRefundRec2RefundKey(JSONObject jRefundDoc) throws Exception {
        // A null document is ignored; otherwise every record is linked to the document's refund
        // id, and a record with a blank id first gets a new id written into it.
        if (jRefundDoc == null) return;
        JSONArray refundInfo = RefundUtil.getRefundInfo(jRefundDoc);
        for (int i = 0; i < refundInfo.length(); i++) {
            JSONObject jRefundRec = refundInfo.optJSONObject(i);/*退款凭证*/
            String refundRecId = jRefundRec.optString("id");
            if (StringUtils.isBlank(refundRecId)) {
                refundRecId = IsoneModulesEngine.refundService.getNewRefundRecId();
                jRefundRec.put("id", refundRecId);
            }
            RefundRecUtil.addRefundRecId2RefundDocId(refundRecId,RefundUtil.getRefundId(jRefundDoc));
        }
    }


    public static void deleteRefundRec2RefundKey(JSONObject jRefundDoc) throws Exception {
        // A null document is ignored; records with a blank id are skipped, and the others have
        // their link removed by record id alone.
        if (jRefundDoc == null ) return;
        JSONArray refundInfo = RefundUtil.getRefundInfo(jRefundDoc);
        for (int i = 0; i < refundInfo.length(); i++) {
            JSONObject jRefundRec = refundInfo.optJSONObject(i);/*退款凭证*/
            String refundRecId = jRefundRec.optString("id");
            if (StringUtils.isBlank(refundRecId)) {
                continue;
            }
            RefundRecUtil.deleteRefundRecId2RefundDocId(refundRecId);
        }
    }
}
