package net.taltevan.isone.modules.payment.process;

import static net.taltevan.thirdinterface.PartnerJobsTest.call;
import static org.junit.Assert.assertEquals;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.ShopFixture;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.thirdinterface.PartnerStandIns;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The one-card process against the one-card (RedFlag) stand-in (stubs/partners) at the shipped setting
 * redFlagWebServiceUrl.
 */
public class OneCardPayJobsTest {

    @ClassRule
    public static final PartnerStandIns STAND_INS = new PartnerStandIns();

    // an unpaid order whose one-card pay record the card service holds a sale for is set paid; one it has no sale for stays unpaid
    @Test
    public void oneCardOrderPaidWhenItsSaleIsHeld() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        String held = paidAtCard(shop);
        String unheld = paidAtCard(shop);
        call("/onecard/sales", new JSONObject().put("billNo", payRec(held).getString("payRecId")).put("amount", "12.50").toString());

        OneCardPayProcess.run(new String[0]);

        assertEquals(OrderState.p201, OrderUtil.getPayStateValue(OrderUtil.getStates(IsoneOrderEngine.orderService.getOrder(held))));
        assertEquals(OrderState.p200, OrderUtil.getPayStateValue(OrderUtil.getStates(IsoneOrderEngine.orderService.getOrder(unheld))));
    }

    /** An order whose pay record the buyer paid in full at the card terminal (as the card's return writes it), its pay state not yet moved. */
    private static String paidAtCard(ShopFixture shop) throws Exception {
        JSONObject order = shop.placeOrder(1);
        payRecOf(order).put("payInterfaceId", "payi_125").put("state", "1").put("needPayMoneyAmount", 0);
        OrderPriceUtil.setPriceLongValue(OrderUtil.getPriceInfo(order), OrderPriceKey.totalOrderNeedPayPrice, 0L);
        IsoneOrderEngine.orderService.updateOrder(order.getString("id"), order, "u_sys");
        return order.getString("id");
    }

    private static JSONObject payRec(String orderId) throws Exception {
        return payRecOf(IsoneOrderEngine.orderService.getOrder(orderId));
    }

    private static JSONObject payRecOf(JSONObject order) throws Exception {
        JSONObject payRecs = OrderUtil.getPayRecsInfo(order);
        return payRecs.getJSONObject((String) payRecs.keys().next());
    }
}
