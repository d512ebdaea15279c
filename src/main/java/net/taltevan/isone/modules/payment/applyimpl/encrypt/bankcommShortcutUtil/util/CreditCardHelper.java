/*
 * Saves a user's card name, card number and expiry as one JSON record. The record is encoded with
 * Md5Service under the class key and stored through CommonRelationUtil under the prefix and the
 * user id. getCreditCardInfo reverses those steps. isAgainPay builds on it and returns true only
 * when all three fields of the decoded record are non-blank; any read, decode or parse error
 * counts as false.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.bankcommShortcutUtil.util;

import net.taltevan.isone.modules.common.CommonRelationUtil;
import net.taltevan.isone.security.Md5Service;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class CreditCardHelper {

    /**
     * Namespace passed with every user id to CommonRelationUtil; save and read must use the same
     * prefix to reach the same record.
     */
    private static final String creditCardPrefix = "bankcommCreditCardInfo";
    private static final String md5Key = "MD5_KEY_PLACEHOLDER";

    /**
     * 保存信用卡信息数据，加密
     *
     * @param userId
     * @param jCardInfo
     * @throws Exception
     */
    public static void saveCreditCard(String userId, JSONObject jCardInfo) throws Exception {
        JSONObject jRecord = new JSONObject();
        jRecord.put("cardName", jCardInfo.optString("cardName"));
        jRecord.put("cardNo", jCardInfo.optString("cardNo"));
        // The year text and month text are joined with no separator. optString turns a missing
        // field into an empty string, so a missing month leaves only the year.
        jRecord.put("validDate", jCardInfo.optString("selYear") + jCardInfo.optString("selMonth"));
        String encData = Md5Service.encString(jRecord.toString(), md5Key);
        CommonRelationUtil.saveObjIdRelation(creditCardPrefix, userId, encData);
    }

    /**
     * 获取信用卡信息
     *
     * @param userId
     * @return 此方法为获取解密信息，慎用
     * @throws Exception
     */
    public static JSONObject getCreditCardInfo(String userId) throws Exception {
        String value = CommonRelationUtil.getRelationId(creditCardPrefix, userId);
        // A blank stored value and a blank decoded text both mean there is no usable record, and
        // both give null rather than an exception.
        if (StringUtils.isBlank(value)) {
            return null;
        }
        String decData = Md5Service.decString(value, md5Key);
        if (StringUtils.isBlank(decData)) {
            return null;
        }
        // Throws if the decoded text is not valid JSON; isAgainPay catches that and answers false.
        return new JSONObject(decData);
    }

    /**
     * 判断信息判断是否需要再次输入信用卡信息
     *
     * @param userId
     */
    public static boolean isAgainPay(String userId) {
        boolean flag = false;
        try {
            JSONObject jCardInfo = getCreditCardInfo(userId);
            if (jCardInfo == null) {
                return flag;
            }
            if (StringUtils.isNotBlank(jCardInfo.optString("cardName")) &&
                    StringUtils.isNotBlank(jCardInfo.optString("cardNo")) &&
                    StringUtils.isNotBlank(jCardInfo.optString("validDate"))) {
                flag = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }
}
