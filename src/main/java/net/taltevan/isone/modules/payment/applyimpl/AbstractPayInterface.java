/*
 * Base for payment gateway adapters: subclasses must build the pay page (getPayHTML) and handle
 * the gateway's result (getFromBank). The refund, query, refund notification, token check and
 * account file hooks have default bodies that return null or true, or do nothing. paySuccess is
 * the shared step that hands a paid order to OrderStateAutoDealHelper. The package-private fields
 * hold default gateway parameters that subclasses in this package can read or overwrite.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.orderrule.OrderStateAutoDealHelper;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractPayInterface {
    public static final String PAYMENT_TYPE_PRODUCT = "1";

    public static final String ORDER_STATUS_TRADE_FINISHED = "TRADE_FINISHED";
    public static final String ORDER_STATUS_TRADE_SUCCESS = "TRADE_SUCCESS";
    public static final String ORDER_STATUS_WAIT_SELLER_SEND_GOODS = "WAIT_SELLER_SEND_GOODS";

    String paygateway = "";
    String service = "";
    String partner = "";
    String notify_url = "";
    String return_url = "";
    String sign = "";
    String sign_type = "MD5";
    String input_charset = "GBK";
    String show_url = "";

    String subject = "";
    String body = "";
    String out_trade_no = "";
    String total_fee = "";
    String quantity = "1";
    String payment_type = "1";

    String key = "";
    String seller_email = "";
    String paymethod = "bankPay";
    String defaultbank = "";

    String query_url = "";
    String icon = "images/btn_pay.gif";
    int icon_width = 162;
    int icon_height = 36;

    String extra_common_param = "";

//    for check
    String notify_id = "";
    String trade_no = "";

    public abstract String getPayHTML(JSONObject jPayRec) throws Exception;

    public abstract String getFromBank(HttpServletRequest request, JSONObject payRec,String strMs,String signMs) throws Exception;

    /**
     * The default returns null, which by the inline note means the refund did not succeed; a
     * subclass overrides it to support refunds.
     */
    public JSONObject refund(JSONObject jRefundRec) throws Exception {
        //退款申请；如果退款成功，返回退款信息（JSON类型），否则返回null
        return null;
    }

    public JSONObject query(JSONObject jPayRec) throws Exception {
        //查单；如果支付成功，返回支付信息（JSON类型），否则返回null
        return null;
    }

    public JSONObject refundNotify(HttpServletRequest request, JSONObject jPayRec) throws Exception {
        //退款交易异步通知;如果退款成功，返回退款信息（JSON类型），否则返回null
        return null;
    }

    /**
     * Loads the order by ID and runs the automatic order state handling on it. Returns false only
     * when a JSONException is caught; any other exception propagates to the caller.
     */
    public boolean paySuccess(HttpServletRequest request, String orderId,String userId) throws Exception{
        boolean isOK = Boolean.FALSE;
        try {
            OrderStateAutoDealHelper.doOrderStateAutoDeal(request,IsoneOrderEngine.orderService.getOrder(orderId),userId,"第三方支付接口对接");
            isOK = Boolean.TRUE;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return isOK;
    }

    /**
     * The default accepts every token; a subclass that checks signatures overrides it.
     */
    public boolean verifyAuthToken(String paymentId, String plainData, String checkValue) throws Exception{
        return true;
    }

    public void downloadAccountFile(String paymentId,String date) throws Exception{

    }

    /**
     * The default returns null rather than an empty list.
     */
    public List<String> getAccountFileContent(String payInterfaceId,String date,String type,String merchantId,String encoding) throws Exception {
        return null;
    }
}
