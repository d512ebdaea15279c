/*
 * Reads and writes the card sections of an order JSON object in place. A "useCardInfo" object
 * holds couponsInfo, crossMerchantCouponsInfo, storageInfo and storedCardInfo, and a
 * "giveCardInfo" object holds couponsInfo and virtualInfo. Getters return null when the order, its
 * container or the key is missing. Setters do nothing on a null order or value, and create the
 * container and attach it to the order the first time one of its parts is set.
 */
package net.taltevan.isone.modules.order;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单卡有关的地方。
 */
public abstract class OrderCardUtil {

    /**
     * 在订单中获取【订单使用卡】中所有的卡信息（包含couponsInfo/crossMerchantCouponsInfo/storageInfo/storedCardInfo）
     *
     * @param jOrder 订单对象
     * @return 【订单使用卡】信息对象，订单为空时返回null
     */
    public static JSONObject getUseCardInfo(JSONObject jOrder) throws Exception {
        // Returns null for a null order; optJSONObject also gives null when the key is absent or
        // not an object, which the getters below rely on.
        if (jOrder == null) return jOrder;
        return jOrder.optJSONObject("useCardInfo");
    }

    public static void setUseCardInfo(JSONObject jOrder, JSONObject jUseCardInfo) throws Exception {
        if (jOrder == null || jUseCardInfo == null) return;
        // Replaces the whole container, so parts set earlier through the other setters are dropped
        // unless jUseCardInfo carries them.
        jOrder.put("useCardInfo", jUseCardInfo);
    }

    /**
     * 在订单中获取【订单使用卡】中所有的抵扣券卡信息
     *
     * @param jOrder 订单对象
     * @return 【订单使用卡】中所有的抵扣券卡信息数组
     */
    public static JSONArray getCouponsCardInfo(JSONObject jOrder) throws Exception {
        if (jOrder == null) return null;
        JSONObject jUseCardInfo = getUseCardInfo(jOrder);
        if (jUseCardInfo == null) {
            return null;
        }
        // optJSONArray returns null when couponsInfo is absent or is not an array.
        return jUseCardInfo.optJSONArray("couponsInfo");
    }

    public static void setCouponsCardInfo(JSONObject jOrder, JSONArray jCouponsCardInfo) throws Exception {
        if (jOrder == null || jCouponsCardInfo == null) return;
        JSONObject jUseCardInfo = getUseCardInfo(jOrder);
        if (jUseCardInfo == null) {
            // The new container is attached to the order before the value is put into it. Because
            // the order holds a reference to the same object, the later put still shows up in the
            // order.
            jUseCardInfo = new JSONObject();
            setUseCardInfo(jOrder, jUseCardInfo);
        }
        // Overwrites any existing coupons array; other keys in the container are kept.
        jUseCardInfo.put("couponsInfo", jCouponsCardInfo);
    }

    /**
     * 在订单中获取【订单使用卡】中所有的跨商家抵扣券卡信息
     *
     * @param jOrder 订单对象
     * @return 【订单使用卡】中所有的跨商家抵扣券卡信息数组
     */
    public static JSONArray getCrossMerchantCouponsCardInfo(JSONObject jOrder) throws Exception {
        if (jOrder == null) return null;
        JSONObject jUseCardInfo = getUseCardInfo(jOrder);
        if (jUseCardInfo == null) {
            return null;
        }
        // Cross-merchant coupons are kept under their own key, separate from couponsInfo.
        return jUseCardInfo.optJSONArray("crossMerchantCouponsInfo");
    }

    public static void setCrossMerchantCouponsCardInfo(JSONObject jOrder, JSONArray jCouponsCardInfo) throws Exception {
        if (jOrder == null || jCouponsCardInfo == null) return;
        JSONObject jUseCardInfo = getUseCardInfo(jOrder);
        if (jUseCardInfo == null) {
            jUseCardInfo = new JSONObject();
            setUseCardInfo(jOrder, jUseCardInfo);
        }
        jUseCardInfo.put("crossMerchantCouponsInfo", jCouponsCardInfo);
    }

    /**
     * 在订单中获取【订单使用卡】中的储值卡信息
     *
     * @param jOrder 订单对象
     * @return 【订单使用卡】中的储值卡信息对象
     */
    public static JSONObject getStorageCardInfo(JSONObject jOrder) throws Exception {
        if (jOrder == null) return null;
        JSONObject jUseCardInfo = getUseCardInfo(jOrder);
        if (jUseCardInfo == null) {
            return null;
        }
        // storageInfo is read as a single object, while storedCardInfo is an array.
        return jUseCardInfo.optJSONObject("storageInfo");
    }

    public static void setStorageCardInfo(JSONObject jOrder, JSONObject jStorageCardInfo) throws Exception {
        if (jOrder == null || jStorageCardInfo == null) return;
        JSONObject jUseCardInfo = getUseCardInfo(jOrder);
        if (jUseCardInfo == null) {
            jUseCardInfo = new JSONObject();
            setUseCardInfo(jOrder, jUseCardInfo);
        }
        // Overwrites only storageInfo; the container's other card parts stay as they were.
        jUseCardInfo.put("storageInfo", jStorageCardInfo);
    }

    /**
     * 在订单中获取【订单使用卡】中的电子储值卡信息
     *
     * @param jOrder 订单对象
     * @return 【订单使用卡】中的电子储值卡信息数组
     */
    public static JSONArray getStoredCardInfo(JSONObject jOrder) throws Exception {
        if (jOrder == null) return null;
        JSONObject jUseCardInfo = getUseCardInfo(jOrder);
        if (jUseCardInfo == null) {
            return null;
        }
        // optJSONArray yields null if storedCardInfo was stored as something other than an array.
        return jUseCardInfo.optJSONArray("storedCardInfo");
    }

    public static void setStoredCardInfo(JSONObject jOrder, JSONArray jStoredCardInfo) throws Exception {
        if (jOrder == null || jStoredCardInfo == null) return;
        JSONObject jUseCardInfo = getUseCardInfo(jOrder);
        if (jUseCardInfo == null) {
            jUseCardInfo = new JSONObject();
            setUseCardInfo(jOrder, jUseCardInfo);
        }
        jUseCardInfo.put("storedCardInfo", jStoredCardInfo);
    }

    /**
     * 在订单中获取【订单赠送卡】中所有的卡信息（包含couponsInfo/virtualInfo）
     *
     * @param jOrder 订单对象
     * @return 【订单赠送卡】信息对象，订单为空时返回null
     */
    public static JSONObject getGiveCardInfo(JSONObject jOrder) throws Exception {
        // Mirrors getUseCardInfo for the gift container, returning null for a null order.
        if (jOrder == null) return jOrder;
        return jOrder.optJSONObject("giveCardInfo");
    }

    public static void setGiveCardInfo(JSONObject jOrder, JSONObject jUseCardInfo) throws Exception {
        if (jOrder == null || jUseCardInfo == null) return;
        // Replaces the whole gift container, discarding any couponsInfo or virtualInfo set before.
        jOrder.put("giveCardInfo", jUseCardInfo);
    }

    /**
     * 在订单中获取【订单赠送卡】中所有的赠送抵扣券卡信息
     *
     * @param jOrder 订单对象
     * @return 【订单赠送卡】中所有的赠送抵扣券卡信息数组
     */
    public static JSONArray getGiveCouponsCardInfo(JSONObject jOrder) throws Exception {
        if (jOrder == null) return null;
        JSONObject jGiveCardInfo = getGiveCardInfo(jOrder);
        if (jGiveCardInfo == null) {
            return null;
        }
        // This couponsInfo lives inside giveCardInfo, so it is independent of the couponsInfo
        // under useCardInfo.
        return jGiveCardInfo.optJSONArray("couponsInfo");
    }

    public static void setGiveCouponsCardInfo(JSONObject jOrder, JSONArray jGiveCouponsInfo) throws Exception {
        if (jOrder == null || jGiveCouponsInfo == null) return;
        JSONObject jGiveCardInfo = getGiveCardInfo(jOrder);
        if (jGiveCardInfo == null) {
            // Created lazily as in the use-card setters; the order is modified in place and
            // nothing is returned.
            jGiveCardInfo = new JSONObject();
            setGiveCardInfo(jOrder, jGiveCardInfo);
        }
        jGiveCardInfo.put("couponsInfo", jGiveCouponsInfo);
    }

    /**
     * 在订单中获取【订单赠送卡】中所有的赠送礼品卡信息
     *
     * @param jOrder 订单对象
     * @return 【订单赠送卡】中所有的赠送礼品卡信息数组
     */
    public static JSONArray getGiveVirtualCardInfo(JSONObject jOrder) throws Exception {
        if (jOrder == null) return null;
        JSONObject jGiveCardInfo = getGiveCardInfo(jOrder);
        if (jGiveCardInfo == null) {
            return null;
        }
        // Returns null when no gift container exists or virtualInfo is absent or not an array.
        return jGiveCardInfo.optJSONArray("virtualInfo");
    }

    public static void setGiveVirtualCardInfo(JSONObject jOrder, JSONArray jGiveVirtualInfo) throws Exception {
        if (jOrder == null || jGiveVirtualInfo == null) return;
        JSONObject jGiveCardInfo = getGiveCardInfo(jOrder);
        if (jGiveCardInfo == null) {
            jGiveCardInfo = new JSONObject();
            setGiveCardInfo(jOrder, jGiveCardInfo);
        }
        // Overwrites only virtualInfo; gift coupons in the same container stay.
        jGiveCardInfo.put("virtualInfo", jGiveVirtualInfo);
    }
}
