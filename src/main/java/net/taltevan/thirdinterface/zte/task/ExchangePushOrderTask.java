/*
 * A retrying job that pushes one sale order to the exchange API. Its params string is
 * "orderId,attempt": exec checks that the exchange is enabled, pushOrder builds the push_order
 * payload from the order and posts it, and processResult acts on the reply. API code 1000 stores
 * the returned tracking URL under "<orderId>_zteOrderUrl" and clears five edit flags on the order,
 * and 2010 is only logged. Any other failure is logged and a copy of the task is queued with
 * attempt+1 after 5, 30 or 60 minutes, so a chain started at attempt 1 runs at most four times.
 * exchangeOrder is the synchronous entry point that returns a tracking URL.
 */
package net.taltevan.thirdinterface.zte.task;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.delivery.DeliveryUtil;
import net.taltevan.isone.modules.interaction.bean.InteractionLogAction;
import net.taltevan.isone.modules.interaction.bean.InteractionLogType;
import net.taltevan.isone.modules.interaction.bean.InteractionObjectType;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.thirdinterface.zte.util.ExchangeCode;
import net.taltevan.thirdinterface.zte.util.HttpClientUtil;
import net.taltevan.thirdinterface.zte.util.ZteExchangeUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExchangePushOrderTask implements ITask {

    /**
     * Holds "orderId,attempt", e.g. "123,2"; pushOrder and getOrderId split it on commas.
     */
    private String params;

    /**
     * Attempt number, 0 until pushOrder parses it from params; addTaskList reads it, so pushOrder
     * must run first on the same instance.
     */
    private int times = 0;

    @Override
    public void init(String params) throws Exception {
        this.params = params;
    }

    @Override
    public String getParams() throws Exception {
        return params;
    }

    @Override
    public void exec() throws Exception {
        // With the exchange disabled the task ends without pushing, logging or rescheduling.
        if (!ZteExchangeUtil.isZteExchange()) {
            return;
        }
        JSONObject result = pushOrder();
        // pushOrder does not return the order it loaded, so the order is fetched again here for
        // processResult to update.
        JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(getOrderId());
        processResult(jOrder, result);
    }

    private String getOrderId() {
        if (StringUtils.isBlank(this.params)) {
            return "";
        }
        return this.params.split(",")[0];
    }

    /**
     * Runs a push on the caller's thread and returns a tracking URL: a stored one if present, else
     * the one from this push's reply, or "" when the id is blank, the exchange is disabled or the
     * reply is not code 1000.
     */
    public static String exchangeOrder(String orderId) throws Exception {
        if (StringUtils.isBlank(orderId)) {
            return "";
        }
        if (ZteExchangeUtil.isZteExchange()) {
            String newParam = orderId + "," + "1";
            ExchangePushOrderTask exchangePushOrderTask = new ExchangePushOrderTask();
            exchangePushOrderTask.setParams(newParam);
            JSONObject result = exchangePushOrderTask.pushOrder();
            JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(exchangePushOrderTask.getOrderId());
            // The stored URL is read only after the push has been sent; when an earlier push
            // already saved one, that URL is returned and this reply is neither processed, logged
            // nor retried.
            String zteOrderUrl = getZteOrderUrl(orderId);
            if (StringUtils.isNotBlank(zteOrderUrl)) {
                return zteOrderUrl;
            }
            // Processing may store the URL, lock the order or queue retries before the URL is
            // taken from the same reply.
            exchangePushOrderTask.processResult(jOrder, result);
            return getReturnOrderUrl(result);
        }
        return "";
    }

    /**
     * 中兴对外推送订单
     *
     * @return 推送接口的返回结果，订单不存在或无需推送时返回null
     * @throws Exception
     */
    public JSONObject pushOrder() throws Exception {
        // params must be set first; a second part that is not an integer makes parseInt throw
        // before any request is made.
        String[] args = this.params.split(",");
        if (args.length > 1) {
            times = Integer.parseInt(args[1]);
        }

        JSONObject exchangeObj = new JSONObject();

        // A missing order, or one shouldExchange rejects, returns null, which processResult and
        // getReturnOrderUrl treat as nothing to do.
        JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(args[0]);
        if (null == jOrder) {
            return null;
        }

        if (!ZteExchangeUtil.shouldExchange(jOrder)) {
            return null;
        }

        JSONObject jSysArg = ZteExchangeUtil.getSysArgumentValue();
        JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
        String feeEquation = jSysArg.optString("feeEquation");
        // The tax comes back in fen (分) and PriceUtil.divide100 turns it into tax_charge;
        // has_tax_goods below is "1" whenever it is nonzero.
        long taxAmount = getTaxCharge(jOrder, feeEquation);
        String tax_charge = PriceUtil.divide100(taxAmount);
        String description = "";
        // source_url points to member/order_detail.jsp under the configured webUrl using the
        // internal order id, while order_no sends the alias code.
        String orderUrl = jSysArg.optString("webUrl") + "/member/order_detail.jsp?id=" + OrderUtil.getOrderId(jOrder);

        exchangeObj.put("source_url", orderUrl);
        exchangeObj.put("order_no", OrderUtil.getOrderAliasCode(jOrder));
        exchangeObj.put("pay_no", "");
        exchangeObj.put("is_pay", "0");
        exchangeObj.put("pay_type", "");
        exchangeObj.put("pay_time", "");
        exchangeObj.put("pay_amount", "");
        exchangeObj.put("order_total_amount", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderPriceKey.totalOrderRealPrice));// 订单总额 元：单位
        exchangeObj.put("goods_total_amount", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderPriceKey.totalProductPrice));// 商品总金额 元：单位
        exchangeObj.put("discount_amount", "0");
        exchangeObj.put("delivery_charge", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderPriceKey.totalDeliveryPrice));// 运费 元：单位
        exchangeObj.put("goods_total_count", OrderUtil.getProductAmount(jOrder));
        exchangeObj.put("tax_charge", tax_charge);// 行邮税
        exchangeObj.put("has_tax_goods", taxAmount == 0 ? "0" : "1");

        JSONObject jInvoiceInfo = OrderUtil.getInvoiceInfo(jOrder);
        String needInvoice = jInvoiceInfo.optString("needInvoiceKey");
        JSONObject jDesc = OrderUtil.getOrderDescription(jOrder);
        if (jDesc != null) {
            description = jDesc.optString("info");
        }
        exchangeObj.put("order_time", OrderUtil.getOrderCreateTimeMilli(jOrder));// 下单时间 timestamp的毫秒数
        exchangeObj.put("note", description);
        // has_invoice is "1" only when needInvoiceKey is exactly "yes"; any other or missing value
        // sends "0".
        exchangeObj.put("has_invoice", "yes".equals(needInvoice) ? "1" : "0");
        exchangeObj.put("invoice_title", jInvoiceInfo.optString("invoiceTitle"));

        JSONObject jBuyerInfo = new JSONObject();
        jBuyerInfo.put("account", OrderUtil.getBuyerLoginId(jOrder));// 买家账号，登录时候用的用户名或手机号或邮箱
        jBuyerInfo.put("name", OrderUtil.getBuyerName(jOrder));
        exchangeObj.put("buyer", jBuyerInfo);

        JSONObject jConsignee = new JSONObject();
        JSONObject jDeliveryInfo = OrderUtil.getDeliveryInfo(jOrder);
        jConsignee.put("province", "");
        jConsignee.put("city", "");
        jConsignee.put("county", "");
        if (jDeliveryInfo != null) {
            String regionPath = jDeliveryInfo.optString("regionPath"); // 数据格式为 "中国-北京市-北京市-东城区"
            String address = jDeliveryInfo.optString("address"); // 读取地址
            // Only a JSONException from these puts is caught: it is printed and the push continues
            // with the region fields as they were.
            try {
                if (StringUtils.isNotBlank(regionPath)) {
                    String[] regionArray = regionPath.split("-");
                    // Part 0 (the country) is skipped and parts 1, 2 and 3 become province, city
                    // and county; a path of three or fewer parts leaves all three empty.
                    if (regionArray.length > 3) {
                        jConsignee.put("province", regionArray[1]);// 省
                        jConsignee.put("city", regionArray[2]);// 市
                        jConsignee.put("county", regionArray[3]);// 区/县
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                System.out.println("解析收货地址出错!!!!! regionPath:" + regionPath);
            }
            jConsignee.put("name", jDeliveryInfo.optString("userName"));
            jConsignee.put("address", address);
            jConsignee.put("mobile", jDeliveryInfo.optString("mobile"));
            jConsignee.put("zip", jDeliveryInfo.optString("postalCode"));
        }
        exchangeObj.put("consignee", jConsignee);

        JSONArray items = new JSONArray();
        JSONArray jItems = OrderUtil.getItems(jOrder);
        // Each order item becomes one detail_items entry with its real SKU id, name, formatted
        // unit price and quantity; a null item list sends an empty array.
        if (jItems != null) {
            for (int i = 0; i < jItems.length(); i++) {
                JSONObject jItem = jItems.optJSONObject(i);
                JSONObject jItemPriceInfo = OrderItemUtil.getItemPriceInfo(jItem);
                JSONObject jDetail = new JSONObject();
                jDetail.put("goods_no", OrderItemUtil.getRealSkuId(jItem));
                jDetail.put("goods_name", OrderItemUtil.getItemName(jItem));
                jDetail.put("price", OrderPriceUtil.getPriceFormatValue(jItemPriceInfo, OrderItemPriceKey.unitPrice));
                jDetail.put("quantity", OrderItemUtil.getItemAmount(jItem));
                jDetail.put("is_tax_goods", "0");
                items.put(jDetail);
            }
        }
        exchangeObj.put("detail_items", items);
        JSONObject obj = new JSONObject();
        obj.put("order", exchangeObj);
        String auth_token = ZteExchangeUtil.getAuthToken();
        JSONObject jParam = new JSONObject();
        jParam.put("auth_token", auth_token);
        jParam.put("platform", jSysArg.optString("platform"));
        jParam.put("function", "push_order");
        jParam.put("type", "0");
        jParam.put("data", obj);
        // The HTTP wrapper is returned unparsed; processResult, isExchangeSuccess and
        // getReturnOrderUrl each parse its msg themselves.
        JSONObject jResult = HttpClientUtil.post(jSysArg.optString("apiUrl"), jParam, 5000);

        return jResult;
    }

    private void processResult(JSONObject jOrder, JSONObject jResult) throws Exception {
        // 订单不存在或无需推送时没有结果可处理
        if (jResult == null) {
            return;
        }

        int code = jResult.optInt("code");
        // 200 is the HTTP-level code; the API's own code sits inside the JSON string in msg.
        if (code == 200) {
            String msg = jResult.optString("msg");
            JSONObject returnObj = new JSONObject(msg);

            JSONObject data = returnObj.optJSONObject("data");
            int returnCode = returnObj.optInt("code");
            // The int from optInt is turned into a string before comparing with the ExchangeCode
            // keys.
            if (String.valueOf(returnCode).equals(ExchangeCode.CODE_1000.getKey())) {
                String url = data.optString("url");
                // The tracking URL is saved before the order is locked, so exchangeOrder can later
                // return it through getZteOrderUrl.
                setZteOrderUrl(OrderUtil.getOrderId(jOrder), url);

                // After a successful push the five can* edit flags are set false and the order is
                // saved under the user name "系统".
                jOrder.put("canAddItemEdit", false);
                jOrder.put("canUpdatePayRecordEdit", false);
                jOrder.put("canDelPriceEdit", false);
                jOrder.put("canUpdateState", false);
                jOrder.put("canUpdateRec", false);
                IsoneOrderEngine.orderService.updateOrder(jOrder.optString("id"), jOrder, "系统");
            } else if (String.valueOf(returnCode).equals(ExchangeCode.CODE_2010.getKey())) {
                String returnMsg = returnObj.optString("msg");
                returnObj.put("msg", returnMsg);
                jResult.put("msg", returnObj.toString());
                addLog(jResult, jOrder.optString("id"), InteractionLogAction.push_order.name());
            } else {
                String returnMsg = returnObj.optString("msg");
                returnObj.put("msg", returnMsg);
                jResult.put("msg", returnObj.toString());
                // Any other API code queues the next attempt before logging, so a failing log
                // write cannot stop the retry.
                addTaskList(jOrder.optString("id"));
                addLog(jResult, jOrder.optString("id"), InteractionLogAction.push_order.name());
            }
        } else {
            // HTTP-level failures also retry, and the raw wrapper is what gets logged.
            addTaskList(jOrder.optString("id"));
            addLog(jResult, jOrder.optString("id"), InteractionLogAction.push_order.name());
        }
    }

    /**
     * A blank id or URL saves nothing, leaving any earlier stored URL in place.
     */
    private static void setZteOrderUrl(String orderId, String zteOrderUrl) throws Exception {
        if (StringUtils.isBlank(orderId) || StringUtils.isBlank(zteOrderUrl)) {
            return;
        }

        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(getZteOrderUrlKey(orderId), zteOrderUrl);

    }

    /**
     * Returns null for a blank id, otherwise whatever the flex object factory holds under
     * "<orderId>_zteOrderUrl"; exchangeOrder tests this with isNotBlank.
     */
    public static String getZteOrderUrl(String orderId) throws Exception {
        if (StringUtils.isBlank(orderId)) {
            return null;
        }

        return StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(getZteOrderUrlKey(orderId));
    }

    private static String getZteOrderUrlKey(String orderId) throws Exception {
        return orderId + "_zteOrderUrl";
    }

    /**
     * 计算行邮税 单位：分
     *
     * @param jOrder
     * @param feeEquation 待解析表示式
     * @return
     * @throws Exception
     */
    public long getTaxCharge(JSONObject jOrder, String feeEquation) throws Exception {
        // A null order has no tax; a blank feeEquation falls back to the default rule below.
        if (jOrder == null)
            return 0;

        if (StringUtils.isBlank(feeEquation)) {
            // Default rule: 10% of totalProductPrice when it is between 50000 and 100000
            // inclusive, else 0; e.g. 60000 gives 6000, and 120000 gives 0.
            feeEquation = "if(totalProductPrice>=50000 && totalProductPrice <=100000){result.totalPrice=totalProductPrice * 0.1}else{result.totalPrice=0}";
        }

        long result = 0;
        JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
        long productAmount = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalProductPrice);
        JSONObject rule = new JSONObject();
        rule.put("feeEquation", feeEquation);
        JSONObject ctx = new JSONObject();
        ctx.put("totalProductPrice", productAmount);
        // The equation is evaluated by DeliveryUtil.getDeliveryPrice with totalProductPrice as the
        // only context value, and that result is returned as the tax.
        result = DeliveryUtil.getDeliveryPrice(rule, ctx);

        return result;
    }

    /**
     * Queues a fresh task for attempt times+1 at now plus a delay: after attempt 1 the delay is 5
     * minutes, after 2 it is 30, after 3 it is 60; from attempt 4 on nothing is queued.
     */
    public void addTaskList(String id) throws Exception {
        String newParam = id + "," + (times + 1);
        ExchangePushOrderTask exchangePushOrderTask = new ExchangePushOrderTask();
        exchangePushOrderTask.setParams(newParam);
        long now = System.currentTimeMillis();
        if (times == 1) {
            // 5分钟后再试一下
            long when = now + 1000 * 60 * 5;
            IsoneJobsEngine.slowTaskRunner.submit(exchangePushOrderTask, when);
        } else if (times == 2) {
            // 30分钟后再试一下
            long when = now + 1000 * 60 * 30;
            IsoneJobsEngine.slowTaskRunner.submit(exchangePushOrderTask, when);
        } else if (times == 3) {
            // 一小时后再试一下
            long when = now + 1000 * 60 * 60;
            IsoneJobsEngine.slowTaskRunner.submit(exchangePushOrderTask, when);
        }
    }

    /**
     * Same log entry as ZteOrderService.addLog: action logAction, type zte, the whole jResult as
     * content and obj as the order id.
     */
    public void addLog(JSONObject jResult, String obj, String logAction) throws Exception {
        JSONObject content = IsoneInteractionEngine.interactionService.getInteractionLogContent("0", InteractionObjectType.saleOrderType.name(), InteractionLogType.zte.name(), logAction, DateUtil.getNowTime(), jResult.toString(), obj, "0", "系统", "");
        IsoneInteractionEngine.interactionService.addInteractionLog("interactionLog", IsoneInteractionEngine.interactionService.getSubListName("interactionLog", "yyyyMMdd"), content.toString());
    }

    /**
     * True only when the HTTP code is 200 and the API code is 1000 or 2010; null or any other
     * reply gives false.
     */
    public static boolean isExchangeSuccess(JSONObject jResult) throws Exception {
        if (null == jResult) {
            return false;
        }
        int code = jResult.optInt("code");
        if (code == 200) {
            String msg = jResult.optString("msg");
            JSONObject returnObj = new JSONObject(msg);

            int returnCode = returnObj.optInt("code");

            if (String.valueOf(returnCode).equals(ExchangeCode.CODE_1000.getKey()) || String.valueOf(returnCode).equals(ExchangeCode.CODE_2010.getKey())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns data.url only for HTTP 200 with API code 1000, and "" otherwise, null included.
     */
    public static String getReturnOrderUrl(JSONObject jResult) throws Exception {
        if (null == jResult) {
            return "";
        }
        int code = jResult.optInt("code");
        if (code == 200) {
            String msg = jResult.optString("msg");
            JSONObject returnObj = new JSONObject(msg);
            int returnCode = returnObj.optInt("code");
            JSONObject data = returnObj.optJSONObject("data");
            if (String.valueOf(returnCode).equals(ExchangeCode.CODE_1000.getKey())) {
                return data.optString("url");
            }
        }
        return "";
    }

    /**
     * Sets the same field as init; used when a task is built by hand before submit or a direct
     * pushOrder call.
     */
    public void setParams(String params) {
        this.params = params;
    }

    public int getTimes() {
        return times;
    }

    /**
     * pushOrder overwrites this from params whenever params has a second part.
     */
    public void setTimes(int times) {
        this.times = times;
    }

}
