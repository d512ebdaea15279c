package net.taltevan.isone.modules.delivery;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获得配送方式详情
 */
public interface DeliveryDetail {

    /**
     * 获得配送方式详情
     *
     * @param order 订单
     * @return 配送方式信息 (配送方式id,运费,配送方式详情)
     */
    public JSONArray getDeliveryDetail(JSONObject order)throws Exception;

}
