/*
 * Reads and writes per-merchant equity settings, each stored in an equity JSON as a nested object
 * of the form {"value": ...} under keys such as publishProductCount, merchantAdminLimitCount,
 * canPublishProductState and canPublishUpProductState. Each getter loads the merchant, takes its
 * mainColumnId and grade id, asks merchantEquityService for the equity of that pair and reads the
 * nested value. When the merchant, the equity or the key is missing, counts fall back to 0 and
 * states fall back to "1". Each setter edits only the equity JSON the caller passes in and returns
 * false on null. isCanPublishProduct combines the multi-merchant switch, the publish state and the
 * count limit.
 */
package net.taltevan.isone.modules.merchant;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.merchant.tools.MerchantValueUtil;
import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

/**
 * 商客权益工具类
 */
public class MerchantEquityUtil {


    /**
     * In a multi-merchant app, publishing is allowed only when the state is not "0" and the
     * merchant's "c_10000" list holds fewer entries than the equity limit. With a limit of 5, 4
     * entries give true and 5 give false. A missing equity gives a limit of 0, so no product can
     * be published.
     */
    public static boolean isCanPublishProduct(String merchantId) throws Exception {
        //判断是否多商户
        boolean isAppMulMerchant = MerchantSysArgumentUtil.isAppMulMerchant();
        if( !isAppMulMerchant ){
            //非多商户应用,正常
            return true;
        }
        //判断商户中状态--可以发布商品状态
        String canPublishProductState = getMerchantCanPublishProductState(merchantId);
        // getMerchantCanPublishProductState falls back to "1", so only an explicit "0" stops
        // publishing here.
        if (canPublishProductState.equals("0")) {//1可以 0不可以
            //商户--停止发布商品
            return false;
        }
        //商户商品数量
        int publishProductCount = MerchantEquityUtil.getPublishProductCount(merchantId);

        //得到陈列柜
        ISortList sList = IsoneModulesEngine.productService.getList("c_10000", merchantId);
        // Strict less-than: the count is the maximum number of entries, so reaching it blocks the
        // next publish.
        if (sList.getSize() < publishProductCount) {
            return true;
        }
        return false;
    }

    /**
     * 商户商品发布数量
     * @param merchantId
     * @return
     */
    public static int getPublishProductCount(String merchantId) throws Exception {
        JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
        if (jMerchant == null) {
            return 0;
        }
        String mainColumnId = jMerchant.optString("mainColumnId");
        String gradeId = MerchantValueUtil.getMerchantGradeId(jMerchant);

        JSONObject jEquity = IsoneModulesEngine.merchantEquityService.getEquity(mainColumnId, gradeId);

        if (jEquity == null) {
            return 0;
        }
        JSONObject jPublishProductCount = jEquity.optJSONObject("publishProductCount");
        if (jPublishProductCount == null) {
            return 0;
        }
        // The setters store the value as a string. optInt converts numeric strings, so a stored
        // "5" reads back as 5, and a missing or non-numeric value gives 0.
        return jPublishProductCount.optInt("value");
    }

    /**
     * Keeps any other fields already in the nested object and replaces only "value". Nothing is
     * persisted here, so the caller must save jEquity for the change to reach
     * getPublishProductCount.
     */
    public static boolean setPublishProductCount(JSONObject jEquity, int publishProductCount) throws Exception {
        if (jEquity == null) {
            return false;
        }
        JSONObject jPublishProductCount = jEquity.optJSONObject("publishProductCount");
        if (jPublishProductCount == null) {
            jPublishProductCount = new JSONObject();
        }
        jPublishProductCount.put("value", String.valueOf(publishProductCount));
        jEquity.put("publishProductCount", jPublishProductCount);
        return true;
    }


    /**
     * 商户下可以创建的管理员的数量
     *
     * @param merchantId
     * @return
     * @throws Exception
     */
    public static int getMerchantAdminLimitCount(String merchantId) throws Exception {
        JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
        if (jMerchant == null) {
            return 0;
        }
        String mainColumnId = jMerchant.optString("mainColumnId");
        String gradeId = MerchantValueUtil.getMerchantGradeId(jMerchant);

        JSONObject jEquity = IsoneModulesEngine.merchantEquityService.getEquity(mainColumnId, gradeId);

        if (jEquity == null) {
            return 0;
        }
        JSONObject jMerchantAdminLimitCount = jEquity.optJSONObject("merchantAdminLimitCount");
        if (jMerchantAdminLimitCount == null) {
            return 0;
        }
        // Same lookup chain as getPublishProductCount. A 0 result cannot tell "no equity
        // configured" apart from an explicit limit of 0.
        return jMerchantAdminLimitCount.optInt("value");
    }


    public static boolean setMerchantAdminLimitCount(JSONObject jEquity, int merchantAdminLimitCount) throws Exception {
        if (jEquity == null) {
            return false;
        }
        JSONObject jMerchantAdminLimitCount = jEquity.optJSONObject("merchantAdminLimitCount");
        if (jMerchantAdminLimitCount == null) {
            jMerchantAdminLimitCount = new JSONObject();
        }
        jMerchantAdminLimitCount.put("value", String.valueOf(merchantAdminLimitCount));
        jEquity.put("merchantAdminLimitCount", jMerchantAdminLimitCount);
        return true;
    }


    /**
     * 得到 商户是否可以发布商品状态
     *
     * @param merchantId
     * @return
     */
    public static String getMerchantCanPublishProductState(String merchantId) throws Exception {
        JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
        if (jMerchant == null) {
            // A merchant that cannot be found counts as allowed ("1"), the opposite of the count
            // getters, which fall back to 0.
            return "1";
        }
        String mainColumnId = jMerchant.optString("mainColumnId");
        String gradeId = MerchantValueUtil.getMerchantGradeId(jMerchant);

        JSONObject jEquity = IsoneModulesEngine.merchantEquityService.getEquity(mainColumnId, gradeId);

        if (jEquity == null) {
            return "1";
        }
        JSONObject jValue = jEquity.optJSONObject("canPublishProductState");
        if (jValue == null) {
            return "1";
        }
        // The default argument covers a nested object that lacks "value".
        return jValue.optString("value", "1");
    }


    /**
     * The state string is stored as given, with no check that it is "0" or "1".
     */
    public static boolean setMerchantCanPublishProductState(JSONObject jEquity, String state) throws Exception {
        if (jEquity == null) {
            return false;
        }
        JSONObject jValue = jEquity.optJSONObject("canPublishProductState");
        if (jValue == null) {
            jValue = new JSONObject();
        }
        jValue.put("value", state);
        jEquity.put("canPublishProductState", jValue);
        return true;
    }


    /**
     * 得到 商户是否可以商品上架状态
     *
     * @param merchantId
     * @return
     */
    public static String getMerchantCanPublishUpProductState(String merchantId) throws Exception {
        // Same lookup and defaults as getMerchantCanPublishProductState, but read from
        // canPublishUpProductState. isCanPublishProduct does not consult this state.
        JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
        if (jMerchant == null) {
            return "1";
        }
        String mainColumnId = jMerchant.optString("mainColumnId");
        String gradeId = MerchantValueUtil.getMerchantGradeId(jMerchant);

        JSONObject jEquity = IsoneModulesEngine.merchantEquityService.getEquity(mainColumnId, gradeId);

        if (jEquity == null) {
            return "1";
        }
        JSONObject jValue = jEquity.optJSONObject("canPublishUpProductState");
        if (jValue == null) {
            return "1";
        }
        return jValue.optString("value", "1");
    }


    public static boolean setMerchantCanPublishUpProductState(JSONObject jEquity, String state) throws Exception {
        if (jEquity == null) {
            return false;
        }
        JSONObject jValue = jEquity.optJSONObject("canPublishUpProductState");
        if (jValue == null) {
            jValue = new JSONObject();
        }
        jValue.put("value", state);
        jEquity.put("canPublishUpProductState", jValue);
        return true;
    }


}
