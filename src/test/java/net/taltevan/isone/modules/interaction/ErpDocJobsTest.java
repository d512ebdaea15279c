/*
 * Posts return and change documents to the two order controllers through mock HTTP requests, as an
 * ERP would, and checks the after-sale orders they create. signedOrder takes a new shop's order
 * through paid, confirmed, shipped and signed using the open order APIs, then maps an account-set
 * id to the shop's merchant. post sends a JSON array of documents together with that acId and
 * parses the model's jsonstring entry, while doc builds the fields that both document kinds share.
 */
package net.taltevan.isone.modules.interaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.interaction.server.controller.AddChangeDocController;
import net.taltevan.isone.modules.interaction.server.controller.AddReturnDocController;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.ShopFixture;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.order.OrderUpdateToConfirm;
import net.taltevan.isone.open.order.OrderUpdateToPayed;
import net.taltevan.isone.open.order.OrderUpdateToShipped;
import net.taltevan.isone.open.order.OrderUpdateToSigned;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.servlet.mvc.AbstractController;

/** Return and change documents that the ERP posts to /order/addReturnDoc and /order/addChangeDoc. */
public class ErpDocJobsTest {

    /**
     * The extra arguments are key and value pairs with String keys at even positions, e.g.
     * ("logisticsId", c, "waybill", "WB9") adds two keys; an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void call(IOpenService api, String orderId, Object... more) throws Exception {
        JSONObject params = new JSONObject().put("appMerchantId", "head_merchant").put("orderId", orderId);
        for (int i = 0; i < more.length; i += 2) {
            params.put((String) more[i], more[i + 1]);
        }
        assertEquals("0", api.exec(params).optString("code"));
    }

    /** A signed and paid order of a new shop, whose ERP account set is acId. */
    private static JSONObject signedOrder(ShopFixture shop, String acId) throws Exception {
        // The state changes run in this order and each one must answer code "0", so the order is
        // signed before any document is posted.
        String payInterfaceId = shop.addPayInterface();
        String orderId = shop.placeOrder(2).optString("id");
        call(new OrderUpdateToPayed(), orderId, "payRecs", new JSONArray().put(new JSONObject().put("payInterfaceId", payInterfaceId)
                .put("amount", "25.00").put("tradeNo", ShopFixture.unique("T"))));
        call(new OrderUpdateToConfirm(), orderId);
        call(new OrderUpdateToShipped(), orderId, "logisticsId", shop.addCourier(), "waybill", "WB9");
        call(new OrderUpdateToSigned(), orderId);
        // The acId is mapped to the shop's merchant here, and the order is read back so its copy
        // reflects every state change.
        IsoneModulesEngine.sysArgumentService.saveAcIdMerchantIdMap(acId, shop.merchantId);
        return IsoneOrderEngine.orderService.getOrder(orderId);
    }

    /**
     * The path "/order/x" is not used for routing because the controller is called directly; the
     * documents travel as one JSON string parameter.
     */
    private static JSONObject post(AbstractController controller, String docsName, JSONArray docs, String acId) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/order/x");
        request.addParameter(docsName, docs.toString());
        request.addParameter("acId", acId);
        return new JSONObject((String) controller.handleRequest(request, new MockHttpServletResponse()).getModel().get("jsonstring"));
    }

    /**
     * Builds the fields shared by both document kinds: the order's alias code, the single item,
     * empty buyer, delivery and base info, and fixed responsibility, reason and pick information.
     */
    private static JSONObject doc(JSONObject order, JSONObject item) throws Exception {
        return new JSONObject().put("aliasCode", OrderUtil.getOrderAliasCode(order)).put("items", new JSONArray().put(item))
                .put("buyerInfo", new JSONObject()).put("deliveryInfo", new JSONObject()).put("orderBaseInfo", new JSONObject())
                .put("responsible", "1").put("reason", new JSONObject().put("id", "re_50001").put("value", "02").put("name", "客户误购、多购"))
                .put("pickInfo", new JSONObject().put("pickFreightBear", "1").put("warehousingLogistics", "0").put("pickUserName", "Li Lei"));
    }

    // a return document for one line of a signed order makes the return order; one without pickInfo is refused alone
    @Test
    public void returnDocMakesReturnOrder() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        String acId = ShopFixture.unique("ac");
        JSONObject order = signedOrder(shop, acId);
        JSONObject returnDoc = doc(order, new JSONObject().put("skuId", shop.realSkuId).put("amount", "1").put("refundPrice", 1250).put("totalSalePayPrice", 1250))
                .put("returnId", ShopFixture.unique("ERP-R")).put("totalRefundPrice", 1250).put("totalExpensePrice", 1250);
        // The pickFreight of 600 is expected to come back as deliveryPrice "6.00", i.e. divided by
        // 100 and shown with two decimals.
        returnDoc.getJSONObject("pickInfo").put("pickFreight", 600);
        // Copied through its JSON text and given a fresh returnId, so only the missing pickInfo
        // can be the reason for refusal.
        JSONObject noPickInfo = new JSONObject(returnDoc.toString()).put("returnId", ShopFixture.unique("ERP-R"));
        noPickInfo.remove("pickInfo");
        AddReturnDocController controller = new AddReturnDocController();
        controller.setSuccessView("json");

        JSONObject answer = post(controller, "jReturnDocs", new JSONArray().put(returnDoc).put(noPickInfo), acId);
        // The overall success is false because one document failed, while the results keep one
        // entry per document in the order posted.
        assertFalse(answer.optBoolean("success"));
        JSONObject made = answer.getJSONArray("results").getJSONObject(0);
        assertTrue(made.toString(), made.optBoolean("success"));
        JSONObject returnOrder = IsoneOrderEngine.afterService.getOrder(made.optString("returnOrderId"));
        assertEquals(OrderUtil.getOrderId(order), returnOrder.optString("orderId"));
        assertEquals(returnDoc.optString("returnId"), returnOrder.optString("aliasCode"));
        assertEquals("1250", returnOrder.optString("totalRefundPrice"));
        assertEquals("6.00", returnOrder.getJSONObject("returnDeliveryInfo").optString("deliveryPrice"));
        // The first item key of the original order is used to find the matching line in the return
        // order.
        JSONObject returned = returnOrder.getJSONObject("items").getJSONObject((String) order.getJSONObject("items").keys().next());
        assertEquals(1, returned.optLong("exchangedAmount"));
        JSONObject refused = answer.getJSONArray("results").getJSONObject(1);
        assertFalse(refused.optBoolean("success"));
        assertEquals("pickInfo信息错误!", refused.optString("msg"));

        // An acId with no saved mapping gets an answer carrying returncode instead of per-document
        // results.
        JSONObject unknownAcId = post(controller, "jReturnDocs", new JSONArray().put(returnDoc), ShopFixture.unique("ac"));
        assertTrue(unknownAcId.has("returncode"));
    }

    // a change document makes the exchange order with the goods sent in their place; one of another shop's order is refused
    @Test
    public void changeDocMakesExchangeOrder() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        String acId = ShopFixture.unique("ac");
        JSONObject order = signedOrder(shop, acId);
        // The returned line is named by "sku", and newItems lists the goods sent instead at a unit
        // price of 1250.
        JSONObject changeDoc = doc(order, new JSONObject().put("sku", shop.realSkuId).put("amount", "1").put("totalPayPrice", 2500))
                .put("logisticDeliveryInfo", new JSONObject().put("deliveryFreightBear", "0").put("deliveryFreight", 600).put("deliveryAddress", "1 Long Road"))
                .put("newItems", new JSONArray().put(new JSONObject().put("productId", shop.productId).put("skuId", shop.skuId)
                        .put("sku", shop.realSkuId).put("amount", "1").put("unitPrice", 1250)));
        AddChangeDocController controller = new AddChangeDocController();
        controller.setSuccessView("json");

        JSONObject answer = post(controller, "jChangeDocs", new JSONArray().put(changeDoc), acId);
        assertTrue(answer.toString(), answer.optBoolean("success"));
        JSONObject barterOrder = IsoneOrderEngine.afterService.getOrder(answer.getJSONArray("results").getJSONObject(0).optString("barterOrderId"));
        assertEquals("barterProduct", barterOrder.optString("orderType"));
        assertEquals(OrderUtil.getOrderId(order), barterOrder.optString("orderId"));
        assertEquals(1250, barterOrder.getJSONArray("newItems").getJSONObject(0).optLong("unitPrice"));
        // The deliveryFreight of 600 is kept as 600 in outStorePrice, unlike pickFreight in a
        // return, which becomes "6.00".
        assertEquals(600, barterOrder.getJSONObject("returnDeliveryInfo").getJSONObject("outStore").optLong("outStorePrice"));

        String otherAcId = ShopFixture.unique("ac");
        // Maps the new acId to "head_merchant", which does not own the shop's order, so the same
        // document is expected to get result code "2".
        IsoneModulesEngine.sysArgumentService.saveAcIdMerchantIdMap(otherAcId, "head_merchant");
        JSONObject otherShop = post(controller, "jChangeDocs", new JSONArray().put(changeDoc), otherAcId);
        assertEquals("2", otherShop.getJSONArray("results").getJSONObject(0).optString("code"));
    }
}
