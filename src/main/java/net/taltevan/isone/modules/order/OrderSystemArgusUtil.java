/*
 * Reads order-related system arguments and turns them into timeouts in seconds, feature switches
 * and mode strings, each with a built-in default for an argument that is absent, blank or not
 * numeric. Most lookups use the head_merchant scope and the col_sysargument_order collection, with
 * a key suffixed by the order type name. The auto-close time first tries per-seller overrides
 * stored as JSON content, and for pre-sale orders it is cut or replaced using the pre-sale rule's
 * deposit and end times. Most methods catch their own exceptions and fall back to the default;
 * getAutoCloseTimeValueBySys and the two mode getters let exceptions propagate.
 */
package net.taltevan.isone.modules.order;

import net.taltevan.isone.functions.sysargument.SysArgumentFunction;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.price.PreSalePriceUtil;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public abstract class OrderSystemArgusUtil {
    /**
     * Types other than panic, common and group get 0 without a lookup. Any exception, including
     * one from a null orderType, is printed and also gives 0, which getOrderAutoCloseTime reads as
     * no override.
     */
    private static long getSpecialAutoCloseTime(String sellerId, OrderType orderType) {
        try {
            //抢购订单=100；普通订单=101；拼团订单=102
            if (orderType.equals(OrderType.panic)) {
                return getAutoCloseTimeValueBySys("Order_AutoCloseTimeSystemArgument_100", sellerId);
            }
            if (orderType.equals(OrderType.common)) {
                return getAutoCloseTimeValueBySys("Order_AutoCloseTimeSystemArgument_101", sellerId);
            }
            if (!orderType.equals(OrderType.group)) {
                return 0;
            }
            return getAutoCloseTimeValueBySys("Order_AutoCloseTimeSystemArgument_102", sellerId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns the override only when sellerId exactly equals one entry of the comma-separated
     * merchantIds in the JSON content stored under sysKey. There is no trimming: with merchantIds
     * "s1, s2", "s1" matches but "s2" does not. Blank content, no match, or a match without
     * autoCloseTimeValue all give 0.
     */
    public static long getAutoCloseTimeValueBySys(String sysKey, String sellerId) throws Exception {
        String s = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(sysKey);
        if (StringUtils.isNotBlank(s)) {
            JSONObject jAutoClose = new JSONObject(s);
            String merchantIds = jAutoClose.optString("merchantIds");
            boolean isMatch = false;
            if (StringUtils.isNotBlank(merchantIds)) {
                String[] mids = merchantIds.split(",");
                for (int i = 0; i < mids.length; i++) {
                    if (sellerId.equals(mids[i])) {
                        isMatch = true;
                        break;
                    }
                }
            }
            if (isMatch) {
                return jAutoClose.optLong("autoCloseTimeValue", 0L);
            }
        }
        return 0;
    }

    public static long getOrderAutoCloseTime(JSONObject jOrder) {
        // Default of 259200 seconds, that is 3 days. The value is in seconds, as the
        // multiplication by 1000 against the millisecond create time below shows.
        long sysCloseTime = 259200L;
        try {
            String sellerId = OrderUtil.getSellerId(jOrder);
            OrderType orderType = OrderUtil.getOrderType(jOrder);
            if (orderType == null) {
                return sysCloseTime;
            }
            long autoCloseTimeValue = getSpecialAutoCloseTime(sellerId, orderType);
            // Only a positive seller override wins; a 0 from any miss or failure falls through to
            // the per-type argument.
            if (autoCloseTimeValue > 0) {
                return autoCloseTimeValue;
            }
            String argValue = SysArgumentUtil.getSysArgumentStringValue("head_merchant", "col_sysargument_order", "orderAutoCloseTime_" + orderType.name());
            if (StringUtils.isNotBlank(argValue)) {
                // isNumeric accepts digits only, so values such as "-1" or "3600.5" leave the
                // current value in place.
                if (StringUtils.isNumeric(argValue)) {
                    sysCloseTime = Long.valueOf(argValue);
                }
            }
            // Non-pre-sale orders stop here with the per-type or default value.
            if (!OrderType.preSale.equals(orderType)) {
                return sysCloseTime;
            }
            String preSaleRuleId = OrderUtil.getPreSaleRuleIdByOrder(jOrder);
            if (!StringUtils.isNotBlank(preSaleRuleId)) {
                return sysCloseTime;
            }
            JSONObject jRule = PreSalePriceUtil.getPreSaleRuleById(preSaleRuleId);
            long depositEndLongTime = PreSalePriceUtil.getDepositEndLongTime(jRule);
            long endLongTime = PreSalePriceUtil.getEndLongTime(jRule);
            // Despite its name, this holds the normal deadline in milliseconds: creation time plus
            // the close window.
            long orderCreateTime = OrderUtil.getOrderCreateTimeMilli(jOrder) + (sysCloseTime * 1000);
            boolean isPayDeposit = PreSalePriceUtil.isPayDeposit(OrderUtil.getOrderAliasCode(jOrder));
            // For an unpaid deposit, the window is cut to end at the deposit end time if that
            // comes before the normal deadline. Example: created at T with 259200 s and a deposit
            // ending at T+3600000 ms gives 3600 s. A paid deposit instead runs from creation to
            // the rule's end time.
            if (!isPayDeposit) {
                if (depositEndLongTime > orderCreateTime) {
                    return sysCloseTime;
                } else {
                    return (depositEndLongTime - OrderUtil.getOrderCreateTimeMilli(jOrder)) / 1000;
                }
            } else {
                return (endLongTime - OrderUtil.getOrderCreateTimeMilli(jOrder)) / 1000;
            }
        } catch (Exception e) {
            // Any failure returns sysCloseTime as it stands at that point, which may already be
            // the per-type value rather than 259200.
            e.printStackTrace();
        }
        return sysCloseTime;
    }

    public static long getOrderGiveIntegralTime(JSONObject jOrder) {
        // Default of 604800 seconds (7 days), kept when the type is unknown or the per-type
        // argument is missing or not all digits.
        long giveIntegralTime = 604800L;
        try {
            OrderType orderType = OrderUtil.getOrderType(jOrder);
            if (orderType != null) {
                String argValue = null;
                argValue = SysArgumentUtil.getSysArgumentStringValue("head_merchant", "col_sysargument_order", "orderGiveIntegralTime_" + orderType.name());
                if (StringUtils.isNotBlank(argValue)) {
                    if (StringUtils.isNumeric(argValue)) {
                        giveIntegralTime = Long.valueOf(argValue);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return giveIntegralTime;
    }

    public static long getOrderGiveCardTime(JSONObject jOrder) {
        // Defaults to 0 here, unlike the 7-day defaults of the integral and commission-rate times.
        long giveCardTime = 0L;
        try {
            OrderType orderType = OrderUtil.getOrderType(jOrder);
            if (orderType != null) {
                String argValue = null;
                argValue = SysArgumentUtil.getSysArgumentStringValue("head_merchant", "col_sysargument_order", "orderGiveCardTime_" + orderType.name());
                if (StringUtils.isNotBlank(argValue)) {
                    if (StringUtils.isNumeric(argValue)) {
                        giveCardTime = Long.valueOf(argValue);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return giveCardTime;
    }

    public static long getOrderGiveCpsCommissionRateTime(JSONObject jOrder) {
        long giveIntegralTime = 604800L;
        try {
            OrderType orderType = OrderUtil.getOrderType(jOrder);
            if (orderType != null) {
                String argValue = null;
                argValue = SysArgumentUtil.getSysArgumentStringValue("head_merchant", "col_sysargument_order", "orderGiveCpsCommissionRateTime_" + orderType.name());
                if (StringUtils.isNotBlank(argValue)) {
                    if (StringUtils.isNumeric(argValue)) {
                        giveIntegralTime = Long.valueOf(argValue);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return giveIntegralTime;
    }

    public static boolean isOrderNeedApproval(JSONObject jOrder) {
        // optBoolean yields false when value is missing or not boolean-like, so an argument
        // without a value behaves like no argument.
        boolean need = Boolean.FALSE;
        try {
            OrderType orderType = OrderUtil.getOrderType(jOrder);
            if (orderType != null) {
                JSONObject argObj = null;
                argObj = SysArgumentUtil.getSysArgument("head_merchant", "col_sysargument_order", "orderNeedApproval_" + orderType.name());
                if (argObj != null) {
                    need = argObj.optBoolean("value");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return need;
    }

    public static long getOrderAutoCompletedTime() {
        return getOrderAutoCompletedTime("head_merchant");
    }

    /**
     * Uses the merchant's own orderAutoCompletedTime if set; a blank value falls back to
     * head_merchant, then to 604800 seconds. A non-numeric merchant value is not blank, so it
     * blocks the head_merchant fallback and yields the default.
     */
    public static long getOrderAutoCompletedTime(String merchantId) {
        long sysCompletedTime = 604800L;
        try {
            String argValue = SysArgumentUtil.getSysArgumentStringValue(merchantId, "col_sysargument_order", "orderAutoCompletedTime");

            if (StringUtils.isBlank(argValue)) {
                //如果子商户没设置，从headmerchant获取
                argValue = SysArgumentUtil.getSysArgumentStringValue("head_merchant", "col_sysargument_order", "orderAutoCompletedTime");
            }

            if (StringUtils.isNotBlank(argValue)) {
                if (StringUtils.isNumeric(argValue)) {
                    sysCompletedTime = Long.valueOf(argValue);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sysCompletedTime;
    }

    public static boolean isOrderSynMovInv(JSONObject jOrder) {
        boolean isSyn = Boolean.FALSE;
        try {
            OrderType orderType = OrderUtil.getOrderType(jOrder);
            if (orderType != null) {
                JSONObject argObj = null;
                // Like isOrderNeedApproval, this is false unless a per-type argument exists with a
                // true value.
                argObj = SysArgumentUtil.getSysArgument("head_merchant", "col_sysargument_order", "orderSynMovInv_" + orderType.name());
                if (argObj != null) {
                    isSyn = argObj.optBoolean("value");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSyn;
    }

    /**
     * Defaults to "1" only when the argument is absent. org.json optString returns "" rather than
     * null for a missing value, so an argument without a value yields "".
     */
    public static String getDealPriceMode() throws Exception {
        JSONObject jMode = SysArgumentFunction.getSysArgument("head_merchant", "col_sysargument_order", "dealPriceMode");
        String mode = "1";
        if (jMode != null) {
            mode = jMode.optString("value");
            if (mode == null) {
                mode = "1";
            } else {
                mode = StringUtils.trim(mode);
            }
        }
        return mode;
    }

    /**
     * Follows the same rules as getDealPriceMode, using the combineCartItemMode key.
     */
    public static String getCombineCartItemMode() throws Exception {
        JSONObject jMode = SysArgumentFunction.getSysArgument("head_merchant", "col_sysargument_order", "combineCartItemMode");
        String mode = "1";
        if (jMode != null) {
            mode = jMode.optString("value");
            if (mode == null) {
                mode = "1";
            } else {
                mode = StringUtils.trim(mode);
            }
        }
        return mode;
    }

    public static boolean isShowSigninButton() {
        // Stays true when the argument is absent or the lookup throws. An argument present without
        // a boolean value gives false through optBoolean.
        boolean isShow = Boolean.TRUE;
        try {
            JSONObject argObj = null;
            argObj = SysArgumentUtil.getSysArgument("head_merchant", "col_sysargument_order", "isShowSigninButton");
            if (argObj != null) {
                isShow = argObj.optBoolean("value");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isShow;
    }

}
