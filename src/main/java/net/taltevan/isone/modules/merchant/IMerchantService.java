/*
 * Declares adding, updating, deleting and reading merchants as JSON, keeping them in sorted lists
 * keyed by certify state or column, and a checkout and checkin cycle. It also declares many
 * single-field noversion updates and state constants whose values match those in
 * MerchantConstants. Implementations expose their engine through getPigeon.
 */
package net.taltevan.isone.modules.merchant;

import java.util.List;

import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

public interface IMerchantService {
    public static final String COLUMNID_MERCHANT_ALL = "col_merchant_all";
    public static final String PUBLISH_STATE_Y = "1";//this is for merchant publishState field, 1 is can publish. 0 is can notpublish.
    public static final String PUBLISH_STATE_N = "0";
    /**
     * These use Y and N, unlike the 1 and 0 of the publish state above, so the two sets of values
     * are not interchangeable.
     */
    public static final String ISCANPUBLISH_N = "N";
    public static final String ISCANPUBLISH_Y = "Y";
    /**
     * The free state uses the words free and notfree, not flags.
     */
    public static final String FREE_STATE_FREE = "free";
    public static final String FREE_STATE_NOTFREE = "notfree";
    public static final String PRODUCTCANBUYSTATE_Y = "1";//this is for merchant productCanBuyState field, 1 is can buy. 0 is can not buy.
    public static final String PRODUCTCANBUYSTATE_N = "0";
    public static final String CANGIVEINTEGRAL_Y = "1";//this is for merchant canGiveIntegralState field, 1 is can give. 0 is can not give.
    public static final String CANGIVEINTEGRAL_N = "0";//this is for merchant canGiveIntegralState field.

    public IPigeonEngine getPigeon();

    /**
     * Unlike addMerchant, takes no authKey but does take a boolean checkin flag.
     */
    public String addSimpleMerchant(JSONObject merchant, String operatorId, boolean checkin) throws Exception;

    public String addMerchant(JSONObject merchant, String operatorId, String authKey) throws Exception;

    /**
     * 同addMerchant
     */
    @Deprecated
    public String addMerchantNoCheckin(JSONObject merchant, String operatorId, String authKey) throws Exception;

    /**
     * 同addMerchant
     */
    @Deprecated
    public void addMerchantCheckin(String merchantId, JSONObject merchant, String operatorId) throws Exception;

    public void deleteMerchant(String merchantId, String operatorId, String authKey) throws Exception;

    public void updateMerchant(String merchantId, JSONObject merchant, String operatorId) throws Exception;

    /**
     * Same as the overload above, with a noAuth flag added.
     */
    public void updateMerchant(String merchantId, JSONObject merchant, String operatorId, boolean noAuth) throws Exception;

    public JSONObject getMerchant(String merchantId) throws Exception;

    /**
     * The read overloads take a noCertify flag or a Version string, and getNoVersionMerchant is a
     * further separate read.
     */
    public JSONObject getMerchant(String merchantId, boolean noCertify) throws Exception;

    public JSONObject getMerchant(String merchantId, String Version) throws Exception;

    public JSONObject getNoVersionMerchant(String merchantId) throws Exception;

    /**
     * List membership is keyed by certify state or column id; these four declare no checked
     * exceptions, unlike the position methods.
     */
    public void add2List(String merchantId, String certifyState);

    public void deleteFromList(String merchantId, String certifyState);

    public void add2VirtualColumnList(String merchantId, String columnId);

    public void deleteFromVirtualColumnList(String merchantId, String columnId);

    /**
     * 更改merchant的sortList里的pos,这里pos是绝对位置要加sortList第一位的pos
     * @param merchantId
     * @param pos
     * @param certifyState
     * @throws Exception
     */
    public void updatePos(String merchantId, int pos, String certifyState) throws Exception;

    /**
     * Counterpart of updatePos for the same certifyState list.
     */
    public int getPos(String merchantId, String certifyState) throws Exception;

    public ISortList getList(String certifyState) throws Exception;

    public ISortList getVirtualColumnList(String columnId) throws Exception;

    /**
     * Turns sorted-list entries into merchant JSON, with listAllStates here and noCertify in
     * getListDataByIds passed as flags.
     */
    public List<JSONObject> getListData(List<SortListObject> sortList, boolean listAllStates) throws Exception;

    public List<JSONObject> getListDataByIds(List<String> merchantIds, boolean noCertify) throws Exception;

    public List<JSONObject> getCheckoutOrHeadCopies(List<String> ids) throws Exception;

    /**
     * Checkout takes an operator and an address and returns a boolean; checkin, isCheckedOut and
     * getCheckoutCopy act on the same merchant id.
     */
    public boolean checkout(String merchantId, String operatorId, String address) throws Exception;

    public boolean checkin(String merchantId, String operatorId) throws Exception;

    public boolean isCheckedOut(String merchantId) throws Exception;
    
    public JSONObject getCheckoutCopy(String merchantId) throws Exception;

    public void addIndexingQue(String merchantId) throws Exception;

    public String getNewId() throws Exception;

    /**
     * Each noversionUpdate method sets one field from merchantId and a value. Certify state takes
     * the whole merchant JSON and deposit takes a JSON object, while only some of them also take
     * an operatorId.
     */
    public void noversionUpdateCertifyState(String merchantId, JSONObject merchant, String operatorId) throws Exception ;

    public void noversionUpdateEnableState(String merchantId, String enableState, String operatorId) throws Exception;

    public void noversionUpdatePublishState(String merchantId, String publishState, String operatorId) throws Exception;

    public void noversionUpdateMerchantGrade(String merchantId, String merchantGradeId, String operatorId) throws Exception;

    public void noversionUpdateMerchantRootAdmin(String merchantId, String rootAdminId) throws Exception;

    public void noversionUpdateMerchantCertifyType(String merchantId, String certifyType) throws Exception;

    public void noversionUpdateBusinessRange(String merchantId, String businessRange) throws Exception;

    public void noversionUpdateInfoBusinessRange(String merchantId, String infoBusinessRange) throws Exception;

    public void noversionUpdateWorkspaceRange(String merchantId, String workspaceRange) throws Exception;

    //0 checkouts 1 updating merchants 2anauditing merchants 3checkin merchants
    public ISortList getAllVersions(String merchantId, String type, String isRemoveByCheckin) throws Exception;

    public void noversionUpdateMerchantTemplate(String merchantId, String templateId) throws Exception;

    /**
     * Takes certifyState and data as strings and returns a boolean.
     */
    public boolean isCanCheckin(String merchantId, String certifyState, String data) throws Exception;

    public void noversionUpdateDeposit(String merchantId, JSONObject jDeposit) throws Exception;

    public JSONObject getDepositCordonAndLowerLimit(String merchantId) throws Exception;
	
	/**
	 * Unlike its neighbours, takes no argument and declares no checked exception.
	 */
	public JSONObject getMerchantShopTypes();

    public void noversionUpdateMerchantSubDomain(String merchantId, String subDomian) throws Exception;

    /**
     * merchantIds is one String, not a list, and batchData carries the values to set.
     */
    public void noversionBatchUpdateMerchantStates(String merchantIds, JSONObject batchData) throws Exception;

    /**
     * 获取商家模板
     *
     * @param merchantId 商家id
     * @return JSONObject
     */
    public JSONObject getTemplateByMerchantId(String merchantId) throws Exception;

    /**
     * Same lookup as getTemplateByMerchantId, but from an already loaded merchant object.
     */
    public JSONObject getTemplateByMerchant(JSONObject merchant) throws Exception;

    /**
     * @param templateId 模板id
     * @param merchantId 商家id
     * @param gradeId    商家等级id
     */
    public boolean setTemplate2Merchant(String templateId, String merchantId, String gradeId) throws Exception;

    /**
     * Overload that takes a JSON object jRs in place of merchantId.
     */
    public boolean setTemplate2Merchant(JSONObject jRs, String templateId, String gradeId) throws Exception;


    /**
     * Template, grade and merchant ids plus gradeCode go into the write; the getter below reads
     * with merchantId, gradeCode and gradeId.
     */
    public void updateMerchantGradeBusinessRange(String templateId, String gradeId, String merchantId, String gradeCode) throws Exception;

    public String getMerchantGradeBusinessRange(String merchantId, String gradeCode, String gradeId) throws Exception;

    /**
     * Pages the merchants of a column by start and size.
     */
    public List<JSONObject> getMerchantsByColumnId(String columnId, int start, int size) throws Exception;

}
