/*
 * Declares ERP stock query, lock, release and lock-update calls for a merchant. Each takes the
 * items as a JSONArray and, except for the query, an order number.
 */
package net.taltevan.thirdinterface.taifu;

import org.json.JSONArray;

/**
 * 第三方库存查询接口SERVICE.
 */
public interface IThirdWebServiceMethodService {

    /**
     * Each method returns its result as a String rather than parsed JSON, so callers parse the
     * response themselves.
     */
    public String getThirdProductERPStock(String operate, String merchantId, JSONArray items) throws Exception;

    public String lockThirdProductERPStock(String merchantId, String orderNo, JSONArray items) throws Exception;

    public String releaseThirdProductERPStock(String merchantId, String orderNo, JSONArray items) throws Exception;

    public String updateLockThirdProductERPStock(String merchantId, String orderNo, JSONArray items) throws Exception;
}
