/*
 * Drives payment gateway callbacks end to end through the callback entry. Each gateway test builds
 * a shop, registers the gateway with addPayment, places an order, renders the pay form with
 * payForm, and builds the bank's notify or return from fields in that form. It signs those
 * parameters, posts them through notify to PaymentUtil.getFromBank, and checks the stored order
 * with assertPaid. Where a gateway confirms a notify with the bank, bank() runs a local HTTP
 * server that answers from a lambda, often backed by a set of notify ids the test marks as
 * genuine. Forged signatures are posted before genuine ones, so each refusal is checked while the
 * order is still unpaid.
 */
package net.taltevan.isone.modules.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import chinapay.SecureLink;

import com.bankcomm.netpay.Production;
import com.crbank.netpay.sign.NetpaySignature;
import com.infosec.n.NetSignServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.taltevan.isone.functions.order.OrderFunction;
import net.taltevan.isone.functions.user.MemberFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.jobs.bean.TaskBean;
import net.taltevan.isone.modules.jobs.impl.JavascriptTask;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.ShopFixture;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.payment.applyimpl.Alipay;
import net.taltevan.isone.modules.payment.applyimpl.BankcommPayRealPay;
import net.taltevan.isone.modules.payment.applyimpl.ChinaBankPay;
import net.taltevan.isone.modules.payment.applyimpl.ChinaPay;
import net.taltevan.isone.modules.payment.applyimpl.HuaRunBankPay;
import net.taltevan.isone.modules.payment.applyimpl.Paypal_wps;
import net.taltevan.isone.modules.payment.applyimpl.TenPay;
import net.taltevan.isone.modules.payment.applyimpl.TenPayRealPay;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.alipayutil.Alipay_fuction;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.bankcommUtil.BankcommConifg;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpay.PartnerHelperBase;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpayv2util.RequestHandler;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpayv2util.util.MD5Util;
import net.taltevan.isone.modules.payment.tradequerytask.utils.AccountFileDownloadUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.weixinpayutil.client.WxRefundHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/** The banks' return and notify calls, through the callback entry (payment/router.jsp). */
public class PaymentCallbackJobsTest {

    /**
     * The merchant's TenPay key goes into the gateway settings and also signs the notify, so only
     * signatures made with it match.
     */
    private static final String KEY = "merchant-tenpay-key";

    /** The merchant's TenPay payment on this pay interface (its class TenPay or TenPayRealPay), set up as a merchant sets it up. */
    private static String tenPayPayment(ShopFixture shop, String payInterfaceId, Class<?> api, String queryUrl) throws Exception {
        // Settings are name/value pairs read in order by addPayment, and return_url and notify_url
        // both point at the callback entry. queryUrl is empty for TenPay and points at the local
        // verify server for TenPayRealPay.
        return addPayment(shop, payInterfaceId, api, "url", "http://127.0.0.1:9/pay?", "key", KEY, "partner", "1900", "fee_type", "1",
                "icon", "images/btn_pay.gif", "return_url", "/payment/router.jsp", "notify_url", "/payment/router.jsp", "query_url", queryUrl);
    }

    /** The bank's notify for the TenPay form (its out_trade_no and total_fee): paid in full. */
    private static Map<String, String> tenPayNotify(String form) {
        // Copies out_trade_no and total_fee from the form's query string, taking each value up to
        // the next & or quote. The assert fails with the whole form as its message if either one
        // is missing.
        Map<String, String> params = new HashMap<String, String>();
        for (String name : new String[] {"out_trade_no", "total_fee"}) {
            Matcher m = Pattern.compile("[?&]" + name + "=([^&']*)").matcher(form);
            assertTrue(form, m.find());
            params.put(name, m.group(1));
        }
        params.put("trade_state", "0");
        params.put("trade_mode", "1");
        // Transaction and notify ids are fresh on each call, so one notify never repeats another's
        // ids.
        params.put("transaction_id", ShopFixture.unique("TX"));
        params.put("notify_id", ShopFixture.unique("N"));
        return params;
    }

    // TenPay reads the order's pay record: the pay page's form names it, and the bank's notify for it, signed with the
    // merchant's key, pays the order; one signed with another key changes nothing.
    @Test
    public void tenPayFormPaysOrder() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        String paymentId = tenPayPayment(shop, IPayInterfaceService.PAY_ID_TENPAY, TenPay.class, "");
        JSONObject order = shop.placeOrder(2);
        Map<String, String> params = tenPayNotify(payForm(shop, order, paymentId));
        // The form's out_trade_no must be the key of the order's first pay record.
        assertEquals(OrderUtil.getPayRecsInfo(order).keys().next(), params.get("out_trade_no"));
        // The forged key comes first, so the refused notify is checked against an unpaid order
        // before the merchant's key pays it.
        for (String key : new String[] {"forged-key", KEY}) {
            // Each round signs the filtered parameters with "&key=" plus the key, in GBK, and
            // replaces any earlier signature.
            params.put("sign", PartnerHelperBase.buildPartnersign(PartnerHelperBase.paramFilter(params), "&key=" + key, "GBK"));
            String answer = PaymentUtil.getFromBank(notify(params));
            // The message is the answer itself: an empty answer means the notify was accepted, and
            // it must be empty exactly when the key is the merchant's.
            assertEquals(answer, key.equals(KEY), answer.isEmpty());
            assertPaid(order, key.equals(KEY));
        }
    }

    // A pay interface whose class is TenPayRealPay reads the order's real pay record: the form names it, and the bank's
    // notify for it (its notify id checked with the bank) pays the order; one signed with another key changes nothing.
    @Test
    public void tenPayRealPayFormPaysOrder() throws Exception {
        // A concurrent set, because the server's handler thread reads it while the test thread
        // adds to it.
        Set<String> notified = ConcurrentHashMap.newKeySet();
        // The reply a genuine check gets: retcode 0, signed with KEY in the same MD5 scheme the
        // gateway checks.
        String signedOk = "<root><retcode>0</retcode><sign>"
                + MD5Util.MD5Encode(RequestHandler.buildSignSource(Collections.singletonMap("retcode", "0"), KEY), "GBK") + "</sign></root>";
        // Pulls notify_id out of the call text. If no notify_id is present, replaceAll leaves the
        // whole call, which is never in the set, so the bank answers retcode 88.
        HttpServer bank = bank(call -> notified.contains(call.replaceAll(".*notify_id=([^&]*).*", "$1")) ? signedOk : "<root><retcode>88</retcode></root>");
        try {
            ShopFixture shop = ShopFixture.shop();
            String paymentId = tenPayPayment(shop, "payi_8_real", TenPayRealPay.class, "http://127.0.0.1:" + bank.getAddress().getPort() + "/verify");
            JSONObject order = shop.placeOrder(2);
            Map<String, String> params = tenPayNotify(payForm(shop, order, paymentId));
            // TenPayRealPay's form must name a real pay record, not the order's own one.
            assertTrue(RealPayRecordUtil.isRealPayRec(params.get("out_trade_no")));
            // Marked as genuine before posting, so the bank confirms this notify.
            notified.add(params.get("notify_id"));
            for (String key : new String[] {"forged-key", KEY}) {
                // The old signature is removed first, or buildSignSource would include it in the
                // text being signed.
                params.remove("sign");
                params.put("sign", MD5Util.MD5Encode(RequestHandler.buildSignSource(params, key), "GBK"));
                String answer = PaymentUtil.getFromBank(notify(params));
                assertEquals(answer, key.equals(KEY), answer.isEmpty());
                assertPaid(order, key.equals(KEY));
            }
        } finally {
            bank.stop(0);
        }
    }

    // ChinaBankPay: the bank's notify, signed with the merchant's key, pays the order; the same notify again (the
    // browser's return after the server's notify) adds nothing to what the order has paid.
    @Test
    public void chinaBankPayRepeatedNotifyPaysOnce() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        String paymentId = addPayment(shop, "payi_chinabank", ChinaBankPay.class, "payGateUrl", "http://127.0.0.1:9/pay", "merId", "1001",
                "key", "chinabank-key", "paeUrl", "/payment/router.jsp", "icon", "images/btn_pay.gif");
        JSONObject order = shop.placeOrder(2);
        payForm(shop, order, paymentId);
        Map<String, String> params = new HashMap<String, String>();
        // The pay record id is read from the stored order after the form has been rendered, not
        // from the placed order.
        params.put("v_oid", (String) OrderUtil.getPayRecsInfo(IsoneOrderEngine.orderService.getOrder(OrderUtil.getOrderId(order))).keys().next());
        params.put("v_pstatus", "20");
        params.put("v_amount", "25.00");
        params.put("v_moneytype", "CNY");
        // The signature is MD5 over v_oid, v_pstatus, v_amount, v_moneytype and the key, joined
        // together: v_oid followed by "2025.00CNYchinabank-key", then upper-cased.
        params.put("v_md5str", ChinaBankPay.md5(params.get("v_oid") + "2025.00CNYchinabank-key").toUpperCase());
        // The same notify is posted twice: both are accepted, and the paid total stays 2500 cents
        // (25.00) rather than doubling.
        for (int i = 0; i < 2; i++) {
            String answer = PaymentUtil.getFromBank(notify(params));
            assertEquals(answer, "", answer);
            assertPaid(order, true);
            JSONObject stored = IsoneOrderEngine.orderService.getOrder(OrderUtil.getOrderId(order));
            assertEquals(2500, OrderPriceUtil.getPriceLongValue(OrderUtil.getPriceInfo(stored), OrderPriceKey.totalOrderPayPrice));
        }
    }

    /** The bank's server for the gateway's checks: answers each call (its query and body) with answer's text. */
    public static HttpServer bank(Function<String, String> answer) throws Exception {
        // Listens on loopback on a free port; callers read the port back to build their URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The call is the raw query, then "&", then the body, so a notify_id regex finds it in
            // either one. A request with no query starts with "null".
            String call = exchange.getRequestURI().getRawQuery() + "&" + new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            // Encoded as GBK, and the byte length is sent before the body is written.
            byte[] bytes = answer.apply(call).getBytes("GBK");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    /** A gateway of the platform (by its fixed id), taken on by the merchant with these settings; returns the payment id. */
    public static String addPayment(ShopFixture shop, String payInterfaceId, Class<?> api, String... settings) throws Exception {
        // Registers the platform's pay interface only when its id is not known yet, so later shops
        // and tests reuse it.
        if (IsoneModulesEngine.payInterfaceService.getPayInterface(payInterfaceId) == null) {
            IsoneModulesEngine.payInterfaceService.addPayInterface(new JSONObject().put("id", payInterfaceId)
                    .put("payInterfaceName", api.getSimpleName()).put("isPayOnLine", "Y").put("payInterfaceAPI", api.getName()));
        }
        JSONObject values = new JSONObject();
        // Walks the settings two at a time as name and value and stores each one as {innerName,
        // value} under its name. An odd count throws on settings[i + 1].
        for (int i = 0; i < settings.length; i += 2) {
            values.put(settings[i], new JSONObject().put("innerName", settings[i]).put("value", settings[i + 1]));
        }
        return IsoneModulesEngine.merchantPaymentService.addMerchantPayment(new JSONObject().put("payInterfaceId", payInterfaceId)
                .put("merchantId", shop.merchantId).put("isInheritHeadMerchant", "N").put("values", values), shop.merchantId, payInterfaceId);
    }

    /** The buyer picks the payment in the storefront; the pay page's form for the open order (25.00 to pay). */
    private static String payForm(ShopFixture shop, JSONObject order, String paymentId) throws Exception {
        // Saving the selection first makes getPayHTML render the form for this payment.
        MemberFunction.saveTradeInfo(shop.buyerId, "selectedPaymentId", paymentId);
        return OrderFunction.getPayHTML(order);
    }

    private static String field(String form, String name) {
        // Matches only hidden inputs written with exactly this attribute order and single quotes,
        // and fails with the form as the message when the field is missing.
        Matcher m = Pattern.compile("name='" + name + "' type='hidden' value='([^']*)'").matcher(form);
        assertTrue(form, m.find());
        return m.group(1);
    }

    private static MockHttpServletRequest notify(Map<String, String> params) {
        // A POST to the callback path carrying only the given parameters.
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/payment/router.jsp");
        request.setParameters(params);
        return request;
    }

    /** The order is paid (p201), its pay record too, and the buyer's paid notice is queued. */
    private static void assertPaid(JSONObject order, boolean paid) throws Exception {
        // Reads the order again, because the object passed in is the snapshot from before payment.
        JSONObject stored = IsoneOrderEngine.orderService.getOrder(OrderUtil.getOrderId(order));
        JSONObject payRecs = OrderUtil.getPayRecsInfo(stored);
        // The first pay record's state is "1" once paid and "0" otherwise.
        assertEquals(paid ? "1" : "0", payRecs.getJSONObject((String) payRecs.keys().next()).optString("state"));
        assertEquals(paid ? OrderState.p201 : OrderState.p200, OrderUtil.getPayStateValue(OrderUtil.getStates(stored)));
        String alias = OrderUtil.getOrderAliasCode(order);
        boolean noticed = false;
        for (JSONObject sms : IsoneModulesEngine.sms.getSendQueList()) {
            // Any queued SMS that starts with the paid notice for the last four characters of the
            // order alias counts as the notice.
            noticed |= sms.optString("message").startsWith("您的订单" + alias.substring(alias.length() - 4) + "已支付");
        }
        // Requires the notice exactly when the order is paid, so a refused notify must queue none.
        assertEquals(paid, noticed);
    }

    private static File keyFile(byte[] encoded) throws Exception {
        // A temp file holding the raw encoded key bytes (PKCS#8 for a private key, X.509 for a
        // public one), deleted when the JVM exits.
        File file = File.createTempFile("key", ".der");
        file.deleteOnExit();
        Files.write(file.toPath(), encoded);
        return file;
    }

    // ChinaPay: the pay page's form is for the order's real pay record; the bank's notify for it, signed with the
    // bank's key, pays the order; one signed with another key changes nothing.
    @Test
    public void chinaPayRealPayRecordPaysOrder() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        // Two pairs are made: the merchant's private key signs the form, and the bank's public key
        // in pubKeyFile checks the notify.
        rsa.initialize(1024);
        KeyPair merchantKey = rsa.generateKeyPair();
        KeyPair bankKey = rsa.generateKeyPair();
        String paymentId = addPayment(shop, IPayInterfaceService.PAY_ID_CHINA_PAY, ChinaPay.class, "actionUrl", "http://127.0.0.1:9/pay",
                "merId", "808080", "version", "20100304", "bgRetUrl", "/payment/router.jsp", "pageRetUrl", "/payment/router.jsp",
                "merKeyFile", keyFile(merchantKey.getPrivate().getEncoded()).getPath(),
                "pubKeyFile", keyFile(bankKey.getPublic().getEncoded()).getPath());
        JSONObject order = shop.placeOrder(2);
        // The order's own pay record is no real pay record: ChinaPay's form for it names that pay record.
        JSONObject payRecs = OrderUtil.getPayRecsInfo(order);
        // Works on a copy of the first pay record with paymentId added, so the order's own record
        // is left unchanged.
        JSONObject payRec = new JSONObject(payRecs.getJSONObject((String) payRecs.keys().next()).toString()).put("paymentId", paymentId);
        // Priv1 carries the pay record's own id.
        assertEquals(payRec.optString("payRecId"), field(new ChinaPay().getPayHTML(payRec), "Priv1"));

        String form = payForm(shop, order, paymentId);
        // 25.00 is written as 2500 cents padded to 12 digits.
        assertEquals("000000002500", field(form, "TransAmt"));

        Map<String, String> params = new HashMap<String, String>();
        params.put("merid", "808080");
        params.put("orderno", field(form, "OrdId"));
        params.put("transdate", field(form, "TransDate"));
        params.put("amount", field(form, "TransAmt"));
        params.put("currencycode", "156");
        params.put("transtype", "0001");
        params.put("status", "1001");
        params.put("Priv1", field(form, "Priv1"));
        // The signed text joins merid, orderno, amount, currency code, transdate, transtype and
        // status in this fixed order.
        String signed = "808080" + params.get("orderno") + params.get("amount") + "156" + params.get("transdate") + "0001" + "1001";
        // The merchant's key is not the bank's, so its signature is refused; the bank's key then
        // pays the order.
        for (KeyPair signer : new KeyPair[] {merchantKey, bankKey}) {
            chinapay.PrivateKey key = new chinapay.PrivateKey();
            // Builds a ChinaPay private key from this signer's private key file.
            key.buildKey("999999999999999", 0, keyFile(signer.getPrivate().getEncoded()).getPath());
            params.put("checkvalue", new SecureLink(key).Sign(signed));
            String answer = PaymentUtil.getFromBank(notify(params));
            assertEquals(answer, signer == bankKey, answer.isEmpty());
            assertPaid(order, signer == bankKey);
        }
    }

    // Alipay: the same through Alipay's real pay record, its notify checked (ATN) and signed with the merchant's key.
    @Test
    public void alipayRealPayRecordPaysOrder() throws Exception {
        Set<String> notified = ConcurrentHashMap.newKeySet();
        // The check server answers "true" only for notify ids the test has added, and "false" for
        // all others.
        HttpServer atn = bank(call -> String.valueOf(notified.contains(call.replaceAll(".*notify_id=([^&]*).*", "$1"))));
        try {
            ShopFixture shop = ShopFixture.shop();
            // query_url points at the local check server, so the gateway's ATN check goes there.
            String paymentId = addPayment(shop, IPayInterfaceService.PAY_ID_ALI_PAY, Alipay.class, "paygateway", "http://127.0.0.1:9/gateway.do?",
                    "service", "create_direct_pay_by_user", "sign_type", "MD5", "input_charset", "utf-8", "partner", "2088",
                    "key", "alipay-key", "seller_email", "s@shop.cn", "notify_url", "/payment/router.jsp", "return_url", "/payment/router.jsp",
                    "query_url", "http://127.0.0.1:" + atn.getAddress().getPort() + "/atn?");
            JSONObject order = shop.placeOrder(2);
            String form = payForm(shop, order, paymentId);
            assertEquals("25.00", field(form, "total_fee"));

            Map<String, String> params = new HashMap<String, String>();
            params.put("out_trade_no", field(form, "out_trade_no"));
            params.put("total_fee", "25.00");
            params.put("trade_status", "TRADE_SUCCESS");
            params.put("trade_no", ShopFixture.unique("T"));
            params.put("notify_id", ShopFixture.unique("N"));
            notified.add(params.get("notify_id"));
            for (String key : new String[] {"forged-key", "alipay-key"}) {
                // The old sign is dropped so each round's signature covers only the notify fields.
                params.remove("sign");
                params.put("sign", Alipay_fuction.sign(params, key, "utf-8"));
                String answer = PaymentUtil.getFromBank(notify(params));
                assertEquals(answer, key.equals("alipay-key"), answer.isEmpty());
                assertPaid(order, key.equals("alipay-key"));
            }
        } finally {
            atn.stop(0);
        }
    }

    // PayPal (WPS): the buyer's return names the pay record (custom) and its transaction, which PayPal confirms (PDT);
    // the order is paid.
    @Test
    public void paypalWpsReturnPaysOrder() throws Exception {
        HttpServer pdt = bank(call -> "SUCCESS\nmc_gross=25.00\npayment_status=Completed\nreceiver_email=pay%40shop.cn\nmc_currency=USD\ntxn_id=T1\n");
        try {
            ShopFixture shop = ShopFixture.shop();
            // formAction is the local server's address, so the PDT confirmation is sent to that
            // server.
            String paymentId = addPayment(shop, IPayInterfaceService.PAY_ID_PAYPAL_WPS_PAY, Paypal_wps.class,
                    "formAction", "http://127.0.0.1:" + pdt.getAddress().getPort() + "/cgi-bin/webscr", "business", "pay@shop.cn",
                    "currency_code", "USD", "returnURL", "/payment/router.jsp", "cancelURL", "/", "lc", "US", "cmd", "_cart", "identityToken", "pdt-token");
            JSONObject order = shop.placeOrder(2);
            // The custom field uses a different markup than field() expects (no type attribute),
            // so it gets its own pattern.
            Matcher custom = Pattern.compile("name='custom' value='([^']*)'").matcher(payForm(shop, order, paymentId));
            assertTrue(custom.find());
            Map<String, String> params = new HashMap<String, String>();
            params.put("custom", custom.group(1));
            // tx is the transaction id that the confirmation server reports.
            params.put("tx", "T1");
            String answer = PaymentUtil.getFromBank(notify(params));
            assertEquals(answer, "", answer);
            assertPaid(order, true);
        } finally {
            pdt.stop(0);
        }
    }

    // A pay interface's account file for a day, once stored, queues the day's reconciliation (the BalanceAccount app's
    // service) on the task runner, half a minute on.
    @Test
    public void accountFileQueuesReconciliation() throws Exception {
        ShopFixture.start();
        // A unique pay interface id, so the test can find its own task among all queued tasks.
        String payInterfaceId = ShopFixture.unique("payi_acc");
        long before = System.currentTimeMillis();
        AccountFileDownloadUtil.addToAccountTask(payInterfaceId, "2024-03-01");
        TaskBean queued = null;
        for (TaskBean task : IsoneJobsEngine.taskRunner.getTasks(-1)) {
            // Picks the queued JavaScript task whose parameters mention this pay interface; if
            // several match, the last one wins.
            if (JavascriptTask.class.getName().equals(task.getClassName()) && task.getParams().contains(payInterfaceId)) {
                queued = task;
            }
        }
        assertTrue("no reconciliation task queued", queued != null);
        // Deleted before the checks, so the task never runs after the test.
        IsoneJobsEngine.taskRunner.deleteTask(queued.getId());
        JSONObject params = new JSONObject(queued.getParams());
        assertEquals("BalanceAccount", params.getString("appId"));
        assertEquals("2024-03-01", params.getJSONObject("params").getString("payDate"));
        // The task is due at least 30 seconds after the call was made.
        assertTrue(queued.getWhen() >= before + 30 * 1000);
    }

    /** A PKCS#12 key store (RSA key and self-signed certificate, the password as the key's name), made by the JDK's keytool; its certificate lies beside it (.cer). */
    private static File keyStore(String password) throws Exception {
        // Only a temp name is taken: the empty file is removed so keytool creates the store at
        // that path itself.
        File p12 = keyFile(new byte[0]);
        p12.delete();
        new File(p12.getPath() + ".cer").deleteOnExit();
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        // keytool runs twice with the same alias, store and password: first it generates the RSA
        // key pair, then it exports the certificate beside the store.
        for (String[] args : new String[][] {{"-genkeypair", "-keyalg", "RSA", "-dname", "CN=" + password, "-storetype", "PKCS12"},
                {"-exportcert", "-file", p12.getPath() + ".cer"}}) {
            List<String> command = new ArrayList<String>(Arrays.asList(keytool, "-alias", "key", "-keystore", p12.getPath(), "-storepass", password));
            command.addAll(Arrays.asList(args));
            // keytool must exit with 0, and its output goes to the test's console.
            assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
        }
        return p12;
    }

    // HuaRunBankPay: the bank's notice, signed with the bank's key, of a failed transfer pays nothing; its notice of the
    // transfer done pays the order.
    @Test
    public void huaRunBankPayFailedTransferPaysNothing() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        File key = keyStore("huarun-key");
        // One store serves both sides: its private key signs as the bank, and its exported
        // certificate is the public key the gateway checks with.
        String paymentId = addPayment(shop, "payi_huarunbank", HuaRunBankPay.class, "gateWay", "http://127.0.0.1:9/pay", "mercode", "1001",
                "backurl", "/payment/router.jsp", "privateKeyPath", key.getPath(), "privateKeyPwd", "huarun-key", "publicKeyPath", key.getPath() + ".cer");
        JSONObject order = shop.placeOrder(2);
        payForm(shop, order, paymentId);
        Map<String, String> params = new HashMap<String, String>();
        params.put("orderId", (String) OrderUtil.getPayRecsInfo(IsoneOrderEngine.orderService.getOrder(OrderUtil.getOrderId(order))).keys().next());
        params.put("amount", "25.00");
        // The signed text is these fields' values, in this order, joined by "#".
        String[] names = {"bankId", "tranCode", "serialNo", "orderId", "amount", "currency", "transferState", "transferTime", "accType", "hostDate", "ErrorCode", "remark1"};
        // transferState "99" is posted first and "90" second; only the second pays.
        for (String state : new String[] {"99", "90"}) {
            params.put("transferState", state);
            StringBuilder signed = new StringBuilder();
            for (String name : names) {
                // Fields not yet set get "1", or a fixed timestamp for transferTime. orderId and
                // amount keep their values, and transferState is set fresh each round.
                params.putIfAbsent(name, name.equals("transferTime") ? "20240102030405" : "1");
                signed.append(signed.length() == 0 ? "" : "#").append(params.get(name));
            }
            params.put("signData", new NetpaySignature().sign("SHA1withRSA", signed.toString(), key.getPath(), "huarun-key"));
            String answer = PaymentUtil.getFromBank(notify(params));
            assertEquals(answer, state.equals("90"), answer.isEmpty());
            assertPaid(order, state.equals("90"));
        }
    }

    // Bankcomm (BankcommPayRealPay): each merchant's pay form is signed with its own certificate, also when another
    // merchant's form was signed before it, and a status query of a merchant in the bank's test environment leaves the
    // next form of a merchant that names no environment in production.
    @Test
    public void bankcommFormSignedWithItsMerchantsCertificate() throws Exception {
        // Three merchants, each with its own key store and merID 301000 to 301002. Only the third
        // sets isTest to true; the others set a blank orderMono so the settings keep the same
        // shape.
        List<File> keys = new ArrayList<File>();
        List<String> paymentIds = new ArrayList<String>();
        List<ShopFixture> shops = new ArrayList<ShopFixture>();
        for (int i = 0; i < 3; i++) {
            shops.add(ShopFixture.shop());
            keys.add(keyStore("bankcomm-" + i));
            paymentIds.add(addPayment(shops.get(i), "payi_bankcomm_real", BankcommPayRealPay.class, "payGateway", "http://127.0.0.1:9/pay",
                    "pfxPath", keys.get(i).getPath(), "pfxPassword", "bankcomm-" + i, "merID", "30100" + i, "notifyType", "1",
                    "merURL", "/payment/router.jsp", "apiUrl", "https://127.0.0.1:9/netpay/interface", i == 2 ? "isTest" : "orderMono", i == 2 ? "true" : ""));
        }
        // Merchant 0 renders a form after merchant 1 has signed one, then the test-environment
        // query runs, then merchant 0 renders again.
        for (int i : new int[] {0, 1, 2, 0}) {
            if (i == 2) {
                // A status query for the test-environment merchant, with a fresh outer id.
                new BankcommPayRealPay().query(new JSONObject().put("paymentId", paymentIds.get(2)).put("outerId", ShopFixture.unique("rp")));
                continue;
            }
            String form = payForm(shops.get(i), shops.get(i).placeOrder(2), paymentIds.get(i));
            // Bankcomm's form writes its fields with spaces around the equals signs.
            Matcher m = Pattern.compile("name = \"([^\"]*)\" value = \"([^\"]*)\"").matcher(form);
            StringBuilder signed = new StringBuilder();
            // Joins field values with "|" until the merSignMsg field; the matcher is then left on
            // it, so group 2 is the signature.
            while (m.find() && !m.group(1).equals("merSignMsg")) {
                signed.append(signed.length() == 0 ? "" : "|").append(m.group(2));
            }
            NetSignServer nss = NetSignServer.getInstanceWithoutInit();
            // A detached check of the signature against this merchant's own exported certificate;
            // error number 0 means it verified.
            nss.NSDetachedVerify(signed.toString().getBytes("GBK"), m.group(2), Files.readAllBytes(new File(keys.get(i).getPath() + ".cer").toPath()));
            assertEquals(form, 0, nss.getLastErrnum());
        }
        // After the test-environment query, the configured gateway URL still equals the production
        // URL.
        assertEquals(Production.getOnekeyURL(), BankcommConifg.getOnekeyURL());
    }

    // WeChat refunds (WxRefundHelper, as the WeiXin pay interfaces call it): two merchants' refunds on their own threads,
    // one posting while the other is between its post and reading the answer, each read their own answer.
    @Test
    public void wxRefundsOnTwoThreadsReadTheirOwnAnswers() throws Exception {
        // The server echoes each call, so an answer ends with the XML that was posted.
        HttpServer wx = bank(call -> call);
        try {
            String url = "http://127.0.0.1:" + wx.getAddress().getPort() + "/secapi/pay/refund";
            File[] keys = {keyStore("1900000001"), keyStore("1900000002")};
            // posted is released after the first thread has posted; answered holds that thread
            // back from reading until the main thread has posted and read its own answer.
            CountDownLatch posted = new CountDownLatch(1);
            CountDownLatch answered = new CountDownLatch(1);
            FutureTask<String> first = new FutureTask<String>(() -> {
                WxRefundHelper.setMch_id("1900000001");
                WxRefundHelper.setCertPath(keys[0].getPath());
                WxRefundHelper.httpsPostMethod(url, "<xml>refund-1</xml>".getBytes("UTF-8"));
                posted.countDown();
                answered.await();
                return WxRefundHelper.getResContent();
            });
            new Thread(first).start();
            // Waits up to 30 seconds for the first post before the second merchant posts.
            posted.await(30, TimeUnit.SECONDS);
            // The second merchant's settings and post run on the main thread between the first
            // thread's post and its read.
            WxRefundHelper.setMch_id("1900000002");
            WxRefundHelper.setCertPath(keys[1].getPath());
            WxRefundHelper.httpsPostMethod(url, "<xml>refund-2</xml>".getBytes("UTF-8"));
            assertTrue(WxRefundHelper.getResContent().endsWith("refund-2</xml>"));
            answered.countDown();
            // get() returns the first thread's answer, which must still be its own refund.
            assertTrue(first.get(), first.get().endsWith("refund-1</xml>"));
        } finally {
            wx.stop(0);
        }
    }
}
