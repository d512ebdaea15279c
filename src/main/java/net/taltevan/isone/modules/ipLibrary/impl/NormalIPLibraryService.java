/*
 * Stores IP range records as JSON content in the pigeon store under ids of the form ip_<n>, lists
 * every record in one shared sort list keyed by creation time, and queues each added, updated or
 * deleted id for search indexing. Adding writes the content, then the list entry, then the
 * indexing task. Deleting rebuilds the same list key from the stored createTime to remove the
 * entry. setPigeon must be called before use.
 */
package net.taltevan.isone.modules.ipLibrary.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.lucene.task.IPLibraryIndexingTask;
import net.taltevan.isone.modules.ipLibrary.IIPLibraryService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalIPLibraryService implements IIPLibraryService {

	IPigeonEngine pigeon;

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}

	private String getNewId() throws Exception {
		return "ip_" + pigeon.getIdGenerator().getId("ipLibrary");
	}

	private String getListName() {
		return "IPLibrary";
	}

	private String getPosKey(long dateTime) throws Exception {
		return CommonTools.getComparableString(dateTime, 11);
	}

	public ISortList getList() throws Exception {
		return pigeon.getListFactory().getList(getListName(), true);
	}

	public void addIpLibrary(JSONObject jIp, String columnId,String userId)
			throws Exception {
		String id = jIp.optString("id");
		// A caller-supplied id is kept, so adding with an existing id overwrites that record's
		// content.
		if (StringUtils.isBlank(id)) {
			id = getNewId();
		}
		jIp.put("id", id);
		Long createTime = System.currentTimeMillis();
		jIp.put("createUserId", userId);
		jIp.put("createTime", String.valueOf(createTime));

		pigeon.getFlexObjectFactory().saveContent(id, jIp.toString());
		// The list key uses seconds while the record keeps milliseconds; for example, 5123 ms
		// becomes 5. deleteIpLibrary divides the same way so the keys match.
		createTime /= 1000;
		String newKey = getPosKey(createTime);
		SortListObject newObj = new SortListObject();
		newObj.setKey(newKey);
		newObj.setObjid(id);
		getList().add(newObj);
		addIndexingQue(id);
	}

	public void updateIpLibrary(String id, JSONObject jIp, String userId)
			throws Exception {
		if (StringUtils.isBlank(id)) {
			return;
		}
		// Only the content and indexing are touched, and the list key stays the one from creation.
		// jIp should therefore keep its createTime so that delete can find the entry.
		jIp.put("lastModifierUserId", userId);
		jIp.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
		pigeon.getFlexObjectFactory().saveContent(id, jIp.toString());
		addIndexingQue(id);
	}

	public JSONObject getIpLibrary(String id) throws Exception {
		if (StringUtils.isBlank(id)) {
			return null;
		}
		String s = pigeon.getFlexObjectFactory().getContent(id);
		if (StringUtils.isNotBlank(s))
			return new JSONObject(s);
		else
			return null;
	}

	public boolean deleteIpLibrary(String id) throws Exception {
		JSONObject jIpLibrary = getIpLibrary(id);
		if (jIpLibrary == null)
			return false;

		// createTime is stored as a string and optLong reads it back. An absent value gives 0,
		// which rebuilds a key that matches no entry.
		long createTime = jIpLibrary.optLong("createTime");
		createTime /= 1000;
		SortListObject sObj = new SortListObject();
		sObj.setObjid(id);
		sObj.setKey(getPosKey(createTime));
		getList().delete(sObj);
		// Content is cleared with null after the list entry is removed, and then the id is queued
		// for indexing.
		pigeon.getFlexObjectFactory().saveContent(id, null);
		addIndexingQue(id);
		return true;
	}

	public List<JSONObject> getListData(List<SortListObject> sortList)
			throws Exception {
		if (sortList.size() == 0)
			return new Vector<JSONObject>();
		else {
			List<String> objIds = Util.getIds(sortList);
			return getListDataByIds(sortList, objIds);
		}
	}

	public List<JSONObject> getListDataByIds(List<SortListObject> sortList,
			List<String> ids) throws Exception {
		List<JSONObject> result = new Vector<JSONObject>();
		// ids must line up with sortList by index. A blank content at position i deletes
		// sortList.get(i) from the list, pruning entries whose records are gone.
		if (ids.size() == 0)
			return result;
		List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
		for (int i = 0; i < lists.size(); i++) {
			String s = lists.get(i);
			if (StringUtils.isBlank(s))
				getList().delete(sortList.get(i));
			else {
				JSONObject jObj = new JSONObject(s);
				result.add(jObj);
			}
		}
		return result;
	}

	public List<JSONObject> getListDataByIds(List<String> ids)
			throws Exception {
		List<JSONObject> result = new Vector<JSONObject>();
		if (ids.size() == 0)
			return result;
		// Unlike the other overload, blank contents are only skipped, and the list is not pruned.
		List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
		for (int i = 0; i < lists.size(); i++) {
			String s = lists.get(i);
			if (StringUtils.isBlank(s))
				continue;
			else {
				JSONObject jObj = new JSONObject(s);
				result.add(jObj);
			}
		}
		return result;
	}

	public void addIndexingQue(String objId) throws Exception {
		IPLibraryIndexingTask.addTaskQueue(objId);
	}

}
