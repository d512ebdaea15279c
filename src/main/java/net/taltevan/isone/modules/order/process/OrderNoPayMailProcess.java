/*
 * Holds a helper that writes an OLT114 order-log entry, attributed to system user u_0, noting that
 * an unpaid order's reminder was sent; run is empty.
 */
package net.taltevan.isone.modules.order.process;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.user.UserUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

@Deprecated
public class OrderNoPayMailProcess {
    public static boolean isRunning = false;
    public static final String LOCK_KEY = "OrderNoPayMailProcess";
    private static Log log = LogFactory.getLog(OrderNoPayMailProcess.class);


    // 程序执行的主入口
    public static void run(String[] args) throws Exception {
    }

    private static void doSaveNopayLog(String orderId ) {
    	 try{
    		JSONObject jSaveNopayLog = new JSONObject();
			String ip = "系统IP";
			String userId = "u_0";
			jSaveNopayLog.put("ip", ip);
			jSaveNopayLog.put("userId", userId);

			// The real name is read from the user service for the fixed system user rather than
			// being hard-coded.
			JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);
			String realName = UserUtil.getRealName(jUser);
			// userId is written a second time with the same value, so the entry is unchanged.
			jSaveNopayLog.put("userId", userId);
			jSaveNopayLog.put("realName", realName);
			jSaveNopayLog.put("time", String.valueOf(System.currentTimeMillis()));
			jSaveNopayLog.put("description", "订单超出未支付时间，系统自动发送提醒");
			IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT114, jSaveNopayLog);
    	 }catch(Exception e){
    		 e.printStackTrace();
    	 }
    }
}
