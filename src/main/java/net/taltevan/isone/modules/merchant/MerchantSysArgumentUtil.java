/*
 * Reads merchant-related switches stored as JSON text in the pigeon flex object store and turns
 * them into booleans or strings, using the string constants below as the storage keys. Most checks
 * go through getSysArgumentValue, which fetches the content for a key, parses it as a JSON object
 * and reads its "value" field. The business-range and order-audio checks instead read through
 * SysArgumentUtil by owner, group and id, and count only the text "true". The class also stores
 * and reads a per-merchant global product notice and returns the supported-services list. Its only
 * mutable state is the cached third-party ERP docking string.
 */
package net.taltevan.isone.modules.merchant;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MerchantSysArgumentUtil {
    /**
     * Each constant is the flex-object content key of one switch, so changing its text changes
     * which stored record is read.
     */
    public static final String APP_ENABLEAPPMARKET = "_isEnableAppMarket";
    public static final String APP_ORGANIZATION = "_isAppOrganization";
    public static final String APP_VIRTUAL_ORGANIZATION = "_isAppVirtualOrganization";
    public static final String APP_MULTI_MERCHANT = "_isAppMulMerchant";
    public static final String APP_MULTI_ACCOUNT = "_isAppMulAccount";
    public static final String EnableCustomCategory = "_isEnableCustomCategory";
    public static final String EnableCRM = "_isEnableCRM";
    public static final String EnableDSS = "_isEnableDSS";
    public static final String EnableLMS = "_isEnableLMS";
    public static final String EnableSearchSystem = "_isEnableSearchSystem";
    public static final String EnableThirdCRM = "_isEnableThirdCRMSystem";
    public static final String ENABLE_DSS_VERSION_SYS = "_isEnableNewDSSSystem";
    public static final String ENABLE_INHERITPRICEPROPORTION = "_isEnableInheritPriceProportion";
    public static final String EnableInventoryMode = "_isEnableInventory";
    public static final String ThirdERPDocking = "_thirdERPDocking";
    public static final String EnableUCenterSys = "_isEnableUCenterSys";
    public static final String EnableCRVMemberSys = "_isEnableCRVMemberSys";

    public static final String EnableTicketInsulate = "_isEnableTicketInsulate";

    public static final String EnableTicketProductInsulate = "_isEnableTicketProductInsulate";

    public static final String EnableCreditV2 = "_isEnableCreditV2";

    public static final String MerAccountEnableAllowNegative = "_merAccountEnableAllowNegative";

    public static final String EnableExportProductInList = "_isEnableExportProductInList";

    public static final String EnableValidateCodeForGroupOn = "_isEnableValidateCodeForGroupOn";

    public static final String EnableValidateCodeForProduct = "_isEnableValidateCodeForProduct";

    /**
     * Returns false when the content is missing or blank, is not valid JSON, or has no
     * boolean-like "value". Every exception is swallowed without logging, so a failed read looks
     * the same as a disabled switch. optBoolean also accepts the string "true" in any case:
     * {"value":"TRUE"} gives true.
     */
    public static boolean getSysArgumentValue(String name) {
        boolean result = Boolean.FALSE;
        try {
            String value = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(name);
            if (StringUtils.isNotBlank(value)) {
                JSONObject argObj = new JSONObject(value);
                if (argObj != null) {
                    result = argObj.optBoolean("value");
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * The "0" default survives only when the content is blank or parsing throws. Content that
     * parses but has no "value" yields "" from optString. For example, {"other":1} returns "", not
     * "0".
     */
    private static String getSysArgumentValueStr(String name) {
        String result = "0";
        try {
            String value = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(name);
            if (StringUtils.isNotBlank(value)) {
                JSONObject argObj = new JSONObject(value);
                if (argObj != null) {
                    result = argObj.optString("value");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static boolean isEnableOrganization() {
        return getSysArgumentValue(APP_ORGANIZATION);
    }

    public static boolean isEnableVirtualOrganization() {
        return getSysArgumentValue(APP_VIRTUAL_ORGANIZATION);
    }

    public static boolean isAppMulMerchant() {
        return getSysArgumentValue(APP_MULTI_MERCHANT);
    }

    public static boolean isEnableCreditV2() {
        return getSysArgumentValue(EnableCreditV2);
    }

    public static boolean isEnableAppMarket() {
        return getSysArgumentValue(APP_ENABLEAPPMARKET);
    }

    public static boolean isAppMulAccount() {
        return getSysArgumentValue(APP_MULTI_ACCOUNT);
    }

    public static boolean isEnableCustomCategory() {
        return getSysArgumentValue(EnableCustomCategory);
    }

    public static boolean isEnableCRM() {
        return getSysArgumentValue(EnableCRM);
    }

    public static boolean isEnableDSS() {
        return getSysArgumentValue(EnableDSS);
    }

    public static boolean isEnableLMS() {
        return getSysArgumentValue(EnableLMS);
    }

    public static boolean isEnableSearchSystem() {
        return getSysArgumentValue(EnableSearchSystem);
    }

    public static boolean isEnableThirdCRMSystem() {
        return getSysArgumentValue(EnableThirdCRM);
    }

    /**
     * A non-blank dssUrl system property returns true before the stored switch is consulted, so
     * the stored value matters only when that property is unset or blank.
     */
    public static boolean isEnableNewDssSystem() {
        String dssUrl = System.getProperty("dssUrl");
        if (StringUtils.isNotBlank(dssUrl)) {
            return true;//如果有外部的系统
        }
        return getSysArgumentValue(ENABLE_DSS_VERSION_SYS);
    }

    public static boolean isEnableInheritPriceProportion() {
        return getSysArgumentValue(ENABLE_INHERITPRICEPROPORTION);
    }

    /**
     * Despite the "is" prefix, this returns the raw stored string, which is "0" when the record is
     * missing.
     */
    public static String isEnableInventoryMode() {
        return getSysArgumentValueStr(EnableInventoryMode);
    }

    /**
     * Cache for getThirdERPDocking. It is static, package-visible and read and written without
     * synchronization.
     */
    static String thirdErpDocking = null;

    /**
     * Only non-blank results stick. The "0" default is cached, but a "" from a record without
     * "value" causes a re-read on every call. Once a value is cached, later changes to the stored
     * record are not seen until this field is reset.
     */
    public static String getThirdERPDocking() {
        if (StringUtils.isBlank(thirdErpDocking)) {
            thirdErpDocking = getSysArgumentValueStr(ThirdERPDocking);
        }
        return thirdErpDocking;
    }

    public static boolean isEnableUCenterSys() {
        return getSysArgumentValue(EnableUCenterSys);
    }

    public static boolean isEnableTicketInsulate() {
        return getSysArgumentValue(EnableTicketInsulate);
    }

    public static boolean isEnableTicketProductInsulate() {
        return getSysArgumentValue(EnableTicketProductInsulate);
    }

    /**
     * 商家登录启用业务范围
     */
    public static boolean isEnableBusinessRange() {
        // Only the exact lowercase text "true" enables this, so "TRUE" or "1" return false. The
        // isNotBlank test runs first so that a null result never reaches equals.
        String isEnableBusinessRange = SysArgumentUtil.getSysArgumentStringValue("head_merchant", "c_argument_product", "isEnableBusinessRange");
        if (StringUtils.isNotBlank(isEnableBusinessRange) && isEnableBusinessRange.equals("true")) {
            return true;
        }
        return false;
    }

    /**
     * 是否启用行业选择
     */
    public static boolean isEnableInfoBusinessRange() {
        // Uses the same "true"-only rule as isEnableBusinessRange, but reads the col_sysargument
        // group instead of c_argument_product.
        String isEnableBusinessRange = SysArgumentUtil.getSysArgumentStringValue("head_merchant", "col_sysargument", "isEnableInfoBusinessRange");
        if (StringUtils.isNotBlank(isEnableBusinessRange) && isEnableBusinessRange.equals("true")) {
            return true;
        }
        return false;
    }

    //启用订单提示音
    public static boolean isEnableOrderAudioNotify(String merchantId) {
        // Unlike the two checks above, this reads the given merchant's own arguments rather than
        // those of "head_merchant".
        String isEnableBusinessRange = SysArgumentUtil.getSysArgumentStringValue(merchantId, "c_m_OrderArguments", "isEnableOrderAudioNotify");
        if (StringUtils.isNotBlank(isEnableBusinessRange) && isEnableBusinessRange.equals("true")) {
            return true;
        }
        return false;
    }


    public static boolean merchantAccountIsAllowNegative() {
        return MerchantSysArgumentUtil.getSysArgumentValue(
                MerchantSysArgumentUtil.MerAccountEnableAllowNegative);
    }

    /**
     * 构造商户账号的“支出金额允许超过剩余金额”参数对象，当前并不保存
     *
     * @param isAllow 是否允许
     */
    public static void setMerchantAccountIsAllowNegative(boolean isAllow) throws Exception {
        JSONObject result = new JSONObject();
        JSONObject jvv = new JSONObject();
        jvv.put("id", MerAccountEnableAllowNegative);
        jvv.put("value", isAllow);
    }

    /**
     * Expects content shaped like {"values":[...]}. It returns a new empty array, never null, when
     * the content is blank, unparsable or has no "values" array, so callers can iterate without a
     * null check.
     */
    public static JSONArray getMerchantSupportServices() {
        try {
            String s = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent("MerchantSupportServices");
            if (StringUtils.isNotBlank(s)) {
                JSONObject jObj = new JSONObject(s);
                JSONArray jResult = jObj.optJSONArray("values");
                if (jResult != null) {
                    return jResult;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONArray();
    }

    public static boolean isEnableExportProductInList() {
        return getSysArgumentValue(EnableExportProductInList);
    }

    public static boolean isEnableValidateCodeForGroupOn() {
        return getSysArgumentValue(EnableValidateCodeForGroupOn);
    }

    public static boolean isEnableValidateCodeForProduct() {
        return getSysArgumentValue(EnableValidateCodeForProduct);
    }

    /**
     * The content is trimmed before saving, and null is passed through unchanged. Failures are
     * only printed, so the caller cannot tell whether the save happened.
     */
    public static void saveGlobalProductNotice(String merchantId, String content) {
        try {
            String id = "GlobalProductNoticeEx_" + merchantId;
            if (content != null) content = content.trim();
            IsoneModulesEngine.merchantService.getPigeon().getFlexObjectFactory().saveContent(id, content);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads from the same "GlobalProductNoticeEx_" key as saveGlobalProductNotice. It returns ""
     * for missing or blank content and also when the read throws.
     */
    public static String getGlobalProductNotice(String merchantId) {
        try {
            String id = "GlobalProductNoticeEx_" + merchantId;
            String s = IsoneModulesEngine.merchantService.getPigeon().getFlexObjectFactory().getContent(id);
            if (StringUtils.isBlank(s)) s = "";
            return s;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static boolean isEnableCRVMemberSys() {
        return getSysArgumentValue(EnableCRVMemberSys);
    }
}
