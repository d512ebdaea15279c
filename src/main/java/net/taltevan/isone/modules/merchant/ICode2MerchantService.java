/*
 * Declares lookups from a merchant code, a nameCn value and an applyUserId to a merchant id. Each
 * has a getter for the id, a getter for the mapping as JSON, and a save and a reset that take both
 * values. Only the applyUserId mapping also declares a reverse lookup from merchant id.
 */
package net.taltevan.isone.modules.merchant;

import org.json.JSONObject;

public interface ICode2MerchantService {

    public String getMerchantIdByMerchantCode(String merchantCode) throws Exception;

    public JSONObject getMerchantCode2MerchantIdObject(String merchantCode) throws Exception;

    public void saveMerchantCode2MerchantId(String merchantCode, String merchantId) throws Exception;

    public void resetMerchantCode2MerchantId(String merchantCode, String merchantId) throws Exception;

    public String getMerchantIdByNameCn(String nameCn) throws Exception;

    public JSONObject getNameCn2MerchantIdObject(String nameCn) throws Exception;

    public void saveNameCn2MerchantId(String nameCn, String merchantId) throws Exception;

    public void resetNameCn2MerchantId(String nameCn, String merchantId) throws Exception;

    public String getMerchantIdByApplyUserId(String applyUserId) throws Exception;

    public String getApplyUserIdByMerchantId(String merchantId) throws Exception;

    public JSONObject getApplyUserId2MerchantIdObject(String applyUserId) throws Exception;

    public void saveApplyUserId2MerchantId(String applyUserId, String merchantId) throws Exception;

    public void resetApplyUserId2MerchantId(String applyUserId, String merchantId) throws Exception;

}
