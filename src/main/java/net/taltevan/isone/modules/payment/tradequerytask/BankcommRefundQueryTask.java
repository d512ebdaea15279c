/*
 * Polls the bank's refund-query interface for one refund record and records the final refund state
 * when the bank reports success. addTaskQueue schedules retries through RefundQueryHelper, with
 * the counter keyed by payInterfaceId, payRecId and refundRecId. exec sends a signed NPAY1004
 * request with out_trade_no as OrderNo, checks RspType in the reply header, then reads TranState,
 * SerialNo and Amount from the body. With TranState "1" it passes the serial number, the amount in
 * cents and refundRecId to updateRefundState, and only a status of "0" ends the chain; every other
 * outcome re-queues. The run's log is saved against refundRecId in finally.
 */
package net.taltevan.isone.modules.payment.tradequerytask;

import java.net.URLEncoder;
import java.util.Map;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.bankcommUtil.BankcommConifg;
import net.taltevan.isone.modules.payment.tradequerytask.utils.QueryHelper;
import net.taltevan.isone.modules.payment.tradequerytask.utils.RefundQueryHelper;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BankcommRefundQueryTask implements ITask {

  /**
   * JSON string carrying the queue keys and the bank settings (merId, pfxPath, pfxPassword,
   * apiUrl, isTest, out_trade_no, refundRecId); exec parses it on each run.
   */
  private String params;

  @Override
  public void init(String params) throws Exception {
    this.params = params;
  }

  @Override
  public String getParams() throws Exception {
    return this.params;
  }

  // 添加队列
  public static void addTaskQueue(String params) throws Exception {
    if (StringUtils.isBlank(params)) {
      return;
    }

    JSONObject jParams = new JSONObject(params);

    // 渠道Id
    String payInterfaceId = jParams.optString("payInterfaceId");

    // 支付记录Id
    String payRecId = jParams.optString("payRecId");

    // Missing channel or pay record ids drop the task, with no retry.
    if (StringUtils.isBlank(payInterfaceId) || StringUtils.isBlank(payRecId)) {
      return;
    }

    // The task is built before the schedule check but is only initialised and submitted when a run
    // time exists.
    BankcommRefundQueryTask task = new BankcommRefundQueryTask();

    // 退款记录Id
    String refundRecId = jParams.optString("refundRecId");

    // 查询退款状态的次数
    int times = RefundQueryHelper.getQueryTimes(payInterfaceId, payRecId, refundRecId);

    // 获得下一次的任务执行时间
    long when = RefundQueryHelper.getExecTime(times);

    // -1 means the attempt limit is reached; the counter is raised only after a submit.
    if (when != -1) {
      task.init(params);
      IsoneJobsEngine.taskRunner.submit(task, when);
      RefundQueryHelper.updateQueryTimes(payInterfaceId, payRecId, refundRecId, 1);
    }
  }

  @SuppressWarnings("all")
  @Override
  public void exec() throws Exception {
    if (StringUtils.isBlank(params)) {
      return;
    }

    // 定义日志缓存区
    StringBuffer bufferLogs = new StringBuffer();
    // Starts empty so the finally block can still save a log if params fail to parse.
    String refundRecId = "";

    try {
      JSONObject jParam = new JSONObject(params);

      long currTime = System.currentTimeMillis();

      bufferLogs.append(DateUtil.getLongDate(currTime)).append("【^-^】交通银行退款查询开始\n");

      // 日志中不记录证书密码
      JSONObject jLogParam = new JSONObject(params);
      jLogParam.remove("pfxPassword");
      bufferLogs.append("【^-^】所需参数为:").append(jLogParam.toString() + "\n");

      // 商户号
      String merId = jParam.optString("merId");
      // 证书地址
      String pfxPath = jParam.optString("pfxPath");
      // 证书密码
      String pfxPassword = jParam.optString("pfxPassword");
      // Unlike the payment query, apiUrl is posted as given, with no default fallback.
      String apiUrl = jParam.optString("apiUrl");
      String isTest = jParam.optString("isTest");
      // 商户定单号
      String out_trade_no = jParam.optString("out_trade_no");

      refundRecId = jParam.optString("refundRecId");

      // 请求报文
      String reqSrc = "<?xml version=\"1.0\" encoding=\"gb2312\"?><Document>" + "<Head>" + "<TranCode>NPAY1004</TranCode>"
          + "<MerchNo>" + merId + "</MerchNo>" + "</Head>" + "<Body>" + "<OrderNo>" + out_trade_no + "</OrderNo>" + "</Body>"
          + "</Document>";

      // 设置是否沙盒环境
      BankcommConifg.setIsTest(Boolean.parseBoolean(isTest));

      // 加载证书
      String result = BankcommConifg.initConfig(pfxPath, pfxPassword, merId);

      // A non-blank initConfig result means the certificate did not load; the unchanged params are
      // queued again.
      if (StringUtils.isNotBlank(result)) {
        bufferLogs.append("【^-^】交通银行退款查询的加载证书失败\n");
        addTaskQueue(this.params);
        return;
      }
      // 报文
      bufferLogs.append("【^-^】退款提交报文为:" + reqSrc + "\n");

      // 加签名
      String reqSign = BankcommConifg.attachedSign(reqSrc);

      // 报文提交到银行
      String resSign = BankcommConifg.post(apiUrl, "reqData=" + URLEncoder.encode(reqSign, "GBK"));

      // 验证并得到返回的原始明文信息
      String resSrc = BankcommConifg.attachedVerify(resSign);

      // 退款返回的报文
      bufferLogs.append("【^-^】退款查询返回的报文为:" + resSrc + "\n");

      // 退款返回结果为空
      if (StringUtils.isBlank(resSrc)) {
        bufferLogs.append("【^-^】退款返回的报文为空\n");
        addTaskQueue(this.params);
        return;
      }
      // 替换不需要的字符
      resSrc = resSrc.replaceAll("\n", "").replaceAll("\t", "");
      // The encoding declaration is rewritten to utf-8, after newlines and tabs are stripped,
      // before the text is parsed.
      resSrc = resSrc.replaceAll("encoding=\"GBK\"", "encoding=\"utf-8\"");
      resSrc = resSrc.replaceAll("encoding=\"gb2312\"", "encoding=\"utf-8\"");

      // 解析Xml
      Map<String, String> resultMap = QueryHelper.parseReturnDataResult(resSrc, "//Document/Head/*");

      String rspType = resultMap.get("RspType");

      // Any RspType other than "N" is a failed reply: RspCode and RspMsg are logged and the query
      // is retried.
      if (!StringUtils.equals("N", rspType)) {
        bufferLogs.append("【^-^】交通银行退款查询的报文响应状态错误,响应code为:" + resultMap.get("RspCode") + ",原因为:" + resultMap.get("RspMsg")
            + "\n");
        addTaskQueue(this.params);
        return;
      }

      // The same helper is reused with a body path, giving flat TranState, SerialNo and Amount
      // entries.
      resultMap = QueryHelper.parseReturnDataResult(resSrc, "//Document/Body/*");

      String tranState = resultMap.get("TranState");

      if (StringUtils.equals("1", tranState)) {
        String serialNo = resultMap.get("SerialNo");
        String amount = resultMap.get("Amount");

        // 金额,单位分
        String refundAmt = PriceUtil.multiply100(amount) + "";
        // 处理退款最终状态和返回结果
        JSONObject jStatus = RefundQueryHelper.updateRefundState(serialNo, refundAmt, refundRecId);

        bufferLogs.append("处理结果为:").append(jStatus.toString() + "\n");

        String status = jStatus.optString("status");

        // Only status "0" ends the run without a retry; TranState "1" with any other status falls
        // through to the re-queue below.
        if (StringUtils.equals("0", status)) {
          return;
        }
      }

      // Reached for any TranState other than "1" or a failed state update.
      addTaskQueue(this.params);

    } catch (Exception e) {
      e.printStackTrace();
      bufferLogs.append("【^-^】退款查询出现异常：" + e.getMessage() + "\n");
      // Exceptions also re-queue with the original params, so errors keep the retry chain going
      // until the limit.
      addTaskQueue(this.params);
      return;
    } finally {
      try {
        bufferLogs.append("【^-^】系统处理数据结束\n");
        // Saved in finally so every path after the blank-params check logs against the refund
        // record; a save failure is only printed.
        PaymentLogUtil.addLogByRefundRecId(refundRecId, "refundQuery", bufferLogs.toString());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
