/*
 * Stores and reads money values on order, order item, payment record and refund JSON objects,
 * keyed by the name of a price key enum constant. Each public overload only turns its enum into a
 * name and delegates to a private string-keyed method. Long values carry a companion formatted
 * string under a derived key: setting a long rewrites it, and reading the format fills it in when
 * it is missing. Double values are stored under the plain key with no companion.
 */
package net.taltevan.isone.modules.order;

import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.bean.OrderRefundPriceKey;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class OrderPriceUtil {

    /**
     * Prefix of every formatted companion key, read by buildFormatPriceKey on each call; because
     * it is public and not final, changing it changes which keys are looked up from then on.
     */
    public static String PREFIX_FORMAT_VALUE = "f";

    /**
     * Every public long setter passes true, so the formatted companion is rewritten together with
     * the value.
     */
    public static void setPriceLongValue(JSONObject jPriceInfo, OrderPriceKey orderPriceKey, long value) throws Exception {
        setPriceLongValue(jPriceInfo, orderPriceKey.name(), value, Boolean.TRUE);
    }

    public static void setPriceDoubleValue(JSONObject jPriceInfo, OrderPriceKey orderPriceKey, double value) throws Exception {
        setPriceDoubleValue(jPriceInfo, orderPriceKey.name(), value);
    }

    public static void setPriceDoubleValue(JSONObject jPriceInfo, OrderItemPriceKey orderItemPriceKey, double value) throws Exception {
        setPriceDoubleValue(jPriceInfo, orderItemPriceKey.name(), value);
    }

    public static long getPriceLongValue(JSONObject jPriceInfo, OrderPriceKey orderPriceKey) throws Exception {
        return getPriceLongValue(jPriceInfo, orderPriceKey.name());
    }

    public static double getPriceDoubleValue(JSONObject jPriceInfo, OrderPriceKey orderPriceKey) throws Exception {
        return getPriceDoubleValue(jPriceInfo, orderPriceKey.name());
    }

    public static double getPriceDoubleValue(JSONObject jPriceInfo, OrderItemPriceKey orderItemPriceKey) throws Exception {
        return getPriceDoubleValue(jPriceInfo, orderItemPriceKey.name());
    }

    public static String getPriceFormatValue(JSONObject jPriceInfo, OrderPriceKey orderPriceKey) throws Exception {
        return getPriceFormatValue(jPriceInfo, orderPriceKey.name());
    }

    public static void setPriceLongValue(JSONObject jPriceInfo, OrderItemPriceKey orderPriceKey, long value) throws Exception {
        setPriceLongValue(jPriceInfo, orderPriceKey.name(), value, Boolean.TRUE);
    }

    public static long getPriceLongValue(JSONObject jPriceInfo, OrderItemPriceKey orderPriceKey) throws Exception {
        return getPriceLongValue(jPriceInfo, orderPriceKey.name());
    }

    public static String getPriceFormatValue(JSONObject jPriceInfo, OrderItemPriceKey orderPriceKey) throws Exception {
        return getPriceFormatValue(jPriceInfo, orderPriceKey.name());
    }

    public static void setPriceLongValue(JSONObject jPayRecInfo, OrderPayPriceKey orderPayPriceKey, long value) throws Exception {
        setPriceLongValue(jPayRecInfo, orderPayPriceKey.name(), value, Boolean.TRUE);
    }

    public static long getPriceLongValue(JSONObject jPayRecInfo, OrderPayPriceKey orderPayPriceKey) throws Exception {
        return getPriceLongValue(jPayRecInfo, orderPayPriceKey.name());
    }

    public static String getPriceFormatValue(JSONObject jPayRecInfo, OrderPayPriceKey orderPayPriceKey) throws Exception {
        return getPriceFormatValue(jPayRecInfo, orderPayPriceKey.name());
    }

    public static void setPriceLongValue(JSONObject jPriceInfo, OrderRefundPriceKey orderPriceKey, long value) throws Exception {
        setPriceLongValue(jPriceInfo, orderPriceKey.name(), value, Boolean.TRUE);
    }

    public static long getPriceLongValue(JSONObject jPriceInfo, OrderRefundPriceKey orderPriceKey) throws Exception {
        return getPriceLongValue(jPriceInfo, orderPriceKey.name());
    }

    public static String getPriceFormatValue(JSONObject jPriceInfo, OrderRefundPriceKey orderPriceKey) throws Exception {
        return getPriceFormatValue(jPriceInfo, orderPriceKey.name());
    }

    /**
     * Does nothing for a null object or a blank key. When buildNewAtOnce is false, the companion
     * is removed instead, so the next getPriceFormatValue recomputes it from the new value rather
     * than returning an outdated string.
     */
    private static void setPriceLongValue(JSONObject jObject, String keyName, long value, boolean buildNewAtOnce) throws Exception {
        if (jObject == null || StringUtils.isBlank(keyName)) return;

        jObject.put(keyName, value);

        if (buildNewAtOnce) {
            setPriceFormatValue(jObject, keyName, value);
        } else {
            jObject.remove(buildFormatPriceKey(keyName));
        }
    }

    /**
     * Returns 0 for a null object, a blank key, or a missing or non-numeric value, and for any
     * object whose isCancelPay is "Y", whatever amount it holds.
     */
    private static long getPriceLongValue(JSONObject jObject, String keyName) throws Exception {
        if (jObject == null || StringUtils.isBlank(keyName)) return 0L;

        String isCancelPay = jObject.optString("isCancelPay");
        if ("Y".equals(isCancelPay)) return 0L;

        return jObject.optLong(keyName);
    }

    /**
     * Prefers the stored formatted string; when it is absent or blank, the method formats the long
     * value and writes it back, so a read mutates its argument. A cancelled payment therefore
     * stores the formatting of 0. Only a null object or a blank key returns the literal "0.00".
     */
    private static String getPriceFormatValue(JSONObject jObject, String keyName) throws Exception {
        String returnValue = "0.00";

        if (jObject == null || StringUtils.isBlank(keyName)) return returnValue;

        String formatKeyName = buildFormatPriceKey(keyName);

        returnValue = jObject.optString(formatKeyName);

        if (StringUtils.isBlank(returnValue)) {
            returnValue = PriceUtil.getMoneyValue(getPriceLongValue(jObject, keyName));
            jObject.put(formatKeyName, returnValue);
        }

        return returnValue;
    }

    /**
     * Formats the raw value passed in, so unlike the getter it does not consult isCancelPay.
     */
    private static void setPriceFormatValue(JSONObject jObject, String keyName, long value) throws Exception {
        if (jObject == null || StringUtils.isBlank(keyName)) return;

        jObject.put(buildFormatPriceKey(keyName), PriceUtil.getMoneyValue(value));
    }

    /**
     * Upper-cases the first character and prefixes "f", e.g. "payMoneyAmount" becomes
     * "fPayMoneyAmount"; a blank key yields an empty string.
     */
    private static String buildFormatPriceKey(String keyName) {
        if (StringUtils.isBlank(keyName)) return "";
        StringBuffer sb = new StringBuffer(PREFIX_FORMAT_VALUE);
        sb.append(keyName.substring(0, 1).toUpperCase());//首字母大写
        sb.append(keyName.substring(1, keyName.length()));
        return sb.toString();
    }

    public static void setPriceDoubleValue(JSONObject jPayRecInfo, OrderPayPriceKey orderPayPriceKey, double value) throws Exception {
        setPriceDoubleValue(jPayRecInfo, orderPayPriceKey.name(), value);
    }

    /**
     * Doubles go under the plain key with no formatted companion, and they replace any value
     * already there.
     */
    private static void setPriceDoubleValue(JSONObject jObject, String keyName, double value) throws Exception {
        if (jObject == null || StringUtils.isBlank(keyName)) return;

        jObject.put(keyName, value);
    }

    public static double getPriceDoubleValue(JSONObject jPayRecInfo, OrderPayPriceKey orderPayPriceKey) throws Exception {
        return getPriceDoubleValue(jPayRecInfo, orderPayPriceKey.name());
    }

    /**
     * A missing or non-numeric value reads as 0, and isCancelPay is not checked here, unlike in
     * the long getter.
     */
    private static double getPriceDoubleValue(JSONObject jObject, String keyName) throws Exception {
        if (jObject == null || StringUtils.isBlank(keyName)) return 0D;

        return jObject.optDouble(keyName, 0D);
    }
}
