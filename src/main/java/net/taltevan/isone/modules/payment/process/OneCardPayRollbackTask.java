/*
 * A scheduled job that sends a one-card rollback call for one order's pay record and records the
 * outcome in the order log. init and getParams turn orderId and payRecId into a JSON string and
 * back, which lets the job runner store and restore the task. exec stops early when the order is
 * gone or the pay record is already paid. Otherwise it sends the call and reads the returned code:
 * 0 or -1 resubmit the same task one hour later while the stored resend count is at most 3, and
 * any other code is logged as a successful rollback.
 */
package net.taltevan.isone.modules.payment.process;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.payment.RealPayRecordUtil;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.thirdinterface.oneCardPay.OneCardPayUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 一卡通支付——红冲
 */
public class OneCardPayRollbackTask implements ITask {

    /**
     * Both fields are set by init or the setters before exec runs and are the only state the task
     * needs.
     */
    String orderId;
    String payRecId;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getPayRecId() {
        return payRecId;
    }

    public void setPayRecId(String payRecId) {
        this.payRecId = payRecId;
    }

    /**
     * Missing keys become empty strings through optString rather than failing.
     */
    public void init(String params) throws Exception {
        JSONObject jParams = new JSONObject(params);
        this.setOrderId(jParams.optString("orderId"));
        this.setPayRecId(jParams.optString("payRecId"));
    }

    /**
     * The keys written here are the same ones init reads, so a restored task gets the same order
     * and pay record.
     */
    public String getParams() throws Exception {
        JSONObject jParams = new JSONObject();

        jParams.put("orderId", this.getOrderId());
        jParams.put("payRecId", this.getPayRecId());

        return jParams.toString();
    }

    @Override
    public void exec() throws Exception {
        OneCardPayRollbackTask task = this;
        String orderId = task.getOrderId();
        String payRecId = task.getPayRecId();
        JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
        // A deleted or missing order ends the task without a call and without rescheduling.
        if(jOrder == null){
            return;
        }
        // A real pay record is checked against its own stored pay state, while any other id is
        // looked up inside the order's pay records.
        if(RealPayRecordUtil.isRealPayRec(payRecId)) {
            RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(payRecId);
            String payState = rpr != null ? rpr.getPayState() : null;
            if(StringUtils.equals(payState, "paid")){
                //已支付成功
                return;
            }
        }else{
            JSONObject jPayInfo = OrderUtil.getPayRecsInfo(jOrder);
            JSONObject jPayRec = jPayInfo.optJSONObject(payRecId);
            if(jPayRec != null){
                String state = jPayRec.optString("state");
                String payInterfaceId = jPayRec.optString("payInterfaceId");
                // A record counts as paid only when its state is "1" and it used one of the two
                // one-card interfaces; in that case no rollback is sent.
                if(StringUtils.equals("1",state)
                        && (StringUtils.equals("payi_125",payInterfaceId) || StringUtils.equals("payi_125_1",payInterfaceId))){
                    //已支付成功
                    return;
                }
            }
        }
        // The returned code picks the branch: 0 retries quietly, -1 logs a failure and retries,
        // and anything else logs success.
        JSONObject jResult = OneCardPayUtil.sendCall(payRecId);
        int code = jResult.optInt("code");
        if(code == 0){
            //1小时后重新执行
            int count = OneCardPayUtil.getReSendCount(this.getPayRecId());
            // The count is read before it is increased, so resubmission continues until
            // getReSendCount returns more than 3; the task is then not rescheduled.
            if(count <= 3){
                // 1000*60*60 is 3,600,000 ms, so the retry runs one hour after now.
                IsoneJobsEngine.taskRunner.submit(task, System.currentTimeMillis()+1000*60*60);
                OneCardPayUtil.setSendCount(this.getPayRecId());
            }
        }else{
            String message = jResult.optString("message");
            String userId = OrderUtil.getBuyerId(jOrder);
            String realName = OrderUtil.getBuyerName(jOrder);
            JSONObject jOrderLog = new JSONObject();
            jOrderLog.put("ip", "127.0.0.1");
            jOrderLog.put("userId", userId);
            jOrderLog.put("realName", realName);
            jOrderLog.put("updateMid", "head_merchant");
            jOrderLog.put("updateMerName", "系统平台");
            jOrderLog.put("time", DateUtil.getLongDate(System.currentTimeMillis()));
            jOrderLog.put("description", "一卡通支付订单未支付时进行红冲。");
            jOrderLog.put("oldValue", "");
            // Both log entries share the fields set above and differ only in newValue and the log
            // type, "OLT120" for failure and "OLT117" for success.
            if(code == -1){
                //失败
                jOrderLog.put("newValue", "订单红冲失败!原因为："+message);
                IsoneOrderEngine.orderLogService.addLog(orderId,OrderLogType.OLT120, jOrderLog);
                //1小时后重新执行
                int count = OneCardPayUtil.getReSendCount(this.getPayRecId());
                if(count <= 3){
                    IsoneJobsEngine.taskRunner.submit(task, System.currentTimeMillis()+1000*60*60);
                    OneCardPayUtil.setSendCount(this.getPayRecId());
                }
            }else{
                //成功
                jOrderLog.put("newValue", "下订单红冲成功!");
                // A success is logged without rescheduling, which ends the task.
                IsoneOrderEngine.orderLogService.addLog(orderId,OrderLogType.OLT117, jOrderLog);
            }
        }
    }
}
