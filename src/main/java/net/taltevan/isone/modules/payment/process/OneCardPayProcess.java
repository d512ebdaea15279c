/*
 * Scans up to 100 entries of the head merchant's "c_o_1000_101" order list and, for each order
 * whose process state is "p100" and pay state is "p200", calls the one-card interface for every
 * "payi_125" pay record. When any such call returns code 1, the order is saved and its state is
 * advanced by OrderStateAutoDealHelper. A static flag guarded by a lock lets only one run proceed
 * at a time; a call made while another is active returns at once.
 */
package net.taltevan.isone.modules.payment.process;

import java.util.List;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.orderrule.OrderStateAutoDealHelper;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.thirdinterface.oneCardPay.OneCardPayUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 对未处理且待支付的一卡通订单调用一卡通接口,
 * 调用成功后更新订单并自动处理订单状态.
 */
public class OneCardPayProcess {

    /**
     * This flag is only read and written inside blocks synchronized on LOCK_KEY, and the finally
     * block in run resets it.
     */
    public static boolean isRunning = false;
    public final static String LOCK_KEY = "OneCardPayProcess";

    private static Log log = LogFactory.getLog(OneCardPayProcess.class);

    public static void run(String[] args) throws Exception {

        // The check and set happen in one synchronized block, so two callers cannot both see false
        // and start together.
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            }
            isRunning = true;
        }

        try {
            // getRange(0, 100) takes the first 100 entries, so later entries wait for a later run.
            ISortList isl = IsoneOrderEngine.orderService.getList("head_merchant", "c_o_1000_101");
            //只取100条未处理的订单进行校验
            List<SortListObject> list = isl.getRange(0, 100);
            for (SortListObject sortListObject : list) {
                try {
                    if (sortListObject == null) {
                        continue;
                    }
                    String orderId = sortListObject.getObjid();
                    JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
                    if (jOrder == null)
                        continue;
                    JSONObject jStates = jOrder.optJSONObject("states");
                    JSONObject processState = jStates.optJSONObject("processState");
                    JSONObject payState = jStates.optJSONObject("payState");
                    String proState = "";
                    String pState = "";
                    if (null != processState) {
                        proState = processState.optString("state");
                    }
                    if (null != payState) {
                        pState = payState.optString("state");
                    }
                    // Both states must match exactly; an order with either state missing reads as
                    // an empty string and is skipped.
                    if (!"p100".equals(proState)) {
                        continue;
                    }
                    if (!"p200".equals(pState)) {
                        continue;
                    }
                    boolean isOk = false;
                    JSONArray jaPayRecs = OrderUtil.getPayRecArrayInfo(jOrder);
                    if (jaPayRecs == null || jaPayRecs.length() == 0) {
                        continue;
                    }
                    for (int i = 0; i < jaPayRecs.length(); i++) {
                        JSONObject jPayRecs = jaPayRecs.optJSONObject(i);
                        // Only "payi_125" records are sent here; "payi_125_1" records are not.
                        if (jPayRecs != null
                                && "payi_125".equals(jPayRecs.optString("payInterfaceId"))) {
                            String payRecId = jPayRecs.optString("payRecId");
                            if (StringUtils.isBlank(payRecId)) {
                                continue;
                            }
                            try {
                                JSONObject jResult = OneCardPayUtil.sendCall(payRecId);
                                if (null != jResult) {
                                    String errorMsg = jResult.optString("message");
                                    int code = jResult.optInt("code");
                                    // Any code other than 1, a null result or an exception from
                                    // sendCall leaves isOk unchanged, and one successful record is
                                    // enough for the whole order.
                                    if (code == 1) {
                                        isOk = true;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }
                    if (isOk) {
                        String userId = "u_0";//系统用户
                        // The order is saved as it was read, then re-read from the service so the
                        // state handler works on the stored version.
                        IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, "u_0");
                        //更新订单状态
                        OrderStateAutoDealHelper.doOrderStateAutoDeal(null, IsoneOrderEngine.orderService.getOrder(orderId), userId, "第三方支付接口对接(红冲)");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.print("--------------OneCardProcess.java Exception.................");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
        } finally {
            // Resetting the flag in finally ensures a failed run does not block every later run.
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
        }
    }
}
