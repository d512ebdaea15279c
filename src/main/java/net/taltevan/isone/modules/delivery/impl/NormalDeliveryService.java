/*
 * Stores delivery ways and delivery rules as JSON strings in the pigeon content store, keyed by
 * id, and keeps their order in named sorted lists from the pigeon list factory. Each list entry
 * pairs an id with a key built from the object's "pos" value, which defaults to 100. List entries
 * are removed by rebuilding that same key and id, so the stored "pos" must match the key in the
 * list. For that reason, position changes delete the old entry before adding the new one. Every
 * rule write also queues the rule id for DeliveryRuleIndexingTask.
 */
package net.taltevan.isone.modules.delivery.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.lucene.task.DeliveryRuleIndexingTask;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.delivery.IDeliveryService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalDeliveryService implements IDeliveryService {

	/**
	 * Supplies the content store, list factory and id generator used by every storage call; it is
	 * set through setPigeon.
	 */
	IPigeonEngine pigeon;



	/**
	 * Uses the given id, or a new "dw_" id when it is blank. It always stores pos 100 and
	 * overwrites any "pos" the caller sent. It then saves the JSON, writes the code lookup record
	 * when a code is present, and adds the way to "delivery_ways" under the key for 100. It
	 * returns the id.
	 */
	public String addDeliveryWay(JSONObject deliveryWay)
			throws Exception
	{


		String id = deliveryWay.optString("id");
		if(StringUtils.isBlank(id)){
			id = getNewWayId();
		}
		int pos=100;
		deliveryWay.put("id", id);
        deliveryWay.put("pos", 100);
		String deliveryWayCode=deliveryWay.optString("deliveryWayCode");
		pigeon.getFlexObjectFactory().saveContent(id, deliveryWay.toString());
        if(StringUtils.isNotBlank(deliveryWayCode)){
		      addDeliveryWayCode(id,deliveryWayCode);
        }
        SortListObject obj  = new SortListObject();
        // deleteDeliveryWay and updateDWPos can only find this entry by rebuilding the key from
        // the same pos value with width 10.
        obj.setKey(CommonTools.getComparableString(pos, 10));
        obj.setObjid(id);
        getDeliveryWays().add(obj);
		return id;
	}

	/**
	 * Writes a record under "delWayCode_" plus the code, holding the way id and its own key, so a
	 * code can be mapped back to its way. Adding the same code again overwrites the record, so the
	 * last way saved with that code wins. The method returns the code, not the record key.
	 */
	public String addDeliveryWayCode(String deliveryWayId, String deliveryWayCode) throws Exception{
		JSONObject JDelWayCode=new JSONObject();
		JDelWayCode.put("deliveryWayId",deliveryWayId);
		String newKey = getNewKey(deliveryWayCode);
		JDelWayCode.put("id",newKey);
		pigeon.getFlexObjectFactory().saveContent(newKey,JDelWayCode.toString());

       return deliveryWayCode;
	}

	/**
	 * For example, code "X1" gives the key "delWayCode_X1". deleteDeliveryWay and
	 * getDeliveryWayCode rely on this same format.
	 */
	public String getNewKey(String deliveryWayCode)
	{
		return "delWayCode_"+ deliveryWayCode;
	}

	/**
	 * An unknown id returns without doing anything. Otherwise the method clears the content by
	 * saving null and removes the list entry under the key rebuilt from the stored pos, or from
	 * 100 when pos is blank. It then clears the code record, using the code read before the
	 * content was cleared.
	 */
	public void deleteDeliveryWay(String wayId) throws Exception {
		JSONObject jObj = getDeliveryWay(wayId);
        if(jObj == null){
            return;
        }
        String deliveryWayCode=jObj.optString("deliveryWayCode");
		pigeon.getFlexObjectFactory().saveContent(wayId,null);

        SortListObject obj = new  SortListObject();
        obj.setObjid(wayId);
        // pos may be stored as the number 100 by addDeliveryWay or as a string by updateDWPos.
        // optInt reads both, so a stored "5" gives the key for 5.
        if(StringUtils.isNotBlank(jObj.optString("pos"))){
            obj.setKey(CommonTools.getComparableString(jObj.optInt("pos"), 10));
        }
        else{
            obj.setKey(CommonTools.getComparableString(100, 10));
        }
        getDeliveryWays().delete(obj);
		if(StringUtils.isNotBlank(deliveryWayCode)){
          String delWayCodeId = getNewKey(deliveryWayCode);
          deleteDeliveryWayCode(delWayCodeId);
		}
	}

	/**
	 * Overwrites the whole stored JSON. A blank id is ignored. The list key is not touched, so
	 * positions must change through updateDWPos.
	 */
	public void updateDeliveryWay(JSONObject deliveryWay) throws Exception{
       String id=deliveryWay.optString("id");
		if(StringUtils.isBlank(id)){
			return;
		}
		pigeon.getFlexObjectFactory().saveContent(id,deliveryWay.toString());
        String deliveryWayCode = deliveryWay.optString("deliveryWayCode");
        if(StringUtils.isNotBlank(deliveryWayCode)){
		    addDeliveryWayCode(id,deliveryWayCode);
        }

	}

	/**
	 * Returns null when there is no content or the content is blank, which includes ways cleared
	 * by deleteDeliveryWay.
	 */
	public JSONObject getDeliveryWay(String wayId) throws Exception
	{
		String s = pigeon.getFlexObjectFactory().getContent(wayId);
		if(StringUtils.isBlank(s))
			return null;
		return new JSONObject(s);
	}

	/**
	 * Pass the key from getNewKey(code) to read the record written by addDeliveryWayCode.
	 */
	public JSONObject getDeliveryWayCode(String deliveryWayCodeId) throws  Exception{
		String s= pigeon.getFlexObjectFactory().getContent(deliveryWayCodeId);
		if(StringUtils.isBlank(s)){
			return null;
		}
		return new JSONObject(s);
	}

	/**
	 * A blank id returns false without touching the store. Any other id is cleared and returns
	 * true, whether or not a record existed.
	 */
	public Boolean deleteDeliveryWayCode(String deliveryWayCodeId)
			throws Exception {
		if(StringUtils.isBlank(deliveryWayCodeId)){
			return false;
		}
		pigeon.getFlexObjectFactory().saveContent(deliveryWayCodeId,null);
		return true;
	}




	/**
	 * Reads all ids in one batch call. Blank contents are skipped, so the result can be shorter
	 * than wayIds and its positions need not line up with the ids.
	 */
	public List<JSONObject> getDeliveryWays(List<String> wayIds) throws Exception
	{
		List<JSONObject> delWayObjList = new Vector<JSONObject>();
		if(wayIds==null || wayIds.size()==0){
			return delWayObjList;
		}
		List<String> wayContents = pigeon.getFlexObjectFactory().getContents(wayIds);
		if(wayContents==null || wayContents.size()==0 ){
			return delWayObjList;
		}
		for(String delWayContent: wayContents){
			if(StringUtils.isNotBlank(delWayContent)){
				delWayObjList.add(new JSONObject(delWayContent));
			}
		}
		return delWayObjList;
	}
	
	//更新配送方式的位置	
	public void updateDWPos(String wayId, int pos) throws Exception {

		// Example: a stored pos of "100" and a new pos of 5 build the old key from 100 and the new
		// key from 5. The method saves pos as the string "5", deletes the old entry, then adds the
		// new one.
		JSONObject way = this.getDeliveryWay(wayId);
		if(way==null){
			return;
		}
		String newKey = CommonTools.getComparableString(pos, 10);
		String oldKey;
		// optLong reads pos whether it was stored as a number or as a string.
		if(StringUtils.isNotBlank(way.optString("pos"))){
			oldKey = CommonTools.getComparableString(way.optLong("pos"), 10);
		}
		else{
			oldKey = CommonTools.getComparableString(100, 10);
		}		
		way.put("pos", String.valueOf(pos));				
		this.updateDeliveryWay(way);
		SortListObject sortListObject_old = new SortListObject(oldKey, wayId);
		SortListObject sortListObject_new = new SortListObject(newKey, wayId);		

//      更新总列表
		this.getDeliveryWays().delete(sortListObject_old);
		this.getDeliveryWays().add(sortListObject_new);

	}


	/**
	 * Fetches the "delivery_ways" list from the list factory on every call.
	 */
	public ISortList getDeliveryWays() throws Exception {
		
		String listName = "delivery_ways";
		return pigeon.getListFactory().getList(listName, true);
		
	}

	/**
	 * Reads through the static IsoneModulesEngine.deliveryService rather than this instance. The
	 * range 0, -1 is the same one listDeliveryRules uses for an unlimited limit. Entries whose
	 * content is gone are skipped but stay in the list.
	 */
	public List<JSONObject> getDeliveryWayObjects() throws Exception{
		ISortList lists = IsoneModulesEngine.deliveryService.getDeliveryWays();
		List<JSONObject> result= new ArrayList<JSONObject>();
		List<SortListObject> list = lists.getRange(0, -1);
		for(SortListObject obj : list) {
			JSONObject record = IsoneModulesEngine.deliveryService.getDeliveryWay(obj.getObjid());

			if(record == null) {
				continue;
			}
			result.add(record);
		}
		return result;
	}

	/**
	 * Unlike getDeliveryWayObjects, this removes list entries whose content is gone. Any exception
	 * is printed and the ways gathered so far are returned.
	 */
	public List<JSONObject> listDeliveryWays() {
		Vector<JSONObject> result = new Vector<JSONObject>();
		try {
			ISortList waysId = getDeliveryWays();
			List<SortListObject> idList = waysId.getRange(0, (int)waysId.getSize());
			for(SortListObject sobj : idList){
				String wayId = sobj.getObjid();
				JSONObject way = getDeliveryWay(wayId);
				if(way==null) {
					waysId.delete(sobj);
					continue;
				}
				result.add(way);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Holds the ids of the rules currently using this way. startUsing and stopUsing keep this list
	 * in step with the way's "used" flag.
	 */
	public ISortList getDeliveryRulesList(String wayId) throws Exception {
		// 配送规则应用列表
		String listName = "deliveryRulesList_using_"+wayId;
		return pigeon.getListFactory().getList(listName, true);
	}
	
	//配送方式正在使用
	public void startUsing(String wayId, String ruleId){

		// 每个配送方式可以对应多条配送规则。
		try {
			// Every entry gets the same reverse key built from 100, so stopUsing can rebuild the
			// key to remove it. "used" flips only from "0" to "1"; a way with no "used" field is
			// left unchanged because optString gives an empty string. Failures are rethrown as
			// RuntimeException.
			ISortList list = this.getDeliveryRulesList(wayId);
			SortListObject obj = new SortListObject();
			obj.setKey(CommonTools.getRevertComparableString(100, 10));
			obj.setObjid(ruleId);
			list.add(obj);
			
			JSONObject way = this.getDeliveryWay(wayId);
			if (way != null) {
				if (way.optString("used").equals("0")) {
					way.put("used", "1");
					this.updateDeliveryWay(way);
				}
			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		
	}
	
	//配送方式停止使用
	public void stopUsing(String wayId, String ruleId){
		
		try {
			// Removes the rule with the same fixed key that startUsing used. Once the list is
			// empty, "used" is set to "0" through the static deliveryService. Failures are only
			// printed.
			ISortList list = this.getDeliveryRulesList(wayId);
			SortListObject obj = new SortListObject();
			obj.setKey(CommonTools.getRevertComparableString(100, 10));
			obj.setObjid(ruleId);
			list.delete(obj);
			
			if(list.getSize()==0){
				JSONObject way = this.getDeliveryWay(wayId);
				if(way != null){
					way.put("used", "0");
					IsoneModulesEngine.deliveryService.updateDeliveryWay(way);
				}
			}			

		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	/**
	 * Per-merchant list "delivery_rules_" plus mid. addDeliveryRule also uses it with
	 * "head_merchant_" plus a template id to form template lists.
	 */
	public ISortList getDeliveryRules(String mid) throws Exception
	{
		String listName = "delivery_rules_"+mid;
		return pigeon.getListFactory().getList(listName, true);
	}

	/**
	 * A limit of 0 becomes -1, the unlimited form used by the whole-range calls. Any failure
	 * returns an empty list.
	 */
	public List<JSONObject> listDeliveryRules(String mid,int start, int limit) {
		if(limit==0){
			limit = -1;
		}
		Vector<JSONObject> result = new Vector<JSONObject>();
		try {
			ISortList rulesId = getDeliveryRules(mid);
			List<SortListObject> sortList = rulesId.getRange(start, limit);
			return getListData(sortList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

    /**
     * Merges the merchant's own rule entries with the rules of each enabled template ("isApp"
     * equal to "1") linked to the merchant. The chain runs from merchant template, to template, to
     * the list "delivery_rules_head_merchant_" plus the template id, which addDeliveryRule fills
     * for head-merchant rules. The merchant's own rules come first, then template rules in
     * template order, and duplicates are kept. Any failure returns an empty list.
     */
    public List<JSONObject> listDeliveryRulesAndTemplateRules(String mid){
        Vector<JSONObject> result = new Vector<JSONObject>();
        try {
            ISortList rulesId = getDeliveryRules(mid);
            rulesId.getSize();
            List<SortListObject> sortList = rulesId.getRange(0, -1);
            //查询的是要店铺的子店铺使用店铺管理后台的配送应用的列表
            ISortList iSortList = IsoneModulesEngine.delTempService.getMerchantDeliveryTemplates(mid);
            List<SortListObject> list = iSortList.getRange(0, -1);
            for (SortListObject sortListObject : list) {
                if (sortListObject != null) {
                    JSONObject jMerchantTemplate = IsoneModulesEngine.delTempService.getMerchantDeliveryTemplate(sortListObject.getObjid());
                    if (jMerchantTemplate != null) {
                        JSONObject jTemplate = IsoneModulesEngine.delTempService.getDeliveryTemplate(jMerchantTemplate.optString("deliveryTemplateId"));
                        if (jTemplate != null) {

                            String isApp = jTemplate.optString("isApp");
                            if (isApp.equals("1")) {   //已启用才能使用
                                ISortList rules = IsoneModulesEngine.deliveryService.getDeliveryRules("head_merchant_" + jTemplate.optString("id"));
                                List<SortListObject> listRules = rules.getRange(0, -1);
                                for (SortListObject sortRules : listRules) {
                                    if (sortRules != null) {
                                        //在我的店铺总配送规则的基础下面添加当前店铺的后台配送规则
                                        sortList.add(sortRules);
                                    }
                                }

                            }
                        }
                    }

                }
            }
            return getListData(sortList);


        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

	//配送规则是基于商户的
	public String addDeliveryRule(JSONObject deliveryRule, String mid) throws Exception
	{
		// A blank id gets a new "mdr_" id. Unlike ways, a given pos is kept, and 100 is used only
		// when pos is blank. merchantId is not written here, so deleteDeliveryRule and updateDRPos
		// depend on the rule JSON already holding a "merchantId" equal to mid.
		String id = deliveryRule.optString("id");
		if(StringUtils.isBlank(id)){
			id = getNewRuleId();
		}
		int pos=100;
		if (StringUtils.isBlank(deliveryRule.optString("pos"))) {
			deliveryRule.put("pos", pos);
		}
		else{
			// optInt gives 0 for a pos that is not numeric, and "7" gives 7.
			pos = deliveryRule.optInt("pos");
		}
		deliveryRule.put("id", id);
		pigeon.getFlexObjectFactory().saveContent(id, deliveryRule.toString());		
		SortListObject obj  = new SortListObject();
		obj.setKey(CommonTools.getComparableString(pos, 10));
		obj.setObjid(id);

        if(!"head_merchant".equals(mid)){//普通店铺其它规则
            this.getDeliveryRules(mid).add(obj);
            this.getDeliveryRules().add(obj);
        }
        else{//总店铺
		    // A head-merchant rule goes into the same two lists as an ordinary rule, plus its
		    // template list when it has a "deliveryTemplateId".
		    this.getDeliveryRules(mid).add(obj);
            this.getDeliveryRules().add(obj);
            if(StringUtils.isNotBlank(deliveryRule.optString("deliveryTemplateId"))){
                this.getDeliveryRules(mid + "_" + deliveryRule.optString("deliveryTemplateId")).add(obj);
            }
        }
        addDelRuleIndexing(id);
		return id;
	}

	
	/**
	 * Rules are soft-deleted: the content is kept with "deleted" set to true and only the list
	 * entries are dropped. A head-merchant rule is also taken out of its template list, when it has
	 * one.
	 */
	public void deleteDeliveryRule(String ruleId) throws Exception {
		
		// Reads through getDeliveryWay, which reads the same content store by id and so works for
		// rule ids. The rule is queued for indexing even when no rule is found.
		JSONObject jObj = this.getDeliveryWay(ruleId);
		if(jObj != null){
			jObj.put("deleted", Boolean.TRUE);			
			pigeon.getFlexObjectFactory().saveContent(ruleId,jObj.toString());
		
		
			SortListObject obj = new  SortListObject();
			obj.setObjid(ruleId);
	        // The key must be rebuilt from the same pos the rule was added under, or the delete
	        // misses the entry.
	        if(StringUtils.isNotBlank(jObj.optString("pos"))){
			    obj.setKey(CommonTools.getComparableString(jObj.optInt("pos"), 10));
	        }
	        else{
	            obj.setKey(CommonTools.getComparableString(100, 10));
	        }
	        if(!"head_merchant".equals(jObj.optString("merchantId"))){  //普通店铺
			      this.getDeliveryRules(jObj.optString("merchantId")).delete(obj);
	            this.getDeliveryRules().delete(obj);
	        }
	        else{//总店铺
	            this.getDeliveryRules(jObj.optString("merchantId")).delete(obj);
	            this.getDeliveryRules().delete(obj);
	            if (StringUtils.isNotBlank(jObj.optString("deliveryTemplateId"))) {
	                this.getDeliveryRules(jObj.optString("merchantId")+"_"+jObj.optString("deliveryTemplateId")).delete(obj);
	            }
	        }
		}
        addDelRuleIndexing(ruleId);
	}

	
	/**
	 * Overwrites the whole stored JSON without changing any list. A blank id returns without
	 * queueing indexing.
	 */
	public void updateDeliveryRule(JSONObject deliveryRule) throws Exception{
		String id=deliveryRule.optString("id");
		if(StringUtils.isBlank(id)){
			return;
		}
		pigeon.getFlexObjectFactory().saveContent(id,deliveryRule.toString());
        addDelRuleIndexing(id);
	}

	
	/**
	 * Soft-deleted rules are still returned, with "deleted" set to true.
	 */
	public JSONObject getDeliveryRule(String RuleId) throws Exception
	{
		String s = pigeon.getFlexObjectFactory().getContent(RuleId);
		if(StringUtils.isBlank(s)){
			return null;
		}
		return new JSONObject(s);
	}

	
	
	//更新配送规则的位置
	public void updateDRPos(String ruleId, int pos) throws Exception
	{

		// merchantId is read from the stored rule to choose the lists. The new pos is saved as a
		// string, which optLong reads on the next move.
		JSONObject rule = this.getDeliveryRule(ruleId);
		if(rule==null){
			return;
		}
		String mid = rule.optString("merchantId");
		String newKey = CommonTools.getComparableString(pos, 10);
		String oldKey;
		if(StringUtils.isNotBlank(rule.optString("pos"))){
			oldKey = CommonTools.getComparableString(rule.optLong("pos"), 10);
		}
		else{
			oldKey = CommonTools.getComparableString(100, 10);
		}
		rule.put("pos", String.valueOf(pos));
		this.updateDeliveryRule(rule);
		SortListObject sortListObject_old = new SortListObject(oldKey, ruleId);
		SortListObject sortListObject_new = new SortListObject(newKey, ruleId);

        // A rule is moved in both its merchant list and "delivery_rules". A head-merchant rule is
        // also moved in its template list, when it has a template id.
        if(!"head_merchant".equals(mid)){//普通店铺
            this.getDeliveryRules().delete(sortListObject_old);
            this.getDeliveryRules(mid).delete(sortListObject_old);
            this.getDeliveryRules().add(sortListObject_new);
            this.getDeliveryRules(mid).add(sortListObject_new);
        }
        else{//总店铺
            this.getDeliveryRules().delete(sortListObject_old);
            this.getDeliveryRules(mid).delete(sortListObject_old);
            this.getDeliveryRules().add(sortListObject_new);
            this.getDeliveryRules(mid).add(sortListObject_new);
            if (StringUtils.isNotBlank(rule.optString("deliveryTemplateId"))) {
            //		删除旧规则
                this.getDeliveryRules(mid+"_"+rule.optString("deliveryTemplateId")).delete(sortListObject_old);
            //		加入新规则
                this.getDeliveryRules(mid+"_"+rule.optString("deliveryTemplateId")).add(sortListObject_new);
            }
        }

        addDelRuleIndexing(ruleId);

	}

	
	/**
	 * The global list of every merchant's rules, kept in step by add, delete and updateDRPos.
	 */
	public ISortList getDeliveryRules() throws Exception {
		String listName = "delivery_rules";
		return pigeon.getListFactory().getList(listName, true);

  }

	
	/**
	 * Unlike the per-merchant variant, limit is passed to getRange unchanged, so 0 is not turned
	 * into -1.
	 */
	public List<JSONObject> listDeliveryRules(int start, int limit) {
		Vector<JSONObject> result = new Vector<JSONObject>();
		try {
			ISortList rulesId = getDeliveryRules();
			List<SortListObject> sortList = rulesId.getRange(start, limit);
			return getListData(sortList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	
	
	/**
	 * Reads the ids in one batch and skips blank contents. Soft-deleted rules are included because
	 * their content is kept.
	 */
	public List<JSONObject> getDeliveryRuleList(List<String> ruleIdList)
	throws Exception {
		List<JSONObject> delRuleObjList = new Vector<JSONObject>();
		if(ruleIdList == null || ruleIdList.size() == 0){
			return delRuleObjList;
		}

		List<String> lists = pigeon.getFlexObjectFactory().getContents(ruleIdList);
		for(String s: lists){
			if(StringUtils.isBlank(s)){
				continue;
			}
			delRuleObjList.add(new JSONObject(s));
		}
		
		return delRuleObjList;

	}		
	
	
	/**
	 * Keeps the list order when turning entries into rule objects. A null or empty list gives an
	 * empty result.
	 */
	public List<JSONObject> getListData(List<SortListObject> sortList) throws Exception
	{
		if(sortList!=null && sortList.size()!=0){
			List<String> objIds = new Vector<String>();
			for (SortListObject sobj : sortList){
				String objId = sobj.getObjid();
				objIds.add(objId);
			}
			return this.getDeliveryRuleList(objIds);
		}
		return new Vector<JSONObject>();
	}
	
	/**
	 * Reads the whole global list by asking for the range from 0 to its size.
	 */
	public List<JSONObject> listDeliveryRules() {
		Vector<JSONObject> result = new Vector<JSONObject>();
		try {
			ISortList rulesId = getDeliveryRules();
			List<SortListObject> sortList = rulesId.getRange(0,(int) rulesId.getSize());
			return getListData(sortList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	

	public String getNewRuleId() throws Exception
	{
		// Prefixes the next value of the "DeliveryRule" counter; the "mdr_" prefix keeps rule ids
		// apart from "dw_" way ids in the shared content store.
		return "mdr_" + pigeon.getIdGenerator().getId("DeliveryRule");
	}
	
	public String getNewWayId() throws Exception
	{
		return "dw_" + pigeon.getIdGenerator().getId("DeliveryWay");
	}

    /**
     * A failure to queue is printed rather than thrown, so the rule write that called this still
     * succeeds.
     */
    public void addDelRuleIndexing(String objId){
        try{
            DeliveryRuleIndexingTask.addTaskQueue(objId);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }


	public IPigeonEngine getPigeon() {
		return pigeon;
	}
	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}


}
