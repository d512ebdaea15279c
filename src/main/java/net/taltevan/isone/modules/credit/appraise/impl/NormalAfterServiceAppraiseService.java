/*
 * Handles after-service appraisals of type U2P_AS: the buyer rates a product from an order, users
 * reply to that appraisal, and the appraisal or a reply gets a certify state. Each public
 * operation locks on the appraisal id, checks its input, loads the appraisal JSON, changes it,
 * saves it through the base class's store and queues the id for indexing. Results come back as a
 * JSONObject whose state is "0" on success, a numeric code for a rejected input, or "error" with
 * the exception message. The appraisal id is built from order, product and SKU, so each order line
 * has at most one appraisal.
 */
package net.taltevan.isone.modules.credit.appraise.impl;

import net.taltevan.isone.commons.TextUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.credit.AppraiseUtil;
import net.taltevan.isone.modules.credit.CreditConstants;
import net.taltevan.isone.modules.credit.appraise.IProductAppraiseService;
import net.taltevan.isone.modules.credit.appraise.ReplyAppraiseUtil;
import net.taltevan.isone.modules.credit.appraise.events.AfterServiceAppraiseEventHelper;
import net.taltevan.isone.modules.order.OrderUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NormalAfterServiceAppraiseService extends AbstractAppraiseService
		implements IProductAppraiseService {

	// 添加对商家售后服务态度的评论
	// type ： U2P_AS
	public JSONObject addAppraise(String orderId, String userId,
			String productId, String skuId, JSONObject jTempAppraiseInfo)
			throws Exception {
		// Codes 1 to 7 follow the order of the checks, so the first failing check decides the
		// code; exceptions are caught and reported as state error instead of being thrown.
		JSONObject jResult = new JSONObject();
		// Example: order O1, product P9 and SKU S2 give appr_as_O1_P9_S2. The lock is taken on
		// this id before the duplicate check, so two simultaneous submissions for the same line
		// cannot both get past state 5.
		String apprId = this.getAppraiseId(orderId, productId, skuId);
		lock.Lock(apprId);
		try {
			if (!this.checkAppraiseContent(jTempAppraiseInfo)) {
				jResult.put("state", "1");
				jResult.put("msg", "评价的信息不合法，操作终止");
				return jResult;
			}

			// 检查订单是否存在
			JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
			if (jOrder == null) {
				jResult.put("state", "2");
				jResult.put("msg", "订单不存在，操作终止");
				return jResult;
			}

			// 检查订单是否存在此商品
			JSONObject jOrderItem = this.getOrderItem(jOrder, productId, skuId);
			if (jOrderItem == null) {
				jResult.put("state", "3");
				jResult.put("msg", "订单不存在评价的商品，操作终止");
				return jResult;
			}

			// 检查评论人是否是订单的买家
			String buyerId = OrderUtil.getBuyerId(jOrder);
			// 评论人和买家不一致
			if (userId != null && !buyerId.equals(userId)) {
				// Reached only when userId is given and differs from the order's buyer; a null
				// userId skips this check, and the appraisal is still recorded under the buyer.
				jResult.put("state", "4");
				jResult.put("msg", "当前评论人不是订单的买家，无权评论");
				return jResult;
			}

			// 检测该订单和商品组合是否已经评论过

			JSONObject jAppraise = this.getAppraise(apprId);
			if (jAppraise != null) {
				jResult.put("state", "5");
				jResult.put("msg", "该商品已经评价过，不能重复评论");
				return jResult;
			}

			// 检查商家是否存在
			String sellerId = OrderUtil.getSellerId(jOrder);
			JSONObject jSeller = IsoneModulesEngine.merchantService
					.getMerchant(sellerId);
			if (jSeller == null) {
				jResult.put("state", "6");
				jResult.put("msg", "商家不存在，操作终止");
				return jResult;
			}

			// 获得买家
			JSONObject jBuyer = IsoneModulesEngine.userService.getUser(buyerId);
			if (jBuyer == null) {
				jResult.put("state", "7");
				jResult.put("msg", "会员不存在，操作终止");
				return jResult;
			}

			long curTime = System.currentTimeMillis();

			// 创建评价的对象
			jAppraise = new JSONObject();
			// 设置评价主键Id
			jAppraise.put("id", apprId);
			// 设置评价类型
			AppraiseUtil.setAppraiseType(jAppraise, "U2P_AS");
			// 设置负责人Id
			jAppraise.put("merchantId", sellerId);
			// 设置评论人的Id
			jAppraise.put("createUserId", buyerId);
			// createTime is stored as a millisecond string; addAppraise2List reads it back through
			// optLong to build the list key.
			jAppraise.put("createTime", String.valueOf(curTime));
			// 是否处理和回复
			jAppraise.put("process", false);

			// 设置评论的对象
			jAppraise.put("appraiseObjId", productId);

			// 设置订单信息
			this.setOrderInfo(jAppraise, jOrder, jOrderItem);

			// 设置评价信息
			setAppraiseInfo(jAppraise, jTempAppraiseInfo);

			// 保存评价
			pigeon.getFlexObjectFactory().saveContent(apprId,
					jAppraise.toString());
			// 保存Appraise到各自list
			this.addAppraise2List("u2p_as_all", jAppraise);
			// With the call before it, the appraisal goes into two lists,
			// u2p_as_all_AS_appraise2productList and, for product P9, P9_AS_appraise2productList.
			this.addAppraise2List(productId, jAppraise);

			// 添加Appraise到被评对象索引列表
			this.addIndexingQue(apprId);

			// 添加Appraise到计分队列
			this.addOnRealTimeQue(apprId);

			//添加评论后的事件处理
			AfterServiceAppraiseEventHelper.addAfterServiceAppraiseAfterEvent(apprId);

			// State 0 is set only after the save, both list adds, both queues and the event; if
			// any of them throws, the steps already done stay in place and state error is
			// returned.
			jResult.put("state", "0");
			jResult.put("id", apprId);
		} catch (Exception e) {
			e.printStackTrace();
			jResult.put("state", "error");
			jResult.put("msg", "系统异常：" + e.getMessage());
		} finally {
			lock.Unlock(apprId);
		}
		return jResult;
	}

	/**
	 * 添加针对评论的回复
	 */
	public JSONObject addAppraiseReply(String apprId, String userId,
			JSONObject jTempReplyAppraise) throws Exception {
		// The lock is taken before the parameter check, and the finally block releases it on every
		// path.
		JSONObject jResult = new JSONObject();
		lock.Lock(apprId);
		try {
			// 检查参数是否合法
			if (StringUtils.isBlank(apprId) || StringUtils.isBlank(userId)
					|| jTempReplyAppraise == null) {
				jResult.put("state", "1");
				jResult.put("msg", "参数错误，操作终止");
				return jResult;
			}

			// 获得评价Object对象
			JSONObject jAppraise = this.getAppraise(apprId);
			if (jAppraise == null) {
				jResult.put("state", "2");
				jResult.put("msg", "评价不存在，操作终止");
				return jResult;
			}

			// 创建回复
			long curTime = System.currentTimeMillis();
			JSONObject jReply = new JSONObject();
			// Each reply gets a freshly generated id, which deleteAppraiseReply and
			// updateAppraiseReplyCertifyState match on.
			jReply.put("id", this.getNewReplyId());
			jReply.put("createUserId", userId);
			jReply.put("createTime", String.valueOf(curTime));
			// Only comment and isAnonymity come from the input; the author and time come from the
			// arguments and the clock, and the comment passes through TextUtil.filterScript.
			jReply.put("comment", TextUtil.filterScript(jTempReplyAppraise.optString("comment")));
			jReply.put("isAnonymity",
					jTempReplyAppraise.optBoolean("isAnonymity", false));

			// The reply is attached to jAppraise, which is then saved as a whole.
			ReplyAppraiseUtil.addReply(jAppraise, jReply);

			// 保存评论
			pigeon.getFlexObjectFactory().saveContent(apprId,
					jAppraise.toString());

			// 添加Appraise到被评对象索引列表
			this.addIndexingQue(apprId);

			jResult.put("state", "0");
		} catch (Exception e) {
			e.printStackTrace();
			jResult.put("state", "error");
			jResult.put("msg", "系统异常：" + e.getMessage());
			return jResult;
		} finally {
			lock.Unlock(apprId);
		}
		return jResult;
	}

	// 删除回复记录
	public JSONObject deleteAppraiseReply(String apprId, String userId,
			String replyId) throws Exception {
		JSONObject jResult = new JSONObject();
		lock.Lock(apprId);
		try {
			// 检查参数是否合法
			if (StringUtils.isBlank(apprId) || StringUtils.isBlank(userId)
					|| replyId == null) {
				// replyId is only tested for null, while apprId and userId must be non-blank.
				jResult.put("state", "1");
				jResult.put("msg", "参数错误，操作终止");
				return jResult;
			}

			// 获得评价Object对象
			JSONObject jAppraise = this.getAppraise(apprId);
			if (jAppraise == null) {
				jResult.put("state", "2");
				jResult.put("msg", "评价不存在，操作终止");
				return jResult;
			}

			// Only a reply whose id matches and whose author differs from userId stops the delete
			// with state 3; if no reply has replyId, nothing is refused and the remove, save and
			// re-index still run.
			JSONArray replies = ReplyAppraiseUtil.getReplies(jAppraise);
			for (int k = 0; k < replies.length(); k++) {
				JSONObject jReply = replies.optJSONObject(k);
				if (replyId.equals(jReply.optString("id"))
						&& !userId.equals(jReply.optString("createUserId"))) {
					jResult.put("state", "3");
					jResult.put("msg", "当前用户不是回复的作者，无权删除");
					return jResult;
				}
			}
			ReplyAppraiseUtil.removeReply(jAppraise, replyId);

			// 保存评论
			pigeon.getFlexObjectFactory().saveContent(apprId,
					jAppraise.toString());

			// 添加Appraise到被评对象索引列表
			this.addIndexingQue(apprId);

			jResult.put("state", "0");
		} catch (Exception e) {
			e.printStackTrace();
			jResult.put("state", "error");
			jResult.put("msg", "系统异常：" + e.getMessage());
			return jResult;
		} finally {
			lock.Unlock(apprId);
		}
		return jResult;
	}

	/**
	 * 更改评论认证状态
	 * 
	 * @param apprId
	 *            评论Id
	 * @param toCertifySate
	 *            认证状态
	 * @return
	 */
	public JSONObject updateAppraiseCertifyState(String apprId, String userId,
			String toCertifySate, String reason) throws Exception {
		JSONObject jResult = new JSONObject();
		lock.Lock(apprId);
		try {
			// 检查参数是否合法
			if (StringUtils.isBlank(apprId) || StringUtils.isBlank(userId)
					|| StringUtils.isBlank(toCertifySate)) {
				jResult.put("state", "1");
				jResult.put("msg", "参数错误，操作终止");
				return jResult;
			}

			// 获得评价Object对象
			JSONObject jAppraise = this.getAppraise(apprId);
			if (jAppraise == null) {
				jResult.put("state", "2");
				jResult.put("msg", "评价不存在，操作终止");
				return jResult;
			}

			// Order here: set the state with the certifying user and reason, save, fire the
			// certify event, then queue indexing, so the event runs after the new state is stored.
			AppraiseUtil.setCertifyState(jAppraise, userId, toCertifySate,
					reason);

			// 保存评论
			pigeon.getFlexObjectFactory().saveContent(apprId,
					jAppraise.toString());

			//添加评论信用认证后的事件处理
			AfterServiceAppraiseEventHelper.certifyAfterServiceAppraiseAfterEvent(apprId);

			// 添加Appraise到被评对象索引列表
			this.addIndexingQue(apprId);

			jResult.put("state", "0");
		} catch (Exception e) {
			e.printStackTrace();
			jResult.put("state", "error");
			jResult.put("msg", "系统异常：" + e.getMessage());
			return jResult;
		} finally {
			lock.Unlock(apprId);
		}
		return jResult;
	}

	// 更改回复Id 的认证状态
	public JSONObject updateAppraiseReplyCertifyState(String apprId,
			String userId, String replyId, String toCertifySate, String reason)
			throws Exception {
		JSONObject jResult = new JSONObject();
		lock.Lock(apprId);
		try {
			// 检查参数是否合法
			if (StringUtils.isBlank(apprId) || StringUtils.isBlank(userId)
					|| StringUtils.isBlank(replyId)
					|| StringUtils.isBlank(toCertifySate)) {
				jResult.put("state", "1");
				jResult.put("msg", "参数错误，操作终止");
				return jResult;
			}

			// 获得评价Object对象
			JSONObject jAppraise = this.getAppraise(apprId);
			if (jAppraise == null) {
				jResult.put("state", "2");
				jResult.put("msg", "评价不存在，操作终止");
				return jResult;
			}

			// Works like the appraisal certify update but on the single reply named by replyId,
			// and fires no event.
			ReplyAppraiseUtil.setCertifyState(jAppraise, userId, replyId,
					toCertifySate, reason);

			// 保存评论
			pigeon.getFlexObjectFactory().saveContent(apprId,
					jAppraise.toString());

			// 添加Appraise到被评对象索引列表
			this.addIndexingQue(apprId);

			jResult.put("state", "0");
		} catch (Exception e) {
			e.printStackTrace();
			jResult.put("state", "error");
			jResult.put("msg", "系统异常：" + e.getMessage());
			return jResult;
		} finally {
			lock.Unlock(apprId);
		}
		return jResult;
	}

	public JSONObject getOrderItem(JSONObject jOrder, String productId,
			String skuId) throws Exception {
		// Looks up the order line that matches both product and SKU; null means the order has no
		// such line, which addAppraise reports as state 3.
		JSONArray items = OrderUtil.getItems(jOrder);
		return OrderUtil.getItem(items, productId, skuId);
	}

	// 检查评价的内容是否合法
	private boolean checkAppraiseContent(JSONObject jTempAppraiseInfo)
			throws Exception {
		// Only presence and star are checked; the comment is filtered later in setAppraiseInfo but
		// not validated.
		if (jTempAppraiseInfo == null) {
			return false;
		}
		// 检测分数是否合法
		String star = jTempAppraiseInfo.optString("star");
		if (!AppraiseUtil.validateStar(star)) {
			return false;
		}

		return true;
	}

	private void setAppraiseInfo(JSONObject jAppraise,
			JSONObject jTempAppraiseInfo) throws Exception {
		JSONObject ju2p = new JSONObject();
		// The star string is stored exactly as given, since checkAppraiseContent has already
		// validated it.
		String star = jTempAppraiseInfo.optString("star");
		ju2p.put("star", star);
		// isCanModify is fixed to false for this appraisal type.
		ju2p.put("isCanModify", false);
		// 过滤script标签
		String filterContent = TextUtil.filterScript(jTempAppraiseInfo
				.optString("comment"));
		ju2p.put("comment", filterContent);
		ju2p.put("isAnonymity",
				jTempAppraiseInfo.optBoolean("isAnonymity", false));
		// A new appraisal starts uncertified with isEffect and isScore false; updateAppraiseState
		// in the base class is what sets those two flags.
		ju2p.put("certifyState", CreditConstants.CERTIFY_STATE_NOT);

		jAppraise.put("isEffect", false);
		jAppraise.put("isScore", false);
		jAppraise.put("appraiseInfo", ju2p);

	}

	@Override
	public JSONObject getAppraise(String orderId, String productId,
			String skuId) throws Exception {
		// Uses the same id derivation as addAppraise, so it finds the appraisal for one order line
		// or returns null.
		String apprId = this.getAppraiseId(orderId, productId, skuId);
		return this.getAppraise(apprId);
	}

	@Override
	public String getAppraiseId(String orderId, String productId, String skuId)
			throws Exception {
		return "appr_as_" + orderId + "_" + productId + "_" + skuId;
	}

	@Override
	public String getListName(String productId) throws Exception {
		// Example: product P9 maps to P9_AS_appraise2productList, and the fixed u2p_as_all id used
		// by addAppraise is mapped the same way.
		return productId + "_AS_appraise2productList";
	}

	@Override
	public JSONObject addRelAppraise(String apprId, String userId,
			JSONObject jTempRelAppraise) throws Exception {
		// This service builds no related appraisal and returns null for any input.
		return null;
	}

	@Override
	public JSONObject getAppraise(String productId, String userId)
			throws Exception {

		// A lookup by product and user alone returns null here; after-service appraisals are found
		// by order, product and SKU.
		return null;
	}

	@Override
	public JSONObject addAppraise(String userId, String productId,
			JSONObject jTempAppraiseInfo) throws Exception {
		// Adding without an order returns null; addAppraise with an orderId is the path that
		// stores an appraisal.
		return null;
	}
}
