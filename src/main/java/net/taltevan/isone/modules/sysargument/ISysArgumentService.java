/*
 * Declares system argument storage per merchant and column, including an overload that can return
 * a default object when none is stored, plus a mapping from acId to merchant id.
 */
package net.taltevan.isone.modules.sysargument;

import org.json.JSONObject;

public interface ISysArgumentService {

    JSONObject getSysArgument(String merchantId, String columnId) throws
            Exception;

    /**
     * MerGeneralSysArgumentUtil passes true here to get an object it can merge into.
     */
    JSONObject getSysArgument(String merchantId, String columnId, boolean
                              returnDefaultIfNotExist)
            throws Exception;

    void updateSysArgument(JSONObject sysArgument, String merchantId, String
                           columnId) throws Exception;

    JSONObject getObjectTitleColors() throws Exception;


    void saveAcIdMerchantIdMap(String acId, String merchantId) throws Exception;

    void deleteAcIdMerchantIdMap(String acId) throws Exception;

    String getMerchantId(String acId) throws Exception;

}
