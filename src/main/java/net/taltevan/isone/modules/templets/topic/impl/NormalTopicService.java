/*
 * Manages topics, which are columns stored as JSON text in the pigeon content store; getTopicList
 * reads them from lists named "<mid>_<columnId>_children". Adding, nesting and deleting columns go
 * through the static IsoneBaseEngine.columnService, and ad places for copied module columns go
 * through IsoneModulesEngine.advService. Adding a topic with hasChildren set copies a template's
 * auto menu, duplicating each of its child columns and their ad places under the new topic with
 * fresh ids. A position change replaces the topic's entry in its parent's child list and then
 * rewrites the stored JSON.
 */
package net.taltevan.isone.modules.templets.topic.impl;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.templets.topic.ITopicService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalTopicService implements ITopicService {
	IPigeonEngine pigeon;

	public IPigeonEngine getPigeon() {
		return pigeon;
	}

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}

	public List<JSONObject> getTopicList(String mid, String columnId)
			throws Exception {
		// For mid "m1" and columnId "c9" this reads the list "m1_c9_children"; keepNull false
		// drops ids whose content is missing, so the result may be shorter than the list.
		String childList = mid + "_" + columnId + "_children";
		ISortList slist = pigeon.getListFactory().getList(childList, true);
		List<SortListObject> lst = slist.getRange(0, -1);
		return getListData(lst, false);
	}

	public List<JSONObject> getTopicList(String mid, String columnId,
			int startIdx, int cnt) throws Exception {
		String childList = mid + "_" + columnId + "_children";
		ISortList slist = pigeon.getListFactory().getList(childList, true);
		List<SortListObject> lst = slist.getRange(startIdx, cnt);
		return getListData(lst, false);
	}
	public ISortList getTopicSortList(String mid, String columnId) throws Exception{
		String childList = mid + "_" + columnId + "_children";
		ISortList slist = pigeon.getListFactory().getList(childList, true);
		return slist;
	}
	public JSONObject getTopic(String topicId) throws Exception {
		String s = pigeon.getFlexObjectFactory().getContent(topicId);
		if (StringUtils.isBlank(s)) {
			return null;
		}
		return new JSONObject(s);
	}

	public String addTopic(JSONObject jTopic) throws Exception {
		if (jTopic == null) {
			return null;
		}
		String id = jTopic.optString("id");
		String merchantId = jTopic.optString("merchantId");
		// A topic without merchantId is rejected with null before any id is assigned; later
		// rejections return null after the id has already been written into jTopic.
		if (StringUtils.isBlank(merchantId)) {
			return null;
		}
		if (StringUtils.isBlank(id)) {
			id = IsoneBaseEngine.columnService.getNewColumnId();
		}
		jTopic.put("id", id);
		// Only topics flagged hasChildren need a template and a parent column, because their
		// children are copied from an auto menu.
		if (jTopic.optBoolean("hasChildren", false)) {

			String template = jTopic.optString("template").trim();
			if (StringUtils.isBlank(template)) {
				return null;
			}
			String parentId = jTopic.optString("parentId").trim();
			if (StringUtils.isBlank(parentId)) {
				return null;
			}
			JSONObject jParent = IsoneBaseEngine.columnService
					.getColumn(parentId);
			if (jParent == null) {
				return null;
			}
			String layoutKey = jParent.optString("layoutKey");
			if (StringUtils.isBlank(layoutKey)) {
				// The parent's layoutKey selects the auto menu, falling back to the parent id:
				// parent "c1" with no layoutKey and template "t2" gives "auto_c1_t2".
				layoutKey = parentId;
			}

			String autoMenuId = "auto_" + layoutKey + "_" + template;
			JSONObject jAutoMenu = IsoneBaseEngine.columnService
					.getColumn(autoMenuId);

			// 没获取到自动菜单
			if (jAutoMenu == null) {
				return null;
			}
			jTopic.put("innername", jAutoMenu.optString("innername"));
			// The topic is added under its parent before its children are copied, since
			// addAutoChildren attaches every copy under the new topic id.
			IsoneBaseEngine.columnService.addToColumn(jTopic
					.optString("parentId"), jTopic);
			addAutoChildren(jAutoMenu, id, merchantId);
		} else {
			IsoneBaseEngine.columnService.addToColumn(jTopic
					.optString("parentId"), jTopic);
		}
		return id;
	}

	private void addAutoChildren(JSONObject jAuto, String parentId,
			String merchantId) throws Exception {
		String childrenColumn = jAuto.optString("children");
		if (StringUtils.isEmpty(childrenColumn))
			return;
		if (StringUtils.isEmpty(parentId))
			return;

		// Each comma-separated entry is trimmed, so "a, b" yields the source column ids "a" and
		// "b"; each source column must exist, since its JSON is modified directly.
		String[] children = childrenColumn.trim().split(",");
		for (int i = 0; i < children.length; i++) {
			JSONObject jChildren = IsoneBaseEngine.columnService
					.getColumn(children[i].trim());
			String childrenId = IsoneBaseEngine.columnService.getNewColumnId();
			jChildren.put("id", childrenId);
			jChildren.put("merchantId", merchantId);

			// Ad management columns list their ad place ids in "children"; that key is removed
			// from the copy, and each ad place is cloned with a new id that points at the new
			// column.
			if ("coltype_AdvMgt".equals(jChildren.optString("columntype"))) {
				String childrenAdvPlace = jChildren.optString("children");
				jChildren.remove("children");
				String[] childrenAdv = childrenAdvPlace.trim().split(",");
				for (int j = 0; j < childrenAdv.length; j++) {
					JSONObject jChildrenAdv = IsoneModulesEngine.advService
							.getAdvPlace(childrenAdv[j].trim());
					String advId = IsoneModulesEngine.advService
							.getNewAdvplaceId();
					jChildrenAdv.put("id", advId);
					jChildrenAdv.put("columnId", childrenId);
					IsoneModulesEngine.advService.addAdvPlace(jChildrenAdv,
							childrenId);
				}

			}else if ("coltype_OneAdverting".equals(jChildren.optString("columntype"))) {
				String childrenAdvPlace = jChildren.optString("advPlaceId");
				JSONObject jChildrenAdv = IsoneModulesEngine.advService
						.getAdvPlace(childrenAdvPlace);
				String advId = IsoneModulesEngine.advService
						.getNewAdvplaceId();
				jChildrenAdv.put("id", advId);
				jChildrenAdv.put("columnId", childrenId);
				// A single-ad column keeps one ad place in advPlaceId, so the copy's reference is
				// switched to the cloned place's new id.
				jChildren.put("advPlaceId", advId);
				IsoneModulesEngine.advService.addAdvPlace(jChildrenAdv,childrenId);
			}

			IsoneBaseEngine.columnService.addToColumn(parentId, jChildren);
		}
	}

	public void updateTopic(JSONObject jTopic,String userId,String columnId,String merchantId)
			throws Exception {
		String id = jTopic.optString("id");
		jTopic.put("lastModifyUserId", userId);
		jTopic.put("lastModifyTime", String.valueOf(System
				.currentTimeMillis()));
		int pos = jTopic.optInt("pos");
		JSONObject jOldTopic = getTopic(id);
		// The topic must already be stored, because its previous pos is needed to rebuild the old
		// sort entry; each pos becomes a key through getComparableString with 5 as the second
		// argument.
		int oldPos = jOldTopic.optInt("pos");
        SortListObject oldObj  = new SortListObject();
        oldObj.setObjid(id);
        oldObj.setKey(CommonTools.getComparableString(oldPos, 5));
        SortListObject newObj  = new SortListObject();
        newObj.setObjid(id);
        newObj.setKey(CommonTools.getComparableString(pos, 5));
        ISortList list = IsoneBaseEngine.columnService.getChildren(jTopic.optString("merchantId"), jTopic.optString("parentId"));
        // The old entry is deleted before the new one is added, so the topic keeps a single entry
        // in the list chosen by the merchantId and parentId inside jTopic.
        list.delete(oldObj);
        list.add(newObj);
		pigeon.getFlexObjectFactory().saveContent(id, jTopic.toString());
	}

	public void updatePosTopic(String topicId, int pos,String userId,String columnId,String merchantId)
			throws Exception {
		JSONObject jTopic = getTopic(topicId);
		int oldPos = jTopic.optInt("pos");
		jTopic.put("pos", pos);
        SortListObject oldObj  = new SortListObject();
        oldObj.setObjid(topicId);
        oldObj.setKey(CommonTools.getComparableString(oldPos, 5));
        SortListObject newObj  = new SortListObject();
        newObj.setObjid(topicId);
        newObj.setKey(CommonTools.getComparableString(pos, 5));
        ISortList list = IsoneBaseEngine.columnService.getChildren(jTopic.optString("merchantId"), jTopic.optString("parentId"));
        list.delete(oldObj);
        list.add(newObj);
		pigeon.getFlexObjectFactory().saveContent(topicId, jTopic.toString());
	}

	public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull)
			throws Exception {
		List<JSONObject> result = new Vector<JSONObject>();
		if (ids.size() == 0)
			return result;
		List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
		for (String s : lists) {
			if (StringUtils.isBlank(s)) {
				// With keepNull true each blank content keeps its slot as null; otherwise blanks
				// are skipped.
				if (keepNull) {
					result.add(null);
				}
				continue;
			}
			result.add(new JSONObject(s));
		}
		return result;
	}

	public List<JSONObject> getListData(List<SortListObject> sortList,
			boolean keepNull) throws Exception {
		if (sortList.size() == 0)
			return new Vector<JSONObject>();
		List<String> objIds = Util.getIds(sortList);
		return getListDataByIds(objIds, keepNull);
	}

	/**
	 * 	删除一级专题，二级栏目，三级模块
	 */
	public void deleteTopic(String topicId) throws Exception {
		// The topic column is deleted first, then every child column; a child that returns a child
		// list is handled recursively so its own descendants go too, and any other child is
		// deleted directly.
		IsoneBaseEngine.columnService.deleteColumn(topicId);
		List<JSONObject> list = IsoneBaseEngine.columnService
				.getAllColumnChildren(topicId);
		for (int i = 0; i < list.size(); i++) {
			JSONObject Json = list.get(i);
			if (IsoneBaseEngine.columnService.getChildren(Json.getString("id")) != null) {
				deleteTopic(Json.getString("id"));
			} else {
				IsoneBaseEngine.columnService.deleteColumn(Json
						.getString("id"));
			}
		}

	}
	/**
	 * 该专题下,有没栏目有值
	 * @param topicId
	 * @throws Exception
	 */
	public Boolean hasChildrenColumn(String topicId)
			throws Exception {
		if (IsoneBaseEngine.columnService.getChildren(topicId).getSize() > 0) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * 通过专题id和栏目名称获取栏目id
	 * @param columnId
	 * @param innername
	 * @return
	 * @throws Exception
	 */
	public String getColumnId(String columnId,String innername)throws Exception{
		String column = "";
		List<JSONObject> result = IsoneBaseEngine.columnService
		.getAllColumnChildren(columnId);
		// The loop does not stop at a match, so when several children share the innername the last
		// one's id wins; with no match the result is an empty string.
		for (Iterator it = result.iterator(); it.hasNext();) {
			JSONObject Json = (JSONObject) it.next();
			if(Json.opt("innername")!=null){
				if(Json.opt("innername").equals(innername)){
				column =	Json.optString("id");
				}
			}
		}
		return column;
	}
}
