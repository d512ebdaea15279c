/*
 * Keeps a merchant's two special payment entries, "payi_1" and "payi_0", in step with its other
 * payments, and returns the merchant's payments filtered by order type. loadMainPayments scans the
 * merchant's payments to see whether any ordinary ones are online or not, then adds or removes
 * each special entry through addPayment and deletePayment. Every list getter filters through
 * isGoodPayment, which always accepts the two special ids and otherwise checks the payment's scope
 * for the order type. getFormatAvailablePaymentsByOrderType builds on that filtered list, sorts it
 * into groups and uses two platform arguments to pick the groups it returns. No state is held; all
 * data comes from the engine services.
 */
package net.taltevan.isone.modules.payment;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class PaymentHelper {

    /**
     * 根据商家已有的支付接口，同步新增或删除平台主准备的线上和货到付款接口
     */
    public static void loadMainPayments(String merId) throws Exception {

        // The loop sets four flags: two record whether the special entries exist, and two record
        // whether any ordinary payment is online or not online.
        List<JSONObject> paymentList = IsoneModulesEngine.merchantPaymentService.getMerchantPayments(merId);
        boolean hasOnLine = Boolean.FALSE;
        boolean hasCOD = Boolean.FALSE;
        boolean containMainOnLine = Boolean.FALSE;
        boolean containMainCOD = Boolean.FALSE;
        JSONObject jPayInterface = null;
        String payInterfaceId = null;
        JSONObject jOnLinePayment = null;
        JSONObject jCODPayment = null;
        for (JSONObject jPayment : paymentList) {

            // The loop stops early only once all four flags are set; otherwise every payment is
            // visited.
            if (hasOnLine && hasCOD && containMainCOD && containMainOnLine) {
                //已存在线上和货到付款两个接口
                break;
            }

            payInterfaceId = jPayment.optString("payInterfaceId");

            // Special entries are remembered for a later delete and skipped, so they never count
            // toward hasOnLine or hasCOD.
            if (StringUtils.equals(payInterfaceId, "payi_1")) {
                //判断是否保留了平台主准备的线上接口
                jOnLinePayment = jPayment;
                containMainOnLine = Boolean.TRUE;
                continue;
            } else if (StringUtils.equals(payInterfaceId, "payi_0")) {
                //判断是否保留了平台主准备的货到付款接口
                jCODPayment = jPayment;
                containMainCOD = Boolean.TRUE;
                continue;
            }

            // Once both kinds are seen, ordinary payments are skipped, but the loop keeps running
            // to find special entries that come later.
            if (hasOnLine && hasCOD) {
                //已经存在2个可用接口了，跳过
                continue;
            }

            jPayInterface = jPayment.optJSONObject("payInterface");
            String isPayOnLine = jPayInterface.optString("isPayOnLine");
            // Any isPayOnLine value other than exactly "Y", including a blank one, counts as not
            // online.
            if (isPayOnLine.equals("Y")) {
                //支持线上接口
                hasOnLine = Boolean.TRUE;
            } else {
                //支持货到付款接口
                hasCOD = Boolean.TRUE;
            }
        }

        // Example: ordinary payments hold one online entry and none that are not online, and only
        // payi_0 exists; payi_1 is then added and payi_0 is deleted.
        if (hasOnLine && !containMainOnLine) {
            //平台主线上接口需要添加
            JSONObject jOnlineInterface = IsoneModulesEngine.payInterfaceService.getPayInterface("payi_1");
            addPayment(merId, jOnlineInterface);
        } else if (!hasOnLine && containMainOnLine) {
            //需要删除平台主线上接口
            deletePayment(jOnLinePayment);
        }


        if (hasCOD && !containMainCOD) {
            //货到付款接口需要添加
            JSONObject jCODInterface = IsoneModulesEngine.payInterfaceService.getPayInterface("payi_0");
            addPayment(merId, jCODInterface);
        } else if (!hasCOD && containMainCOD) {
            //货到付款接口需要删除
            deletePayment(jCODPayment);
        }

    }

    /**
     * Builds a new payment record from an interface object: its name fills both paymentName and
     * payInterfaceName, its id becomes payInterfaceId, and isInheritHeadMerchant is set to "N".
     */
    public static void addPayment(String merId, JSONObject jInterface) throws Exception {
        JSONObject jPayment = new JSONObject();
        jPayment.put("paymentName", jInterface.optString("payInterfaceName"));
        jPayment.put("payInterfaceName", jInterface.optString("payInterfaceName"));
        jPayment.put("payInterfaceId", jInterface.optString("id"));
        jPayment.put("merchantId", merId);
        jPayment.put("isInheritHeadMerchant", "N");
        IsoneModulesEngine.merchantPaymentService.addMerchantPayment(jPayment, merId, jInterface.optString("id"));
    }

    /**
     * Deletes by the payment record's own "id", not by its payInterfaceId.
     */
    public static void deletePayment(JSONObject jPayment) throws Exception {
        IsoneModulesEngine.merchantPaymentService.deleteMerchantPayment(jPayment.optString("id"));
    }

    /**
     * 取得某个商户可用的支付接口
     *
     * @param merchantId
     * @param orderType
     * @return
     * @throws Exception
     */
    public static List<JSONObject> getMerchantAllPaymentsByOrderType(String merchantId, OrderType orderType)
            throws Exception {
        List<JSONObject> result = new ArrayList<JSONObject>();

        // Each payment the service returns is kept only if isGoodPayment accepts it for this order
        // type, in the order returned.
        List<JSONObject> payments = IsoneModulesEngine.merchantPaymentService.getMerchantSimplePayments(merchantId, true);
        for (JSONObject jPayment : payments) {
            if (isGoodPayment(jPayment, orderType)) {
                result.add(jPayment);
            }
        }
        return result;
    }

    public static List<JSONObject> getMerchantAllPaymentsByOrderType(String merchantId, String sOrderType)
            throws Exception {
        // OrderType.valueOf throws for a name that matches no constant and for null, so callers
        // must pass an exact constant name.
        return getMerchantAllPaymentsByOrderType(merchantId, OrderType.valueOf(sOrderType));
    }

    /**
     * 取得某个订单确认收款时可用的支付接口
     *
     * @param orderId
     * @return
     * @throws Exception
     */
    public static List<JSONObject> getMerchantThirdPartPayments(String orderId) throws Exception {
        List<JSONObject> result = new ArrayList<JSONObject>();
        // An unknown order gives an empty list; otherwise the seller and the order type are both
        // read from the order itself.
        JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
        if (jOrder == null) {
            return result;
        }
        String merchantId = OrderUtil.getSellerId(jOrder);
        OrderType orderType = OrderUtil.getOrderType(jOrder);
        List<JSONObject> payments = IsoneModulesEngine.merchantPaymentService.getMerchantThirdPartPayments(merchantId);
        for (JSONObject jPayment : payments) {
            if (isGoodPayment(jPayment, orderType)) {
                result.add(jPayment);
            }
        }
        return result;
    }

    public static List<JSONObject> getMerchantThirdPartPaymentsByOrderType(String merchantId, String sOrderType)
            throws Exception {
        List<JSONObject> result = new ArrayList<JSONObject>();

        // Same filter as getMerchantThirdPartPayments, but the merchant and order type are given
        // directly instead of being read from an order.
        List<JSONObject> payments = IsoneModulesEngine.merchantPaymentService.getMerchantThirdPartPayments(merchantId);
        OrderType orderType = OrderType.valueOf(sOrderType);

        for (JSONObject jPayment : payments) {
            if (isGoodPayment(jPayment, orderType)) {
                result.add(jPayment);
            }
        }
        return result;
    }

    /**
     * Accepts a payment if its id is one of the two special ids, or if paymentScope maps the order
     * type's name to exactly "1". Example: a scope whose entry for that name is "1" passes, while
     * "0", a missing entry or a missing scope fails.
     */
    public static boolean isGoodPayment(JSONObject jPayment, OrderType orderType) throws Exception {
        String payInterfaceId = jPayment.optString("payInterfaceId");
        if (payInterfaceId.equals("payi_1")) {
            //当前是平台主线上接口,直接返回true
            return true;
        }
        if (payInterfaceId.equals("payi_0")) {
            //当前是货到付款,直接返回true
            return true;
        }
        JSONObject jPaymentScope = jPayment.optJSONObject("paymentScope");
        if (jPaymentScope != null) {
            String preSale = jPaymentScope.optString(orderType.name());
            if (StringUtils.isNotBlank(preSale) && preSale.equals("1")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits the filtered payments into the first payi_1, the first payi_0, online
     * non-third-party, online third-party and offline, then picks which of these to return.
     */
    public static List<JSONObject> getFormatAvailablePaymentsByOrderType(String merchantId, OrderType orderType) throws Exception {
        List<JSONObject> payments = getMerchantAllPaymentsByOrderType(merchantId, orderType);

        //分类组装
        List<JSONObject> onlinePayments = new ArrayList<JSONObject>();//纯线上
        List<JSONObject> thirdOnlinePayments = new ArrayList<JSONObject>();//第三方线上
        List<JSONObject> offlinePayments = new ArrayList<JSONObject>();//纯线下
        JSONObject jPayment_0 = null;
        JSONObject jPayment_1 = null;
        JSONObject jPayInterface = null;
        for (JSONObject jPayment : payments) {
            String payInterfaceId = jPayment.optString("payInterfaceId");
            // Only the first payi_1 and the first payi_0 are set aside; a duplicate falls through
            // to the grouping below like an ordinary payment.
            if (jPayment_1 == null && payInterfaceId.equals("payi_1")) {
                //当前是平台主线上接口,不干预
                jPayment_1 = jPayment;
                continue;
            }
            if (jPayment_0 == null && payInterfaceId.equals("payi_0")) {
                //当前是货到付款,不干预
                jPayment_0 = jPayment;
                continue;
            }
            // If the payment has no embedded interface, the interface is looked up by id; a
            // payment whose interface still can't be found is left out of every group.
            jPayInterface = jPayment.optJSONObject("payInterface");
            if (jPayInterface == null) {
                jPayInterface = IsoneModulesEngine.payInterfaceService.getPayInterface(payInterfaceId);
            }
            if (jPayInterface == null) {
                continue;
            }
            String isPayOnLine = jPayInterface.optString("isPayOnLine");
            String isThirdPart = jPayInterface.optString("isThirdPart");
            // isThirdPart matters only for online payments; every payment that is not online goes
            // to the offline group.
            if (isPayOnLine.equals("Y")) {
                if (isThirdPart.equals("Y")) {
                    //第三方线上支付
                    thirdOnlinePayments.add(jPayment);
                } else {
                    //线上支付
                    onlinePayments.add(jPayment);
                }
            } else {
                //纯线下支付
                offlinePayments.add(jPayment);
            }
        }

        //由平台参数决定非平台主支付接口是否要添加
        JSONObject argObj = SysArgumentUtil.getValues("head_merchant", "c_argument_platformKey");
        String isOnlyShowOnlinePayment = SysArgumentUtil.getSysArgumentStringValue(argObj, "isOnlyShowOnlinePayment");
        String isSplitCOD_asPosAndCash = SysArgumentUtil.getSysArgumentStringValue(argObj, "isSplitCOD_asPosAndCash");

        List<JSONObject> result = new ArrayList<>();
        // Anything but the exact string "false", including a missing argument, shows payi_1 alone.
        // With "false", the other online and third-party online payments are shown instead and payi_1 is left out.
        if (!(isOnlyShowOnlinePayment != null && isOnlyShowOnlinePayment.equals("false"))) {
            //不显示第三方支付接口
            if (jPayment_1 != null) {
                result.add(jPayment_1);
            }
        } else {
            // Online payments that are not third-party come before third-party ones.
            result.addAll(onlinePayments);
            result.addAll(thirdOnlinePayments);
        }

        // As with the online part, any value other than exactly "false" returns payi_0 alone,
        // while "false" returns the offline group instead.
        if (!(isSplitCOD_asPosAndCash != null && isSplitCOD_asPosAndCash.equals("false"))) {
            //不显示线下支付接口,只显示货到付款接口
            if (jPayment_0 != null) {
                result.add(jPayment_0);
            }
        } else {
            //显示线下支付接口
            result.addAll(offlinePayments);
        }
        // The online choice always comes before the offline choice. Example: with both arguments
        // missing, the result is [payi_1, payi_0], leaving out any entry that was absent.
        return result;
    }
}
