/*
 * Confirms receipt of an order automatically through OrderUtil.ordersSign, acting as the system
 * user "u_sys" with a fixed reason text. Only a failed confirmation is logged here: the result's
 * message and description go into an OLT120 order log.
 */
package net.taltevan.isone.modules.order.process;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.user.UserUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class OrderAutoCompletedProcess {
    public static boolean isRunning = false;

    public static final String LOCK_KEY = "OrderAutoCompletedProcess";

    private static Log log = LogFactory.getLog(OrderAutoCompletedProcess.class);

    public static void run(String[] args) throws Exception {
    }

    private static void doUpdate(JSONObject jOrder) {
        //系统用户
        String userId = "u_sys";

        try {
            String orderId = jOrder.optString("id");
            // The order id comes from the order's "id" field and is passed to ordersSign along
            // with the full order object.
            JSONObject jDoResult = OrderUtil.ordersSign(orderId, "", userId, "超出确认收货时间，系统自动确认收货", null, jOrder);

            //如果确认失败，记录日志
            if (!jDoResult.optString("state").equals("ok")) {
                JSONObject jUpdateStateLog = new JSONObject();
                jUpdateStateLog.put("ip", "系统IP");
                jUpdateStateLog.put("userId", userId);
                JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);
                String realName = UserUtil.getRealName(jUser);
                jUpdateStateLog.put("userId", userId);
                jUpdateStateLog.put("realName", realName);
                jUpdateStateLog.put("time", String.valueOf(System.currentTimeMillis()));
                jUpdateStateLog.put("oldValue", "");
                jUpdateStateLog.put("oldValueId", "");
                jUpdateStateLog.put("newValue", "");
                jUpdateStateLog.put("newValueId", "");
                jUpdateStateLog.put("description", "超出确认收货时间，系统自动确认收货失败，失败原因：错误码" + jDoResult.optString("message") + "，错误描述：" + jDoResult.optString("description"));

                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateStateLog);
            }
        } catch (Exception e) {
            // Exceptions from the sign call or the log write are printed and not rethrown.
            e.printStackTrace();
        }
    }
}
