package net.taltevan.isone.modules.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import com.sun.net.httpserver.HttpServer;

import net.taltevan.encryption.EncryptUtils;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.account.AccountTypeUtil;
import net.taltevan.isone.modules.account.IAccountService;
import net.taltevan.isone.modules.order.bean.OrderAccountRollbackType;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.order.ordereventbus.event.OrderFailureRollbackEWalletEvent;
import net.taltevan.isone.modules.order.process.OrderRollbackEWalletProcess;
import net.taltevan.isone.modules.order.process.OrderRollbackIntegralProcess;
import net.taltevan.isone.modules.storedcard.process.RollbackStoredCardProcess;
import net.taltevan.isone.modules.storedcard.service.IRollbackStoredCard;
import net.taltevan.isone.modules.storedcard.service.utils.StoredCardHandler;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.isone.open.order.OrderUpdateToCancel;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** What a cancelled order took from the buyer's accounts comes back through the scheduled rollback processes. */
public class OrderRollbackJobsTest {

    // An order paid in part with 10.00 of e-wallet and 500 points is cancelled: the scheduled runs give both back,
    // once.
    @Test
    public void cancelledOrderGivesEWalletAndPointsBackOnScheduledRun() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        IsoneModulesEngine.accountService.updateAccount(shop.buyerId, "head_merchant", "eWallet", 1000L, "top up", "u_sys",
                "objType_user", "transationType_charge");
        IsoneModulesEngine.accountService.updateAccount(shop.buyerId, "head_merchant", "shoppingIntegral", 500L, "top up", "u_sys",
                "objType_user", "transationType_charge");

        // The order as the buy flow hands it to the order service: the open API's order for two, 10.00 of it from
        // the e-wallet and 5.00 from points.
        JSONObject order = new JSONObject(shop.placeOrder(2).toString());
        for (String key : new String[] {"id", "aliasCode", "states", "payRecs", "v", "addOrderDealFlag", "createTime"}) {
            order.remove(key);
        }
        OrderUtil.getPriceInfo(order).put("cardPayPrice", 1000).put("integralPayPrice", 500).put("totalOrderNeedPayPrice", 1000);
        String orderId = IsoneOrderEngine.orderService.addOrder(order, OrderType.common, shop.buyerId);
        assertEquals(0, OrderCardHelper.getUserEWalletMoneyAmount(shop.buyerId));
        assertEquals(0, OrderCardHelper.getUserIntegralMoneyAmount(shop.buyerId));

        JSONObject cancelled = new OrderUpdateToCancel().exec(new JSONObject().put("appMerchantId", "head_merchant").put("orderId", orderId));
        assertEquals(cancelled.toString(), "0", cancelled.optString("code"));
        // The first runs at once, as on the scheduler's pool: both have read the order and given the money back before
        // either saves its refund on the order (the order stays locked until then). A later run gives nothing twice.
        IsoneOrderEngine.orderService.getLocker().Lock(orderId);
        ExecutorService pool = Executors.newFixedThreadPool(2);
        Future<?> eWallet = pool.submit(() -> { OrderRollbackEWalletProcess.run(null); return null; });
        Future<?> integral = pool.submit(() -> { OrderRollbackIntegralProcess.run(null); return null; });
        while (OrderCardHelper.getUserEWalletMoneyAmount(shop.buyerId) < 1000 || OrderCardHelper.getUserIntegralMoneyAmount(shop.buyerId) < 500) {
            Thread.sleep(20);
        }
        Thread.sleep(300);
        IsoneOrderEngine.orderService.getLocker().Unlock(orderId);
        eWallet.get();
        integral.get();
        pool.shutdown();
        OrderRollbackEWalletProcess.run(null);
        OrderRollbackIntegralProcess.run(null);
        assertEquals(1000, OrderCardHelper.getUserEWalletMoneyAmount(shop.buyerId));
        assertEquals(500, OrderCardHelper.getUserIntegralMoneyAmount(shop.buyerId));
        JSONObject priceInfo = OrderUtil.getPriceInfo(IsoneOrderEngine.orderService.getOrder(orderId));
        assertEquals(1000, priceInfo.optLong("cardRefundPrice"));
        assertEquals(500, priceInfo.optLong("integralRefundPrice"));
    }

    // Two queued e-wallet returns for one order that together exceed what it paid: one run gives back the first and
    // checks the second against the refund the first has just saved, so the buyer gets no more than was paid.
    @Test
    public void eWalletReturnsOfOneOrderNeverExceedWhatWasPaid() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        IsoneModulesEngine.accountService.updateAccount(shop.buyerId, "head_merchant", "eWallet", 1000L, "top up", "u_sys",
                "objType_user", "transationType_charge");
        JSONObject order = new JSONObject(shop.placeOrder(2).toString());
        for (String key : new String[] {"id", "aliasCode", "states", "payRecs", "v", "addOrderDealFlag", "createTime"}) {
            order.remove(key);
        }
        OrderUtil.getPriceInfo(order).put("cardPayPrice", 1000).put("totalOrderNeedPayPrice", 1000);
        String orderId = IsoneOrderEngine.orderService.addOrder(order, OrderType.common, shop.buyerId);
        assertEquals(0, OrderCardHelper.getUserEWalletMoneyAmount(shop.buyerId));

        JSONObject saved = IsoneOrderEngine.orderService.getOrder(orderId);
        for (int i = 0; i < 2; i++) {
            JSONObject info = IsoneOrderEngine.rollbackMoneyService.buildRollbackInfo(saved, "return", "0", 600L, null);
            IsoneOrderEngine.rollbackMoneyService.addRollbackInfo(orderId, info, OrderAccountRollbackType.eWallet);
        }
        OrderRollbackEWalletProcess.run(null);
        assertEquals(600, OrderCardHelper.getUserEWalletMoneyAmount(shop.buyerId));
        assertEquals(600, OrderUtil.getPriceInfo(IsoneOrderEngine.orderService.getOrder(orderId)).optLong("cardRefundPrice"));
    }

    // An order that took both the e-wallet and the account balance fails to be added, and the account store refuses
    // the balance back: the order's log has the e-wallet given back and only the balance failed.
    @Test
    public void failedOrderLogsEachWalletReturnWithItsOwnResult() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        JSONObject order = shop.placeOrder(1);
        OrderUtil.getPriceInfo(order).put("cardPayPrice", 500).put("myWalletPayPrice", 300);
        OrderAddHelper.setApplyEWalletPay(order, true);
        OrderAddHelper.setApplyMyWalletPay(order, true);
        Map<String, Object> ctx = new HashMap<String, Object>();
        ctx.put("order_id", order.getString("id"));
        ctx.put("order_update_userId", "u_sys");
        ctx.put("order_update_time", String.valueOf(System.currentTimeMillis()));
        ctx.put("order_object", order);
        IAccountService accounts = IsoneModulesEngine.accountService;
        IsoneModulesEngine.accountService = (IAccountService) Proxy.newProxyInstance(IAccountService.class.getClassLoader(),
                new Class<?>[] {IAccountService.class}, (proxy, method, args) -> "updateAccount".equals(method.getName())
                        && "myWallet".equals(args[2]) ? new JSONObject().put("status", false) : method.invoke(accounts, args));
        try {
            new OrderFailureRollbackEWalletEvent().onEvent("orderAddFailureAfter", ctx);
        } finally {
            IsoneModulesEngine.accountService = accounts;
        }
        assertEquals(500, OrderCardHelper.getUserEWalletMoneyAmount(shop.buyerId));
        String eWallet = AccountTypeUtil.getAccountTypeName("eWallet");
        String done = IsoneOrderEngine.orderLogService.getLogs(order.getString("id"), OrderLogType.OLT118).toString();
        String failed = IsoneOrderEngine.orderLogService.getLogs(order.getString("id"), OrderLogType.OLT120).toString();
        assertTrue(done, done.contains("下单失败回退用户已使用的" + eWallet + "成功"));
        assertTrue(failed, failed.contains("下单失败回退用户已使用的" + AccountTypeUtil.getAccountTypeName("myWallet") + "失败"));
        assertFalse(failed, failed.contains("下单失败回退用户已使用的" + eWallet + "失败"));
    }

    // The card service takes a queued stored-card return, but deleting its record fails once: the run gives the card
    // back once and does not read the record, still listed, again.
    @Test
    public void storedCardReturnWhoseRecordStaysIsGivenOnce() throws Exception {
        String appKey = SysArgumentUtil.getSysArgumentStringValue("head_merchant", "col_sysargument_interaction", "ucAppKey");
        byte[] answer = new JSONObject().put("success", true).put("iv", "12345678").put("result", Hex.encodeHexString(EncryptUtils.encryptDes3(
                appKey.getBytes("UTF-8"), "{\"tranSerialNo\":\"t1\"}".getBytes("UTF-8"), "12345678".getBytes("UTF-8")))).toString().getBytes("UTF-8");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pay", exchange -> {
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        SysArgumentUtil.setSystemArgumentStringValue("head_merchant", "col_sysargument_interaction", "storedCardPayUrl",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/pay");
        String merchantId = ShopFixture.unique("m_");
        IRollbackStoredCard records = IsoneModulesEngine.rollbackStoredCard;
        String id = records.addRollbackInfo(records.buildRollbackInfo("sc_1", "15.00", merchantId, "", "A1", "return", ""));
        boolean[] failed = {false};
        IsoneModulesEngine.rollbackStoredCard = (IRollbackStoredCard) Proxy.newProxyInstance(IRollbackStoredCard.class.getClassLoader(),
                new Class<?>[] {IRollbackStoredCard.class}, (proxy, method, args) -> {
                    if ("deleteRollbackInfo".equals(method.getName()) && id.equals(args[0]) && !failed[0]) {
                        failed[0] = true;
                        throw new IllegalStateException("store refused the delete");
                    }
                    return method.invoke(records, args);
                });
        try {
            RollbackStoredCardProcess.run(null);
        } finally {
            IsoneModulesEngine.rollbackStoredCard = records;
            SysArgumentUtil.setSystemArgumentStringValue("head_merchant", "col_sysargument_interaction", "storedCardPayUrl", "");
            server.stop(0);
            records.deleteRollbackInfo(id);
        }
        assertEquals(1, IsoneModulesEngine.sCardPayTransLog.getPayTransactionLogList(merchantId).getSize());
    }

    // The card source could not be read when the card handler first loaded, and the platform's cards are bdeMall's: an
    // order's card return still goes to bdeMall (which finds no payment of the card to cancel), not to the local cards.
    @Test
    public void storedCardReturnGoesToTheSetSourceAfterAFailedFirstRead() throws Exception {
        JSONObject order = ShopFixture.shop().placeOrder(1);
        JSONArray cards = new JSONArray().put(new JSONObject().put("cardNumber", "c1").put("cardId", "sc_1").put("usedAmount", 1500));
        SysArgumentUtil.setSystemArgumentStringValue("head_merchant", "col_sysargument", "storedCardSourceType", "bdeMall");
        StoredCardHandler.sourceType = "";
        try {
            JSONObject result = StoredCardHandler.rollbackStoredCardPay(cards, order, "", "cancel");
            assertEquals("取消待冲正的储值卡支付交易失败,原因为transId不存在", result.optString("msg"));
        } finally {
            SysArgumentUtil.setSystemArgumentStringValue("head_merchant", "col_sysargument", "storedCardSourceType", "");
            StoredCardHandler.refreshSourceType();
        }
    }
}
