/*
 * Decides whether an order may still get after-sales service, and tracks how much of each package
 * item has already been exchanged. It also maps sales-order status to display states and releases
 * or returns stock for exchanges and returns. It collects an order's refund and after-sales
 * documents from the order's reference info (or from a full-text search) and checks them. The
 * checks cover whether all documents share one state, the latest refund time, and whether a
 * bank-card refund exists. The exchange window comes from system arguments in days and is turned
 * into hours through addHour. Per-item exchange counts live in the after-service object store,
 * keyed "packId_productId".
 */
package net.taltevan.isone.modules.order.afterservice;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.orderrefund.RefundSearchArgs;
import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.interaction.service.InteractionSysArgumentUtils;
import net.taltevan.isone.modules.order.Helper;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderRefInfoHelper;
import net.taltevan.isone.modules.order.OrderRefInfoUtils;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.PackOrderUtil;
import net.taltevan.isone.modules.order.afterservice.bean.AfterSaleState;
import net.taltevan.isone.modules.order.afterservice.tools.CommonValueUtil;
import net.taltevan.isone.modules.order.bean.RefOrderType;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderValueUtil;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SalesOrderUtil {   
     /**
      * Returns true when at least one signed package is still inside its window and holds an item
      * whose amount exceeds its exchanged count. With no packages it falls back to the order's
      * creation time plus the engine's execAfterSales verdict. The loop does not stop at the first
      * hit, so every signed package is still visited.
      */
     public static boolean isApplySales(JSONObject jOrder) throws Exception {
			boolean isOk = Boolean.FALSE;         								// 定义“申请售后标志”     		    
			// The system argument is in days and addHour takes hours; with the default of 15 days
			// this gives 360 hours.
			int barterTime = getApplyBarterTime() * 24;								// 货品默认可申请售后时间 
			JSONArray jPackOrder = PackOrderUtil.getPackOrderListByOrder(jOrder);   // 获取包裹单列表
			int len = jPackOrder.length();	
			/**
			 * 	到货时间 + 售后申请时间 >= 系统当前时间 说明：能够申请换货或者退货 ； 
			 * 否则：到货时间 + 售后申请时间 < 系统当前时间 说明：无资格申请换货或者退货。
			 **/			
			if (len != 0) {
				for (int i = 0; i < len; i++) {
					JSONObject jObj = jPackOrder.optJSONObject(i);			
					// Unsigned packages are skipped entirely; only a signed package's completeTime
					// starts its window.
					boolean isPackOrderSign = PackOrderUtil.isPackOrderSigned(jObj);
	                if (isPackOrderSign) {
						String packId = jObj.optString("id");
				        long finishTime = jObj.optLong("completeTime");						
						Timestamp execTime = addHour(new Timestamp(finishTime), barterTime);
						long endTime = execTime.getTime();
						long currTime = System.currentTimeMillis();
						
						// Inclusive bound: a package completed exactly 360 hours before now still
						// qualifies under the default window.
						if(endTime >= currTime){
							JSONArray jItems = OrderUtil.getItems(jObj);
		                    for(int j = 0 ; j < jItems.length() ; j ++){
		                    	JSONObject jItem = jItems.optJSONObject(j);
		                    	if(jItem != null){
		                    		String productId = jItem.optString("productId");
		                    		int amount = jItem.optInt("amount");									
									// Looks up the store entry "packId_productId"; an item with
									// amount 3 and 2 already exchanged still leaves 1 unit, so the
									// order qualifies.
									int exchanged = getPackItemExchanged(packId,productId);									
									if (amount > exchanged) {
										isOk = Boolean.TRUE;
									}
		                    	}
		                    }						
						}						
					} 									  
				}		
			} else {				
				// Called before the time check, so it runs even when the window has already
				// passed; both conditions must hold for true.
				boolean isExec = IsoneOrderEngine.afterService.execAfterSales(jOrder);				
				/*取得订单创建时间*/
				long createTime = jOrder.optLong("createTime");
				Timestamp execTime = addHour(new Timestamp(createTime), barterTime);
				long endTime = execTime.getTime();
				long currTime = System.currentTimeMillis();
				
				if(endTime >= currTime && isExec){
					isOk = Boolean.TRUE;
				}				
			}						                
			
			return isOk;
		}
     
 	/*
 	 * 在给定时间上增加若干小时
 	 * Timestamp time 日期对象，int hourAmount 小时数
 	 * 
 	 * */
 	public static Timestamp addHour(Timestamp time, int hourAmount) throws Exception{		
 		// Zero or negative hours return the very same Timestamp instance unchanged, not a copy.
 		if(hourAmount > 0){
 			Calendar cl = Calendar.getInstance(); 
 			// Converts the timestamp to DateUtil's long-date text and parses it back with pattern
 			// "yyyy-MM-dd HH:mm:ss" before adding. The result therefore carries only what that
 			// text form keeps.
 			Date date = DateUtil.getDateFormatByString(DateUtil.getLongDate(time),"yyyy-MM-dd HH:mm:ss");    		
 			cl.setTime(date);
 			// For add, Calendar.HOUR moves the instant by whole hours just as HOUR_OF_DAY would;
 			// 360 moves it forward fifteen days.
 			cl.add(Calendar.HOUR, hourAmount);
 			return new Timestamp(cl.getTimeInMillis());    		
 		}
 		return time;
 	}
    
 	/**
 	 * Reads how many units of a product in a package were already exchanged; a blank or missing
 	 * store entry yields 0.
 	 */
 	public static int getPackItemExchanged(String packId, String productId) throws Exception {
		int exchangedAmount = 0;	
		StringBuffer sb = new StringBuffer();
		sb.append(packId);
		sb.append("_");
		sb.append(productId); 
		// The stored content is itself a JSON object whose single key repeats the store key. For
		// pack "p1" and product "g9" the key is "p1_g9" and the content looks like {"p1_g9":2}.
		String strExchange = IsoneOrderEngine.afterService.getPigeon().getFlexObjectFactory().getContent(sb.toString());
		if(StringUtils.isNotBlank(strExchange)) {
			JSONObject jExchange = new JSONObject(strExchange);
			// optInt returns 0 when the key is absent or not numeric, so a malformed entry counts
			// as nothing exchanged.
			exchangedAmount = jExchange.optInt(sb.toString());
		} 

		return exchangedAmount;
	}
 	
 	/**
	 * key:包裹单Id_商品Id
	 * @param packId
	 * @param productId
	 * @param amount
	 * @throws Exception
	 */
	public static void setPackItemExchanged(String packId, String productId, int amount) throws Exception {
		// Builds a one-entry object in the same shape getPackItemExchanged reads back.
		JSONObject jExchange = new JSONObject();
		
		// A zero or negative amount writes nothing, so an existing stored count is left as it was.
		if(amount > 0) {
			StringBuffer sb = new StringBuffer();
			sb.append(packId);
			sb.append("_");
			sb.append(productId);
			
			jExchange.put(sb.toString(), amount);
			IsoneOrderEngine.afterService.getPigeon().getFlexObjectFactory().saveContent(sb.toString(), jExchange.toString());
		}
	}
	
    /**
	 * 获取允许申请售后的包裹单的时间维度
	 * 
	 * @return int
	 */
	public static int getApplyReturnTime() {
		// Reads the return window in days from the head merchant's after-service system arguments.
		String strTime = SysArgumentUtil.getSysArgumentStringValue("head_merchant", "col_sysargument_afterservice",
		                                                           "applyReturnTime");

		if (StringUtils.isNotBlank(strTime)) {
			// A non-blank value that is not an integer makes parseInt throw NumberFormatException
			// to the caller.
			int time = Integer.parseInt(strTime); // 允许申请售后的时间维度
			return time;
		}

		return 7; // 默认是一星期之内可以申请售后
	}

	/**
	 * 获取允许换货的包裹单的时间维度
	 * 
	 * @return int
	 */
	public static int getApplyBarterTime() {
		// Same lookup as getApplyReturnTime but for the exchange window. isApplySales multiplies
		// this value by 24.
		String strTime = SysArgumentUtil.getSysArgumentStringValue("head_merchant", "col_sysargument_afterservice",
		                                                           "applyBarterTime");

		if (StringUtils.isNotBlank(strTime)) {
			// Non-numeric text throws NumberFormatException here as well, which then surfaces out
			// of isApplySales.
			int time = Integer.parseInt(strTime); // 允许申请换货的时间维度
			return time;
		}

		return 15; // 默认是15天之内可以申请换货
	}
	
	/*
	 * 获取退货单在订单详情页的退货记录
	 * @param jOrder 订单
	 * @return JSONArray
	 */
	public static JSONArray getSalesOrderStates(JSONObject jOrder) throws Exception {
		// The result holds at most one state entry.
		JSONArray jArray = new JSONArray();   
		 
		JSONObject stateValueInfo = new JSONObject();
		// A missing status object is treated as a refusal further down, not as an empty history.
		JSONObject jSalesOrderStatus = jOrder.optJSONObject("salesOrderStatus"); // 获取换货状态	
		
		if(jSalesOrderStatus != null){
		   String salesOrderStatus = jSalesOrderStatus.optString("salesOrderStatus");		   		   
		   // optString never returns null, so equals is only given strings; codes other than "4",
		   // "3" or "0" leave the array empty.
		   if(salesOrderStatus.equals("4")){
			   stateValueInfo.put("stateType", "processState");
			   stateValueInfo.put("name", "已完成");
			   jArray.put(stateValueInfo);
		   }else if(salesOrderStatus.equals("3")){
			   stateValueInfo.put("stateType", "processState");
			   stateValueInfo.put("name", "处理中");
			   jArray.put(stateValueInfo);
		   }else if(salesOrderStatus.equals("0")){
			   stateValueInfo.put("stateType", "processState");
			   stateValueInfo.put("name", "待处理");
			   jArray.put(stateValueInfo);
		   }
		}else{
			// Reached only when the order has no salesOrderStatus object at all.
			stateValueInfo.put("stateType", "processState");
			stateValueInfo.put("name", "不同意");
			jArray.put(stateValueInfo);
		}
		
		return jArray;		
	}
	
	/**
	  * 获得 换货新增的商品记录
	  * @param jSalesOrder
	  * @return JSONArray
	  *  
	  */
	public static JSONArray getNewItems(JSONObject jSalesOrder) {
		// Returns null both for a null order and for an order without a "newItems" array, so
		// callers must check for null.
		if(jSalesOrder == null){
			return null;
		}
		 
		return jSalesOrder.optJSONArray("newItems");
	}

	/**
	 * 设置 换货单获得的商品记录
	 * @param jSalesOrder
	 * @param jNewItems 
	 * @return void
	 * @throws Exception
	 *  
	 */
	public static void setNewItems(JSONObject jSalesOrder, JSONArray jNewItems) throws Exception {
		// Either argument being null makes this a silent no-op; an existing "newItems" value is
		// then kept.
		if(jSalesOrder == null){
			return;
		}
		
		if(jNewItems == null){
			return;
		}
		
		jSalesOrder.put("newItems", jNewItems);
		
	}
	
	/**
	  * 调用出库接口(换货出库)
	  * @param jSalesOrder 换货单据
	  * @param orderType 类型
	  * @param jOrderInfo 订单信息
	  * @return boolean 
	  * @throws Exception 
	  */
	public static boolean releaseSku(JSONObject jSalesOrder,String orderType,JSONObject jOrderInfo) throws Exception{
		// Stays false unless the exchange branch runs and the interaction service reports success.
		boolean isOk = false;
		JSONObject jBuySkuInfo = null;
		String examineAndVerify = "";
		
		if(jOrderInfo == null){
			return false;
		}
		
		JSONObject jExamineAndVerify = jOrderInfo.optJSONObject("examineAndVerify");		
		// Without an examineAndVerify object the value stays "", which never equals "1", so
		// nothing is released.
		if(jExamineAndVerify != null){
		 	examineAndVerify = jExamineAndVerify.optString("value");
		}		
		
		// Only an approved exchange ("barterProduct" with value "1") releases stock; returns and
		// unapproved exchanges return false without side effects.
		if(orderType.equals("barterProduct") && examineAndVerify.equals("1")){//要在换货审核之后才可以释放sku
			//申请换货,审核通过,释放sku
			 String aliasCode = jSalesOrder.optString("aliasCode");			 
			 String mid = jSalesOrder.optString("merchantId"); //商家ID
			
			JSONArray jNewItems = getNewItems(jSalesOrder);			
			JSONArray opLedger = new JSONArray();			
			
			/**
			 * 判断此商家是否与ERP对接   
			 */
			boolean workWithERP = InteractionSysArgumentUtils.getWorkWithERP(mid);
			
			//for循环获取itemId,productId,SkuId
			for(int i = 0; i < jNewItems.length(); i++){
				JSONObject item = jNewItems.optJSONObject(i);
				
				// amount is read as text and parsed, so a missing or non-numeric amount throws and
				// aborts the whole release before any call is made.
				int amount = Integer.parseInt(item.optString("amount"));// 数量
				jBuySkuInfo = new JSONObject();// sku类对象
				// Non-ERP merchants also identify the order item, product and internal sku id so
				// the local ledger can match the line.
				if(!workWithERP) //对于非erp商家，标识订单项
				{
					jBuySkuInfo.put("itemId", OrderItemUtil.getOrderItemId(item));
					jBuySkuInfo.put("productId", OrderItemUtil.getProductId(item));
					jBuySkuInfo.put("sId", OrderItemUtil.getSkuId(item));
				}
				jBuySkuInfo.put("skuId", item.optString("sku"));// 商品SkuId
				jBuySkuInfo.put("quantity", amount);
				
				// 使用默认仓库
				jBuySkuInfo.put("whId", "c_warehouse_root");
				
				opLedger.put(jBuySkuInfo);
			}
			
			// All items are sent in one call. The result is whatever the interaction service
			// returns for the whole batch.
			isOk =
			   IsoneInteractionEngine.interactionService.releaseDocLedger(opLedger,
			                                                              aliasCode,mid,jSalesOrder);
		}
		
		return isOk;
	}
	
	/*退货(释放SKU)*/
	public static boolean returnSku(JSONObject jReturnOrder) {
		
		// A null or empty return order gives false before any stock is touched.
		if(jReturnOrder == null || jReturnOrder.length() < 1){
			return false;
		}
		
		JSONObject items = jReturnOrder.optJSONObject("items");
		// items is a JSON object keyed by item id, not an array, so its keys are walked.
		Iterator it = items.keys();
		
		while(it.hasNext()){
			
			String itemId = (String) it.next();
			
			JSONObject item = items.optJSONObject(itemId);
			String skuId = item.optString("skuId");
			String productId = item.optString("productId");
			
			// The quantity put back is the item's exchangedAmount, which defaults to 0 when
			// absent.
			int amount = item.optInt("exchangedAmount");			
			
			try {
				// Stock is updated one item at a time. The first failure returns false, and
				// updates already made for earlier items are not undone here.
				IsoneModulesEngine.pskuService.updateProductLocalLedger(productId, skuId, amount);
			} catch (Exception e) {
				System.out.println("售后申请单回退商品库存失败!");
				e.printStackTrace();
				return false;
			}
		}
		
		return true;
	}

	

    /**
     * 判断订单中，所有的退货单/退款中状态 是否为已退款
     * 如果没有，则直接返回 false
     * 这种情况下不允许关闭订单加积分
     * @param orderAliasCode
     * @param refundTypes
     * @param checkState
     * @return
     * @throws Exception
     */
	public static boolean checkAllRefundDocSameStateForSalesOrder(String orderAliasCode,String refundTypes , AfterSaleState checkState) throws Exception {
		// Loads the order's refund documents by alias code, then applies the list check below.
		List<JSONObject> listData =  getAllRefundDocSameStateForSalesOrder(orderAliasCode,refundTypes);
		return  checkAllRefundDocSameStateForSalesOrder(listData,checkState);
	}
	
	
	/**
	 * 查询出所有的 该订单的 退货退款
	 * 获得并返回状态为checkState的记录中最晚的退款时间
	 * 如果没有则返回0;
	 * 
	 * @param listData
	 * @param checkState
	 * @return
	 * @throws Exception
	 */
	public static  long getLastRefundTimeByAllRefundDocList(List<JSONObject> listData , String checkState) throws Exception {
		// Scans the refund documents and keeps the largest refundTime among those whose
		// refundStatus equals checkState.
		String refundState = null;
		long lastRefundModifyTime = 0;
		long refundModifyTime = 0;
		
		for(JSONObject jRefund : listData) {
			if(jRefund == null) {
				continue;
			} 
			
			refundState = jRefund.optString("refundStatus");
			// Blank status and "-1" are skipped before comparison, so checkState "-1" can never
			// match.
			if(StringUtils.isBlank(refundState) || refundState.equals("-1")) {
				continue;
			}
			if(refundState.equals(checkState)) {
				refundModifyTime = jRefund.optLong("refundTime");
			}
			// refundModifyTime is not reset per document, but it only ever holds a value already
			// compared. The maximum is unaffected: times 100 then 300 in matching documents give
			// 300; none matching gives 0.
			if(refundModifyTime > lastRefundModifyTime) {
				lastRefundModifyTime = refundModifyTime;
			}
		}
		
		return lastRefundModifyTime;
	}
	
	/**
	 * 判断订单中，所有的退货单/退款中状态 是否为已退款
     * 如果没有，则直接返回 false
     * 这种情况下不允许关闭订单加积分
	 * @param listData 
	 * @param checkState
	 * @return
	 * @throws Exception
	 */
	public static  boolean checkAllRefundDocSameStateForSalesOrder(List<JSONObject> listData , AfterSaleState checkState) throws Exception {
		// Returns true only when every non-null document is either Refund_3 or equal to
		// checkState. An empty list or a list of nulls also gives true.
		for(JSONObject jRefund : listData) {
			if(jRefund == null) {
				continue;
			} 
			
			AfterSaleState refundState = RefundOrderValueUtil.getRefundState(jRefund);
			if(refundState == null) {
				// A document whose refund state cannot be read makes the whole check fail.
				return Boolean.FALSE;
			}
			
			// Refund_3 documents neither pass nor fail the check. For example, [checkState,
			// Refund_3] still returns true.
			if(refundState.equals(AfterSaleState.Refund_3)){ //跳过 “人工标示”
				continue;
			}
			
			
			if(!refundState.equals(checkState)) {
				return Boolean.FALSE;
			}
		}
		
		return  Boolean.TRUE;
	}
	
	
	
	/**
	 * Finds refund documents through the full-text index instead of the order's reference info.
	 */
	public static List<JSONObject> getAllRefundDocSameStateForSalesOrderBySearch(String orderAliasCode,String refundTypes) throws Exception{
		List<String> refundTypeList = null;
		
		// Blank types default to the three refund kinds "change", "cancel" and "reason"; otherwise
		// the comma-separated list is used.
		if(StringUtils.isBlank(refundTypes)) {
			refundTypeList = new Vector<String>();
			refundTypeList.add("change");
			refundTypeList.add("cancel");
			refundTypeList.add("reason");
		} else {
			refundTypeList = Helper.changeArrToCollection(Helper.getCommaCompose(refundTypes));
		}

		RefundSearchArgs searchArgs = new RefundSearchArgs();
		searchArgs.setOrderAliasCode(orderAliasCode);
		searchArgs.setRefundTypeList(refundTypeList);
		searchArgs.setFetchCount(100);
		searchArgs.setFromPath(0);
		SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
		int rowCount = searchResult.getTotal();
		List<String> ids = searchResult.getLists();
		// The first query fetches at most 100 ids. If the index reports, say, 250 hits, the query
		// is run again from 0 with fetch count 250 so all ids are loaded.
		if (rowCount > 100) {
			searchArgs.setFetchCount(rowCount);
			searchArgs.setFromPath(0);
			searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
			rowCount = searchResult.getTotal();
			ids = searchResult.getLists();
		}
		
		// Ids are loaded through the refund service, the same loader the reference-info path uses.
		List<JSONObject> listData = IsoneModulesEngine.refundService.getListDataByIds(ids, false);
		
		return listData;
	}
	
	
	/*
     * 按订单号查询订单，获得该订单下的所有退货退款单
     */
    public static List<JSONObject> getAllRefundDocSameStateForSalesOrder(String orderAliasCode,String refundTypes) throws Exception {
    	// Resolves the alias code to an order first; an order that is not found yields an empty
    	// list through the overload below.
    	return getAllRefundDocSameStateForSalesOrder(IsoneOrderEngine.orderService.getOrderByAliasCode(orderAliasCode),refundTypes);
    }

    /**
     * 根据退货/退款类型获得该订单下的 所有退货退款单
     * 
     * @return
     * @throws Exception
     */
    public static List<JSONObject> getAllRefundDocSameStateForSalesOrder(JSONObject jOrder, String refundTypes) throws Exception {

    	// A null order yields an empty, mutable list rather than null.
    	if (jOrder == null) {
    		return new Vector<JSONObject>();
    	}

    	List<String> refundTypeList = null;

    	// Same default of "change", "cancel" and "reason" as the search-based variant.
    	if (StringUtils.isBlank(refundTypes)) {
    		refundTypeList = new Vector<String>();
    		refundTypeList.add("change");
    		refundTypeList.add("cancel");
    		refundTypeList.add("reason");
    	} else {
    		refundTypeList = Helper.changeArrToCollection(Helper.getCommaCompose(refundTypes));
    	}

    	List<RefOrderType> refOrderTypeList = new Vector<RefOrderType>();

    	for (String refundedTypeStr : refundTypeList) {
    		// Each refund type name is mapped to the reference-info category whose enum name is
    		// the key in the order's reference data.
    		refOrderTypeList.add(OrderRefInfoHelper.changeRefundedType2refOrderType(refundedTypeStr));
    	}

    	JSONObject jOrderRefInfo = OrderRefInfoUtils.getOrderRefInfo(jOrder);

    	List<String> refundedIdList = new Vector<String>();

    	JSONArray jOrderRefArray = null;
    	JSONObject jOneOrderRef = null;
    	String refId = null;
    	for (RefOrderType refOrderType : refOrderTypeList) {
    		// Categories absent from the order's reference info are skipped.
    		jOrderRefArray = jOrderRefInfo.optJSONArray(refOrderType.name());
    		if (jOrderRefArray == null || jOrderRefArray.length() == 0) {
    			continue;
    		}

    		int orderRefLength = jOrderRefArray.length();
    		for (int i = 0; i < orderRefLength; i++) {
    			jOneOrderRef = jOrderRefArray.optJSONObject(i);
    			if (jOneOrderRef == null || jOneOrderRef.length() == 0) {
    				continue;
    			}
    			// Ids are gathered in type-list order, then array order. Nothing removes
    			// duplicates if the same id appears under two categories.
    			refId = OrderRefInfoUtils.getOrderRefIdKey(jOneOrderRef);
    			if (StringUtils.isNotBlank(refId)) {
    				refundedIdList.add(refId);
    			}
    		}
    	}

    	return IsoneModulesEngine.refundService.getListDataByIds(refundedIdList, false);
    }
      
    /**
     * 判断一个订单的所有退货退款单，是否存在已完成退款中含有 给定的卡号,这里都是刷卡而类型
     * 注意：此方法只适用于退款单
     * @param merId 商家id
     * @param orderAliasCode 订单号
     * @param refundType 退货类型（退款）
     * @param cardId 当前刷卡记录中保存的银行卡末尾四位
     * @return boolean 是否存在
     */
    public static boolean checkAllRefundInfoIsExistCardPay(String merId, String orderAliasCode, String refundType, String cardId) {
        // Any exception, including lookup failures, is printed and turns into false.
        try {
            List<JSONObject> refundInfoList = getAllRefundDocSameStateForSalesOrder(orderAliasCode, refundType);// 获取所有的退货退款单
            int length = 0;
            String card_Id = "";
            
            boolean isErp = InteractionSysArgumentUtils.getWorkWithERP(merId);
            
            for (JSONObject jRefundDoc : refundInfoList) {
            	AfterSaleState approveState = RefundOrderValueUtil.getApproveState(jRefundDoc);// 此订单的审核状态
            	// Documents in approve state state_2 are ignored, and so are Refund_3 refund
            	// states below.
            	if(approveState.equals(AfterSaleState.state_2)) {// 跳过审核状态为state_2的
            		continue;
            	}
            	
            	AfterSaleState refundState = RefundOrderValueUtil.getRefundState(jRefundDoc);
            	if(refundState.equals(AfterSaleState.Refund_3)) {//人工标示
            		continue;
            	}
            	
            	JSONArray jRefundInfoArray = jRefundDoc.optJSONArray("refundInfo");
            	
            	// A document with no "refundInfo" array fails here, which sends the whole check to
            	// the catch and a false result.
            	length = jRefundInfoArray.length();
            	for (int i = 0; i < length; i++) {
            		JSONObject jRefundInfo = jRefundInfoArray.getJSONObject(i);
                    // 退款方式
            		if ("payi_2".equals(jRefundInfo.optString("refundWayId"))) {// 说明此笔退款方式为银行卡支付
            			// Only refund lines paid back by "payi_2" are compared, by the stored
            			// bankAccount text against cardId.
            			card_Id = jRefundInfo.optString("bankAccount");// 获得退款银行卡记录末尾四位
            			// 判断此退款记录银行卡记录末尾四位是否与当前刷卡记录中保存的银行卡末尾四位相等
            			if (card_Id.equals(cardId)) {
            				// 判断该退款单审核状态信息 true/false
            				if(isErp) {
            					// ERP-linked merchants are judged by finApproveState, others by
            					// isApproval. In both cases blank or "1" counts as approved and
            					// returns true at once.
            					String finApproveState = jRefundDoc.optString("finApproveState");// 退货审核状态
                    			if (StringUtils.isBlank(finApproveState) || "1".equals(finApproveState)){
                    				return Boolean.TRUE;
                    			}            					
            				}else {
            					String isApproval = jRefundDoc.optString("isApproval");// 退货审核状态
            					if (StringUtils.isBlank(isApproval) || "1".equals(isApproval))
            						return Boolean.TRUE;
            				}
            			}
            		}
            	}
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Boolean.FALSE;
    }
    
    /**
     * 换货退货共用
     * @param jOrder
     * @param afterTypes
     * @return
     * @throws Exception
     */
    public static List<JSONObject> getAllAfterDocSameStateForSalesOrder(JSONObject jOrder, String afterTypes) throws Exception {

    	// Shared by returns and exchanges; a null order gives an empty list.
    	if (jOrder == null) {
    		return new Vector<JSONObject>();
    	}

    	List<String> afterTypeList = null;

    	// Blank types default to both after-sales kinds, "returnProduct" and "barterProduct".
    	if (StringUtils.isBlank(afterTypes)) {
    		afterTypeList = new Vector<String>();
    		afterTypeList.add("returnProduct");
    		afterTypeList.add("barterProduct");
    	} else {
    		afterTypeList = Helper.changeArrToCollection(Helper.getCommaCompose(afterTypes));
    	}

    	List<RefOrderType> refOrderTypeList = new Vector<RefOrderType>();

    	for (String aftertypeStr : afterTypeList) {
    		// Uses the after-service type mapping instead of the refund type mapping, but collects
    		// ids the same way.
    		refOrderTypeList.add(OrderRefInfoHelper.changeAfterServiceType2refOrderType(aftertypeStr));
    	}

    	JSONObject jOrderRefInfo = OrderRefInfoUtils.getOrderRefInfo(jOrder);

    	List<String> afterIdList = new Vector<String>();

    	JSONArray jOrderRefArray = null;
    	JSONObject jOneOrderRef = null;
    	String refId = null;
    	for (RefOrderType refOrderType : refOrderTypeList) {
    		jOrderRefArray = jOrderRefInfo.optJSONArray(refOrderType.name());
    		if (jOrderRefArray == null || jOrderRefArray.length() == 0) {
    			continue;
    		}

    		int orderRefLength = jOrderRefArray.length();
    		for (int i = 0; i < orderRefLength; i++) {
    			jOneOrderRef = jOrderRefArray.optJSONObject(i);
    			if (jOneOrderRef == null || jOneOrderRef.length() == 0) {
    				continue;
    			}
    			refId = OrderRefInfoUtils.getOrderRefIdKey(jOneOrderRef);
    			if (StringUtils.isNotBlank(refId)) {
    				afterIdList.add(refId);
    			}
    		}
    	}

    	// The collected after-sales ids are loaded through the refund service.
    	return IsoneModulesEngine.refundService.getListDataByIds(afterIdList, false);
    }
      
    /**
     * 判断一个订单的所有退货退款单，是否存在已完成退款中含有 给定的卡号,这里都是刷卡而类型
     * 注意：此方法只适用于退货单
     * @param merId 商家id
     * @param orderAliasCode 订单号
     * @param afterType = returnProduct
     * @param cardId 当前刷卡记录中保存的银行卡末尾四位
     * @return boolean 是否存在
     */
    public static boolean checkAllAfterInfoIsExistCardPay(String merId, String orderAliasCode, String afterType, String cardId) {
        // As with the refund variant, any exception is printed and the method returns false.
        try {
        	
        	// A missing order flows through as null and yields an empty list, hence false.
        	JSONObject jOrder = IsoneOrderEngine.orderService.getOrderByAliasCode(orderAliasCode);
            List<JSONObject> afterInfoList = getAllAfterDocSameStateForSalesOrder(jOrder, afterType);// 获取所有的退货退款单
            int length = 0;
            String card_Id = "";
            for (JSONObject jAfterDoc : afterInfoList) {
            	AfterSaleState approveState = CommonValueUtil.getApproveState(jAfterDoc);// 此订单的审核状态
            	// The approve state here comes from CommonValueUtil, not RefundOrderValueUtil as
            	// in the refund variant.
            	if(approveState.equals(AfterSaleState.state_2)) {// 只处理审核状态不为是的
            		continue;
            	}
            	
            	/*判断退货商出入库状态
            	 *-1=未知、0=正常、1=取消
            	 **/
            	JSONObject jStoreState = jAfterDoc.optJSONObject("storeState");
                // A document whose store state has cancelState "1" is skipped.
                if (null != jStoreState && jStoreState.length() > 0 ) {
                	String cancelState = jStoreState.optString("cancelState");
                	if("1".equals(cancelState)){
                		continue;
                	}
                }

            	JSONArray jAfterInfoArray = jAfterDoc.optJSONArray("refundInfo");
            	// Unlike the refund variant, a missing refundInfo array only skips this document.
            	if(jAfterInfoArray==null){
            		continue;
            	}
            	
            	length = jAfterInfoArray.length();
            	for (int i = 0; i < length; i++) {
            		JSONObject jAfterInfo = jAfterInfoArray.getJSONObject(i);
                    // 退款方式
            		if ("payi_2".equals(jAfterInfo.optString("refundWayId"))) {// 说明此笔退款方式为银行卡支付
            			card_Id = jAfterInfo.optString("bankAccount");// 获得退款银行卡记录末尾四位
            			// 判断此退款记录银行卡记录末尾四位是否与当前刷卡记录中保存的银行卡末尾四位相等
            			if (card_Id.equals(cardId) && approveState.equals(AfterSaleState.state_1)) {
            				return Boolean.TRUE;	
            			}
            		}
            	}
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Boolean.FALSE;
    }
}
