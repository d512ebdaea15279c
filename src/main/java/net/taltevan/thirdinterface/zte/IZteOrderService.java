package net.taltevan.thirdinterface.zte;

import org.json.JSONObject;

/**
 * Implementations run the exchange calls. The query methods return the API reply. ZteOrderService
 * queues pushOrder for later.
 */
public interface IZteOrderService {

    /**
     * 推送订单
     *
     * @param objId
     * @throws Exception
     */
    public void pushOrder(String objId) throws Exception;

    /**
     * 查询物流信息
     *
     * @param orderNo
     * @return
     * @throws Exception
     */
    public JSONObject queryLogisticsInfo(String orderNo) throws Exception;

    /**
     * 查询跟踪链接
     *
     * @param orderNo
     * @return
     * @throws Exception
     */
    public JSONObject getOrderUrl(String orderNo) throws Exception;
}
