/*
 * Polls the WeChat refund query endpoint for one refund and reschedules itself until that refund
 * reaches a final state. addTaskQueue checks the JSON params and asks RefundQueryHelper for the
 * attempt count and the next run time. It then submits a fresh task to the job runner and
 * increments the counter. exec signs and posts an XML query, checks the return code, the result
 * code and the signature, and then scans the numbered refund entries for the one whose refund_id
 * was requested. A gateway failure, a PROCESSING entry, a non-zero update status or an exception
 * sends the same params string back through addTaskQueue, so that string is the only state carried
 * between attempts.
 */
package net.taltevan.isone.modules.payment.tradequerytask;

import java.util.Map;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.orderrefund.RefundUtil;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.weixinpayutil.util.WXUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.wxnativepayutil.WxNativePayHelper;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.wxnativepayutil.WxNativePayHttpClient;
import net.taltevan.isone.modules.payment.tradequerytask.utils.RefundQueryHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class WeiXinJsPayRefundQueryTask implements ITask {

    /**
     * Raw JSON string set by init; it is passed unchanged to addTaskQueue when the query has to be
     * retried.
     */
    private String params;

    @Override
    public void init(String params) throws Exception {
        this.params = params;
    }

    @Override
    public String getParams() throws Exception {
        return params;
    }

    /**
     * Does nothing when params is blank or lacks payInterfaceId or payRecId; a missing refundRecId
     * becomes "" through optString and is still used as a key.
     */
    public static void addTaskQueue(String params) throws Exception{
        if (StringUtils.isBlank(params)) {
            return ;
        }

        JSONObject jParams = new JSONObject(params);
        String payInterfaceId = jParams.optString("payInterfaceId");
        String payRecId = jParams.optString("payRecId");

        if (StringUtils.isBlank(payInterfaceId) || StringUtils.isBlank(payRecId)) {
            return;
        }

        WeiXinJsPayRefundQueryTask task = new WeiXinJsPayRefundQueryTask();

        String refundRecId = jParams.optString("refundRecId");
        int times = RefundQueryHelper.getQueryTimes(payInterfaceId, payRecId, refundRecId);
        long when = RefundQueryHelper.getExecTime(times);

        // A time of -1 from getExecTime means no run is scheduled, and the query counter is left
        // unchanged.
        if (when != -1L) {
            task.init(params);

            IsoneJobsEngine.taskRunner.submit(task, when);

            // Incremented only after a successful submit, so the next call to getQueryTimes sees
            // one more scheduled attempt and getExecTime can derive a later run time from it.
            RefundQueryHelper.updateQueryTimes(payInterfaceId, payRecId, refundRecId, 1);
        }
    }

    @Override
    public void exec() throws Exception {
        if (StringUtils.isBlank(params)) {
            return ;
        }

        StringBuffer bufferLogs = new StringBuffer();

        // Declared outside the try so the finally block can file the log; if parsing fails before
        // the assignment below, the log is filed under "".
        String refundRecId = "";

        try {
            JSONObject jParam = new JSONObject(params);

            long currTime = System.currentTimeMillis();

            bufferLogs.append(DateUtil.getLongDate(currTime)).append("【^-^】微信H5退款查询开始" + "\n");

            // A second parse so that masking partnerKey for the log leaves the real key in jParam
            // for signing and validation.
            JSONObject jLogParam = new JSONObject(params);
            if (jLogParam.has("partnerKey")) {
                jLogParam.put("partnerKey", "******");
            }
            bufferLogs.append("【^-^】所需参数为:").append(jLogParam.toString() + "\n");

            String partner = jParam.optString("partner");
            String partnerKey = jParam.optString("partnerKey");
            String appId = jParam.optString("appId");
            String refundDocId = jParam.optString("refundDocId");
            String refund_id = jParam.optString("refund_id");
            String wxRefundQueryUrl = jParam.optString("wxRefundQueryUrl");
            String character = jParam.optString("character");

            refundRecId = jParam.optString("refundRecId");

            // The refund document is used only to log the order alias; a null result just skips
            // that log line.
            JSONObject jRefundDoc = IsoneModulesEngine.refundService.getRefund(refundDocId);

            if (jRefundDoc != null) {
                bufferLogs.append("【^-^】退款订单号为:").append(RefundUtil.getOrderAliasCode(jRefundDoc) + "\n");
            }

            WxNativePayHelper nativePayHelper = new WxNativePayHelper();

            nativePayHelper.setAppKey(partnerKey);
            nativePayHelper.setParameter("appid", appId);
            nativePayHelper.setParameter("mch_id", partner);    //商户号
            nativePayHelper.setParameter("nonce_str", WXUtil.getNonceStr());//随机字符串
            nativePayHelper.setParameter("refund_id", refund_id);//退款单号
            // Only refund_id carries a value, so the lookup identifies the refund by refund_id
            // alone.
            nativePayHelper.setParameter("transaction_id", "");          //微信订单号
            nativePayHelper.setParameter("out_trade_no", "");              //商城订单号
            nativePayHelper.setParameter("out_refund_no", "");      //商城退款单号

            //生成签名
            nativePayHelper.createSign();

            //xml格式的参数信息
            String paramXml = nativePayHelper.parametersToXml();

            bufferLogs.append("【^-^】提交的报文为:" + paramXml + "\n");

            // A null map is treated as a gateway failure and is the only response case below that
            // retries.
            Map resultMap = WxNativePayHttpClient.callHttpPost(wxRefundQueryUrl, paramXml);

            // A gateway failure requeues the query. Communication or business failures and failed
            // signature checks return without requeueing, so polling stops for this refund.
            if (resultMap == null) {
                bufferLogs.append("【^-^】请求退款接口网关失败" + "\n");
                addTaskQueue(params);
                return ;
            }

            String return_code = (String)resultMap.get("return_code");

            if (!StringUtils.equals(return_code, "SUCCESS")) {
                String return_msg = (String)resultMap.get("return_msg");

                bufferLogs.append("【^-^】退款查询通信出错," + "返回状态码为:" + return_code + " 原因为:" + return_msg + "\n");

                return;
            }

            String result_code = (String)resultMap.get("result_code");

            if (!StringUtils.equals("SUCCESS", result_code)) {
                String err_code = (String)resultMap.get("err_code");
                String err_code_des = (String)resultMap.get("err_code_des");

                bufferLogs.append("【^-^】退款查询返回业务结果失败,错误代码为:" + err_code + " 错误信息为:" + err_code_des + "\n");

                return;
            }

            // Runs after both code checks, so error responses are logged without signature
            // validation.
            boolean isCheck = WXUtil.validate(resultMap, partnerKey, character);

            if (!isCheck) {
                bufferLogs.append("【^-^】返回数据校验不通过" + "\n");
                return ;
            }

            String transaction_id = (String)resultMap.get("transaction_id");
            String refund_count = (String)resultMap.get("refund_count");

            bufferLogs.append("【^-^】退款笔数为:" + refund_count + "\n");

            // A missing or non-numeric refund_count throws here, which reaches the catch block and
            // requeues the query.
            int refundCount = Integer.parseInt(refund_count);

            // Entries are suffixed from 0 to refund_count minus 1; for example, a refund_count of
            // "2" reads refund_status_0 and refund_status_1.
            for (int i = 0; i < refundCount; i++) {
                String index = Integer.toString(i);
                String refund_status_index = "refund_status_" + index;
                String refund_id_index = "refund_id_" + index;
                String refund_fee_index = "refund_fee_" + index;
                String out_refund_no_index = "out_refund_no_" + index;

                String refund_status_n = (String) resultMap.get(refund_status_index);//退款状态
                String refund_id_n = (String) resultMap.get(refund_id_index);//微信退款单号
                String refund_fee_n = (String) resultMap.get(refund_fee_index);//退款金额
                String out_refund_no_n = (String) resultMap.get(out_refund_no_index);//商户退款单号

                bufferLogs.append("第" + index + "笔:").append(refund_status_index + "=" + refund_status_n).append(",\n"
                        + refund_fee_index + "=" + refund_fee_n).append(",\n" + out_refund_no_index + "=" + out_refund_no_n)
                        .append(",\n" + refund_id_index + "=" + refund_id_n + "\n");

                // Only the entry matching the requested refund_id acts; the others are just
                // logged. If no entry matches, the loop ends without requeueing.
                if (StringUtils.equals(refund_id, refund_id_n)) {

                    if (StringUtils.equals("SUCCESS", refund_status_n)) {
                        JSONObject jStatus = RefundQueryHelper.updateRefundState(transaction_id,
                                refund_fee_n, refundRecId);

                        bufferLogs.append("处理结果为:").append(jStatus.toString() + "\n");

                        String status = jStatus.optString("status");

                        // A status of "0" from updateRefundState ends polling; any other value
                        // schedules another query.
                        if (StringUtils.equals("0", status)) {
                            //process ok
                        } else {
                            //add a task
                            addTaskQueue(params);
                        }
                        return ;
                    } else if (StringUtils.equals("PROCESSING", refund_status_n)) {
                        addTaskQueue(params);
                        return ;
                    } else {
                        //退款异常 退款关闭 退款资金账户发回原路返回  不做处理
                    }

                }
            }

        } catch (Exception e) {
            e.printStackTrace();

            bufferLogs.append("【^-^】退款查询出现异常：" + e.getMessage() + "\n");

            // Any exception requeues, including JSON parse errors from params; if addTaskQueue
            // itself throws here, the finally block still files the log.
            addTaskQueue(params);
        } finally {
            try {
                bufferLogs.append("【^-^】系统处理数据结束" + "\n");

                // Runs on every path through the try, including the early returns, and its own
                // failures are caught so they cannot replace the exception from the try.
                PaymentLogUtil.addLogByRefundRecId(refundRecId, "refundQuery", bufferLogs.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
