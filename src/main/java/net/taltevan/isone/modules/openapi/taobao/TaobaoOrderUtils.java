/*
 * Fetches sold trades from the Taobao open API, flattens them into JSON, resolves region ids
 * through the fulltext search engine, and sends shipping confirmations. Order fetching picks a
 * creation-time or modification-time query, builds one client, requests pages of 40 through a
 * private helper and appends each page to a single JSONArray via getThirdOrderList; any API error
 * is written to the jLog execution log and the whole fetch returns null. The update* methods load
 * shop credentials from IsoneModulesEngine services, call the matching set* helper, and turn the
 * response into {"state":"ok"} or {"state":"error","msg":...}. Region lookup chains getquId from
 * province to city to district, narrowing each level to children of the ids found one level up.
 */
package net.taltevan.isone.modules.openapi.taobao;

import com.taobao.api.DefaultTaobaoClient;
import com.taobao.api.TaobaoClient;
import com.taobao.api.domain.Order;
import com.taobao.api.domain.Shipping;
import com.taobao.api.domain.Trade;
import com.taobao.api.request.LogisticsDummySendRequest;
import com.taobao.api.request.LogisticsOfflineSendRequest;
import com.taobao.api.request.LogisticsOnlineConfirmRequest;
import com.taobao.api.request.LogisticsOrdersGetRequest;
import com.taobao.api.request.TradeAmountGetRequest;
import com.taobao.api.request.TradesSoldGetRequest;
import com.taobao.api.request.TradesSoldIncrementGetRequest;
import com.taobao.api.response.LogisticsDummySendResponse;
import com.taobao.api.response.LogisticsOfflineSendResponse;
import com.taobao.api.response.LogisticsOnlineConfirmResponse;
import com.taobao.api.response.LogisticsOrdersGetResponse;
import com.taobao.api.response.TradeAmountGetResponse;
import com.taobao.api.response.TradesSoldGetResponse;
import com.taobao.api.response.TradesSoldIncrementGetResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.column.ColumnSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 淘宝订单相关操作
 *
 */
public class TaobaoOrderUtils {
	/**
	 * Trade status strings; a caller may pass one as orderState, which the page helpers send as
	 * the request's status filter whenever it is not blank.
	 */
	public static final String	TRADE_NO_CREATE_PAY					= "TRADE_NO_CREATE_PAY";
	public static final String	WAIT_BUYER_PAY						= "WAIT_BUYER_PAY";
	public static final String	WAIT_SELLER_SEND_GOODS				= "WAIT_SELLER_SEND_GOODS";
	public static final String	WAIT_BUYER_CONFIRM_GOODS			= "WAIT_BUYER_CONFIRM_GOODS";
	public static final String	TRADE_BUYER_SIGNED					= "TRADE_BUYER_SIGNED";
	public static final String	TRADE_FINISHED						= "TRADE_FINISHED";
	public static final String	TRADE_CLOSED						= "TRADE_CLOSED";
	public static final String	TRADE_CLOSED_BY_TAOBAO				= "TRADE_CLOSED_BY_TAOBAO";

	/**
	 * Trade type strings in the form the Taobao API reports a trade's type.
	 */
	public static final String	TRADE_TYPE_GUARANTEE_TRADE			= "guarantee_trade";
	public static final String	TRADE_TYPE_AUTO_DELIVERY			= "auto_delivery";
	public static final String	TRADE_TYPE_EC						= "ec";
	public static final String	TRADE_TYPE_COD						= "cod";

	/**
	 * 获取淘宝订单
	 * @param searchType 0-根据下单时间查找，其他-根据修改时间查找
	 * @param topUrl
	 * @param topAppkey
	 * @param topSecret
	 * @param topSessionkey
	 * @param fields
	 * @param orderState
	 * @param beginTime
	 * @param endTime
	 * @param jLog 执行日志
	 * @return 淘宝订单
	 */
	public static JSONArray getTaobaoOrdersByTime(String searchType, String topUrl,
			String topAppkey, String topSecret, String topSessionkey,
			String fields, String orderState, long beginTime, long endTime,JSONObject jLog) {
		
         // Only the exact string "0" selects the creation-time query; any other value goes to the
         // modification-time incremental query. searchType must be non-null, since equals is
         // called on it.
         if(searchType.equals("0")){
        	 return getTaobaoOrdersByTime(topUrl, topAppkey, topSecret, topSessionkey, fields, orderState, beginTime, endTime,jLog);
         }else{
        	 return getTaobaoModifyOrderByTime(topUrl, topAppkey, topSecret, topSessionkey, fields, orderState, beginTime, endTime,jLog);
         }
    	
	}
	
	/**
	 * Fetches every page of trades created in the window and returns them as one array. The same
	 * client is reused for all pages.
	 */
	public static JSONArray getTaobaoOrdersByTime(String url,
			String appkey, String secret, String topSessionkey,
			String fields, String orderState, long beginTime, long endTime,JSONObject jLog) {
		try {
			TaobaoClient taobaoClient = new DefaultTaobaoClient(url, appkey,
					secret);
			// Page 1 is requested before the loop, so the loop increments first and asks for pages
			// 2, 3 and so on.
			int pageCount = 1;

			// Page size is fixed at 40 and the has-next flag is requested, so the loop stops on
			// that flag instead of a total count. For example, with 95 matching trades, pages 1
			// and 2 report hasNext, page 3 holds the last 15 and ends the loop, giving 95 entries.
			TradesSoldGetResponse orderResult = getTaobaoOrdersByTime(
					taobaoClient, topSessionkey, fields, beginTime, endTime,
					orderState, 1, 40, true);
			// If the helper caught an exception it returns null, so this call throws and the outer
			// catch returns null. A failed request and an API error therefore both end in null,
			// and only the API error is logged to jLog.
			String errorCode = orderResult.getErrorCode();
			if (StringUtils.isNotBlank(errorCode)) {
				String logInfo="从淘宝获取订单出现异常，错误代码为："+errorCode;
				logInfo+="，错误信息为："+TaobaoErrorCodeHelper.getErrorMsgByResponse(orderResult);
				// Trades already gathered are discarded. The caller only sees null and must read
				// jLog for the reason.
				IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
				return null;
			}
			JSONArray orderLists = new JSONArray();
			// getThirdOrderList appends to the array it is given and returns that same array, so
			// reassigning here keeps one accumulating list across pages.
			orderLists = TaobaoOrderUtils.getThirdOrderList(orderResult.getTrades(), orderLists);

			boolean hasNext = orderResult.getHasNext();
			while (hasNext) {
				pageCount++;
				orderResult = getTaobaoOrdersByTime(taobaoClient,
						topSessionkey, fields, beginTime, endTime,
						orderState, pageCount, 40, true);
				// A later page that reports an error code is logged to jLog and returns null, as
				// for the first page.
				if (StringUtils.isBlank(orderResult.getErrorCode())) {

					orderLists = TaobaoOrderUtils.getThirdOrderList(
							orderResult.getTrades(), orderLists);

				} else {
					String logInfo="从淘宝获取订单出现异常，错误代码为："+orderResult.getErrorCode();
					logInfo+="，错误信息为："+TaobaoErrorCodeHelper.getErrorMsgByResponse(orderResult);
					IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
					return null;
				}

				hasNext = orderResult.getHasNext();
			}
			// When nothing matches, getTrades is null and the array stays empty, so the caller
			// gets an empty array rather than null.
			return orderLists;

		} catch (Exception e) {

			((Throwable) e).printStackTrace();

			return null;

		}
	}

	/**
	 * Sends one trades-sold page request. beginTime and endTime are epoch milliseconds. The
	 * hasNext argument asks the API to report whether more pages exist; it is not a result.
	 * Returns null if the call throws.
	 */
	private static TradesSoldGetResponse getTaobaoOrdersByTime(
			TaobaoClient client, String sessionKey, String fields,
			long beginTime, long endTime, String orderState, long page,
			long pageSize, boolean hasNext) {
		try {
			TradesSoldGetRequest req = new TradesSoldGetRequest();
			req.setFields(fields);
			// A bound of 0 or less is left unset, so getTaobaoOrdersByTime(..., 0, 0, ...) asks
			// for trades with no creation-time limits.
			if (beginTime > 0) {
				req.setStartCreated(new Date(beginTime));
			}
			if (endTime > 0) {
				req.setEndCreated(new Date(endTime));
			}
			// A blank orderState sends no status filter, so trades of every status are returned.
			if (StringUtils.isNotBlank(orderState)) {
				req.setStatus(orderState);
			}
			req.setPageNo(page);
			req.setPageSize(pageSize);
			req.setUseHasNext(hasNext);
			return client.execute(req, sessionKey);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	/**
	 * 获取淘宝修改订单
	 * @param url
	 * @param appkey
	 * @param secret
	 * @param topSessionkey
	 * @param fields
	 * @param orderState
	 * @param beginTime
	 * @param endTime
	 * @param jLog 执行日志
	 * @return
	 */
	public static JSONArray getTaobaoModifyOrderByTime(String url,
			String appkey, String secret, String topSessionkey,
			String fields, String orderState, long beginTime, long endTime,JSONObject jLog) {
		// Same paging, logging and null-on-error flow as the creation-time fetch, but it selects
		// trades by their last modification time through the incremental endpoint.
		try {
			TaobaoClient taobaoClient = new DefaultTaobaoClient(url, appkey,
					secret);
			int pageCount = 1;

			TradesSoldIncrementGetResponse orderResult = getTaobaoModifyOrderByTime(
					taobaoClient, topSessionkey, fields, beginTime, endTime,
					orderState, 1, 40, true);
			String errorCode = orderResult.getErrorCode();
			if (StringUtils.isNotBlank(errorCode)) {
				String logInfo="从淘宝获取订单出现异常，错误代码为："+errorCode;
				logInfo+="，错误信息为："+TaobaoErrorCodeHelper.getErrorMsgByResponse(orderResult);
				IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
				return null;
			}
			JSONArray orderLists = new JSONArray();
			orderLists = TaobaoOrderUtils.getThirdOrderList(orderResult.getTrades(), orderLists);

			boolean hasNext = orderResult.getHasNext();
			while (hasNext) {
				pageCount++;
				orderResult = getTaobaoModifyOrderByTime(taobaoClient,
						topSessionkey, fields, beginTime, endTime,
						orderState, pageCount, 40, true);
				// As in the creation-time loop, a later page with an error code logs to jLog and
				// drops all earlier pages.
				if (StringUtils.isBlank(orderResult.getErrorCode())) {

					orderLists = TaobaoOrderUtils.getThirdOrderList(
							orderResult.getTrades(), orderLists);

				} else {
					String logInfo="从淘宝获取订单出现异常，错误代码为："+orderResult.getErrorCode();
					logInfo+="，错误信息为："+TaobaoErrorCodeHelper.getErrorMsgByResponse(orderResult);
					IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
					return null;
				}

				hasNext = orderResult.getHasNext();
			}
			return orderLists;

		} catch (Exception e) {

			((Throwable) e).printStackTrace();

			return null;

		}
	}

	/**
	 * Builds one incremental trades request over the modification window. Non-positive bounds and
	 * a blank status are left unset, as in the creation-time helper. Returns null if the call
	 * throws.
	 */
	private static TradesSoldIncrementGetResponse getTaobaoModifyOrderByTime(
			TaobaoClient client, String sessionKey, String field,
			long beginTime, long endTime, String orderState, long page,
			long pageSize, boolean hasNext) {
		try {
			TradesSoldIncrementGetRequest req = new TradesSoldIncrementGetRequest();
			req.setFields(field);
			if (beginTime > 0) {
				req.setStartModified(new Date(beginTime));
			}
			if (endTime > 0) {

				req.setEndModified(new Date(endTime));
			}
			if (StringUtils.isNotBlank(orderState)) {
				req.setStatus(orderState);
			}
			req.setPageNo(page);
			req.setPageSize(pageSize);
			req.setUseHasNext(hasNext);
			return client.execute(req, sessionKey);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Converts each Trade into a JSONObject and appends it to orderLists, returning the same array
	 * so pages can accumulate. Each trade needs a non-null created date, modified date and order
	 * list, or the call throws. The fetch methods catch that and return null.
	 */
	public static JSONArray getThirdOrderList(List<Trade> trades,
			JSONArray orderLists) throws Exception {
		if (trades == null) {
			return orderLists;
		}
		for (Trade trade : trades) {
			JSONObject thirdOrderInfo = new JSONObject();
			JSONArray p_JSONArry=new JSONArray();
			// createTime is stored as a millisecond count, while modified below is stored as
			// Date.toString text, so readers must parse the two times differently.
			thirdOrderInfo.put("createTime", String.valueOf(trade.getCreated().getTime()));
			thirdOrderInfo.put("tid", String.valueOf(trade.getTid()));
			// org.json's put drops a key when its value is null, so absent fee or address fields
			// are missing from the object. Readers should use opt* getters.
			thirdOrderInfo.put("status", trade.getStatus());
			thirdOrderInfo.put("type", trade.getType());
			thirdOrderInfo.put("buyer_nick", trade.getBuyerNick());
			thirdOrderInfo.put("payment", trade.getPayment());
			thirdOrderInfo.put("post_fee", trade.getPostFee());
			thirdOrderInfo.put("price ", trade.getPrice());
			thirdOrderInfo.put("discount_fee ", trade.getDiscountFee());
			thirdOrderInfo.put("total_fee", trade.getTotalFee());
			thirdOrderInfo.put("adjust_fee", trade.getAdjustFee());
			thirdOrderInfo.put("modified", trade.getModified().toString());
			thirdOrderInfo.put("point_fee", String.valueOf(trade.getPointFee()));
			thirdOrderInfo.put("real_point_fee",
					String.valueOf(trade.getRealPointFee()));
			thirdOrderInfo
					.put("received_payment", trade.getReceivedPayment());
			thirdOrderInfo.put("shipping_type", trade.getShippingType());
			thirdOrderInfo.put("receiver_name", trade.getReceiverName());
			thirdOrderInfo.put("receiver_state", trade.getReceiverState());
			thirdOrderInfo.put("receiver_city", trade.getReceiverCity());
			thirdOrderInfo.put("receiver_district", trade.getReceiverDistrict());
			thirdOrderInfo.put("receiver_address", trade.getReceiverAddress());
			thirdOrderInfo.put("receiver_zip", trade.getReceiverZip());
			thirdOrderInfo.put("receiver_mobile", trade.getReceiverMobile());
			thirdOrderInfo.put("receiver_phone", trade.getReceiverPhone());

			// The fields string passed to the fetch methods must request sub-order data. Otherwise
			// this list is null and the loop throws.
			List<Order> thirdOrderList = trade.getOrders();

			for (Order thirdOrder : thirdOrderList) {
				JSONObject productInfo = new JSONObject();
				productInfo.put("title", thirdOrder.getTitle());
				productInfo.put("price", thirdOrder.getPrice());
				productInfo.put("num", String.valueOf(thirdOrder.getNum()));
				productInfo.put("num_iid",
						String.valueOf(thirdOrder.getNumIid()));
				productInfo.put("skuid", thirdOrder.getSkuId());
				// Falls back to the text "0" when the sub-order has no adjust fee, so p_adjust_fee
				// is present even where put would otherwise drop the key.
				productInfo.put("p_adjust_fee",
						thirdOrder.getAdjustFee() == null ? String.valueOf("0")
								: thirdOrder.getAdjustFee());
				productInfo.put("p_fee", thirdOrder.getTotalFee());
				productInfo.put("p_payment", thirdOrder.getPayment());
				productInfo.put("p_discount_fee", thirdOrder.getDiscountFee());
				productInfo.put("outer_iid", thirdOrder.getOuterIid());
				p_JSONArry.put(productInfo);
			}
			// Sub-orders are nested under productInfo, one entry each, in the order the API
			// returned them.
			thirdOrderInfo.put("productInfo", p_JSONArry);
			orderLists.put(thirdOrderInfo);
		}
		return orderLists;
	}

	
	/**
	 * 获取淘宝地区id
	 * @param sheng
	 * @param shi
	 * @param qu
	 * @return
	 * @throws Exception 
	 */
	public static String getRegionId(String sheng,String shi,String qu) throws Exception{
		// Resolves the province first with no parent, then the city among children of the province
		// ids, then the district among children of the city ids. A blank level returns an empty
		// list, which lifts the parent filter for the next level. For example, sheng "A", shi
		// blank and qu "B" searches "B" across all regions. A blank qu always leads to the
		// no-match exception.
		List<String> ids= getquId(qu, getquId(shi, getquId(sheng, new ArrayList<String>())));
		// Exactly one id must remain. A name shared under several parents gives more than one id
		// and throws, just as zero ids does.
		if(ids.size()>1){
			throw new Exception("该地区有多个同名匹配");
		}
		else if(ids.size()==0){
			throw new Exception("该地区没有匹配，请尝试重建所有地区索引");
		}
		return ids.get(0);
	}
	
	/**
	 * 获取地区的id
	 * @param name
	 * @param parentIds
	 * @return
	 * @throws Exception
	 */
	public static List<String> getquId(String name,List<String> parentIds) throws Exception{
		// Searches the region column type by exact name with no result limit, from path 0. A blank
		// name returns an empty list without searching.
		List<String> ids = new ArrayList<String>();;
		SearchResults searchResult = null;
		ColumnSearchArgs searchArgs = new ColumnSearchArgs();
		searchArgs.setColumnType("coltype_RegionMgt");
		if(StringUtils.isNotBlank(name)){
			searchArgs.setName(name);
			searchArgs.setFetchCount(Integer.MAX_VALUE);
			searchArgs.setFromPath(0);
			// Each parent id gets its own search on the same args object, and setParentId
			// overwrites the previous parent. Results are concatenated without removing
			// duplicates.
			if(parentIds.size()>0){
				for(String parentId:parentIds){
					searchArgs.setParentId(parentId);
					searchResult = IsoneFulltextSearchEngine.searchServices
							.search(searchArgs);
					ids.addAll(searchResult.getLists());
				}
			}else{
				searchResult = IsoneFulltextSearchEngine.searchServices
						.search(searchArgs);
				ids.addAll(searchResult.getLists());
			}
		}
		return ids;	
	}
	
	
	/**
	  * 设置线下发货
	  * @param sellerMerchantId
	  * @param taobaoOrderId
	  * @param shopCode
	  * @param logisticsId
	  * @param companyCode
	  * @return
	  * @throws Exception
	  */
	 public static JSONObject updateLogisticsOfflineSend(String sellerMerchantId,long taobaoOrderId,String shopCode,String logisticsId,String companyCode) throws Exception{
		 // Marks the order as shipped offline with a tracking number and carrier code. The result
		 // is {"state":"ok"} or {"state":"error","msg":...}. A zero order id or a blank shop code
		 // is rejected before any lookup.
		 JSONObject jResult=new JSONObject();
		 if(taobaoOrderId==0||StringUtils.isBlank(shopCode)){
			 jResult.put("state", "error");
		 	 jResult.put("msg", "taobaoOrderId or shopCode is null");
		 	 return jResult;
		 }
		// Credentials come from the shop record for this merchant and shop code. optString yields
		// an empty string for a missing key, so the blank check below also catches absent keys.
		JSONObject jShop=IsoneModulesEngine.openPlatformShopService.getShopAndAuthByShopCode(sellerMerchantId, shopCode);
	 	if(jShop==null){
	 		 jResult.put("state", "error");
	 		 jResult.put("msg", "店铺授权参数不存在");
	 		 return jResult;
	 	}
	 	 String topUrl =jShop.optString("dataUrl");
		 String topAppkey =jShop.optString("appKey");
		 String topSecret =jShop.optString("appSecret");
		 String topSessionkey = jShop.optString("access_token");
		 if(StringUtils.isBlank(topUrl)||StringUtils.isBlank(topAppkey)||StringUtils.isBlank(topSecret)||StringUtils.isBlank(topSessionkey)){
			 jResult.put("state", "error");
	 		 jResult.put("msg", "店铺授权参数未填写完整，任务被终止");
	 		 return jResult;
		 }
		 LogisticsOfflineSendResponse logisticsOfflineSendResponse = TaobaoOrderUtils.setLogisticsOfflineSend(topUrl, topAppkey, topSecret, topSessionkey, taobaoOrderId, logisticsId, companyCode);
		 // A null response means the helper caught an exception, which is reported only as an
		 // unknown error.
		 if(logisticsOfflineSendResponse==null){
			 jResult.put("state", "error");
			 jResult.put("msg", "未知错误");
			 return jResult;
		 }
		 String errorCode = logisticsOfflineSendResponse.getErrorCode();
		 if(StringUtils.isNotBlank(errorCode)){
			 jResult.put("state", "error");
			 // Uses the API's sub-message when present, as it is the more specific one, and
			 // otherwise the top-level message.
			 jResult.put("msg", logisticsOfflineSendResponse.getSubMsg()==null?logisticsOfflineSendResponse.getMsg():logisticsOfflineSendResponse.getSubMsg());
			 return jResult;
	    }else{
	    	 // With no error code, the Shipping's success flag decides between ok and error.
	    	 boolean  isSuccess = logisticsOfflineSendResponse.getShipping().getIsSuccess();
	    	if(isSuccess){
	    		 jResult.put("state", "ok");
	    		 return jResult;
	    	}else{
	    		 jResult.put("state", "error");
	    		 jResult.put("msg", "未知错误");
	    		 return jResult;
	    	}
	    }
	 }
	 
	/**
	  * 无需物流
	  * @param sellerMerchantId
	  * @param taobaoOrderId
	  * @param shopCode
	  * @return
	  * @throws Exception
	  */
	 public static JSONObject updateLogisticsDummySend(String sellerMerchantId,long taobaoOrderId,String shopCode) throws Exception{
		 // Same checks and result mapping as the offline send, but it tells Taobao the order needs
		 // no logistics, so no tracking number or carrier is sent.
		 JSONObject jResult=new JSONObject();
		 if(taobaoOrderId==0||StringUtils.isBlank(shopCode)){
			 jResult.put("state", "error");
		 	 jResult.put("msg", "taobaoOrderId or shopCode is null");
		 	 return jResult;
		 }
		JSONObject jShop=IsoneModulesEngine.openPlatformShopService.getShopAndAuthByShopCode(sellerMerchantId, shopCode);
		 if(jShop==null){
	 		 jResult.put("state", "error");
	 		 jResult.put("msg", "店铺授权参数不存在");
	 		 return jResult;
	 	}
	 	 String topUrl =jShop.optString("dataUrl");
		 String topAppkey =jShop.optString("appKey");
		 String topSecret =jShop.optString("appSecret");
		 String topSessionkey = jShop.optString("access_token");
		 if(StringUtils.isBlank(topUrl)||StringUtils.isBlank(topAppkey)||StringUtils.isBlank(topSecret)||StringUtils.isBlank(topSessionkey)){
			 jResult.put("state", "error");
	 		 jResult.put("msg", "店铺授权参数未填写完整，任务被终止");
	 		 return jResult;
		 }
		 LogisticsDummySendResponse logisticsDummySendResponse=TaobaoOrderUtils.setLogisticsDummySend(topUrl,topAppkey,topSecret,topSessionkey,taobaoOrderId);
		 if(logisticsDummySendResponse==null){
			 jResult.put("state", "error");
			 jResult.put("msg", "未知错误");
			 return jResult;
		 }
		 String errorCode = logisticsDummySendResponse.getErrorCode();
		 if(StringUtils.isNotBlank(errorCode)){
			 jResult.put("state", "error");
			 jResult.put("msg", logisticsDummySendResponse.getSubMsg()==null?logisticsDummySendResponse.getMsg():logisticsDummySendResponse.getSubMsg());
			 return jResult;
	    }else{
	    	 boolean  isSuccess = logisticsDummySendResponse.getShipping().getIsSuccess();
	    	if(isSuccess){
	    		 jResult.put("state", "ok");
	    		 return jResult;
	    	}else{
	    		 jResult.put("state", "error");
	    		 jResult.put("msg", "未知错误");
	    		 return jResult;
	    	}
	    }
	 }
		/**
		  * 设置在线发货
		  * @param taobaoOrderId
		  * @param shopId
		  * @param logisticsId
		  * @return
		  * @throws Exception
		  */
		 public static JSONObject updateLogisticsOnlineConfirm(long taobaoOrderId,String shopId,String logisticsId) throws Exception{
			 // Unlike the two methods above, credentials are looked up by shop id alone through
			 // the platform params service, and an API error reports only the top-level message,
			 // not the sub-message.
			 JSONObject jResult=new JSONObject();
			 if(taobaoOrderId==0||StringUtils.isBlank(shopId)){
				 jResult.put("state", "error");
			 	 jResult.put("msg", "taobaoOrderId or shopId is null");
			 	 return jResult;
			 }
		     JSONObject jShop=IsoneModulesEngine.openPlatformParamsService.getPlatformParam(shopId);
		     if(jShop==null){
		 		 jResult.put("state", "error");
		 		 jResult.put("msg", "店铺授权参数不存在");
		 		 return jResult;
		 	 }
			 String topUrl =jShop.optString("dataUrl");
			 String topAppkey =jShop.optString("appKey");
			 String topSecret =jShop.optString("appSecret");
			 String topSessionkey = jShop.optString("access_token");
			 if(StringUtils.isBlank(topUrl)||StringUtils.isBlank(topAppkey)||StringUtils.isBlank(topSecret)||StringUtils.isBlank(topSessionkey)){
				 jResult.put("state", "error");
		 		 jResult.put("msg", "店铺授权参数未填写完整，任务被终止");
		 		 return jResult;
			 }
			 LogisticsOnlineConfirmResponse logisticsOnlineConfirmResponse=TaobaoOrderUtils.setLogisticsOnlineConfirm(topUrl,topAppkey,topSecret,topSessionkey,taobaoOrderId,logisticsId);
			 if(logisticsOnlineConfirmResponse==null){
				 jResult.put("state", "error");
				 jResult.put("msg", "未知错误");
				 return jResult;
			 }
			 String errorCode = logisticsOnlineConfirmResponse.getErrorCode();
			 if(StringUtils.isNotBlank(errorCode)){
				 jResult.put("state", "error");
				 jResult.put("msg", logisticsOnlineConfirmResponse.getMsg());
				 return jResult;
		    }else{
		    	 boolean  isSuccess = logisticsOnlineConfirmResponse.getShipping().getIsSuccess();
		    	if(isSuccess){
		    		 jResult.put("state", "ok");
		    		 return jResult;
		    	}else{
		    		 jResult.put("state", "error");
		    		 jResult.put("msg", "未知错误");
		    		 return jResult;
		    	}
		    }
		 }
		 
		public static LogisticsOnlineConfirmResponse setLogisticsOnlineConfirm(String url, String appkey,
				String secret, String sessionKey, long taobaoOrderId,String logisticsId) {
			try {
				// A new client is built for each call. logisticsId is sent as the tracking number
				// (out_sid).
				TaobaoClient client = new DefaultTaobaoClient(url, appkey, secret);

				LogisticsOnlineConfirmRequest req = new LogisticsOnlineConfirmRequest();

				req.setTid(taobaoOrderId);

				req.setOutSid(logisticsId);

				return client.execute(req, sessionKey);

			} catch (Exception ex) {

				ex.printStackTrace();

				// Exceptions are printed and turned into null. The update method maps that null to
				// an error result.
				return null;

			}

		}
		
		public static LogisticsOfflineSendResponse setLogisticsOfflineSend(
				String url, String appkey, String secret, String sessionKey,
				long taobaoOrderId,String logisticsId, String companyCode) {
			try {
				TaobaoClient client = new DefaultTaobaoClient(url, appkey, secret);
				LogisticsOfflineSendRequest req = new LogisticsOfflineSendRequest();
				req.setTid(taobaoOrderId);
				
				req.setOutSid(logisticsId);
				
				// The offline send also needs the carrier's company code, along with the order id
				// and tracking number.
				req.setCompanyCode(companyCode);
				return client.execute(req, sessionKey);

			} catch (Exception ex) {

				ex.printStackTrace();

				return null;

			}

		}
		public static LogisticsDummySendResponse setLogisticsDummySend(String url,String appkey,String secret,String sessionKey,long taobaoOrderId){
			try {
				TaobaoClient client = new DefaultTaobaoClient(url, appkey, secret);
				LogisticsDummySendRequest req = new LogisticsDummySendRequest();
				// Only the order id is sent. Exceptions become null, as in the other set* helpers.
				req.setTid(taobaoOrderId);
				
				return client.execute(req, sessionKey);

			} catch (Exception ex) {

				ex.printStackTrace();

				return null;

			}
		}
		
		 /**
	     * 获取订单的金额信息
		 * api:taobao.trade.amount.get  
	     * @param topUrl
	     * @param topAppkey
	     * @param topSecret
	     * @param topSessionKey
	     * @param tid 交易订单号
	     */
	    public static TradeAmountGetResponse getTradeAmount(String topUrl, String topAppkey,
				String topSecret, String topSessionKey,String tid) throws Exception {
	    	// Unlike the set* helpers, exceptions here are not caught and reach the caller.
	    	TaobaoClient client = new DefaultTaobaoClient(topUrl, topAppkey, topSecret);
	    	return getTradeAmount(client, topSessionKey, tid);
	    }
	    
		public static TradeAmountGetResponse getTradeAmount(TaobaoClient client, String topSessionKey,String tid) throws Exception {
		    	TradeAmountGetRequest req=new TradeAmountGetRequest();
		    	// tid must be a decimal number string, or parseLong throws NumberFormatException
		    	// to the caller. The field list is fixed.
		    	req.setTid(Long.parseLong(tid));
		    	req.setFields("tid,oid,alipay_no,total_fee,post_fee,created,pay_time");
	    		return client.execute(req, topSessionKey);
	    }
		/**
		 * 根据交易订单号获取物流订单信息
		 * @param topUrl
		 * @param topAppkey
		 * @param topSecret
		 * @param topSessionKey
		 * @param tid
		 * @return
		 * @throws Exception
		 */
		public static LogisticsOrdersGetResponse getLogisticsOrders(String topUrl, String topAppkey,
				String topSecret, String topSessionKey,String tid) throws Exception {
	    	// Builds a client from the credentials and delegates. Exceptions reach the caller.
	    	TaobaoClient client = new DefaultTaobaoClient(topUrl, topAppkey, topSecret);
	    	return getLogisticsOrders(client, topSessionKey, tid);
	    }
	    
		public static LogisticsOrdersGetResponse getLogisticsOrders(TaobaoClient client, String topSessionKey,String tid) throws Exception {
		    	LogisticsOrdersGetRequest req=new LogisticsOrdersGetRequest();
		    	req.setFields("tid,seller_nick,buyer_nick,out_sid,company_name");
		    	req.setTid(Long.parseLong(tid));
		    	// Only page 1 with at most 10 shipping records is requested. Further records for
		    	// the tid are not fetched.
		    	req.setPageNo(1L);
		    	req.setPageSize(10L);
	    		return client.execute(req, topSessionKey);
		}
		
		public static Shipping getShippingByTid(String topUrl, String topAppkey,
				String topSecret, String topSessionKey,String tid) throws Exception {
	    	LogisticsOrdersGetResponse response=getLogisticsOrders(topUrl, topAppkey, topSecret, topSessionKey, tid);
	    	// Returns the first shipping of that page when no error code is set; any error code, or
	    	// no shipping, gives null.
	    	if(response.getErrorCode()==null){
	    		// An empty or missing shipping list gives null, just as an error response does.
	    		if(response.getShippings()==null||response.getShippings().isEmpty()){
	    			return null;
	    		}
	    		return response.getShippings().get(0);
	    	}else{
	    		return null;
	    	}
	    }

}
