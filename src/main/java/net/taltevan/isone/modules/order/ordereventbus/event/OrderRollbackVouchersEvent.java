/*
 * Unfreezes the delivery vouchers an order froze at payment when the order is rolled back, as one
 * event-bus handler. onEvent reads the order and operator details from the context map. It stops
 * early unless the configured condition matches and the order is flagged as holding frozen
 * vouchers. It then collects voucher ids from the payment records and unfreezes them through the
 * remote mall handler or the local ticket service, chosen by a merchant system switch. The outcome
 * goes to the order log, and later errors are never rethrown, so the bus gets 1 back.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.deliveryticket.httputils.HttpMallHandler;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.order.DelVouchersOrderAddHelper;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * condition is the rule expression tested against the order; useVouchersDes is the description
 * sent with the unfreeze request.
 */
public class OrderRollbackVouchersEvent implements EventHandler {
    private String eventName;
    private String condition;
    private String useVouchersDes=  "取消订单解冻已冻结的提货券";

    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {
        String orderId = (String) ctx.get("order_id");
        String userId = (String) ctx.get("order_update_userId");
        String realName = (String) ctx.get("order_update_userName");
        String time = (String) ctx.get("order_update_time");
        String ip = (String) ctx.get("order_update_ip");

        Object jObject = ctx.get("order_object");

        // A missing order object is the only case that throws; failures after this point are
        // caught and logged.
        if (jObject == null) {
            throw new Exception("订单对象为空。");
        }


        JSONObject jOrder = (JSONObject) jObject;

        if (!OrderRuleHelper.isMatch(jOrder, condition)) return 1;

        //判断订单是否使用提货券
        if (!DelVouchersOrderAddHelper.checkOrderFreezeVouchers(jOrder)){
        	return 	1;
        }

        boolean success = Boolean.FALSE;
        String errMsg = null;
        
        // Each matching payment record adds one entry to both lists, so ids and numbers always
        // have the same size.
        List<String> voucherIds = new Vector<String>(); 
        List<String> voucherNumbs = new Vector<String>(); 
        
        try{
        	JSONArray jPayRecArray = OrderUtil.getPayRecArrayInfo(jOrder);
        	JSONObject jPayRec = null;
        	String payInterfaceId = null;
        	int length = jPayRecArray.length();
        	for(int i=0; i<length; i++){
        		jPayRec = jPayRecArray.optJSONObject(i);
        		payInterfaceId = jPayRec.optString("payInterfaceId");
        		// Only payment records with this interface id carry voucher data; other payment
        		// methods are skipped.
        		if(payInterfaceId.equals("payi_9")){
        			voucherNumbs.add(jPayRec.optString("vouchersNumb"));
        			voucherIds.add(jPayRec.optString("vouchersId"));
        		}
        	}
        	// With no voucher payment records nothing is unfrozen, and because voucherNumbs is
        	// then empty too, the finally block writes no log.
        	if(voucherIds.size()>0){
        		JSONObject jResult = null;
                // Both routes get the same id list, operator and description, and both results are
                // read the same way.
                if (MerchantSysArgumentUtil.isEnableTicketInsulate()){
                    jResult = HttpMallHandler.unFreezeDeliveryTicket(voucherIds, userId, useVouchersDes);
                }else {
                    jResult = IsoneModulesEngine.deliveryTicketService.unFreezeDeliveryTicket(voucherIds, userId, useVouchersDes);
                }
        		String result = jResult.optString("status");
        		// Only status "0" counts as success; only then is the frozen-voucher flag cleared
        		// on the order object, so a failed call leaves it set.
        		if(result.equals("0")){
        			DelVouchersOrderAddHelper.setOrderFreezeVouchers( jOrder, Boolean.FALSE);
        			success = Boolean.TRUE;
        		}else{
        			errMsg = "解冻提货券失败。";
        		}
        	}
        }catch (Exception ex) {
            ex.printStackTrace();
            errMsg = ExceptionUtil.getStackMsg(ex);
        } finally {
        	JSONObject jUpdateLog;
            // Example: voucher numbers A1 and A2 give a newValue ending in "[A1, A2]"; on failure
            // the errMsg reason follows a BR tag and the failure log type is used.
            if (voucherNumbs != null && voucherNumbs.size() > 0) {
                jUpdateLog = new JSONObject();
                jUpdateLog.put("ip", ip);
                jUpdateLog.put("userId", userId);
                jUpdateLog.put("realName", realName);
                jUpdateLog.put("updateMid", "head_merchant");
                jUpdateLog.put("updateMerName", "系统平台");
                jUpdateLog.put("time", time);
                jUpdateLog.put("description", "取消提货券订单，系统解冻使用的提货券。");
                jUpdateLog.put("oldValue","");
                if(success){
                	StringBuffer sb = new StringBuffer();
                    sb.append("订单解冻提货券支付成功,券号为：");
                    sb.append(voucherNumbs.toString());
                    jUpdateLog.put("newValue", sb.toString());

                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT117, jUpdateLog);
                }else{
	                StringBuffer sb = new StringBuffer();
	                sb.append("订单解冻提货券支付失败,券号为：");
	                sb.append(voucherNumbs.toString());
	                sb.append("<BR/> 失败原因为：");
	                sb.append(errMsg);
	                jUpdateLog.put("newValue", sb.toString());
	
	                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);  
                }
            }
        }

		return 1;
    }

    @Override
    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

	public String getUseVouchersDes() {
		return useVouchersDes;
	}

	public void setUseVouchersDes(String useVouchersDes) {
		this.useVouchersDes = useVouchersDes;
	}
}
