/*
 * Stores export records as JSON strings in the pigeon engine's flex object store and indexes each
 * one in three sorted lists: by type, by type and merchant, and by type, merchant and the
 * ExportUtil.getStrDate string of the creation time. addExport assigns the ID, stamps creator
 * fields, saves the record, then adds one entry to all three lists. saveExport stamps modifier
 * fields, re-saves and adds only the entries the lists lack. Readers page through one list and
 * convert its entries with ExportUtil.getListData. Every store and list access goes through the
 * pigeon field, so setPigeon must run first.
 */
package net.taltevan.isone.modules.order.export.impl;

import java.util.Date;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.order.export.ExportUtil;
import net.taltevan.isone.modules.order.export.IExportFileResultService;
import net.taltevan.isone.modules.order.export.bean.ExportType;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public final class NormalExpFileResultService implements IExportFileResultService
{

	/**
	 * Engine holding the flex object store, the ID generator and the list factory; it is null
	 * until setPigeon is called.
	 */
	IPigeonEngine pigeon;
    /**
     * Prefix of both the ID generator counter name and the export IDs built from it.
     */
    protected static final String EXPORT_PREFIX = "exp_";
    /**
     * Every index list name ends with this suffix; the per-type and per-merchant lists also carry
     * EXPORT_ALL before it.
     */
    protected static final String EXPORT_LIST_SUFFIX = "_exp";
    protected static final String EXPORT_ALL = "_all";//所有数据

	/**
	 * Draws the next number from a generator counter named per type, then appends it. For example,
	 * type order and number 42 give counter "exp_order" and ID "exp_order_42"; the type part keeps
	 * IDs of different types apart.
	 */
	public String getNewExportId(ExportType type) throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append(EXPORT_PREFIX);
		sb.append(type.name());
		long newId = pigeon.getIdGenerator().getId(sb.toString());
		sb.append("_");
		sb.append(newId);
		return sb.toString();
	}

	/**
	 * Name of the per-merchant list; for example, orderItem and merchant m1 give
	 * "orderItem_m1_all_exp".
	 */
	public String getAllExportListName(ExportType type, String merId) throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append(type.name());
		sb.append("_");
        sb.append(merId);
        sb.append(EXPORT_ALL);
        sb.append(EXPORT_LIST_SUFFIX);
		return sb.toString();
	}

    /**
     * Name of the list holding every export of a type across merchants, e.g. "order_all_exp".
     */
    public String getAllExportListName(ExportType type) throws Exception {
        StringBuffer sb = new StringBuffer();
        sb.append(type.name());
        sb.append(EXPORT_ALL);
        sb.append(EXPORT_LIST_SUFFIX);
        return sb.toString();
    }

	/**
	 * Name of the per-merchant date list, "type_merId_<date string>_exp". Readers use this Date
	 * overload, so it must give the same date string as the long overload used by writers, or
	 * lookups miss the lists that were written.
	 */
	public String getTimeExportListName(ExportType type, Date time, String merId) throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append(type.name());
		sb.append("_");
        sb.append(merId);
        sb.append("_");
		sb.append(ExportUtil.getStrDate(time));
        sb.append(EXPORT_LIST_SUFFIX);
		return sb.toString();
	}

    /**
     * Same name built from epoch milliseconds, which is the form addExport and saveExport hold.
     */
    public String getTimeExportListName(ExportType type, long time, String merId) throws Exception {
        StringBuffer sb = new StringBuffer();
        sb.append(type.name());
        sb.append("_");
        sb.append(merId);
        sb.append("_");
        sb.append(ExportUtil.getStrDate(time));
        sb.append(EXPORT_LIST_SUFFIX);
        return sb.toString();
    }
    
	/**
	 * Sort key from a millisecond time: it drops to whole seconds (1234567 ms becomes 1234) and
	 * passes that with width 11 to CommonTools.getRevertComparableString. Exports made in the same
	 * second therefore get equal keys.
	 */
	private String getKey(long useDateTime) {
		long time = useDateTime/1000;
		return CommonTools.getRevertComparableString(time, 11);
	}

	/**
	 * Returns null for a null record. Otherwise it mutates the given object, adding the generated
	 * id and the creation, creator, merchant and type fields, and returns the new ID.
	 */
	@Override
	public String addExport(JSONObject export, ExportType type, String merId,
			String userId) throws Exception {
		if(export==null){
			return null;
		}
		// An unknown user leaves the name and login ID as empty strings instead of failing.
		JSONObject createUser=IsoneModulesEngine.memberService.getUser(userId);
		String creatorRealName="";
		String creatorLoginId="";
		if(createUser!=null){
			creatorRealName = UserUtil.getRealName(createUser);
			creatorLoginId = createUser.optString("loginId");
		}
		// One timestamp feeds createTime, the sort key and the date list, so the record and all
		// three entries agree; createTime is stored as a string.
		long currentTime = System.currentTimeMillis();
		String newId=getNewExportId(type);
		export.put("id", newId);
		export.put("createTime", String.valueOf(currentTime));
		export.put("userId", userId);
		export.put("userName", creatorRealName);
		export.put("userLoginId", creatorLoginId);
		export.put("merId", merId);
		export.put("expType", type.name());
		// The record is written before indexing, so a failure while adding to the lists leaves a
		// saved record that saveExport can later index.
		pigeon.getFlexObjectFactory().saveContent(newId,export.toString());
		// A single entry object is added to all three lists.
		SortListObject slo = new SortListObject();
		slo.setObjid(newId);
		slo.setKey(getKey(currentTime));
		getSortList(getAllExportListName(type)).add(slo);
		getSortList(getAllExportListName(type,merId)).add(slo);
		getSortList(getTimeExportListName(type, currentTime, merId)).add(slo);
		return newId;
	}

	/**
	 * Returns false for a null record or a blank id. Otherwise it stamps modifier fields,
	 * overwrites the stored content and makes sure all three list entries exist.
	 */
	@Override
	public boolean saveExport(JSONObject export, String userId)
			throws Exception {
		if(export==null){
			return false;
		}
        String exportId = export.optString("id");
		if(StringUtils.isBlank(exportId)){
			return false;
		}
		JSONObject modifyUser=IsoneModulesEngine.memberService.getUser(userId);
		String modifyRealName="";
		String modifyLoginId="";
		if(modifyUser!=null){
			modifyRealName = UserUtil.getRealName(modifyUser);
			modifyLoginId = modifyUser.optString("loginId");
		}
        long currentTime = System.currentTimeMillis();
		export.put("modifyUserId", userId);
		export.put("modifyUserName", modifyRealName);
		export.put("modifyUserLoginId", modifyLoginId);
        export.put("modifyTime", String.valueOf(currentTime));
		// Content is saved before the index fields are read. An export missing createTime or
		// expType is still written, and then Long.valueOf("") throws NumberFormatException or
		// ExportType.valueOf throws IllegalArgumentException.
		pigeon.getFlexObjectFactory().saveContent(exportId,export.toString());

        // createTime is read as a number first; if that yields 0, the string form is parsed with
        // Long.valueOf.
        long createTime = export.optLong("createTime");
        if(createTime==0){
            createTime = Long.valueOf(export.optString("createTime"));
        }
        String merId = export.optString("merId");
        ExportType type = ExportType.valueOf(export.optString("expType"));

        // The key and the date list come from createTime, not the current time, so they match what
        // addExport used and a re-save finds its existing entries.
        String key=getKey(createTime);
        SortListObject slo = new SortListObject();
        slo.setObjid(exportId);
        slo.setKey(key);
        ISortList allList = getSortList(getAllExportListName(type)); 
        ISortList merList = getSortList(getAllExportListName(type,merId)); 
        ISortList timeList = getSortList(getTimeExportListName(type, createTime, merId));
        // isExists checks by ID and key, so saving the same export again adds no duplicates, and a
        // list missing the entry gets it back.
        if(!allList.isExists(exportId, key)){
        	allList.add(slo);
        }
        if(!merList.isExists(exportId, key)){
        	merList.add(slo);
        }
        if(!timeList.isExists(exportId, key)){
        	timeList.add(slo);
        }

		return true;
	}

	/**
	 * Returns null for a blank ID or when the store holds no content for it; a store failure is
	 * printed with the ID and rethrown.
	 */
	@Override
	public JSONObject getExport(String exportId) throws Exception {
		if(StringUtils.isBlank(exportId)){
			return null;
		}
        if(pigeon==null){
            System.out.println("NormalExpFileResultService 中 pigeon 为null 出现异常");
        }
        String exportStr ="";
        try{
            exportStr = pigeon.getFlexObjectFactory().getContent(exportId);
        }catch(Exception e){
            System.out.println("NormalExpFileResultService 中 pigeon.getFlexObjectFactory().getContent(exportId) 出现异常"+exportId+"yichangxinxi:"+e.getMessage());
            throw e;
        }
		if(StringUtils.isBlank(exportStr)){
			return null;
		}
		return new JSONObject(exportStr);
	}

	/**
	 * Pages through the per-type list with getRange(start, number); a null list or an empty range
	 * gives an empty Vector rather than null.
	 */
	@Override
	public List<JSONObject> getAllExports(ExportType type, int start,
			int number) throws Exception {
		ISortList sortList = getSortList(getAllExportListName(type));
		if(sortList==null){
			return new Vector<JSONObject>();
		}
		List<SortListObject> sloList = sortList.getRange(start, number);
		if(sloList==null||sloList.size()==0){
			return new Vector<JSONObject>();
		}
		return ExportUtil.getListData(sloList,false);
	}

	/**
	 * Size of the per-type list, or 0 when the list lookup yields null.
	 */
	@Override
	public long getAllExportSize(ExportType type) throws Exception {
		ISortList sortList = getSortList(getAllExportListName(type));
		if(sortList==null){
			return 0;
		}
		return sortList.getSize();
	}

	/**
	 * Same paging, over the per-merchant list.
	 */
	@Override
	public List<JSONObject> getExports(String merId, ExportType type,
			int start, int number) throws Exception {
		ISortList sortList = getSortList(getAllExportListName(type,merId));
		if(sortList==null){
			return new Vector<JSONObject>();
		}
		List<SortListObject> sloList = sortList.getRange(start, number);
		if(sloList==null||sloList.size()==0){
			return new Vector<JSONObject>();
		}
		return ExportUtil.getListData(sloList,false);
	}

	@Override
	public long getExportSize(String merId, ExportType type) throws Exception {
		ISortList sortList = getSortList(getAllExportListName(type,merId));
		if(sortList==null){
			return 0;
		}
		return sortList.getSize();
	}

	/**
	 * Paging over the date list named from the given Date.
	 */
	@Override
	public List<JSONObject> getExportsByTime(String merId, Date date,
			ExportType type, int start, int number) throws Exception {
		ISortList sortList = getSortList(getTimeExportListName(type, date, merId));
		if(sortList==null){
			return new Vector<JSONObject>();
		}
		List<SortListObject> sloList = sortList.getRange(start, number);
		if(sloList==null||sloList.size()==0){
			return new Vector<JSONObject>();
		}
		return ExportUtil.getListData(sloList,false);
	}

	/**
	 * Entry count of that date list, 0 when the lookup yields null.
	 */
	@Override
	public long getExportSizeByTime(String merId, Date date, ExportType type)
			throws Exception {
		ISortList sortList = getSortList(getTimeExportListName(type, date, merId));
		if(sortList==null){
			return 0;
		}
		return sortList.getSize();
	}
	
	
	/**
	 * Returns null for a blank name; the read and count methods turn that null into an empty
	 * result.
	 */
	public ISortList getSortList(String listName) throws Exception {
		if (StringUtils.isBlank(listName))
			return null;

		return getPigeon().getListFactory().getList(listName,Boolean.TRUE);
	}

	@Override
	public IPigeonEngine getPigeon() {
		return pigeon;
	}

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}

}
