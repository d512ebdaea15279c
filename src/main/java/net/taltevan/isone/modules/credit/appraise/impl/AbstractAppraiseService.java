/*
 * Shared base for appraisal services: each appraisal is kept as a JSON string in the pigeon
 * flex-object store under its id, and appraisal ids are added to per-object sort lists whose names
 * the subclass supplies through getListName. Writers such as updateAppraiseState lock the
 * appraisal id, read, change and save the JSON, then queue the id for indexing. Readers turn
 * sort-list entries into ids and ids into JSONObjects, either skipping or keeping blank contents.
 * pigeon and lock must be injected through the setters before the store, list or lock methods run.
 */
package net.taltevan.isone.modules.credit.appraise.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.modules.credit.appraise.task.CreditAppraiseEffectTask;
import net.taltevan.isone.modules.credit.appraise.task.CreditAppraiseIndexTask;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.resourcelock.IResourceLock;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public abstract class AbstractAppraiseService {
	IPigeonEngine pigeon;
	IResourceLock lock;
	IQueueService indexingQueService;
	IQueueService creditAppraiseOnRealTimeQueService;

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}

	public void setLock(IResourceLock lock) {
		this.lock = lock;
	}

	public void setIndexingQueService(IQueueService indexingQueService) {
		this.indexingQueService = indexingQueService;
	}

	public void setCreditAppraiseOnRealTimeQueService(
			IQueueService creditAppraiseOnRealTimeQueService) {
		this.creditAppraiseOnRealTimeQueService = creditAppraiseOnRealTimeQueService;
	}

	// 添加到索引队列
	public void addIndexingQue(String apprId) throws Exception {
		// Hands the id and the current millisecond time to the index task's static queue; in these
		// services it is called after each save so the stored JSON gets indexed again.
		CreditAppraiseIndexTask.addTaskQueue(apprId, System.currentTimeMillis());
	}

	// 添加实时影响队列
	public void addOnRealTimeQue(String apprId) throws Exception {
		System.out.println("addTaskQueue apprId=" + apprId + "------\n");
		// Queues the id with the current time for the effect task; addAppraise calls this once,
		// after the appraisal has been saved and queued for indexing.
		CreditAppraiseEffectTask.addTaskQueue(apprId,
				System.currentTimeMillis());
	}

	/**
	 * Maps an object id to the sort-list name used by getAppraiseList, so each subclass decides
	 * which list its appraisals of a given object go into.
	 */
	abstract String getListName(String objId) throws Exception;

	// 返回新的回复Id
	public String getNewReplyId() throws Exception {
		// Reply ids come from the engine's generator under the AppraiseReply sequence and carry
		// the appraiseReply_ prefix.
		return "appraiseReply_"
				+ pigeon.getIdGenerator().getId("AppraiseReply");
	}

	// 添加评论到评论索引列表中
	// appraiseId 评价Id
	public void addAppraise2List(String objId, JSONObject jAppraise)
			throws Exception {
		// The id stored in the list is what readers later resolve back to content through
		// getListDataByIds.
		String appraiseId = jAppraise.optString("id");
		// optLong also converts the numeric string that addAppraise stores as createTime; a
		// missing createTime yields 0.
		String key = getPosKeyRevertTime(jAppraise.optLong("createTime"));

		SortListObject sobj = new SortListObject();
		sobj.setKey(key);
		sobj.setObjid(appraiseId);
		ISortList sortList = this.getAppraiseList(objId);
		sortList.add(sobj);
	}

	// 获得某个商品所有的评价列表
	public ISortList getAppraiseList(String objId) throws Exception {
		// The name comes from the subclass; in the after-service service, product P9 maps to
		// P9_AS_appraise2productList.
		String listName = this.getListName(objId);
		return pigeon.getListFactory().getList(listName, true);
	}

	// 获得某个商品所有的评价列表的JSONObject
	// isKeepNull 是否保持null （例如：分页查询时返回null，并且查询到尾部了，是否保持null值让客户端解析容易）
	// 如果null值很多的情况还是建议false
	public List<JSONObject> getListData(List<SortListObject> sortList,
			boolean isKeepNull) throws Exception {
		// Null or empty input gives a new empty Vector rather than null, so callers can iterate
		// without a check.
		if (sortList == null || sortList.size() == 0) {
			return new Vector<JSONObject>();
		}

		// Only the object ids are kept; the list keys play no part in the fetch.
		List<String> objIds = new Vector<String>();
		for (SortListObject sobj : sortList) {
			String objId = sobj.getObjid();
			objIds.add(objId);
		}

		return getListDataByIds(objIds, isKeepNull);
	}

	public List<JSONObject> getListDataByIds(List<String> ids,
			boolean keepNull) throws Exception {
		List<JSONObject> result = new Vector<JSONObject>();
		if (ids == null || ids.size() == 0) {
			return result;
		}
		// All contents are fetched in one call and handled in the order they are returned.
		List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
		for (String s : lists) {
			// A blank string means nothing is stored for that id. Example: contents [A, blank, C]
			// give [A, null, C] with keepNull and [A, C] without, so only keepNull keeps the
			// positions.
			if (StringUtils.isBlank(s)) {
				if (keepNull) {
					result.add(null);
				}
				continue;
			}

			result.add(new JSONObject(s));
		}

		return result;
	}

	// 获得评价
	public JSONObject getAppraise(String appraiseId) throws Exception {
		// A blank or missing stored string gives null, which callers treat as the appraisal not
		// existing.
		String s = pigeon.getFlexObjectFactory().getContent(appraiseId);
		if (StringUtils.isNotBlank(s)) {
			return new JSONObject(s);
		}
		return null;
	}

	public JSONObject getRelAppraise(String appraiseId) throws Exception {
		// Related appraisals are stored under relAppr_ plus the appraisal id; the result is null
		// when nothing is saved there.
		String relApprId = this.getRelAppraiseId(appraiseId);
		return this.getAppraise(relApprId);
	}

	// 更新评价状态
	// 返回是否成功
	public boolean updateAppraiseState(String apprId, boolean isScore,
			boolean isEffect) throws Exception {
		// The lock covers the read, the change and the save, so two writers on the same id cannot
		// interleave and lose an update; finally releases it on every exit, including the false
		// return.
		lock.Lock(apprId);
		try {
			JSONObject jAppraise = this.getAppraise(apprId);
			if (jAppraise == null) {
				return false;
			}
			jAppraise.put("isScore", isScore);
			jAppraise.put("isEffect", isEffect);
			pigeon.getFlexObjectFactory().saveContent(apprId,
					jAppraise.toString());
			// Queued after the save so that indexing reads the new flags.
			this.addIndexingQue(apprId);
			return true;
		} finally {
			lock.Unlock(apprId);
		}
	}

	/****** 工具方法 *******/

	// 获取时间倒序Key
	public String getPosKeyRevertTime(long dateTime) throws Exception {

		// The key format is left to CommonTools, with 14 passed through as given; addAppraise2List
		// uses the result as the sort key.
		return CommonTools.getRevertComparableString(dateTime, 14);
	}

	protected void setOrderInfo(JSONObject jAppraise, JSONObject jOrder,
			JSONObject jOrderItem) throws Exception {
		// A fresh orderInfo object is built, so any orderInfo already on the appraisal is
		// replaced, not merged.
		JSONObject jOrderInfo = new JSONObject();
		// 订单内容
		String orderId = OrderUtil.getOrderId(jOrder);
		String orderAliasCode = OrderUtil.getOrderAliasCode(jOrder);
		String sellerId = OrderUtil.getSellerId(jOrder);
		String buyerId = OrderUtil.getBuyerId(jOrder);
		long orderCreateTime = OrderUtil.getOrderCreateTimeMilli(jOrder);
		JSONObject jOrderStates = OrderUtil.getStates(jOrder);
		JSONObject jOrderPay = OrderUtil.getPayState(jOrderStates);
		// payTime is read with optString, so an order without one stores an empty string.
		String orderPayTime = jOrderPay.optString("payTime");
		boolean isPayOnline = OrderHelper.isPayOnline(jOrder);
		jOrderInfo.put("orderId", orderId);
		jOrderInfo.put("orderAliasCode", orderAliasCode);
		jOrderInfo.put("orderCreateTime", orderCreateTime);
		jOrderInfo.put("orderPayTime", orderPayTime);
		jOrderInfo.put("sellerId", sellerId);
		jOrderInfo.put("buyerId", buyerId);
		jOrderInfo.put("isPayOnline", isPayOnline);

		// Without an order item, the orderItem key is left out of orderInfo.
		if (jOrderItem != null) {
			jOrderInfo.put("orderItem", jOrderItem);

		}
		jAppraise.put("orderInfo", jOrderInfo);
	}

	// 获取关联评论Id
	public String getRelAppraiseId(String apprId) throws Exception {
		// Pure string derivation with no lookup: appr_1 becomes relAppr_appr_1.
		return "relAppr_" + apprId;
	}
}
