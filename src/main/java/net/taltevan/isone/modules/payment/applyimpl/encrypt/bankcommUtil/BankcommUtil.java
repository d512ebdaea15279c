/*
 * Persists and reads the test-environment switch as a string, under one fixed id, through
 * StaticPigeonEngine's flex object factory.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.bankcommUtil;

import net.taltevan.isone.modules.payment.applyimpl.AlipayMobile.util.StringUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

public class BankcommUtil {

    private static String getId() {
        return "bankcommPay_argState";
    }

    /**
     * 保存是否是测试环境的状态
     *
     * @param isTest ("true","false")
     * @throws Exception
     */
    public static void saveIsTestState(String isTest) throws Exception {
        // A blank argument leaves the stored value unchanged. Any other text is saved as given,
        // even if it is neither true nor false.
        if (StringUtil.isBlank(isTest)) return;

        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(getId(), isTest);
    }

    /**
     * 获取是否是测试环境的状态
     */
    public static boolean getIsTestState() {
        boolean istest = false;
        try {
            String value = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(getId());
            // Only the two accepted strings are parsed. Any other value, a blank value or a read
            // error leaves the result false.
            if (StringUtil.isNotBlank(value) && (StringUtil.equals("false", value) || StringUtil.equals("true", value))) {
                istest = Boolean.parseBoolean(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return istest;
    }

}
