package net.taltevan.isone.modules.pricepolicy;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Groupon pricing policy. It takes the groupon record itself, not a product id, and returns one
 * entry per price.
 */
public interface IGrouponPricePolicy {

    /**
     * 获取JSONObject商品所有的支付方式说明
     * @param jProduct
     * @param userId
     * @param merchantId
     * @param amount
     * @param context
     * @return
     */
    List<JSONObject> getPriceValueList(JSONObject jProduct,String userId, String merchantId,int amount,Map context) throws Exception;

    /**
     * 获取List<JSONObject>商品所有的支付方式说明
     */
    List<JSONObject> getPriceValueList(List<JSONObject> jProducts,String userId, String merchantId,Map context) throws Exception;

}
