/*
 * Stores ad places and ads as JSON text in the pigeon content store, keyed by id, and keeps their
 * membership and order in named sort lists from the pigeon list factory. Ad places are listed
 * under columnId plus "_advplace". Non-default ads are listed under advPlaceId, "_" and merchant
 * id, keyed by a comparable string of their pos, which defaults to 100. Writes touch both the
 * content store and a list. A removal rebuilds the entry with the same id and key that were used
 * when it was added. Reads take ids from a list range and then load all contents in one batch
 * through getListDataByIds.
 */
package net.taltevan.isone.modules.adv.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.adv.IAdvService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalAdvService implements IAdvService {

	/**
	 * Every method reaches the content store, list factory or id generator through this engine, so
	 * setPigeon must run before any other call.
	 */
	IPigeonEngine pigeon;

	public IPigeonEngine getPigeon() {
		return pigeon;
	}

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}

	@Override
	public String addAdvPlace(JSONObject jAdvPlace, String columnId)
			throws Exception {
		String id = jAdvPlace.optString("id");
		// An id already present in the JSON is kept; only a blank one gets a new "advplace_" id.
		if (StringUtils.isBlank(id)) {
			id = getNewAdvplaceId();
		}

		jAdvPlace.put("id", id);
		jAdvPlace.put("columnId", columnId);

		// 存入列表池
		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		// Every ad place is added under this same fixed key, built from 100 with width 10;
		// deleteAdvPlace rebuilds exactly this key to remove the entry.
		sobj.setKey(CommonTools.getRevertComparableString(100L, 10));

		getList(columnId).add(sobj);

		pigeon.getFlexObjectFactory().saveContent(id, jAdvPlace.toString());

		return id;
	}

	@Override
	public void deleteAdvPlace(String advPlaceId) throws Exception {
		// The stored columnId is needed to find the list that holds the place; missing content
		// means there is nothing to remove.
		JSONObject jObj = getAdvPlace(advPlaceId);
		if (jObj == null) {
			return;
		}
		SortListObject sobj = new SortListObject();
		sobj.setObjid(advPlaceId);
		sobj.setKey(CommonTools.getRevertComparableString(100L, 10));
		getList(jObj.getString("columnId")).delete(sobj);

		// Content is cleared by saving null after the list entry is removed.
		pigeon.getFlexObjectFactory().saveContent(advPlaceId, null);

	}

	@Override
	public void updateAdvPlace(JSONObject jAdvPlace) throws Exception {
		// Only content is rewritten; list membership is untouched, so a changed columnId in the
		// JSON does not move the place to another column's list.
		String id = jAdvPlace.optString("id");
		pigeon.getFlexObjectFactory().saveContent(id, jAdvPlace.toString());
	}

	@Override
	public JSONObject getAdvPlace(String advPlaceId) throws Exception {
		String s = pigeon.getFlexObjectFactory().getContent(advPlaceId);
		if (StringUtils.isBlank(s)) {
			return null;
		}
		return new JSONObject(s);
	}

	@Override
	public List<JSONObject> getAdvPlaceList(String columnId) throws Exception {
		// A blank column returns an empty list without touching the list factory.
		if (StringUtils.isBlank(columnId)) {
			return new Vector<JSONObject>();
		}
		ISortList slist = getList(columnId);
		List<SortListObject> list = slist.getRange(0, -1);
		// With keepNull true the result keeps one slot per list entry, null for blank or isDelete
		// content, so positions line up with list order.
		return getListData(list, true);
	}

	@Override
	public String addAdvertising(JSONObject jAdvertising, String advPlaceId,
			String isDefault, String merchnatId) throws Exception {
		String advertisingId = jAdvertising.optString("id");
		if (StringUtils.isBlank(advertisingId)) {
			advertisingId = getNewAdvertisingId();
		}
		jAdvertising.put("id", advertisingId);
		// A missing, non-numeric or zero pos becomes 100; a parsed value is written back in
		// canonical form, e.g. "007" parses to 7 and is stored as "7".
		int pos = 0;
		try {
			pos = Integer.parseInt(jAdvertising.optString("pos"));
		} catch (NumberFormatException ex) {

		}
		if (pos == 0) {
			jAdvertising.put("pos", "100");
			pos = 100;
		} else {
			jAdvertising.put("pos", String.valueOf(pos));
		}

		// 组成列表排序专用的key字段
		String newKey = getPosKey(pos);

		// 加入列表
		if (isDefault.trim().equals("N")) {
			// Only an ad flagged "N" joins the merchant's sort list; after trimming, any value
			// other than "N" or "Y" adds it to neither the list nor the place.
			SortListObject sobj = new SortListObject();
			sobj.setObjid(advertisingId);
			sobj.setKey(newKey);
			getList(advPlaceId, merchnatId).add(sobj);
		}
		// 默认
		else if (isDefault.trim().equals("Y")) {
			// A default ad is not listed; its id is stored on the place as defaultAdvertising,
			// which hasDefaultAdvertising reads back.
			JSONObject jAdvPlace = getAdvPlace(advPlaceId);
			jAdvPlace.put("defaultAdvertising", advertisingId);
			pigeon.getFlexObjectFactory().saveContent(advPlaceId,
					jAdvPlace.toString());
		}

		// 保存内容
		pigeon.getFlexObjectFactory().saveContent(advertisingId,
				jAdvertising.toString());
		// The ad's own content is saved for every isDefault value.
		return advertisingId;
	}

	@Override
	public void deleteAdvertising(String advertisingId, String advpid,
			String mid) throws Exception {
		JSONObject jObj = getAdvertising(advertisingId);
		if (jObj == null) {
			return;
		}
		int pos = 0;
		try {
			pos = Integer.parseInt(jObj.optString("pos"));
		} catch (NumberFormatException ex) {

		}
		// Same defaulting as addAdvertising, so the rebuilt key matches the one the entry was
		// inserted with.
		if (pos == 0) {
			pos = 100;
		}

		SortListObject sobj = new SortListObject();
		sobj.setObjid(advertisingId);
		sobj.setKey(getPosKey(pos));
		getList(advpid, mid).delete(sobj);
		pigeon.getFlexObjectFactory().saveContent(advertisingId, null);
	}

	@Override
	public void updateAdvertising(JSONObject jAdvertising, String listName,
			String userId, String columnId, String merchantId,
			String isUpdateDefault) throws Exception {
		String id = jAdvertising.optString("id");
		if (StringUtils.isBlank(id)) {
			return;
		}
		// 默认广告只更新内容
		if ("Y".equals(isUpdateDefault.trim())) {
			// Default ads are not in any sort list, so only their content is saved, and no earlier
			// content is required.
			pigeon.getFlexObjectFactory()
					.saveContent(id, jAdvertising.toString());
			return;
		}
		// The old content supplies the pos under which the existing list entry was keyed.
		JSONObject jOldAdvertising = getAdvertising(id);
		if (jOldAdvertising == null) {
			return;
		}

		int pos = 0;
		try {
			pos = Integer.parseInt(jAdvertising.optString("pos"));
		} catch (NumberFormatException ex) {

		}
		if (pos == 0) {
			jAdvertising.put("pos", "100");
			pos = 100;
		} else {
			jAdvertising.put("pos", String.valueOf(pos));
		}
		// 更新列表
		String oldKey = getPosKey(jOldAdvertising.optInt("pos"));
		String newKey = getPosKey(jAdvertising.optInt("pos"));
		// optInt reads the stored pos string, e.g. "100" gives 100, so oldKey is rebuilt from the
		// saved value.
		SortListObject oldObj = new SortListObject();
		SortListObject newObj = new SortListObject();
		oldObj.setKey(oldKey);
		newObj.setKey(newKey);
		oldObj.setObjid(id);
		newObj.setObjid(id);

		// 更新内容
		pigeon.getFlexObjectFactory().saveContent(id, jAdvertising.toString());

		// The list name comes from the caller rather than being derived here. Deleting the old
		// entry and then adding the new one repositions the ad; when pos is unchanged, the same
		// entry is removed and added back.
		ISortList list = pigeon.getListFactory().getList(listName, true);
		list.delete(oldObj);
		list.add(newObj);
	}
	
	@Override
    public void updatePosAdvertising(String advtisingId,String pos, String listName,
            String userId, String columnId, String merchantId) throws Exception {
        if(StringUtils.isBlank(advtisingId) || StringUtils.isBlank(pos))
        {
            return;
        }
        // Only ids with the prefix from getNewAdvertisingId are accepted, so ad place ids are
        // refused.
        if(!advtisingId.startsWith("advertising_"))
        {
            return;
        }
        // isNumeric accepts digits only, so negatives are refused. "0" passes and is stored as
        // the usual 100.
        if(!StringUtils.isNumeric(pos))
        {
            return;
        }
        if(Integer.parseInt(pos) == 0)
        {
            pos = "100";
        }
        JSONObject jAdvertising = getAdvertising(advtisingId);
        if (jAdvertising == null) {
            return;
        }
        
        // The old pos is read before it is overwritten so that the old list entry can be rebuilt.
        String oldPos=jAdvertising.optString("pos");
        jAdvertising.put("pos", pos);

        String oldKey = getPosKey(Integer.parseInt(oldPos));
        String newKey = getPosKey(Integer.parseInt(pos));
        SortListObject oldObj = new SortListObject();
        SortListObject newObj = new SortListObject();
        oldObj.setKey(oldKey);
        newObj.setKey(newKey);
        oldObj.setObjid(advtisingId);
        newObj.setObjid(advtisingId);

        // 更新内容
        pigeon.getFlexObjectFactory().saveContent(advtisingId, jAdvertising.toString());

        ISortList list = pigeon.getListFactory().getList(listName, true);
        list.delete(oldObj);
        list.add(newObj);
    }

	@Override
	public JSONObject getAdvertising(String advertisingId) throws Exception {
		String s = pigeon.getFlexObjectFactory().getContent(advertisingId);
		if (StringUtils.isBlank(s)) {
			return null;
		}
		return new JSONObject(s);
	}

	@Override
	public List<JSONObject> getAdvertisingList(String advPlaceId, String mid)
			throws Exception {
		// Blank inputs give null here, whereas getAdvPlaceList gives an empty list.
		if (StringUtils.isBlank(advPlaceId) || StringUtils.isBlank(mid)) {
			return null;
		}
		ISortList slist = getList(advPlaceId, mid);
		List<SortListObject> list = slist.getRange(0, (int) slist.getSize());
		return getListData(list, false);
	}

	@Override
	public String hasDefaultAdvertising(String advPlaceId) throws Exception {
		// A missing place yields null, the same as a place with no default.
		JSONObject jObj = getAdvPlace(advPlaceId);
		if (jObj == null) {
			return null;
		}
		// optString gives an empty value when the key is absent, so both return null.
		String s = jObj.optString("defaultAdvertising");
		if (StringUtils.isBlank(s)) {
			return null;
		}
		return s;
	}

	@Override
	public ISortList getList(String columnId) throws Exception {
		// For example, column "c1" uses the list named "c1_advplace".
		String listName = columnId + "_advplace";
		ISortList sortList = pigeon.getListFactory().getList(listName, true);

		return sortList;
	}

	@Override
	public ISortList getList(String userId, String columnId, String merchantId)
			throws Exception {
		// userId and merchantId are not used; this returns the same list as getList(columnId).
		String listName = columnId + "_advplace";
		return pigeon.getListFactory().getList(listName, true);
	}

	@Override
	public List<SortListObject> getAdvPlaceListByPage(String userId,
			String columnId, String merchantId, int begin, int number,
			String orderBy) throws Exception{
		// Worked trace: with begin 10 and number 5, a list of 12 entries gives 15 > 12, so
		// getRange(10, 12) is called; a list of 30 entries gives getRange(10, 5).
		ISortList iSortList = getList(userId, columnId, merchantId);
        long rowCount = iSortList.getSize();
        long last; 
        if(begin+number>rowCount){
            last=(int)iSortList.getSize();
        }else{
            last=number;
        }
        
		return iSortList.getRange(begin, (int)last);
	}

	@Override
	public ISortList getList(String advPlaceId, String mid) throws Exception {
		// This naming matches getAdvertisingList and getAdvertisingListName, so all three address
		// the same list.
		String listName = advPlaceId + "_" + mid;
		ISortList sortList = pigeon.getListFactory().getList(listName, true);
		sortList.toString();
		return sortList;
	}

	@Override
	public ISortList getAdvertisingList(String advPlaceId, String userId,
			String columnId, String merchantId) throws Exception {
		// userId and columnId do not affect the name.
		String listName = advPlaceId + "_" + merchantId;
		ISortList sortList = pigeon.getListFactory().getList(listName, true);
		sortList.toString();
		return sortList;
	}

	/* (non-Javadoc)
	 * @see net.taltevan.isone.modules.adv.IAdvService#getAdvertisingListByPage(java.lang.String, java.lang.String, java.lang.String, java.lang.String, int, int, java.lang.String)
	 */
	@Override
	public List<SortListObject> getAdvertisingListByPage(String advPlaceId,
			String userId, String columnId, String merchantId, int begin,
			int number, String orderBy) throws Exception{
	    // The second argument to getRange is chosen in the same way as in getAdvPlaceListByPage.
	    ISortList iSortList=getAdvertisingList(advPlaceId,userId, columnId, merchantId);
	    long rowCount = iSortList.getSize();
        long last; 
        if(begin+number>rowCount){
            last=(int)iSortList.getSize();
        }else{
            last=number;
        }
        
        List<SortListObject> result=iSortList.getRange(begin, (int)last);
        
	    return result;
	}

	@Override
	public String getNewAdvplaceId() throws Exception {
		// Each id combines a fixed prefix with the next value from the "advplace" counter.
		return "advplace_" + pigeon.getIdGenerator().getId("advplace");
	}

	@Override
	public List<JSONObject> getListDataByIds(List<String> ids,boolean keepNull)
			throws Exception {
		List<JSONObject> result = new Vector<JSONObject>();
		// An empty id list returns before the content store is queried.
		if (ids.size() == 0) {
			return result;
		}

		// 从内容池中获取全部内容
		List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
		// Blank content becomes null when keepNull is set and is dropped otherwise, so without
		// keepNull the result can be shorter than ids.
		for (String s : lists) {
			if (StringUtils.isBlank(s)) {
				if (keepNull) {
					result.add(null);
				} else {
					continue;
				}
			} else {
				JSONObject jObj = new JSONObject(s);

				// 看看一些特殊属性的处理
				boolean isDelete = jObj.optBoolean("isDelete");
				// Content marked isDelete becomes null only with keepNull; without keepNull, the
				// object is still returned.
				if (isDelete && keepNull) {
					result.add(null);
					continue;
				}

				result.add(jObj);
			}
		}

		return result;

	}

	@Override
	public List<JSONObject> getListData(List<SortListObject> sortList,
			boolean keepNull) throws Exception {
		if (sortList.size() == 0) {
			return new Vector<JSONObject>();
		}

		// Ids are taken from the sort entries and passed on to the batch loader.
		List<String> objIds = Util.getIds(sortList);
		return getListDataByIds(objIds, keepNull);
	}

	public String getNewAdvertisingId() throws Exception {
		// updatePosAdvertising relies on this "advertising_" prefix to recognise ad ids.
		String id = "advertising_"
				+ pigeon.getIdGenerator().getId("advertising");
		return id;
	}

	/**
	 * 获得广告位里面广告列表的排序后的key
	 * 
	 * @param pos
	 * @return
	 */
	private String getPosKey(int pos) throws Exception {
		// Every ad key is built by this one helper with width 5, so equal pos values always
		// produce equal keys, which removals depend on.
		return CommonTools.getComparableString(pos, 5);
	}

	@Override
	public String getAdvertisingListName(String advPlaceId, String userId,
			String columnId, String merchantId) throws Exception {
		// Callers pass this name to updateAdvertising; it must equal the list used by
		// getList(advPlaceId, mid).
		return advPlaceId + "_" + merchantId;
	}

}
