/*
 * Decides whether an after-sale service appraisal can still be written for an order or for one of
 * its items, and counts a product's existing after-sale appraisals. Each check runs in the same
 * order. First, the order must have a non-zero finish time. Next, the item's product must still be
 * inside its after-sale term, which isServiceTimeout computes from that finish time. Last, the
 * appraisal service must hold no appraisal yet for that order, product and SKU. Counts come from
 * the full-text search engine as a hit total rather than from loading appraisals.
 */
package net.taltevan.isone.modules.credit;

import java.util.Calendar;

import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.modules.IsoneCreditEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.credit.search.CreditAppraiseSearchArgs;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AfterServiceAppraiseUtil {

	/**
	 * 从一个订单中判断当前用户是否可对该订单进行商品售后评价
	 * @param orderId
	 * @return
	 * @throws Exception
	 */
	public static boolean checkOrderIfCanDoAfterServiceAppraise(String orderId) throws Exception {
		if (StringUtils.isBlank(orderId)) {
			return false;
		}
		JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
		//先判断订单是否完成
		JSONObject orderFinishInfo = OrderUtil.getOrderFinishInfo(jOrder);
		// optLong gives 0 when finishTime is absent or not numeric, so 0 is treated as an
		// unfinished order.
		long orderFinishTime = orderFinishInfo.optLong("finishTime");
		if (orderFinishTime == 0) {
			//订单没完成
			return false;
		}
		//判断订单中商品是否在售后服务期限内
		JSONArray orderItems = OrderUtil.getItems(jOrder);
		// The loop returns true on the first item that qualifies, so one qualifying item makes the
		// whole order appraisable; false comes back only after every item has failed.
		for (int i = 0; i < orderItems.length(); i++) {
			JSONObject jItem = orderItems.optJSONObject(i);
			String productId = OrderItemUtil.getProductId(jItem);
			String skuId = OrderItemUtil.getSkuId(jItem);
			// Items for which checkItemIsPresent is true never qualify and are skipped before any
			// product lookup.
			if (OrderItemUtil.checkItemIsPresent(jItem)) {
				continue;
			}
			//判断售后服务时间是否过期
			boolean isTimeout = isServiceTimeout(orderFinishTime, productId);
			if (!isTimeout) {
				//没有过期，再判断用户是否已经对该商品和该SKU做过了评价
				JSONObject jAppraise = IsoneCreditEngine.afterServiceAppraiseService.getAppraise(orderId, productId, skuId);
				if (jAppraise == null) {
					//可以进行售后服务评价
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 判断订单中的某个商品是否可以进行售后服务评价，只有订单完成、未赠送商品、未过期
	 * @param jOrder
	 * @param jItem
	 * @return
	 * @throws Exception
	 */
	public static boolean checkOrderItemIfCanDoAfterServiceAppraise(JSONObject jOrder, JSONObject jItem) throws Exception {
		// Applies the same rules to a single item, with the order passed in already loaded instead
		// of fetched by id.
		if (jOrder == null || jItem == null) {
			return false;
		}
		String orderId = OrderUtil.getOrderId(jOrder);
		//先判断订单是否完成
		JSONObject orderFinishInfo = OrderUtil.getOrderFinishInfo(jOrder);
		long orderFinishTime = orderFinishInfo.optLong("finishTime");
		if (orderFinishTime == 0) {
			//订单没完成
			return false;
		}
		if (OrderItemUtil.checkItemIsPresent(jItem)) {
			return false;
		}
		String productId = OrderItemUtil.getProductId(jItem);
		String skuId = OrderItemUtil.getSkuId(jItem);
		//判断售后服务时间是否过期
		boolean isTimeout = isServiceTimeout(orderFinishTime, productId);
		if (!isTimeout) {
			//没有过期，再判断用户是否已经对该商品和该SKU做过了评价
			JSONObject jAppraise = IsoneCreditEngine.afterServiceAppraiseService.getAppraise(orderId, productId, skuId);
			if (jAppraise == null) {
				//可以进行售后服务评价
				return true;
			}
		}
		return false;
	}
	
	/**
	 * This variant is for callers holding only ids. Product and SKU must both be non-blank, and no
	 * checkItemIsPresent test is made, so only the finish time, the term and an existing appraisal
	 * decide.
	 */
	public static boolean checkOrderItemIfCanDoAfterServiceAppraise(JSONObject jOrder, String productId, String skuId) throws Exception {
		if (jOrder == null || StringUtils.isBlank(productId) || StringUtils.isBlank(skuId)) {
			return false;
		}
		String orderId = OrderUtil.getOrderId(jOrder);
		//先判断订单是否完成
		JSONObject orderFinishInfo = OrderUtil.getOrderFinishInfo(jOrder);
		long orderFinishTime = orderFinishInfo.optLong("finishTime");
		if (orderFinishTime == 0) {
			//订单没完成
			return false;
		}
		//判断售后服务时间是否过期
		boolean isTimeout = isServiceTimeout(orderFinishTime, productId);
		if (!isTimeout) {
			//没有过期，再判断用户是否已经对该商品和该SKU做过了评价
			JSONObject jAppraise = IsoneCreditEngine.afterServiceAppraiseService.getAppraise(orderId, productId, skuId);
			if (jAppraise == null) {
				//可以进行售后服务评价
				return true;
			}
		}
		return false;
	}

	/**
	 * 售后服务是否过期
	 * @param orderFinishTime
	 * @param productId
	 * @return
	 * @throws Exception 
	 */
	public static boolean isServiceTimeout(long orderFinishTime, String productId) throws Exception {
		// A missing product, or a blank term unit or length, counts as expired, so no appraisal is
		// allowed.
		JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
		if (jProduct == null) {
			return true;
		}
		String serviceTimeType = getServiceTimeType(jProduct);
		String serviceTime = getServiceTime(jProduct);
		if (StringUtils.isBlank(serviceTimeType) || StringUtils.isBlank(serviceTime)) {
			return true;
		}
		
		// The term is added to the finish time with Calendar arithmetic in the default time zone,
		// which clamps month ends: a finish on Jan 31 plus 1 month ends on the last day of
		// February.
		Calendar calendar = Calendar.getInstance();  
		calendar.setTimeInMillis(orderFinishTime);  
		// serviceTime must parse as an int or NumberFormatException propagates. A unit other than
		// year, month or day adds nothing, so the end equals the finish time, which has already
		// passed, and the check reports expired.
		if (serviceTimeType.equals("year")) {
			//年
			calendar.add(Calendar.YEAR, Integer.parseInt(serviceTime));
		} else if (serviceTimeType.equals("month")) {
			//月
			calendar.add(Calendar.MONTH, Integer.parseInt(serviceTime));
		} else if (serviceTimeType.equals("day")) {
			//日
			calendar.add(Calendar.DAY_OF_YEAR, Integer.parseInt(serviceTime));
		}
		long serviceEndTime = calendar.getTime().getTime(); 
		// The comparison is strict, so a current time exactly equal to the end time already counts
		// as expired.
		if (System.currentTimeMillis() < serviceEndTime) {
			//还未过期
			return false;
		}
		return true;
	}

	/**
	 * 获取售后服务时间单位
	 * @param jProduct
	 * @return
	 * @throws Exception 
	 */
	private static String getServiceTimeType(JSONObject jProduct) throws Exception {
		return ProductValueUtil.getAfterServiceTimeType(jProduct);
	}

	/**
	 * 获取售后服务有效时间
	 * @param jProduct
	 * @return
	 * @throws Exception 
	 */
	private static String getServiceTime(JSONObject jProduct) throws Exception {
		return ProductValueUtil.getAfterServiceTime(jProduct);
	}
	
	/**
	 * 获取商品所有售后服务评价数量
	 * @param productId
	 * @return
	 * @throws Exception
	 */
	public static int getAllAppraiseSize(String productId) throws Exception {
		return getAppraiseSize(productId, "all");
	}
	
	/**
	 * 获取商品好评数量
	 * @param productId
	 * @return
	 * @throws Exception
	 */
	public static int getPositiveAppraiseSize(String productId) throws Exception {
		return getAppraiseSize(productId, "1");
	}
	
	/**
	 * 获取商品中评数量
	 * @param productId
	 * @return
	 * @throws Exception
	 */
	public static int getModerateAppraiseSize(String productId) throws Exception {
		return getAppraiseSize(productId, "0");
	}
	
	/**
	 * 获取商品差评数量
	 * @param productId
	 * @return
	 * @throws Exception
	 */
	public static int getNegativeAppraiseSize(String productId) throws Exception {
		return getAppraiseSize(productId, "-1");
	}
	
	/**
	 * 内部获取评价数量方法
	 * @param productId
	 * @param size
	 * @return
	 * @throws Exception
	 */
	private static int getAppraiseSize(String productId, String size) throws Exception {
		// Builds a search over effective after-sale appraisals (type U2P_AS) and uses only the hit
		// total.
		CreditAppraiseSearchArgs searchArgs = new CreditAppraiseSearchArgs();
		searchArgs.setApprType(CreditConstants.APPRAISE_TYPE_USER2PRODUCT_AFTERSERVICE);
		searchArgs.setEffect("true");
		// A blank productId leaves the object filter unset, so the count covers every product.
		if (StringUtils.isNotBlank(productId)) {
			searchArgs.setAppraiseObjId(productId);
		}
		// A value of all or blank skips the rating filter. The codes 1, 0 and -1 passed by the
		// public wrappers are the same codes AppraiseUtil.getTotal returns.
		if (StringUtils.isNotBlank(size) && !size.equals("all") ) {
			searchArgs.setTotal(size);
		}
		searchArgs.setFromPath(0);
		// Only one row is fetched because the method uses nothing but results.getTotal().
		searchArgs.setFetchCount(1);
		SearchResults results = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
		return results.getTotal();
	}
	
}
