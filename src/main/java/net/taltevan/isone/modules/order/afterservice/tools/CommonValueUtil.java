/*
 * Reads fields of an after-sale or return order held as a JSON object, giving back an empty
 * string, zero, null or a default enum state instead of failing when the order or a nested object
 * is missing. Each state reader goes through getStates to the "states" object, picks one named
 * sub-object and reads its "state" string, and the matching enum variant turns that string into an
 * AfterSaleState by constant name. The duty and reason readers go through getOrderInfo to
 * "orderInfo" and return either the name or the value of a sub-object. The time readers return
 * longs that the format variants pass to DateUtil only when positive.
 */
package net.taltevan.isone.modules.order.afterservice.tools;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.order.afterservice.bean.AfterSaleState;
import net.taltevan.isone.modules.user.UserUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class CommonValueUtil {

    /**
     * A null order counts as deleted, so callers that skip deleted orders also skip missing ones,
     * while a missing or non-boolean flag reads as false.
     */
    public static boolean isDeleted(JSONObject jAfterSaleOrder) throws Exception{
        if(jAfterSaleOrder == null){
            return true;
        }
        return jAfterSaleOrder.optBoolean("isDeleted");
    }

    //审批
    public static String getApproveStateValue(JSONObject jAfterSaleOrder) throws Exception{
        JSONObject jStates = getStates(jAfterSaleOrder);
        if(jStates != null){
            JSONObject jState = jStates.optJSONObject("approveState");
            if(jState != null){
                return jState.optString("state");
            }
        }
        return "";
    }

    /**
     * A blank or missing state falls back to state_0, but a non-blank string must exactly match a
     * constant name, or valueOf throws IllegalArgumentException.
     */
    public static AfterSaleState getApproveState(JSONObject jAfterSaleOrder) throws Exception{
        String state = getApproveStateValue(jAfterSaleOrder);
        if(StringUtils.isNotBlank(state)){
            return AfterSaleState.valueOf(state);
        }
        return AfterSaleState.state_0;
    }

    //流程
    public static String getFinishStateValue(JSONObject jAfterSaleOrder) throws Exception{
        JSONObject jStates = getStates(jAfterSaleOrder);
        if(jStates != null){
            JSONObject jState = jStates.optJSONObject("finishState");
            if(jState != null){
                return jState.optString("state");
            }
        }
        return "";
    }

    /**
     * Unlike the approval state, the default here is Process, so an order with no recorded finish
     * state is treated as still in progress.
     */
    public static AfterSaleState getFinishState(JSONObject jAfterSaleOrder) throws Exception{
        String state = getFinishStateValue(jAfterSaleOrder);
        if(StringUtils.isNotBlank(state)){
            return AfterSaleState.valueOf(state);
        }
        return AfterSaleState.Process;
    }


    //ERP回传状态
    public static String getErpApproveStateValue(JSONObject jAfterSaleOrder) throws Exception{
        JSONObject jStates = getStates(jAfterSaleOrder);
        if(jStates != null){
            JSONObject jState = jStates.optJSONObject("erpApproveState");
            if(jState != null){
                return jState.optString("state");
            }
        }
        return "";
    }

    /**
     * A missing ERP state defaults to ERP_state_0, and an unknown non-blank name makes valueOf
     * throw.
     */
    public static AfterSaleState getErpApproveState(JSONObject jAfterSaleOrder) throws Exception{
        String state = getErpApproveStateValue(jAfterSaleOrder);
        if(StringUtils.isNotBlank(state)){
            return AfterSaleState.valueOf(state);
        }
        return AfterSaleState.ERP_state_0;
    }


    /**
     * Gives null both for a null order and for a missing or non-object "orderInfo", and getDuty
     * and getReason rely on that null check.
     */
    public static JSONObject getOrderInfo(JSONObject jAfterSaleOrder) throws Exception{
        if(jAfterSaleOrder != null){
            return jAfterSaleOrder.optJSONObject("orderInfo");
        }
        return null;
    }

    /**
     * Gives null for a null order or a missing or non-object "states", which every state reader
     * treats as "no state recorded".
     */
    public static JSONObject getStates(JSONObject jAfterSaleOrder) throws Exception{
        if(jAfterSaleOrder != null){
            return jAfterSaleOrder.optJSONObject("states");
        }
        return null;
    }


    /**
     * The flag picks the field: true reads the duty's "name", false its "value", and either comes
     * back empty when duty or order info is absent.
     */
    public static String getDuty(JSONObject jAfterSaleOrder,boolean name) throws Exception{
        JSONObject jOrderInfo = getOrderInfo(jAfterSaleOrder);
        if(jOrderInfo != null){
            JSONObject jState = jOrderInfo.optJSONObject("duty");
            if(jState != null){
                if(name){
                    return jState.optString("name");
                }
                else{
                    return jState.optString("value");
                }
            }
        }
        return "";
    }

    /**
     * Same lookup as getDuty, but on the "reason" sub-object of the order info.
     */
    public static String getReason(JSONObject jAfterSaleOrder,boolean name) throws Exception{
        JSONObject jOrderInfo = getOrderInfo(jAfterSaleOrder);
        if(jOrderInfo != null){
            JSONObject jState = jOrderInfo.optJSONObject("reason");
            if(jState != null){
                if(name){
                    return jState.optString("name");
                }
                else{
                    return jState.optString("value");
                }
            }
        }
        return  "";
    }

    public static long getCreateTime(JSONObject jAfterSaleOrder) throws Exception{
        if(jAfterSaleOrder != null){
            return jAfterSaleOrder.optLong("createTime");
        }
        return 0l;
    }

    /**
     * Zero or negative times, which include a null order or a missing field, give an empty string
     * instead of a formatted date.
     */
    public static String getFormatCreateTime(JSONObject jAfterSaleOrder) throws Exception{
        long createTime = getCreateTime(jAfterSaleOrder);
        if(createTime > 0){
            return DateUtil.getLongDate(createTime);
        }
        return "";
    }

    public static String getMerchantId(JSONObject jAfterSaleOrder) throws Exception{
        if(jAfterSaleOrder != null){
            return jAfterSaleOrder.optString("merchantId");
        }
        return "";
    }

    public static String getId(JSONObject jAfterSaleOrder) throws Exception{
        if(jAfterSaleOrder != null){
            return jAfterSaleOrder.optString("id");
        }
        return "";
    }

    public static String getOrderId(JSONObject jAfterSaleOrder) throws Exception{
        if(jAfterSaleOrder != null){
            return jAfterSaleOrder.optString("orderId");
        }
        return "";
    }

    public static String getOrderAliasCode(JSONObject jAfterSaleOrder) throws Exception{
        if(jAfterSaleOrder != null){
            return jAfterSaleOrder.optString("orderAliasCode");
        }
        return "";
    }


    public static String getOrderType(JSONObject jAfterSaleOrder) throws Exception{
        if(jAfterSaleOrder != null){
            return jAfterSaleOrder.optString("orderType");
        }
        return "";
    }

    public static String getCreateUserId(JSONObject jAfterSaleOrder) throws Exception{
        if(jAfterSaleOrder != null){
            return jAfterSaleOrder.optString("createUserId");
        }
        return "";
    }

    /**
     * The stored name wins when it is not blank; otherwise the creator id is looked up through the
     * member service and the user's real name is returned, so a blank name costs a service call on
     * every read.
     */
    public static String getCreateUserName(JSONObject jAfterSaleOrder) throws Exception{
        if(jAfterSaleOrder != null){
            String createUserName = jAfterSaleOrder.optString("createUserName");
            if(StringUtils.isNotBlank(createUserName)){
                return createUserName;
            }
            String createUserId = getCreateUserId(jAfterSaleOrder);
            if(StringUtils.isNotBlank(createUserId)){
                // A null user from the lookup falls through to the empty string.
                JSONObject jUser = IsoneModulesEngine.memberService.getUser(createUserId,false);
                if(jUser != null){
                    return UserUtil.getRealName(jUser);
                }
            }
        }
        return "";
    }

    /**
     * The field is stored under "afterSource", not "source".
     */
    public static String getSource(JSONObject jAfterSaleOrder) throws Exception{
            if(jAfterSaleOrder != null){
                return jAfterSaleOrder.optString("afterSource");
            }
            return "";
    }

    public static String getRemark(JSONObject jAfterSaleOrder) throws Exception{
        if(jAfterSaleOrder != null){
            return jAfterSaleOrder.optString("remark");
        }
        return "";
    }


    public static String getCusRemark(JSONObject jAfterSaleOrder) throws Exception{
        if(jAfterSaleOrder != null){
            return jAfterSaleOrder.optString("cusRemark");
        }
        return "";
    }

    //入库状态
    public static String getWarehousingStateValue(JSONObject jReturnOrder) throws Exception{
        JSONObject jStates = getStates(jReturnOrder);
        if(jStates != null){
            JSONObject jState = jStates.optJSONObject("warehousingState");
            if(jState != null){
                return jState.optString("state");
            }
        }
        return "";
    }

    public static AfterSaleState getWarehousingState(JSONObject jReturnOrder) throws Exception{
        String state = getWarehousingStateValue(jReturnOrder);
        if(StringUtils.isNotBlank(state)){
            return AfterSaleState.valueOf(state);
        }
        // A return order with no recorded warehousing state is reported as Warehousing_N.
        return AfterSaleState.Warehousing_N;
    }

    /**
     * Gives the state's "lastModifyTime" only while the state is Warehousing_Y: a state of
     * Warehousing_N gives 0 even if a time is stored. A missing "state" reads as an empty string,
     * so equals is false and no exception is thrown.
     */
    public static long getWarehousingTime(JSONObject jReturnOrder) throws Exception{
        JSONObject jStates = getStates(jReturnOrder);
        if(jStates != null){
            JSONObject jState = jStates.optJSONObject("warehousingState");
            if(jState != null ){
                String invalue = jState.optString("state");
                if(invalue.equals(AfterSaleState.Warehousing_Y.name())){
                    return jState.optLong("lastModifyTime");
                }
            }
        }
        return 0l;
    }

    /**
     * As with the create time, a zero result, meaning not yet warehoused or no data, formats to an
     * empty string.
     */
    public static String getFormatWarehousingTime(JSONObject jReturnOrder) throws Exception{
        long createTime = getWarehousingTime(jReturnOrder);
        if(createTime > 0){
            return DateUtil.getLongDate(createTime);
        }
        return "";
    }


}
