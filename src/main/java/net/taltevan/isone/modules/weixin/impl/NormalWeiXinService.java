/*
 * Stores WeiXin messages, send-queue entries, send logs and interface records through the pigeon
 * engine. Every record is saved as JSON text in one flex object store keyed by its id, and the id
 * prefixes keep the kinds apart. Messages, logs and interfaces are also indexed in named sort
 * lists. setPigeon must be called before the storage methods, which all reach storage through that
 * field.
 */
package net.taltevan.isone.modules.weixin.impl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.lucene.task.WeiXinLogIndexingTask;
import net.taltevan.isone.modules.email.EmailInterfaceUtil;
import net.taltevan.isone.modules.weixin.IWeiXinService;
import net.taltevan.isone.modules.weixin.WeiXinInterfaceUtil;
import net.taltevan.isone.modules.weixin.WeiXinSendTask;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 微信 服务接口实现
 */
public class NormalWeiXinService implements IWeiXinService{
	IPigeonEngine pigeon;
	public SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Override
	public String addWeiXin(JSONObject jWeiXin) throws Exception {
		int pos = jWeiXin.optInt("pos");
		String id = jWeiXin.optString("id");
		String title = jWeiXin.optString("subject");

		// A blank subject is rejected with NullPointerException before any id is generated or
		// anything is stored.
		if(StringUtils.isBlank(title)){
			throw new NullPointerException();
		}

		if (StringUtils.isBlank(id)) {
			id = getNewId();
			jWeiXin.put("id", id);
		}

		if (pos == 0) {
			jWeiXin.put("pos", 100);
			pos = 100;
		}

		pigeon.getFlexObjectFactory().saveContent(id, jWeiXin.toString());

		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		// deleteWeiXin rebuilds this key from the stored pos to find the list entry, so the stored
		// pos must stay equal to the pos used here.
		sobj.setKey(CommonTools.getRevertComparableString(pos, 10));
		getWeiXinList().add(sobj);

		return id;
	}

	@Override
	public void deleteWeiXin(String id) throws Exception {
		JSONObject jObj = getWeiXin(id);
		if (jObj == null) {
			return;
		}

		// getInt throws if the stored record lacks pos.
		getWeiXinList().delete(new SortListObject(CommonTools.getRevertComparableString(jObj.getInt("pos"), 10), id));
		pigeon.getFlexObjectFactory().saveContent(id, null);
	}

	@Override
	public JSONObject getWeiXin(String id) throws Exception {
		// Blank ids return null without touching storage; since all kinds share one store, any
		// stored id yields its record here.
		if(StringUtils.isBlank(id)){
			return null;
		}

		String s = pigeon.getFlexObjectFactory().getContent(id);

		if(StringUtils.isNotBlank(s)){
			return new JSONObject(s);
		}else{
			return null;
		}
	}

	@Override
	public ISortList getWeiXinList() throws Exception {
		return pigeon.getListFactory().getList("WeiXinList", true);
	}

	@Override
	public List<JSONObject> getListData(List<SortListObject> sortList,
			boolean keepNull) throws Exception {
		if (sortList.size() == 0) {
			return new Vector<JSONObject>();
		}
		// An empty list returns early without touching storage; otherwise Util.getIds turns the
		// entries into ids.
		return getListDataByIds(Util.getIds(sortList), keepNull);
	}

	@Override
	public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull)
			throws Exception {
		List<JSONObject> result = new Vector<JSONObject>();
		if (ids.size() == 0) {
			return result;
		}
		List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
		for (String s : lists) {
			if (StringUtils.isBlank(s)) {
				// With keepNull, blank contents become null entries, otherwise they are dropped;
				// e.g. contents [A, "", C] give [A, null, C] or [A, C].
				if (keepNull) {
					result.add(null);
				}
				continue;
			}
			result.add(new JSONObject(s));
		}
		return result;
	}

	@Override
	public void updateWeiXin(JSONObject jWeiXin) throws Exception {
		String id = jWeiXin.optString("id");
		// Only the content is rewritten; the WeiXinList entry keeps the key built at add time, and
		// a blank id is silently ignored.
		if (StringUtils.isNotBlank(id)) {
			pigeon.getFlexObjectFactory().saveContent(id, jWeiXin.toString());
		}

	}

	@Override
	public void sendWeiXinQue(JSONObject jWeiXin) throws Exception {
		//没有openId时不发送
		String toEmail = jWeiXin.optString("openId");
		// Messages without openId are dropped with no error and no log.
		if(StringUtils.isBlank(toEmail)){
			return;
		}

		//增加至消息发送队列
		int pos = jWeiXin.optInt("pos");
		String id = jWeiXin.optString("id");

		if (StringUtils.isBlank(id)) {
			id = getNewSMId();
			jWeiXin.put("id", id);
		}

		if (pos == 0) {
			jWeiXin.put("pos", 100);
			pos = 100;
		}
		pigeon.getFlexObjectFactory().saveContent(id, jWeiXin.toString());

		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		sobj.setKey(CommonTools.getRevertComparableString(pos, 10));

		// Queues a WeiXinSendTask holding just this id; the task reloads the record through
		// getSendQue, so the content has to be saved first, as above.
		WeiXinSendTask.addTaskQueue(id);
	}

	@Override
	public void deleteSendQue(String id) throws Exception {
		JSONObject jObj = getSendQue(id);
		if (jObj == null) {
			return;
		}

		getSendQuePigeonList().delete(new SortListObject(CommonTools.getRevertComparableString(jObj.getInt("pos"), 10), id));
		pigeon.getFlexObjectFactory().saveContent(id, null);
	}

	@Override
	public JSONObject getSendQue(String id) throws Exception {
		if(StringUtils.isBlank(id)){
			return null;
		}

		String s = pigeon.getFlexObjectFactory().getContent(id);
		if(StringUtils.isNotBlank(s)){
			return new JSONObject(s);
		}else{
			return null;
		}
	}

	@Override
	public List<JSONObject> getSendQueList() throws Exception {
		ISortList list = getSendQuePigeonList();
		return getListData(list.getRange(0, -1), false);
	}

	@Override
	public void sendWeiXinLog(JSONObject jWeiXin) throws Exception {
		// A formatter is built per call because SimpleDateFormat instances are not thread-safe.
		SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		String id = getNewEmailLogId();

		Date time = new Date();

		String sendTime = dayFormat.format(time);

		// The caller's object is changed in place, and any id or sendTime it carried is
		// overwritten.
		jWeiXin.put("id", id);
		jWeiXin.put("sendTime", sendTime);
		pigeon.getFlexObjectFactory().saveContent(id, jWeiXin.toString());

		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		// The key is the send time in units of 100 ms at width 11; e.g. 1,234,567,890,123 ms / 100
		// = 12,345,678,901, which fills all 11 digits.
		sobj.setKey(CommonTools.getRevertComparableString(time.getTime() / 100L, 11));
		getWeiXinLogPigeonList().add(sobj);
		// The new log id is also queued for WeiXinLogIndexingTask.
		WeiXinLogIndexingTask.addTaskQueue(id);

	}

	@Override
	public JSONObject getWeiXinLog(String id) throws Exception {
		if(StringUtils.isBlank(id)){
			return null;
		}
		String s = pigeon.getFlexObjectFactory().getContent(id);
		if(StringUtils.isNotBlank(s)){
			return new JSONObject(s);
		}else{
			return null;
		}
	}

	@Override
	public ISortList getWeiXinLogPigeonList() throws Exception {
		return pigeon.getListFactory().getList("WeiXinLog", true);
	}

	@Override
	public String addWeiXinInterface(JSONObject jWeiXinInterface)
			throws Exception {
		String id = jWeiXinInterface.optString("id");

		if (StringUtils.isBlank(id)) {
			id = getNewEmailInterfaceId();
		}
		jWeiXinInterface.put("id", id);

		pigeon.getFlexObjectFactory().saveContent(id, jWeiXinInterface.toString());

		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		// Every interface shares this fixed key built from 100 at width 5, so
		// deleteWeiXinInterface can rebuild it from the id alone.
		sobj.setKey(CommonTools.getComparableString(100L, 5));
		getWeiXinInterfacePigeonList().add(sobj);

		return id;
	}

	@Override
	public void updateWeiXinInterface(JSONObject jWeiXinInterface)
			throws Exception {
		String id = jWeiXinInterface.optString("id");

		// Saves under whatever id the object holds, with no blank check and no list change.
		pigeon.getFlexObjectFactory().saveContent(id, jWeiXinInterface.toString());
	}

	@Override
	public void deleteWeiXinInterface(String id) throws Exception {
		JSONObject jObj = getWeiXinInterface(id);
		if (jObj == null) {
			return;
		}

		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		sobj.setKey(CommonTools.getComparableString(100L, 5));

		getWeiXinInterfacePigeonList().delete(sobj);

		pigeon.getFlexObjectFactory().saveContent(id, null);
	}

	@Override
	public JSONObject getWeiXinInterface(String id) throws Exception {
		String s = pigeon.getFlexObjectFactory().getContent(id);

		if(StringUtils.isBlank(s)){
			return null;
		}

		return new JSONObject(s);
	}

	@Override
	public ISortList getWeiXinInterfacePigeonList() throws Exception {
		return pigeon.getListFactory().getList("WeiXinInterface", true);
	}

	@Override
	public void addWeiXinInterfaceParams(String weiXinInterfaceId,
			JSONArray parameters) throws Exception {
		JSONObject jEmailInterface = getWeiXinInterface(weiXinInterfaceId);

		for (int i = 0; i < parameters.length(); i++) {
			JSONObject jObj = parameters.getJSONObject(i);
			WeiXinInterfaceUtil.addParameter(jEmailInterface, jObj);
		}

		// Parameters are merged into the loaded record, replacing same-named ones, and the whole
		// record is saved once at the end.
		updateWeiXinInterface(jEmailInterface);
	}

	@Override
	public void deleteWeiXinInterfaceParams(String weiXinInterfaceId,
			String innerName) throws Exception {
		JSONObject jEmailInterface = getWeiXinInterface(weiXinInterfaceId);

		// The record is saved only when a parameter was actually removed.
		boolean isOK = EmailInterfaceUtil.removeParameter(jEmailInterface, innerName);

		if (isOK) {
			updateWeiXinInterface(jEmailInterface);
		}
	}
	/**
	 * 获取微信接口Id
	 * @return
	 * @throws Exception
	 */
	public String getNewEmailInterfaceId() throws Exception {
		// Each id is a kind prefix plus a value from the id generator under that kind's list name.
		String id = "weiXinInterface_" + pigeon.getIdGenerator().getId("WeiXinInterface");
		return id;
	}

	/**
	 * 获取微信Log Id
	 * @return
	 * @throws Exception
	 */
	public String getNewEmailLogId() throws Exception {
		String id = "weiXinLog_" + pigeon.getIdGenerator().getId("WeiXinLog");
		return id;
	}

	public ISortList getSendQuePigeonList() throws Exception{
		return pigeon.getListFactory().getList("WeiXinQue", true);
	}

	public String getNewSMId() throws Exception{
		String id = "weiXinque_"+pigeon.getIdGenerator().getId("WeiXinQue");
		return id;
	}
	public String getNewId() throws Exception{
		String id = "weiXin_"+pigeon.getIdGenerator().getId("WeiXinList");
		return id;
	}

	/* (non-Javadoc)
	 * @see net.taltevan.isone.modules.weixin.IWeiXinService#getPigeon()
	 */
	@Override
	public IPigeonEngine getPigeon() {
		return pigeon;
	}

	/* (non-Javadoc)
	 * @see net.taltevan.isone.modules.weixin.IWeiXinService#setPigeon(net.taltevan.pigeon.adapter.IPigeonEngine)
	 */
	@Override
	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}

}
