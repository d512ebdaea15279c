/*
 * Records a merchant's appraisal of the buyer on one order. addAppraise validates the grade and
 * loads the order, then checks that the merchant is the order's seller and the user is its buyer.
 * It rejects a second appraisal for the same order and buyer, and it requires the seller and buyer
 * records to exist. Each failure returns a result with a state code from 1 to 7 and a message. On
 * success it stores the appraisal, appends it to the shared m2u_all list and to the buyer's own
 * list, queues it for indexing, and returns state 0 with the id.
 */
package net.taltevan.isone.modules.credit.appraise.impl;

import java.util.Calendar;
import java.util.GregorianCalendar;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.credit.AppraiseUtil;
import net.taltevan.isone.modules.credit.appraise.IUserAppraiseService;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderUtil;

import org.json.JSONObject;

public class NormalUserAppraiseService extends AbstractAppraiseService implements IUserAppraiseService {

	public JSONObject addAppraise(String orderId, String userId, String merchantId, JSONObject jTempAppraiseInfo) throws Exception {

		JSONObject jResult = new JSONObject();
		// 检查评论内容是否合法
		if (!checkAppraiseContent(jTempAppraiseInfo)) {
			jResult.put("state", "1");
			jResult.put("msg", "评价的信息不合法，操作终止");
			return jResult;
		}

		JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
		if (jOrder == null) {
			jResult.put("state", "2");
			jResult.put("msg", "订单不存在，操作终止");
			return jResult;
		}
		String sellerId = OrderUtil.getSellerId(jOrder);
		if (!sellerId.equals(merchantId)) {
			jResult.put("state", "3");
			jResult.put("msg", "当前评论人不是订单的卖家，无权评论");
			return jResult;
		}
		String buyerId = OrderUtil.getBuyerId(jOrder);
		if (!buyerId.equals(userId)) {
			jResult.put("state", "4");
			jResult.put("msg", "被评论的用户不是当前订单的买家，操作终止");
			return jResult;
		}

		// 检查当前订单是否已经评论过
		String apprId = this.getAppraiseId(orderId, buyerId);
		// The id is fixed for each order and buyer pair (see getAppraiseId), so an existing record
		// here means this order was already appraised.
		JSONObject jAppraise = this.getAppraise(apprId);
		if (jAppraise != null) {
			jResult.put("state", "5");
			jResult.put("msg", "该订单已经评价过，不能重复评论");
			return jResult;
		}

		JSONObject jSeller = IsoneModulesEngine.merchantService.getMerchant(sellerId);
		if (jSeller == null) {
			jResult.put("state", "6");
			jResult.put("msg", "商家不存在，操作终止");
			return jResult;
		}
		JSONObject jBuyer = IsoneModulesEngine.userService.getUser(buyerId);
		if (jBuyer == null) {
			jResult.put("state", "7");
			jResult.put("msg", "会员不存在，操作终止");
			return jResult;
		}

		// Copies order fields into the appraisal itself; payTime is read with optString, so it
		// becomes an empty string when the pay state has none.
		JSONObject jOrderInfo = new JSONObject();
		String orderAliasCode = OrderUtil.getOrderAliasCode(jOrder);
		long orderCreateTime = OrderUtil.getOrderCreateTimeMilli(jOrder);
		JSONObject jOrderStates = OrderUtil.getStates(jOrder);
		JSONObject jOrderPay = OrderUtil.getPayState(jOrderStates);
		String orderPayTime = jOrderPay.optString("payTime");
		Calendar orderCreateCalendar = new GregorianCalendar();
		orderCreateCalendar.setTimeInMillis(orderCreateTime);
		orderCreateCalendar.get(Calendar.HOUR_OF_DAY);// 下单时间
		boolean isPayOnline = OrderHelper.isPayOnline(jOrder);// 是否使用在线支付
		jOrderInfo.put("orderId", orderId);
		jOrderInfo.put("orderAliasCode", orderAliasCode);
		jOrderInfo.put("orderCreateTime", orderCreateTime);
		jOrderInfo.put("orderPayTime", orderPayTime);
		jOrderInfo.put("sellerId", sellerId);
		jOrderInfo.put("buyerId", buyerId);
		jOrderInfo.put("isPayOnline", isPayOnline);

		long curTime = System.currentTimeMillis();
		jAppraise = new JSONObject();
		jAppraise.put("id", apprId);
		AppraiseUtil.setAppraiseType(jAppraise, "M2U");
		jAppraise.put("merchantId", sellerId);
		jAppraise.put("createTime", String.valueOf(curTime));
		jAppraise.put("orderInfo", jOrderInfo);
		jAppraise.put("process", false);
		jAppraise.put("appraiseObjId", buyerId);
		this.setAppraiseInfo(jAppraise, jTempAppraiseInfo);

		// The content is saved before the list entries and the index task are added, so both refer
		// to an id that already resolves to stored content.
		pigeon.getFlexObjectFactory().saveContent(apprId, jAppraise.toString());
		addAppraise2List("m2u_all", jAppraise);
		this.addAppraise2List(buyerId, jAppraise);

		// 执行评论内容索引的创建任务
		this.addIndexingQue(apprId);

		jResult.put("state", "0");
		jResult.put("id", apprId);
		return jResult;
	}

	private boolean checkAppraiseContent(JSONObject jTempAppraiseInfo) throws Exception {
		// A null payload, or a grade rejected by AppraiseUtil.validateStar, makes addAppraise stop
		// with state 1.
		if (jTempAppraiseInfo == null) return false;
		String grade = jTempAppraiseInfo.optString("grade");// 分数

		if (AppraiseUtil.validateStar(grade) == false) return false;
		return true;
	}

	private void setAppraiseInfo(JSONObject jAppraiseInfo, JSONObject jTempAppraiseInfo) throws Exception {
		JSONObject jm2u = new JSONObject();
		String grade = jTempAppraiseInfo.optString("grade");// 分数
		jm2u.put("grade", grade);
		// The grade string is parsed as an integer: "0" gives isCanModify true, while "1" or
		// higher gives false.
		if (Integer.parseInt(grade) < 1) {
			jm2u.put("isCanModify", true);
		} else {
			jm2u.put("isCanModify", false);
		}
		jm2u.put("comment", jTempAppraiseInfo.optString("comment"));
		jm2u.put("isAnonymity", jTempAppraiseInfo.optBoolean("isAnonymity", false));
		jm2u.put("effect", 0);
		jm2u.put("modify", 0);
		jAppraiseInfo.put("appraiseInfo", jm2u);
	}

	/**
	 * The id is deterministic for each pair: order "o1" and buyer "u9" give "appr_m2u_o1_u9",
	 * which lets addAppraise detect a repeat.
	 */
	public String getAppraiseId(String orderId, String buyerId) throws Exception {
		return "appr_m2u_" + orderId + "_" + buyerId;
	}

	/**
	 * Names the buyer's list of received appraisals, e.g. "u9_appraise2userList" for buyer "u9".
	 */
	@Override
	public String getListName(String buyerId) throws Exception {
		return buyerId + "_appraise2userList";
	}
}
