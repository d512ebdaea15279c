package net.taltevan.isone.modules.pricepolicy;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Regular product pricing policy. Unlike the groupon and panic-buy variants, the single-item call
 * takes a product id.
 */
public interface IPricePolicy {

    /**
     * 获取JSONObject商品对应SKU所有的支付方式说明
     * @param productId
     * @param userId
     * @param merchantId
     * @param amount
     * @param context
     * @return
     */
    List<JSONObject> getPriceValueList(String productId,String userId, String merchantId,int amount,Map context) throws Exception;

    /**
     * 获取List<JSONObject>商品所有的支付方式说明
     */
    List<JSONObject> getPriceValueList(List<JSONObject> jProducts,String userId, String merchantId,Map context) throws Exception;

}
