/*
 * Persists payment transaction logs as JSON content in the pigeon store, lists each one under its
 * merchant and under head_merchant, and queues it for search indexing. Both add overloads end in
 * the same save, list and queue path, while reads fetch content by id. The pigeon engine is
 * injected through setPigeon and must be set before any other call.
 */
package net.taltevan.isone.modules.storedcard.service.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.lucene.task.StoredCardTransLogIndexingTask;
import net.taltevan.isone.modules.storedcard.service.IPayTransactionLog;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class PayTransactionLogImpl implements IPayTransactionLog {


	IPigeonEngine pigeon;

	public PayTransactionLogImpl() {

	}


	/**
	 * Ids carry the ptl_ prefix that getPayTransactionLog requires; ids supplied by callers
	 * without it are stored but never returned by that lookup.
	 */
	public String getNewId() throws Exception {
		return "ptl_" + pigeon.getIdGenerator().getId("payTransLogs");
	}


	void addToPayTransLogList(final String id, String merchantId) throws Exception {
		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		//用revert解决正序排列的问题
		sobj.setKey(CommonTools.getRevertComparableString(System.currentTimeMillis(), 13));
		//add the list of merchantId
		getPayTransactionLogList(merchantId).add(sobj);
		//add the list of head_merchant
		if(!"head_merchant".equals(merchantId)){
			getPayTransactionLogList("head_merchant").add(sobj);
		}
	}


	/**
	 * 存储交易日志
	 *
	 * @param jPayTransLog
	 * @return
	 * @throws Exception
	 */
	@Override
	public String addPayTransactionLog(JSONObject jPayTransLog, String merchantId) throws Exception {

		String id = jPayTransLog.optString("id");
		if (StringUtils.isBlank(id)) {
			id = getNewId();
		}
		// Writing the id back makes the stored JSON carry its own id, including when one was
		// generated.
		jPayTransLog.put("id", id);
		pigeon.getFlexObjectFactory().saveContent(id, jPayTransLog.toString());
		addToPayTransLogList(id, merchantId);
		addIndexingQue(id);

		return id;
	}

	@Override
	public String addPayTransactionLog(
			String sCardNo,
			String transAmount,
			long transTime,
			String merchantId,
			String reason,
			String orderAliases
	) throws Exception {

		JSONObject jPayTransLog = new JSONObject();
		jPayTransLog.put("sCardNo", sCardNo);
		jPayTransLog.put("transAmount", transAmount);
		jPayTransLog.put("transTime", transTime);
		jPayTransLog.put("merchantId", merchantId);
		jPayTransLog.put("reason", reason);
		jPayTransLog.put("orderAliases", orderAliases);

		String id = addPayTransactionLog(jPayTransLog, merchantId);

		return id;
	}

	/**
	 * 根据id查找交易日志
	 *
	 * @param id
	 * @return
	 * @throws Exception
	 */
	@Override
	public JSONObject getPayTransactionLog(String id) throws Exception {

		if (StringUtils.isBlank(id) || !id.startsWith("ptl_")) {
			return null;
		}

		String s = pigeon.getFlexObjectFactory().getContent(id);
		if (StringUtils.isBlank(s)) {
			return null;
		}

		return new JSONObject(s);
	}

	/**
	 * 根据商户查找交易日志列表
	 *
	 * @param merchantId
	 * @return
	 * @throws Exception
	 */
	@Override
	public ISortList getPayTransactionLogList(final String merchantId) throws Exception {
		// A null merchantId yields the list name payTransLog_null through string concatenation.
		String listName = "payTransLog_" + merchantId;
		return pigeon.getListFactory().getList(listName, true);
	}


	/**
	 * 根据对象编号列表获取储值卡对象
	 *
	 * @param ids
	 * @return
	 * @throws Exception
	 */
	@Override
	public List<JSONObject> getStoredCardByIds(final List<String> ids) throws Exception {
		List<JSONObject> result = new Vector<JSONObject>();
		// Empty input returns an empty Vector without touching the store; null ids would throw.
		if (ids.size() == 0) return result;
		List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
		for (String s : lists) {
			// Blank contents are dropped, so the result can be shorter than ids and its positions
			// need not line up with them.
			if (StringUtils.isNotBlank(s)) result.add(new JSONObject(s));
		}
		return result;
	}

	@Override
	public void addIndexingQue(final String objId) throws Exception {
		//1.添加到定时任务中
		StoredCardTransLogIndexingTask.addTaskQueue(objId);
	}

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}


}
