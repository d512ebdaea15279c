/*
 * Declares two parallel sets of operations, one for medications and one for medication records.
 * Each set can add under a merchant, update, delete and get by id. Each also returns a sorted list
 * for an owner id and fetches several entries in one call, where keepNull decides whether missing
 * ones appear as nulls.
 */
package net.taltevan.isone.modules.medicationrecord;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

public interface IMedicationRecordService {

    String addMedication(JSONObject jMedication, String merchantId) throws Exception;

    void updateMedication(JSONObject jMedication) throws Exception;

    void deleteMedication(String id) throws Exception;

    public JSONObject getMedication(String id) throws Exception;

    public ISortList getMedicationList(String objId) throws Exception;

    public List<JSONObject> getMedicationListDataByIds(List<String> ids, boolean keepNull) throws Exception;
    
    String addMedicationRecord(JSONObject jMedicationRecord, String merchantId) throws Exception;

    void updateMedicationRecord(JSONObject jMedicationRecord) throws Exception;

    void deleteMedicationRecord(String id) throws Exception;

    public JSONObject getMedicationRecord(String id) throws Exception;

    public ISortList getMedicationRecordList(String objId) throws Exception;

    public List<JSONObject> getMedicationRecordListDataByIds(List<String> ids, boolean keepNull) throws Exception;
}
