/*
 * Checks the CRV member branch of the normal account service: with the switch on, a bound member's
 * shopping points are read from and written to the ESB card on the partner server at port 9090. It
 * also checks that order coupons from a batch limited to one per member are made there only once.
 * Each test first seeds the partner server over HTTP, then drives the program's services directly.
 * The switch is stored as flex object content, so the first test deletes it in finally to put
 * later tests back on the local account path.
 */
package net.taltevan.thirdinterface.crv.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.taltevan.isone.ProgramContext;
import net.taltevan.isone.commons.HttpUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.account.IAccountService;
import net.taltevan.isone.modules.card.CardBatchUtils;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.order.ShopFixture;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.thirdinterface.PartnerStandIns;
import net.taltevan.thirdinterface.crv.card.CRVCouponHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;

/** The CRV member system: with its switch on, a bound member's points live on the ESB (the /esb stand-in the seed's esb_url names). */
public class CrvMemberPointsJobsTest {

    /**
     * Before any test, the class rule starts the program and the partner server on port 9090, and
     * it stops the server afterwards; every URL in this class depends on that port.
     */
    @ClassRule
    public static final PartnerStandIns STAND_INS = new PartnerStandIns();

    // the account service's CRV branch reads the member's points from the ESB card and writes a spend back; a spend beyond them is refused
    @Test
    public void memberPointsOnEsb() throws Exception {
        String buyer = ShopFixture.newBuyer();
        // A unique card number lets each run register its own ESB card rather than reuse one left
        // by an earlier run.
        String cardNo = ShopFixture.unique("CRV");
        // The card starts with 30.00 points as a decimal string; the account service reads it
        // scaled by 100, which is why 3000 is expected below.
        HttpUtil.postRaw("http://127.0.0.1:9090/esb/cards", new JSONObject().put("cardNo", cardNo).put("memberId", "M" + cardNo)
                .put("shopId", "S1").put("points", "30.00").toString(), new JSONObject());
        JSONObject user = IsoneModulesEngine.memberService.getUser(buyer);
        // wjCardInfo binds the member to the card: the shop S1, the card number and the member id
        // match the ESB card just posted.
        user.put("wjCardInfo", new JSONObject().put("wjShopId", "S1").put("wjCardNo", cardNo).put("wjMemberId", "M" + cardNo));
        IsoneModulesEngine.memberService.updateUser(user, "u_0");
        // The service is fetched by bean name, so the test exercises the implementation the
        // program itself uses.
        IAccountService accounts = ProgramContext.get().getBean("normalAccountServiceExt", IAccountService.class);
        String accountId = accounts.getId(buyer, "head_merchant", "shoppingIntegral");
        // The switch is a stored setting and stays on past this test unless it is deleted, hence
        // the finally block.
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(MerchantSysArgumentUtil.EnableCRVMemberSys, "{\"value\":true}");
        try {
            // 30.00 points × 100 = 3000.
            assertEquals(3000, accounts.getObjAccount(accountId));
            // Spending 1250 from 3000 leaves 1750, which the ESB card holds as 1750 / 100 = 17.50.
            assertTrue(accounts.updateAccount(buyer, "head_merchant", "shoppingIntegral", -1250, "spent", "u_sys", "objType_user", "transationType_order"));
            assertEquals(1750, accounts.getObjAccount(accountId));
            // The partner server's /esb/ root answers its whole state, and the card is found by
            // its number under "cards".
            JSONObject held = new JSONObject(HttpUtil.get("http://127.0.0.1:9090/esb/")).getJSONObject("cards").getJSONObject(cardNo);
            assertEquals("17.50", held.getString("points"));

            // A spend of 2000 is more than the 1750 left, so the update is refused and the balance
            // does not change.
            assertFalse(accounts.updateAccount(buyer, "head_merchant", "shoppingIntegral", -2000, "spent", "u_sys", "objType_user", "transationType_order"));
            assertEquals(1750, accounts.getObjAccount(accountId));
        } finally {
            // Deleting the content turns the switch off again for the tests that follow.
            StaticPigeonEngine.pigeon.getFlexObjectFactory().deleteContent(MerchantSysArgumentUtil.EnableCRVMemberSys);
        }
    }

    // an order's offline coupon of a batch limited to one per member is made on the ESB; the member's next order gets none
    @Test
    public void offlineCouponBatchLimit() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        long now = System.currentTimeMillis();
        String rollType = ShopFixture.unique("R");
        // The batch is valid from one day before now to one day after (86400000 ms is one day), so
        // orders placed now fall inside it.
        String batchId = CardBatchUtils.createBatch("5元券", rollType, "5", shop.merchantId, now - 86400000L, now + 86400000L);
        // A limitAmount of 1 caps the batch at one coupon per member.
        IsoneModulesEngine.cardBatchService.updateCardBatch(IsoneModulesEngine.cardBatchService.getCardBatch(batchId).put("limitAmount", "1"));
        // The roll type's start and coupon dates are today, written as yyyyMMdd.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        HttpUtil.postRaw("http://127.0.0.1:9090/esb/rolltypes", new JSONObject().put("rollType", rollType).put("startDate", today)
                .put("couponYDate", today).toString(), new JSONObject());
        // The same give object, asking for one coupon of this batch, is attached to both orders.
        JSONObject give = new JSONObject().put("thirdBatchInfo", new JSONArray().put(new JSONObject().put("batchId", batchId).put("amount", 1)));
        // The first order's coupon is created on the ESB and the helper answers state "ok".
        assertEquals("ok", CRVCouponHelper.createCouponCard(shop.placeOrder(1).put("giveCardBatchInfo", give)).optString("state"));
        // The second order would exceed the one-per-member limit, so the helper answers "err".
        assertEquals("err", CRVCouponHelper.createCouponCard(shop.placeOrder(1).put("giveCardBatchInfo", give)).optString("state"));
    }
}
