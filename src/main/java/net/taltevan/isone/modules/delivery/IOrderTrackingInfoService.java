/*
 * Declares key building, save, fetch and reset of tracking information. Each operation is keyed by
 * the same pair of a dwCode and an order aliasCode.
 */
package net.taltevan.isone.modules.delivery;

import org.json.JSONObject;

/**
 * 订单物流跟踪
 */
public interface IOrderTrackingInfoService {

    public String getTrackingInfoKey(String dwCode,String aliasCode)throws Exception;

    public void saveTrackingInfoByAliasCodeAndWayBillNo(String dwCode,String aliasCode,JSONObject jTrackingInfo)throws Exception;

    public JSONObject getTrackingInfoByAliasCodeAndWayBillNo(String dwCode,String aliasCode)throws Exception;

    public void resetTrackingByAliasCodeAndWayBillNo(String dwCode,String aliasCode)throws Exception;
}
