/*
 * Builds the Tenpay payment form for a pay record and handles the gateway's payment notification
 * for it. getPayHTML loads the merchant's parameters for the record's payment method into instance
 * fields. It derives the amounts in fen and the item description from the order, and returns an
 * HTML form that posts the signed request URL to the gateway. getFromBank takes a ResponseHandler
 * from the request, checks its signature, and confirms notify_id with the gateway's verification
 * service. Depending on trade_mode and trade_state, it then calls updateOrderHandler, which marks
 * the pay record paid, adjusts the order totals, saves the order and may call paySuccess.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.math.BigDecimal;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.RealPayRecordUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.tentradepayutil.RequestHandler;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.tentradepayutil.ResponseHandler;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.tentradepayutil.TenTradePayUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.tentradepayutil.client.ClientResponseHandler;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.tentradepayutil.client.TenpayHttpClient;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 财付通支付，处理即时到账与中介担保两种交易模式。
 */
public class TenTradePay extends AbstractPayInterface {

    /**
     * Configuration values live in instance fields, and optional keys overwrite them only when
     * present. If one instance serves several calls, a value set by an earlier call stays in place
     * for a later one whose configuration lacks that key.
     */
    private String sign_type = "MD5";// --签名方式，默认MD5[可以不用设置]

    /**
     * Nothing in this class ever changes service_version or sign_key_index, so every request sends
     * these values as written.
     */
    private String service_version = "1.0";// --版本号[可以不用设置]
    private String input_charset = "GBK";// --默认GBK[可以不用设置]
    private String sign_key_index = "1";// --密钥序号[可以不用设置]

    /**
     * getPayHTML requires paygateway, partner, trade_mode and key, and returns an error message
     * instead of a form if any one is missing.
     */
    private String paygateway; // --从支付参数读取
    private String bank_type;// --银行类型
    /**
     * Both URLs go through PaymentUtil.getHttpUrl with "/payment" even when not configured, and a
     * blank result stops the form from being built.
     */
    private String return_url; // --配置的域名
    private String notify_url; // --配置的域名
    private String partner; //--财付通商户号
    /**
     * getPayHTML requires a configured trade_mode, so this default is always replaced on that
     * path. getFromBank reads trade_mode from the notification into a local variable instead.
     */
    private String trade_mode = "1"; // --1即时到帐，2 中介担保，3 后台选择（买家进支付中心选择）
    private String trans_type = "1"; // --1 实物交易，2 虚拟交易
    /**
     * agent_id, agent_type and seller_id are sent to the gateway even when they are empty strings.
     */
    private String agent_id = ""; // agent_id-代理渠道商号 ,当交易代理渠道商存在的时候，一起进行签名
    private String agent_type = ""; // --代理渠道商交易类型
    private String seller_id = ""; // seller_id-卖家ID

    /**
     * getFromBank uses its own local key loaded from configuration, not this field.
     */
    private String key = ""; // ----商户密钥

    /**
     * Returns either the form HTML or a Chinese error message in the same String, so callers can
     * tell them apart only by content. It reads orderId, paymentId, payRecId, needPayMoneyAmount
     * and ip from payRec.
     */
    @Override
    public String getPayHTML(JSONObject payRec) throws Exception {
        //真实支付记录交给专门的实现处理
        if(RealPayRecordUtil.isRealPayRec(payRec)){
            // Real pay records are handed off entirely, so none of the parameter loading below
            // runs for them.
            TenTradePayRealPay p = new TenTradePayRealPay();
            return p.getPayHTML(payRec);
        }else {
            StringBuffer html = new StringBuffer();
            String msg = "";
            try {
                String orderId = payRec.optString("orderId");
                String paymentId = payRec.optString("paymentId");

                JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);

                ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
                // These early returns happen inside the try, so they bypass the generic message in
                // the catch.
                if (hm.size() <= 0) {
                    msg = "支付接口参数没有配置，请与管理员联系";
                    return msg;
                }

                //=== 配置的参数取出来 === ---------
                if (!hm.containsKey("paygateway")) {
                    msg = "参数paygateway没有配置，请与管理员联系！";
                    return msg;
                }
                // A configured value that is not a String makes this cast throw, and the catch
                // turns that into the generic parameter error.
                paygateway = (String) hm.get("paygateway");

                if (!hm.containsKey("partner")) {
                    msg = "参数partner没有配置，请与管理员联系！";
                    return msg;
                }
                partner = (String) hm.get("partner");

                if (!hm.containsKey("trade_mode")) {
                    msg = "参数trade_mode没有配置，请与管理员联系！";
                    return msg;
                }
                trade_mode = (String) hm.get("trade_mode");

                if (!hm.containsKey("key")) {
                    msg = "参数key没有配置，请与管理员联系！";
                    return msg;
                }
                key = (String) hm.get("key");

                if (hm.containsKey("return_url")) {
                    return_url = (String) hm.get("return_url");
                }
                // If return_url is not configured, the field's current value is passed as is. That
                // value is null on a fresh instance, or left over from an earlier call otherwise.
                return_url = PaymentUtil.getHttpUrl(return_url, "/payment");
                if (StringUtils.isBlank(return_url)) {
                    msg = "参数return_url配置不正确，请与管理员联系！";
                    return msg;
                }
                if (hm.containsKey("notify_url")) {
                    notify_url = (String) hm.get("notify_url");
                }
                notify_url = PaymentUtil.getHttpUrl(notify_url, "/payment");
                if (StringUtils.isBlank(notify_url)) {
                    msg = "参数notify_url配置不正确，请与管理员联系！";
                    return msg;
                }

                if (hm.containsKey("sign_type")) {
                    sign_type = (String) hm.get("sign_type");
                }
                if (hm.containsKey("input_charset")) {
                    input_charset = (String) hm.get("input_charset");
                }
                if (hm.containsKey("bank_type")) {
                    bank_type = (String) hm.get("bank_type");
                }
                if (hm.containsKey("trans_type")) {
                    trans_type = (String) hm.get("trans_type");
                }
                if (hm.containsKey("agent_id")) {
                    agent_id = (String) hm.get("agent_id");
                }
                if (hm.containsKey("agent_type")) {
                    agent_type = (String) hm.get("agent_type");
                }
                if (hm.containsKey("seller_id")) {
                    seller_id = (String) hm.get("seller_id");
                }

                //组装支付的参数 -------------
                String attach = ""; //	附加数据

                String buyer_id = ""; //	买方财付通账号  非必填
                String out_trade_no = ""; //商户系统内部的定单号，32个字符内、可包含字母, 确保在商户系统唯一
                String total_fee = ""; //总金额，以分为单位，不允许包含任何字、符号   int(10)
                String fee_type = "1"; //币种，1人民币  固定值 1

                String time_start = ""; //	订单生成时间 int(8)
                String time_expire = ""; //	订单失效时间  int(8)
                //附件
                String transport_fee = ""; //物流费用
                String transport_desc = ""; //物流说明
                String product_fee = ""; //商品费用
                String goods_tag = "";

                // The gateway trade number is the pay record id, not the order id, so each pay
                // record is a separate gateway trade.
                out_trade_no  = payRec.optString("payRecId");

                //商品描述：订单中所有商品的名称组合而成。
                StringBuffer productNameBuffer = new StringBuffer();
                // Item names are joined with a full-width bar and the trailing bar is then
                // removed. For example, items A and B give "A｜B｜", which becomes "A｜B". For an
                // order with no items, deleteCharAt is given index -1 and throws, which ends in
                // the generic error message.
                JSONArray productItems = OrderUtil.getItems(jOrder);
                String itemName = "";
                int length = productItems.length();
                for (int i = 0; i < length; i++) {
                    itemName = OrderItemUtil.getItemName(productItems.optJSONObject(i));
                    productNameBuffer.append(itemName).append("｜");
                }
                productNameBuffer.deleteCharAt(productNameBuffer.length() - 1);
                String body = productNameBuffer.toString();
                //商品名称
                String subject = "订单号：" + jOrder.optString("aliasCode");

                //商品总金额以分为单位
                long payMoneyAmount = payRec.optLong("needPayMoneyAmount");
                total_fee = String.valueOf(payMoneyAmount);


                //交易生成时间
                time_start = TenTradePayUtil.getCurrTime();
                //物流相关信息
                JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
                //商品金额 = 支付金额 - 运费
                long totalDeliveryPrice = Math.min(OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalDeliveryPrice), payMoneyAmount);
                long product_price = payMoneyAmount - totalDeliveryPrice;
                product_fee = String.valueOf(product_price);
                //运输费 总价以分为单位
                transport_fee = String.valueOf(totalDeliveryPrice);

                RequestHandler reqHandler = new RequestHandler(null, null);
                reqHandler.init();

                // Every setter runs before getRequestURL, which builds the URL from whatever key,
                // gateway and parameters the handler holds at that moment.
                reqHandler.setInput_charset(input_charset);
                reqHandler.setKey(key);
                reqHandler.setGateUrl(paygateway);
                reqHandler.setParameter("partner", partner);
                reqHandler.setParameter("out_trade_no", out_trade_no);
                reqHandler.setParameter("total_fee", total_fee);
                reqHandler.setParameter("return_url", return_url);
                reqHandler.setParameter("notify_url", notify_url);
                reqHandler.setParameter("body", body);
                reqHandler.setParameter("bank_type", bank_type);
                // The buyer's IP comes from the pay record, not from an HTTP request, since this
                // handler has none.
                reqHandler.setParameter("spbill_create_ip", payRec.optString("ip"));
                reqHandler.setParameter("fee_type", fee_type);
                reqHandler.setParameter("subject", subject);
                reqHandler.setParameter("sign_type", sign_type);
                reqHandler.setParameter("service_version", service_version);

                reqHandler.setParameter("input_charset", input_charset);

                reqHandler.setParameter("sign_key_index", sign_key_index);
                reqHandler.setParameter("attach", attach);

                reqHandler.setParameter("product_fee", product_fee);
                reqHandler.setParameter("transport_fee", transport_fee);
                reqHandler.setParameter("time_start", time_start);
                reqHandler.setParameter("time_expire", time_expire);
                reqHandler.setParameter("buyer_id", buyer_id);

                reqHandler.setParameter("goods_tag", goods_tag);
                reqHandler.setParameter("trade_mode", trade_mode);
                reqHandler.setParameter("transport_desc", transport_desc);
                reqHandler.setParameter("trans_type", trans_type);
                reqHandler.setParameter("agent_id", agent_id);
                reqHandler.setParameter("agent_type", agent_type);
                reqHandler.setParameter("seller_id", seller_id);

                // 请求的URL
                String requestUrl = reqHandler.getRequestURL();
                // The form has no script of its own. It carries the id payOrderForm so the page
                // embedding it can submit it, and target _top makes the gateway page replace the
                // whole window rather than a frame.
                html.append("<form name='payOrderForm' id='payOrderForm' target='_top' method='post' action='" + requestUrl + "'>");
                html = html.append("<input type='submit'  value='' style=\'cursor:pointer;\'>");
                html.append("</form>");
            } catch (Exception e) {
                // Any exception here, including casts, item parsing or building the URL, produces
                // this same message after the stack trace is printed.
                msg = "支付接口参数有误，请与管理员联系";
                e.printStackTrace();
                return msg;
            }

            return html.toString();
        }

    }

    /**
     * Returns an empty string when the order update succeeds or the record was already paid. It
     * returns a "succ_" text for intermediate guarantee-trade states and another message for each
     * failure. It expects the caller to have stored a ResponseHandler under the request attribute
     * "responseHandler".
     */
    @Override
    public String getFromBank(HttpServletRequest request, JSONObject payRec, String strMs, String signMs) throws Exception {
        String errorMsg = ""; //返回错误,或成功
        try {
            ResponseHandler resHandler = (ResponseHandler) request.getAttribute("responseHandler");

            if (resHandler != null) {
                //1。通过payRecId 对应的支付方式的id查出支付参数
                ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(payRec.optString("paymentId"));
                //2。取出商户密钥等参数
                String key = "";
                // Parameters are reloaded for each notification, and key and input_charset fall
                // back to empty strings when not configured.
                if (hm.containsKey("key")) {
                    key = (String) hm.get("key");
                }
                String input_charset = "";
                if (hm.containsKey("input_charset")) {
                    input_charset = (String) hm.get("input_charset");
                }
                // This built-in verification address is used unless the merchant configures
                // query_url.
                String queryNotifyIdUrl = "https://gw.tenpay.com/gateway/simpleverifynotifyid.xml";
                if (hm.containsKey("query_url")) {
                    queryNotifyIdUrl = (String) hm.get("query_url");
                }
                // Unlike key, partner writes the instance field. If partner is not configured, the
                // field keeps its earlier value, which is null on a fresh instance.
                if (hm.containsKey("partner")) {
                    partner = (String) hm.get("partner");
                }
                resHandler.setKey(key);
                resHandler.setInput_charset(input_charset);
                //判断签名及结果
                if (resHandler.isTenpaySign()) {
                    String notify_id = resHandler.getParameter("notify_id");
                    /* 创建通知验证的请求、通信及应答对象   */
                    RequestHandler queryReq = new RequestHandler(null, null);
                    TenpayHttpClient httpClient = new TenpayHttpClient();
                    ClientResponseHandler queryRes = new ClientResponseHandler();
                    //请求对象
                    queryReq.init();
                    queryReq.setKey(key);
                    queryReq.setGateUrl(queryNotifyIdUrl);
                    queryReq.setParameter("partner", partner);
                    queryReq.setParameter("notify_id", notify_id);
                    //通信对象
                    httpClient.setTimeOut(5);
                    //设置请求内容
                    httpClient.setReqContent(queryReq.getRequestURL());
                    // When the verification call fails, no state is examined and the response code
                    // and error info are returned.
                    if (httpClient.call()) {
                        queryRes.setContent(httpClient.getResContent());
                        queryRes.setKey(key);
                        String retcode = queryRes.getParameter("retcode");
                        //商户订单号
                        String out_trade_no = resHandler.getParameter("out_trade_no");
                        //财付通交易号
                        String transaction_id = resHandler.getParameter("transaction_id");
                        //总金额
                        String total_fee = resHandler.getParameter("total_fee");
                        //优惠卷金额
                        String discount = resHandler.getParameter("discount");
                        //支付结果
                        String trade_state = resHandler.getParameter("trade_state");
                        //交易模式
                        String trade_mode = resHandler.getParameter("trade_mode");
                        // The coupon discount is added to total_fee so the part covered by the
                        // coupon counts as paid. For example, total_fee 900 with discount 100
                        // gives 1000. longValue drops any fraction, and a blank total_fee leaves
                        // 0, which updateOrderHandler rejects unless the amount due is 0.
                        long totalFee = 0;//本次交易有效数字
                        if (StringUtils.isNotBlank(total_fee)) {
                            BigDecimal bigDecTotalFee = new BigDecimal(total_fee);
                            if (StringUtils.isNotBlank(discount)) {
                                bigDecTotalFee = bigDecTotalFee.add(new BigDecimal(discount));//优惠卷金额加到总金额上
                            }
                            totalFee = bigDecTotalFee.longValue();
                        }
                        //判断签名及结果
                        if (queryRes.isTenpaySign() && "0".equals(retcode)) {
                            // In instant mode only trade_state "0" updates the order. With any
                            // trade_mode other than "1" or "2", errorMsg stays empty and no order
                            // is touched.
                            if ("1".equals(trade_mode)) {
                                if ("0".equals(trade_state)) {
                                    errorMsg = updateOrderHandler(request, payRec, transaction_id, totalFee);
                                } else {
                                    //即时到帐付款失败
                                    errorMsg = "即时到账支付失败";
                                }
                            } else if ("2".equals(trade_mode)) {//中介担保
                                // In guarantee mode only state 0 updates the order. States 1, 2
                                // and 4 to 10 return "succ_" texts without changing anything, and
                                // any other value, including 3, returns a payment failure.
                                int iStatus = TenTradePayUtil.toInt(trade_state);
                                switch (iStatus) {
                                    case 0:
                                        //支付完成
                                        errorMsg = updateOrderHandler(request, payRec, transaction_id, totalFee);
                                        break;
                                    case 1:
                                        errorMsg = "succ_交易创建";
                                        break;
                                    case 2:
                                        errorMsg = "succ_收获地址填写完毕";
                                        break;
                                    case 4:
                                        errorMsg = "succ_卖家发货成功";
                                        break;
                                    case 5:
                                        errorMsg = "succ_买家收货确认，交易成功";
                                        break;
                                    case 6:
                                        errorMsg = "succ_交易关闭，未完成超时关闭";
                                        break;
                                    case 7:
                                        errorMsg = "succ_修改交易价格成功";
                                        break;
                                    case 8:
                                        errorMsg = "succ_买家发起退款";
                                        break;
                                    case 9:
                                        errorMsg = "succ_退款成功";
                                        break;
                                    case 10:
                                        errorMsg = "succ_退款关闭";
                                        break;
                                    default:
                                        errorMsg = "支付失败";
                                        break;
                                }
                            }
                        } else {
                            errorMsg = "查询验证签名失败或id验证失败,retcode:" + queryRes.getParameter("retcode");
                        }
                    } else {
                        errorMsg = "后台调用通信失败,原因为:" + httpClient.getResponseCode() + "," + httpClient.getErrInfo();
                    }
                } else {
                    errorMsg = "通知签名验证失败";
                }
                // This return applies only when a ResponseHandler was found; a missing one falls
                // through to the message after the try.
                return errorMsg;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The exception text is appended so the caller's message shows what failed.
            errorMsg = "数据通知处理失败，请与管理员联系" + e.getMessage();
            return errorMsg;
        }
        errorMsg = "获取对象错误（responseHandler），请与管理员联系！";
        return errorMsg;
    }

    @Override
    public JSONObject refund(JSONObject jPayRec) throws Exception {
        return null;
    }

    @Override
    public JSONObject query(JSONObject jPayRec) throws Exception {
        return null;
    }

    /**
     * Returns an empty string both on success and when the record was already paid. It returns a
     * message when the amount is short or paySuccess reports failure.
     */
    private String updateOrderHandler(HttpServletRequest request, JSONObject jPayRec, String transactionId, long totalFee) throws Exception {
        String errorMsg = "";
        String orderId = jPayRec.optString("orderId");
        JSONObject order = IsoneOrderEngine.orderService.getOrder(orderId);
        // 2.通过订单号得到买家有关信息操作者
        JSONObject jBuyInfo = OrderUtil.getBuyerInfo(order);
        String userId = jBuyInfo.optString("userId");
        //验证成功更新订单状态
        String tranSerialNo = transactionId;
        long LAmount = totalFee;

        JSONObject jPayInfo = OrderUtil.getPayRecsInfo(order);
        JSONObject newPayRec = jPayInfo.optJSONObject(jPayRec.optString("payRecId"));
        //该支付记录已经支付过，不再重复处理
        if ("1".equals(newPayRec.optString("state"))) {
            return errorMsg;
        }
        //实际支付金额不能少于支付记录的应付金额
        long needPayMoneyAmount = jPayRec.optLong("needPayMoneyAmount");
        // Underpayment is rejected, while overpayment is accepted and recorded in full. With 1000
        // due, 990 is rejected and 1100 is stored as paid.
        if (LAmount < needPayMoneyAmount) {
            errorMsg = "支付金额与应付金额不符，请与管理员联系！";
            return errorMsg;
        }
        OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.payMoneyAmount, LAmount);
        // The record's amount due becomes 0 once it is marked paid.
        OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.needPayMoneyAmount, 0l);
        newPayRec.put("tranSerialNo", tranSerialNo);
        newPayRec.put("state", "1");
        newPayRec.put("stateName", OrderHelper.getPayRecStateName("1"));
        //支付详情
        JSONObject jPayDetails = new JSONObject();
        jPayDetails.put("paymentId", newPayRec.optString("paymentId"));
        jPayDetails.put("paymentName", newPayRec.optString("paymentName"));
        jPayDetails.put("payInterfaceId", newPayRec.optString("payInterfaceId"));
        OrderPriceUtil.setPriceLongValue(jPayDetails, OrderPayPriceKey.payMoneyAmount, LAmount);
        jPayDetails.put("tranSerialNo", tranSerialNo);
        jPayDetails.put("state", "1");
        jPayDetails.put("stateName", OrderHelper.getPayRecStateName("1"));
        // One timestamp string serves as both createTime and payTime.
        String curTime = String.valueOf(System.currentTimeMillis());
        jPayDetails.put("createTime", curTime);
        jPayDetails.put("payTime", curTime);


        //支付相关的信息
        OrderUtil.setPayDetails(newPayRec, jPayDetails, userId);
        // 5。订单相关价格的修改
        JSONObject jPriceInfo = OrderUtil.getPriceInfo(order);
        long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
        long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice);
        // The order's amount due drops by the paid amount, floored at 0, and the paid total rises
        // by the same amount. For example, 3000 due and 0 paid with 1000 received gives 2000 due
        // and 1000 paid. Receiving 3500 instead gives 0 due and 3500 paid.
        totalOrderNeedPayPrice -= LAmount;
        if (totalOrderNeedPayPrice < 0) {
            totalOrderNeedPayPrice = 0;
        }
        totalOrderPayPrice += LAmount;
        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);
        // The order is saved before the status change, so the recorded payment stays even if
        // paySuccess then fails.
        IsoneOrderEngine.orderService.updateOrder(orderId, order, userId);
        //6.通过金额修改订单的状态
        if (totalOrderNeedPayPrice == 0 || PaymentUtil.checkCancelPay(orderId)) {
            Boolean isOk = paySuccess(request, orderId, userId);
            if (!isOk) {
                errorMsg = "修改订单状态失败，请与管理员联系！";
                return errorMsg;
            }
        }
        return errorMsg;
    }

}
