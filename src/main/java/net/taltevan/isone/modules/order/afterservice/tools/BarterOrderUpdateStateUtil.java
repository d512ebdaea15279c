/*
 * Moves a barter after-sale order through its approval, cancellation, delivery, warehousing and
 * finish states. Each public method loads the order from IsoneOrderEngine.afterService, returns a
 * numbered error message (codes 101 to 105) when the current state forbids the change, then writes
 * a state block under "states" and saves the order. Approval and cancellation also rewrite the
 * linked original sales order through the two private helpers. Every successful path ends in
 * addLog, which records the old and new state text under OLT107, and returns code "0".
 */
package net.taltevan.isone.modules.order.afterservice.tools;

import java.util.Iterator;
import java.util.Map;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderRefInfoUtils;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.afterservice.AfterOrderEventName;
import net.taltevan.isone.modules.order.afterservice.AfterSaleEventBusUtils;
import net.taltevan.isone.modules.order.afterservice.bean.AfterSaleState;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.isone.open.tools.MessageHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All methods are static and reach order data only through the engine services, so callers never
 * create an instance.
 */
public class BarterOrderUpdateStateUtil {
    /**
     * Refuses when the order is already approved (state_1), cancelled (state_2) or has no new
     * items. Otherwise it writes approveState as state_1, saves, gives the exchanged counts back
     * to the original order, fires the certify event and logs the change.
     */
    public static JSONObject updateToCertifyPass(String barterOrderId, String operatorId) throws Exception{
        JSONObject jBarterOrder = IsoneOrderEngine.afterService.getOrder(barterOrderId);
        if (jBarterOrder == null){
            return MessageHelper.getMessage("101","换货单不存在");
        }
        AfterSaleState approveState = BarterOrderValueUtil.getApproveState(jBarterOrder);
        if (approveState.equals(AfterSaleState.state_1)){
            return MessageHelper.getMessage("102","换货单已审核过，不允许修改");
        }
        if (approveState.equals(AfterSaleState.state_2)){
            return MessageHelper.getMessage("103","换货单为已取消状态，不允许修改");
        }
        //检查换货商品是否已设置
        JSONArray jNewItems = BarterOrderValueUtil.getNewItems(jBarterOrder);
        if (jNewItems == null || jNewItems.length() == 0 ){
            return MessageHelper.getMessage("104","换货商品未设置，请先设置");
        }
        // Captured before the approveState block below is overwritten, so the log can show the
        // state the order had before approval.
        AfterSaleState curApproveState =  BarterOrderValueUtil.getApproveState(jBarterOrder);
        JSONObject jStates = BarterOrderValueUtil.getStates(jBarterOrder);
        // A missing states container is created and attached to the order, so the blocks written
        // below are saved along with it.
        if (jStates==null){
            jStates = new JSONObject();
            jBarterOrder.put("states", jStates);
        }

        // One timestamp is shared by the state block, its nested log entry and the event, so all
        // three agree.
        String curTime = String.valueOf(System.currentTimeMillis());
        // The existing block is reused when present, so keys other than those set below survive
        // the update.
        JSONObject jApproveState = jStates.optJSONObject("approveState");
        if (jApproveState == null){
            jApproveState = new JSONObject();
            jStates.put("approveState", jApproveState);
        }
        jApproveState.put("state", AfterSaleState.state_1.name());
        jApproveState.put("stateName", AfterSaleState.state_1.getDesc());
        jApproveState.put("lastModifyUserId", operatorId);
        jApproveState.put("lastModifyTime", curTime);

        JSONObject  jLogInfo = new JSONObject();
        jLogInfo.put("lastModifyUserId", operatorId);
        jLogInfo.put("lastModifyTime", curTime);
        // The nested entry is keyed by the new state's enum name, so each state keeps its own
        // modifier and time alongside the top-level latest values.
        jApproveState.put(AfterSaleState.state_1.name(), jLogInfo);

        // The approval is saved before the sales order is adjusted, so a failure in the helper
        // leaves the approval stored but writes no log.
        IsoneOrderEngine.afterService.updateOrder(barterOrderId, jBarterOrder);

        returnProductAfterCertifyPass(jBarterOrder, operatorId);

        //触发换货单审核事件
        JSONObject user = IsoneModulesEngine.userService.getUser(operatorId);
        // Event failures are caught and printed, so a failing listener neither aborts the approval
        // nor skips the log below.
        try{
            Map afterOrderEventMaps = new ConcurrentHashMapExt<String, Object>();
            afterOrderEventMaps.put("order_id", barterOrderId);
            afterOrderEventMaps.put("order_object", jBarterOrder);
            // A blank operator is replaced by "u_0" in the event only. The log still receives
            // operatorId unchanged.
            afterOrderEventMaps.put("userId", StringUtils.isBlank(operatorId) ? "u_0" : operatorId );
            afterOrderEventMaps.put("userName",UserUtil.getRealName(user));
            afterOrderEventMaps.put("order_update_time", curTime);
            afterOrderEventMaps.put("order_update_ip", OrderHelper.getLocalIP());
            AfterSaleEventBusUtils.doUpdateAfterOrderCertifyStateEvents(AfterOrderEventName.afterOrderCertifyStateEvent.name(), afterOrderEventMaps);
        } catch (Exception e){
            e.printStackTrace();
        }

        String oldState = curApproveState.getDesc();
        String newState = "同意换货";
        addLog(barterOrderId, oldState, newState, operatorId, "");
        return MessageHelper.getMessage("0", "修改成功");
    }

    /**
     * Allowed from any approval state except cancelled, including an approved order. It is blocked
     * while a linked new sales order or new return order exists and is not itself cancelled. A
     * blank link id, or one that points to no order, does not block.
     */
    public static JSONObject updateToCanceled(String barterOrderId, String reason, String operatorId) throws Exception{
        JSONObject jBarterOrder = IsoneOrderEngine.afterService.getOrder(barterOrderId);
        if (jBarterOrder == null){
            return MessageHelper.getMessage("101","换货单不存在");
        }
        AfterSaleState approveState = BarterOrderValueUtil.getApproveState(jBarterOrder);
        if (approveState.equals(AfterSaleState.state_2)){
            return MessageHelper.getMessage("103","换货单为已取消状态，不允许修改");
        }
        //表单是否生成了对应的新退货单和新销售订单？
        String barter2NewOrderId = BarterOrderValueUtil.getBarter2NewOrderId(jBarterOrder);
        if ( StringUtils.isNotBlank(barter2NewOrderId)) {
            JSONObject jNewOrder = IsoneOrderEngine.orderService.getOrder(barter2NewOrderId);
            if (jNewOrder!=null){//如果新订单存在
                JSONObject jNewOrderState = OrderUtil.getStates(jNewOrder);
                OrderState processState = OrderUtil.getProcessStateValue(jNewOrderState);
                // For the new sales order, p111 is the process state that counts as cancelled
                // here. Any other value returns 104.
                if (!processState.equals(OrderState.p111)){//如果新订单不是已取消状态，则不允许
                    return MessageHelper.getMessage("104","换货单对应的新退货单和新销售订单必须都取消，换货单才能取消");
                }
            }
        }
        String barter2NewReturnId = BarterOrderValueUtil.getBarter2NewReturnId(jBarterOrder);
        if ( StringUtils.isNotBlank(barter2NewReturnId)){
            JSONObject jReturnOrder = IsoneOrderEngine.afterService.getOrder(barter2NewReturnId);
            if (jReturnOrder!=null){//如果新退货单存在
                AfterSaleState returnApproveState =  ReturnOrderValueUtil.getApproveState(jReturnOrder);
                // For the new return order, the approval state must be state_2. Otherwise the call
                // returns 105.
                if (!returnApproveState.equals(AfterSaleState.state_2)){//如果不是已取消状态
                    return MessageHelper.getMessage("105","换货单对应的新退货单和新销售订单必须都取消，换货单才能取消");
                }
            }
        }
        JSONObject jStates = BarterOrderValueUtil.getStates(jBarterOrder);
        if (jStates==null){
            jStates = new JSONObject();
            jBarterOrder.put("states", jStates);
        }
        // A null, empty or whitespace-only reason, for example "  ", is stored as "".
        if (StringUtils.isBlank(reason)){
            reason = "";
        }
        String curTime = String.valueOf(System.currentTimeMillis());
        JSONObject jApproveState = jStates.optJSONObject("approveState");
        if (jApproveState == null){
            jApproveState = new JSONObject();
            jStates.put("approveState", jApproveState);
        }
        jApproveState.put("state", AfterSaleState.state_2.name());
        jApproveState.put("stateName", AfterSaleState.state_2.getDesc());
        jApproveState.put("reason", reason);
        jApproveState.put("lastModifyUserId", operatorId);
        jApproveState.put("lastModifyTime", curTime);

        JSONObject  jLogInfo = new JSONObject();
        jLogInfo.put("lastModifyUserId", operatorId);
        jLogInfo.put("lastModifyTime", curTime);
        jApproveState.put(AfterSaleState.state_2.name(), jLogInfo);

        // The order is saved through the cancel-specific service call. The original order's
        // choosable amounts are recomputed only after that save.
        IsoneOrderEngine.afterService.updateToCancel(barterOrderId, jBarterOrder);

        returnProductBeforeCancel(jBarterOrder, operatorId);

        // approveState was read before the block was overwritten, so it still holds the pre-cancel
        // state for the log.
        String oldState = approveState.getDesc();
        String newState = "取消换货";
        addLog(barterOrderId, oldState, newState, operatorId, "");
        return MessageHelper.getMessage("0", "修改成功");
    }

    /**
     * Works only while finishState is Process. A state of "0" records Signed, and "1" records
     * Rejected along with the reason. Any other value writes neither state nor stateName. state
     * must be non-null, since equals is called on it.
     */
    public static JSONObject updateBarterOrderToFinished(String barterOrderId, String state,String reason, String operatorUserName) throws Exception{
        JSONObject jBarterOrder = IsoneOrderEngine.afterService.getOrder(barterOrderId);
        if(jBarterOrder == null){
            return MessageHelper.getMessage("101", "换货单不存在");
        }

        AfterSaleState finishState = BarterOrderValueUtil.getFinishState(jBarterOrder);
        if(!(finishState.equals(AfterSaleState.Process))){
            return MessageHelper.getMessage("102","换货单已结束，不允许重复操作");
        }
        JSONObject jStates = BarterOrderValueUtil.getStates(jBarterOrder);
        if(jStates == null){
            jStates = new JSONObject();
            jBarterOrder.put("states",jStates);
        }
        String curTime = String.valueOf(System.currentTimeMillis());
        JSONObject jFinishState = jStates.optJSONObject("finishState");
        if(jFinishState == null){
            jFinishState = new JSONObject();
            jStates.put("finishState",jFinishState);
        }
        if(state.equals("0")){//客户签收
            jFinishState.put("state",AfterSaleState.Signed.name());
            jFinishState.put("stateName",AfterSaleState.Signed.getDesc());
        }else if(state.equals("1")){//客户拒收
            jFinishState.put("state",AfterSaleState.Rejected.name());
            jFinishState.put("stateName",AfterSaleState.Rejected.getDesc());
            jFinishState.put("reason",reason);
        }
        // This path identifies the operator only by user name. lastModifyUserId is written as an
        // empty string.
        if(StringUtils.isNotBlank(operatorUserName)){
            jFinishState.put("lastModifyUserName",operatorUserName);
        }
        jFinishState.put("lastModifyTime", curTime);
        jFinishState.put("lastModifyUserId", "");

        JSONObject jLogInfo = new JSONObject();
        jLogInfo.put("lastModifyUserId", "");
        jLogInfo.put("lastModifyTime",curTime);
        if(StringUtils.isNotBlank(operatorUserName)){
            jLogInfo.put("lastModifyUserName",operatorUserName);
        }
        // Unlike the other methods, the nested log entry is keyed by the stateName description,
        // not the enum name. If no stateName exists, optString yields "" as the key.
        jFinishState.put(jFinishState.optString("stateName"),jLogInfo);
        IsoneOrderEngine.afterService.updateOrder(barterOrderId,jBarterOrder);
        // The old state is fixed text, not read from the order. The Process check above guarantees
        // the order was still in progress.
        String oldState = "处理中";
        String newState = jFinishState.optString("stateName");
        // An empty operator id makes addLog skip the user lookup, leaving realName as "". The
        // reason becomes the description, so a blank reason falls back to the default text.
        addLog(barterOrderId, oldState, newState, "", reason);
        return MessageHelper.getMessage("0","修改成功");
    }


    /**
     * Only a cancelled order is refused. Repeat calls pass and rewrite the delivery timestamps and
     * modifier each time.
     */
    public static JSONObject updateToDelivered(String barterOrderId, String operatorId,String operatorUserName) throws Exception{
        JSONObject jBarterOrder = IsoneOrderEngine.afterService.getOrder(barterOrderId);
        if (jBarterOrder == null){
            return MessageHelper.getMessage("101","换货单不存在");
        }
        AfterSaleState approveState = BarterOrderValueUtil.getApproveState(jBarterOrder);
        if (approveState.equals(AfterSaleState.state_2)){
            return MessageHelper.getMessage("103","换货单为已取消状态，不允许修改");
        }
        // The states container is read through ReturnOrderValueUtil rather than
        // BarterOrderValueUtil.
        JSONObject jStates = ReturnOrderValueUtil.getStates(jBarterOrder);
        if (jStates==null){
            jStates = new JSONObject();
            jBarterOrder.put("states", jStates);
        }

        String curTime = String.valueOf(System.currentTimeMillis());
        JSONObject jDeliveryState = jStates.optJSONObject("deliveryState");
        if (jDeliveryState == null){
            jDeliveryState = new JSONObject();
            jStates.put("deliveryState", jDeliveryState);
        }
        jDeliveryState.put("state", AfterSaleState.Delivery_Y.name());
        jDeliveryState.put("stateName", AfterSaleState.Delivery_Y.getDesc());
        jDeliveryState.put("lastModifyUserId", operatorId);
        if (StringUtils.isNotBlank(operatorUserName)){
            jDeliveryState.put("lastModifyUserName", operatorUserName);
        }
        jDeliveryState.put("lastModifyTime", curTime);

        JSONObject  jLogInfo = new JSONObject();
        jLogInfo.put("lastModifyUserId", operatorId);
        jLogInfo.put("lastModifyTime", curTime);
        if (StringUtils.isNotBlank(operatorUserName)){
            jLogInfo.put("lastModifyUserName", operatorUserName);
        }
        // The nested entry is keyed by the Delivery_Y enum name and includes the user name only
        // when one is given.
        jDeliveryState.put(AfterSaleState.Delivery_Y.name(), jLogInfo);

        IsoneOrderEngine.afterService.updateOrder(barterOrderId, jBarterOrder);

        String oldState = "未出库";
        String newState = "已出库";
        addLog(barterOrderId, oldState, newState, operatorId, "");
        return MessageHelper.getMessage("0", "修改成功");
    }

    /**
     * Loads the original sales order named by the barter order's orderId, recomputes its choose
     * amounts through OrderRefInfoUtils and saves it under the operator's id.
     */
    private static void returnProductBeforeCancel(JSONObject jBarterOrder, String operatorId)  throws Exception {
        String orderId = jBarterOrder.optString("orderId");
        JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
        OrderRefInfoUtils.reCalcOrderChooseAmount(jOrder);
        IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, operatorId);
    }

    /**
     * For each item in the barter order, the helper adds the barter's exchangedAmount back to the
     * original item's chooseAmount, capped at amount. It subtracts the same count from the
     * original's exchangedAmount, floored at 0. Example: with amount 5, chooseAmount 2, original
     * exchanged 3 and barter exchanged 2, the result is choose 4 and exchanged 1. If the barter
     * exchanged 4 instead, choose becomes min(6,5)=5 and exchanged becomes max(-1,0)=0.
     */
    private static void returnProductAfterCertifyPass(JSONObject jBarterOrder, String operatorId) throws Exception{
        String orderId = jBarterOrder.optString("orderId");
        JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
        JSONObject jItems = OrderUtil.getOrderItems(jOrder);
        JSONObject jRefundItems = OrderUtil.getOrderItems(jBarterOrder);

        Iterator it  = jRefundItems.keys();
        while (it.hasNext()){
            String itemId = (String)it.next();
            if ( !jRefundItems.has(itemId) ){
                continue;
            }
            JSONObject jRefundItem = jRefundItems.getJSONObject(itemId);
            // getJSONObject throws when the original order lacks this item id. The method then
            // aborts before the save below, so none of the in-memory changes are stored.
            JSONObject jItem = jItems.getJSONObject(itemId);
            // optInt treats a missing count as 0. Example: an item with no chooseAmount key starts
            // from 0 before the barter's count is added.
            int amount = jItem.optInt("amount");
            int chooseAmount = jItem.optInt("chooseAmount");
            int hasExchangedAmount = jItem.optInt("exchangedAmount");
            int exchangedAmount = jRefundItem.optInt("exchangedAmount");
            chooseAmount = chooseAmount + exchangedAmount;
            hasExchangedAmount = hasExchangedAmount - exchangedAmount;
            if (chooseAmount > amount){
                chooseAmount = amount;
            }
            if ( hasExchangedAmount < 0){
                hasExchangedAmount = 0;
            }
            jItem.put("chooseAmount", chooseAmount);
            jItem.put("exchangedAmount", hasExchangedAmount);
        }
        // All item changes are saved in one update after the loop.
        IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, operatorId);
    }

    /**
     * Refused only when warehousing is already Warehousing_Y. The approval state is not checked,
     * so a cancelled order can still be marked as in storage. desc is passed on as the log
     * description.
     */
    public static JSONObject updateBarterOrderToInStorage(String barterOrderId,String operatorId,String operatorUserName,String desc) throws Exception{
        JSONObject jBarterOrder = IsoneOrderEngine.afterService.getOrder(barterOrderId);
        if (jBarterOrder == null){
            return MessageHelper.getMessage("101","换货单不存在");
        }
        AfterSaleState inStorageState = BarterOrderValueUtil.getWarehousingState(jBarterOrder);
        if(inStorageState.equals(AfterSaleState.Warehousing_Y)){
            return MessageHelper.getMessage("102","换货单为已入库状态，不允许重复操作");
        }
        JSONObject jStates = BarterOrderValueUtil.getStates(jBarterOrder);
        if(jStates == null){
            jStates = new JSONObject();
            jBarterOrder.put("states",jStates);
        }
        String curTime = String.valueOf(System.currentTimeMillis());
        // The warehousing block is reused when present, and its state, modifier and time are
        // overwritten below.
        JSONObject jWarehousingState = jStates.optJSONObject("warehousingState");
        if(jWarehousingState == null){
            jWarehousingState = new JSONObject();
            jStates.put("warehousingState",jWarehousingState);
        }
        jWarehousingState.put("state",AfterSaleState.Warehousing_Y.name());
        jWarehousingState.put("stateName",AfterSaleState.Warehousing_Y.getDesc());
        jWarehousingState.put("lastModifyUserId",operatorId);
        if(StringUtils.isNotBlank(operatorUserName)){
            jWarehousingState.put("lastModifyUserName",operatorUserName);
        }
        jWarehousingState.put("lastModifyTime",curTime);

        JSONObject jLogInfo = new JSONObject();
        jLogInfo.put("lastModifyUserId", operatorId);
        jLogInfo.put("lastModifyTime",curTime);
        if(StringUtils.isNotBlank(operatorUserName)){
            jLogInfo.put("lastModifyUserName",operatorUserName);
        }
        // The nested log entry is keyed by the Warehousing_Y enum name, like the approval and
        // delivery blocks.
        jWarehousingState.put(AfterSaleState.Warehousing_Y.name(),jLogInfo);
        //修改售后单到数据库
        IsoneOrderEngine.afterService.updateToInStorage(barterOrderId,jBarterOrder);

        String oldState = "未入库";
        String newState = "已入库";
        addLog(barterOrderId, oldState, newState,operatorId,desc);
        return MessageHelper.getMessage("0", "修改成功");
    }

    /**
     * Builds one log record per state change. The real name is looked up only when operatorId is
     * non-blank and the user exists; otherwise it stays "".
     */
    private static void addLog(String barterOrderId,String oldState, String newState, String operatorId,String description) throws Exception{
        //记录日志
        JSONObject jLog = new JSONObject();
        String realName = "";
        if(StringUtils.isNotBlank(operatorId)){
            JSONObject jUser = IsoneModulesEngine.userService.getUser(operatorId);
            if(jUser != null ){
                realName = UserUtil.getRealName(jUser);
            }
        }
        jLog.put("userId", operatorId);
        jLog.put("realName", realName);
        // The log takes its own timestamp, so it can differ by a few milliseconds from the curTime
        // stored in the state block.
        jLog.put("createTime", String.valueOf(System.currentTimeMillis()));
        // A blank description is replaced by the default text, so every record carries a
        // description.
        jLog.put("description", StringUtils.isBlank(description) ? "后台修改换货单状态" : description);
        jLog.put("oldState", oldState);
        jLog.put("newState", newState);
        // The record is filed under the barter order's id with log type OLT107, whichever state
        // changed.
        IsoneOrderEngine.orderLogService.addLog(barterOrderId, OrderLogType.OLT107, jLog);
    }
}
