package net.taltevan.thirdinterface.jingdong;

import org.json.JSONObject;

/**
 * 配送服务接口
 * 
 */
public interface IJdDeliveryLogisticsService {
    /**
     * 查询配送信息
     * 
     * @param jsonReq
     * 
     * @return
     * @throws Exception
     */
    public JSONObject getDeliveryLogistics(JSONObject jsonReq) throws Exception;
}
