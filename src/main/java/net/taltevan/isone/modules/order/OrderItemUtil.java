/*
 * Reads and writes the fields of one order item held as a JSONObject, each key reached through
 * small static getter and setter methods. Getters use the org.json opt methods, so a missing key
 * yields a neutral value such as an empty string, zero or null rather than an exception. Most
 * methods return early on a null item, but several count and voucher accessors use the item
 * directly. Flag fields are stored as the strings "1" and "0" and are read back by matching "1"
 * exactly. A few methods go further: they stamp modification data, keep a timestamped price
 * history, save nonzero backups of counts, or call out to the SKU service and brokerage helpers.
 */
package net.taltevan.isone.modules.order;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.brokerage.BrokerageUtil;
import net.taltevan.isone.modules.businessrule.BusinessRuleType;
import net.taltevan.isone.modules.order.bean.OrderItemObjectType;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Title: 订单条目相关的公共函数
 * 注意，本方法中，很多get的方法，事先需要确认jOrderItem不为空
 */
public class OrderItemUtil {
    /**
     * 获取priceInfo数据，不存在时创建一个空的priceInfo
     *
     * @param jOrderItem
     * @return
     */
    public static JSONObject getItemPriceInfo(JSONObject jOrderItem) throws Exception {
        // A null item gives null, so callers must not expect the always-present object that the
        // code below creates for a non-null item.
        if (jOrderItem == null) return jOrderItem;
        // optJSONObject yields null when the key is missing or holds something other than an
        // object, and both cases lead to a new empty object.
        JSONObject jPriceInfo = jOrderItem.optJSONObject("priceInfo");
        if (jPriceInfo == null) {
            jPriceInfo = new JSONObject();
            // The new object is attached before it is returned, so whatever the caller puts into
            // it is already part of the item with no separate set call.
            jOrderItem.put("priceInfo", jPriceInfo);
        }
        return jPriceInfo;
    }

    /**
     * 设置priceInfo
     *
     * @param jOrderItem
     * @param jPriceInfo
     */
    public static void setItemPriceInfo(JSONObject jOrderItem, JSONObject jPriceInfo, String modifyUserId)
            throws Exception {
        if (jOrderItem == null || jPriceInfo == null) return;
        // The user id and the current epoch milliseconds, as a string, are written into the passed
        // priceInfo object itself, so the caller's object carries the stamp as well as the item.
        jPriceInfo.put("lastModifyUserId", modifyUserId);
        jPriceInfo.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
        // Any priceInfo the item held before is replaced whole, not merged.
        jOrderItem.put("priceInfo", jPriceInfo);
    }

    /**
     * Passes straight through to ObjUseBusinessRuleUtil, which does all the work.
     */
    public static JSONArray getUseBusinessRule(JSONObject jOrderItem, BusinessRuleType businessRuleType) throws Exception {
        return ObjUseBusinessRuleUtil.getUseBusinessRule(jOrderItem, businessRuleType);
    }


    public static void setUserBusinessRuleInfo(JSONObject jOrderItem, JSONArray jNewBusRules, BusinessRuleType busRuleType,
                                               String modifyUserId) throws Exception {
        // Passes straight through to ObjUseBusinessRuleUtil along with the modifying user id.
        ObjUseBusinessRuleUtil.setUserBusinessRuleInfo(jOrderItem, jNewBusRules, busRuleType, modifyUserId);
    }

    /*--------------------------------------------------自定义的数据------------------------------------------------*/

    /**
     * 检查订单条目的objType是否在给定的类型中
     *
     * @param jOrderItem
     * @param orderItemObjectTypes
     * @return
     * @throws Exception
     */
    public static boolean checkItemInItemObjectTypes(JSONObject jOrderItem, OrderItemObjectType[] orderItemObjectTypes) throws Exception {
        // A null or empty type list matches nothing, and this check runs before the item is even
        // looked at.
        if (null == orderItemObjectTypes || orderItemObjectTypes.length == 0) {
            return Boolean.FALSE;
        }
        if (jOrderItem == null) {
            return Boolean.FALSE;
        }
        // A blank objType reads as common, so a list that contains common also matches items that
        // never had a type set.
        OrderItemObjectType itemObjectType = OrderItemUtil.getItemObjectType(jOrderItem);
        for (OrderItemObjectType oiotTemp : orderItemObjectTypes) {
            // Enum constants are singletons, so comparing by identity is enough here.
            if (itemObjectType == oiotTemp) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 获取itemobjectType，没有设置时为common
     *
     * @param jOrderItem
     * @return
     * @throws Exception
     */
    public static OrderItemObjectType getItemObjectType(JSONObject jOrderItem) throws Exception {
        if (jOrderItem == null) return null;
        // optString returns an empty string when objType is missing, and isBlank turns that into
        // the common default.
        String objType = jOrderItem.optString("objType");
        if (StringUtils.isBlank(objType)) {
            return OrderItemObjectType.common;
        } else {
            // Enum valueOf throws IllegalArgumentException for a name that matches no constant,
            // and the exception reaches the caller unchanged.
            return OrderItemObjectType.valueOf(objType);
        }
    }

    /**
     * 设置itemObjectType
     *
     * @param jOrderItem
     * @param objectType
     * @throws Exception
     */
    public static void setItemObjectType(JSONObject jOrderItem, OrderItemObjectType objectType) throws Exception {
        if (jOrderItem == null || objectType == null) return;
        // The enum's name() is stored, which is the exact form that valueOf in getItemObjectType
        // reads back.
        jOrderItem.put("objType", objectType.name());
    }

    /**
     * 获取itemObjectId
     *
     * @param jOrderItem
     * @return
     * @throws Exception
     */
    public static String getItemObjectId(JSONObject jOrderItem) throws Exception {
        if (jOrderItem == null) return null;
        // A missing objId comes back as an empty string, while a null item gives null.
        return jOrderItem.optString("objId");
    }

    /**
     * 设置itemObjectId
     *
     * @param jOrderItem
     * @param objectId
     * @throws Exception
     */
    public static void setItemObjectId(JSONObject jOrderItem, String objectId) throws Exception {
        // A blank id is ignored, so an objId that is already stored cannot be cleared through this
        // method.
        if (jOrderItem == null || StringUtils.isBlank(objectId)) return;
        jOrderItem.put("objId", objectId);
    }

    public static String getItemCombinePercentage(JSONObject jOrderItem) throws Exception {
        if (jOrderItem == null) return null;
        // The percentage stays a string and is not parsed here.
        return jOrderItem.optString("percentage");
    }


    public static void setItemCombinePercentage(JSONObject jOrderItem, String percentage) throws Exception {
        // As with the object id, a blank percentage leaves any value that is already stored
        // untouched.
        if (jOrderItem == null || StringUtils.isBlank(percentage)) return;
        jOrderItem.put("percentage", percentage);
    }

    /**
     * 获取itemObjectAmount
     *
     * @param jOrderItem
     * @return
     * @throws Exception
     */
    public static long getItemObjectAmount(JSONObject jOrderItem) throws Exception {
        if (jOrderItem == null) return 0l;
        // optLong gives 0 when objAmount is missing, the same as for a null item.
        return jOrderItem.optLong("objAmount");
    }

    /**
     * 设置itemObjectAmount
     *
     * @param jOrderItem
     * @param objectAmount
     * @throws Exception
     */
    public static void setItemObjectAmount(JSONObject jOrderItem, long objectAmount) throws Exception {
        // Negative amounts are dropped without notice, while zero is accepted and stored.
        if (objectAmount < 0l) return;
        jOrderItem.put("objAmount", objectAmount);
    }


    /**
     * 获取itemObjectName
     *
     * @param jOrderItem
     * @return
     * @throws Exception
     */
    public static String getItemObjectName(JSONObject jOrderItem) throws Exception {
        // This getter returns an empty string, not null, for a null item.
        if (jOrderItem == null) return "";
        return jOrderItem.optString("objName");
    }

    /**
     * 设置itemObjectName
     *
     * @param jOrderItem
     * @param objectName
     * @throws Exception
     */
    public static void setItemObjectName(JSONObject jOrderItem, String objectName) throws Exception {
        // A blank name is skipped, which keeps the previous objName.
        if (StringUtils.isBlank(objectName)) return;
        jOrderItem.put("objName", objectName);
    }

    /**
     * 检查item是否是virtual的，通过jOrderItem的isVirtual字段判断，所以事先确定这个字段是准确的
     *
     * @param jOrderItem
     * @return
     * @throws Exception
     */
    public static boolean checkItemIsVirtual(JSONObject jOrderItem) throws Exception {
        if (jOrderItem == null) return Boolean.FALSE;
        // Only the exact string "1" counts as virtual, so "0", "true" or any other text reads as
        // false.
        String isVirtual = jOrderItem.optString("isVirtual");
        if (StringUtils.isBlank(isVirtual)) return Boolean.FALSE;
        if (isVirtual.equals("1")) return Boolean.TRUE;
        else return Boolean.FALSE;
    }

    /**
     * 设置item是否是isVirtual的标志位
     *
     * @param jOrderItem
     * @param isVirtual
     * @throws Exception
     */
    public static void setItemVirtualFlag(JSONObject jOrderItem, boolean isVirtual) throws Exception {
        if (jOrderItem == null) return;
        // The flag is stored as the string "1" or "0", the form that checkItemIsVirtual and
        // getItemVirtualFlag expect.
        if (isVirtual) {
            jOrderItem.put("isVirtual", "1");
        } else {
            jOrderItem.put("isVirtual", "0");
        }
    }

    /**
     * 返回订单条目是否是虚拟的flag
     *
     * @param jOrderItem
     * @return
     * @throws Exception
     */
    public static String getItemVirtualFlag(JSONObject jOrderItem) throws Exception {
        if (jOrderItem == null) return "0";
        String isVirtual = jOrderItem.optString("isVirtual");
        // A blank value becomes "0", but any other stored text is returned as it is, not reduced
        // to "1" or "0".
        if (StringUtils.isBlank(isVirtual)) return "0";
        return isVirtual;
    }

    /**
     * 检查item是否是present的，通过jOrderItem的isPresent字段判断，所以事先确定这个字段是准确的，如果不存在，那么默认不是present的
     *
     * @param jOrderItem
     * @return
     * @throws Exception
     */
    public static boolean checkItemIsPresent(JSONObject jOrderItem) throws Exception {
        if (jOrderItem == null) return Boolean.FALSE;
        // Same rule as the virtual flag: a missing or blank value means not a present, and only
        // "1" means it is one.
        String isPresent = jOrderItem.optString("isPresent");
        if (StringUtils.isBlank(isPresent)) return Boolean.FALSE;
        if (isPresent.equals("1")) return Boolean.TRUE;
        else return Boolean.FALSE;
    }

    /**
     * 检查item是否是低价加购，通过jOrderItem的isLowPrice字段判断，所以事先确定这个字段是准确的，如果不存在，那么默认不是低价加购的
     *
     * @param jOrderItem
     * @return
     * @throws Exception
     */
    public static boolean checkItemIsLowPrice(JSONObject jOrderItem) throws Exception {
        if (jOrderItem == null) return Boolean.FALSE;
        // A missing low-price flag reads as false, and this class offers no setter for isLowPrice.
        String isLowPrice = jOrderItem.optString("isLowPrice");
        if (StringUtils.isBlank(isLowPrice)) return Boolean.FALSE;
        if (isLowPrice.equals("1")) return Boolean.TRUE;
        else return Boolean.FALSE;
    }


    /**
     * 设置item是否是isPresent的标志位
     *
     * @param jOrderItem
     * @param isPresent
     * @throws Exception
     */
    public static void setItemPresentFlag(JSONObject jOrderItem, boolean isPresent) throws Exception {
        if (jOrderItem == null) return;
        // Written as the string "1" or "0" to match checkItemIsPresent and getItemPresent.
        if (isPresent) {
            jOrderItem.put("isPresent", "1");
        } else {
            jOrderItem.put("isPresent", "0");
        }
    }


    /**
     * 返回订单条目是否是赠品的flag
     *
     * @param jOrderItem
     * @return
     * @throws Exception
     */
    public static String getItemPresent(JSONObject jOrderItem) throws Exception {
        if (jOrderItem == null) return "0";
        String isPresent = jOrderItem.optString("isPresent");
        // A missing flag reads as "0", and any other stored string is returned unchanged.
        if (StringUtils.isBlank(isPresent)) return "0";
        return isPresent;
    }

    /**
     * 获取订单条目的价格历史数据
     *
     * @param jOrderItem
     * @return
     * @throws Exception
     */
    public static JSONObject getItemPricesHistoryInfo(JSONObject jOrderItem) throws Exception {
        if (jOrderItem == null) return null;
        // The stored history object itself is returned, or null when the key is missing or does
        // not hold an object.
        return jOrderItem.optJSONObject("itemPricesHistoryInfo");
    }


    /**
     * 向订单条目的价格历史数据中添加一次价格记录
     *
     * @param jOrderItem
     * @param jItemPrices
     * @param modifyUserId
     * @throws Exception
     */
    public static void setItemPricesHistoryInfo(JSONObject jOrderItem, JSONObject jItemPrices, String modifyUserId)
            throws Exception {
        // If either argument is null nothing is written, and no empty history is created.
        if (jOrderItem == null || jItemPrices == null) return;
        JSONObject jItemPricesHistoryInfo = OrderItemUtil.getItemPricesHistoryInfo(jOrderItem);
        // On the first record the history object is created and attached to the item, so later
        // calls add to the same object.
        if (jItemPricesHistoryInfo == null) {
            jItemPricesHistoryInfo = new JSONObject();
            jOrderItem.put("itemPricesHistoryInfo", jItemPricesHistoryInfo);
        }
        // One timestamp read feeds both lastModifyTime and the record key, so the latest record
        // can be found under the key equal to lastModifyTime.
        String modifyTime = String.valueOf(System.currentTimeMillis());
        jItemPricesHistoryInfo.put("lastModifyUserId", modifyUserId);
        jItemPricesHistoryInfo.put("lastModifyTime", modifyTime);
        // Records are keyed by epoch milliseconds as text: a call at time T stores jItemPrices
        // under String.valueOf(T), and a second call in the same millisecond replaces that entry.
        jItemPricesHistoryInfo.put(modifyTime, jItemPrices);
    }


    /**
     * 设置订单条目的可销售甲方库存数
     *
     * @param jOrderItem
     * @param zeroSellAble
     */
    public static void setZeroSellAble(JSONObject jOrderItem, long zeroSellAble) throws Exception {
        if (jOrderItem == null) return;
        // Any long is stored as given, with no range check.
        jOrderItem.put("zeroSellAble", zeroSellAble);
    }


    /**
     * 获取订单条目的甲方的可销售库存数
     *
     * @param jOrderItem
     * @return
     */
    public static long getZeroSellAble(JSONObject jOrderItem) throws Exception {
        if (jOrderItem == null) return 0;
        // Gives 0 both for a null item and for a missing zeroSellAble key.
        return jOrderItem.optLong("zeroSellAble");
    }


    /**
     * 获取订单条目的productId
     *
     * @param jOrderItem
     * @return
     */
    public static String getProductId(JSONObject jOrderItem) throws Exception {
        if (jOrderItem == null) return "";
        // A missing productId comes back as an empty string, and getNewestRealSkuId and
        // getItemBrokerageProportion rely on that value.
        return jOrderItem.optString("productId");
    }


    /**
     * 设置订单条目的productId
     *
     * @param jOrderItem, productId
     * @return
     */
    public static void setProductId(JSONObject jOrderItem, String productId) throws Exception {
        if (jOrderItem == null) return;
        // A null productId is passed on to put as it is.
        jOrderItem.put("productId", productId);
    }

    /**
     * 获取订单条目的realSkuId
     *
     * @param jOrderItem
     * @return
     */
    public static String getRealSkuId(JSONObject jOrderItem) throws Exception {
        if (jOrderItem == null) return "";
        // An empty string for a null item or a missing key, and this is the fallback source in
        // getNewestRealSkuId.
        return jOrderItem.optString("realSkuId");
    }

    /**
     * 按skuId和productId获取最新的realSkuId，取不到时使用订单条目中的realSkuId
     * @param jOrderItem
     * @return
     * @throws Exception
     */
    public static String getNewestRealSkuId(JSONObject jOrderItem) throws Exception{
        if (jOrderItem == null) return "";
        // Both ids are read first, and either one may be an empty string when missing, before they
        // go to the service lookup.
        String skuId = OrderItemUtil.getSkuId(jOrderItem);
        String productId = OrderItemUtil.getProductId(jOrderItem);
        // Asks the PSKU service held statically on IsoneModulesEngine, so that service must be set
        // up before this method is called.
        String realSkuId = IsoneModulesEngine.pskuService.getRealSkuIdBySkuId(skuId, productId);
        // A blank service result falls back to the realSkuId already stored on the item; for
        // example, if the service returns "" and the item holds "r1", the result is "r1".
        if(StringUtils.isBlank(realSkuId)){
            realSkuId = OrderItemUtil.getRealSkuId(jOrderItem);
        }
        return realSkuId;
    }
    /**
     * 设置realSkuId
     *
     * @param jOrderItem
     * @param realSkuId
     * @throws Exception
     */
    public static void setRealSkuId(JSONObject jOrderItem, String realSkuId) throws Exception {
        if (jOrderItem == null) return;
        // Replaces realSkuId as given and does not check it against the service.
        jOrderItem.put("realSkuId", realSkuId);
    }


    /**
     * 获取订单条目的skuId
     *
     * @param jOrderItem
     * @return
     */
    public static String getSkuId(JSONObject jOrderItem) throws Exception {
        if (jOrderItem == null) return "";
        // An empty string for a null item or a missing skuId.
        return jOrderItem.optString("skuId");
    }


    /**
     * 设置订单条目的skuId
     *
     * @param jOrderItem, skuId
     * @return
     */
    public static void setSkuId(JSONObject jOrderItem, String skuId) throws Exception {
        if (jOrderItem == null) return;
        // The skuId is written unchecked, so a null or blank id is passed on to put.
        jOrderItem.put("skuId", skuId);
    }


    /**
     * 获取订单条目的库存模式
     *
     * @param jOrderItem
     * @return
     */
    public static String getSkuInventoryMode(JSONObject jOrderItem) throws Exception {
        if (jOrderItem == null) return "";
        // The inventory mode is a free-form string, and nothing here checks it against known
        // modes.
        return jOrderItem.optString("inventoryMode");
    }


    /**
     * 设置订单条目的库存模式
     *
     * @param jOrderItem, inventoryMode
     * @return
     */
    public static void setSkuInventoryMode(JSONObject jOrderItem, String inventoryMode) throws Exception {
        if (jOrderItem == null) return;
        // Overwrites inventoryMode with whatever string is passed.
        jOrderItem.put("inventoryMode", inventoryMode);
    }


    /**
     * 获取attrs数据
     *
     * @param jOrderItem
     * @return
     */
    public static JSONObject getItemAttrs(JSONObject jOrderItem) throws Exception {
        if (jOrderItem == null) return null;
        // attrs may be held as a nested object or as JSON text, and the object form is tried
        // first.
        JSONObject jAttrs = jOrderItem.optJSONObject("attrs");
        if (jAttrs == null) {
            String attrs = jOrderItem.optString("attrs");
            // The null test adds nothing after optString, so only the length check decides whether
            // there is text to parse.
            if (null != attrs && attrs.length() > 0) {
                // The text is parsed into a new object that is not written back, so changes made
                // to it do not reach the item; malformed text makes the constructor throw
                // JSONException.
                jAttrs = new JSONObject(attrs);
            }
        }
        // The result is null when attrs is missing or empty.
        return jAttrs;
    }

    /**
     * 设置attrs数据
     *
     * @param jOrderItem
     * @param jAttrs
     */
    public static void setItemAttrs(JSONObject jOrderItem, JSONObject jAttrs) throws Exception {
        if (jOrderItem == null) return;
        // Always stores the object form, so a later getItemAttrs takes its first branch.
        jOrderItem.put("attrs", jAttrs);
    }

    /**
     * 获取attrs中的valueId数据
     *
     * @param jOrderItem
     * @return
     */
    public static String getItemAttrValues(JSONObject jOrderItem) throws Exception {
        if (jOrderItem == null) return "";
        // optString gives an empty string for a missing key, so the following null test adds no
        // further case.
        String attrsValue = jOrderItem.optString("attrsValue");
        if (null == attrsValue) return "";
        return attrsValue;
    }

    /**
     * 设置attrs中的valueId数据
     *
     * @param jOrderItem
     */
    public static void setItemAttrValues(JSONObject jOrderItem, String attrsValue) throws Exception {
        if (jOrderItem == null) return;
        // attrsValue is kept as a plain string, separate from the attrs object.
        jOrderItem.put("attrsValue", attrsValue);
    }

    /**
     * 获取attrs中只对物流部门展示，对前台用户隐藏的属性值valueId数据
     *
     * @param jOrderItem
     * @return
     */
    public static String getItemInputOnlyAttrValues(JSONObject jOrderItem) throws Exception {
        if (jOrderItem == null) return "";
        // Read the same way as attrsValue, but from the inputOnlyAttrsValue key.
        String attrsValue = jOrderItem.optString("inputOnlyAttrsValue");
        if (null == attrsValue) return "";
        return attrsValue;
    }

    /**
     * 设置attrs中只对物流部门展示，对前台用户隐藏的属性值valueId数据
     *
     * @param jOrderItem
     */
    public static void setItemInputOnlyAttrValues(JSONObject jOrderItem, String attrsValue) throws Exception {
        if (jOrderItem == null) return;
        jOrderItem.put("inputOnlyAttrsValue", attrsValue);
    }

    /**
     * 获取attrs中只对物流部门展示，对前台用户隐藏的属性数据
     *
     * @param jOrderItem
     * @return
     */
    public static JSONObject getItemInputOnlyAttrs(JSONObject jOrderItem) throws Exception {
        if (jOrderItem == null) return null;
        // Works like getItemAttrs: an object is used directly, otherwise non-empty text is parsed
        // into a new, detached object.
        JSONObject jAttrs = jOrderItem.optJSONObject("inputOnlyAttrs");
        if (jAttrs == null) {
            String attrs = jOrderItem.optString("inputOnlyAttrs");
            if (null != attrs && attrs.length() > 0) {
                jAttrs = new JSONObject(attrs);
            }
        }
        return jAttrs;
    }

    /**
     * 设置attrs中只对物流部门展示，对前台用户隐藏的属性数据
     *
     * @param jOrderItem
     * @param jAttrs
     */
    public static void setItemInputOnlyAttrs(JSONObject jOrderItem, JSONObject jAttrs) throws Exception {
        if (jOrderItem == null) return;
        // Stores the object form under inputOnlyAttrs.
        jOrderItem.put("inputOnlyAttrs", jAttrs);
    }


    /**
     * 设置amount数据
     *
     * @param jOrderItem
     * @param amount
     */
    public static void setItemAmount(JSONObject jOrderItem, long amount) throws Exception {
        if (jOrderItem == null) return;
        // Stores the item quantity under the amount key.
        jOrderItem.put("amount", amount);
    }


    /**
     * 获取Amount的个数
     *
     * @param jOrderItem
     * @return
     */
    public static long getItemAmount(JSONObject jOrderItem) throws Exception {
        // Gives 0 when amount is missing; unlike most getters here, the item is used without a
        // null check.
        return jOrderItem.optLong("amount");
    }

    /**
     * 以字符串的格式获取Amount的个数
     *
     * @param jOrderItem
     * @return
     */
    public static String getStrItemAmount(JSONObject jOrderItem) throws Exception {
        // The text form tells a missing amount (an empty string) apart from a stored zero, which
        // getItemAmount cannot do.
        return jOrderItem.optString("amount");
    }

    /**
     * 获取signedAmount个数
     *
     * @param jOrderItem
     * @return
     */
    public static long getItemSignedAmount(JSONObject jOrderItem) throws Exception {
        // Gives 0 when signedAmount is missing.
        return jOrderItem.optLong("signedAmount");
    }

    /**
     * 以字符串的格式获取signedAmount个数
     *
     * @param jOrderItem
     * @return
     */
    public static String getStrItemSignedAmount(JSONObject jOrderItem) throws Exception {
        // An empty string here means signedAmount was never stored.
        return jOrderItem.optString("signedAmount");
    }


    /**
     * 设置signedAmount个数
     *
     * @param jOrderItem
     * @param signAmount
     * @return
     */
    public static void setItemSignedAmount(JSONObject jOrderItem, long signAmount) throws Exception {
        if (jOrderItem == null) return;
        // Stores the signed quantity under the signedAmount key.
        jOrderItem.put("signedAmount", signAmount);
    }


    /**
     * 获取拒收的个数
     *
     * @param jOrderItem
     * @return
     */
    public static long getItemRejectedAmount(JSONObject jOrderItem) throws Exception {
        // Gives 0 when rejectedAmount is missing.
        return jOrderItem.optLong("rejectedAmount");
    }

    /**
     * 以字符串格式获取拒收的个数
     *
     * @param jOrderItem
     * @return
     */
    public static String getStrItemRejectedAmount(JSONObject jOrderItem) throws Exception {
        // An empty string here means rejectedAmount was never stored.
        return jOrderItem.optString("rejectedAmount");
    }


    /**
     * 设置拒收的个数
     *
     * @param jOrderItem
     * @param signAmount
     * @return
     */
    public static void setItemRejectedAmount(JSONObject jOrderItem, long signAmount) throws Exception {
        if (jOrderItem == null) return;
        // rejectedAmount always takes the new value, zero included.
        jOrderItem.put("rejectedAmount", signAmount);
        // Only a nonzero count is copied to rejectedAmountBak, so setting 3 and then 0 leaves
        // rejectedAmount at 0 and the backup at 3.
        if (signAmount != 0l) {
            jOrderItem.put("rejectedAmountBak", signAmount);
        }
    }

    /**
     * 获取shippingAmount个数
     *
     * @param jOrderItem
     * @return
     */
    public static long getItemShippingAmount(JSONObject jOrderItem) throws Exception {
        // Gives 0 when shippingAmount is missing.
        return jOrderItem.optLong("shippingAmount");
    }

    /**
     * 以字符串的格式获取shippingAmount个数
     *
     * @param jOrderItem
     * @return
     */
    public static String getStrItemShippingAmount(JSONObject jOrderItem) throws Exception {
        // An empty string here means shippingAmount was never stored.
        return jOrderItem.optString("shippingAmount");
    }


    /**
     * 设置shippingAmount个数
     *
     * @param jOrderItem
     * @param signAmount
     * @return
     */
    public static void setItemShippingAmount(JSONObject jOrderItem, long signAmount) throws Exception {
        if (jOrderItem == null) return;
        // Stores the shipped quantity under shippingAmount with no backup copy.
        jOrderItem.put("shippingAmount", signAmount);
    }


    /**
     * 获取订单条目的名字
     *
     * @param jOrderItem
     * @return
     */
    public static String getItemName(JSONObject jOrderItem) throws Exception {
        if (jOrderItem != null) {
            // name takes priority over title.
            String name = jOrderItem.optString("name");
            // When name is blank, title is returned instead; for example, an item with no name and
            // title "Tea" gives "Tea", and one with neither gives an empty string.
            if(StringUtils.isBlank(name)){
                return jOrderItem.optString("title");
            }else{
                return name;
            }
        } else return "";
    }

    /**
     * 设置订单条目名称
     *
     * @param jOrderItem, itemName
     * @return
     */
    public static void setItemName(JSONObject jOrderItem, String itemName) throws Exception {
        if (jOrderItem == null) return;
        // Only name is written, so a title that is already stored stays and shows again if this
        // name is later blank.
        jOrderItem.put("name", itemName);
    }

    /**
     * 获取订单条目的Id
     *
     * @param jOrderItem
     * @return
     */
    public static String getOrderItemId(JSONObject jOrderItem) throws Exception {
        if (jOrderItem == null) return null;
        // A null item gives null, while a missing itemId gives an empty string.
        return jOrderItem.optString("itemId");
    }

    /**
     * 设置订单条目的Id
     *
     * @param jOrderItem
     */
    public static void setOrderItemId(JSONObject jOrderItem, String itemId) throws Exception {
        if (jOrderItem == null) return;
        jOrderItem.put("itemId", itemId);
    }


    /**
     * 设置订单父条目的Id
     *
     * @param jOrderItem
     */
    public static void setOrderParentItemId(JSONObject jOrderItem, String parentItemId) throws Exception {
        if (jOrderItem == null) return;
        // Links this item to its parent item through the parent's itemId value.
        jOrderItem.put("parentItemId", parentItemId);
    }


    /**
     * 获取订单父条目的Id
     *
     * @param jOrderItem
     * @return
     */
    public static String getOrderParentItemId(JSONObject jOrderItem) throws Exception {
        if (jOrderItem == null) return null;
        // A null item gives null, while a missing parentItemId gives an empty string.
        return jOrderItem.optString("parentItemId");
    }

    /**
     * 获取锁定状态下的个数
     *
     * @param jOrderItem
     * @return
     */
    public static int getLockSkuCount(JSONObject jOrderItem) throws Exception {
        if (jOrderItem == null) return 0;
        // optInt gives 0 when lockSkuCount is missing.
        return jOrderItem.optInt("lockSkuCount");
    }

    /**
     * 获取需要释放的sku的个数
     *
     * @param jOrderItem
     * @return
     */
    public static int getReleaseSkuCount(JSONObject jOrderItem) throws Exception {
        if (jOrderItem == null) return 0;
        // optInt gives 0 when releaseSkuCount is missing.
        return jOrderItem.optInt("releaseSkuCount");
    }

    /**
     * 设置锁定状态下的个数
     *
     * @param jOrderItem
     * @return
     */
    public static void setLockSkuCount(JSONObject jOrderItem, int lockSkuCount) throws Exception {
        if (jOrderItem == null) return;
        // Overwrites lockSkuCount with the count that is passed.
        jOrderItem.put("lockSkuCount", lockSkuCount);
    }

    /**
     * 设置需要释放的sku的个数
     *
     * @param jOrderItem
     * @return
     */
    public static void setReleaseSkuCount(JSONObject jOrderItem, int releaseSkuCount) throws Exception {
        if (jOrderItem == null) return;
        // Overwrites releaseSkuCount with the count that is passed.
        jOrderItem.put("releaseSkuCount", releaseSkuCount);
    }

    /**
     * 获取尝试锁定的模式
     *
     * @param jOrderItem
     * @return
     */
    public static String getLockSkuPattern(JSONObject jOrderItem) throws Exception {
        if (jOrderItem == null) return null;
        // A null item gives null, while a missing lockSkuPattern gives an empty string.
        return jOrderItem.optString("lockSkuPattern");
    }

    /**
     * 获取尝试释放锁定时的释放方式
     *
     * @param jOrderItem
     * @return
     */
    public static String getReleaseSkuPattern(JSONObject jOrderItem) throws Exception {
        if (jOrderItem == null) return null;
        // A null item gives null, while a missing releaseSkuPattern gives an empty string.
        return jOrderItem.optString("releaseSkuPattern");
    }

    /**
     * 设置尝试锁定的模式
     *
     * @param jOrderItem
     * @return
     */
    public static void setLockSkuPattern(JSONObject jOrderItem, String lockSkuPattern) throws Exception {
        if (jOrderItem == null) return;
        // The pattern is stored as an unchecked string.
        jOrderItem.put("lockSkuPattern", lockSkuPattern);
    }

    /**
     * 设置尝试释放锁定的模式
     *
     * @param jOrderItem
     * @return
     */
    public static void setReleaseSkuPattern(JSONObject jOrderItem, String releaseSkuPattern) throws Exception {
        if (jOrderItem == null) return;
        // The release pattern is stored as an unchecked string.
        jOrderItem.put("releaseSkuPattern", releaseSkuPattern);
    }

    /**
     * 设置类别
     *
     * @param jOrderItem
     * @return
     */
    public static void setItemCategory(JSONObject jOrderItem, String category) throws Exception {
        if (jOrderItem == null) return;
        // The category is stored under the categoryId key.
        jOrderItem.put("categoryId", category);
    }

    /**
     * 获取类别
     *
     * @param jOrderItem
     * @return
     */
    public static String getItemCategory(JSONObject jOrderItem) throws Exception {
        if (jOrderItem == null) return null;
        // A null item gives null, while a missing categoryId gives an empty string.
        return jOrderItem.optString("categoryId");
    }

    /**
     * 设置品牌
     *
     * @param jOrderItem
     * @return
     */
    public static void setItemBrand(JSONObject jOrderItem, String brandId) throws Exception {
        if (jOrderItem == null) return;
        // The brand is stored under the brandId key.
        jOrderItem.put("brandId", brandId);
    }

    /**
     * 获取品牌
     *
     * @param jOrderItem
     * @return
     */
    public static String getItemBrand(JSONObject jOrderItem) throws Exception {
        if (jOrderItem == null) return null;
        // A null item gives null, while a missing brandId gives an empty string.
        return jOrderItem.optString("brandId");
    }

    /**
     * 设置是否使用了零冠卡服务费退款，0，表示没有使用零冠卡服务费退款，1，表示使用了零冠卡服务费退款
     *
     * @param jOrderItem
     * @return
     */
    public static void setItemApplySufRebate(JSONObject jOrderItem, boolean use) throws Exception {
        if (jOrderItem == null) return;
        // Unlike the string flags above, this one is stored as the integer 1 or 0.
        jOrderItem.put("useSufRebate", use ? 1 : 0);
    }

    /**
     * 获取是否使用了零冠卡服务费退款
     *
     * @param jOrderItem
     * @return
     */
    public static boolean checkItemApplySufRebate(JSONObject jOrderItem) throws Exception {
        if (jOrderItem == null) return Boolean.FALSE;
        // optInt gives 0 for a missing key, so only a stored 1 counts as having used the rebate.
        int useSufRebate = jOrderItem.optInt("useSufRebate");
        if (useSufRebate == 1) return Boolean.TRUE;
        else return Boolean.FALSE;
    }

    /**
     * 设置代金券卡号
     *
     * @param jOrderItem
     * @param vouchersNumb
     */
    public static void setItemVouchersNumb(JSONObject jOrderItem, String vouchersNumb) throws Exception {
        // No null check: a null item makes put fail with NullPointerException.
        jOrderItem.put("vouchersNumb", vouchersNumb);
    }

    /**
     * 获取代金券卡号
     *
     * @param jOrderItem
     */
    public static String getItemVouchersNumb(JSONObject jOrderItem) throws Exception {
        // Gives an empty string when vouchersNumb is missing.
        return jOrderItem.optString("vouchersNumb");
    }

    /**
     * 设置假单券代金券批次ID
     *
     * @param jOrderItem
     * @param vouchersId
     */
    public static void setItemVouchersId(JSONObject jOrderItem, String vouchersId) throws Exception {
        jOrderItem.put("vouchersId", vouchersId);
    }

    /**
     * 获取假单券代金券批次ID
     *
     * @param jOrderItem
     */
    public static String getItemVouchersId(JSONObject jOrderItem) throws Exception {
        // Gives an empty string when vouchersId is missing.
        return jOrderItem.optString("vouchersId");
    }

    /**
     * 设置储值卡的批次ID
     *
     * @param jOrderItem
     * @param cardBatchId
     */
    public static void setItemCardBatchId(JSONObject jOrderItem, String cardBatchId) throws Exception {
        jOrderItem.put("cardBatchId", cardBatchId);
    }

    /**
     * 获取储值卡的批次ID
     *
     * @param jOrderItem
     */
    public static String getItemCardBatchId(JSONObject jOrderItem) throws Exception {
        // Gives an empty string when cardBatchId is missing.
        return jOrderItem.optString("cardBatchId");
    }

    /**
     * 是否需要物流配送，默认为true
     *
     * @param jOrderItem
     * @return
     */
    public static boolean checkItemNeedDelivery(JSONObject jOrderItem) throws Exception {
        // A null item or one with no keys is treated as not needing delivery.
        if (jOrderItem == null || jOrderItem.length() == 0) return Boolean.FALSE;
        String isNeedDelivery = jOrderItem.optString("isNeedDelivery");
        // Any non-empty item defaults to needing delivery; only a non-blank value other than "1"
        // turns it off, so {"skuId":"a"} gives true and {"isNeedDelivery":"0"} gives false.
        if (!StringUtils.isBlank(isNeedDelivery) && !isNeedDelivery.equals("1"))
            return Boolean.FALSE;
        return Boolean.TRUE;
    }

    public static void setItemNeedDelivery(JSONObject jOrderItem, boolean needDelivery) throws Exception {
        // An empty item is left unchanged, so the flag can only be added to an item that already
        // has some keys.
        if (jOrderItem == null || jOrderItem.length() == 0) return;
        // Stored as the string "1" or "0", which checkItemNeedDelivery reads.
        jOrderItem.put("isNeedDelivery", needDelivery ? "1" : "0");
    }

    /**
     * 获取item的扩展属性的值
     *
     * @param jOrderItem
     * @return
     * @throws Exception
     */
    public static JSONObject getItemDynaValues(JSONObject jOrderItem) throws Exception {
        if (jOrderItem == null) return null;
        // The stored object is returned, or null when the key is missing or does not hold an
        // object.
        return jOrderItem.optJSONObject("itemDynaValues");
    }


    /**
     * 设置item的扩展属性的值
     *
     * @param jOrderItem
     * @param jItemDynaValues
     * @throws Exception
     */
    public static void setItemDynaValues(JSONObject jOrderItem, JSONObject jItemDynaValues) throws Exception {
        if (jOrderItem == null) return;
        // Replaces the whole itemDynaValues object and does not merge it key by key.
        jOrderItem.put("itemDynaValues", jItemDynaValues);
    }

    /**
     * 获取组合商品中的sku、个数、属性值
     *
     * @param jOrderItem
     * @return
     * @throws Exception
     */
    public static JSONArray getCombiProducts(JSONObject jOrderItem) throws Exception {
        if (jOrderItem == null) return null;
        // optJSONArray gives null when combiProducts is missing or does not hold an array.
        return jOrderItem.optJSONArray("combiProducts");
    }


    /**
     * 设置组合商品中的sku、个数、属性值
     *
     * @param jOrderItem
     * @return
     * @throws Exception
     */
    public static void setCombiProducts(JSONObject jOrderItem, JSONArray jCmbiProducts) throws Exception {
        if (jOrderItem == null) return;
        // Replaces the whole combiProducts array.
        jOrderItem.put("combiProducts", jCmbiProducts);
    }

    /**
     * 获取当前sku的商品的分销比例，需要用订单分销信息
     *
     * @param jOrderItem
     * @return
     * @throws Exception
     */
    public static String getItemBrokerageProportion(JSONObject jOrderItem, JSONObject jOrderBrokerage) throws Exception {
        // Without order brokerage data the proportion falls through to "0".
        if (jOrderBrokerage != null) {
            // getProductId returns an empty string for a null item, so the lookup still runs in
            // that case.
            String productId = getProductId(jOrderItem);
            JSONObject jProductBrokerage = BrokerageUtil.getProductBrokerage(jOrderBrokerage, productId);
            // When a product entry is found, its brokerageProportion text is returned, which is an
            // empty string if that key is missing.
            if (jProductBrokerage != null)
                return jProductBrokerage.optString("brokerageProportion");
        }
        // "0" is returned both when there is no order brokerage and when the product has no entry.
        return "0";
    }

    /**
     * 得到签到短货的数目
     *
     * @param jOrderItem
     * @return
     * @throws Exception
     */
    public static long getItemShortAmount(JSONObject jOrderItem) throws Exception {
        // Gives 0 when shortAmount is missing.
        return jOrderItem.optLong("shortAmount");
    }

    /**
     * 设置签到短货的数目
     *
     * @param jOrderItem
     * @param shortAmount
     * @throws Exception
     */
    public static void setItemShortAmount(JSONObject jOrderItem, int shortAmount) throws Exception {
        // shortAmount always takes the new value, zero included.
        jOrderItem.put("shortAmount", shortAmount);
        // As with rejectedAmountBak, only nonzero counts reach shortAmountBak, so the backup keeps
        // the last nonzero short count.
        if (shortAmount != 0) {
            jOrderItem.put("shortAmountBak", shortAmount);
        }
    }

    /**
     * 得到实收的数量
     *
     * @param jOrderItem
     * @return
     * @throws Exception
     */
    public static long getItemReceiveAmount(JSONObject jOrderItem) throws Exception {
        // Gives 0 when receiveAmount is missing.
        return jOrderItem.optLong("receiveAmount");
    }

    /**
     * 设置实收的数量
     *
     * @param jOrderItem
     * @param receiveAmount
     * @throws Exception
     */
    public static void setItemReceiveAmount(JSONObject jOrderItem, long receiveAmount) throws Exception {
        // Overwrites receiveAmount with the value passed.
        jOrderItem.put("receiveAmount", receiveAmount);
    }

    /**
     * 得到的需要换货的个数
     *
     * @param jOrderItem
     * @return
     * @throws Exception
     */
    public static long getItemExchangedAmount(JSONObject jOrderItem) throws Exception {
        // Gives 0 when exchangedAmount is missing.
        return jOrderItem.optLong("exchangedAmount");
    }

    /**
     * 设置换货的个数
     *
     * @param jOrderItem
     * @param exchangedAmount
     * @throws Exception
     */
    public static void setItemExchangedAmount(JSONObject jOrderItem, long exchangedAmount) throws Exception {
        // Overwrites exchangedAmount with the value passed.
        jOrderItem.put("exchangedAmount", exchangedAmount);
    }

    /**
     * 得到装车时，良品的个数
     *
     * @param jOrderItem
     * @return
     * @throws Exception
     */
    public static long getItemGoodAmount(JSONObject jOrderItem) throws Exception {
        // Gives 0 when goodAmount is missing.
        return jOrderItem.optLong("goodAmount");
    }

    /**
     * 设置在装车时，良品的数量
     *
     * @param jOrderItem
     * @param goodAmount
     * @throws Exception
     */
    public static void setItemGoodAmount(JSONObject jOrderItem, long goodAmount) throws Exception {
        // Overwrites goodAmount with the value passed.
        jOrderItem.put("goodAmount", goodAmount);
    }

    /**
     * 得到装车时，坏品的个数
     *
     * @param jOrderItem
     * @return
     * @throws Exception
     */
    public static long getItemBadAmount(JSONObject jOrderItem) throws Exception {
        // Gives 0 when badAmount is missing.
        return jOrderItem.optLong("badAmount");
    }

    /**
     * 设置在装车时坏品的数量
     *
     * @param jOrderItem
     * @param badAmount
     * @throws Exception
     */
    public static void setItemBadAmount(JSONObject jOrderItem, long badAmount) throws Exception {
        // Overwrites badAmount with the value passed.
        jOrderItem.put("badAmount", badAmount);
    }

    /**
     * 获取订单条目的支付信息
     *
     * @param jOrderItem
     * @return
     */
    public static JSONObject getItemPayRecs(JSONObject jOrderItem) {
        // Returns the stored object, or null when payRecs is missing or does not hold an object.
        return jOrderItem.optJSONObject("payRecs");
    }

    /**
     * 设置条目的支付信息，为空时设置为空的JSONObject
     *
     * @param jOrderItem
     */
    public static void setItemPayRecs(JSONObject jOrderItem, JSONObject itemPayRecs) throws Exception {
        // A null argument becomes an empty object, so after this call payRecs holds an object and
        // getItemPayRecs does not return null for it.
        if (itemPayRecs == null) itemPayRecs = new JSONObject();
        jOrderItem.put("payRecs", itemPayRecs);
    }


}
