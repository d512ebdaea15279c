package net.taltevan.isone.modules.orderlogistics;

import org.json.JSONObject;

/**
 * Every operation is keyed by order id and may throw on storage errors.
 */
public interface IOrderLogisticsService {

    /**
     * 保存物流信息
     * @param orderId
     * @param order_log
     */
    public String saveLogistics(String orderId, JSONObject order_log) throws Exception;

    /**
     * 删除物流信息
     * @param orderId
     */
    public void deleteLogistics(String orderId) throws Exception;

    /**
     * 获取物流信息
     * @param orderId
     */
    public JSONObject getLogistics(String orderId) throws Exception;

    /**
     * 是否已存在订单
     * @param orderId
     * @return
     */
    public String getId(String orderId) throws Exception;
}
