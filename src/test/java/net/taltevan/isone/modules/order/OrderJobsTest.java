/*
 * Places orders through the open order API on a fresh shop from ShopFixture and then drives each
 * order through confirm, ship, sign, cancel, pay, refund, return, grading and e-ticket steps.
 * Between steps it checks the stored order, its process and pay states, the seller's sellable
 * stock and the owner order lists. Each test builds its own shop, so no order or stock is shared
 * between tests. Amounts go to the API as decimal strings such as "25.00" and are read back as
 * whole hundredths such as 2500. The e-wallet test bypasses the API and hands a rebuilt order
 * straight to the order service.
 */
package net.taltevan.isone.modules.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.lucene.search.orderrefund.RefundRecSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.filemanagement.ReportFileJobsTest;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.businessruleEx.plan.service.IBusinessPlanService;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderStateType;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.order.task.OrderAutoAppraiseTask;
import net.taltevan.isone.modules.order.task.OrderPaidAfterSendValidateCodeTask;
import net.taltevan.isone.modules.orderrefund.RefundUtil;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderSearchUtil;
import net.taltevan.isone.modules.user.MemberGradeUtil;
import net.taltevan.isone.modules.user.process.MemberGroupUpdateByRuleProcess;
import net.taltevan.isone.open.order.OrderAdd;
import net.taltevan.isone.open.order.OrderUpdateOutOfStock;
import net.taltevan.isone.open.order.OrderUpdateToCancel;
import net.taltevan.isone.open.order.OrderUpdateToConfirm;
import net.taltevan.isone.open.order.OrderUpdateToPayed;
import net.taltevan.isone.open.order.OrderUpdateToShipped;
import net.taltevan.isone.open.order.OrderUpdateToSigned;
import net.taltevan.isone.open.refundorder.RefundOrderAdd;
import net.taltevan.isone.open.refundorder.RefundOrderUpdateToCertifyPass;
import net.taltevan.isone.open.returnorder.ReturnOrderAdd;
import net.taltevan.isone.open.verificationcode.VerificationCodeUpdateToUsed;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Placing orders and what follows them. */
public class OrderJobsTest {

    /**
     * Sends one open API request for the order as the fixed head_merchant. The varargs come in
     * name/value pairs: call(api, id, "waybill", "WB5") adds waybill=WB5. An odd count ends in an
     * index error on the missing value, and a key that is not a String fails its cast.
     */
    public static JSONObject call(net.taltevan.isone.open.IOpenService api, String orderId, Object... more) throws Exception {
        JSONObject params = new JSONObject().put("appMerchantId", "head_merchant").put("orderId", orderId);
        // Steps by two so that more[i] is always a name and more[i + 1] its value.
        for (int i = 0; i < more.length; i += 2) {
            params.put((String) more[i], more[i + 1]);
        }
        return api.exec(params);
    }

    /**
     * Reloads the order from the order service on each call, so the state reflects every step
     * taken since the order was placed.
     */
    private static OrderState processState(String orderId) throws Exception {
        return OrderUtil.getProcessStateValue(OrderUtil.getStates(IsoneOrderEngine.orderService.getOrder(orderId)));
    }

    /**
     * Works the same way as processState but picks the pay state out of the reloaded order's
     * states.
     */
    private static OrderState payState(String orderId) throws Exception {
        return OrderUtil.getPayStateValue(OrderUtil.getStates(IsoneOrderEngine.orderService.getOrder(orderId)));
    }

    // The line is found by the seller's SKU code and priced from the product's price record, the
    // stock is reduced, and the new order waits for review and payment.
    @Test
    public void placeOrderPricesItAndReducesStock() throws Exception {
        // Sellable stock starts at 10, since an order for 11 is refused and 10 remains afterwards.
        ShopFixture shop = ShopFixture.shop();
        JSONObject order = shop.placeOrder(2);
        // The order has a single line, so its first key under items is that line's id.
        JSONObject item = order.getJSONObject("items").getJSONObject((String) order.getJSONObject("items").keys().next());
        assertEquals(shop.productId, item.optString("productId"));
        // The market price of 15.00 is stored as 1500, while the line is charged 12.50. Two units
        // come to 2500 to pay, as asserted next.
        assertEquals(1500, item.getJSONObject("priceInfo").optLong("marketPrice"));
        assertEquals(2500, OrderUtil.getPriceInfo(order).optLong("totalOrderNeedPayPrice"));
        assertEquals(OrderState.p100, processState(order.optString("id")));
        assertEquals(OrderState.p200, payState(order.optString("id")));
        // Two of the ten units are now held by the order, leaving 8.
        assertEquals(8, shop.sellable());
    }

    // An order for more than the stock is refused and leaves the stock as it was; an unknown SKU is refused.
    @Test
    public void placeOrderRefusesMissingStockAndUnknownSku() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        // Asks for 11 units against a stock of 10; any non-zero code counts as refusal.
        JSONObject result = new OrderAdd().exec(shop.orderParams(11));
        assertNotEquals("0", result.optString("code"));
        // The stock must stay at 10, so a refused order may not keep any units it reserved.
        assertEquals(10, shop.sellable());

        JSONObject params = shop.orderParams(1);
        // Changes only the SKU of the single line, so the expected 201 comes from the unknown SKU
        // alone.
        params.getJSONArray("items").getJSONObject(0).put("skuId", "NO-SUCH-SKU");
        assertEquals("201", new OrderAdd().exec(params).optString("code"));
    }

    // Confirm, ship with the merchant's courier, sign.
    @Test
    public void orderWorkflowConfirmShipSign() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        String orderId = shop.placeOrder(1).optString("id");
        // Code 0 means accepted; the order moves from p100 to p101.
        assertEquals("0", call(new OrderUpdateToConfirm(), orderId).optString("code"));
        assertEquals(OrderState.p101, processState(orderId));
        // Confirming again must answer 13 rather than 0, so an order cannot be confirmed twice.
        assertEquals("13", call(new OrderUpdateToConfirm(), orderId).optString("code"));

        // Shipping needs a courier id, so the fixture registers a courier for the shop's merchant.
        String courierId = shop.addCourier();
        JSONObject shipped = call(new OrderUpdateToShipped(), orderId, "logisticsId", courierId, "waybill", "WB123");
        // The response is the failure message, so a rejected shipment shows the server's reply.
        assertEquals(shipped.toString(), "0", shipped.optString("code"));
        assertEquals(OrderState.p102, processState(orderId));

        // Signing moves the shipped order from p102 to p112.
        assertEquals("0", call(new OrderUpdateToSigned(), orderId).optString("code"));
        assertEquals(OrderState.p112, processState(orderId));
    }

    /** Whether the order stands in the owner's order list of the given type. */
    public static boolean listed(String owner, String column, String listType, String orderId) throws Exception {
        // Scans every entry returned for the range 0 to -1 and matches on the object id. It
        // returns false when the list does not hold the order.
        for (net.taltevan.pigeon.list.SortListObject o : IsoneOrderEngine.orderService.getList(owner, column, listType).getRange(0, -1)) {
            if (orderId.equals(o.getObjid())) {
                return true;
            }
        }
        return false;
    }

    // A signed order stands in the finished lists of the platform, its seller and its buyer, and has
    // left the lists of its earlier states.
    @Test
    public void signedOrderMovesToFinishedLists() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        String orderId = shop.placeOrder(1).optString("id");
        // A new order appears in the seller's list of type 100.
        assertTrue(listed(shop.merchantId, "c_o_m_1000", "100", orderId));
        call(new OrderUpdateToConfirm(), orderId);
        // After confirmation the order appears in the platform's list of type 102.
        assertTrue(listed("head_merchant", "c_o_1000", "102", orderId));
        call(new OrderUpdateToShipped(), orderId, "logisticsId", shop.addCourier(), "waybill", "WB5");
        call(new OrderUpdateToSigned(), orderId);
        // Each pair holds an owner and its list column: platform, seller and buyer.
        String[][] owners = {{"head_merchant", "c_o_1000"}, {shop.merchantId, "c_o_m_1000"}, {shop.buyerId, "c_o_u_1000"}};
        for (String[] owner : owners) {
            // The column name is the assertion message, so a failure shows which owner's list
            // lacked the order.
            assertTrue(owner[1], listed(owner[0], owner[1], "112", orderId));
            // Types 100, 102, 103 and 110 are the earlier-state lists. A signed order must have
            // been removed from each of them, not only added to 112.
            for (String earlier : new String[] {"100", "102", "103", "110"}) {
                assertFalse(owner[1] + earlier, listed(owner[0], owner[1], earlier, orderId));
            }
        }
    }

    // An unpaid order in progress stands in the to-pay and unfinished lists and moves to the paid list
    // once paid in full; an order marked short of stock stands in the short list as well.
    @Test
    public void orderListsFollowPaymentAndShortage() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        JSONObject order = shop.placeOrder(2);
        String orderId = order.optString("id");
        // Type 101 is the platform's to-pay list and 110 the buyer's unfinished list.
        assertTrue(listed("head_merchant", "c_o_1000", "101", orderId));
        assertTrue(listed(shop.buyerId, "c_o_u_1000", "110", orderId));
        // Pays 25.00, the full amount for two units at 12.50, in one record through a new pay
        // interface.
        JSONArray pay = new JSONArray().put(new JSONObject().put("payInterfaceId", shop.addPayInterface()).put("amount", "25.00").put("tradeNo", "T3"));
        call(new OrderUpdateToPayed(), orderId, "payRecs", pay);
        assertTrue(listed(shop.merchantId, "c_o_m_1000", "104", orderId));
        assertFalse(listed("head_merchant", "c_o_1000", "101", orderId));
        // The seller's short list, type 106, must not hold the order before any shortage is
        // marked.
        assertFalse(listed(shop.merchantId, "c_o_m_1000", "106", orderId));

        String itemId = (String) order.getJSONObject("items").keys().next();
        // Marks one unit of the order's only line as short, naming both the real SKU and the line
        // id.
        JSONArray shortItems = new JSONArray().put(new JSONObject().put("skuId", shop.realSkuId).put("itemId", itemId).put("shortAmount", 1));
        assertEquals("0", call(new OrderUpdateOutOfStock(), orderId, "items", shortItems).optString("code"));
        assertTrue(listed(shop.merchantId, "c_o_m_1000", "106", orderId));
        // The order stays in the paid list as well; being short adds a list and does not move the
        // order out of one.
        assertTrue(listed(shop.merchantId, "c_o_m_1000", "104", orderId));
    }

    // The buyer of a finished order worth more than a one-step grade plan's amount is moved up by the
    // scheduled grade process, which counts the buyer's finished orders.
    @Test
    public void finishedOrderGradesBuyerUp() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        // Creates a new member group in column c_101 under a unique name, so no other test already
        // holds it.
        String goldId = IsoneBaseEngine.columnService.addToColumn("c_101", new JSONObject().put("name", ShopFixture.unique("gold")));
        // Puts in force a one-step plan that grants the new group above a bought amount of 20. The
        // plan it replaces is kept so it can be put back afterwards.
        IBusinessPlanService.EffectivePlan before = ShopFixture.gradePlanInForce("buy_amount", "20", goldId);
        try {
            // Two units paid at 25.00 exceed the plan's 20.
            String orderId = paidOrder(shop, shop.addPayInterface(), 2, "25.00");
            call(new OrderUpdateToConfirm(), orderId);
            call(new OrderUpdateToShipped(), orderId, "logisticsId", shop.addCourier(), "waybill", "WB6");
            call(new OrderUpdateToSigned(), orderId);
            // The grade process counts finished orders only, so it runs after the order has been
            // signed.
            MemberGroupUpdateByRuleProcess.run(null);
            assertTrue(MemberGradeUtil.checkMemberGroup(shop.buyerId, goldId));
        } finally {
            // Restores the earlier plan even when an assertion fails, so the test plan does not
            // stay in force.
            ShopFixture.restoreGradePlan(before);
        }
    }

    // Cancelling an order gives its stock back and leaves it unpaid; a second cancel is refused.
    @Test
    public void cancelOrderRollsBackStock() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        String orderId = shop.placeOrder(3).optString("id");
        // Three units are held, so 10 - 3 = 7.
        assertEquals(7, shop.sellable());
        JSONObject cancelled = call(new OrderUpdateToCancel(), orderId);
        assertEquals(cancelled.toString(), "0", cancelled.optString("code"));
        // p111 is the cancelled process state; the pay state stays p200 because nothing was paid.
        assertEquals(OrderState.p111, processState(orderId));
        assertEquals(OrderState.p200, payState(orderId));
        // All three units return, bringing the stock back to 10.
        assertEquals(10, shop.sellable());
        // A second cancel must answer 13 and leave the order cancelled.
        assertEquals("13", call(new OrderUpdateToCancel(), orderId).optString("code"));
        assertTrue(listed(shop.buyerId, "c_o_u_1000", "111", orderId));
        assertFalse(listed(shop.buyerId, "c_o_u_1000", "100", orderId));
    }

    // An order sent without pay records (paid on delivery) is placed and waits for its whole amount.
    @Test
    public void placeOrderWithoutPayRecords() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        JSONObject params = shop.orderParams(1);
        // Without payRecs the order carries no payment at all.
        params.remove("payRecs");
        JSONObject result = new OrderAdd().exec(params);
        assertEquals(result.toString(), "0", result.optString("code"));
        // A single unpaid pay entry remains, covering the whole amount.
        assertEquals(1, OrderHelper.getUnPayPayIdsInfo(IsoneOrderEngine.orderService.getOrder(result.optString("orderId"))).size());
    }

    // The open API refuses to cancel an order marked as not cancellable.
    @Test
    public void cancelRefusedForUncancellableOrder() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        JSONObject order = shop.placeOrder(1);
        String orderId = order.optString("id");
        // Sets cancelFlag to 1 on the order JSON returned by placeOrder and saves it as user
        // u_sys. The put changes that object and returns it.
        IsoneOrderEngine.orderService.updateOrder(orderId, order.put("cancelFlag", "1"), "u_sys");
        // The API must answer 14 and leave the order in p100.
        assertEquals("14", call(new OrderUpdateToCancel(), orderId).optString("code"));
        assertEquals(OrderState.p100, processState(orderId));
    }

    // A payment recorded through the merchant's pay interface marks the order paid; a short amount does not.
    @Test
    public void payOrderThroughMerchantPayInterface() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        String orderId = shop.placeOrder(2).optString("id");
        String payInterfaceId = shop.addPayInterface();

        // Pays 20.00 of the 25.00 due.
        JSONArray shortPay = new JSONArray().put(new JSONObject().put("payInterfaceId", payInterfaceId).put("amount", "20.00").put("tradeNo", "T1"));
        assertNotEquals("0", call(new OrderUpdateToPayed(), orderId, "payRecs", shortPay).optString("code"));
        // The short payment is refused, and the order stays unpaid in p200.
        assertEquals(OrderState.p200, payState(orderId));

        // A fresh trade number is used, so this record is not the short payment sent again.
        JSONArray fullPay = new JSONArray().put(new JSONObject().put("payInterfaceId", payInterfaceId).put("amount", "25.00").put("tradeNo", "T2"));
        JSONObject paid = call(new OrderUpdateToPayed(), orderId, "payRecs", fullPay);
        assertEquals(paid.toString(), "0", paid.optString("code"));
        // p201 is the paid state reached after paying in full.
        assertEquals(OrderState.p201, payState(orderId));
    }

    /**
     * Places an order for the given number of units and pays price through the given interface.
     * Each trade number is made unique. The payment must be accepted, so callers start from a paid
     * order.
     */
    private static String paidOrder(ShopFixture shop, String payInterfaceId, int amount, String price) throws Exception {
        String orderId = shop.placeOrder(amount).optString("id");
        // The price must match the order's total, for example "25.00" for 2 units, or the pay call
        // is refused.
        JSONArray pay = new JSONArray().put(new JSONObject().put("payInterfaceId", payInterfaceId).put("amount", price).put("tradeNo", ShopFixture.unique("T")));
        assertEquals("0", call(new OrderUpdateToPayed(), orderId, "payRecs", pay).optString("code"));
        return orderId;
    }

    // A refund for a paid order is recorded against the order's pay interface, then certified once.
    @Test
    public void refundOrderAddedAndCertified() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        String payInterfaceId = shop.addPayInterface();
        String orderId = paidOrder(shop, payInterfaceId, 1, "12.50");
        // The refund names the order by its alias code, not its id. The whole 12.50 paid is
        // returned through the same interface it was paid with.
        JSONObject params = new JSONObject().put("appMerchantId", "head_merchant").put("merchantId", shop.merchantId)
                .put("orderAliasCode", OrderUtil.getOrderAliasCode(IsoneOrderEngine.orderService.getOrder(orderId)))
                .put("refundType", "cancel").put("reason", "re_50001").put("totalRefundPrice", "12.50").put("factRefundPrice", "12.50")
                .put("refundInfo", new JSONArray().put(new JSONObject().put("refundInterfaceId", payInterfaceId).put("money", "12.50")));
        JSONObject added = new RefundOrderAdd().exec(params);
        assertEquals(added.toString(), "0", added.optString("code"));
        String refundOrderId = added.optString("refundOrderId");
        JSONObject refund = IsoneModulesEngine.refundService.getRefund(refundOrderId);
        // The stored refund keeps the amount in hundredths: "12.50" becomes 1250.
        assertEquals(1250, refund.optLong("factRefundPrice"));

        JSONObject certify = new JSONObject().put("appMerchantId", "head_merchant").put("refundOrderId", refundOrderId).put("operatorUserName", "admin");
        // The first certification is accepted. The same request sent again must answer 103, so a
        // refund is certified only once.
        assertEquals("0", new RefundOrderUpdateToCertifyPass().exec(certify).optString("code"));
        assertEquals("103", new RefundOrderUpdateToCertifyPass().exec(certify).optString("code"));

        // put changes params, so this request is the one above with only the reason code swapped
        // for an unknown one. It is refused with 302.
        assertEquals("302", new RefundOrderAdd().exec(params.put("reason", "no_such_reason")).optString("code"));
    }

    // A buyer returns a line of a signed order; the return order is recorded for that line.
    @Test
    public void returnOrderForSignedOrder() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        String payInterfaceId = shop.addPayInterface();
        String orderId = paidOrder(shop, payInterfaceId, 2, "25.00");
        call(new OrderUpdateToConfirm(), orderId);
        call(new OrderUpdateToShipped(), orderId, "logisticsId", shop.addCourier(), "waybill", "WB9");
        call(new OrderUpdateToSigned(), orderId);
        // The order has one line; its id ties the returned product to it.
        String itemId = (String) IsoneOrderEngine.orderService.getOrder(orderId).getJSONObject("items").keys().next();

        // Duty, reason, delivery payer and delivery type are sent as the service's own text
        // values. One of the two units is returned for 12.50 with no return delivery charge.
        JSONObject params = new JSONObject().put("appMerchantId", "head_merchant").put("orderId", orderId).put("source", "openapi")
                .put("duty", "客户责任").put("reason", "客户误购、多购").put("deliveryPayer", "客户").put("deliveryType", "上门取货")
                .put("contactUserName", "Li Lei").put("contactMobile", "13800000000")
                .put("returnProducts", new JSONArray().put(new JSONObject().put("itemId", itemId).put("exchangedAmount", "1").put("refundAmount", "12.50")))
                .put("refundInfo", new JSONArray().put(new JSONObject().put("refundInterfaceId", payInterfaceId).put("money", "12.50")))
                .put("totalReturnProductPrice", "12.50").put("totalReturnDeliveryPrice", "0").put("totalReturnOrderPrice", "12.50");
        JSONObject added = new ReturnOrderAdd().exec(params);
        assertEquals(added.toString(), "0", added.optString("code"));
        JSONObject returnOrder = IsoneOrderEngine.afterService.getOrder(added.optString("returnOrderId"));
        // The stored return order refers back to the original order.
        assertEquals(orderId, returnOrder.optString("orderId"));

        // Changing only the duty to "nobody" makes the add return 11.
        assertEquals("11", new ReturnOrderAdd().exec(params.put("duty", "nobody")).optString("code"));
    }

    // Cancelling a paid order records the refund due on the order, under the record's own id.
    @Test
    public void cancelPaidOrderRecordsRefundUnderItsId() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        String orderId = paidOrder(shop, shop.addPayInterface(), 1, "12.50");
        JSONObject cancelled = call(new OrderUpdateToCancel(), orderId);
        assertEquals(cancelled.toString(), "0", cancelled.optString("code"));
        // Cancelling a paid order adds exactly one entry to the order's refundRecs map.
        JSONObject refundRecs = IsoneOrderEngine.orderService.getOrder(orderId).getJSONObject("refundRecs");
        assertEquals(1, refundRecs.length());
        String refundRecId = (String) refundRecs.keys().next();
        // Each map key must equal the refundRecId inside its own record.
        assertEquals(refundRecId, refundRecs.getJSONObject(refundRecId).optString("refundRecId"));
    }

    // A virtual order goes down the virtual order line, which ships nothing and so leaves the stock alone.
    @Test
    public void virtualOrderLeavesStock() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        // The same params as an ordinary order, apart from orderType set to virtual.
        JSONObject result = new OrderAdd().exec(shop.orderParams(2).put("orderType", "virtual"));
        assertEquals(result.toString(), "0", result.optString("code"));
        JSONObject order = IsoneOrderEngine.orderService.getOrder(result.optString("orderId"));
        assertEquals("virtual", order.optString("orderType"));
        // Two units were ordered, yet the stock is still 10.
        assertEquals(10, shop.sellable());
    }

    // The auto-appraisal task comments a signed order positively and marks it reviewed.
    @Test
    public void autoAppraiseMarksSignedOrderReviewed() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        String orderId = paidOrder(shop, shop.addPayInterface(), 1, "12.50");
        call(new OrderUpdateToConfirm(), orderId);
        call(new OrderUpdateToShipped(), orderId, "logisticsId", shop.addCourier(), "waybill", "WB7");
        call(new OrderUpdateToSigned(), orderId);
        // The task is bound to one order by init and then run directly, without a scheduler.
        OrderAutoAppraiseTask task = new OrderAutoAppraiseTask();
        task.init(orderId);
        task.exec();
        JSONObject order = IsoneOrderEngine.orderService.getOrder(orderId);
        // br101 is the buyer review state that the task sets on the signed order.
        assertEquals(OrderState.br101, OrderStateType.buyerReviewState.getState(order));
    }

    // The platform lists its seeded delivery bill template; a merchant switches its delivery bill to its own print template.
    @Test
    public void merchantPrintTemplateChosenAtStartAndSwitched() throws Exception {
        // head_merchant's first listed template and its current template are both odb_tmpl_100.
        assertEquals("odb_tmpl_100", IsoneModulesEngine.printTemplateService.getPrintTemplates("head_merchant", "OrderDeliveryBill").get(0).optString("id"));
        assertEquals("odb_tmpl_100", IsoneModulesEngine.printTemplateService.getCurrentPrintTemplate("head_merchant", "OrderDeliveryBill").optString("id"));
        ShopFixture shop = ShopFixture.shop();
        String own = ShopFixture.unique("odb_tmpl_");
        // Stores the new template as content under its own unique id, so that the id can be made
        // current.
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(own, new JSONObject().put("id", own).put("name", "own").toString());
        // Changes the current template of the new shop's merchant only. The head_merchant
        // assertions above do not depend on it.
        IsoneModulesEngine.printTemplateService.setCurrentPrintTemplate(shop.merchantId, "OrderDeliveryBill", own);
        assertEquals(own, IsoneModulesEngine.printTemplateService.getCurrentPrintTemplate(shop.merchantId, "OrderDeliveryBill").optString("id"));
    }

    // Paying for a product sold with e-ticket codes gives one code per unit, which can be redeemed once;
    // the order is marked shipped once its codes are sent.
    @Test
    public void paidOrderGetsVerificationCodesRedeemedOnce() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        // The product is flagged for codes before the order is paid, so the paid order's line is
        // treated as a code product.
        IsoneModulesEngine.productService.getNoVersionObjectService().updateNoVersionObject(shop.productId, "isValidateCodeProduct", "1");
        String orderId = paidOrder(shop, shop.addPayInterface(), 2, "25.00");
        OrderPaidAfterSendValidateCodeTask task = new OrderPaidAfterSendValidateCodeTask();
        task.init(orderId);
        task.exec();
        // Sending the codes moves the order to p102, the shipped state, without a courier.
        assertEquals(OrderState.p102, processState(orderId));

        JSONObject order = IsoneOrderEngine.orderService.getOrder(orderId);
        JSONObject item = order.getJSONObject("items").getJSONObject((String) order.getJSONObject("items").keys().next());
        JSONObject codes = item.getJSONObject("validateCode");
        // Two units yield two codes on the line.
        assertEquals(2, codes.length());
        String value = codes.getJSONObject((String) codes.keys().next()).optString("validateCodeValue");
        // A code is looked up by order alias code, product id and code value, giving the record
        // whose id the redeem call needs.
        JSONObject code = IsoneModulesEngine.verificationCodeService.getVerificationCode(OrderUtil.getOrderAliasCode(order), shop.productId, value);
        JSONObject use = new JSONObject().put("appMerchantId", "head_merchant").put("codeId", code.optString("id")).put("operatorUserId", "u_sys");
        JSONObject used = new VerificationCodeUpdateToUsed().exec(use);
        assertEquals(used.toString(), "0", used.optString("code"));
        // Redeeming the same code a second time must answer 104.
        assertEquals("104", new VerificationCodeUpdateToUsed().exec(use).optString("code"));
    }

    // The e-wallet part of an order is taken when the order is placed, and the order's log names
    // the account. An order that fails after taking it (here on the account balance it lacks) gives it back with
    // the stock; one that fails before (for want of stock) gives back nothing it never took.
    @Test
    public void eWalletPartTakenAtOrderAndGivenBackWhenOrderFails() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        // Tops up the buyer's e-wallet with 1000, that is 10.00.
        IsoneModulesEngine.accountService.updateAccount(shop.buyerId, "head_merchant", "eWallet", 1000L, "top up", "u_sys",
                "objType_user", "transationType_charge");
        assertEquals(1000, OrderCardHelper.getUserEWalletMoneyAmount(shop.buyerId));

        JSONObject placed = shop.placeOrder(1);
        // buyFlowOrder(placed, 1, 0) takes 500 from the e-wallet and leaves 1250 - 500 - 0 = 750
        // to pay. The first placeOrder(1) has already taken one unit.
        String orderId = IsoneOrderEngine.orderService.addOrder(buyFlowOrder(placed, 1, 0), OrderType.common, shop.buyerId);
        // 1000 - 500 = 500 remains in the e-wallet.
        assertEquals(500, OrderCardHelper.getUserEWalletMoneyAmount(shop.buyerId));
        String paidLog = IsoneOrderEngine.orderLogService.getLogs(orderId, OrderLogType.OLT118).toString();
        // The OLT118 log of this order must contain the service's fixed message for a successful
        // e-wallet payment at ordering.
        assertTrue(paidLog, paidLog.contains("用户下单使用预存款支付成功"));
        // Two single-unit orders are held: 10 - 2 = 8.
        assertEquals(8, shop.sellable());

        // Asks for 300 from the account balance, which the buyer lacks, and so fails after the
        // e-wallet part was taken. The 500 must come back along with the unit.
        addFailing(buyFlowOrder(placed, 1, 300), shop.buyerId);
        assertEquals(500, OrderCardHelper.getUserEWalletMoneyAmount(shop.buyerId));
        assertEquals(8, shop.sellable());

        // Eleven units cannot be met by 8 in stock, so the order fails before the e-wallet is
        // touched. The balance stays at 500.
        addFailing(buyFlowOrder(placed, 11, 0), shop.buyerId);
        assertEquals(500, OrderCardHelper.getUserEWalletMoneyAmount(shop.buyerId));
        assertEquals(8, shop.sellable());
    }

    /**
     * Passes only when addOrder throws. A normal return raises an AssertionError outside the try,
     * so the catch cannot swallow it.
     */
    private static void addFailing(JSONObject order, String buyerId) {
        try {
            IsoneOrderEngine.orderService.addOrder(order, OrderType.common, buyerId);
        } catch (Exception refused) {
            return;
        }
        throw new AssertionError("order added");
    }

    /**
     * The order as the buy flow hands it to the order service: the open API's order for the given amount,
     * 5.00 of it from the e-wallet and myWallet from the account balance.
     */
    private static JSONObject buyFlowOrder(JSONObject placed, int amount, long myWallet) throws Exception {
        // Works on a copy parsed from text, so the placed order stays unchanged and can be reused
        // for all three calls.
        JSONObject order = new JSONObject(placed.toString());
        // Strips the stored order's id, alias, states, pay records, version and creation keys, so
        // the copy is handed over like an order not yet placed.
        for (String key : new String[] {"id", "aliasCode", "states", "payRecs", "v", "addOrderDealFlag", "createTime"}) {
            order.remove(key);
        }
        // Prices are in hundredths at 1250 per unit, so for example amount 1 with myWallet 300
        // leaves 1250 - 500 - 300 = 450 to pay.
        OrderUtil.getPriceInfo(order).put("cardPayPrice", 500).put("myWalletPayPrice", myWallet)
                .put("totalOrderNeedPayPrice", 1250 * amount - 500 - myWallet);
        JSONObject items = order.getJSONObject("items");
        // Sets the quantity on the order's single line.
        items.getJSONObject((String) items.keys().next()).put("amount", amount);
        return order;
    }

    // The refund record search by creation time finds the record of a refund made since the given begin, and not with an end before it.
    @Test
    public void refundRecordIsFoundByCreationTime() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        String payInterfaceId = shop.addPayInterface();
        String orderId = paidOrder(shop, payInterfaceId, 1, "12.50");
        // Taken after the order is paid but before the refund is added, one second early. The
        // refund record must then fall after begin.
        long begin = System.currentTimeMillis() - 1000;
        JSONObject added = new RefundOrderAdd().exec(new JSONObject().put("appMerchantId", "head_merchant").put("merchantId", shop.merchantId)
                .put("orderAliasCode", OrderUtil.getOrderAliasCode(IsoneOrderEngine.orderService.getOrder(orderId)))
                .put("refundType", "cancel").put("reason", "re_50001").put("totalRefundPrice", "12.50").put("factRefundPrice", "12.50")
                .put("refundInfo", new JSONArray().put(new JSONObject().put("refundInterfaceId", payInterfaceId).put("money", "12.50"))));
        // The id of the first refund record that the refund created.
        String recId = RefundUtil.getRefundInfo(IsoneModulesEngine.refundService.getRefund(added.optString("refundOrderId"))).getJSONObject(0).optString("id");
        RefundRecSearchArgs args = new RefundRecSearchArgs();
        args.setMerchantId(shop.merchantId);
        // The shared helper must find exactly this one record for the new merchant, so the record
        // is searchable before the time filters below run.
        assertEquals(Collections.singletonList(recId), ReportFileJobsTest.searchUntilFound(args, "slow"));

        JSONObject search = new JSONObject().put("merchantId", shop.merchantId).put("beginCreateTime", String.valueOf(begin));
        // Asks for results from offset 0 with at most 10, filtered by merchant and begin time.
        JSONArray found = RefundOrderSearchUtil.searchRefundRec(search, "0", "10").getJSONArray("lists");
        assertEquals(1, found.length());
        assertEquals(recId, found.getJSONObject(0).optString("id"));
        search.remove("beginCreateTime");
        // With begin removed, the only bound is an end one minute before begin, so the record made
        // after begin must not be found.
        assertEquals(0, RefundOrderSearchUtil.searchRefundRec(search.put("endCreateTime", String.valueOf(begin - 60000)), "0", "10").getInt("total"));
    }
}
