/*
 * Declares the service contract for key category advertisements. It holds string constants for
 * stored lists and objects, status values and short return codes. Its operations add, update,
 * delete and look up ads, query merchant and product-category lists, manage a blacklist, record
 * clicks, and read or rewrite a clicked-IP object. The batch processes in this package call it
 * through IsoneModulesEngine.keyCtgrAdvService: they read lists with the get methods, then call
 * the remove or update methods on the entries they find.
 */
package net.taltevan.isone.modules.keyctgradv;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IKeyCtgrAdvService {
    public static final String KCA_LIST_CLICKED_RECORDS_HD = "keyCtgrAdvCostRecords";

    public static final String KCA_LIST_DAY_RECORDS_HD = "keyCtgrAdvDayRecords";

    public static final String KCA_OBJECT_NAME_HD = "keyCtgrAdv";

    public static final String KCA_STATUS_UC = "UC";

    public static final String KCA_STATUS_DC = "DC";

    public static final String KCA_LIST_PC_ALL_MER_HD = "keyCtgrAdvOrderedMerList";

    /**
     * KCA_LIST_MER_ALL_KCA_HD and KCA_LIST_ALL_KCA hold the same string, so either name reaches
     * the same key.
     */
    public static final String KCA_LIST_MER_ALL_KCA_HD = "keyCtgrAdvList";

    public static final String KCA_LIST_MER_ALL_PC_HD = "keyCtgrAdvMerPCsList";

    public static final String KCA_LIST_MER_ALL_EFFECTIVE_KCA_HD = "keyCtgrAdvMerAllEffectiveKCAList";

    public static final String KCA_LIST_MER_ALL_INEFFECTIVE_KCA_HD = "keyCtgrAdvMerAllInEffectiveKCAList";

    public static final String KCA_LIST_PC_ORDERED_KCA_HD = "keyCtgrAdvPCOrderedKCAList";

    public static final String KCA_LIST_ALL_KCA = "keyCtgrAdvList";

    public static final String KCA_LIST_ALL_KCA_MER = "keyCtgrAdvMerList";

    public static final String KCA_LIST_ALL_KCA_PC = "keyCtgrAdvPCList";

    public static final String KCA_LIST_BLACKLIST = "keyCtgrAdvBlacklist";

    public static final String KCA_LIST_ALL_EFFECTIVE_KCA = "keyCtgrAdvAllEffectiveKCAList";

    public static final String KCA_LIST_ALL_INEFFECTIVE_KCA = "keyCtgrAdvAllInEffectiveKCAList";

    public static final String KCA_OBJECT_CLICKED_IP = "kcaClickedIPs";

    public static final String KCA_CLICK_SUCCESS = "CS";

    public static final String KCA_CLICK_FAILED = "CF";


    /**
     * Each KCA_RETURN_ constant has a distinct value, and none equals KCA_CLICK_SUCCESS or
     * KCA_CLICK_FAILED, so a result code matches exactly one constant.
     */
    public static final String KCA_RETURN_NG = "NG";

    public static final String KCA_RETURN_SUCCEEDED = "SC";

    public static final String KCA_RETURN_FAILED = "FL";

    public static final String KCA_RETURN_LIST_UPDATE_FAILED = "LUF";

    public static final String KCA_RETURN_PARAMETER_NULL = "PN";

    public static final String KCA_RETURN_OBJID_NULL = "OIN";

    public static final String KCA_RETURN_KCA_EXISTED = "KE";

    public static final String KCA_RETURN_DELETE_FAIL = "DF";

    public static final String KCA_RETURN_UPDATE_FAIL = "UF";

    public static final String KCA_RETURN_DEPOSIT_NOT_ENOUGH = "DNE";

    public static final String KCA_RETURN_DEPOSIT_BELOW_ALARM_PRICE = "DBAP";

    public static final String KCA_RETURN_DEPOSIT_SET_ALL_INEFFECTIVE_FAILED = "CAF";

    public static final String KCA_RETURN_DEPOSIT_OPERATION_FAILED = "DOF";

    public static final String KCA_KEY_STATIC = "KEY_DEFAULT";



    public JSONObject addKeyCtgrAdv(JSONObject paramJ,JSONObject usrP) throws Exception;

    public JSONObject updateKeyCtgrAdv(JSONObject keyCtgrAdvJ,JSONObject usrP)throws Exception;

    public JSONObject deleteKeyCtgrAdv(String keyCtgrAdvId)throws Exception;

    public JSONObject updatePos(JSONObject paramJ,int pos);

    /**
     * KeyCtgrAdvProcess pages through this list 100 entries at a time and reads each entry's objid
     * as a merchant id for the deposit service and getMerAllEffectiveKCA.
     */
    public ISortList getAllKCAMerList()throws Exception;

    public ISortList getAllKCAList()throws Exception;

    public ISortList getPCAllMerList(String productCtgrId)throws Exception;

    public ISortList getMerAllKCAList(String merId)throws Exception;

    public ISortList getClickedRecordsList(String id,String param)throws Exception;

    public ISortList getBlacklist()throws Exception;

    public ISortList getMerAllPCList(String merId)throws Exception;

    public ISortList getAllEffectiveKCA()throws Exception;

    public ISortList getAllInEffectiveKCA()throws Exception;

    /**
     * Entries' objids are ad ids that KeyCtgrAdvProcess passes to getKeyCtgrAdv before removing
     * the ad's placements.
     */
    public ISortList getMerAllEffectiveKCA(String merId)throws Exception;

    public ISortList getMerAllInEffectiveKCA(String merId)throws Exception;

    public ISortList getPCOrderedKCA(String productCtgrId)throws Exception;

    /**
     * Each entry's objid is read as a product category id and passed to getPCAllMerList and the
     * product service.
     */
    public ISortList getAllKCAPC()throws Exception;

    public JSONObject getKeyCtgrAdv(String keyCtgrAdvId)throws Exception;

    public JSONObject ucKeyCtgrAdv(String keyCtgrAdvId,JSONObject paramJ)throws Exception;

    public JSONObject dcKeyCtgrAdv(String keyCtgrAdvId)throws Exception;

    public void saveClickedReport(JSONObject keyCtgrAdvJ,String ip,boolean otherTip);

    public JSONArray getStcMsg(JSONObject paramsJ,JSONObject userIdJ);

    public void removeFromBlacklist(String merId) throws Exception;

    public void addToBlacklist(String merId) throws Exception;

    public JSONObject resetMerKCAStatus(String hdMerId, long pRangeStart, long pRangeEnd)throws Exception;

    /**
     * KeyCtgrAdvProcess passes the ad's productCtgrId, id and selfDefPrice string as the key
     * argument. It calls removeFromPCAllMerList with the same category and price but the merchant
     * id.
     */
    public void removeFromPCOrderedKCA(String productCtgrId,String keyCtgrAdvId,String objKey)throws Exception;

    public void removeFromPCAllMerList(String productCtgrId,String merId,String key)throws Exception;

    public JSONObject clickManager(String hdMerId, String keyCtgrAdvId, String httpIP)throws Exception;

    /**
     * KCARemoveClickedIPsProcess parses the result as a JSON object keyed by yyyyMMddHH hour
     * stamps, and treats a null or empty result as an empty object.
     */
    public String getKCAClickedIPsObject()throws Exception;

    /**
     * KCARemoveClickedIPsProcess passes the whole serialized object back after removing one key,
     * not just the change.
     */
    public void updateKCAClickedIPsObject(String clickedIPsObjStr)throws Exception;
}
