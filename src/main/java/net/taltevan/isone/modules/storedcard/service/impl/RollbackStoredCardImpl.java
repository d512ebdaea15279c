/*
 * Keeps rollback records for stored card transactions as JSON content, indexed in one global
 * sorted list keyed by each record's createTime. buildRollbackInfo only assembles the record;
 * addRollbackInfo assigns an sRol_ id, saves the record and lists it; deleteRollbackInfo reloads
 * the record to rebuild the same list key before removing it. setPigeon must be called before any
 * store access.
 */
package net.taltevan.isone.modules.storedcard.service.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.modules.storedcard.service.IRollbackStoredCard;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class RollbackStoredCardImpl implements IRollbackStoredCard{

	IPigeonEngine pigeon;

	@Override
	public JSONObject buildRollbackInfo(
			String sCardId,
			String transAmt,
			String merchantId,
			String orderId,
			String aliasCode,
			String reason,
			String ip
	) throws Exception {

		JSONObject jRollbackInfo = new JSONObject();
		jRollbackInfo.put("sCardId",sCardId);
		jRollbackInfo.put("transAmt",transAmt);
		jRollbackInfo.put("merchantId",merchantId);
		jRollbackInfo.put("orderId",orderId);
		jRollbackInfo.put("aliasCode",aliasCode);
		jRollbackInfo.put("reason",reason);
		jRollbackInfo.put("ip",ip);
		// createTime is the source of the list key on both add and delete, so changing it after
		// adding would make delete build a different key.
		jRollbackInfo.put("createTime",System.currentTimeMillis());

		return jRollbackInfo;
	}


	public  String getNewId() throws Exception {
		return "sRol_" + pigeon.getIdGenerator().getId("storedCard_rollback");
	}

	@Override
	public String addRollbackInfo(JSONObject jRollbackInfo) throws Exception {

		String id=jRollbackInfo.optString("id");
		// 生成id
		if(StringUtils.isBlank(id)){
			id = getNewId();
		}
		jRollbackInfo.put("id",id);

		// 存储回滚信息对象到Object
		pigeon.getFlexObjectFactory().saveContent(id, jRollbackInfo.toString());

		// 添加到rollbackList中
		String key= CommonTools.getRevertComparableString(jRollbackInfo.optLong("createTime"),13);
		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		sobj.setKey(key);
		getRollbackInfoList().add(sobj);

		return id;
	}


	@Override
	public JSONObject getRollbackInfo(String id) throws Exception {

		// Also rejects a null id, since StringUtils.startsWith returns false for null.
		if (!StringUtils.startsWith(id, "sRol_")) {
			return null;
		}

		String s = pigeon.getFlexObjectFactory().getContent(id);

		if (StringUtils.isBlank(s)) {
			return null;
		}

		return new JSONObject(s);
	}

	@Override
	public void deleteRollbackInfo(String id) throws Exception {
		JSONObject jRollbackInfo = getRollbackInfo(id);
		// Unknown ids and ids without the sRol_ prefix make delete do nothing.
		if (jRollbackInfo == null) {return;}

		// 从rollbackList中移除
		String key= CommonTools.getRevertComparableString(jRollbackInfo.optLong("createTime"),13);
		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		sobj.setKey(key);
		getRollbackInfoList().delete(sobj);

		// 删除该对象
		pigeon.getFlexObjectFactory().saveContent(id, null);

	}


	@Override
	public ISortList getRollbackInfoList() throws Exception {
		final String listName = "rollbackStoredCardList_";
		return pigeon.getListFactory().getList(listName, true);
	}

	/**
	 * 根据编号列表获取回滚信息列表
	 *
	 * @param ids
	 * @return
	 * @throws Exception
	 */
	@Override
	public List<JSONObject> getListDataByIds(final List<String> ids,boolean keepNull) throws Exception {
		List<JSONObject> result = new Vector<JSONObject>();
		if (ids.size() == 0) return result;
		List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
		for (String s : lists) {
			if (StringUtils.isBlank(s)){
				// keepNull adds a null placeholder so the result stays aligned with ids; otherwise
				// missing records are skipped.
				if(keepNull){
					result.add(null);
				}
				continue;
			}
			result.add(new JSONObject(s));
		}
		return result;
	}


	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}
}
