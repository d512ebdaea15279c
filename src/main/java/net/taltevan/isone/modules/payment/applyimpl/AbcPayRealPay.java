/*
 * Turns internal pay and refund records into requests for a bank payment gateway through the
 * com.abc.pay.client library, and writes the gateway's answers back. getPayHTML loads the
 * payment's settings into instance fields through initPaymentParam, builds a PaymentRequest from
 * the pay record and its orders' items, and returns a form that posts to the returned payment URL;
 * it then queues a status query. getFromBank reads the PaymentResult attached to the servlet
 * request and marks the pay record paid on success. refund checks the refund document, posts a
 * RefundRequest under a fresh order number, saves the outcome and queues a query task. The
 * configuration fields are shared instance state, so values set by one call remain for later calls
 * on the same instance.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import com.abc.pay.client.JSON;
import com.abc.pay.client.ebus.PaymentRequest;
import com.abc.pay.client.ebus.PaymentResult;
import com.abc.pay.client.ebus.RefundRequest;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;
import net.taltevan.isone.modules.orderrefund.RefundRecUtil;
import net.taltevan.isone.modules.orderrefund.RefundUtil;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderUpdateUtil;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.payment.tradequerytask.AbcPayQueryTask;
import net.taltevan.isone.modules.payment.tradequerytask.utils.QueryHelper;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 农行支付类
 */
public class AbcPayRealPay extends AbstractPayInterface
{
    //支付类型，即时支付，默认为：ImmediatePay(可手动触发)，在线实时支付:RealTimePay(不可手动触发)
    //当值配置ImmediatePay时方可手动触发查询交易
    private String payTypeID = "ImmediatePay";
    //订单超时日期，整数8;表示订单超时为8小时，截止订单的日期时间为:下单时间(订单日期+时间)+8小时,
    // 格式为yyyyMMddHHmmss
    private String orderTimeoutDate = "8";
    //交易货币代码；人民币:156;美元:840;欧元:978
    private String currencyCode = "156";
    //商品种类；实物类商品：0101；虚拟类商品：0102；IP类商品：0103
    private String commodityType = "0101";
    //订单有效期
    private String expiredDate = "30";
    //是否支持分期付款标识 0：不进行分期付款限制 1：进行分期付款限制
    private String installmentMark = "0";
    //分期付款码，在开通分期业务时与农行约定的值
    private String installmentCode = "";
    //分期期数；具体期数有与农行约定，如果商户送送的分期期数不存在，则无法完成交易
    private String installmentNum = "";
    //支付方式 1:中国农业银行 2:借记卡 3:国际卡,6:第三方支付平台
    private String paymentType = "A";
    //支付银行接入方式  1:所有银行卡接入
    private String paymentLinkType = "1";
    //【可为空】银联接入方式 0:借贷合一（默认方式）1:借贷分开
    private String unionPayLinkType = "0";
    //结果通知方式；0：URL页面通知；1：服务器通知（默认）；2：both
    private String notifyType = "1";
    //结果通知地址
    private String resultNotifyURL = "";
    //【可为空】是否启用拆分账户功能；0：不启用（默认）；1：启用
    private String isBreakAccount = "0";

    /**
     * Selects the merchant configuration in extendPostRequest and is passed to query tasks as
     * merchantModel. It is replaced only by a configured value that parses to more than zero, so
     * zero or a negative value keeps the current setting.
     */
    private int merchantConfigModel = 1;

    /**
     * Returns either the form HTML or an error text in the same String, so callers must tell them
     * apart by content. Every exit, including early returns and exceptions, writes bufferLogs to
     * the payment log in the finally block.
     */
    @Override
    public String getPayHTML(JSONObject jRealPayRec) throws Exception
    {
        String msg = "";
        StringBuffer html = new StringBuffer();
        StringBuffer bufferLogs = new StringBuffer("【^-^】农行支付提交表单开始:\n");
        try
        {
            //获取支付方式id
            String paymentId = jRealPayRec.optString("paymentId");
            //初始化支付参数
            msg = initPaymentParam(paymentId);
            // A non-blank message means required settings are missing; it is returned before any
            // request is built.
            if (StringUtils.isNotBlank(msg))
            {
                bufferLogs.append("【^-^】" + msg + "\n");
                return msg;
            }
            long orderDateTime = jRealPayRec.optLong("lastModifyTime");
            // The timeout is the configured number of hours added to the record's last modify time
            // in milliseconds. The cast makes the multiplication run in long, so with "8" the
            // offset is 8 * 3600 * 1000 = 28,800,000 ms.
            long orderTimeout = (long) Util.parseInt(this.orderTimeoutDate) * 3600 * 1000 + orderDateTime;
            // 实例化支付请求对象
            PaymentRequest tPaymentRequest = new PaymentRequest();

            // 付款请求要素(注:要素名区分大小写)
            tPaymentRequest.dicOrder.put("PayTypeID", this.payTypeID);
            // Date, time and timeout are all derived from lastModifyTime; if formatting fails,
            // formatDateTime yields "" and that empty value is sent.
            tPaymentRequest.dicOrder.put("OrderDate", formatDateTime(orderDateTime, "yyyy/MM/dd"));
            tPaymentRequest.dicOrder.put("OrderTime", formatDateTime(orderDateTime, "HH:mm:ss"));
            tPaymentRequest.dicOrder.put("orderTimeoutDate", formatDateTime(orderTimeout, "yyyyMMddHHmmss"));
            //outerId是否存在？需要每次付款后更换
            tPaymentRequest.dicOrder.put("OrderNo", jRealPayRec.optString("outerId"));
            tPaymentRequest.dicOrder.put("CurrencyCode", currencyCode);
            // needPayMoneyAmount is a long that PriceUtil.getMoneyValue turns into the money
            // string the gateway receives.
            tPaymentRequest.dicOrder.put("OrderAmount", PriceUtil.getMoneyValue(jRealPayRec.optLong("needPayMoneyAmount")));
            tPaymentRequest.dicOrder.put("Fee", "");
            tPaymentRequest.dicOrder.put("AccountNo", "");
            tPaymentRequest.dicOrder.put("OrderDesc", jRealPayRec.optString("orderAliasCodes"));
            tPaymentRequest.dicOrder.put("OrderURL", "");
            tPaymentRequest.dicOrder.put("ReceiverAddress", "");
            tPaymentRequest.dicOrder.put("InstallmentMark", this.installmentMark);
            // Installment code and count are sent only when installments are marked "1" and the
            // pay type is DividedPay; otherwise both keys are left out.
            if ((StringUtils.equals(this.installmentMark, "1")) && (StringUtils.equals(this.payTypeID, "DividedPay")))
            {
                tPaymentRequest.dicOrder.put("InstallmentCode", this.installmentCode);
                tPaymentRequest.dicOrder.put("InstallmentNum", this.installmentNum);
            }
            tPaymentRequest.dicOrder.put("CommodityType", this.commodityType);
            tPaymentRequest.dicOrder.put("BuyIP", jRealPayRec.optString("ip"));
            tPaymentRequest.dicOrder.put("ExpiredDate", this.expiredDate);
            // Item keys start at 1 and keep counting across all orders, so two orders with 2 and 3
            // items produce keys 1 to 5.
            int index = 1;
            String orderIds = jRealPayRec.optString("orderIds");
            if (StringUtils.isNotBlank(orderIds))
            {
                // orderIds is a comma-separated list; each order is loaded and its items are
                // flattened into one item list.
                String[] orderIdArray = orderIds.split(",");
                for (String orderId : orderIdArray)
                {
                    JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
                    JSONArray jItems = OrderUtil.getItems(jOrder);
                    int length = jItems.length();
                    for (int i = 0; i < length; i++)
                    {
                        JSONObject jItem = jItems.optJSONObject(i);
                        String productId = jItem.optString("productId");
                        String productName = OrderItemUtil.getItemName(jItem);
                        if (StringUtils.isNotBlank(productName))
                        {
                            // Trimmed names longer than 20 characters are cut to their first 20; a
                            // 25-character name keeps characters 0 to 19. Blank names pass through
                            // unchanged.
                            int len = productName.trim().length();
                            len = len > 20 ? 20 : len;
                            productName = productName.trim().substring(0, len);
                        }
                        // itemAmount becomes Qty and the unit price comes from the item's price
                        // info.
                        long itemAmount = OrderItemUtil.getItemAmount(jItem);
                        JSONObject jItemPriceInfo = OrderItemUtil.getItemPriceInfo(jItem);
                        long unitPrice = OrderPriceUtil.getPriceLongValue(jItemPriceInfo, OrderItemPriceKey.unitPrice);
                        LinkedHashMap orderItem = new LinkedHashMap();
                        orderItem.put("ProductID", productId);
                        orderItem.put("ProductName", productName);
                        // UnitPrice is sent as the price of one unit, while Qty carries the count.
                        // For example, a unit price of 250 and a quantity of 4 passes 250 to
                        // getMoneyValue.
                        orderItem.put("UnitPrice", PriceUtil.getMoneyValue(unitPrice));
                        orderItem.put("Qty", String.valueOf(itemAmount));
                        tPaymentRequest.orderitems.put(index, orderItem);
                        index++;
                    }
                }
            }
            else
            {
                // Without orderIds a single placeholder item is sent with a fixed price of 1.00,
                // quantity 1 and no ProductID, independent of OrderAmount.
                LinkedHashMap orderItem = new LinkedHashMap();
                orderItem.put("ProductName", "虚拟商品");
                orderItem.put("UnitPrice", "1.00");
                orderItem.put("Qty", "1");
                tPaymentRequest.orderitems.put(index, orderItem);
            }

            // 付款请求要素(注:要素名区分大小写)
            tPaymentRequest.dicRequest.put("PaymentType", this.paymentType);
            tPaymentRequest.dicRequest.put("PaymentLinkType", this.paymentLinkType);
            // UnionPayLinkType is added only for payment type "6" combined with link type "2".
            if ((StringUtils.equals("6", this.paymentType)) && (StringUtils.equals("2", this.paymentLinkType)))
            {
                tPaymentRequest.dicRequest.put("UnionPayLinkType", this.unionPayLinkType);
            }
            tPaymentRequest.dicRequest.put("ReceiveAccount", "");
            tPaymentRequest.dicRequest.put("ReceiveAccName", "");
            tPaymentRequest.dicRequest.put("NotifyType", this.notifyType);
            tPaymentRequest.dicRequest.put("ResultNotifyURL", this.resultNotifyURL);
            tPaymentRequest.dicRequest.put("MerchantRemarks", "");
            tPaymentRequest.dicRequest.put("IsBreakAccount", this.isBreakAccount);
            tPaymentRequest.dicRequest.put("SplitAccTemplate", "");

            // The full request message is logged before sending, so the log shows what was posted
            // even when the post fails.
            bufferLogs.append("【^-^】请求的参数为:" + tPaymentRequest.getRequestMessage() + "\n");
            // The post is made with the configuration model selected by merchantConfigModel; the
            // reply is read as key/value pairs.
            JSON jPaymentReq = tPaymentRequest.extendPostRequest(this.merchantConfigModel);
            // Any ReturnCode other than "0000" is a failure: the gateway's ErrorMessage is
            // returned as the result and no query is queued.
            if (!StringUtils.equals("0000", jPaymentReq.GetKeyValue("ReturnCode")))
            {
                msg = jPaymentReq.GetKeyValue("ErrorMessage");
                bufferLogs.append("【^-^】返回代码为:" + jPaymentReq.GetKeyValue("ReturnCode") + ",错误信息为:" + msg + "\n");
                return msg;
            }
            // The form holds only a submit button; the gateway's payment URL is its action, and
            // this code does not submit it automatically.
            String paymentURL = jPaymentReq.GetKeyValue("PaymentURL");
            html.append("<form name=\"payOrderForm\" id=\"payOrderForm\" method=\"post\" action=\"" + paymentURL + "\">");
            html.append("<input type=\"submit\" value=\"提交付款\" style=\"cursor:hand;\">");
            html.append("</form>");
            bufferLogs.append("【^-^】提交的表单为:" + html.toString());

            //将本次交易的流水号放入查询队列中
            query(jRealPayRec);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // The exception text is wrapped into the returned message in place of HTML.
            msg = "支付接口参数有误:" + e.getMessage() + "请与管理员联系";
            bufferLogs.append("【^-^】" + msg + "\n");
            return msg;
        }
        finally
        {
            // Logging is keyed by the pay record and tagged "pay".
            PaymentLogUtil.addLogByRealPayRec(jRealPayRec, "pay", bufferLogs.toString());
        }
        // Reached only after a successful post and after the query has been queued.
        return html.toString();
    }

    /**
     * Loads the payment's settings into the fields and returns "" when they are usable or an error
     * text otherwise. Keys that are present override a field; absent keys leave whatever value the
     * field already holds, either its default or one set by an earlier call.
     */
    private String initPaymentParam(String paymentId) throws Exception
    {
        //获取支付接口参数信息
        ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
        // An empty parameter map means the payment has no settings, and nothing is changed.
        if (hm.size() <= 0)
        {
            return "支付接口参数没有配置，请与管理员联系";
        }
        if (hm.containsKey("resultNotifyURL"))
        {
            this.resultNotifyURL = ((String) hm.get("resultNotifyURL"));
        }
        // getHttpUrl runs even when the key is absent, so the current field value is normalised
        // against "/payment"; a blank result stops the payment.
        this.resultNotifyURL = PaymentUtil.getHttpUrl(this.resultNotifyURL, "/payment");
        if (StringUtils.isBlank(this.resultNotifyURL))
        {
            return "参数resultNotifyURL没有配置，请与管理员联系";
        }
        if (hm.containsKey("payTypeID"))
        {
            this.payTypeID = ((String) hm.get("payTypeID"));
        }
        if (hm.containsKey("orderTimeoutDate"))
        {
            this.orderTimeoutDate = ((String) hm.get("orderTimeoutDate"));
        }
        if (hm.containsKey("currencyCode"))
        {
            this.currencyCode = ((String) hm.get("currencyCode"));
        }
        if (hm.containsKey("installmentMark"))
        {
            this.installmentMark = ((String) hm.get("installmentMark"));
        }
        if (hm.containsKey("installmentCode"))
        {
            this.installmentCode = ((String) hm.get("installmentCode"));
        }
        if (hm.containsKey("installmentNum"))
        {
            this.installmentNum = ((String) hm.get("installmentNum"));
        }
        if (hm.containsKey("commodityType"))
        {
            this.commodityType = ((String) hm.get("commodityType"));
        }
        if (hm.containsKey("expiredDate"))
        {
            this.expiredDate = ((String) hm.get("expiredDate"));
        }
        if (hm.containsKey("paymentType"))
        {
            this.paymentType = ((String) hm.get("paymentType"));
        }
        if (hm.containsKey("unionPayLinkType"))
        {
            this.unionPayLinkType = ((String) hm.get("unionPayLinkType"));
        }
        if (hm.containsKey("notifyType"))
        {
            this.notifyType = ((String) hm.get("notifyType"));
        }
        if (hm.containsKey("isBreakAccount"))
        {
            this.isBreakAccount = ((String) hm.get("isBreakAccount"));
        }
        if (hm.containsKey("merchantConfigModel"))
        {
            String configModel = ((String) hm.get("merchantConfigModel"));
            // The value is parsed first, and only a positive result replaces the model.
            int m_configModel  = Util.parseInt(configModel);
            if(m_configModel > 0)
            {
                this.merchantConfigModel = m_configModel;
            }
        }
        return "";
    }

    /**
     * 现金支付异步通知 (农行返回程序调用此方法,处理银行返回结果)
     * （1）此处只是记录银行返回的交易信息，后面会有线程通过payRecordId去查询本次交易是否真的交易成功了
     *
     * @param request
     * @return
     */
    @Override
    public String getFromBank(HttpServletRequest request, JSONObject jRealPayRec, String strMs, String signMs) throws Exception
    {
        // Returns "" when the result is recorded as paid, otherwise a message; only the success
        // path writes to the pay record.
        String errorMsg = "";
        try
        {
            // The gateway result is read from the request attribute "paymentResult"; a missing
            // attribute is reported as an error.
            PaymentResult tResult = (PaymentResult) request.getAttribute("paymentResult");
            if (tResult == null)
            {
                return "获取返回结果有误";
            }

            // iRspRef 响应参考号 HostDate 交易日期 HostTime 交易时间 ShowAmount 展示金额 是否一定返回？
            if (tResult.isSuccess())
            {
                //支付成功 更新支付流水中交易的状态、交易的金额
                //获取需要支付的流水id
                String realPayRecId = jRealPayRec.getString("id");
                // The stored record is fetched by the id in jRealPayRec; a missing record stops
                // processing before anything is written.
                RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecId);
                if (rpr == null)
                {
                    return "支付记录不存在，请与管理员联系！";
                }
                //获取交易金额
                BigDecimal amountBigDec = PriceUtil.multiply100(new BigDecimal(tResult.getValue("Amount")));
                // The gateway's response reference becomes the bank serial number, while the paid
                // time is the local clock at the moment of handling rather than the gateway's
                // time.
                rpr.setBankSN(tResult.getValue("iRspRef"));
                rpr.setPaidMoneyAmount(amountBigDec);
                rpr.setPaidTime(System.currentTimeMillis());
                rpr.setPayState("paid");
                IsoneModulesEngine.realPayRecordService.updateRealPayRecord(realPayRecId, rpr);
            }
            else
            {
                // On failure the pay record is left untouched and the return code and error text
                // are returned.
                errorMsg = "交易失败,返回码为:" + tResult.getReturnCode() + "错误信息为:" + tResult.getErrorMessage();
            }
            return errorMsg;
        }
        catch (Exception e)
        {
            errorMsg = "返回支付结果错误，请与管理员联系!" + e.getMessage();
            e.printStackTrace();
            return errorMsg;
        }
    }

    /**
     * Checks the request in order: pay record id, its mapped record id, a positive amount, the
     * refund document, the record inside it and its state. Each failed check returns a failure
     * result from QueryHelper.getReturnInfo without contacting the gateway.
     */
    @Override
    public JSONObject refund(JSONObject jRefundRec) throws Exception
    {
        StringBuffer bufferLogs = new StringBuffer();
        try
        {
            String realPayRecId = jRefundRec.optString("realPayRecId");
            bufferLogs.append("【^-^】中国农业银行退款开始,支付Id为" + realPayRecId + "\n");
            if (StringUtils.isBlank(realPayRecId))
            {
                bufferLogs.append("【^-^】退款信息参数realPayRecId不存在\n");
                return QueryHelper.getReturnInfo(false, "退款信息缺少参数 realPayRecId ，请与管理员联系！");
            }

            // The given realPayRecId is mapped through the order service to the id under which the
            // pay record is stored and read below.
            String realPayRecInnerId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(realPayRecId);
            if (StringUtils.isBlank(realPayRecInnerId))
            {
                bufferLogs.append("【^-^】找不到对应的支付记录ID\n");
                return QueryHelper.getReturnInfo(false, "找不到 realPayRecId:" + realPayRecId + "对应的支付记录，请与管理员联系！");
            }
            // optLong yields 0 when "money" is missing, so a missing amount is refused like a zero
            // or negative one.
            long refundMoney = jRefundRec.optLong("money");
            if (refundMoney <= 0)
            {
                bufferLogs.append("【^-^】退款金额不能小于或等于零\n");
                return QueryHelper.getReturnInfo(false, "退款金额不能小于或等于零！");
            }
            String refundRecId = jRefundRec.optString("id");
            String refundDocId = RefundRecUtil.getRefundDocIdByRefundRecId(refundRecId);
            bufferLogs.append("【^-^】退款单refundDocId为" + refundDocId + ",退款记录refundRecId为" + refundRecId + "\n");
            JSONObject jRefundDoc = IsoneModulesEngine.refundService.getRefund(refundDocId);
            if (jRefundDoc == null)
            {
                bufferLogs.append("【^-^】退款单不存在\n");
                return QueryHelper.getReturnInfo(false, "退款失败,找不到退款单ID是:" + refundDocId + "的退款单");
            }
            JSONArray jRefundInfo = RefundUtil.getRefundInfo(jRefundDoc);
            // jRefundRec is replaced by the record found in the document's refund info, and later
            // updates and the final log use that record.
            jRefundRec = RefundUtil.getRefundRecById(jRefundInfo, refundRecId);
            if (jRefundRec == null)
            {
                bufferLogs.append("【^-^】退款记录不存在\n");
                return QueryHelper.getReturnInfo(false, "退款记录不存在，id为" + refundRecId);
            }
            String state = jRefundRec.optString("state");
            // State "1" means already refunded; success is returned without a second gateway call,
            // so repeated requests do not refund twice.
            if (StringUtils.equals("1", state))
            {
                bufferLogs.append("【^-^】已退款成功过\n");
                return QueryHelper.getReturnInfo(true, "已退款成功，不需要再次发起退款请求");
            }
            //支付流水信息
            RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecInnerId);
            String paymentId = rpr.getPaymentId();
            //获取支付接口参数信息
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            // Only currency and configuration model are loaded here; the other fields keep their
            // current values.
            if (hm.containsKey("currencyCode"))
            {
                this.currencyCode = ((String) hm.get("currencyCode"));
            }
            if (hm.containsKey("merchantConfigModel"))
            {
                String configModel = ((String) hm.get("merchantConfigModel"));
                int m_configModel  = Util.parseInt(configModel);
                if(m_configModel > 0)
                {
                    this.merchantConfigModel = m_configModel;
                }
            }
            //获取新的订单号
            long currTime = System.currentTimeMillis();
            String currDate = DateUtil.getStringDate(currTime, "yyyyMMddHHmmss");
            // The new order number is the 14-character timestamp plus 4 random digits, 18
            // characters, within the 30-character limit noted below.
            String newOrderNo = currDate + RandomStringUtils.randomNumeric(4);
            //退款请求对象
            RefundRequest tRequest = new RefundRequest();
            //交易日期＜10＞YYYY/MM/DD
            tRequest.dicRequest.put("OrderDate", formatDateTime(currTime, "yyyy/MM/dd"));
            //交易时间＜8＞hh:mm:ss
            tRequest.dicRequest.put("OrderTime", formatDateTime(currTime, "HH:mm:ss"));
            //原订单号（商户传输交易原始订单号）＜30＞
            tRequest.dicRequest.put("OrderNo", rpr.getOuterId());
            //＜30＞新生成的退款交易订单号
            tRequest.dicRequest.put("NewOrderNo", newOrderNo);
            //交易货币代码（商户传输交易货币代码）＜3＞
            tRequest.dicRequest.put("CurrencyCode", this.currencyCode);
            //交易金额（商户传输交易金额） ＜15＞含小数点，左对齐，不足部分补空格,需要退款的金额
            tRequest.dicRequest.put("TrxAmount", PriceUtil.getMoneyValue(refundMoney));
            bufferLogs.append("【^-^】请求的报文为:\n");

            // Every request field is logged as key=value, one per line.
            for (Map.Entry<String, String> entry : tRequest.dicRequest.entrySet())
            {
                bufferLogs.append(entry.getKey() + "=" + entry.getValue() + "\n");
            }
            //返回json对象
            JSON tResponse = tRequest.postRequest();
            // "0000" is treated as success; any other code marks the record failed.
            String returnCode = tResponse.GetKeyValue("ReturnCode");
            if (StringUtils.equals("0000", returnCode))
            {
                // money and factRefundPrice are set from the amount in the gateway response rather
                // than the requested amount, and fMoney keeps the raw response string.
                String refundAmt = tResponse.GetKeyValue("TrxAmount");
                jRefundRec.put("hostDate", tResponse.GetKeyValue("HostDate"));
                jRefundRec.put("hostTime", tResponse.GetKeyValue("HostTime"));
                jRefundRec.put("voucherNo", tResponse.GetKeyValue("VoucherNo"));
                jRefundRec.put("newOrderNo", tResponse.GetKeyValue("NewOrderNo"));
                jRefundRec.put("serialNo", tResponse.GetKeyValue("iRspRef"));
                jRefundRec.put("state", "1");
                jRefundRec.put("money", PriceUtil.multiply100(refundAmt));
                jRefundRec.put("factRefundPrice", PriceUtil.multiply100(refundAmt));
                try
                {
                    // Kept in its own try so that a failure storing fMoney does not abort a refund
                    // the gateway has already confirmed.
                    jRefundRec.put("fMoney", refundAmt);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                bufferLogs.append("【^-^】退款成功！\n");
            }
            else
            {
                // State "3" records the failed attempt. The document is still saved and a query
                // task is still queued below, and the caller is told the refund failed.
                jRefundRec.put("state", "3");
                // The failure reason is kept in the log and repeated in the returned message
                // below.
                bufferLogs.append("【^-^】退款失败,返回码为:" + returnCode + ",错误信息为:" + tResponse.GetKeyValue("ErrorMessage"));
            }
            // The attempt time is stamped for both success and failure.
            jRefundRec.put("refundOrderTime", System.currentTimeMillis());
            // An empty refund info array gets the record appended so that the saved document
            // carries it.
            if (jRefundInfo.length() == 0)
            {
                jRefundInfo.put(jRefundRec);
            }

            // The document is updated with the refund info, its refund states are recalculated
            // under the system user "u_sys", and then it is saved.
            jRefundDoc.put("refundInfo", jRefundInfo);
            //更新所有退款中退款单的状态
            RefundOrderUpdateUtil.setRefundState(jRefundDoc, "u_sys");

            //更新退款单信息
            IsoneModulesEngine.refundService.updateRefundOrder(jRefundDoc.optString("id"), jRefundDoc, "u_sys");
            //将新的交易订单号放入查询交易队列中
            JSONObject jParam = new JSONObject();
            // The task tracks the refund by its new order number, with payRecId holding the
            // original transaction's outer id.
            jParam.put("payInterfaceId", rpr.getPayInterfaceId());
            jParam.put("refundRecId", refundRecId);
            jParam.put("refundDocId", refundDocId);
            jParam.put("payRecId", rpr.getOuterId());
            jParam.put("orderNo", newOrderNo);
            jParam.put("merchantModel", this.merchantConfigModel);
            AbcPayQueryTask.addTaskQueue(jParam.toString());
            // The result follows the record's state, so any state other than "1" returns failure
            // with the gateway's code.
            if (!StringUtils.equals("1", jRefundRec.optString("state")))
            {
                return QueryHelper.getReturnInfo(false, "退款失败,返回码为:" + returnCode + ",错误信息为:" + tResponse.GetKeyValue("ErrorMessage"));
            }
            return QueryHelper.getReturnInfo(true, "退款成功");
        }
        catch (Exception e)
        {
            // An exception before the save leaves the stored document unchanged; the reason is
            // returned as a failure.
            String error = "【^-^】请求退款异常,原因为：" + e.getMessage();
            bufferLogs.append(error + "\n");
            e.printStackTrace();
            return QueryHelper.getReturnInfo(false, error);
        }
        finally
        {
            // Logging has its own try so that a logging error cannot replace the result already
            // being returned.
            try
            {
                bufferLogs.append("【^-^】系统处理数据结束\n");
                PaymentLogUtil.addLogByRefundRec(jRefundRec, "refund", bufferLogs.toString());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does not contact the gateway itself; it queues a task with the record's outer id and the
     * current payTypeID and model, and always reports success.
     */
    @Override
    public JSONObject query(JSONObject jRealPayRec) throws Exception
    {
        JSONObject jParam = new JSONObject();
        jParam.put("payInterfaceId", jRealPayRec.optString("payInterfaceId"));
        jParam.put("payRecId", jRealPayRec.optString("outerId"));
        jParam.put("payTypeID", this.payTypeID);
        jParam.put("merchantModel", this.merchantConfigModel);
        AbcPayQueryTask.addTaskQueue(jParam.toString());
        return QueryHelper.getReturnInfo(true, "加入查询队列成功");
    }

    /**
     * FastDateFormat instances are cached and can be used across threads; any formatting error is
     * swallowed and "" is returned, so "yyyy/MM/dd" yields 10 characters or nothing.
     */
    private String formatDateTime(long date, String pattern)
    {
        String s = "";
        try
        {
            FastDateFormat ft = FastDateFormat.getInstance(pattern);
            s = ft.format(date);
        }
        catch (Exception e)
        {
        }
        return s;
    }
}
