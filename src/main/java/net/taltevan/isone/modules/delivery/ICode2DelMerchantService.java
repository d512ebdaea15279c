/*
 * Declares lookup, save and reset operations on a mapping from delivery merchant codes to delivery
 * merchant ids. Each operation has two overloads: one keyed by the code alone and one also scoped
 * by merchantId. The lookups return either the id or the mapping object.
 */
package net.taltevan.isone.modules.delivery;

import org.json.JSONObject;

public interface ICode2DelMerchantService {

    public String getDelMerchantIdByDelMerchantCode(String delMerchantCode) throws Exception ;

    public JSONObject getDelMerchantCode2DelMerchantIdObject(String delMerchantCode) throws Exception;

    public void saveDelMerchantCode2DelMerchantId(String delMerchantCode, String delMerchantId) throws Exception;

    public void resetDelMerchantCode2DelMerchantId(String delMerchantCode, String delMerchantId) throws Exception;

    /**
     * ***********Merchant合并后的***********************
     */

    public String getDelMerchantIdByDelMerchantCode(String merchantId,String delMerchantCode) throws Exception ;

    public JSONObject getDelMerchantCode2DelMerchantIdObject(String merchantId,String delMerchantCode) throws Exception;

    public void saveDelMerchantCode2DelMerchantId(String merchantId,String delMerchantCode, String delMerchantId) throws Exception;

    public void resetDelMerchantCode2DelMerchantId(String merchantId,String delMerchantCode, String delMerchantId)  throws Exception;




}
