/*
 * Lets an integration set a new carrier and waybill number on an existing order. exec checks that
 * the calling app may act for the order's seller, while the public static updateOrderLogisticsInfo
 * skips that check by passing null. Both paths go through doUpdateOrderLogisticsInfo, which finds
 * the order and the carrier and rejects bad states or parameters with coded messages. The private
 * updateOrderLogisticsInfo then writes the change as the system user and adds an order log entry
 * holding the old and new values, the old ones built by getOldLogisticInfo.
 */
package net.taltevan.isone.open.order;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.interaction.service.InteractionSysArgumentUtils;
import net.taltevan.isone.modules.order.OrderUpdateHelper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.isone.openapi.app.tools.AuthAppPrivilegeHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class OrderUpdateLogisticsInfo implements IOpenService {
    @Override
    public JSONObject exec(JSONObject jParamInfo) throws Exception {
        String appMerchantId = jParamInfo.optString("appMerchantId");
        return doUpdateOrderLogisticsInfo(appMerchantId, jParamInfo);
    }

    /**
     * Entry point for internal callers, where no app privilege check is made.
     */
    public static JSONObject updateOrderLogisticsInfo(JSONObject jParamInfo) throws Exception {
        return doUpdateOrderLogisticsInfo(null, jParamInfo);
    }

    /**
     * @param appMerchantId 为null时不校验应用权限
     * @param jParamInfo    ①orderId：订单ID
     *                      ②orderAliasCode：订单别名
     *                      ③logisticsId：配送商ID
     *                      ④logisticsCode：配送商编码
     *                      ⑤waybill：运单号
     *                      ⑥force：为Y时已签收的订单也可修改
     */
    private static JSONObject doUpdateOrderLogisticsInfo(String appMerchantId, JSONObject jParamInfo) throws Exception {
        String orderId = jParamInfo.optString("orderId");
        String orderAliasCode = jParamInfo.optString("orderAliasCode");
        String logisticsId = jParamInfo.optString("logisticsId");
        String logisticsCode = jParamInfo.optString("logisticsCode");
        String waybill = jParamInfo.optString("waybill");
        String force = jParamInfo.optString("force");
        // orderId takes precedence, and orderAliasCode is used only when orderId is blank. When
        // both are blank, code 100 is returned.
        JSONObject jOrder = null;
        //根据订单ID或者别名获取订单数据
        if (StringUtils.isNotBlank(orderId)) {
            jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
        } else if (StringUtils.isNotBlank(orderAliasCode)) {
            jOrder = IsoneOrderEngine.orderService.getOrderByAliasCode(orderAliasCode);
        } else {
            return MessageHelper.getMessage("100", "orderId与orderAliasCode参数不能同时为空");
        }

        if (jOrder == null) {
            return MessageHelper.getMessage("101", "订单不存在");
        }
        //验证当前应用是否有订单操作权限
        String merchantId = OrderUtil.getSellerId(jOrder);
        // The check is skipped only when appMerchantId is null. Otherwise code 102 is returned
        // unless the app holds privilege for the order's seller.
        if (appMerchantId != null) {
            if (!AuthAppPrivilegeHelper.checkPrivilege(appMerchantId, merchantId)) {
                return MessageHelper.getMessage("102", "当前应用无权操作该订单");
            }
        }
        JSONObject jStates = OrderUtil.getStates(jOrder);
        OrderState processState = OrderUtil.getProcessStateValue(jStates);
        // An order in the cancelled state is never changed (code 111). A signed order is changed
        // only when force is exactly Y, compared case-sensitively; otherwise code 112 is returned.
        if (processState.equals(OrderState.p111)) {
            return MessageHelper.getMessage("111", "操作被终止，原因是当前订单的状态为【已取消】状态");
        }
        if (processState.equals(OrderState.p112)) {//已签收
            if (!StringUtils.equals(force, "Y")) {
                return MessageHelper.getMessage("112", "操作被终止，原因是当前订单的状态为【已签收】状态");
            }
        }

        //验证参数
        String msgTitle = "";
        JSONObject jDelMerchant = null;
        // logisticsId wins over logisticsCode. A code is looked up first among the seller's own
        // code mappings and, if none is found, by the code alone. msgTitle records which parameter
        // was used so the error texts can name it.
        if (StringUtils.isNotBlank(logisticsId)) {
            msgTitle = "logisticsId为【" + logisticsId + "】";
            jDelMerchant = IsoneModulesEngine.delMerchantService.getDelMerchant(logisticsId);
        } else if (StringUtils.isNotBlank(logisticsCode)) {
            msgTitle = "logisticsCode为【" + logisticsCode + "】";
            logisticsId = IsoneModulesEngine.code2DelMerchantService.getDelMerchantIdByDelMerchantCode(merchantId, logisticsCode);
            if (StringUtils.isBlank(logisticsId)) {
                logisticsId = IsoneModulesEngine.code2DelMerchantService.getDelMerchantIdByDelMerchantCode(logisticsCode);
            }
            if (StringUtils.isNotBlank(logisticsId)) {
                jDelMerchant = IsoneModulesEngine.delMerchantService.getDelMerchant(logisticsId);
            }
        } else {
            return MessageHelper.getMessage("103", "logisticsId与logisticsCode参数不能同时为空");
        }
        // The carrier is checked before the waybill, so a request missing both gets code 105
        // rather than 104.
        if (jDelMerchant == null) {
            return MessageHelper.getMessage("105", msgTitle + "的配送商不存在");
        }
        if (StringUtils.isBlank(waybill)) {
            return MessageHelper.getMessage("104", "waybill参数为空");
        }
        String delMerchantId = jDelMerchant.optString("merchantId");
        // Even a carrier found through the code-only fallback must belong to the order's seller,
        // otherwise code 106 is returned.
        if (!merchantId.equals(delMerchantId)) {
            return MessageHelper.getMessage("106", msgTitle + "的配送商不属于订单所属商家");
        }
        // Sellers working with an ERP are refused with code 110.
        boolean isErp = InteractionSysArgumentUtils.getWorkWithERP(merchantId);
        if (isErp) {
            return MessageHelper.getMessage("110", "当前商家启用了ERP对接，无法使用该接口修改运单信息");
        }
        return updateOrderLogisticsInfo(jOrder, jDelMerchant.optString("id"), jDelMerchant.optString("delMerchantName"), waybill);
    }

    /**
     * 更新订单的运单信息并记录订单日志
     */
    private static JSONObject updateOrderLogisticsInfo(JSONObject jOrder, String delMerchantColumnId, String delMerchantName, String waybill) throws Exception {
        // Changes are made and logged as the fixed system user u_sys.
        String userId = "u_sys";
        String orderId = OrderUtil.getOrderId(jOrder);
        // Must be read before setNewLogisticsInfo changes jOrder, or the log would record the new
        // values as the old ones.
        String oldLogInfo = getOldLogisticInfo(jOrder);
        String newLogInfo = "配送商ID：" + delMerchantColumnId + "<br>配送商：" + delMerchantName + "<br>运单号：" + waybill;
        JSONObject jLogisticsUpdateInfo = new JSONObject();
        jLogisticsUpdateInfo.put("delMerchantColumnId", delMerchantColumnId);
        jLogisticsUpdateInfo.put("delMerchantName", delMerchantName);
        // Only the stored bill number is trimmed; newLogInfo above keeps waybill exactly as
        // received.
        jLogisticsUpdateInfo.put("billNo", waybill.trim());
        OrderUpdateHelper.setNewLogisticsInfo(jLogisticsUpdateInfo, jOrder, userId);
        boolean isOk = IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, userId);
        if (!isOk) {
            // An update failure reuses code 110, the same code as the ERP refusal, so the two
            // differ only in their message.
            return MessageHelper.getMessage("110", "修改订单的运单信息失败");
        } else {
            JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);
            String realName = UserUtil.getRealName(jUser);
            // The log entry has type OLT126, an empty ip and the time as a millisecond string. It
            // is written only after a successful update.
            JSONObject jUpdateStateLog = new JSONObject();
            jUpdateStateLog.put("ip", "");
            jUpdateStateLog.put("userId", userId);
            jUpdateStateLog.put("realName", realName);
            jUpdateStateLog.put("time", String.valueOf(System.currentTimeMillis()));
            jUpdateStateLog.put("description", "接口对接修改运单信息");
            jUpdateStateLog.put("oldValue", oldLogInfo);
            jUpdateStateLog.put("newValue", newLogInfo);
            IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT126, jUpdateStateLog);
            return MessageHelper.getMessage("0", "修改成功");
        }
    }

    /**
     * Joins the present parts of the current logistics info in the order ID, ERP code, name, bill
     * number, putting <br> only between parts. With only name N and bill B set, it returns
     * 配送商：N<br>运单号：B. It returns an empty string when the order has no logistics info or all four
     * fields are blank.
     */
    private static String getOldLogisticInfo(JSONObject jOrder) throws Exception {
        String oldLogInfo = "";
        JSONObject jLogisticsInfo = OrderUtil.getLogisticsInfo(jOrder);
        if (jLogisticsInfo != null && jLogisticsInfo.length() > 0) {
            String delMerchantColumnId = jLogisticsInfo.optString("delMerchantColumnId");
            String delMerchantName = jLogisticsInfo.optString("delMerchantName");
            String delMerchantERPNo = jLogisticsInfo.optString("delMerchantERPNo");
            String billNo = jLogisticsInfo.optString("billNo");
            if (StringUtils.isNotBlank(delMerchantColumnId)) {
                oldLogInfo = "配送商ID：" + delMerchantColumnId;
            }
            if (StringUtils.isNotBlank(delMerchantERPNo)) {
                if (oldLogInfo.length() > 0) {
                    oldLogInfo += "<br>配送商编码：" + delMerchantERPNo;
                } else {
                    oldLogInfo += "配送商编码：" + delMerchantERPNo;
                }
            }
            if (StringUtils.isNotBlank(delMerchantName)) {
                if (oldLogInfo.length() > 0) {
                    oldLogInfo += "<br>配送商：" + delMerchantName;
                } else {
                    oldLogInfo += "配送商：" + delMerchantName;
                }
            }
            if (StringUtils.isNotBlank(billNo)) {
                if (oldLogInfo.length() > 0) {
                    oldLogInfo += "<br>运单号：" + billNo;
                } else {
                    oldLogInfo += "运单号：" + billNo;
                }
            }
        }
        return oldLogInfo;
    }

}
