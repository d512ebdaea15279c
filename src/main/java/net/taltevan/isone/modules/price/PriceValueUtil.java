package net.taltevan.isone.modules.price;

import org.json.JSONObject;

/**
 * 价值信息(价格/积分/返利)工具类
 */
public class PriceValueUtil {

    /**
     * 获取动态属性
     *
     * @param jPriceValue 价值信息(价格/积分/返利)
     * @return
     * @throws Exception
     */
    public static JSONObject getPriceValueDynaValues(JSONObject jPriceValue) throws Exception {
        // Returns null both for a null value and when it has no priceDynaValues object.
        if (jPriceValue == null) return null;
        return jPriceValue.optJSONObject("priceDynaValues");
    }

    /**
     * 设置动态属性
     *
     * @param jPriceDynaValues 价值信息(价格/积分/返利)动态属性
     * @throws Exception
     */
    public static void setPriceValueDynaValues(JSONObject jPriceValue, JSONObject jPriceDynaValues) throws Exception {
        // A null price value is skipped silently, so nothing is stored.
        if (jPriceValue == null) return;
        jPriceValue.put("priceDynaValues", jPriceDynaValues);
    }

    /**
     * 获取动态属性值
     *
     * @param jPriceValue 价值信息(价格/积分/返利)
     * @param key         动态属性名
     * @return
     * @throws Exception
     */
    public static String getPriceValueDynaValue(JSONObject jPriceValue, String key) throws Exception {
        // Always returns a String, "" when either the value or its dynamic attributes are absent.
        if (jPriceValue == null) return "";
        JSONObject jDynaValues = getPriceValueDynaValues(jPriceValue);
        if (jDynaValues != null)
            return jDynaValues.optString(key);
        else
            return "";
    }
}
