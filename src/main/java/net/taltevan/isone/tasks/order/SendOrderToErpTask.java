/*
 * Pushes orders to their seller's ERP endpoint as jobs on slowTaskRunner. sendOrderToErp keeps the
 * ids whose seller works with ERP and submits one immediate job per id. exec reads params shaped
 * "orderId[,attempt]" and reads the seller's URL and acId settings. It builds the payload through
 * interactionService.getOrders and posts it with sendURL. When the response parses, it then tries
 * to hold off the order. Failures are logged against the order and rescheduled by addToTaskList
 * with a growing delay, up to a fourth attempt.
 */
package net.taltevan.isone.tasks.order;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.interaction.service.InteractionSysArgumentUtils;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderSignUtil;
import net.taltevan.isone.modules.order.OrderUpdateLogHelper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendOrderToErpTask implements ITask {
    String params;

    /**
     * Attempt number taken from the second part of params; first-time jobs have none and stay at
     * 1.
     */
    private int times = 1;

    @Override
    public void init(String params) throws Exception {
        this.params = params;
    }

    @Override
    public String getParams() throws Exception {
        return this.params;
    }

    /**
     * Keeps only orders whose seller works with ERP and submits one job per order that runs at
     * once. For example, "a,b,c" with only a and c on ERP becomes jobs "a" and "c".
     */
    public static void sendOrderToErp(String orderIds) throws Exception {

        if (StringUtils.isBlank(orderIds)) {
            return;
        }

        // Ids are passed as given, without trimming, so "a, b" looks up " b".
        List<String> ids = Arrays.asList(orderIds.split(","));
        List<JSONObject> orders = IsoneOrderEngine.orderService.getOrders(ids);


        if (orders == null || orders.size() == 0) {
            return;
        }

        StringBuilder exchangeOrderId = new StringBuilder();
        for (JSONObject jOrder : orders) {
            String orderId = OrderUtil.getOrderId(jOrder);

            if (!OrderHelper.checkWorkWithERP(OrderUtil.getSellerId(jOrder))) {
                continue;
            }

            exchangeOrderId.append(orderId).append(",");
        }

        if (exchangeOrderId.length() == 0) {
            return;
        }
        // Only the trailing comma is removed: "a,c," becomes "a,c", which is then split back into
        // one job per id.
        exchangeOrderId.deleteCharAt(exchangeOrderId.lastIndexOf(","));

        for (String id : exchangeOrderId.toString().split(",")) {
            SendOrderToErpTask task = new SendOrderToErpTask();
            task.init(id);

            IsoneJobsEngine.slowTaskRunner.submit(task, 0L);
        }
    }

    @Override
    public void exec() throws Exception {
        try {
            if (StringUtils.isBlank(params)) {
                return;
            }
            // "x,3" gives order id x and attempt 3. Because of this split, args[0] holds no comma,
            // so ids has a single element.
            String[] args = params.split(",");

            // A non-numeric attempt part throws, and the outer catch ends the job silently without
            // a retry.
            if (args.length > 1) {
                times = Integer.parseInt(args[1]);
            }

            String[] ids = args[0].split(",");
            List<String> orderIds = Arrays.asList(ids);
            List<JSONObject> jOrders = IsoneOrderEngine.orderService.getOrders(orderIds);

            if (jOrders == null || jOrders.size() == 0) {
                return;
            }

            for (JSONObject jOrder : jOrders) {

                // 订单对应商户
                String mid = OrderUtil.getSellerId(jOrder);

                String userId = "u_sys";

                String orderId = OrderUtil.getOrderId(jOrder);


                // Sellers not on ERP are skipped with no log entry and no retry.
                if (!OrderHelper.checkWorkWithERP(OrderUtil.getSellerId(jOrder))) { //没有接入ERP系统
                    continue;
                }

                // 取商户系统参数erpUrlOrderInfos
                String sysArgumentKey = "erpUrlOrderInfos";
                String url = InteractionSysArgumentUtils.getERPUrl(mid,
                        sysArgumentKey);

                // A missing URL or acId setting is logged with the attempt number and retried,
                // since the setting may be filled in later.
                if (StringUtils.isBlank(url)) {
                    String logDesc = "商家 " + mid + " 的系统参数" + sysArgumentKey
                            + "未设置....,当前次数:" + times;
                    OrderUpdateLogHelper.addErrorLog(orderId, userId, logDesc);

                    addToTaskList(orderId);
                    continue;
                }

                // 取商户系统参数acId
                String acId = InteractionSysArgumentUtils.getERPAcId(mid);
                if (StringUtils.isBlank(acId)) {
                    String logDesc = "商家 " + mid + " 的系统参数acId未设置...."
                            + ",当前次数:" + times;
                    OrderUpdateLogHelper.addErrorLog(orderId, userId, logDesc);

                    addToTaskList(orderId);
                    continue;
                }

                // The single order id is used as both object id and key of the one list entry that
                // interactionService.getOrders expects.
                List<SortListObject> list = new ArrayList<SortListObject>();
                SortListObject slo = new SortListObject();
                slo.setObjid(orderId);
                slo.setKey(orderId);
                list.add(slo);

                JSONArray exchangeOrders = null;
                try {
                    exchangeOrders = IsoneInteractionEngine.interactionService
                            .getOrders(list, mid);
                } catch (Exception e) {
                    e.printStackTrace();
                    String logDesc = "订单对接到ERP出错," + "当前次数:" + times + "," + "错误信息" + e.getMessage();
                    OrderUpdateLogHelper.addErrorLog(orderId, userId, logDesc);
                    addToTaskList(orderId);
                    continue;
                }

                // An empty payload ends work on this order without a log entry or retry.
                if (exchangeOrders == null || exchangeOrders.length() == 0) {
                    continue;
                }

                String result;
                try {
                    result = InteractionUtils.sendURL(url, exchangeOrders,
                            acId, "jOrders");

                    JSONObject jResult = null;
                    try {
                        jResult = new JSONObject(result);
                    } catch (JSONException e) {
                        e.printStackTrace();

                        String logDesc = "订单对接到ERP出错," + "当前次数:" + times + ",返回值:"
                                + result + "," + "错误信息" + e.getMessage();
                        OrderUpdateLogHelper.addErrorLog(orderId, userId,
                                logDesc);

                        addToTaskList(orderId);

                        // Returns from exec altogether; with one order per job, this just ends the
                        // job after scheduling the retry.
                        return;
                    }

                    // A missing "success" key throws and lands in the catch below, which schedules
                    // a retry and skips the hold-off.
                    if (jResult.getString("success").equals("false")) {
                        // Only the exact string "false" counts as failure; a failure is logged and
                        // retried, yet the hold-off step below still runs.
                        String logDesc = "订单对接到ERP失败," + "当前次数:" + times + ",返回值:"
                                + jResult.toString();
                        OrderUpdateLogHelper.addErrorLog(orderId, userId,
                                logDesc);

                        addToTaskList(orderId);
                    }

                    List<String> orderIdList = new ArrayList<String>();
                    orderIdList.add(orderId);
                    doCheckAndHoldOffOrder(orderIdList);

                } catch (Exception e) {
                    e.printStackTrace();
                    String logDesc = "订单对接到ERP出错," + "当前次数:" + times + "," + "错误信息" + e.getMessage();
                    OrderUpdateLogHelper.addErrorLog(orderId, userId, logDesc);
                    addToTaskList(orderId);
                }


            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Schedules attempt times+1: attempt 1 retries in 5 minutes, 2 in 10 and 3 in 30. From attempt
     * 4 nothing is submitted, so an order is tried at most four times.
     */
    public void addToTaskList(String orderId) throws Exception {
        String newParam = orderId + "," + (times + 1);
        SendOrderToErpTask task = new SendOrderToErpTask();
        task.init(newParam);

        long now = System.currentTimeMillis();
        if (times == 1) {
            long when = now + 60000L * 5;
            IsoneJobsEngine.slowTaskRunner.submit(task, when);
        } else if (times == 2) {
            long when = now + 60000L * 10;
            IsoneJobsEngine.slowTaskRunner.submit(task, when);
        } else if (times == 3) {
            long when = now + 60000L * 30;
            IsoneJobsEngine.slowTaskRunner.submit(task, when);
        }

    }

    /**
     * Reloads the orders, so it acts on their current state. For each non-null order flagged as
     * needing hold-off, it sends the alias code with rebuildType "1" to the seller's handOffOrder.
     * The order is marked held off only when the reply's success flag is true, and optBoolean
     * treats a missing flag as false. An exception on one order is printed and the loop continues.
     */
    private static void doCheckAndHoldOffOrder(List<String> orderIdList) throws Exception {
        try {
            List<JSONObject> orderObjList = IsoneOrderEngine.orderService.getOrders(orderIdList);
            JSONArray jOrderPostInfo = null;
            JSONObject jHandOffResult = null;
            boolean handOffOrder = Boolean.FALSE;

            for (JSONObject jOrder : orderObjList) {
                try {
                    if (jOrder == null || !OrderSignUtil.isOrderNeedHoldOff(jOrder)) {
                        continue;
                    }
                    JSONObject jAliasCodeInfo = new JSONObject();
                    jAliasCodeInfo.put("aliasCode", OrderUtil.getOrderAliasCode(jOrder));
                    jAliasCodeInfo.put("rebuildType", "1");
                    jOrderPostInfo = new JSONArray();
                    jOrderPostInfo.put(jAliasCodeInfo);

                    jHandOffResult = IsoneInteractionEngine.interactionService.handOffOrder(jOrderPostInfo, OrderUtil.getSellerId(jOrder));
                    handOffOrder = jHandOffResult.optBoolean("success");

                    if (handOffOrder) {
                        OrderSignUtil.holdOffOrder(jOrder);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
