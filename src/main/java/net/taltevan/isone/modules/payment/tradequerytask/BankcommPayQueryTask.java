/*
 * Polls the bank's payment-query interface for one pay record and, once the bank reports the trade
 * as successful, passes the amount, serial number and record id to the shared order-update
 * handler. addTaskQueue turns a JSON parameter string into a task, asks QueryHelper for the
 * attempt count and next run time, submits the task to the job runner and bumps the count. exec
 * first checks whether the record or order is already settled, then sends a signed, GBK-encoded
 * NPAY1003 XML request and verifies and parses the reply. Each failure after those checks calls
 * addTaskQueue again, so retries go on until getExecTime returns -1. Log lines from each run are
 * buffered and saved against out_trade_no in the finally block.
 */
package net.taltevan.isone.modules.payment.tradequerytask;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.XMLUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.RealPayRecordUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.bankcommUtil.BankcommConifg;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.payment.tradequerytask.utils.QueryHelper;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class BankcommPayQueryTask implements ITask {

  /**
   * Raw JSON string holding both the queue keys (payInterfaceId, payRecId, realPayRecInnerId) and
   * the bank call settings (merId, pfxPath, pfxPassword, apiUrl, isTest, out_trade_no); exec
   * parses it again on each run.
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

  // 添加查询任务队列
  public static void addTaskQueue(String params) throws Exception {
    // Blank params, or a missing channel or pay record id, drop the task silently, so no retry is
    // scheduled.
    if (StringUtils.isBlank(params)) {
      return;
    }

    JSONObject jParams = new JSONObject(params);

    // 渠道接口Id
    String payInterfaceId = jParams.optString("payInterfaceId");

    // 支付记录ID
    String payRecId = jParams.optString("payRecId");

    if (StringUtils.isBlank(payInterfaceId) || StringUtils.isBlank(payRecId)) {
      return;
    }

    // 支付记录日志用的innerId
    String realPayRecInnerId = jParams.optString("realPayRecInnerId");
    // When the inner id is absent it is looked up once from payRecId and written back into params,
    // so every later re-queue carries it and skips the lookup; the attempt counter is keyed by it.
    if (StringUtils.isBlank(realPayRecInnerId)) {
      realPayRecInnerId = QueryHelper.getInnerId(payRecId);
      jParams.put("realPayRecInnerId", realPayRecInnerId);
      params = jParams.toString();
    }

    int times = QueryHelper.getQueryTimes(payInterfaceId, realPayRecInnerId);

    // 获得下一次的任务执行时间
    long when = QueryHelper.getExecTime(times);

    // A value of -1 from getExecTime means no further attempt, so the task is dropped without
    // submission and the retry chain ends here.
    if (when != -1) {
      BankcommPayQueryTask task = new BankcommPayQueryTask();
      task.init(params);
      IsoneJobsEngine.taskRunner.submit(task, when);

      // The counter grows only after a submit, so a dropped task does not add an attempt.
      QueryHelper.updateQueryTimes(payInterfaceId, realPayRecInnerId, 1);
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public void exec() throws Exception {
    if (StringUtils.isBlank(params)) {
      return;
    }

    // 定义日志缓存区
    StringBuffer bufferLogs = new StringBuffer();
    String out_trade_no = "";

    try {
      JSONObject jParam = new JSONObject(params);
      out_trade_no = jParam.optString("out_trade_no");

      // 判断当前支付是否己经支付成功
      if (RealPayRecordUtil.isRealPayRec(out_trade_no)) {
          // For a real pay record, the id mapped from out_trade_no loads the RealPayRecord, and a
          // payState of "paid" ends the run with only a log line and no re-queue.
          String realPayRecId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(out_trade_no);
          // 支付记录信息
          RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecId);
          // 判断状态
          if (rpr != null && "paid".equals(rpr.getPayState())) {
              bufferLogs.append(out_trade_no).append(",支付记录已支付成功，不需要再查询\n");
              return;
          }
      } else {
          // Otherwise the order's states decide: process state "p111" returns without a log
          // reason, and pay state "p201" is treated as already paid; neither path re-queues.
          String order_Id = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(out_trade_no);
          JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(order_Id);
          JSONObject jStates = OrderUtil.getStates(jOrder);

          OrderState process_state = OrderUtil.getProcessStateValue(jStates);
          OrderState pay_state = OrderUtil.getPayStateValue(jStates);

          // 判断订单处理状态
          if (StringUtils.equals("p111", process_state.name())) {
              return;
          }

          // 判断订单支付状态
          if (StringUtils.equals("p201", pay_state.name())) {
              bufferLogs.append(out_trade_no).append(",支付记录已支付成功，不需要再查询\n");
              return;
          }
      }

      long currTime = System.currentTimeMillis();
      bufferLogs.append("【^-^】"+DateUtil.getLongDate(currTime)).append(",交通银行支付查询开始\n");

      // 日志中不记录证书密码
      JSONObject jLogParam = new JSONObject(params);
      // The password is removed only from the log copy; jParam still carries it for initConfig
      // below.
      jLogParam.remove("pfxPassword");
      bufferLogs.append("【^-^】所需参数为:").append(jLogParam.toString() + "\n");

      // 商户号
      String merId = jParam.optString("merId");
      // 证书地址
      String pfxPath = jParam.optString("pfxPath");
      // 证书密码
      String pfxPassword = jParam.optString("pfxPassword");
      String apiUrl = jParam.optString("apiUrl");
      String isTest = jParam.optString("isTest");

      // 设置是否沙盒环境
      BankcommConifg.setIsTest(Boolean.parseBoolean(isTest));

      // The default URL is read after setIsTest has run, so it is taken with the sandbox flag
      // already set.
      if (StringUtils.isBlank(apiUrl)) {
        apiUrl = BankcommConifg.getApiURL();
      }

      // 请求报文
      String reqSrc = "<?xml version=\"1.0\" encoding=\"gb2312\"?><Document>" + "<Head>" + "<TranCode>NPAY1003</TranCode>"
          + "<MerchNo>" + merId + "</MerchNo>" + "</Head>" + "<Body>" + "<OrderIds>" + out_trade_no + "</OrderIds>" + "</Body>"
          + "</Document>";

      // 加载证书
      String result = BankcommConifg.initConfig(pfxPath, pfxPassword, merId);

      // A non-blank result from initConfig means the certificate did not load; the same params are
      // queued again.
      if (StringUtils.isNotBlank(result)) {
        bufferLogs.append("【^-^】交通银行查询的加载证书失败\n");
        addTaskQueue(jParam.toString());
        return;
      }
      // 报文
      bufferLogs.append("【^-^】支付查询提交报文为:" + reqSrc + "\n");

      // 加签名
      String reqSign = BankcommConifg.attachedSign(reqSrc);

      // 报文提交到银行支付
      String resSign = BankcommConifg.post(apiUrl, "reqData=" + URLEncoder.encode(reqSign, "GBK"));

      // 验证并得到返回的原始明文信息
      String resSrc = BankcommConifg.attachedVerify(resSign);

      // 查询返回的报文
      bufferLogs.append("【^-^】支付查询返回报文为:" + resSrc + "\n");

      if (StringUtils.isBlank(resSrc)) {
        bufferLogs.append("【^-^】交通银行查询的返回报文为空\n");
        addTaskQueue(jParam.toString());
        return;
      }
      // 替换不需要的字符
      resSrc = resSrc.replaceAll("\n", "").replaceAll("\t", "");
      // The declared encoding is rewritten to utf-8, after newlines and tabs are stripped, so the
      // declaration no longer names GBK or gb2312 when the text reaches the XML parsers.
      resSrc = resSrc.replaceAll("encoding=\"GBK\"", "encoding=\"utf-8\"");
      resSrc = resSrc.replaceAll("encoding=\"gb2312\"", "encoding=\"utf-8\"");

      // 解析Xml
      Map<String, String> resultMap = QueryHelper.parseReturnDataResult(resSrc, "//Document/Head/*");

      String rspType = resultMap.get("RspType");

      // Only RspType "N" counts as a normal reply; any other value, including a missing one, logs
      // RspCode and RspMsg and re-queues.
      if (!StringUtils.equals("N", rspType)) {
        bufferLogs.append("【^-^】交通银行查询的报文响应状态错误,响应code为:" + resultMap.get("RspCode") + ",原因为:" + resultMap.get("RspMsg") + "\n");
        addTaskQueue(jParam.toString());
        return;
      }

      Map srcMap = XMLUtil.Dom2Map(resSrc);
      Map bodyMap = (Map) srcMap.get("Body");
      Map orderListMap = (Map) bodyMap.get("OrderList");

      Object orderListObj = orderListMap.get("Order");
      Map orderMap = null;

      // 判断是否为数组
      if (orderListObj.getClass().getName().equals("java.util.ArrayList")) {
        ArrayList<Map> orderList = (ArrayList<Map>) orderListObj;
        orderMap = orderList.get(0);
      } else {
        orderMap = (Map) orderListObj;
      }

      if ((orderMap == null) || (orderMap.size() == 0)) {
        bufferLogs.append("【^-^】分析报文数据为空\n");
        addTaskQueue(jParam.toString());
        return;
      }

      String tranState = (String) orderMap.get("TranState");

      // TranState "1" is the only state taken as paid; any other value is logged and re-queued.
      if (StringUtils.equals("1", tranState)) {
        // 金额,单位分
        long tranAmount = PriceUtil.multiply100((String) orderMap.get("Amount"));
        // 交易流水号
        String traceNo = orderMap.get("OrderDate") + "" + orderMap.get("OrderTime");

        // Amount goes through multiply100, so "12.34" becomes 1234 cents; the serial number is
        // OrderDate and OrderTime joined with no separator; payInterfaceId is read again from
        // params.
        JSONObject jReturnInfo = new JSONObject();
        jReturnInfo.put("total_fee", tranAmount);
        jReturnInfo.put("tranSerialNo", traceNo);
        jReturnInfo.put("payRecId", orderMap.get("OrderId"));
        jReturnInfo.put("payInterfaceId", QueryHelper.getPayInterfaceId(this.getParams()));

        // 每个支付渠道的返回值不一样，调用每个渠道的返回值处理方法
        JSONObject jResult = QueryHelper.updateOrderHandler(jReturnInfo);

        // Status "0" from the handler means the record was updated; anything else logs msg and
        // re-queues.
        if (StringUtils.equals("0", jResult.optString("status"))) {
          bufferLogs.append("【^-^】查询修改支付记录成功\n");
        } else {
          bufferLogs.append("【^-^】修改支付记录失败,失败原因:" + jResult.optString("msg"));
          addTaskQueue(jParam.toString());
          return;
        }
      } else {
        bufferLogs.append("【^-^】支付不成功,返回的交易状态为：" + tranState + ",\n");
        addTaskQueue(jParam.toString());
        return;
      }

    } catch (Exception e) {
      e.printStackTrace();
      bufferLogs.append("【^-^】支付查询出现异常：" + e.getMessage() + "\n");
      // The catch re-queues this.params, the original string, because jParam may never have been
      // parsed.
      addTaskQueue(this.params);
      return;
    } finally {
      // The log is written in finally, so early returns and exceptions after the blank-params
      // check still save it; a failure while saving is only printed, so it cannot mask the
      // outcome.
      try {
        bufferLogs.append("【^-^】系统处理数据结束\n");
        // 根据支付记录id保存支付日志
        PaymentLogUtil.addLogByRealPayRecId(out_trade_no, "payQuery", bufferLogs.toString());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

  }
}
