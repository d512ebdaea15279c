/*
 * Polls the bank for the result of one refund and reschedules itself until a final answer comes
 * back. addTaskQueue picks a delay from a per-refund query count kept by RefundQueryHelper and
 * raises that count after each submit. exec loads the refund document and stops if the record is
 * already in state "1". Otherwise it sends a signed DLB2CRDT XML request, decrypts and checks the
 * reply, and records the refund through RefundQueryHelper. Each failed check, a non-"0" update and
 * any exception call addTaskQueue again, so retries end only on success, on a missing refund
 * document, or when getExecTime returns -1.
 */
package net.taltevan.isone.modules.payment.tradequerytask;

import java.util.HashMap;
import java.util.Map;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.HttpUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.orderrefund.RefundUtil;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.eciticutil.ECCryptoLocalProcessor;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.eciticutil.EciticPayUtil;
import net.taltevan.isone.modules.payment.tradequerytask.utils.RefundQueryHelper;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 中信银行退款查询
 */
public class EciticRefundQueryTask implements ITask {
    /**
     * Raw JSON handed to init. exec parses it again on every run, and the same content is passed
     * back to addTaskQueue on retry, so it must keep payInterfaceId and payRecId or the retry is
     * dropped.
     */
    private String params;

    public void init(String params) throws Exception{
        this.params = params;
    }

    public String getParams() throws Exception {
        return params;
    }

    /**
     * 添加到查询工作队列
     *
     * @param params
     * @throws Exception
     */
    public static void addTaskQueue(String params) throws Exception {
        // Blank params, or a missing payInterfaceId or payRecId, schedule nothing. refundRecId may
        // be blank and is passed through unchanged.
        if (StringUtils.isBlank(params)) {
            return;
        }
        JSONObject jParams = new JSONObject(params);
        String payInterfaceId = jParams.optString("payInterfaceId");
        String payRecId = jParams.optString("payRecId");
        String refundRecId = jParams.optString("refundRecId");
        if (StringUtils.isBlank(payInterfaceId) || StringUtils.isBlank(payRecId)) {
            return;
        }
        EciticRefundQueryTask task = new EciticRefundQueryTask();
        // The number of earlier queries for this refund decides the delay. A result of -1 means no
        // further attempt, which ends the retry chain. The count is raised only after a submit has
        // happened.
        int times = RefundQueryHelper.getQueryTimes(payInterfaceId, payRecId, refundRecId);
        long when = RefundQueryHelper.getExecTime(times);
        if (when != -1) {
            task.init(params);
            IsoneJobsEngine.taskRunner.submit(task, when);
            RefundQueryHelper.updateQueryTimes(payInterfaceId, payRecId, refundRecId, 1);
        }
    }

    public void exec() throws Exception {
        if (StringUtils.isBlank(params)) {
            return;
        }
        // Log lines are collected here and written once in the finally block, keyed by payRecId.
        // If params fails to parse, out_trade_no is still empty and the log goes under an empty
        // id.
        StringBuffer bufferLogs = new StringBuffer();
        String out_trade_no = "";
        try {
            JSONObject jParam = new JSONObject(params);
            long currTime = System.currentTimeMillis();
            bufferLogs.append(DateUtil.getLongDate(currTime)).append("【^-^】中信银行退款查询开始\n");
            bufferLogs.append("【^-^】所需参数为:").append(params.toString() + "\n");
            out_trade_no = jParam.optString("payRecId");
            String refundDocId = jParam.optString("refundDocId");
            String refundRecId = jParam.optString("refundRecId");
            //获取退款单
            JSONObject jRefundDoc = IsoneModulesEngine.refundService.getRefund(refundDocId);
            // A missing refund document ends the task without scheduling another query.
            if (jRefundDoc == null) {
                return;
            }
            bufferLogs.append("【^-^】退款订单号为:").append(RefundUtil.getOrderAliasCode(jRefundDoc) + "\n");
            JSONArray jRefundInfo = RefundUtil.getRefundInfo(jRefundDoc);
            JSONObject jRefundRec = RefundUtil.getRefundRecById(jRefundInfo, refundRecId);
            if (jRefundRec != null) {
                String state = jRefundRec.optString("state");
                // State "1" on the matching record means the refund is already done, so no request
                // is sent and nothing is requeued. A missing record falls through to a query.
                if (StringUtils.equals("1", state)) {
                    bufferLogs.append("【^-^】已退款成功");
                    return;
                }
            }
            //提交报文
            StringBuffer queryMessage = new StringBuffer();
            // The request is an XML stream declared as GBK. userName, batNo and clientID are
            // copied from params as they are.
            queryMessage.append("<?xml version=\"1.0\" encoding=\"GBK\"?>");
            queryMessage.append("<stream>");
            queryMessage.append("<action>DLB2CRDT</action>");
            queryMessage.append("<userName>" + jParam.optString("userName") + "</userName>"); //商户名
            queryMessage.append("<batNo>" + jParam.optString("batNo") + "</batNo>");  //导入报文之前需分配的批次号
            queryMessage.append("<clientID>" + jParam.optString("clientID") + "</clientID>");   //ClientID
            queryMessage.append("</stream>");
            bufferLogs.append("【^-^】提交的报文为:" + queryMessage.toString() + "\n");

            //对请求报文签名
            String signerCrt = EciticPayUtil.getFileContent(jParam.optString("signerCrtPath")).trim();//签名证书文件
            String signerKey = EciticPayUtil.getFileContent(jParam.optString("signerKeyPath")).trim();//签名证书的私钥文件
            String keyPassword = EciticPayUtil.getFileContent(jParam.optString("keyPasswordPath")).trim();//签名证书私钥的密码文件
            ECCryptoLocalProcessor processor = new ECCryptoLocalProcessor();
            processor.setSignerCertificate(signerCrt); //设置签名证书
            processor.setSignerPrivateKey(signerKey);  //设置签名证书的私钥

            processor.setSignerPwd(keyPassword); //设置证书的密码

            byte[] signedMessage = processor.sign(queryMessage.toString());   //使用签名证书的私钥进行签名
            // The signed bytes are turned into a String with the platform default charset and
            // posted as the single form field SIGNREQMSG.
            String signMsg = new String(signedMessage);
            Map<String, String> paras = new HashMap<String, String>();
            paras.put("SIGNREQMSG", signMsg);

            String result = HttpUtil.post(jParam.optString("refundQueryUrl"), paras);
            bufferLogs.append("【^-^】返回报文为" + result + "\n");
            //返回报文处理
            Map<String, String> resultMap = EciticPayUtil.parseDataResult(result, "//stream/*");
            // Three statuses must all be AAAAAAA: the outer one, the one inside the decrypted
            // data, and the one in the list/row element. Each failing level logs its status or
            // statusText and requeues.
            String status = resultMap.get("status");
            if (StringUtils.equals("AAAAAAA", status)) {
                //查询成功
                String data = resultMap.get("data");
                //解密data
                String dataSrc = EciticPayUtil.decryptDataResult(data);
                Map<String, String> dataSrcMap = EciticPayUtil.parseDataResult(dataSrc, "//stream/*");
                //返回码为AAAAAAA,表示退款查询接口调用成功
                if (StringUtils.equals("AAAAAAA", dataSrcMap.get("status"))) {
                    // This parse replaces dataSrcMap with the row fields. From here on, status,
                    // refundNo, refundAmt and the statusText logged on failure all come from the
                    // row.
                    dataSrcMap = EciticPayUtil.parseDataResult(dataSrc, "//stream/list/row/*");
                    if (StringUtils.equals("AAAAAAA", dataSrcMap.get("status"))) {
                        //退款查询接口调用成功，并且对应的业务结果也成功
                        String serialNumber = dataSrcMap.get("refundNo"); //退款查询交易流水号
                        String refundAmt = dataSrcMap.get("refundAmt"); //退款金额
                        // The bank amount is passed through PriceUtil.multiply100 and turned into
                        // a string before it goes to updateRefundState together with the bank's
                        // refundNo.
                        refundAmt = String.valueOf(PriceUtil.multiply100(refundAmt));
                        JSONObject jStatus = RefundQueryHelper.updateRefundState(serialNumber, refundAmt, refundRecId);
                        bufferLogs.append("处理结果为:").append(jStatus.toString() + "\n");
                        // Only a status of "0" from updateRefundState ends the chain. Any other
                        // result schedules another query.
                        if (StringUtils.equals("0", jStatus.optString("status"))) {
                            //退款成功，不做处理
                        } else {
                            //退款未成功，加入任务队列
                            addTaskQueue(params);
                        }
                    }else{
                        //交易状态错误
                        bufferLogs.append("【^-^】交易状态错误,状态信息为" +dataSrcMap.get("statusText")+"\n");
                        addTaskQueue(jParam.toString());
                    }
                } else {
                    //查询失败
                    bufferLogs.append("【^-^】退款查询失败,状态信息为"+dataSrcMap.get("statusText")+"\n");
                    addTaskQueue(jParam.toString());
                }
            } else {
                //失败，加入查询队列
                bufferLogs.append("【^-^】退款查询失败,状态码为" + status + "\n");
                addTaskQueue(jParam.toString());
            }
        } catch (Exception e) {
            // Any exception from parsing, signing, the HTTP call or the update requeues with the
            // unchanged params. The per-refund count in RefundQueryHelper still limits how many
            // times that can happen.
            e.printStackTrace();
            bufferLogs.append("【^-^】支付查询出现异常：" + ExceptionUtil.getStackMsg(e) + "\n");
            addTaskQueue(params);
        } finally {
            // A logging failure is caught here so it cannot escape exec after the query has
            // finished.
            try {
                bufferLogs.append("【^-^】系统处理数据结束\n");
                PaymentLogUtil.addLogByRealPayRecId(out_trade_no, "refundQuery", bufferLogs.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
