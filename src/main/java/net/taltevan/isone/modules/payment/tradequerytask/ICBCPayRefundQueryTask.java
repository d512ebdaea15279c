/*
 * Polls the ICBC bank for the status of one refund and keeps rescheduling itself until the refund
 * is confirmed or the retry schedule runs out. addTaskQueue reads how many queries have already
 * run, asks RefundQueryHelper for the next run time, submits a new task carrying the same JSON
 * params, and then bumps the query count. exec loads the refund document and builds a B2CEJEINF
 * XML query. It signs the query, posts it over HTTPS, decodes the reply and updates the refund
 * state when the bank reports success. Most failure paths call addTaskQueue again. Every run
 * collects its log lines in one buffer, which is written in the finally block under the refund
 * record id.
 */
package net.taltevan.isone.modules.payment.tradequerytask;

import cn.com.infosec.icbc.ReturnValue;

import java.net.URLEncoder;
import java.util.Map;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.orderrefund.RefundUtil;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.icbcutil.ICBCPayUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.icbcutil.SSLSend;
import net.taltevan.isone.modules.payment.tradequerytask.utils.RefundQueryHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ICBCPayRefundQueryTask implements ITask {

    /**
     * Raw JSON parameter string, passed unchanged into every rescheduled task, so each retry sees
     * identical inputs, including the key password.
     */
    private String params;

    @Override
    public void init(String params) throws Exception {
        // Must be called before exec; exec does nothing while params is blank.
        this.params = params;
    }

    @Override
    public String getParams() throws Exception {
        return this.params;
    }

    /**
     * Returns silently on blank params or a missing payInterfaceId or payRecId; refundRecId may be
     * blank and is passed through as is.
     */
    public static void addTaskQueue(String params) throws Exception {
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

        // The count is read before scheduling and raised only after submit returns, so a submit
        // that throws leaves the count unchanged.
        int times = RefundQueryHelper.getQueryTimes(payInterfaceId, payRecId, refundRecId);

        long when = RefundQueryHelper.getExecTime(times);
        // A value of -1 means the schedule has no further slot for this many attempts, which ends
        // the retry chain.
        if (when == -1) {
            return;
        }

        ICBCPayRefundQueryTask task = new ICBCPayRefundQueryTask();
        task.init(params);
        IsoneJobsEngine.taskRunner.submit(task, when);

        // Each successful scheduling counts as one query, so repeated calls move getExecTime
        // toward its -1 cut-off.
        RefundQueryHelper.updateQueryTimes(payInterfaceId, payRecId, refundRecId, 1);
    }

    @Override
    public void exec() throws Exception {

        if (StringUtils.isBlank(params)) {
            return;
        }

        StringBuffer bufferLogs = new StringBuffer();          //定义字符串,为记录日志做准备
        // Declared outside the try so the finally block can log under it; if parsing fails before
        // it is read, the log call gets this initial value.
        String refundRecId = "";
        try {
            JSONObject jParam = new JSONObject(params);

            // Used for the log timestamp and the transaction date; tranTime reads the clock a
            // second time.
            long currTime = System.currentTimeMillis();

            //日志中不记录私钥保护口令
            JSONObject jLogParam = new JSONObject(params);
            // Works on a separate parse of params so that removing the password leaves jParam
            // intact for the signing step.
            jLogParam.remove("refundKeyPass");

            bufferLogs.append(DateUtil.getLongDate(currTime)).append("【^-^】工行银企退款查询开始\n");
            bufferLogs.append("【^-^】所需参数为:").append(jLogParam.toString() + "\n");

            refundRecId = jParam.optString("refundRecId");
            String refundCIS = jParam.optString("refundCIS");
            String refundBankCode = jParam.optString("refundBankCode");
            String refundCertID = jParam.optString("refundCertID");
            String refundDocId = jParam.optString("refundDocId");
            String shopCode = jParam.optString("refundShopCode");
            String shopAccount = jParam.optString("refundShopAccount");

            String refundVersion = jParam.optString("refundVersion");
            String refundKeyPath = jParam.optString("refundKeyPath");
            String refundKeyPass = jParam.optString("refundKeyPass");
            String cerFilePath = jParam.optString("cerFilePath");
            String refundPostUrl = jParam.optString("refundPostUrl");
            String refundTrustStorePath = jParam.optString("refundTrustStorePath");
            String orderNum = jParam.optString("orderNum");

            //1、获取退款记录文档的信息，作准备
            JSONObject jRefundDoc = IsoneModulesEngine.refundService.getRefund(refundDocId);
            // A missing refund document ends the task without rescheduling.
            if (jRefundDoc == null) {
                return;
            }
            bufferLogs.append("【^-^】退款订单号为:").append(RefundUtil.getOrderAliasCode(jRefundDoc) + "\n");

            //2、获取退款记录数组
            JSONArray jRefundInfo = RefundUtil.getRefundInfo(jRefundDoc);

            //3、找到退款本次退款记录，判断是否已经处理过
            JSONObject jRefundRec = RefundUtil.getRefundRecById(jRefundInfo, refundRecId);
            // A missing record does not stop the query; only a stored state of "1" ends the task
            // early, with no requeue.
            if (jRefundRec != null) {
                String state = jRefundRec.optString("state");
                if (StringUtils.equals("1", state)) {         //若已经成功，则不需要处理
                    return;
                }
            }

            //4、如未处理，则进行查询

            //4.1、构造请求报文参数
            String tranDate = DateUtil.getStringDate(currTime, "yyyyMMdd");
            String tranTime = DateUtil.getStringDate(System.currentTimeMillis(), "HHmmssSSSsss");
            String orderType = "0";         //定单类型：0：定单 1：退货
            String shopType = "2";          //表示交易中止方的类型，值为：2：出款 7：违约罚款
            // The same value is sent as fSeqno inside the XML and as PackageID in the form body,
            // so both carry one identifier.
            String seqNo = tranDate + ICBCPayUtil.getSerialNumber();

            StringBuffer reqSrcBuffer = new StringBuffer();
            //拼凑待签名的数据
            reqSrcBuffer.append("<?xml version=\"1.0\" encoding = \"GBK\"?>")
                    .append("<CMS>")
                    .append("<eb>")

                    .append("<pub>")
                    .append("<TransCode>B2CEJEINF</TransCode>")
                    .append("<CIS>" + refundCIS + "</CIS>")
                    .append("<BankCode>" + refundBankCode + "</BankCode>")
                    .append("<ID>" + refundCertID + "</ID>")
                    .append("<TranDate>" + tranDate + "</TranDate>")
                    .append("<TranTime>" + tranTime + "</TranTime>")
                    .append("<fSeqno>" + seqNo + "</fSeqno>")
                    .append("</pub>")

                    .append("<in>")
                    .append("<Ordertype>" + orderType + "</Ordertype>")
                    .append("<ShopType>" + shopType + "</ShopType>")
                    .append("<ShopCode>" + shopCode + "</ShopCode>")
                    .append("<ShopAcct>" + shopAccount + "</ShopAcct>")
                    .append("<QrySerialNo></QrySerialNo>")
                    .append("<OrderNum>" + orderNum + "</OrderNum>")
                    .append("<BeginDate></BeginDate>")
                    .append("<EndDate></EndDate>")
                    .append("<BeginTime></BeginTime>")
                    .append("<EndTime></EndTime>")
                    .append("<ResultType></ResultType>")
                    .append("<NextTag></NextTag>")
                    .append("<ReqReserved1></ReqReserved1>")
                    .append("<ReqReserved2></ReqReserved2>")
                    .append("</in>")
                    .append("</eb>")
                    .append("</CMS>");

            bufferLogs.append("【^-^】数据明文为：" + reqSrcBuffer.toString() + "\n");

            //4.2、对明文进行签名
            String reqSrcStr = reqSrcBuffer.toString();
            // The signature covers exactly these bytes of the request string.
            byte[] byteSrc = reqSrcStr.getBytes();

            //4.2.1 得到私钥保护口令
            char[] keyPass = refundKeyPass.toCharArray();

            //4.2.2 加载签名私钥
            byte[] signerKey = ICBCPayUtil.getSignerKey(refundKeyPath);

            //4.2.3 进行签名
            byte[] signature = ReturnValue.sign(byteSrc, byteSrc.length, signerKey, keyPass);

            // A null signature reschedules the task, which uses up one more attempt from the
            // schedule.
            if (signature == null) {
                bufferLogs.append("【^-^】生成签名失败,签名返回为空,请检查企业数据层私钥和私钥保护口令是否正确\n");
                this.addTaskQueue(this.params);
                return;
            }

            //若签名成功，则接下来对传输的相关参数进行设置
            //4.2.4 BASE64编码  报文长度定长10位，不足部分在左边补零
            String length = String.valueOf(reqSrcStr.length());
            if (length.length() <= 10) {
                length = "0000000000".substring(0, 10 - length.length()) + length;
            }
            String reqData = ICBCPayUtil.enBASE64(signature);

            //4.3、到签名证书路径下加载客户证书
            byte[] certificate = ICBCPayUtil.getSignerCrt(cerFilePath);
            //4.4  将客户证书的字节转化成BASE64格式字符串
            String certBase64 = ICBCPayUtil.enBASE64(certificate);

            //4.5、明文请求报文（ reqData）进行本次URL  BASE64编码
            reqData = "Version=" + URLEncoder.encode(refundVersion, "utf-8") + "&TransCode=B2CEJEINF&BankCode=" + URLEncoder.encode(refundBankCode, "utf-8") + "&GroupCIS=" + URLEncoder.encode(refundCIS, "utf-8") + "&ID=" + URLEncoder.encode(refundCertID, "utf-8") + "&PackageID=" + URLEncoder.encode(seqNo, "utf-8") + "&Cert=" + URLEncoder.encode(certBase64, "utf-8") + "&reqData=" + URLEncoder.encode(ICBCPayUtil.enBASE64(reqSrcStr.getBytes()), "utf-8");
            bufferLogs.append("【^-^】提交的报文为：" + reqData + "\n");

            //4.6、将报文提交给工商银行(通过https方式)
            String result = SSLSend.NCrpSend(reqData, refundPostUrl, refundTrustStorePath);

            bufferLogs.append("【^-^】返回的报文为：" + result);

            // An empty reply is retried, while replies starting with "ERR_" or "errorCode=" are
            // logged and end the chain without requeue.
            if (StringUtils.isBlank(result)) {
                bufferLogs.append("【^-^】工商银企退款返回报文为空\n");
                this.addTaskQueue(this.params);
                return;
            } else if (StringUtils.startsWith(result, "ERR_")) {
                bufferLogs.append("【^-^】工商银企退款查询异常\n");
                return;
            } else if (StringUtils.startsWith(result, "errorCode=")) {
                bufferLogs.append("【^-^】工商银企退款查询错误：" + result + "\n");
                return;
            }

            //5、解析返回报文
            //5.1、去掉返回报文的前8位前缀
            result = result.substring(8);

            //解码得到明文
            result = ICBCPayUtil.decodeBASE64Str(result);

            bufferLogs.append("【^-^】返回的明文为：" + result);

            // RetCode comes from the pub header, and any value other than "0", including an absent
            // key read as null, ends the task without requeue.
            Map<String, String> resultMap = ICBCPayUtil.parseReturnDataResult(result, "//CMS/eb/pub/*");
            String retCode = resultMap.get("RetCode");         //0 表示结果成功，接着往下走，其余表示通信正常，但是获取数据结果失败。

            if (!StringUtils.equals(retCode, "0")) {           //retCode不为0，则退款查询失败
                bufferLogs.append("【^-^】退款查询失败！");
                return;
            }

            // Reads the detail record under out/rd, where a Result of "1" marks the refund as
            // succeeded.
            resultMap = ICBCPayUtil.parseReturnDataResult(result, "//CMS/eb/out/rd/*");
            String resultState = resultMap.get("Result");

            if (StringUtils.equals("1", resultState)) {     //退款成功

                String serialNumber = resultMap.get("SerialNo");
                String refundAmt = resultMap.get("TranAmt");
                // Applies the bank's serial number and amount to the refund record, and the
                // returned status decides whether polling stops.
                JSONObject jStatus = RefundQueryHelper.updateRefundState(serialNumber, refundAmt, refundRecId);
                bufferLogs.append("处理结果为:").append(jStatus.toString() + "\n");

                String status = jStatus.optString("status");
                // Only status "0" finishes the task; any other status falls through to the requeue
                // below.
                if (StringUtils.equals("0", status)) {
                    //退款成功，退款完成。
                    return;
                }
                //否则，要继续执行退款查询任务
            }

            // Reached when Result is not "1" or the state update did not return "0", so the refund
            // is polled again later.
            this.addTaskQueue(this.params);
        } catch (JSONException e) {
            e.printStackTrace();
            bufferLogs.append("【^-^】退款查询出现异常：" + e.getMessage() + "\n");
            this.addTaskQueue(this.params);
            return;
        } finally {
            try {
                bufferLogs.append("【^-^】系统处理数据结束\n");

                // The finally block runs on every path, including early returns, so each run
                // writes one log entry; a failure while logging is printed and not rethrown.
                PaymentLogUtil.addLogByRefundRecId(refundRecId, "refundQuery", bufferLogs.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
