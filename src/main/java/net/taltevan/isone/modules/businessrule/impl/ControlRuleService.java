/*
 * Stores business control rules as JSON content keyed by rule id, and indexes each rule in a
 * sorted list per merchant and column, using a key built from the rule's position and creation
 * time. Adding, updating, repositioning and deleting a rule each change both the stored content
 * and the list entry, so the two stay in step. Deletion is soft: the content is kept with an
 * isDeleted flag, and lookups treat flagged rules as absent. Reading the rules in force walks a
 * whole list, loads the contents in one batch and filters them by their active flag and time
 * window.
 */
package net.taltevan.isone.modules.businessrule.impl;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.businessrule.IControlRule;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.resourcelock.IResourceLock;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class ControlRuleService implements IControlRule{

	/**
	 * Supplies the id generator, list factory and content store that every method here reads and
	 * writes through.
	 */
	IPigeonEngine pigeon;
	
	/**
	 * Only updatePos takes this lock; it is held per rule id.
	 */
	IResourceLock locker;

	public IPigeonEngine getPigeon() {
		return pigeon;
	}

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}
	
	public IResourceLock getLocker() {
		return locker;
	}

	public void setLocker(IResourceLock locker) {
		this.locker = locker;
	}

	@Override
	public String getNewId() throws Exception{
		return "CR_"+pigeon.getIdGenerator().getId("controlrule");
	}

	@Override
	public ISortList getList(String merchantId,String columnId) throws Exception{
		// Merchant and column ids are joined with no separator, so each pair gets its own list.
		String listName = "CRL_"+merchantId+columnId;
		return pigeon.getListFactory().getList(listName,true);
	}
	

	@Override
	public void updateControlRule(JSONObject jsonObject,String userId)throws Exception {
		String ruldID = jsonObject.optString("id");
		if(!StringUtils.isBlank(ruldID)){//如果存在控制项的ID，则更改控制项
			// Deleted rules come back as null here, so an update of a soft-deleted rule throws.
			JSONObject ruleJsonOld = getControlRuleByID(ruldID);
			if(ruleJsonOld==null)
				throw new Exception("业务控制规则不存在");
			
			long currentTime = System.currentTimeMillis();
			
			String createUserID = ruleJsonOld.optString("createUserId");//创建人ID
			long createTime = ruleJsonOld.optLong("createTime");//创建时间
			
			String merchantId = ruleJsonOld.optString("merchantId"); //商户id
			String columnId = ruleJsonOld.optString("columnId"); //栏目id
			
			int oldPos = ruleJsonOld.optInt("pos"); //原来的pos序
			int newPos = jsonObject.optInt("pos"); //提交来的pos序
			
			// Creator fields are copied from the stored rule, so a submitted JSON cannot change
			// them.
			jsonObject.put("createUserId", createUserID);//暂存创建人
			jsonObject.put("createTime", String.valueOf(createTime));//暂存创建时间
			
			jsonObject.put("lastModifiedUserId", userId);//最后更改人
			jsonObject.put("lastModifiedTime", String.valueOf(currentTime));//最后更改时间
			
			pigeon.getFlexObjectFactory().saveContent(ruldID, jsonObject.toString());

					//删除原来的sortList绑定		
					SortListObject sobj = new SortListObject();
					sobj.setObjid(ruldID);
					// The old entry can only be deleted by rebuilding its exact key, which needs
					// the stored pos and the original createTime.
					sobj.setKey(getPosKeyRevertTime(oldPos,createTime));
					getList(merchantId,columnId).delete(sobj);
					
					//重新添加sortlist内容
					sobj = new SortListObject();
					sobj.setObjid(ruldID);
					// The new key keeps the original createTime, so only a change of pos moves the
					// rule within its list.
					sobj.setKey(getPosKeyRevertTime(newPos,createTime));
					// The entry is added to the list named by the submitted merchant and column
					// ids, while the old entry was removed from the list of the stored ones.
					getList(jsonObject.optString("merchantId"),jsonObject.optString("columnId")).add(sobj);
				
		}else{
			throw new Exception("业务控制规则不存在");//如果不存在控制项的ID，则说明有问题，抛出异常
		}
	}

	@Override
	public String addControlRule(JSONObject ruleJson,String userId) throws Exception{
		
		// The id is read from the upper-case key "ID" but written back under "id"; a blank value
		// gets a freshly generated "CR_" id.
		String id = ruleJson.optString("ID");//获取id
		String merchantId = ruleJson.optString("merchantId");//获取商户id
		String columnId = ruleJson.optString("columnId");//获取栏目id
		
		if(StringUtils.isBlank(id)){
			id = getNewId();
		}
		ruleJson.put("id", id);//获取id,如果id为空，生成id
		
		long currentTime = System.currentTimeMillis();
		
		ruleJson.put("createUserId", userId);//暂存创建人
		ruleJson.put("createTime", String.valueOf(currentTime));//暂存创建时间
		
		ruleJson.put("lastModifiedUserId", userId);//最后更改人
		ruleJson.put("lastModifiedTime", String.valueOf(currentTime));//最后更改时间
		
		int pos=ruleJson.optInt("pos");
		
		//保存到sortList
		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		
		// This createTime value must match the one saved in the content, because later updates and
		// deletes rebuild the key from it.
		sobj.setKey(getPosKeyRevertTime(pos, currentTime));
		getList(merchantId,columnId).add(sobj);
	
		
		//保存内容
		pigeon.getFlexObjectFactory().saveContent(id, ruleJson.toString());
		return id;
	}
	
	
	@Override
	public void deleteControlRule(String controlRuleID) throws Exception{
		JSONObject ruleJson = getControlRuleByID(controlRuleID);
		if(ruleJson ==null)
			return;
		
		String merchantId = ruleJson.optString("merchantId");//获取商户id
		String columnId = ruleJson.optString("columnId");//获取栏目id
		int pos = ruleJson.optInt("pos");
    	long dateTime = ruleJson.optLong("createTime");
    	// The content is overwritten with this flag rather than removed, so every read method here
    	// skips it from now on.
    	ruleJson.put("isDeleted", true);
    	
    	SortListObject sobj = new SortListObject();
    	sobj.setObjid(controlRuleID);
    	sobj.setKey(getPosKeyRevertTime(pos,dateTime));
    	getList(merchantId,columnId).delete(sobj);
    	pigeon.getFlexObjectFactory().saveContent(controlRuleID, ruleJson.toString());
	}

	@Override
	public JSONObject getControlRuleByID(String ID) throws Exception {
		// Blank ids and missing or empty content all give null, as do rules flagged isDeleted.
		if(StringUtils.isBlank(ID))
			return null;
		String s = pigeon.getFlexObjectFactory().getContent(ID);
    	JSONObject jObject = null;
    	if(StringUtils.isNotBlank(s)){
    		jObject = new JSONObject(s);
    		if(jObject.optBoolean("isDeleted")){
    			jObject = null;
    		}
    	}
		return jObject;
	}

	@Override
	public List<JSONObject> getControlRuleByIDS(List<String> IDs) throws Exception{
		List<JSONObject> result = new Vector<JSONObject>();
		// An empty id list returns an empty result without touching the content store.
		if(IDs.size()==0)
			return result;
		List<String> lists = pigeon.getFlexObjectFactory().getContents(IDs);
		JSONObject jObject = null;
		// Deleted rules are skipped, so the result can be shorter than the id list.
		for(String s:lists){
    		jObject = new JSONObject(s);
    		if(jObject.optBoolean("isDeleted")){
    			continue;
    		}
    		result.add(jObject);
    	}
		return result;
	}
	
	
	/**
	 * Builds the sort key from pos, padded to width 5, and createTime truncated to whole seconds
	 * in width 11; for example createTime 1500 ms gives second 1. Add, update and delete must all
	 * call it with the same inputs, or delete will miss the entry.
	 */
	private String getPosKeyRevertTime(int pos, long dateTime)
            throws Exception {
		long time = dateTime/1000;
        String key = CommonTools.getComparableString(pos, 5) + "_"
                + CommonTools.getRevertComparableString(time, 11);
        return key;
    }

	@Override
	public List<JSONObject> getUseingControlRule(String merchantId,
			String columnId) throws Exception {
		List<JSONObject> returnJson = new Vector<JSONObject>();
		// Null ids give an empty list; blank ids are not checked here.
		if(merchantId ==null ||columnId==null){
			return returnJson;
		}
		List<SortListObject> sortList = getSortListObject(merchantId, columnId);
    	
    	List<String> objIds = Util.getIds(sortList); 
    	List<JSONObject> jsonObjectList = getControlRuleByIDS(objIds);
    	Iterator<JSONObject> it = jsonObjectList.iterator();
    	while(it.hasNext()){
    		JSONObject jsonObject = it.next();
    		int isEffected = jsonObject.optInt("isEffected");
    		long beginTime = jsonObject.optLong("beginTime");
    		long endTime = jsonObject.optLong("endTime");
    		// A rule counts only when isEffected is 1 and the current time lies strictly between
    		// beginTime and endTime; a missing endTime reads as 0, so such a rule is never
    		// returned.
    		long currentTime = System.currentTimeMillis();
    		if(isEffected==1&&beginTime<currentTime&&currentTime<endTime)
    			returnJson.add(jsonObject);
    	}
		return returnJson;
	}

	
	
	
	
	/**
	 * 更新某业务规则的排序
	 * 
	 * @param id
	 * @param pos
	 * @param userId
	 */
	@Override
	public void updatePos(String id, int pos, String userId) throws Exception {

		// The lock is released in the finally block, including on the early return when the rule
		// no longer exists.
		locker.Lock(id);
		try {
			JSONObject controlRule = getControlRuleByID(id);
			if (controlRule == null) {
				return;
			}

			int oriPos = controlRule.optInt("pos");
			long dateTime = controlRule.optLong("createTime");
			String merchantId = controlRule.optString("merchantId");
			String columnId = controlRule.optString("columnId");
			
			long currentTime = System.currentTimeMillis();

			// 更新值
			controlRule.put("pos", String.valueOf(pos));
			controlRule.put("lastModifiedUserId", userId);
			controlRule.put("lastModifiedTime", String.valueOf(currentTime));

			String oldKey = getPosKeyRevertTime(oriPos, dateTime);
			// Only pos changes in the key; createTime stays, so the rule keeps its place among
			// rules of equal pos.
			String newKey = getPosKeyRevertTime(pos, dateTime);
			
			ISortList list = getList(merchantId, columnId);

			SortListObject oldObj = new SortListObject();
			oldObj.setKey(oldKey);
			oldObj.setObjid(id);
			list.delete(oldObj);
			
			SortListObject newObj = new SortListObject();
			newObj.setKey(newKey);
			newObj.setObjid(id);
			list.add(newObj);
			
			pigeon.getFlexObjectFactory().saveContent(id, controlRule.toString());
		} finally {
			locker.Unlock(id);
		}
	}
	
	public List<SortListObject> getSortListObject(String merchantId, String columnId)throws Exception{

    	ISortList slist = getList(merchantId,columnId);
    	
    	Long rowsCount = slist.getSize();
    	// Loads the whole list in one range read from 0 to its current size; the size is narrowed
    	// to int.
    	List<SortListObject> lst= slist.getRange(0, rowsCount.intValue());
    	
    	return lst;
    }

}
