/*
 * Polls a payment gateway for the outcome of one payment record and, when the signed reply shows
 * success, marks the payment as paid. The payment can be a standalone real pay record or a pay
 * record inside an order. addTaskQueue schedules a run with a growing delay. It uses a per-day
 * attempt counter stored through the pigeon flex object factory. exec checks local state, signs
 * and sends the query, parses and verifies the reply, then hands it to updateOrderState. Most
 * failures call addTaskQueue again, so attempts chain until success, a final state, or the day's
 * counter runs out.
 */
package net.taltevan.isone.modules.payment.tradequerytask;

import chinapay.PrivateKey;
import chinapay.SecureLink;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.RealPayRecordUtil;
import net.taltevan.isone.modules.payment.applyimpl.ChinaPay;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.chinapay.CPHttpConnection;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.chinapay.Http;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.chinapay.HttpSSL;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.payment.tradequerytask.utils.QueryHelper;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 中国银联电子支付接口之主动查询接口
 */
public class ChinaPayQueryTask implements ITask {

    /**
     * Raw JSON parameter string, expected to hold payRecId, payInterfaceId, merId, key file paths,
     * transDate, ordId, version, priv1 and query_url; exec parses it and updateOrderState reads
     * the interface id back through getParams.
     */
    private String params;

    @Override
    public void init(String params) throws Exception {
        // Stored unparsed, so malformed JSON only fails later, inside exec.
        this.params = params;
    }

    @Override
    public String getParams() throws Exception {
        // updateOrderState passes this string to QueryHelper.getPayInterfaceId, so it must still
        // be set when the result is applied.
        return this.params;
    }

    /**
     * 该方法为静态方法，方便外部直接调用，只要确定好添加支付记录查询任务时需要的支付记录ID和接口ID  即可，其余参数不需要填补
     */
    public static void addTaskQueue(String params) throws Exception {
        // Blank input is silently ignored, so nothing is scheduled and no counter is touched.
        if (StringUtils.isBlank(params)) {
            return;
        }
        // A malformed string makes the JSONObject constructor throw, and the exception reaches the
        // caller.
        JSONObject jParams = new JSONObject(params);
        String payInterfaceId = jParams.optString("payInterfaceId");
        String payRecId = jParams.optString("payRecId");
        // Both ids are needed because together they form the key of the per-day attempt counter.
        if (StringUtils.isBlank(payInterfaceId) || StringUtils.isBlank(payRecId)) {
            return;
        }
        ChinaPayQueryTask task = new ChinaPayQueryTask();
        // Today's attempt count maps to a delay: 0→5, 1→10, 2→20, 3→30, 4→60 minutes; at 5 or more
        // getExecTime gives -1 and the chain stops until the date changes.
        int times = task.getQueryTimes(payInterfaceId, payRecId);
        long when = task.getExecTime(times);
        if (when != -1) {
            task.init(params);
            IsoneJobsEngine.taskRunner.submit(task, when);
            // The counter is bumped only after a successful submit, so each scheduled run counts
            // once, whichever path queued it.
            task.updateQueryTimes(payInterfaceId, payRecId, 1);
        }
    }

    @Override
    public void exec() throws Exception {
        // This return comes before the try block, so a blank parameter string writes no log at
        // all.
        if (StringUtils.isBlank(params)) {
            return;
        }
        JSONObject jParam = new JSONObject(params);
        StringBuffer bufferLogs = new StringBuffer();
        // Starts empty so the finally block can tell whether payRecId was read; if it stays blank,
        // the log goes to the general system log instead of the payment log.
        String outerId = "";
        try {
            outerId = jParam.optString("payRecId");
            /**
             * 1、检查数据库中原支付记录状态
             */
            if (RealPayRecordUtil.isRealPayRec(outerId)) {
                // Maps the pay record id to the real pay record id and skips querying when that
                // record is already "paid"; returning here still runs the finally block, which
                // writes the log.
                String realPayRecId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(outerId);
                RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecId);
                if (null != rpr && "paid".equals(rpr.getPayState())) {
                    bufferLogs.append(outerId).append(",支付记录已支付成功，不需要再查询\n");
                    return;
                }
            } else {
                // Order-based path, which reads the order's process and pay states to decide
                // whether a query is still needed.
                String orderId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(outerId);
                JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
                JSONObject jStates = OrderUtil.getStates(jOrder);
                OrderState processState = OrderUtil.getProcessStateValue(jStates);
                OrderState payState = OrderUtil.getPayStateValue(jStates);
                // A process state of p111 ends the run without a message line and without
                // re-queuing.
                if (StringUtils.equals("p111", processState.name())) {
                    return;
                }
                // Pay state p201 means the order is already paid, so the chain ends here as well.
                if (StringUtils.equals("p201", payState.name())) {
                    bufferLogs.append(outerId).append(",支付记录已支付成功，不需要再查询\n");
                    return;
                }
            }

            /**
             * 2、 如果未支付成功,则继续查询
             */
            long currTime = System.currentTimeMillis();
            // Both lines are written to the log in finally together with the request and reply.
            bufferLogs.append("【^_^】" + DateUtil.getLongDate(currTime)).append(" 中国银联电子支付查询开始\n");
            bufferLogs.append("【^_^】所需参数为:").append(params + "\n");

            /**
             * 3、设置请求部分参数
             */
            String merId = jParam.optString("merId");
            // Missing keys come back as empty strings from optString, not null.
            String merKeyFile = jParam.optString("merKeyFile");
            String pubKeyFile = jParam.optString("pubKeyFile");
            String transDate = jParam.optString("transDate");
            String payRecId = jParam.optString("payRecId");
            String ordId = jParam.optString("ordId");
            String version = jParam.optString("version");
            String priv1 = jParam.optString("priv1");
            String query_url = jParam.optString("query_url");

            /**
             * 4、报文拼写
             */
            boolean buildOK = false;
            // The same usage value 0 is passed when building both the merchant private key and the
            // gateway public key.
            int KeyUsage = 0;

            //商户私钥
            PrivateKey key = new PrivateKey();
            try {
                // Exceptions from buildKey are only printed; buildOK then stays false and the run
                // is re-queued below.
                buildOK = key.buildKey(merId, KeyUsage, merKeyFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!buildOK) {
                bufferLogs.append("【^_^】无效的私钥证书，请与管理员联系 \n");
                // Re-queues with the re-serialised parameters, which hold the same values as the
                // original string.
                addTaskQueue(jParam.toString());
                return;
            }

            String transType = "0001";
            SecureLink sl = new SecureLink(key);

            // The signature covers merId, transDate, ordId and transType concatenated with no
            // separator, the same four values sent as MerId, TransDate, OrdId and TransType.
            String signMsg = merId + transDate + ordId + transType;
            String ChkValue = sl.Sign(signMsg);

            StringBuilder query = new StringBuilder("MerId=").append(merId)
                    .append("&OrdId=").append(ordId)
                    .append("&TransDate=").append(transDate)
                    .append("&TransType=").append(transType)
                    .append("&Version=").append(version)
                    .append("&Resv=").append(priv1)
                    .append("&ChkValue=").append(ChkValue);


            // sendHttpMsg uses HttpSSL only for the exact value "SSL"; any other value falls back
            // to plain Http.
            String httpType = "SSL";//Http:普通Http请求， SSL：加密SSL请求。

            //超时时间
            String timeOut = "60000";

            /**
             * 5、发送查询请求，获取返回信息
             */
            String res = sendHttpMsg(query_url, query.toString(), httpType, timeOut);

            // Logged after sending, so a failed send still records the query string and an empty
            // reply.
            bufferLogs.append("【^_^】请求的报文数据为:").append(query).append("\n");
            bufferLogs.append("【^_^】返回数据报文为:").append(res).append("\n");

            /**
             * 6、获取返回的业务要素信息
             */
            String retParams = getReturnParams(res);
            // Blank means the reply was empty or had no <body>…</body> pair; the query is retried
            // later.
            if (StringUtils.isBlank(retParams)) {
                bufferLogs.append("【^_^】解析返回数据有问题,返回数据是:" + res + "\n");
                addTaskQueue(jParam.toString());
                return;
            }
            /**
             * 7、构造返回信息的JSON
             */
            JSONObject jReturnInfo = getReturnInfo(retParams);
            if (null == jReturnInfo) {
                bufferLogs.append("【^_^】构造返回数据有问题,返回数据是:" + res + "\n");
                addTaskQueue(jParam.toString());
                return;
            }
            // Added because updateOrderState reads payRecId from this object, not from the
            // parameters.
            jReturnInfo.put("payRecId", payRecId);
            /**
             * 8、判定查询到的结果是否为支付成功
             */
            String responseCode = jReturnInfo.optString("responseCode");
            String message = jReturnInfo.optString("message");
            // merId is overwritten with the reply's value, so signature verification uses what the
            // gateway returned rather than what was sent.
            merId = jReturnInfo.optString("merId");
            String orderNo = jReturnInfo.optString("orderNo");
            String amount = jReturnInfo.optString("amount");
            String currencyCode = jReturnInfo.optString("currencyCode");
            // transDate is likewise replaced by the reply's value before verification.
            transDate = jReturnInfo.optString("transDate");
            String retTransType = jReturnInfo.optString("transType");
            String status = jReturnInfo.optString("status");
            String chkValue = jReturnInfo.optString("chkValue");
            /**
             * 8、返回验签
             */
            PrivateKey publicKey = new PrivateKey();
            try {
                buildOK = publicKey.buildKey("999999999999999", KeyUsage, pubKeyFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!buildOK) {
                bufferLogs.append("【^_^】无效的公钥证书，请与管理员联系 \n");
                addTaskQueue(jParam.toString());
                return;
            }
            SecureLink secureLink = new SecureLink(publicKey);
            // Verifies the eight reply fields against the reply's chkValue using the gateway
            // public key loaded from pubKeyFile.
            boolean isOK = secureLink.verifyTransResponse(merId, orderNo, amount, currencyCode, transDate, retTransType, status, chkValue);
            if (!isOK) {//验签失败
                bufferLogs.append("【^_^】返回数据验证失败，请与管理员联系！\n");
                addTaskQueue(jParam.toString());
                return;
            }
            //验签成功
            if (!StringUtils.equals("1001", status)) {
                // Any status other than "1001" is logged with its response code and message and
                // queried again later.
                bufferLogs.append("【^_^】查询失败，请与管理员联系！返回状态:" + status + ",状态码:" + responseCode + ",失败信息:" + message + "\n");
                addTaskQueue(jParam.toString());
                return;//请求失败
            }
            //状态为1001
            JSONObject jResult = updateOrderState(jReturnInfo);
            // The status variable is reused for updateOrderState's result: "0" and "-5" end the
            // chain, and any other code ("-1", "-3", "-7") re-queues.
            status = jResult.optString("status");
            if (StringUtils.equals("0", status)) {
                bufferLogs.append(jResult.optString("msg"));
            } else if (StringUtils.equals("-5", status)) { //查无此订单 不继续查询
                bufferLogs.append(jResult.optString("msg"));
            } else { //处于中间状态 需要继续查询
                bufferLogs.append(jResult.optString("msg"));
                addTaskQueue(jParam.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including JSON or number parsing errors, is logged with its stack
            // text and re-queued with the original parameter string.
            bufferLogs.append("【^_^】：处理数据出现异常,异常信息:\n").append(ExceptionUtil.getStackMsg(e));
            //有异常的情况继续查：
            addTaskQueue(params);
        } finally {
            // The log write has its own try so that a logging failure cannot escape exec after the
            // main work finished.
            try {
                bufferLogs.append("【^_^】：系统处理数据结束\n");
                if (StringUtils.isBlank(outerId)) { //特殊情况
                    IsoneModulesEngine.logService.log(null, "u_sys", "LogAction_payments_payQueryLog", bufferLogs.toString());
                } else {
                    // The log is stored against the pay record id under the "payQuery" type.
                    PaymentLogUtil.addLogByRealPayRecId(outerId, "payQuery", bufferLogs.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns the reply body "k=v&k=v" into a JSON object with fixed output names; lookups are
     * case-sensitive, so keys must match exactly, e.g. "ResponeseCode", "merid", "checkvalue". For
     * example, "merid=12&Resv=&status=1001" yields merId "12" and status "1001". Absent keys give
     * null, which org.json's put drops, so later optString calls see "".
     */
    private JSONObject getReturnInfo(String returnMsg) throws Exception {
        if (StringUtils.isBlank(returnMsg)) {
            return null;
        }
        String[] result = returnMsg.split("&");
        Map<String, String> params = new HashMap<String, String>();//Map类型结果集
        for (String param : result) {
            // 值可能为空，如 "Resv="
            String[] values = param.split("=", 2);
            // The split limit of 2 keeps any '=' inside a value, and a repeated key keeps its last
            // value.
            params.put(values[0].trim(), values.length > 1 ? values[1].trim() : "");
        }
        String responeseCode = params.get("ResponeseCode"); // 应答码 0：查询成功
        String merid = params.get("merid");
        String orderno = params.get("orderno");
        String amount = params.get("amount");
        String currencycode = params.get("currencycode");
        String retTransType = params.get("transtype");
        String status = params.get("status");
        String chkValue = params.get("checkvalue");
        String gateId = params.get("GateId");
        String Priv1 = params.get("Priv1");
        String message = params.get("Message");
        String transdate = params.get("transdate");
        /**
         * 构造返回参数结构
         */
        JSONObject jResult = new JSONObject();
        jResult.put("responseCode", responeseCode);
        jResult.put("merId", merid);
        jResult.put("orderNo", orderno);
        jResult.put("amount", amount);
        jResult.put("currencyCode", currencycode);
        jResult.put("transType", retTransType);
        jResult.put("status", status);
        jResult.put("chkValue", chkValue);
        jResult.put("gateId", gateId);
        jResult.put("priv1", Priv1);
        jResult.put("message", message);
        jResult.put("transDate", transdate);
        return jResult;
    }

    /**
     * Applies a verified reply and returns {status,msg}: responseCode "0" records the payment and
     * normally gives "0", while "301" gives "-5" (no such order) and anything else gives "-7".
     */
    private JSONObject updateOrderState(JSONObject jReturnInfo) throws Exception {
        String responseCode = jReturnInfo.optString("responseCode");
        String message = jReturnInfo.optString("message");
        if (StringUtils.equals("0", responseCode)) {
            String payRecId = jReturnInfo.optString("payRecId");
            String amount = jReturnInfo.optString("amount");
            String orderno = jReturnInfo.optString("orderNo");
            // Real pay record branch: the payment is recorded on the RealPayRecord, and the order
            // data is not touched.
            if (RealPayRecordUtil.isRealPayRec(payRecId)) {
                String realPayRecId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(payRecId);
                RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecId);
                if (null == rpr) {
                    return setResultInfo("-1", "取不到支付记录ID是:" + realPayRecId + "的支付记录 \n");
                } else {
                    if (rpr.getPayState().equals("paid")) {
                        return setResultInfo("0", "该支付记录" + realPayRecId + "已支付,不需要再次查询 \n");
                    }
                }
                // The record's interface is reset to the one named in this task's parameters
                // before it is saved as paid.
                RealPayRecordUtil.resetInterface(rpr, QueryHelper.getPayInterfaceId(getParams()));
                // A non-numeric amount throws NumberFormatException, which exec catches and
                // re-queues. The amount is added to the amount already paid: for example, 0 paid
                // plus "1500" gives 1500.
                long LAmount = Long.parseLong(amount);
                BigDecimal paidAmount = (rpr.getPaidMoneyAmount() == null ? BigDecimal.ZERO : rpr.getPaidMoneyAmount());
                BigDecimal paidMoneyAmount = paidAmount.add(new BigDecimal(LAmount));
                rpr.setBankSN(orderno);
                rpr.setPaidMoneyAmount(paidMoneyAmount);
                rpr.setPayState("paid");
                rpr.setPaidTime(System.currentTimeMillis());
                // Saved under the real pay record id, not under the incoming pay record id.
                IsoneModulesEngine.realPayRecordService.updateRealPayRecord(realPayRecId, rpr);
                return setResultInfo("0", "查询修改支付记录成功,支付记录ID是:" + payRecId + "\n");
            } else {
                // Order branch: the pay record inside the order is marked paid and the order
                // totals are adjusted.
                String orderId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(payRecId);
                JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
                OrderState orderState = OrderUtil.getPayStateValue(OrderUtil.getStates(jOrder));
                if (OrderState.p201.equals(orderState)) {
                    return setResultInfo("0", "该支付记录" + payRecId + "对应的订单" + OrderUtil.getOrderAliasCode(jOrder) + "已支付,不需要再次查询 \n");
                }
                JSONObject jPayRecs = OrderUtil.getPayRecsInfo(jOrder);
                JSONObject oldPayRec = jPayRecs.optJSONObject(payRecId);
                String payState = oldPayRec.optString("state");
                // Pay record state "1" is the same value written below for a successful payment,
                // so an earlier success stops here.
                if ("1".equals(payState)) {
                    return setResultInfo("0", "支付记录:" + payRecId + "已支付成功,不需要再查询");
                }
                JSONObject jBuyInfo = OrderUtil.getBuyerInfo(jOrder);
                String userId = jBuyInfo.optString("userId");
                // The serial number stored on the pay record and details is the order's own id,
                // not the gateway's orderNo.
                String tranSerialNo = jOrder.optString("id");
                long LAmount = Long.parseLong(amount);
                /**
                 * 设置该支付记录的状态为:1 ,支付消费成功
                 */
                JSONObject jPayInfo = OrderUtil.getPayRecsInfo(jOrder);
                JSONObject newPayRec = jPayInfo.optJSONObject(payRecId);
                // The record is now fully paid: its paid amount is the gateway amount and its
                // outstanding amount is zero.
                OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.payMoneyAmount, LAmount);
                OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.needPayMoneyAmount, 0L);
                newPayRec.put("tranSerialNo", tranSerialNo);
                newPayRec.put("state", "1");
                newPayRec.put("stateName", OrderHelper.getPayRecStateName("1"));
                /**
                 * 设置该支付记录的支付细目 通过XX支付成功消费XX元
                 */
                JSONObject jPayDetails = new JSONObject();
                jPayDetails.put("paymentId", newPayRec.optString("paymentId"));
                jPayDetails.put("paymentName", newPayRec.optString("paymentName"));
                OrderPriceUtil.setPriceLongValue(jPayDetails, OrderPayPriceKey.payMoneyAmount, LAmount);
                jPayDetails.put("tranSerialNo", tranSerialNo);
                jPayDetails.put("state", "1");
                jPayDetails.put("stateName", OrderHelper.getPayRecStateName("1"));
                String curTime = String.valueOf(System.currentTimeMillis());
                jPayDetails.put("createTime", curTime);
                jPayDetails.put("payTime", curTime);
                OrderUtil.setPayDetails(newPayRec, jPayDetails, userId);
                /**
                 * 改变主订单的支付信息
                 */
                JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
                // Worked example: need 5000 and paid 0 with amount 3000 gives need 2000 and paid
                // 3000; with amount 6000, need becomes -1000, is clamped to 0, and paid becomes
                // 6000.
                long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
                long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice);
                totalOrderNeedPayPrice -= LAmount;
                if (totalOrderNeedPayPrice < 0) {//实际支付的比该笔支付记录超出的金额也只支付支付记录的金额
                    totalOrderNeedPayPrice = 0L;
                }
                totalOrderPayPrice += LAmount;
                OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
                OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);
                IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, userId);
                /**
                 * 如果 该支付记录对应的订单 支付清 则去将订单改为支付成功
                 */
                if (totalOrderNeedPayPrice == 0 || PaymentUtil.checkCancelPay(orderId)) {
                    // paySuccess runs when nothing remains to pay or PaymentUtil.checkCancelPay
                    // returns true for the order; a false result gives "-3", which exec re-queues.
                    ChinaPay chinaPay = new ChinaPay();
                    Boolean isOk = chinaPay.paySuccess(null, orderId, userId);
                    if (!isOk) {
                        return setResultInfo("-3", "修改订单状态失败，请与管理员联系！");
                    }
                }
            }
            return setResultInfo("0", "修改订单成功");
        } else if (StringUtils.equals("301", responseCode)) {//查无订单
            // "-5" is one of the two result codes for which exec stops querying.
            return setResultInfo("-5", "支付平台查无此订单,状态码为:" + responseCode + ",错误信息:" + message);
        } else {
            return setResultInfo("-7", "支付平台查询状态错误,状态码为:" + responseCode + ",错误信息:" + message);
        }
    }

    /**
     * Returns today's attempt count for this interface and record: a counter saved on another day,
     * or none at all, counts as 0.
     */
    private int getQueryTimes(String payInterfaceId, String payRecId) throws Exception {
        String id = getTimesObjId(payInterfaceId, payRecId);
        String json = getPigeon().getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(json)) {
            return 0;
        }
        long formatTime = getFormatTime();
        JSONObject jsonObject = new JSONObject(json);
        long dateTime = jsonObject.optLong("dateTime");
        // Dates are compared as yyyyMMdd numbers from getFormatTime, so the count resets when the
        // local date changes.
        if (formatTime == dateTime) {
            return jsonObject.optInt("queryTime", 0);
        }
        return 0;
    }

    /**
     * Attempt counts 0 to 4 give delays of 5, 10, 20, 30 and 60 minutes; any other count gives -1,
     * meaning do not schedule.
     */
    private long getExecTime(int times) throws Exception {
        long when = -1L;
        long now = System.currentTimeMillis();
        if (times == 0) {
            when = now + 1000 * 60 * 5;//5分钟后
        } else if (times == 1) {
            when = now + 1000 * 60 * 10;//10分钟后
        } else if (times == 2) {
            when = now + 1000 * 60 * 20;//20分钟后
        } else if (times == 3) {
            when = now + 1000 * 60 * 30;//30分钟后
        } else if (times == 4) {
            when = now + 1000 * 60 * 60;//60分钟后
        }
        return when;
    }

    /**
     * Adds queryTime to the stored counter under a pigeon lock on the counter id, releasing it in
     * finally, and returns the id.
     */
    public String updateQueryTimes(String payInterfaceId, String payRecId, int queryTime) throws Exception {
        String id = getTimesObjId(payInterfaceId, payRecId);
        getPigeon().getLock().Lock(id);
        try {
            long formatTime = getFormatTime();
            String json = getPigeon().getFlexObjectFactory().getContent(id);
            JSONObject jsonObj = null;
            if (StringUtils.isBlank(json)) {
                jsonObj = new JSONObject();
                jsonObj.put("objId", id);
                jsonObj.put("queryTime", queryTime);
            } else {
                jsonObj = new JSONObject(json);
                int amount = jsonObj.optInt("queryTime");
                long dateTime = jsonObj.optLong("dateTime");
                // Same day adds to the count (stored 2 plus 1 gives 3); a different day restarts
                // the count at queryTime.
                if (formatTime == dateTime) {
                    jsonObj.put("queryTime", amount + queryTime);
                } else {
                    jsonObj.put("queryTime", queryTime);
                }
            }
            if (jsonObj != null) {
                // The date stamp is rewritten on every save, so the counter always belongs to the
                // day of its last update.
                jsonObj.put("dateTime", formatTime);
                jsonObj.put("updateTime", DateUtil.getLongDate(System.currentTimeMillis()));
                getPigeon().getFlexObjectFactory().saveContent(id, jsonObj.toString());
            }
        } finally {
            getPigeon().getLock().Unlock(id);
        }
        return id;
    }

    private long getFormatTime() {
        long currTime = System.currentTimeMillis();
        // Formats the current time as yyyyMMdd in the default time zone and parses it to an
        // eight-digit long.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String sTime = sdf.format(currTime);
        return Long.parseLong(sTime);
    }

    private IPigeonEngine getPigeon() throws Exception {
        return StaticPigeonEngine.pigeon;
    }

    private String getTimesObjId(String payInterfaceId, String payRecId) {
        // Counter key, e.g. interface "7" and record "abc" give "queryId_7_abc".
        return "queryId_" + payInterfaceId + "_" + payRecId;
    }

    private JSONObject setResultInfo(String status, String msg) throws Exception {
        JSONObject jResult = new JSONObject();
        jResult.put("status", status);
        jResult.put("msg", msg);
        return jResult;
    }

    /**
     * Extracts the text between the first "<body>" and the last "</body>", trimmed; the +6 skips
     * the six characters of "<body>". Returns "" when either tag is missing, which makes exec
     * retry.
     */
    private String getReturnParams(String res) throws Exception {
        if (StringUtils.isBlank(res)) {
            return "";
        }
        if (res.indexOf("<body>") == -1 || res.indexOf("</body>") == -1) { //处理失败的情况继续查
            return "";
        }
        res = res.substring(res.indexOf("<body>") + 6, res.lastIndexOf("</body>"));
        return res.trim();
    }

    /**
     * Sends the query over the chosen connection with GBK encoding and returns the trimmed
     * GBK-decoded reply; any non-success return code or decoding failure is only printed and
     * yields "".
     */
    private String sendHttpMsg(String URL, String strMsg, String httpType, String timeOut) {
        String returnMsg = "";

        CPHttpConnection httpSend = null;

        if (httpType.equals("SSL")) {
            httpSend = new HttpSSL(URL, timeOut);
        } else {
            httpSend = new Http(URL, timeOut);
        }
        httpSend.setLenType(0);
        httpSend.setMsgEncoding("GBK");//设置消息编码方式：GBK
        int returnCode = httpSend.sendMsg(strMsg);
        if (returnCode == CPHttpConnection.SUCCESS) {
            try {
                returnMsg = new String(httpSend.getReceiveData(), "GBK").trim();
            } catch (UnsupportedEncodingException e) {
                System.out.println("[getReceiveData Error!]");
            }
        } else {
            System.out.println(new StringBuffer("报文处理失败,失败代码=[").append(returnCode).toString());
        }
        return returnMsg;
    }
}
