/*
 * Schedules and runs a delayed job for a paid order: it tops up validation codes on the order's
 * non-virtual items that need them, then sends a notice keyed to the seller carrying those codes,
 * then marks the order shipped. addTaskQueue checks that the order is in pay state p201 and that
 * checkItems reports new codes, then submits a task to the order task runner for 15 seconds later.
 * exec repeats those checks under the per-order lock, builds the notice labels, sends, ships,
 * fires the validateCodeSendAfter event and writes a log entry. checkItems relies on
 * isValidateCodeItem and createVerificationCode to pick items and add their codes.
 */
package net.taltevan.isone.modules.order.task;

import java.util.HashMap;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderUpdateLogHelper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.ordereventbus.impl.AdvancedEventBus;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;
import net.taltevan.isone.open.order.OrderUpdateToShipped;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class OrderPaidAfterSendValidateCodeTask implements ITask {

    /**
     * Holds the string given to init; exec reads the order id as its first comma-separated field.
     */
    private String params;

    public OrderPaidAfterSendValidateCodeTask() {

    }

    @Override
    public void init(String params) throws Exception {
        this.params = params;
    }

    @Override
    public String getParams() throws Exception {
        return params;
    }

    public static void addTaskQueue(String orderId) throws Exception{

        // A blank id means nothing is looked up or queued.
        if(StringUtils.isBlank(orderId)){
            return;
        }
        JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);

        //获取订单状态
        JSONObject states = OrderUtil.getStates(jOrder);
        OrderState payState = OrderUtil.getPayStateValue(states);
        // Only orders whose pay state is p201 qualify; any other state ends here without queuing.
        if(!OrderState.p201.equals(payState)){
            return;
        }
        JSONObject jItems = jOrder.optJSONObject("items");
        if(null==jItems||jItems.length() < 1){
            return;
        }

        //处理订单商品
        JSONObject jCheckItemResult = checkItems(jOrder);

        // checkItems runs here too, so createVerificationCode may already add codes at queue time;
        // the task is submitted only when that pass set isNeedSend.
        boolean isNeedSend = jCheckItemResult.optBoolean("isNeedSend");
        if(!isNeedSend){
            return;
        }

        // Run time is now plus 15 s (15 * 1000 ms); exec reads the order again when it runs.
        long execTime = System.currentTimeMillis() + 15*1000;
        OrderPaidAfterSendValidateCodeTask task = new OrderPaidAfterSendValidateCodeTask();
        // The order id alone becomes the params string.
        task.init(orderId);
        IsoneJobsEngine.orderTaskRunner.submit(task, execTime);
    }

    @Override
    public void exec() throws Exception {
        // Only the first comma-separated field is used, so a params string such as "A1,x" yields
        // order id A1.
        String[] args = this.params.split(",");
        String orderId = args[0];
        if(StringUtils.isBlank(orderId)){
            return;
        }

        // The per-order lock is held across reading, code creation, sending and shipping; the
        // finally block releases it on every return and exception.
        IsoneOrderEngine.orderService.getLocker().Lock(orderId);
        try {
            JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);

            //获取订单状态
            JSONObject states = OrderUtil.getStates(jOrder);
            OrderState payState = OrderUtil.getPayStateValue(states);
            // The state is checked again because it may have changed during the 15 s delay.
            if(!OrderState.p201.equals(payState)){
                return;
            }
            JSONObject jItems = jOrder.optJSONObject("items");
            if(null==jItems||jItems.length() < 1){
                return;
            }
            //处理订单商品
            JSONObject jCheckItemResult = checkItems(jOrder);

            boolean isNeedSend = jCheckItemResult.optBoolean("isNeedSend");
            // Unlike addTaskQueue, exec logs this stop.
            if(!isNeedSend){
                OrderUpdateLogHelper.addErrorLog(orderId, "u_sys", "执行发送消费验证码短信终止，原因是：订单没有可发送的新的验证码");
                return;
            }

            String strItems = jCheckItemResult.optString("strItems");
            String sendVcMessage = jCheckItemResult.optString("sendVcMessage");
            // Passes the order and the items map that checkItems just processed to
            // OrderUtil.updateJItem before anything is sent.
            OrderUtil.updateJItem(jOrder, jItems);

            //1.从订单中获取买家的基础信息
            JSONObject buyerInfo = OrderUtil.getBuyerInfo(jOrder);
            // Missing buyer, seller or delivery info becomes an empty object, so each optString
            // below yields an empty string instead of failing.
            if(null==buyerInfo){
                buyerInfo = new JSONObject();
            }
            String userId = buyerInfo.optString("userId");
            String buyerLoginId = buyerInfo.optString("loginId");
            String buyerName = buyerInfo.optString("realName");

            //2.从订单中获取商家的基础信息
            JSONObject sellerInfo = OrderUtil.getSellerInfo(jOrder);
            if(null==sellerInfo){
                sellerInfo = new JSONObject();
            }
            String sellerId = sellerInfo.optString("merId");
            String sellerName = sellerInfo.optString("merName");

            long createTime = jOrder.optLong("createTime");
            //获取订单别名
            String aliasCode = OrderUtil.getOrderAliasCode(jOrder);

            //获取订单收件人信息
            JSONObject deliveryInfo = OrderUtil.getDeliveryInfo(jOrder);
            if(null==deliveryInfo){
                deliveryInfo = new JSONObject();
            }
            String consigneeMobile = deliveryInfo.optString("mobile");
            String consigneePhone = deliveryInfo.optString("phone");
            String consignee = deliveryInfo.optString("userName");
            String regionPath = deliveryInfo.optString("regionPath");
            String address = deliveryInfo.optString("address");

            // The keys are the notice placeholder tokens with their square brackets
            // backslash-escaped; the address label joins regionPath and address with no separator.
            JSONObject jLabel = new JSONObject();
            jLabel.put("\\[order:merName\\]", sellerName);
            jLabel.put("\\[order:number\\]", aliasCode);
            jLabel.put("\\[order:time\\]", DateUtil.getStringDate(createTime, "yyyy-MM-dd HH:mm:ss"));
            jLabel.put("\\[order:items\\]", strItems);
            jLabel.put("\\[order:ownerName\\]", buyerName);
            jLabel.put("\\[order:owner\\]", buyerLoginId);
            jLabel.put("\\[user:consignee\\]", consignee);
            jLabel.put("\\[user:mobile\\]", consigneeMobile);
            jLabel.put("\\[user:phone\\]", consigneePhone);
            jLabel.put("\\[user:address\\]", regionPath + address);
            jLabel.put("\\[order:validateCode\\]", sendVcMessage);
            // A result other than 0 counts as failure: it is logged and the method returns before
            // shipping.
            int sendResult = IsoneModulesEngine.noticeTrigger.sendNotice("u_0", "notice_54000", sellerId, jLabel);
            if(sendResult!=0){
                OrderUpdateLogHelper.addErrorLog(orderId, "u_sys", "发送消费验证码短信失败，失败码为：" + sendResult);
                return;
            }

            String resultDesc = "发送消费验证码短信成功";

            //更改订单状态为：已出库
            JSONObject jUpdateResult = OrderUpdateToShipped.shippedOrder(orderId, "");
            if(!jUpdateResult.optString("code").equals("0")){
                resultDesc += ",同时修改订单为已出库失败，失败原因：" + jUpdateResult.optString("msg");
            }else{
                resultDesc += ",同时修改订单为已出库成功";
            }

            HashMap ctx = new HashMap();
            ctx.put("orderId", orderId);
            // Fired after every successful send, whatever the shipping outcome; the context
            // carries only orderId.
            AdvancedEventBus.fire("validateCodeSendAfter", ctx);

            // Success and partial-success summaries are both written through addErrorLog.
            OrderUpdateLogHelper.addErrorLog(orderId, "u_sys", resultDesc);

        } finally {
            IsoneOrderEngine.orderService.getLocker().Unlock(orderId);
        }
    }

    //处理订单项
    //返回结果：strItems:要发送短信的商品文字列表(包含商品及数量)、isNeedSend:是否需要发送、sendVcMessage：要发送但所有验证码信息（包含商品及对应的验证码列表）
    private static JSONObject checkItems(JSONObject jOrder) throws Exception{
        JSONObject jResult = new JSONObject();
        boolean isNeedSend = false;
        String strItems = "";
        String sendVcMessage = "";

        JSONObject jItems = jOrder.optJSONObject("items");
        // Each item key is visited; virtual items and items that do not need codes are skipped.
        JSONArray jKeys = jItems.names();
        for (int i = 0; i < jKeys.length(); i++) {
            JSONObject jItem = jItems.optJSONObject(jKeys.optString(i));
            //判断商品是否是虚拟商品
            boolean isVirtualItem = OrderItemUtil.checkItemIsVirtual(jItem);
            if(isVirtualItem){
                continue;
            }
            //判断商品是否是需要验证码商品
            boolean isValidateCodeItem = isValidateCodeItem(jItem);
            if(!isValidateCodeItem){
                continue;
            }

            String name = jItem.optString("name");
            int amount = jItem.optInt("amount");
            String sellUnit = jItem.optString("sellUnit");

            String vcMessage = name + "验证码：";

            //判断该商品是否还需要生成验证码
            JSONObject jCreateResult = createVerificationCode(jItem);
            // An item adds to the message only if createVerificationCode added at least one code;
            // the message then lists every code the item holds, old and new.
            boolean isCreateNewCode = jCreateResult.optBoolean("isCreateNewCode");
            //仅当有新验证码时才进行发送
            if(isCreateNewCode){
                //获取验证码列表
                JSONObject validateCode = jItem.optJSONObject("validateCode");
                if(null==validateCode){
                    continue;
                }

                JSONArray vcKeys = validateCode.names();
                for (int m = 0; m < vcKeys.length(); m++) {
                    JSONObject jKey = validateCode.optJSONObject(vcKeys.optString(m));
                    String validateCodeValue = jKey.optString("validateCodeValue");
                    // Codes at indexes below amount-1 get a 、 after them, e.g. name Tea, amount 2
                    // and codes A and B give Tea验证码：A、B, and the step below appends ；.
                    if(m < amount-1){
                        vcMessage += validateCodeValue + "、";
                    }else{
                        vcMessage += validateCodeValue;
                    }
                }

                sendVcMessage += vcMessage + "；";
                JSONObject priceInfo = jItem.optJSONObject("priceInfo");
                // priceInfo must be present here; fTotalPrice is used as an already formatted
                // string.
                String fTotalPrice = priceInfo.optString("fTotalPrice");
                if(strItems.length() > 0) {
                    strItems += "\n";
                }
                // Each item gives one line, e.g. "Tea X 2box ,￥30.00". Every item other than the
                // first listed one is preceded by a newline.
                strItems += name + " X " + amount + sellUnit;
                strItems += " ,￥" + fTotalPrice;

                isNeedSend = true;
            }
        }

        // When no item qualifies, isNeedSend stays false and both strings are empty.
        jResult.put("isNeedSend", isNeedSend);
        jResult.put("strItems", strItems);
        jResult.put("sendVcMessage", sendVcMessage);
        return jResult;
    }

    private static boolean isValidateCodeItem(JSONObject jItem) throws Exception{

        // Group and panic items are judged by whether their group-on or panic-buy record has
        // isVerificationCode "1"; every other type is judged by its product through
        // ProductValueUtil. A missing record gives false.
        String objType = jItem.optString("objType");
        String objId = jItem.optString("objId");
        if("group".equals(objType)) {
            JSONObject jGroupOn = IsoneModulesEngine.groupOnService.getGroupOn(objId);
            if (jGroupOn != null) {
                String isVerificationCode = jGroupOn.optString("isVerificationCode");
                if ("1".equals(isVerificationCode)) {
                    return true;
                }
            }
        } else if("panic".equals(objType)) {
            JSONObject jPanic = IsoneModulesEngine.panicBuyService.getPanicBuy(objId);
            if (jPanic != null) {
                String isVerificationCode = jPanic.optString("isVerificationCode");
                if ("1".equals(isVerificationCode)) {
                    return true;
                }
            }
        } else {
            String productId = jItem.optString("productId");
            JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
            if (jProduct != null) {
                return ProductValueUtil.isValidateCodeProduct(jProduct);
            }
        }
        return false;
    }

    private static JSONObject createVerificationCode(JSONObject jItem) throws Exception{
        JSONObject jResult = new JSONObject();
        boolean isCreateNewCode = false;
        String newCodes = "";

        //1.获取商品数量
        int amount = jItem.optInt("amount");

        //2.获取商品已有验证码数量
        JSONObject jValidateCode = jItem.optJSONObject("validateCode");
        // The existing code count is the number of keys under validateCode, or 0 if that object is
        // absent.
        int hasVcCount = 0;
        if(null!=jValidateCode){
            hasVcCount = jValidateCode.length();
        }
        //3.创建 数量-验证码数量
        for(int m=0; m<amount-hasVcCount; m++){
            //生成一个不重复的验证码
            String validateCode = OrderUtil.getValidateCode();
            //将验证码设置到对应的jItem中
            JSONObject returnData = OrderUtil.setNewJItemAndVC(jItem, validateCode);
            // The loop runs amount minus existing times, e.g. amount 3 with 1 existing makes 2
            // codes, and none when existing is at least amount; a null returnData skips that code
            // without setting isCreateNewCode.
            if(null!=returnData){
                // Later iterations work on the jItem returned here.
                jItem = returnData.optJSONObject("jItem");
                validateCode = returnData.optString("validateCode");

                isCreateNewCode = true;
                // newCodes becomes a comma-joined list such as X,Y.
                if(newCodes.length()==0) {
                    newCodes += validateCode;
                }else{
                    newCodes += ("," + validateCode);
                }
            }
        }
        jResult.put("isCreateNewCode", isCreateNewCode);
        jResult.put("newCodes", newCodes);
        return jResult;
    }
}
