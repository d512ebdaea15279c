/*
 * Sends a confirm-delivery or refund request for an order to a payment gateway and turns the
 * gateway's reply into a status message for the caller. confirmPay loads the order, takes the
 * merchant credentials and gateway URL from checkParameter, posts a form-style body with
 * ServerPost.post, parses the key=value reply into the pay-result object, builds an action log
 * entry and saves the order. Failures come back as message strings rather than exceptions. The
 * exception is anything other than a JSONException, which escapes to the caller. No state is kept
 * between calls.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import com.asiapay.util.ServerPost;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.user.UserUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AsiapayUtil {
    /**
     * These values are sent unchanged as the actionType field and compared with equals in
     * confirmPay to choose the log wording. Any other actionType is still posted, but it gets no
     * description text and no old or new values.
     */
    public static final String ACTION_TYPE_CONFIRM_ORDER = "ConfirmOrder";
    public static final String ACTION_TYPE_REQUEST_REFUND = "RequestRefund";

    public static void updateOrderStateAndAddLog(String userId, String orderId, String toStateType, String toState, String logType, String logDescription) throws Exception{
    }

    /*actionType=ConfirmOrder_确认送货 RequestRefund_申请退款*/
    public static String confirmPay(String orderId, String userId,String actionType,String note) throws Exception{
        // ms is the returned message. After a successful confirm with no errMsg in the reply it
        // stays empty.
        String ms="";
        // refundAmount stays "0" unless the reply carries a non-blank amt. Only a value other than
        // "0" adds the amount suffix to a refund message.
        String refundAmount = "0";
        try {
            JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
            if(jOrder!=null){
                JSONObject jPayResult=null ;
                // The gateway call and everything after it run only when a pay-result object is
                // present. Otherwise the caller gets the failed-to-get-payment-info message.
                if(jPayResult!=null){
                    String payRef = jPayResult.optString("tranSerialNo");
                    // With a blank note, including the null passed by the three-argument overload,
                    // the recorded payAmount is used. In that case note is the amount sent to the
                    // gateway.
                    if(StringUtils.isBlank(note)){
                        note = jPayResult.optString("payAmount");
                    }
                    // checkParameter ignores these empty arguments and reads all four values from
                    // configuration. A non-blank msg[0] is a configuration error and is returned
                    // as-is.
                    String []msg = checkParameter("","","","");
                    if(StringUtils.isNotBlank(msg[0])){
                        return msg[0];
                    }
                    // The body is the credential prefix from msg[1] followed by actionType, payRef
                    // and amount. For example, the prefix, then
                    // &actionType=RequestRefund&payRef=123&amount=10.00.
                    StringBuffer postData = new StringBuffer();
                    postData.append(msg[1]);
                    postData.append("&actionType=");
                    postData.append(actionType);
                    postData.append("&payRef=");
                    postData.append(payRef);
                    postData.append("&amount=");
                    postData.append(note);
                    // msg[2] is the configured postUrl, trimmed here. A null reply skips parsing,
                    // logging and the order save, leaving ms empty.
                    String strResult= ServerPost.post(postData.toString(),msg[2].trim());
                    System.out.println("------------------------strResult："+strResult);
                    if(strResult!=null){
                        // Pairs without an '=' or with a blank value are ignored. Because
                        // split("=") cuts at every '=', a pair like errMsg=a=b keeps only "a".
                        String[] params = strResult.split("&");
                        for(int i=0;params!=null&&i<params.length;i++){
                            System.out.println("=="+"："+params[i].toString());
                            String []param = params[i].split("=");
                            if(param!=null&&param.length>1){
                                if ("resultCode".equals(param[0]) && StringUtils.isNotBlank(param[1])) {
                                    jPayResult.put("resultCode",param[1]);
                                }else if ("orderStatus".equals(param[0]) && StringUtils.isNotBlank(param[1])) {
                                    jPayResult.put("orderStatus",param[1]);
                                }else if ("amt".equals(param[0]) && StringUtils.isNotBlank(param[1])) {
                                    jPayResult.put("amt",param[1]);
                                    refundAmount = param[1];
                                }else if ("payRef".equals(param[0]) && StringUtils.isNotBlank(param[1])) {
                                    jPayResult.put("payRef",param[1]);
                                }else if ("errMsg".equals(param[0]) && StringUtils.isNotBlank(param[1])) {
                                    jPayResult.put("errMsg",param[1].trim());
                                    // ms takes the untrimmed errMsg, which is what the caller sees
                                    // when the action fails.
                                    ms=param[1];
                                }
                            }
                        }
                        //记录客户操作日志
                        JSONObject jActionTypeLog = new JSONObject();
                        jActionTypeLog.put("ip", "系统IP");
                        jActionTypeLog.put("userId", userId);
                        jActionTypeLog.put("time", String.valueOf(System.currentTimeMillis()));
                        JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);
                        String realName = UserUtil.getRealName(jUser);//得到客户名字
                        jActionTypeLog.put("realName", realName);
                        StringBuffer desc = new StringBuffer();

                        // Only "0" counts as success. A missing resultCode gives an empty string
                        // and falls into the failure text.
                        String resultCode=jPayResult.optString("resultCode");
                        if(ACTION_TYPE_CONFIRM_ORDER.equals(actionType)){
                            if("0".equals(resultCode)){
                                desc.append("确认收货成功！").append("状态为：").append(jPayResult.optString("orderStatus"));
                            }else{
                                desc.append("确认收货失败！").append("错误信息为：").append(jPayResult.optString("errMsg"));
                                desc.append("请与管理员联系");
                            }
                            jActionTypeLog.put("oldValue", "未确认");
                            jActionTypeLog.put("newValue", "已确认");
                        }else if(ACTION_TYPE_REQUEST_REFUND.equals(actionType)){
                            if("0".equals(resultCode)){
                                // A refund success marks the message with the _Success suffix. For
                                // example, no errMsg, amt=10.00 and note 10.00 give
                                // "_Success，退款金额为10.00".
                                ms=ms+"_Success";
                                desc.append("退款成功！").append("退款金额为：").append(note);
                                desc.append("，状态为：").append(jPayResult.optString("orderStatus"));
                            }else{
                                desc.append("退款失败！").append("错误信息为：").append(jPayResult.optString("errMsg"));
                                desc.append("请与管理员联系");
                            }
                            jActionTypeLog.put("oldValue", "未退款");
                            jActionTypeLog.put("newValue", "已发送退款命令");
                            // The check uses the amt returned by the gateway, but the text appends
                            // note, the amount requested. The suffix is added after a failed
                            // refund too, if amt came back non-zero.
                            if(!"0".equals(refundAmount)){
                                ms = ms +"，退款金额为"+note;
                            }
                        }
                        jActionTypeLog.put("description", desc.toString());
                        // The order is saved whenever a reply was received, whatever its
                        // resultCode.
                        IsoneOrderEngine.orderService.updateOrder(orderId,jOrder ,userId);//存订单表
                        if(ACTION_TYPE_REQUEST_REFUND.equals(actionType)){
                            String description = "后台修改订单状态，此订单申请了退款！";
                        }
                    }
                }else{
                    ms = "获得支付信息失败，请与管理员联系";
                }
            }else{
                ms = "订单不存在，请与管理员联系";
            }
        }catch (JSONException e){
            ms = "确认收货处理出错，请与管理员联系";
            e.printStackTrace();
            System.out.println(ms);
        }
        return ms;
    }
    /**
     * Passes a null note, so confirmPay sends the recorded payAmount as the amount.
     */
    public static String confirmPay(String orderId, String userId,String actionType) throws Exception{
        return confirmPay(orderId, userId, actionType, null);
    }

    /**
     * Returns a three-slot array: [0] is an error message, or null when all keys are present; [1]
     * is the merchantId, loginId and password prefix; [2] is the gateway URL. On error only [0] is
     * set, so callers must check it before using [1] or [2]. The arguments are overwritten from
     * configuration before use.
     */
    private static String[] checkParameter(String merchantId,String loginId,String password,String postUrl){
        String ms="";
        String[] msg=new String[3];
        try {//"head_merchant" "c_9961" 获取的是商家的系统配置参数表
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getSystemParameterMap("head_merchant","c_9961");
            // An empty map and each missing key return early. merchantId, loginId and password
            // share one message, and a missing postUrl has its own.
            if(hm.size()>0){
                if(hm.containsKey("merchantId")){
                    merchantId = (String) hm.get("merchantId");
                }else{
                    ms = "相应参数没配置，请与管理员联系";
                    msg[0]=ms;
                    return msg;
                }
                if(hm.containsKey("loginId")){
                    loginId = (String) hm.get("loginId");
                }else{
                    ms = "相应参数没配置，请与管理员联系";
                    msg[0]=ms;
                    return msg;
                }
                if(hm.containsKey("password")){
                    password = (String) hm.get("password");
                }else{
                    ms = "相应参数没配置，请与管理员联系";
                    msg[0]=ms;
                    return msg;
                }
                if(hm.containsKey("postUrl")){
                    postUrl = (String) hm.get("postUrl");
                }else{
                    ms = "网关url没有配置，请与管理员联系";
                    msg[0]=ms;
                    return msg;
                }
            }else{
                ms = "请求参数没配置，请与管理员联系";
                msg[0]=ms;
                return msg;
            }
        }catch (Exception e){
            e.printStackTrace();
            ms = "获取商家参数错误，请与管理员联系";
            msg[0]=ms;
            return msg;
        }

        StringBuffer postData = new StringBuffer();
        postData.append("merchantId=");
        postData.append(merchantId);
        postData.append("&loginId=");
        postData.append(loginId);
        postData.append("&password=");
        postData.append(password);
        msg[1]=postData.toString();
        msg[2]=postUrl;
        return msg;
    }
}
