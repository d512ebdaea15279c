/*
 * Supplies the stored-card module's settings. Most getters read one key of the head_merchant
 * system argument in column col_sysargument through the private getSysArgument helper. The store
 * code, POS id and cashier getters return fixed strings, and the card-code and verify-code getters
 * return empty strings. No state is kept, so every call reads the argument again.
 */
package net.taltevan.isone.modules.storedcard.service.utils;

import net.taltevan.isone.functions.sysargument.SysArgumentFunction;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class StoredCardSysArgConfig {

    /**
     * 获取储值卡来源
     *
     * @return
     */
    public static String getStoredCardSource() throws Exception {

        String storedCardSourceType = getSysArgument("storedCardSourceType");

        // Blank covers null, empty and whitespace-only results, so an unset key and a stored blank
        // both fall back to "default".
        if (StringUtils.isBlank(storedCardSourceType))
            storedCardSourceType = "default";

        return storedCardSourceType;
    }


    /**
     * 获取Web Service地址
     *
     * @return
     */
    public static String getWebServiceSoapAddress() throws Exception {
        return getSysArgument("storedCardWSDL_url");
    }

    /**
     * 获取erp店铺号
     *
     * @return
     * @throws Exception
     */
    public static String getStoreCode() throws Exception {
        // This value is fixed in code rather than read from system arguments, unlike the URL and
        // key getters, so changing it needs a code change.
        return "DZSW01";
    }

    /**
     * 获取erp Pos号
     *
     * @return
     * @throws Exception
     */
    public static String getPosId() throws Exception {
        return "9999";
    }

    /**
     * 获取erp收银员编号
     *
     * @return
     * @throws Exception
     */
    public static String getCashier() throws Exception {
        return "999999";
    }

    /**
     * 获取需要检测的卡编号
     *
     * @return
     * @throws Exception
     */
    public static String getCardCodeToCheck() throws Exception {
        return "";
    }

    /**
     * 获取要检测的验证码
     *
     * @return
     * @throws Exception
     */
    public static String getVerifyCode() throws Exception {
        return "";
    }


    /**
     * 获取WebServices交互加解密密钥
     *
     * @return
     * @throws Exception
     */
    public static String getWebServiceEncryptKey() throws Exception {
        return getSysArgument("storedCardWSDL_encryptKey");
    }

    /**
     * 获取Soap头用户ID
     *
     * @return
     * @throws Exception
     */
    public static String getWebServiceSoapHeadUserId() throws Exception {
        return getSysArgument("storedCardWSDL_soapUserId");
    }

    /**
     * 获取Soap头密码
     *
     * @return
     * @throws Exception
     */
    public static String getWebServiceSoapHeadPwd() throws Exception {
        return getSysArgument("storedCardWSDL_soapPwd");
    }

    /**
     * Each URL and DES key getter from here on maps to one key in the same argument. An unset key
     * comes back as an empty string, not null, so callers must test for blank.
     */
    public static String getHuaRunChangeCardPwdUrl() throws Exception {
        return getSysArgument("huarun_ChangeCardPwdUrl");
    }

    public static String getHuaRunReSetCardPwdUrl() throws Exception {
        return getSysArgument("huarun_ReSetCardPwdUrl");
    }


    public static String getHuaRunQueryCardTransDetailUrl() throws Exception {
        return getSysArgument("huarun_QueryCardTransDetailUrl");
    }


    public static String getHuaRunCardInfoUrl() throws Exception {
        return getSysArgument("huarun_CardInfoUrl");
    }

    public static String getHuaRunCardPayUrl() throws Exception {
        return getSysArgument("huarun_CardPayUrl");
    }

    public static String getHuaRunCardRefundUrl() throws Exception {
        return getSysArgument("huarun_CardRefundUrl");
    }

    public static String getHuaRunActivationUrl() throws Exception {
        return getSysArgument("huarun_ActivationUrl");
    }

    public static String getHuaRunDESKey() throws Exception {
        return getSysArgument("huarun_DESKey");
    }

    private static String getSysArgument(String key) throws
            Exception {
        String value = "";
        // Reads a single entry under head_merchant and col_sysargument, so these settings are
        // shared no matter which merchant the caller is working for.
        JSONObject jValue = SysArgumentFunction.getSysArgument(
                "head_merchant", "col_sysargument",
                key);
        // A missing entry leaves value at "", and optString also gives "" when the entry has no
        // value field, so this method never returns null.
        if (jValue != null) {
            value = jValue.optString("value");
        }
        return value;
    }

}
