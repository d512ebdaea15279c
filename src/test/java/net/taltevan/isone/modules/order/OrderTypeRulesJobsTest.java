/*
 * Drives the seeded state rules of the barter, auction-deposit and review-pending order types,
 * plus the promoter discount, through the open order API and the order service. Each test builds a
 * fresh shop fixture and then places or adds an order. It moves the order on with the open-API
 * calls and reads the saved states back. The helpers fit together: call builds the head merchant's
 * request, pay wraps one payment record around it, and states reloads the order so assertions see
 * what was stored. The promoter test changes system arguments and puts the earlier values back in
 * finally, so later tests see them unchanged.
 */
package net.taltevan.isone.modules.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.HashMap;
import java.util.Map;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.order.ordereventbus.event.ReduceOrderPromotionPrice;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.isone.open.order.OrderAdd;
import net.taltevan.isone.open.order.OrderUpdateToConfirm;
import net.taltevan.isone.open.order.OrderUpdateToPayed;
import net.taltevan.isone.open.order.OrderUpdateToShipped;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The seeded state rules of the order types that the program places besides common orders, and the promoter discount. */
public class OrderTypeRulesJobsTest {

    /**
     * Sends one open-API request for the head merchant's order, reading the varargs as key, value
     * pairs. For example, ("logisticsId", x, "waybill", "WB1") adds two parameters. more must hold
     * an even count, or more[i + 1] throws on the last key.
     */
    private static JSONObject call(net.taltevan.isone.open.IOpenService api, String orderId, Object... more) throws Exception {
        JSONObject params = new JSONObject().put("appMerchantId", "head_merchant").put("orderId", orderId);
        for (int i = 0; i < more.length; i += 2) {
            params.put((String) more[i], more[i + 1]);
        }
        return api.exec(params);
    }

    /**
     * Pays with a single 25.00 record through a newly added pay interface, the amount these tests
     * pay for an order of two. Each call gets a fresh trade number.
     */
    private static JSONObject pay(ShopFixture shop, String orderId) throws Exception {
        JSONArray pay = new JSONArray().put(new JSONObject().put("payInterfaceId", shop.addPayInterface()).put("amount", "25.00")
                .put("tradeNo", ShopFixture.unique("T")));
        return call(new OrderUpdateToPayed(), orderId, "payRecs", pay);
    }

    /**
     * Reloads the order on every call, so the states are the ones the last API call saved.
     */
    private static JSONObject states(String orderId) throws Exception {
        return OrderUtil.getStates(IsoneOrderEngine.orderService.getOrder(orderId));
    }

    // An exchange order paid in full with points, as the buy flow places it, is paid and confirmed by its rules.
    @Test
    public void exchangeOrderPaidWithPointsIsConfirmed() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        // The copy through toString leaves the fixture's placed order untouched. The removed keys
        // are those the open API filled in when it saved the order, so addOrder receives it the
        // way the buy flow hands over a new one.
        JSONObject order = new JSONObject(shop.placeOrder(1).toString());
        for (String key : new String[] {"id", "aliasCode", "states", "payRecs", "v", "addOrderDealFlag", "createTime"}) {
            order.remove(key);
        }
        // put returns the order, so the type is set and the price info changed in one chain. 1250
        // of points cover the goods and nothing is left to pay, which is why the pay state is
        // already p201 right after addOrder.
        OrderUtil.getPriceInfo(order.put("orderType", "barter")).put("integralPayPrice", 1250).put("totalOrderNeedPayPrice", 0);
        String orderId = IsoneOrderEngine.orderService.addOrder(order, OrderType.barter, shop.buyerId);
        assertEquals(OrderState.p201, OrderUtil.getPayStateValue(states(orderId)));

        JSONObject confirmed = call(new OrderUpdateToConfirm(), orderId);
        assertEquals(confirmed.toString(), "0", confirmed.optString("code"));
        assertEquals(OrderState.p101, OrderUtil.getProcessStateValue(states(orderId)));
    }

    // A paid auction deposit order is moved to paid, and its payment is recorded as the member's deposit for the auction.
    @Test
    public void auctionDepositOrderPaidRecordsTheDeposit() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        long now = System.currentTimeMillis();
        // The auction's buy window runs from one hour before now to one hour after (3600000 ms
        // each way), so the sign-up and the order fall inside it.
        String auctionId = IsoneModulesEngine.auctionService.addAuction(new JSONObject().put("title", "auction")
                .put("buyTime", (now - 3600000) + "-" + (now + 3600000)), "u_sys", shop.merchantId);
        IsoneModulesEngine.auctionBuyService.auctionSignUp(shop.merchantId, shop.buyerId, auctionId, "127.0.0.1",
                new JSONObject().put("phone", "13800000000").put("userRealName", "Li Lei"));
        JSONObject placed = new OrderAdd().exec(shop.orderParams(2).put("orderType", "auctionSecurityDeposit"));
        assertEquals(placed.toString(), "0", placed.optString("code"));
        String orderId = placed.optString("orderId");
        // The order's alias code is linked to the auction and buyer before payment. The deposit
        // found afterwards must carry this same code.
        String aliasCode = OrderUtil.getOrderAliasCode(IsoneOrderEngine.orderService.getOrder(orderId));
        IsoneModulesEngine.auctionBuyService.addAuctionAndAliasCodeRelation(auctionId, shop.buyerId, aliasCode);

        JSONObject paid = pay(shop, orderId);
        assertEquals(paid.toString(), "0", paid.optString("code"));
        assertEquals(OrderState.p201, OrderUtil.getPayStateValue(states(orderId)));
        JSONObject deposit = IsoneModulesEngine.auctionBuyService.getAuctionSecurityDeposit(
                IsoneModulesEngine.auctionBuyService.getSecurityDepositPaymentId(auctionId, shop.buyerId));
        assertNotNull("deposit not recorded", deposit);
        assertEquals(aliasCode, deposit.optString("aliasCode"));
    }

    // An order waiting for review is shipped without a confirmation only once it is paid (as e-ticket orders are).
    @Test
    public void unconfirmedOrderShippedOnlyWhenPaid() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        String orderId = shop.placeOrder(2).optString("id");
        // Shipping an unpaid order is refused with code "100", and the process state stays p100.
        assertEquals("100", call(new OrderUpdateToShipped(), orderId, "logisticsId", shop.addCourier(), "waybill", "WB1").optString("code"));
        assertEquals(OrderState.p100, OrderUtil.getProcessStateValue(states(orderId)));
        pay(shop, orderId);
        // Once paid, the same call succeeds and the process state becomes p102, with no confirm
        // call in between.
        JSONObject shipped = call(new OrderUpdateToShipped(), orderId, "logisticsId", shop.addCourier(), "waybill", "WB2");
        assertEquals(shipped.toString(), "0", shipped.optString("code"));
        assertEquals(OrderState.p102, OrderUtil.getProcessStateValue(states(orderId)));
    }

    // A promoter's discount as large as the goods leaves only delivery to pay, and the order's pay records are cut
    // to the same amount.
    @Test
    public void promotionCoveringTheGoodsCutsThePayRecordsToo() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        JSONObject order = shop.placeOrder(1);
        order.put("promotionUserPhone", IsoneModulesEngine.userService.getUser(shop.buyerId).optString("loginId"));
        // One pay record with 1250 still to pay, equal to the goods, so the test can see it cut
        // along with the order total.
        order.put("payRecs", new JSONObject().put("pr_1", new JSONObject().put("payRecId", "pr_1")
                .put("needPayMoneyAmount", 1250).put("moneyAmount", 1250).put("payMoneyAmount", 0)));
        String[][] args = {{"promotionUserGroupId", "all"}, {"defaultProjectId", "yatai"}, {"promotionMerchantId", "all"},
                {"promotionType", "1"}, {"promotionPrice", "30"}, {"containDeliveryPrice", "1"}};
        // The current values are kept first, so that finally can restore each argument even if the
        // event throws.
        String[] before = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            before[i] = SysArgumentUtil.getSysArgumentStringValue("head_merchant", "col_sysargument", args[i][0]);
            SysArgumentUtil.setSystemArgumentStringValue("head_merchant", "col_sysargument", args[i][0], args[i][1]);
        }
        try {
            Map<String, Object> ctx = new HashMap<String, Object>();
            ctx.put("order_object", order);
            // The event runs on the in-memory order only, so the assertions below read the same
            // object it changed.
            new ReduceOrderPromotionPrice().onEvent("orderAddBefore", ctx);
        } finally {
            for (int i = 0; i < args.length; i++) {
                SysArgumentUtil.setSystemArgumentStringValue("head_merchant", "col_sysargument", args[i][0], before[i]);
            }
        }
        assertEquals(0, OrderUtil.getPriceInfo(order).optLong("totalOrderNeedPayPrice"));
        JSONObject payRec = order.getJSONObject("payRecs").optJSONObject("pr_1");
        // A pay record removed altogether counts as 0 as well.
        assertEquals(0, payRec == null ? 0 : payRec.optLong("needPayMoneyAmount"));
    }
}
