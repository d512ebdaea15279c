/*
 * Resolves product prices by building a pricing context (RMB money type, the sku, direction "0"
 * and an ordered factory list) and handing it to PricePolicyHelper.getPriceValueList under
 * "normalPricePolicy". Callers then read unitPrice from the first returned value, and
 * getFormatFactories turns a semicolon-separated code string into the factory array every lookup
 * sends. A second path reads the first two versions of a price record to report the c_101
 * user-group price before and after the latest change. checkProductPriceUpsAndDownsFlag turns that
 * report into "1", "-1" or "0" within a day window. All methods are static and keep no state
 * between calls.
 */
package net.taltevan.isone.modules.price;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.pricepolicy.PricePolicyHelper;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProductPriceUtil {



    public static long getRealPayPrice(String userId, String merchantId, String productId, String skuId)
            throws Exception {
        // A null scope makes getRealPayPriceValue leave the "scope" key out of the context
        // entirely.
        String scope = null;

        return getRealPayPrice(userId, merchantId, productId, skuId, scope);
    }

    public static long getRealPayPrice(String userId, String merchantId, String productId, String skuId, String scope)
            throws Exception {

        JSONObject jPriceValue = getRealPayPriceValue(userId, merchantId, productId, skuId, scope);
        if (jPriceValue != null) {
            // optLong yields 0 when unitPrice is absent, so a missing field and a missing value
            // both come back as 0.
            return jPriceValue.optLong("unitPrice");
        } else {
            return 0;
        }
    }

    public static JSONObject getRealPayPriceValue(String userId, String merchantId, String productId, String skuId,
                                                  String scope) throws Exception {
        // userId is not checked here and is passed on to the policy helper as given, even when
        // blank.
        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(productId) || StringUtils.isBlank(skuId)) {
            return null;
        }

        // Only the RPF factory is requested, so the result reflects that single factory.
        JSONArray jFactories = getFormatFactories("RPF");

        JSONObject jContext = new JSONObject();
        jContext.put("moneyTypeId", "moneytype_RMB");
        jContext.put("skuId", skuId);
        jContext.put("direction", "0");
        jContext.put("factories", jFactories);

        // The scope key is added only for non-blank values, so an empty string behaves like null.
        if (StringUtils.isNotBlank(scope)) {
            jContext.put("scope", scope);
        }

        Map cxt = jContext.getObjectMap();
        List<JSONObject> priceValueList = PricePolicyHelper.getPriceValueList(productId, userId, merchantId, 1,
                cxt, "normalPricePolicy");

        // Only the first entry of the returned list is used; any further price values are ignored.
        if (priceValueList != null && priceValueList.size() > 0) {
            JSONObject jPriceValue = priceValueList.get(0);
            if (jPriceValue != null) {
                return jPriceValue;
            }
        }
        return null;
    }

    public static long getSupplyPrice(String userId, String merchantId, String productId, String skuId)
            throws Exception {
        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(productId) || StringUtils.isBlank(skuId)) {
            return 0;
        }

        // Same context as getRealPayPriceValue except that the factory is SUPF and no scope is
        // ever added.
        JSONArray jFactories = getFormatFactories("SUPF");

        JSONObject jContext = new JSONObject();
        jContext.put("moneyTypeId", "moneytype_RMB");
        jContext.put("skuId", skuId);
        jContext.put("direction", "0");
        jContext.put("factories", jFactories);

        Map cxt = jContext.getObjectMap();
        List<JSONObject> priceValueList = PricePolicyHelper.getPriceValueList(productId, userId, merchantId, 1,
                cxt, "normalPricePolicy");

        if (priceValueList != null && priceValueList.size() > 0) {
            JSONObject jPriceValue = priceValueList.get(0);
            if (jPriceValue != null) {
                return jPriceValue.optLong("unitPrice");
            }
        }
        return 0;
    }

    public static long getSupplyPrice(String userId, String productId, String skuId)
            throws Exception {
        if (StringUtils.isBlank(productId) || StringUtils.isBlank(skuId)) {
            return 0;
        }
        // The merchant is not supplied by the caller here but read from the stored product record,
        // and a missing product gives 0.
        JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
        if (jProduct == null) {
            return 0;
        }
        String merchantId = ProductValueUtil.getMerchantId(jProduct);

        return getSupplyPrice(userId,merchantId,productId,skuId);
    }

    //按指定的价格因子获取价格列表
    public static List<JSONObject> getProductPrices(String userId, String productId, String skuId,String factories) {
        List<JSONObject> priceValueList = null;
        // Every exception inside is caught and printed, and because priceValueList is assigned
        // only as the last step, a failure anywhere yields null to the caller.
        try {

            if (StringUtils.isBlank(productId) || StringUtils.isBlank(skuId)) {
                return null;
            }

            JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
            if (jProduct == null) {
                return null;
            }
            String merchantId = ProductValueUtil.getMerchantId(jProduct);

            // A null factories string makes getFormatFactories throw on split, which the catch
            // below turns into a null result.
            JSONArray jFactories = getFormatFactories(factories);

            JSONObject jContext = new JSONObject();
            jContext.put("moneyTypeId", "moneytype_RMB");
            jContext.put("skuId", skuId);
            jContext.put("direction", "0");
            jContext.put("factories", jFactories);

            Map cxt = jContext.getObjectMap();

            priceValueList = PricePolicyHelper.getPriceValueList(productId, userId, merchantId, 1,
                    cxt, "normalPricePolicy");

            return priceValueList;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return priceValueList;
    }


    /**
     * Codes are processed in input order, blank entries are skipped, unknown codes are silently
     * dropped and repeated codes are added again; for example "MF;;UGF;XX" gives [MF with
     * isBasePrice, UGF with group entity c_101]. A null argument throws a NullPointerException.
     */
    public static JSONArray getFormatFactories(String factories) throws Exception {
        JSONArray result = new JSONArray();

        String[] s = factories.split(";");
        for (int i = 0; i < s.length; i++) {
            String type = s[i];
            if(!StringUtils.isBlank(type)){
                if (type.equals("MF")) {
                    // org.json parses these unquoted keys and values leniently, so each literal
                    // becomes an object with string values and the boolean true.
                    result.put(new JSONObject("{factory:MF,isBasePrice:true}"));
                } else if (type.equals("UGF")) {
                    result.put(new JSONObject("{factory:UGF,isGroup:true,entityId:c_101}"));
                } else if (type.equals("SSF")) {
                    result.put(new JSONObject("{factory:SSF}"));
                } else if (type.equals("FPF")) {
                    result.put(new JSONObject("{factory:FPF}"));
                } else if (type.equals("BPF")) {
                    result.put(new JSONObject("{factory:BPF}"));
                } else if (type.equals("SUPF")) {
                    result.put(new JSONObject("{factory:SUPF}"));
                } else if (type.equals("RPF")) {
                    result.put(new JSONObject("{factory:RPF}"));
                } else if (type.equals("SF")) {
                    result.put(new JSONObject("{factory:SF}"));
                } else if (type.equals("INPF")) {
                    result.put(new JSONObject("{factory:INPF}"));
                } else if (type.equals("ERPF")) {
                    result.put(new JSONObject("{factory:ERPF}"));
                }

            }
        }
        return result;
    }


    //获取最新会员价格
    public static JSONObject getLatestMemberPrice(String priceId, String headSkuId, String skuId) throws Exception {
        JSONObject jResult = new JSONObject();
        // Every version of the price record is fetched, and the code treats the first entry as the
        // current (head) version and the second as the one before it.
        ISortList iSortList = IsoneModulesEngine.priceService.getAllVersions(priceId);

        // At most two entries are read, so size below is 0, 1 or 2.
        List<SortListObject> list = iSortList.getRange(0, 2);

        List<JSONObject> priceList = new ArrayList<JSONObject>();
        for (SortListObject sobj : list) {
            String vid = sobj.getObjid();
            // The version id is the trimmed text after the last underscore of the object id, e.g.
            // "abc_7" gives "7"; with no underscore, lastIndexOf returns -1 and the whole id is
            // used.
            String versionId = vid.substring(vid.lastIndexOf("_") + 1, vid.length()).trim();
            JSONObject jPrice = IsoneModulesEngine.priceService.getPrice(priceId, versionId);

            priceList.add(jPrice);
        }
        int size = priceList.size();

        // Empty price strings here make the flag check return "0"; note that fUpdateTime is not
        // set in this branch.
        if (size == 0) {
            jResult.put("updateUserId", "");
            jResult.put("updateTime", "");
            jResult.put("updateBeforePrice", "");
            jResult.put("fUpdateBeforePrice", "");
            jResult.put("updateAfterPrice", "");
            jResult.put("fUpdateAfterPrice", "");
            return jResult;
        } else if (size == 1) {
            // With a single version there is no earlier price, and unlike the two-version case
            // there is no fallback to headSkuId when skuId has no c_101 entry.
            JSONObject jHeadPrice = priceList.get(0);

            JSONObject jHeadMemberPrice = PriceUtil.getPriceValue(jHeadPrice, skuId,
                    "entitytype_usergroup", "c_101");

            String checkinUser = jHeadPrice.optString("checkinUser");
            long dateTime = jHeadPrice.optLong("dateTime");

            jResult.put("updateUserId", checkinUser);
            jResult.put("updateTime", String.valueOf(dateTime));
            jResult.put("fUpdateTime", DateUtil.getLongDate(dateTime));
            jResult.put("updateBeforePrice", "");
            jResult.put("fUpdateBeforePrice", "");

            // If the sku has no c_101 price, updateAfterPrice stays unset, which the flag check
            // also reads as blank and answers "0".
            if (jHeadMemberPrice != null) {
                long headUnitPrice = jHeadMemberPrice.optLong("unitPrice");
                jResult.put("updateAfterPrice", String.valueOf(headUnitPrice));
                jResult.put("fUpdateAfterPrice", PriceUtil.divide100(headUnitPrice));
            }
            return jResult;
        } else { //大于1
            JSONObject jHeadPrice = priceList.get(0);
            JSONObject jOldPrice = priceList.get(1);

            JSONObject jHeadMemberPrice = PriceUtil.getPriceValue(jHeadPrice, skuId,
                    "entitytype_usergroup", "c_101");

            // When the sku has no c_101 entry of its own, the head sku's member price is used
            // instead.
            if (jHeadMemberPrice == null) {
                jHeadMemberPrice = PriceUtil.getPriceValue(jHeadPrice, headSkuId,
                        "entitytype_usergroup", "c_101");
            }

            JSONObject jOldMemberPrice = PriceUtil.getPriceValue(jOldPrice, skuId,
                    "entitytype_usergroup", "c_101");

            if (jOldMemberPrice == null) {
                jOldMemberPrice = PriceUtil.getPriceValue(jOldPrice, headSkuId,
                        "entitytype_usergroup", "c_101");
            }

            // A missing member price counts as 0, so a change from no price to 500 is reported as
            // before 0, after 500 and later flagged as a rise.
            long headUnitPrice = 0;
            long oldUnitPrice = 0;
            if (jHeadMemberPrice != null) {
                headUnitPrice = jHeadMemberPrice.optLong("unitPrice");
            }
            if (jOldMemberPrice != null) {
                oldUnitPrice = jOldMemberPrice.optLong("unitPrice");
            }

            long dateTime = jHeadPrice.optLong("dateTime");
            jResult.put("updateUserId", jHeadPrice.optString("checkinUser"));
            // Prices and time are stored as decimal strings; the flag check reads them back with
            // optLong, which converts numeric strings.
            jResult.put("updateTime", String.valueOf(dateTime));
            jResult.put("fUpdateTime", DateUtil.getLongDate(dateTime));
            jResult.put("updateBeforePrice", String.valueOf(oldUnitPrice));
            jResult.put("fUpdateBeforePrice", PriceUtil.divide100(oldUnitPrice));
            jResult.put("updateAfterPrice", String.valueOf(headUnitPrice));
            jResult.put("fUpdateAfterPrice", PriceUtil.divide100(headUnitPrice));

        }
        return jResult;
    }

    //查看最新会员价格的升降标志
    public static String checkProductPriceUpsAndDownsFlag(JSONObject jMemberPrice, int changeDay) throws Exception {

        // This covers both the no-version and single-version reports, whose before price is blank,
        // so no change is reported.
        if (StringUtils.isBlank(jMemberPrice.optString("updateBeforePrice")) ||
                StringUtils.isBlank(jMemberPrice.optString("updateAfterPrice"))) {
            return "0";
        }

        long updateTime = jMemberPrice.optLong("updateTime");
        long updateBeforePrice = jMemberPrice.optLong("updateBeforePrice");
        long updateAfterPrice = jMemberPrice.optLong("updateAfterPrice");

        // 86,400,000 ms is one day; changeDay 3 gives 259,200,000 ms, and the L suffix keeps the
        // product in long arithmetic so larger day counts do not overflow int.
        long changeTime = 86400000L * changeDay;
        long curTime = System.currentTimeMillis();

        // An update older than the window counts as no change, so a flag only shows for recent
        // price moves.
        if (curTime - updateTime > changeTime) {
            return "0";
        }

        // For example, before 1000 and after 1200 gives 200 and "1"; after 800 gives -200 and
        // "-1"; equal prices give "0".
        long resultPrice = updateAfterPrice - updateBeforePrice;
        if (resultPrice > 0) {
            return "1";
        } else if (resultPrice < 0) {
            return "-1";
        } else {
            return "0";
        }
    }

    /**
     * Builds the member-price report for the given record and skus, then applies the same window
     * and comparison as the JSON overload.
     */
    public static String checkProductPriceUpsAndDownsFlag(String priceId, String headSkuId, String skuId, int changeDay) throws Exception{
        JSONObject jMemberPrice = getLatestMemberPrice(priceId, headSkuId, skuId);

        return checkProductPriceUpsAndDownsFlag(jMemberPrice, changeDay);
    }

}
