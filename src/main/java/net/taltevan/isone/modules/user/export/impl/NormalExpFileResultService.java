/*
 * Stores export records as JSON text in the pigeon engine's flex-object store and indexes each
 * record id in three sorted lists: one per export type, one per type and merchant, and one per
 * type, merchant and date string from ExportUtil.getStrDate. addExport assigns the id and creator
 * fields, saves the content, then adds one entry to each of the three lists. saveExport re-saves
 * the content with modifier fields and re-adds any missing list entry, using a key rebuilt from
 * the stored createTime. The read methods take a page or a size from one of these lists and turn
 * the entries into JSON through ExportUtil.getListData. The pigeon engine must be set through
 * setPigeon before any call.
 */
package net.taltevan.isone.modules.user.export.impl;

import java.util.Date;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.isone.modules.user.export.ExportUtil;
import net.taltevan.isone.modules.user.export.IExportFileResultService;
import net.taltevan.isone.modules.user.export.bean.ExportType;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public final class NormalExpFileResultService implements IExportFileResultService {

	/**
	 * Injected engine shared by every method for id generation, content storage and sorted lists.
	 */
	IPigeonEngine pigeon;

	protected static final String EXPORT_PREFIX = "expUser_";

	/**
	 * Every list name ends with this suffix; the type-wide and per-merchant lists put EXPORT_ALL
	 * before it.
	 */
	protected static final String EXPORT_LIST_SUFFIX = "_exp";
	protected static final String EXPORT_ALL = "_all";



	/**
	 * "expUser_<type>" serves both as the id-generator sequence name and as the id prefix, so each
	 * type has its own counter; e.g. type user with generated id 42 gives "expUser_user_42".
	 */
	public String getNewExportId(ExportType type) throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append(EXPORT_PREFIX).append(type.name());
		long newId = pigeon.getIdGenerator().getId(sb.toString());
		sb.append("_").append(newId);
		return sb.toString();
	}

	/**
	 * Per-merchant list name; e.g. type user and merId "m1" give "user_m1_all_exp".
	 */
	public String getAllExportListName(ExportType type, String merId) throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append(type.name()).append("_").append(merId)
				.append(EXPORT_ALL).append(EXPORT_LIST_SUFFIX);
		return sb.toString();
	}

	/**
	 * Type-wide list across all merchants; e.g. type user gives "user_all_exp".
	 */
	public String getAllExportListName(ExportType type) throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append(type.name())
				.append(EXPORT_ALL).append(EXPORT_LIST_SUFFIX);
		return sb.toString();
	}

	/**
	 * Date overload used by the read methods; it must give the same name as the long overload,
	 * which addExport and saveExport write with, or lookups by time find nothing.
	 */
	public String getTimeExportListName(ExportType type, Date time, String merId) throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append(type.name()).append("_").append(merId)
				.append("_").append(ExportUtil.getStrDate(time))
				.append(EXPORT_LIST_SUFFIX);
		return sb.toString();
	}

	public String getTimeExportListName(ExportType type, long time, String merId) throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append(type.name()).append("_").append(merId)
				.append("_").append(ExportUtil.getStrDate(time))
				.append(EXPORT_LIST_SUFFIX);
		return sb.toString();
	}

	/**
	 * Sort key from whole seconds, 11 characters wide; e.g. 1700000000123 ms becomes 1700000000
	 * first, so saveExport can rebuild the exact key from the stored createTime.
	 */
	private String getKey(long useDateTime) {
		long time = useDateTime / 1000l;
		String key = CommonTools.getRevertComparableString(time, 11);
		return key;
	}

	/**
	 * Fills the given JSON object in place with id, creation and creator fields, saves it, and
	 * indexes it in all three lists; returns null for a null export.
	 */
	public String addExport(JSONObject export, ExportType type, String merId, String userId) throws Exception {
		if (export == null) return null;

		// If no user is found, the creator name and login id stay empty strings.
		JSONObject createUser = IsoneModulesEngine.memberService.getUser(userId);
		String creatorRealName = "";
		String creatorLoginId = "";
		if (createUser != null) {
			creatorRealName = UserUtil.getRealName(createUser);
			creatorLoginId = createUser.optString("loginId");
		}

		// One timestamp feeds createTime, the sort key and the date list name, so all three agree.
		long currentTime = System.currentTimeMillis();
		String newId = getNewExportId(type);
		export.put("id", newId);
		export.put("createTime", String.valueOf(currentTime));
		export.put("userId", userId);
		export.put("userName", creatorRealName);
		export.put("userLoginId", creatorLoginId);
		export.put("merId", merId);
		export.put("expType", type.name());

		pigeon.getFlexObjectFactory().saveContent(newId, export.toString());

		SortListObject slo = new SortListObject();
		slo.setObjid(newId);
		slo.setKey(getKey(currentTime));

		// The same entry goes into the type-wide, per-merchant and dated lists.
		getSortList(getAllExportListName(type)).add(slo);
		getSortList(getAllExportListName(type, merId)).add(slo);
		getSortList(getTimeExportListName(type, currentTime, merId)).add(slo);

		return newId;
	}

	/**
	 * Returns false for a null export or a blank id; otherwise stamps modifier fields, re-saves
	 * the content and makes sure the record sits in all three lists.
	 */
	public boolean saveExport(JSONObject export, String userId) throws Exception {
		if (export == null) return Boolean.FALSE;

		String exportId = export.optString("id");
		if (StringUtils.isBlank(exportId)) return Boolean.FALSE;

		JSONObject modifyUser = IsoneModulesEngine.memberService.getUser(userId);
		String modifyRealName = "";
		String modifyLoginId = "";
		if (modifyUser != null) {
			modifyRealName = UserUtil.getRealName(modifyUser);
			modifyLoginId = modifyUser.optString("loginId");
		}

		long currentTime = System.currentTimeMillis();
		export.put("modifyUserId", userId);
		export.put("modifyUserName", modifyRealName);
		export.put("modifyUserLoginId", modifyLoginId);
		export.put("modifyTime", String.valueOf(currentTime));

		pigeon.getFlexObjectFactory().saveContent(exportId, export.toString());

		// The record must carry createTime, merId and expType as addExport wrote them; an absent
		// createTime makes Long.valueOf("") throw, and an unknown expType makes valueOf throw,
		// both after the content was saved.
		long createTime = export.optLong("createTime");
		if (createTime == 0l) {
			createTime = Long.valueOf(export.optString("createTime"));
		}
		String merId = export.optString("merId");
		ExportType type = ExportType.valueOf(export.optString("expType"));

		// The key comes from createTime, not the current time, so it matches the entry added by
		// addExport and isExists prevents a duplicate.
		String key = getKey(createTime);
		SortListObject slo = new SortListObject();
		slo.setObjid(exportId);
		slo.setKey(key);

		ISortList allList = getSortList(getAllExportListName(type));
		ISortList merList = getSortList(getAllExportListName(type, merId));
		ISortList timeList = getSortList(getTimeExportListName(type, createTime, merId));

		// Each list is checked on its own, so a record missing from only some lists is added just
		// there.
		if (!allList.isExists(exportId, key)) {
			allList.add(slo);
		}

		if (!merList.isExists(exportId, key)) {
			merList.add(slo);
		}

		if (!timeList.isExists(exportId, key)) {
			timeList.add(slo);
		}

		return Boolean.TRUE;
	}

	/**
	 * Returns null for a blank id or blank stored content; a read failure, including a null
	 * engine, is printed and rethrown.
	 */
	public JSONObject getExport(String exportId) throws Exception {
		if (StringUtils.isBlank(exportId)) return null;
		
		if(pigeon == null){
			System.out.println("NormalExpFileResultService 中 pigeon 为null 出现异常");
		}
		
		String exportStr = "";
		try{
			exportStr = pigeon.getFlexObjectFactory().getContent(exportId);
		}catch(Exception e){
			System.out.println("NormalExpFileResultService 中 pigeon.getFlexObjectFactory().getContent(exportId) 出现异常" + exportId + "yichangxinxi:" +  e.getMessage());
			throw e;
		}
		

		if (StringUtils.isBlank(exportStr)) return null;

		return new JSONObject(exportStr);
	}

	/**
	 * Page of the type-wide list from start for number entries; an empty Vector when the list or
	 * the range is empty.
	 */
	public List<JSONObject> getAllExports(ExportType type, int start, int number) throws Exception {
		ISortList sortList = getSortList(getAllExportListName(type));
		if (sortList == null)
			return new Vector<JSONObject>();

		List<SortListObject> sloList = sortList.getRange(start, number);
		if (sloList == null || sloList.size() == 0)
			return new Vector<JSONObject>();

		return ExportUtil.getListData(sloList, Boolean.FALSE);
	}

	/**
	 * Entry count of the type-wide list, or 0 when the list is null.
	 */
	public long getAllExportSize(ExportType type) throws Exception {
		ISortList sortList = getSortList(getAllExportListName(type));

		if (sortList == null)
			return 0;

		return sortList.getSize();
	}

	/**
	 * Same paging as getAllExports, over the per-merchant list.
	 */
	public List<JSONObject> getExports(String merId, ExportType type, int start, int number) throws Exception {
		ISortList sortList = getSortList(getAllExportListName(type, merId));
		if (sortList == null)
			return new Vector<JSONObject>();

		List<SortListObject> sloList = sortList.getRange(start, number);
		if (sloList == null || sloList.size() == 0)
			return new Vector<JSONObject>();

		return ExportUtil.getListData(sloList, Boolean.FALSE);
	}

	public long getExportSize(String merId, ExportType type) throws Exception {
		ISortList sortList = getSortList(getAllExportListName(type, merId));
		if (sortList == null)
			return 0;

		return sortList.getSize();
	}

	/**
	 * Paging over one merchant's list for the date of the given Date.
	 */
	public List<JSONObject> getExportsByTime(String merId, Date date, ExportType type, int start, int number) throws Exception {
		ISortList sortList = getSortList(getTimeExportListName(type, date, merId));
		if (sortList == null)
			return new Vector<JSONObject>();

		List<SortListObject> sloList = sortList.getRange(start, number);
		if (sloList == null || sloList.size() == 0)
			return new Vector<JSONObject>();

		return ExportUtil.getListData(sloList, Boolean.FALSE);
	}

	public long getExportSizeByTime(String merId, Date date, ExportType type) throws Exception {
		ISortList sortList = getSortList(getTimeExportListName(type, date, merId));
		if (sortList == null)
			return 0;

		return sortList.getSize();
	}

	/**
	 * Returns null for a blank name, otherwise the engine's list for that name.
	 */
	public ISortList getSortList(String listName) throws Exception {
		if (StringUtils.isBlank(listName))
			return null;

		return getPigeon().getListFactory().getList(listName, Boolean.TRUE);
	}

	public IPigeonEngine getPigeon() {
		return pigeon;
	}

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}

}
