/*
 * Keeps medications and medication records as JSON strings in the pigeon flex object store, keyed
 * by id, and indexes them in named sorted lists. Adding a medication checks the product, saves the
 * medication and lists it under its merchant and "head_merchant". It then turns the same input
 * into a first record. Each record is listed under its medication, user, product, merchant and
 * head_merchant. Deleting a medication unlists it, deletes the records on its list, and saves null
 * content under its id.
 */
package net.taltevan.isone.modules.medicationrecord.impl;

import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.medicationrecord.IMedicationRecordService;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalMedicationRecordService implements IMedicationRecordService {

    IPigeonEngine pigeon;

    IQueueService queueService;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

	public void setQueueService(IQueueService queueService) {
		this.queueService = queueService;
	}

    /**
     * The id is derived only from product and user, so the same pair always yields the same id:
     * "p_12345" and "u1" give "medication_p_12345_u1".
     */
    public String getNewMedicationUserId(String productId, String userId) throws Exception {
        String id = "medication_" + productId + "_" + userId;

        return id;
    }

    @Override
    public String addMedication(JSONObject jMedication, String merchantId) throws Exception {
        String productId = jMedication.optString("productId");
        String userId = jMedication.optString("userId");
        // The product id must be "p_" followed by 5 to 20 digits, such as "p_12345". If it is not,
        // or no such product exists, nothing is stored and null is returned.
        if (!Pattern.matches("^(p_([0-9]){5,20})$", productId))
            return null;
        JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
        if (jProduct == null)
            return null;
        // A caller-supplied id is kept; only a blank one is derived from product and user.
        String id = jMedication.optString("id");
        if (StringUtils.isBlank(id)) {
        	id = getNewMedicationUserId(productId, userId);
        }

        JSONObject jMedicationUser = new JSONObject();
        jMedicationUser.put("id", id);
        jMedicationUser.put("userId", userId);
        jMedicationUser.put("productId", productId);
        jMedicationUser.put("merchantId", merchantId);
		long createTime = System.currentTimeMillis();
		jMedicationUser.put("createTime", String.valueOf(createTime));
		//medication
		pigeon.getFlexObjectFactory().saveContent(id, jMedicationUser.toString());
		//add to 店主用药指导列表
        String key = CommonTools.getComparableString(100, 10);
        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        sobj.setKey(key);

        getMedicationList(merchantId).add(sobj);
        // The head_merchant list gathers every merchant's medications. This check keeps an entry
        // from being added twice when the merchant is head_merchant itself.
        if (!"head_merchant".equals(merchantId))
            getMedicationList("head_merchant").add(sobj);
        
        // The caller's object is reused as the first record. objId links it to the new medication,
        // and removing id makes addMedicationRecord generate a fresh record id instead of reusing
        // the medication id.
        jMedication.put("objId", id);
        jMedication.remove("id");
        addMedicationRecord(jMedication, merchantId);
		return id;
    }

    @Override
    public void updateMedication(JSONObject jMedication) throws Exception {
        String id = jMedication.optString("id");

        JSONObject jOldMedication = getMedication(id);
        // Only an id that already has content is written. The stored text becomes the given
        // object's JSON, so fields absent from it are not kept.
        if (jOldMedication != null) {
			pigeon.getFlexObjectFactory().saveContent(id, jMedication.toString());
        }
    }

    @Override
    public void deleteMedication(String id) throws Exception {
        if (StringUtils.isBlank(id))
            return;

        JSONObject jObj = getMedication(id);
        if (jObj == null)
            return;
        
        String key = CommonTools.getComparableString(100, 10);
        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        sobj.setKey(key);
        String merchantId = jObj.optString("merchantId");
        getMedicationList(merchantId).delete(sobj);
        if (!"head_merchant".equals(merchantId))
            getMedicationList("head_merchant").delete(sobj);
        
        // Every record listed under this medication is deleted through deleteMedicationRecord,
        // which also takes it off its user, product and merchant lists.
        ISortList recordList = getMedicationRecordList(id);
        List<SortListObject> lists = recordList.getRange(0, -1);
        for (SortListObject record : lists) {
        	String objId = record.getObjid();
        	deleteMedicationRecord(objId);
        }

        // getMedication treats any blank stored value as absent, so after this call the id reads
        // as having no medication.
        pigeon.getFlexObjectFactory().saveContent(id, null);
    }

    @Override
    public JSONObject getMedication(String id) throws Exception {
        String s = pigeon.getFlexObjectFactory().getContent(id);
        // Medications and records share this store, so this returns whatever JSON is saved under
        // the id, whichever kind it is.
        if (StringUtils.isBlank(s))
            return null;
        return new JSONObject(s);
    }

    @Override
    public ISortList getMedicationList(String objId) throws Exception {
        // Each owner id has its own list, named "medicationList_" plus the id, for example
        // "medicationList_head_merchant".
        String listName = "medicationList_" + objId;
        return pigeon.getListFactory().getList(listName, true);
    }

    @Override
    public List<JSONObject> getMedicationListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();

        // An empty id list returns at once without querying the store.
        if (ids.size() == 0)
            return result;

        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
        for (String s : lists) {
            // Blank entries are skipped, or added as null when keepNull is set, so the result can
            // be matched to ids by position.
            if (StringUtils.isBlank(s)) {
                if (keepNull)
                    result.add(null);
            } else {
                result.add(new JSONObject(s));
            }
        }

        return result;
    }

    public String getNewMedicationRecordId() throws Exception {
        // Record ids come from the generator counter "medicationRecord_id"; for example, a counter
        // value of 42 gives "medication_42".
        String id = "medication_" + pigeon.getIdGenerator().getId("medicationRecord_id");
        
        return id;
    }
    
    @Override
    public String addMedicationRecord(JSONObject jMedicationRecord, String merchantId) throws Exception {
    	String id = jMedicationRecord.optString("id");
    	if (StringUtils.isBlank(id)) {
    	    id = getNewMedicationRecordId();
    	}
    	jMedicationRecord.put("id", id);
    	// merchantId and createTime, in milliseconds as a string, are written into the caller's
    	// object, so the caller's object holds them after the call.
    	jMedicationRecord.put("merchantId", merchantId);
		long createTime = System.currentTimeMillis();
		jMedicationRecord.put("createTime", String.valueOf(createTime));
		pigeon.getFlexObjectFactory().saveContent(id, jMedicationRecord.toString());
    	//add to 当前用药列表并排序
        String key = CommonTools.getComparableString(100, 10);
        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        sobj.setKey(key);

        // A record is indexed under five lists. A field that is absent reads as an empty string
        // through optString, so the entry goes to the list named just "medicationRecordList_".
        getMedicationRecordList(jMedicationRecord.optString("objId")).add(sobj);
        getMedicationRecordList(jMedicationRecord.optString("userId")).add(sobj);
        getMedicationRecordList(jMedicationRecord.optString("productId")).add(sobj);
        getMedicationRecordList(merchantId).add(sobj);
        if (!"head_merchant".equals(merchantId))
            getMedicationRecordList("head_merchant").add(sobj);
    	return id;
    }

	@Override
	public void updateMedicationRecord(JSONObject jMedicationRecord) throws Exception {
		String id = jMedicationRecord.optString("id");

        JSONObject jOldMedicationRecord = getMedicationRecord(id);
        if (jOldMedicationRecord != null) {
			pigeon.getFlexObjectFactory().saveContent(id, jMedicationRecord.toString());
        }
	}

	@Override
	public void deleteMedicationRecord(String id) throws Exception {
        if (StringUtils.isBlank(id))
            return;

        JSONObject jObj = getMedicationRecord(id);
        if (jObj == null)
            return;

        long createTime = System.currentTimeMillis();
        if (jObj.optString("createTime") != "") {
            createTime = jObj.optLong("createTime");
        }
        String key = CommonTools.getComparableString(100, 10);
        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        sobj.setKey(key);

        // The record is removed from the same lists it was added to, using ids read from the
        // stored record. Here head_merchant is deleted from without the merchant check that adding
        // uses.
        getMedicationRecordList(jObj.optString("objId")).delete(sobj);
        getMedicationRecordList(jObj.optString("userId")).delete(sobj);
        getMedicationRecordList(jObj.optString("merchantId")).delete(sobj);
        getMedicationRecordList(jObj.optString("productId")).delete(sobj);
        getMedicationRecordList("head_merchant").delete(sobj);

        pigeon.getFlexObjectFactory().saveContent(id, null);
	}

	@Override
	public JSONObject getMedicationRecord(String id) throws Exception {
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s))
            return null;
        return new JSONObject(s);
	}

	@Override
	public ISortList getMedicationRecordList(String objId) throws Exception {
        String listName = "medicationRecordList_" + objId;
        // Record lists follow the same naming pattern as medication lists, with the prefix
        // "medicationRecordList_".
        return pigeon.getListFactory().getList(listName, true);
	}

	@Override
	public List<JSONObject> getMedicationRecordListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();

        if (ids.size() == 0)
            return result;

        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
        for (String s : lists) {
            // When keepNull is false, missing records are simply left out, so the result can be
            // shorter than ids.
            if (StringUtils.isBlank(s)) {
                if (keepNull)
                    result.add(null);
            } else {
                result.add(new JSONObject(s));
            }
        }

        return result;
	}
}
