/*
 * Helper routines for the AngJie ERP link. They read connection settings from a
 * userInfo.properties resource, turn service reply text into JSON arrays, and shape SKU lists into
 * skuId/merchantId pairs for lock and release calls. They also keep a two-way merchantId/acId
 * mapping in the pigeon content store and add a delivery-fee line to order items, which needs a
 * mapping saved earlier by relationMidForAcId. Most methods catch their own exceptions, print them
 * and return null, an empty string or a partial result instead of throwing.
 */
package net.taltevan.thirdinterface.angjie.common;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.thirdinterface.taifu.bean.ThirdConnection;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 描述：安杰接口常用功能实现类
 */
public class AngJieInterfaceUtil {
    /**
     * Loads userInfo.properties from this class's package and copies every key into a JSONObject
     * as a string. The stream is closed in finally even when loading fails. Any failure, including
     * a missing resource (loading from a null stream throws), prints the trace and returns null.
     */
    public static JSONObject getProperties() {
        JSONObject userInfoJSON = new JSONObject();
        Properties props = new Properties();
        try {
            InputStream in = AngJieInterfaceUtil.class.getResourceAsStream("userInfo.properties");
            try {
                props.load(in);
            } finally {
                if (in != null) {
                    in.close();
                }
            }
            Enumeration en = props.propertyNames();
            while (en.hasMoreElements()) {
                String key = (String) en.nextElement();
                String property = props.getProperty(key);
                userInfoJSON.put(key, property);
            }
            return userInfoJSON;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Docking "2" reads this class's properties and docking "1" reads ThirdConnection's. A blank
     * or other docking value, a null properties object, a missing key or any exception gives an
     * empty string.
     */
    public static String getWebServiceUrl() {
        try {
            String third = MerchantSysArgumentUtil.getThirdERPDocking();
            JSONObject userInfoJSON = null;
            if (StringUtils.isNotBlank(third)) {
                if (third.equals("2")) {
                    userInfoJSON = getProperties();
                } else if(third.equals("1")) {
                    userInfoJSON = ThirdConnection.getProperties();
                }
            }
            if (userInfoJSON == null) return "";
            return userInfoJSON.optString("webServiceUrl");
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Always reads this class's properties, whatever the docking value.
     */
    public static String getPosIp() {
        try {
            JSONObject userInfoJSON = getProperties();
            if (userInfoJSON == null) return "";
            return userInfoJSON.optString("ip");
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    // 返回字符串转JSON数组
    public static JSONArray convertJson(String result) throws Exception {
        JSONArray tempArray = null;
        try {
            // Expects text whose first and last characters are the brackets. A null input throws
            // here, which is caught, so null is returned.
            result = result.substring(1, result.length() - 1); // 去掉两端的中括号
            // Splitting on "}," drops the closing brace of every object but the last. For example,
            // [{"a":1,"skuId":01},{"skuId":02}] gives the pieces {"a":1,"skuId":01 and
            // {"skuId":02}.
            String[] pieces = result.split("},"); // 分成多个json组的字符串
            if (tempArray == null) {
                tempArray = new JSONArray();
            }
            int count = 1; // 解析次数
            int pieceCount = pieces.length; // 循环次数
            for (String piece : pieces) {
                // Fields are scanned only to find a skuId, and pieces with no field containing
                // "skuId" are left out of the result.
                String[] fields = piece.split(",");
                for (String field : fields) {
                    if (field.contains("skuId")) {
                        String[] keyValue = field.split(":");
                        // The raw text after the first colon without quotes or a closing brace, e.g. 01
                        // from "skuId":01}, so leading zeros stay.
                        String value = keyValue[1].replace("\"", "").replace("}", "").trim(); // 解析该json串的skuId值
                        // Puts back the brace the split removed, so {"a":1,"skuId":01 becomes
                        // {"a":1,"skuId":01}. The last piece still has its own brace, so it is
                        // left alone.
                        if (count != pieceCount) {
                            piece = piece+"}";
                        }
                        // The parsed skuId is then overwritten with the raw text, and break stops
                        // at the first skuId field.
                        JSONObject jSku = new JSONObject(piece);
                        jSku.put("skuId", value);
                        tempArray.put(jSku);
                        break;
                    }
                }
                count++;
            }
        } catch (Exception e) {
            // A failure part-way returns the objects built so far instead of throwing.
            e.printStackTrace();
        }
        return tempArray;
    }

    /**
     * 获取pigeon用于锁定释放的JSONArray
     * @param skus
     * @param merchantId
     * @return
     */
    public static JSONArray getSkuIds(List<JSONObject> skus, String merchantId) {
        // Each output element is a new {skuId, merchantId} object carrying the caller's
        // merchantId. An empty list or any exception returns null rather than an empty array.
        JSONArray skuJSONArray = new JSONArray();
        try {

            String inventoryMode = MerchantSysArgumentUtil.isEnableInventoryMode();

            JSONObject newSKUJSON = null;
            JSONObject skuJSON = null;
            if (skus.size() <= 0) {
                return null;
            }
            // When the global inventory mode is "1", only SKUs whose own inventoryMode is "1" are
            // kept. For example, SKUs with modes 1, 0 and missing yield one entry. Otherwise every
            // SKU is kept.
            if(inventoryMode.equals("1")) { //analyze goods whether enable inventoryMode
                for (int i = 0; i < skus.size(); i++) {
                    skuJSON = skus.get(i);
                    String _inventoryMode = skuJSON.optString("inventoryMode");
                    if (_inventoryMode.equals("1")) {
                        JSONObject newSKUJSON1 = new JSONObject();
                        newSKUJSON1.put("skuId", skuJSON.optString("skuId"));
                        newSKUJSON1.put("merchantId", merchantId);
                        skuJSONArray.put(newSKUJSON1);
                    }
                }
            } else{
                for (int i = 0; i < skus.size(); i++) {
                    skuJSON = skus.get(i);
                    newSKUJSON = new JSONObject();
                    newSKUJSON.put("skuId", skuJSON.optString("skuId"));
                    newSKUJSON.put("merchantId", merchantId);
                    skuJSONArray.put(newSKUJSON);
                }
            }
            return skuJSONArray;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 重载获取skuIds
     * @param skus
     * @param merchantId
     * @param skuJSONArray
     * @return
     */
    public static JSONArray getSkuIds(List<JSONObject> skus, String merchantId, JSONArray skuJSONArray) {
        // Filters the same way as the two-argument version but appends to the caller's
        // skuJSONArray and returns that same array, so repeated calls build up one array. An empty
        // list returns null and leaves the array unchanged.
        try {
            String inventoryMode = MerchantSysArgumentUtil.isEnableInventoryMode();

            JSONObject newSKUJSON = null;
            JSONObject skuJSON = null;
            if (skus.size() <= 0) {
                return null;
            }
            if(inventoryMode.equals("1")) { //analyze goods whether enable inventoryMode
                for (int i = 0; i < skus.size(); i++) {
                    skuJSON = skus.get(i);
                    String _inventoryMode = skuJSON.optString("inventoryMode");
                    if (_inventoryMode.equals("1")) {
                        JSONObject newSKUJSON1 = new JSONObject();
                        newSKUJSON1.put("skuId", skuJSON.optString("skuId"));
                        newSKUJSON1.put("merchantId", merchantId);
                        skuJSONArray.put(newSKUJSON1);
                    }
                }
            } else{
                for (int i = 0; i < skus.size(); i++) {
                    skuJSON = skus.get(i);
                    newSKUJSON = new JSONObject();
                    newSKUJSON.put("skuId", skuJSON.optString("skuId"));
                    newSKUJSON.put("merchantId", merchantId);
                    skuJSONArray.put(newSKUJSON);
                }
            }
            return skuJSONArray;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 获取pigeon用于锁定释放的JSONArray
     * @param skus
     * @param merchantId
     * @return
     */
    public static JSONArray getSkuIds(JSONArray skus, String merchantId) {
        // No inventory-mode filter is applied here, so every element becomes a {skuId, merchantId}
        // pair. An empty array returns null, and so does a non-object element, whose null
        // optJSONObject result throws and is caught.
        JSONArray skuJSONArray = new JSONArray();
        try {
            JSONObject newSKUJSON = null;
            JSONObject skuJSON = null;
            if (skus.length() <= 0) {
                return null;
            }
            for (int i = 0; i < skus.length(); i++) {
                skuJSON = skus.optJSONObject(i);
                newSKUJSON = new JSONObject();
                newSKUJSON.put("skuId", skuJSON.optString("skuId"));
                newSKUJSON.put("merchantId", merchantId);
                skuJSONArray.put(newSKUJSON);
            }
            return skuJSONArray;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Stores the mapping in both directions under suffixed keys. getAcId and getMId must build
     * exactly the same key strings, suffix spelling included, or they will not reach these
     * entries.
     */
    public static void relationMidForAcId(String mId, String acId) throws Exception {
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(mId + "_merchantId2acIdRelation", acId);
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(acId + "_acId2merchantIRelation", mId);
    }

    public static String getAcId(String mId) throws Exception {
        return StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(mId + "_merchantId2acIdRelation");
    }

    public static String getMId(String acId) throws Exception {
        return StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(acId + "_acId2merchantIRelation");
    }

    // 构建配送费产品信息
    public static JSONArray addDeliveryProduct(JSONArray jSideOrders, JSONObject jOrder) {
        // Appends one delivery-fee item to jSideOrders and returns that same array. The acId comes
        // from the mapping saved for the order's merchantId. The item uses priceInfo's
        // fTotalDeliveryPrice as both the price and the discounted price, with quantity 1.
        try {
            JSONObject angjieItem = new JSONObject();
            String acId = AngJieInterfaceUtil.getAcId(jOrder.optString("merchantId"));
            angjieItem.put("oId", jOrder.optString("aliasCode")); // 订单编号
            String whId = "c_warehouse_root";
            // An order without priceInfo throws here, and the array comes back without the item,
            // since the item is only appended at the end.
            String totalDeliveryPrice = jOrder.optJSONObject("priceInfo").optString("fTotalDeliveryPrice");

            angjieItem.put("acId", acId);
            angjieItem.put("whId", whId);
            angjieItem.put("skuId", "6914973100699");
            angjieItem.put("cGcode", "00001");
            angjieItem.put("cName", "运费商品");
            angjieItem.put("isPresent", "0");
            angjieItem.put("cType","RMB");
            angjieItem.put("cPrice",totalDeliveryPrice);
            angjieItem.put("cPriceDisc",totalDeliveryPrice);
            angjieItem.put("cNumber","1");
            angjieItem.put("cCardBatchId","");
            angjieItem.put("cCardNumber","");
            jSideOrders.put(angjieItem);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return jSideOrders;
    }

}
