/*
 * Stores movie rules as JSON content under a generated id, keeps a per-merchant sorted list of
 * those ids, and queues every change for search indexing. addMovieRule writes the content, then
 * adds the list entry, then queues the index task. deleteMovieRule marks the content as deleted
 * rather than removing it, and drops the list entry by rebuilding the same key. updateMovieRule
 * rewrites the content only. Reads go through the content store, and getMovieRule hides deleted
 * records.
 */
package net.taltevan.isone.modules.movie.rule.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.movie.rule.IMovieRuleService;
import net.taltevan.isone.modules.movie.tasks.MovieRuleIndexingTask;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.resourcelock.IResourceLock;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalMovieRuleService implements IMovieRuleService {
	IPigeonEngine pigeon;
	
	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}
	public IResourceLock getLock() {
		return pigeon.getLock();
	}

	private String getMovieRuleListName(String merchantId)
	{
		return merchantId + "_AllMovieRules";
	}

	/**
	 * Ids take the "movieRule_" prefix, which the document builder checks before it indexes
	 * anything.
	 */
	private String getNewId() throws Exception {
		return "movieRule_" + pigeon.getIdGenerator().getId("MovieRule");
	}

	@Override
	public ISortList getMovieRuleList(String merchantId) throws Exception {
		String listName = getMovieRuleListName(merchantId);
		return pigeon.getListFactory().getList(listName, true);
	}


	@Override
	public String addMovieRule(String merchantId, String userId, JSONObject jMovieRule) throws Exception {
		// The caller's object is changed: id, createTime (a string of milliseconds), createUserId
		// and merchantId are written into jMovieRule before it is saved.
		String id = getNewId();
		jMovieRule.put("id", id);
		long createTime = System.currentTimeMillis();
		jMovieRule.put("createTime", String.valueOf(createTime));
		jMovieRule.put("createUserId", userId);
		jMovieRule.put("merchantId", merchantId);
		pigeon.getFlexObjectFactory().saveContent(id, jMovieRule.toString());

		// The list position comes from the fixed rank 100 and the creation time; deleteMovieRule
		// must rebuild exactly this key to remove the entry.
		String key = getPosKey(100, createTime);
		ISortList list = getMovieRuleList(merchantId);
		SortListObject sobj = new SortListObject();
		sobj.setKey(key);
		sobj.setObjid(id);
		list.add(sobj);
		addIndexingQue(id);
		return id;
	}

	@Override
	public void updateMovieRule(String id, JSONObject jMovieRule)
			throws Exception {
		// Stops one rule's content from being saved under another id; a missing "id" reads as ""
		// and also fails.
		if (!id.equals(jMovieRule.optString("id")))
			throw new Exception("id not same");
		// Replaces the whole stored content; the sorted list entry is left alone, so its position
		// still follows the creation time.
		pigeon.getFlexObjectFactory().saveContent(id, jMovieRule.toString());
		addIndexingQue(id);
	}

	@Override
	public JSONObject getMovieRule(String id) throws Exception {
		String s = pigeon.getFlexObjectFactory().getContent(id);
		if (StringUtils.isNotBlank(s)) {
			JSONObject jMovieRule = new JSONObject(s);
			boolean isDeleted = jMovieRule.optBoolean("isDeleted");
			// Soft-deleted rules read as absent, the same as blank content.
			if (isDeleted) return null;
			return  jMovieRule;
		} else  {
			return null;
		}
	}
	
	@Override
	public void deleteMovieRule(String id,String userId) throws Exception{
		JSONObject jMovieRule = getMovieRule(id);
		// An unknown or already deleted rule makes this a no-op, so nothing is re-saved or
		// re-queued.
		if (jMovieRule == null) return;

		String merchantId  = jMovieRule.optString("merchantId");
		// addMovieRule saved createTime as a string; it is read back as a long so that the key
		// below matches the one used at insertion.
		long createTime = jMovieRule.optLong("createTime");
		jMovieRule.put("isDeleted", true);
		jMovieRule.put("deleteUserId", userId);
		jMovieRule.put("deleteTime", String.valueOf(System.currentTimeMillis()));
		pigeon.getFlexObjectFactory().saveContent(id, jMovieRule.toString());
		String key = getPosKey(100, createTime);
		ISortList list = getMovieRuleList(merchantId);
		SortListObject sobj = new SortListObject();
		sobj.setKey(key);
		sobj.setObjid(id);
		list.delete(sobj);
		addIndexingQue(id);
	}

	private String getPosKey(int pos, long time) throws Exception {
		// Joins the rank padded to width 5 and the creation time in whole seconds, width 11 and
		// passed through getRevertComparableString, with "_". For example, 1700000000999 ms
		// becomes 1700000000 s, so rules created in the same second with the same rank get the
		// same key.
		String key = CommonTools.getComparableString(pos, 5) + "_" +
		CommonTools.getRevertComparableString(time / 1000, 11);
		return key;
	}

	@Override
	public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull)
			throws Exception {
		List<JSONObject>  result = new Vector<JSONObject>();
		if (ids.size() == 0 )   return result;
		List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
		for (String s : lists) {
			// Blank contents are dropped, or kept as null when keepNull is set; unlike
			// getMovieRule, records marked isDeleted are returned as they are.
			if (StringUtils.isBlank(s)) {
				if (keepNull) 
					result.add(null);
				continue;
			}
			result.add(new JSONObject(s));
		}
		return result;
	}

	@Override
	public List<JSONObject> getListData(List<SortListObject> sortList,
			boolean keepNull) throws Exception {
		if (sortList.size() == 0 )   return new Vector<JSONObject>();
		List<String> objIds = Util.getIds(sortList);
		return getListDataByIds(objIds,keepNull);
	}
	@Override
	public void addIndexingQue(String objId) throws Exception {
		MovieRuleIndexingTask.addTaskQueue(objId);
	}
}
