package net.taltevan.isone.modules.payment.applyimpl.encrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import net.taltevan.isone.modules.payment.applyimpl.AliQuickpay;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.bankcommShortcutUtil.model.IsoMsgFactory;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.alipayutil.Alipay_fuction;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.weixinpayutil.util.WXUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.wxnativepayutil.WxNativePayHelper;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.wxnativepayutil.WxNativePayHttpClient;

import org.junit.Test;

/**
 * The MD5 rules that payment notifications are verified by, and the MAC'd 8583 form of bank replies.
 */
public class PaymentSignTest {

    /** The sign the Alipay pay page sends is the one the notify check recomputes; a changed amount fails. */
    @Test
    public void alipayNotifySignMatchesRequestSign() {
        String sign = AliQuickpay.createUrl_Post("", "create_direct_pay_by_user", "MD5", "pr_1", "GBK", "2088", "k3y",
                "", "", "12.34", "1", "s@x.cn", "订单号:A1", "http://localhost/n", "", "bankPay", "", "");
        Map<String, String> notify = new HashMap<String, String>();
        notify.put("service", "create_direct_pay_by_user");
        notify.put("partner", "2088");
        notify.put("subject", "订单号:A1");
        notify.put("out_trade_no", "pr_1");
        notify.put("total_fee", "12.34");
        notify.put("payment_type", "1");
        notify.put("seller_email", "s@x.cn");
        notify.put("notify_url", "http://localhost/n");
        notify.put("paymethod", "bankPay");
        notify.put("_input_charset", "GBK");
        notify.put("body", "");
        notify.put("sign", sign);
        notify.put("sign_type", "MD5");
        assertEquals(sign, Alipay_fuction.sign(notify, "k3y", "GBK"));
        notify.put("total_fee", "0.01");
        assertNotEquals(sign, Alipay_fuction.sign(notify, "k3y", "GBK"));
    }

    /** A signed WeChat request read back from its XML validates; a changed fee or a missing sign does not. */
    @Test
    public void wechatSignSurvivesXmlAndRejectsTampering() throws Exception {
        WxNativePayHelper helper = new WxNativePayHelper();
        helper.setAppKey("pk");
        helper.setParameter("appid", "wx1");
        helper.setParameter("body", "测试 & <商品>");
        helper.setParameter("total_fee", "100");
        helper.setParameter("device_info", "");
        helper.createSign();
        Map<String, String> parsed = WxNativePayHttpClient.doXMLParse(helper.parametersToXml());
        assertTrue(WXUtil.validate(parsed, "pk", "UTF-8"));
        assertFalse(WXUtil.validate(parsed, "other", "UTF-8"));
        parsed.put("total_fee", "1");
        assertFalse(WXUtil.validate(parsed, "pk", "UTF-8"));
        parsed.remove("sign");
        assertFalse(WXUtil.validate(parsed, "pk", "UTF-8"));
    }

    /** A bank reply carrying a 19-digit card number reads back its amount and result code and passes the MAC check. */
    @Test
    public void bankcommReplyWithOddLengthCardReadsBack() throws Exception {
        IsoMsgFactory factory = new IsoMsgFactory();
        factory.setMacKey("0123456789ABCDEF");
        Map<String, String> reply = new HashMap<String, String>();
        reply.put("0", "0210");
        reply.put("2", "6222021234567890123");
        reply.put("4", "1250");
        reply.put("39", "00");
        byte[] bytes = factory.pack(reply).getBytes("gb2312");
        Map<String, String> read = factory.unpack(bytes);
        assertEquals("000000001250", read.get("4"));
        assertEquals("00", read.get("39"));
        assertTrue(factory.verifyMacValue(bytes));
    }
}
