/*
 * Connects checkout to an external voucher payment gateway. getPayHTML reads the merchant's
 * parameters for the payment and builds a DES-encrypted order payload. It returns a GET form aimed
 * at the gateway. getFromBank handles the gateway's notification: it checks the returned order
 * number, decrypts the callback with the same derived key and marks the RealPayRecord paid.
 * checkBalance is a static balance lookup configured from the pay interface definition rather than
 * merchant parameters. The instance fields are filled by getPayHTML, and refund and query return
 * null.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.math.BigDecimal;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.HttpUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.applyimpl.jiaJuQuan.JiaJuQuanDesUtil;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class JiaJuQuanRealPay extends AbstractPayInterface {

    /**
     * Used only by checkBalance to load the pay interface definition whose default values supply
     * username, password and checkBalanceUrl.
     */
    static String payInterfaceId = "payi_160";// 家居券支付
    /**
     * These four fields are overwritten on each getPayHTML call; getFromBank reads its own locals
     * instead.
     */
    String paygateway = "";
    String return_url = "";
    String out_trade_no = "";
    String total_fee = "";

    @Override
    public String getPayHTML(JSONObject jRealPayRec) throws Exception {
        StringBuffer html = new StringBuffer();
        try {
            // The "0" default never reaches the payload, because a missing store_code returns
            // before store_code is read.
            String store_code = "0";
            String username = "";
            String password = "";
            // 获得支付接口的基本参数
            String paymentId = jRealPayRec.optString("paymentId");
            // Required keys are checked in a fixed order and the first missing one returns a
            // message string instead of HTML, so callers get a String either way.
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            if (hm.size() <= 0) {
                return "支付接口参数没有配置，请与管理员联系";
            }
            if (!hm.containsKey("paygateway")) {
                return "示例品牌家居券支付网关paygateway没有配置，请与管理员联系！";
            }
            paygateway = (String) hm.get("paygateway");
            if (!hm.containsKey("username")) {
                return "示例品牌家居券支付网关username没有配置，请与管理员联系！";
            }
            username = (String) hm.get("username");
            if (!hm.containsKey("password")) {
                return "示例品牌家居券支付网关password没有配置，请与管理员联系！";
            }
            password = (String) hm.get("password");


            if (!hm.containsKey("store_code")) {
                return "示例品牌家居券支付网关store_code没有配置，请与管理员联系！";
            }
            store_code = (String) hm.get("store_code");

            // 后台通知地址
            return_url = "";
            if (hm.containsKey("return_url")) {
                return_url = (String) hm.get("return_url");
            }
            // return_url is optional in the configuration and is passed through
            // PaymentUtil.getHttpUrl with "/payment"; a blank result aborts. The message says
            // back_url because the value is sent under that name in the order payload.
            return_url = PaymentUtil.getHttpUrl(return_url, "/payment");
            if (StringUtils.isBlank(return_url)) {
                return "参数back_url配置不正确，请与管理员联系！";
            }
            // 获得订单的基本参数
            out_trade_no = jRealPayRec.optString("outerId");
            total_fee = PriceUtil.getMoneyValue(jRealPayRec.optLong("needPayMoneyAmount"));

            // 获得支付数据
            String order_info = getOrderInfo(out_trade_no, username, store_code, password, return_url, total_fee, out_trade_no);
            // org_order and username travel in clear text beside the encrypted order_info so the
            // gateway can derive the same key from the order number, username and password.
            html.append("<form name='payOrderForm' id='payOrderForm' target='_top' method='get' action='" + paygateway + "'>");
            html.append("<input name='org_order' type='hidden' value='" + out_trade_no + "'>");
            html.append("<input name='username' type='hidden' value='" + username + "'>");
            html.append("<input name='order_info' type='hidden' value='" + order_info + "'>");
            html.append("<input type='submit' value='提交' style='cursor:pointer;'>");
            html.append("</form>");

        } catch (Exception e) {
            // Any exception, including one from encryption, collapses into the generic
            // configuration message.
            e.printStackTrace();
            return "支付接口参数有误，请与管理员联系";
        }
        return html.toString();
    }

    @Override
    public String getFromBank(HttpServletRequest request, JSONObject jRealPayRec, String strMs, String signMs) throws Exception {
        try {
            String username = "";
            String password = "";
            // org_order is the outerId this class sent in the form; callback carries the encrypted
            // result.
            String org_order = request.getParameter("org_order");//商户订单号，自己上送的outerId
            String callback = request.getParameter("callback");

            // 获得支付接口的基本参数
            String paymentId = jRealPayRec.optString("paymentId");
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            if (hm.size() <= 0) {
                return "支付接口参数没有配置，请与管理员联系";
            }
            if (!hm.containsKey("username")) {
                return "示例品牌家居券支付网关username没有配置，请与管理员联系！";
            }
            username = (String) hm.get("username");
            if (!hm.containsKey("password")) {
                return "示例品牌家居券支付网关password没有配置，请与管理员联系！";
            }
            password = (String) hm.get("password");

            // The key is derived from org_order, so the notification must name this record's
            // outerId before decryption is attempted; a mismatch is reported as a signature
            // failure.
            if (!StringUtils.equals(org_order, jRealPayRec.optString("outerId"))) {
                return "通信通知数据签名失败";
            }
            // A blank decryption result is treated like a wrong key and reported as a signature
            // failure.
            String callbackValue = decryptCallback(callback, org_order, username, password);
            if (StringUtils.isBlank(callbackValue)) {
                return "通信通知数据签名失败";
            }
            JSONObject jReturnResult = new JSONObject(callbackValue);
            String order_code = jReturnResult.optString("order_code");//商城的订单编号
            String coupon_code = jReturnResult.optString("coupon_code");//券码
            String status = jReturnResult.optString("status");
            // Only status "1" counts as success; any other value, including an empty one, is
            // echoed back in the message.
            if (!status.equals("1")) {
                return "通信通知失败,返回的status为：" + status;
            }

            // 0.判断通知记录是否重复,如果存在，则不改变订单状态
            String realPayRecId = jRealPayRec.getString("id");
            RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecId);
            if (rpr == null) {
                return "支付记录不存在，请与管理员联系！";
            }
            String trade_no = rpr.getBankSN();
            // The bank serial is built as order_code|coupon_code, e.g. "A100" and "C7" give
            // "A100|C7". A repeat notification with the same serial on a record already "paid"
            // returns "payed" without rewriting it. A matching serial on an unpaid record falls
            // through to the update.
            String tranSerialNo = order_code + "|" + coupon_code;
            if (StringUtils.equals(tranSerialNo, trade_no)) {
                if ("paid".equals(rpr.getPayState())) {
                    return "payed";
                }
            }

            // 1.保存通知记录，更新订单支付状态
            BigDecimal LAmount = rpr.getNeedPayMoneyAmount();
            rpr.setBankSN(tranSerialNo);
            rpr.setPaidMoneyAmount(LAmount);
            rpr.setPayState("paid");
            rpr.setPaidTime(System.currentTimeMillis());
            IsoneModulesEngine.realPayRecordService.updateRealPayRecord(rpr.getId(), rpr);
            // An empty string marks success; every other return path yields a non-empty string.
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            return "数据通知处理失败，请与管理员联系";
        }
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
     * 查询优惠券余额
     *
     * @param jParams
     */
    public static JSONObject checkBalance(JSONObject jParams) throws Exception {
        // Results use "code": 101–106 for missing input or configuration, 120/121 for gateway
        // responses, 110 for exceptions and "0" with "value" on success.
        JSONObject jResult = new JSONObject();
        try {
            String couponid = jParams.optString("couponid");
            String phone = jParams.optString("phone");
            if (StringUtils.isBlank(couponid)) {
                jResult.put("code", "101");
                jResult.put("msg", "必要的couponid参数为空");
                return jResult;
            }
            if (StringUtils.isBlank(phone)) {
                jResult.put("code", "102");
                jResult.put("msg", "必要的phone参数为空");
                return jResult;
            }
            JSONObject jPayInterface = IsoneModulesEngine.payInterfaceService.getPayInterface(payInterfaceId);
            if (jPayInterface == null) {
                jResult.put("code", "103");
                jResult.put("msg", "支付接口不存在");
                return jResult;
            }
            // Values come from values.<key>.defaultValue of the pay interface definition via
            // getValueByKey, so missing entries arrive as "" and fail the blank checks below.
            String username = getValueByKey(jPayInterface, "username");
            String password = getValueByKey(jPayInterface, "password");
            String checkBalanceUrl = getValueByKey(jPayInterface, "checkBalanceUrl");
            if (StringUtils.isBlank(username)) {
                jResult.put("code", "104");
                jResult.put("msg", "支付接口username参数未配置");
                return jResult;
            }
            if (StringUtils.isBlank(password)) {
                jResult.put("code", "105");
                jResult.put("msg", "支付接口password参数未配置");
                return jResult;
            }
            if (StringUtils.isBlank(checkBalanceUrl)) {
                jResult.put("code", "106");
                jResult.put("msg", "支付接口checkBalanceUrl参数未配置");
                return jResult;
            }
            JSONObject postData = new JSONObject();
            postData.put("couponid", couponid);
            postData.put("phone", phone);
            postData.put("username", username);
            // The password field carries a double MD5 of the salted password, not the raw
            // password.
            postData.put("password", getCheckBalanceDesKey(username, password));
            String s = HttpUtil.post(checkBalanceUrl, postData);
            if (StringUtils.isBlank(s)) {
                jResult.put("code", "120");
                jResult.put("msg", "接口返回数据为空");
                return jResult;
            }
            JSONObject jResponse = new JSONObject(s);
            String status = jResponse.optString("status");
            // optString turns a boolean true into "true", so either a JSON boolean or the string
            // passes.
            if (!status.equals("true")) {
                jResult.put("code", "121");
                jResult.put("msg", jResponse.optString("errorMsg"));
                return jResult;
            }
            jResult.put("code", "0");
            jResult.put("value", jResponse.optString("value"));
            return jResult;
        } catch (Exception e) {
            e.printStackTrace();
            jResult.put("code", "110");
            jResult.put("msg", "操作出现异常，异常信息为：" + e.getMessage());
            return jResult;
        }
    }

    /**
     * Returns null when product info is not code "0"; otherwise the order JSON is DES-encrypted
     * with an 8-character key bound to org_order.
     */
    private String getOrderInfo(String org_order, String username, String store_code, String password, String back_url, String total_price, String outerId) throws Exception {
        String desKey = getDesKey(org_order, username, password);
        JSONObject jProductInfo = getProductInfoByVirtual(outerId, total_price);
        if (!jProductInfo.optString("code").equals("0")) {
            return null;
        }
        JSONArray jProductInfoList = jProductInfo.optJSONArray("recordList");
        String prod_num = jProductInfo.optString("productNumber");
        JSONObject jOrderInfo = new JSONObject();
        jOrderInfo.put("org_order", org_order);
        jOrderInfo.put("username", username);
        jOrderInfo.put("store_code", store_code);
        jOrderInfo.put("total_price", total_price);
        jOrderInfo.put("prod_num", prod_num);
        jOrderInfo.put("back_url", back_url);
        jOrderInfo.put("prod_info", jProductInfoList);
        // The same key is rebuilt by decryptCallback, so getDesKey must stay identical for both
        // directions.
        return JiaJuQuanDesUtil.encryptDesCipher(desKey, jOrderInfo.toString());
    }

    /**
     * 获得虚拟订单的产品信息
     *
     * @param productName 产品名称
     * @param totalPrice  产品金额
     */
    private JSONObject getProductInfoByVirtual(String productName, String totalPrice) throws Exception {
        // Builds one synthetic line item of prod_type "1" whose name and price are the given
        // values, with productNumber fixed at "1".
        JSONObject result = new JSONObject();
        try {
            JSONArray recordList = new JSONArray();
            JSONObject record = new JSONObject();
            record.put("prod_type", "1");
            record.put("prod_name", productName);
            record.put("total_price", totalPrice);
            recordList.put(record);
            result.put("code", "0");
            result.put("productNumber", "1");
            result.put("recordList", recordList);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            result.put("code", "110");
            return result;
        }
    }

    /**
     * Resolves the pay record id through orderService and splits its comma-separated orderIds,
     * skipping blank entries. It adds one record per order item, named by realSkuId and priced by
     * fTotalPrice. productNumber is set to "1" whatever the record count.
     */
    private JSONObject getProductInfo(String outerId) throws Exception {
        JSONObject result = new JSONObject();
        try {
            JSONArray recordList = new JSONArray();
            String realPayRecId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(outerId);
            RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecId);
            String orderIds = rpr.getOrderIds();

            String[] ids = orderIds.split(",");
            for (int k = 0; k < ids.length; k++) {
                String orderId = ids[k];
                if (StringUtils.isBlank(orderId)) {
                    continue;
                }
                JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
                JSONArray items = OrderUtil.getItems(jOrder);
                //订单下面到包含的产品信息循环拼接json数据
                for (int i = 0; i < items.length(); i++) {
                    JSONObject jItem = items.optJSONObject(i);
                    JSONObject jPriceInfo = OrderItemUtil.getItemPriceInfo(jItem);
                    JSONObject record = new JSONObject();
                    record.put("prod_type", "1");
                    record.put("prod_name", jItem.optString("realSkuId"));
                    record.put("total_price", jPriceInfo.optString("fTotalPrice"));
                    recordList.put(record);
                }
            }
            result.put("code", "0");
            result.put("productNumber", "1");
            result.put("recordList", recordList);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while loading orders or items yields code "110" with no record list.
            result.put("code", "110");
            return result;
        }
    }

    /**
     * md5Hex(password + "{" + username + "}") is salted with the username, then hashed again with
     * org_order and username. The key is the first 8 hex characters, e.g. a digest starting
     * "3f2a9c1e…" gives "3f2a9c1e".
     */
    private String getDesKey(String org_order, String username, String password) throws Exception {
        String realPassword = DigestUtils.md5Hex(password + "{" + username + "}");
        String desKey = DigestUtils.md5Hex(org_order + "_" + username + "_" + realPassword);
        return desKey.substring(0, 8);
    }

    /**
     * Unlike getDesKey, no order number is involved and the full 32-character hex digest of the
     * salted hash is returned.
     */
    private static String getCheckBalanceDesKey(String username, String password) throws Exception {
        String realPassword = DigestUtils.md5Hex(password + "{" + username + "}");
        return DigestUtils.md5Hex(realPassword);
    }

    /**
     * Decryption only succeeds when org_order, username and password match the values used in
     * getOrderInfo.
     */
    private String decryptCallback(String callback, String org_order, String username, String password) throws Exception {
        String desKey = getDesKey(org_order, username, password);
        return JiaJuQuanDesUtil.decryptDesCipher(desKey, callback);
    }

    /**
     * Walks values.<key>.defaultValue, returning "" when either level is absent.
     */
    static String getValueByKey(JSONObject jPayInterface, String key) throws Exception {
        JSONObject values = jPayInterface.optJSONObject("values");
        if (values == null) {
            return "";
        }
        JSONObject jValue = values.optJSONObject(key);
        if (jValue == null) {
            return "";
        }
        return jValue.optString("defaultValue");
    }

}
