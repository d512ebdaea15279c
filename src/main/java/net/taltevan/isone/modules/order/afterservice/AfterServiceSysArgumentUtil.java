/*
 * Reads after-sales settings from the system argument store, using scope head_merchant and
 * collection col_sysargument_afterservice with one key per method. Each method catches Exception,
 * prints the stack trace and returns a fallback instead of throwing. The fallback is 7 or 15 days
 * for the two time windows and false for each flag. AfterReturnOrderHelper turns the day counts
 * into millisecond windows counted from an order's finish time.
 */
package net.taltevan.isone.modules.order.afterservice;

import net.taltevan.isone.modules.sysargument.SysArgumentUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 售后模块对应的系统参数
 */
public class AfterServiceSysArgumentUtil {

    /**
     * 配置的申请退货时间（天）
     */
    public static int getApplyReturnTime(String merId) {
        // Kept when the setting is blank, absent or not numeric. StringUtils.isNumeric accepts
        // digits only, so "-3" or "7.5" keep 7. A digit string too large for int makes parseInt
        // throw, and the catch leaves 7 in place.
        int applyReturnTime = 7;
        try {
            String argValue = null;
            argValue = SysArgumentUtil.getSysArgumentStringValue("head_merchant",
                    "col_sysargument_afterservice", "applyReturnTime");
            if (StringUtils.isNotBlank(argValue) && StringUtils.isNumeric(argValue)) {
                applyReturnTime = Integer.parseInt(argValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return applyReturnTime;
    }

    public static int getApplyBarterTime(String merId) {
        // Same parsing and fallback rules as getApplyReturnTime, with 15 as the default day count.
        int applyBarterTime = 15;
        try {
            String argValue = null;
            argValue = SysArgumentUtil.getSysArgumentStringValue("head_merchant",
                    "col_sysargument_afterservice", "applyBarterTime");
            if (StringUtils.isNotBlank(argValue) && StringUtils.isNumeric(argValue)) {
                applyBarterTime = Integer.parseInt(argValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return applyBarterTime;
    }

    /**
     * 是否需要审批
     */
    public static boolean isApprove(String merId) {
        // The stored argument is an object whose value field is read with optBoolean, so a null
        // argument or a missing value field yields false.
        boolean isApprove = Boolean.FALSE;
        try {
            JSONObject argObj = null;
            argObj = SysArgumentUtil.getSysArgument("head_merchant",
                    "col_sysargument_afterservice", "isApprove");
            if (argObj != null) {
                isApprove = argObj.optBoolean("value");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isApprove;
    }

    /**
     * 退款审批
     */
    public static boolean isAppRefund(String merId) {
        boolean isApprove = Boolean.FALSE;
        try {
            JSONObject argObj = null;
            argObj = SysArgumentUtil.getSysArgument("head_merchant",
                    "col_sysargument_afterservice", "isApproveRefund");
            if (argObj != null) {
                isApprove = argObj.optBoolean("value");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isApprove;
    }

    /**
     * 是否需要客户确认
     */
    public static boolean isNeedCusConfirmOfReturn(String merId) {
        boolean isNeedCusConfirm = Boolean.FALSE;
        try {
            JSONObject argObj = null;
            argObj = SysArgumentUtil.getSysArgument("head_merchant",
                    "col_sysargument_afterservice", "needCusConfirmOfReturn");
            if (argObj != null) {
                isNeedCusConfirm = argObj.optBoolean("value");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isNeedCusConfirm;
    }

    public static boolean isNeedCusConfirmOfBarter(String merId) {
        boolean isNeedCusConfirm = Boolean.FALSE;
        try {
            JSONObject argObj = null;
            argObj = SysArgumentUtil.getSysArgument("head_merchant",
                    "col_sysargument_afterservice", "needCusConfirmOfBarter");
            if (argObj != null) {
                isNeedCusConfirm = argObj.optBoolean("value");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isNeedCusConfirm;
    }

    /**
     * 退款是否只可以平台操作
     */
    public static boolean isRefundOnlyByPlatform() {
        try {
            // Returns the library's boolean reading directly; only an exception turns into false
            // here.
            return SysArgumentUtil.getSysArgumentBooleanValue("head_merchant", "col_sysargument_afterservice", "isRefundOnlyByPlatform");
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

    }
}
