package net.taltevan.isone.modules.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.taltevan.isone.ProgramContext;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.functions.account.AccountFunction;
import net.taltevan.isone.functions.card.CardFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.card.generaterulepolicy.impl.CardNumberRuleByBD;
import net.taltevan.isone.modules.card.task.GenerateCardTask;
import net.taltevan.isone.modules.user.tools.UserAddUtil;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Coupons and cards - types, batches, generation by the inner types' number rules, binding, use, freezing. */
public class CardJobsTest {

    private static final long DAY = 24L * 3600 * 1000;

    @BeforeClass
    public static void start() throws Exception {
        ProgramContext.get();
    }

    static String uniq(String prefix) {
        return prefix + System.nanoTime();
    }

    static String newMember() throws Exception {
        JSONObject p = new JSONObject();
        p.put("loginId", uniq("card"));
        p.put("password", "secret1");
        JSONObject config = new JSONObject();
        config.put("defaultEnableState", "1");
        return UserAddUtil.addUser(p, null, config).getString("userId");
    }

    /** A coupon batch (its coupon type made with it) hands out cards generated on demand and bound to a member. */
    static List<String> bindCoupons(String userId, String batchId, int count) throws Exception {
        JSONObject r = CardFunction.batchBindCards2UserNoPwd(userId, batchId, count, "test");
        assertEquals(r.toString(), "0", r.optString("code"));
        return Arrays.asList(r.getString("success_cardNum").split(","));
    }

    /** 66: a coupon batch generates numbered coupons, binds them to a member, and one is used once by an order. */
    @Test
    public void couponBatchGeneratesBindsAndUses() throws Exception {
        long now = System.currentTimeMillis();
        String merchantId = uniq("m_card");
        String batchId = CardBatchUtils.createBatch("10元券", "CPN", "10", merchantId, now - DAY, now + DAY);
        JSONObject jType = IsoneModulesEngine.cardTypeService.getCardType(
                IsoneModulesEngine.cardBatchService.getCardBatch(batchId).getString("cardTypeId"));
        assertEquals(ICardService.COUPONS_CARDTYPE_ID, jType.getString("innerTypeId"));
        String code = jType.getString("cardNumCode");

        String userId = newMember();
        List<String> numbers = bindCoupons(userId, batchId, 3);
        assertEquals(3, new HashSet<String>(numbers).size());
        for (String n : numbers) {
            // type code, 8 random digits (bit 8 of the coupon inner type), one check digit
            assertTrue(n, n.startsWith(code) && n.substring(code.length()).matches("\\d{9}"));
            JSONObject jCard = CardHandler.getCard(ICardService.COUPONS_CARDTYPE_ID, n);
            assertEquals("1", jCard.getString("bound"));
            assertEquals("1", jCard.getString("activated"));
            assertEquals(userId, jCard.getString("boundUserId"));
        }
        assertEquals(3, IsoneModulesEngine.cardService.getUserCardList(userId, ICardService.COUPONS_CARDTYPE_ID).getSize());

        String cardId = IsoneModulesEngine.cardService.getCardId(ICardService.COUPONS_CARDTYPE_ID, numbers.get(0));
        String time = String.valueOf(now);
        assertEquals(Arrays.asList(cardId), CardFunction.modifyCardStatusWithCanceled(Arrays.asList(cardId), "订单使用", "o1", time));
        JSONObject used = IsoneModulesEngine.cardService.getCard(cardId);
        assertEquals("1", used.getString("canceled"));
        assertEquals("0", used.getString("remainAmount"));
        assertEquals(1, IsoneModulesEngine.cardService.getConsumeLogsList(cardId).getSize());
        // a used coupon is not used again
        assertTrue(CardFunction.modifyCardStatusWithCanceled(Arrays.asList(cardId), "订单使用", "o2", time).isEmpty());
    }

    /** 66: an order pays with part of a multi-use card's balance, cents included, and the rest stays on the card. */
    @Test
    public void multiUseCardKeepsCentsAfterOrderUse() throws Exception {
        long now = System.currentTimeMillis();
        String batchId = CardBatchUtils.createBatch("储值", "MUC", "50", uniq("m_card"), now - DAY, now + DAY);
        String cardId = IsoneModulesEngine.cardService.getCardId(ICardService.COUPONS_CARDTYPE_ID,
                bindCoupons(newMember(), batchId, 1).get(0));
        JSONObject jCard = IsoneModulesEngine.cardService.getCard(cardId);
        jCard.put("isMultipleUse", "1");
        jCard.put("remainAmount", "35.50");
        IsoneModulesEngine.cardService.updateCard(jCard);
        CardFunction.modifyStorageCard(new JSONObject().put(cardId, "10"), "订单使用", "o1");
        assertEquals("25.50", IsoneModulesEngine.cardService.getCard(cardId).getString("remainAmount"));
    }

    /**
     * A refund re-issues cross-merchant coupons only up to the money refunded less the common and
     * group-sent coupons going back with it: 30 refunded with 10 common and 5 group-sent gives 15 of the 20 asked.
     */
    @Test
    public void crossUseRefundStaysWithinRefundedMoney() throws Exception {
        long now = System.currentTimeMillis();
        String batchId = CardBatchUtils.createBatch("5元券", "XRF", "5", uniq("m_card"), now - DAY, now + DAY);
        JSONObject cardTypeInfo = new JSONObject();
        cardTypeInfo.put("totalAmount", 20);
        cardTypeInfo.put("totalCommonReturnAmount", 10);
        cardTypeInfo.put("totalNotNeedReturnAmount", 5);
        cardTypeInfo.put("returnCardBatches", new JSONArray().put(IsoneModulesEngine.cardBatchService.getCardBatch(batchId)));
        String userId = newMember();
        JSONObject r = CrossUseCardUtil.doReturnCrossUseCard(userId, cardTypeInfo, new JSONObject().put("money", 3000));
        assertEquals(15, r.getLong("totalRefundAmount"));
        assertEquals(3, IsoneModulesEngine.cardService.getUserCardList(userId, ICardService.COUPONS_CARDTYPE_ID).getSize());
    }

    /** 66 rules: freezing and unfreezing refuse cards in the wrong state; a frozen card or batch cannot be used. */
    @Test
    public void cardAndBatchStateRules() throws Exception {
        long now = System.currentTimeMillis();
        String merchantId = uniq("m_card");
        String batchId = CardBatchUtils.createBatch("5元券", "FRZ", "5", merchantId, now - DAY, now + DAY);
        String cardId = IsoneModulesEngine.cardService.getCardId(ICardService.COUPONS_CARDTYPE_ID,
                bindCoupons(newMember(), batchId, 1).get(0));
        List<String> ids = Arrays.asList(cardId);
        ICardService cards = IsoneModulesEngine.cardService;

        assertEquals("-2", cards.unFreezeCards(ids, "u_0", null));
        assertEquals("0", cards.freezeCards(ids, "u_0", "test"));
        assertFalse(net.taltevan.isone.functions.card.CardUtils.checkSingleCard(cards.getCard(cardId)));
        assertEquals("-2", cards.freezeCards(ids, "u_0", "test"));
        assertEquals("0", cards.unFreezeCards(ids, "u_0", null));
        assertTrue(net.taltevan.isone.functions.card.CardUtils.checkSingleCard(cards.getCard(cardId)));

        // a frozen batch generates and hands out nothing
        JSONObject jBatch = IsoneModulesEngine.cardBatchService.getCardBatch(batchId);
        jBatch.put("frozen", "1");
        IsoneModulesEngine.cardBatchService.updateCardBatch(jBatch);
        assertEquals("-1", cards.dynGenerateCard(batchId, 2, false).optString("status"));
        assertEquals("103", CardFunction.batchBindCards2UserNoPwd(newMember(), batchId, 1, "test").optString("code"));
        assertEquals(1, cards.getCardListByBatchId(batchId).getSize());
    }

    /**
     * 66: a stored-value card type's printed batch is generated once by GenerateCardTask with the inner type's
     * bare-digit rule; binding a card credits its amount to the member's wallet, and a bound card is not bound again.
     */
    @Test
    public void storedValueBatchGeneratedOnceAndBindingCreditsWallet() throws Exception {
        long now = System.currentTimeMillis();
        String merchantId = "head_merchant";
        JSONObject jType = new JSONObject();
        jType.put("outerName", "储值卡");
        jType.put("cardNumCode", uniq("S"));
        jType.put("innerTypeId", "cardType_preDepositRecharge");
        IsoneModulesEngine.cardTypeService.addCardType(jType, merchantId);

        JSONObject jBatch = new JSONObject();
        jBatch.put("cardTypeId", jType.getString("id"));
        jBatch.put("cardNumCode", uniq("B"));
        jBatch.put("merchantId", merchantId);
        jBatch.put("amount", "100");
        jBatch.put("quantity", "4");
        jBatch.put("isVirtual", "0");
        jBatch.put("isRandomPwd", "1");
        jBatch.put("createTime", String.valueOf(now));
        jBatch.put("effectedBegin", now - DAY);
        jBatch.put("effectedEnd", now + DAY);
        IsoneModulesEngine.cardBatchService.addCardBatch(jBatch, merchantId);
        String batchId = jBatch.getString("id");
        assertTrue(Util.getIds(IsoneModulesEngine.cardBatchService.getNotGenerateCardList(merchantId).getRange(0, -1)).contains(batchId));

        JSONObject jParam = new JSONObject();
        jParam.put("cardBatch", jBatch);
        jParam.put("merchantId", merchantId);
        jParam.put("userId", "u_0");
        for (int run = 0; run < 2; run++) {
            GenerateCardTask task = new GenerateCardTask();
            task.init(jParam.toString());
            task.exec();
        }

        List<SortListObject> list = IsoneModulesEngine.cardService.getCardListByBatchId(batchId).getRange(0, -1);
        assertEquals(4, list.size());
        Set<String> numbers = new HashSet<String>();
        for (SortListObject o : list) {
            JSONObject jCard = IsoneModulesEngine.cardService.getCard(o.getObjid());
            assertTrue(jCard.toString(), jCard.getString("cardNumber").matches("\\d{12}"));
            assertTrue(jCard.getString("pwdHash").length() > 0);
            numbers.add(jCard.getString("cardNumber"));
        }
        assertEquals(4, numbers.size());
        assertEquals("1", IsoneModulesEngine.cardBatchService.getCardBatch(batchId).optString("cardGenerated"));
        assertFalse(Util.getIds(IsoneModulesEngine.cardBatchService.getNotGenerateCardList(merchantId).getRange(0, -1)).contains(batchId));

        // another run leaves the handed-out passwords alone; a batch whose cards all exist but that
        // is not marked generated (its file failed) gets its file on the next run
        String hash = IsoneModulesEngine.cardService.getCard(list.get(0).getObjid()).getString("pwdHash");
        GenerateCardTask again = new GenerateCardTask();
        again.init(jParam.toString());
        again.exec();
        assertEquals(hash, IsoneModulesEngine.cardService.getCard(list.get(0).getObjid()).getString("pwdHash"));
        JSONObject jStored = IsoneModulesEngine.cardBatchService.getCardBatch(batchId);
        jStored.remove("cardGenerated");
        IsoneModulesEngine.cardBatchService.updateCardBatch(jStored);
        again.exec();
        assertEquals("1", IsoneModulesEngine.cardBatchService.getCardBatch(batchId).optString("cardGenerated"));

        String userId = newMember();
        List<String> one = Arrays.asList(list.get(0).getObjid());
        assertEquals(1, CardFunction.bindCards2UserNoPwd(userId, one, "购买"));
        assertEquals(10000, AccountFunction.getObjAmount(AccountFunction.getUserAccount(userId, "eWallet").getString("id")));
        JSONObject jCard = IsoneModulesEngine.cardService.getCard(one.get(0));
        assertEquals("1", jCard.getString("canceled"));
        assertEquals("0", jCard.getString("remainAmount"));
        assertEquals(3, CardFunction.bindCards2UserNoPwd(newMember(), one, "购买"));
    }

    /** A number rule never repeats a number of its inner type, even when the random range is nearly used up. */
    @Test
    public void numberRuleNeverRepeatsWithinInnerType() throws Exception {
        String innerTypeId = uniq("cardType_t");
        JSONObject jRule = new JSONObject().put("bit", 2);
        Set<String> numbers = new HashSet<String>();
        // bit 2: 89 numbers in the first range, 6 more in the second
        for (int i = 0; i < 95; i++) {
            JSONObject jCard = new JSONObject();
            jCard.put("innerTypeId", innerTypeId);
            jCard.put("cardBatchId", innerTypeId);
            new CardNumberRuleByBD().generateCardNumber(jCard, jRule);
            assertTrue(jCard.toString(), numbers.add(jCard.getString("cardNumber")));
            jCard.put("id", IsoneModulesEngine.cardService.getCardId(innerTypeId, jCard.getString("cardNumber")));
            IsoneModulesEngine.cardService.addCard(jCard, "m_t", innerTypeId);
        }
        assertTrue(IsoneModulesEngine.cardService.isExistCardNumber(innerTypeId, "95"));
    }

    /**
     * A bind and a freeze that waited for a card's lock act on the card as the call before them
     * left it: the card is not bound a second time, and the freeze keeps the binding.
     */
    @Test
    public void callsWaitingForCardLockSeeCardAsLeft() throws Exception {
        long now = System.currentTimeMillis();
        String batchId = CardBatchUtils.createBatch("5元券", "LCK", "5", uniq("m_card"), now - DAY, now + DAY);
        ICardService cards = IsoneModulesEngine.cardService;
        String cardId = cards.dynGenerateCard(batchId, 1, false).getJSONArray("lists").getJSONObject(0).getString("id");
        List<String> ids = Arrays.asList(cardId);
        String first = newMember();
        String second = newMember();
        JSONObject[] late = new JSONObject[1];
        Thread bind = new Thread(() -> {
            try {
                late[0] = cards.invalidCardAddBind(second, ids, new JSONObject(), "test", "o2");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Thread freeze = new Thread(() -> {
            try {
                cards.freezeCards(ids, "u_0", "test");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        cards.getLock().Lock(cardId);
        bind.start();
        freeze.start();
        for (int i = 0; i < 1000 && (bind.getState() != Thread.State.WAITING || freeze.getState() != Thread.State.WAITING); i++) {
            Thread.sleep(5);
        }
        assertEquals("0", cards.invalidCardAddBind(first, ids, new JSONObject(), "test", "o1").optString("status"));
        cards.getLock().Unlock(cardId);
        bind.join();
        freeze.join();

        assertEquals("-1", late[0].optString("status"));
        JSONObject jCard = cards.getCard(cardId);
        assertEquals(first, jCard.optString("boundUserId"));
        assertEquals("1", jCard.optString("frozen"));
    }

    /** A card type whose number code is changed lists the new code for its merchant, and deleting the type frees it. */
    @Test
    public void changedTypeCodeMovesInPrefixList() throws Exception {
        String merchantId = uniq("m_card");
        JSONObject jType = CardBatchUtils.createCardType(merchantId);
        String newCode = uniq("N");
        jType.put("cardNumCode", newCode);
        IsoneModulesEngine.cardTypeService.updateCardType(jType);
        assertEquals(Arrays.asList(newCode), Util.getIds(IsoneModulesEngine.cardTypeService.getCardNumCodeList(merchantId).getRange(0, -1)));
        IsoneModulesEngine.cardTypeService.deleteCardType(jType.getString("id"), merchantId);
        assertEquals(0, IsoneModulesEngine.cardTypeService.getCardNumCodeList(merchantId).getSize());
    }

    /** A stored-value card bound and used up by an order credits its whole balance, cents included, to the wallet. */
    @Test
    public void boundAndUsedCardCreditsCentsToWallet() throws Exception {
        long now = System.currentTimeMillis();
        String batchId = CardBatchUtils.createBatch("储值", "CNT", "50", uniq("m_card"), now - DAY, now + DAY);
        ICardService cards = IsoneModulesEngine.cardService;
        JSONObject jCard = cards.dynGenerateCard(batchId, 1, false).getJSONArray("lists").getJSONObject(0);
        JSONObject jType = IsoneModulesEngine.cardTypeService.getCardType(jCard.getString("cardTypeId"));
        jType.put("innerTypeId", "cardType_preDepositRecharge");
        IsoneModulesEngine.cardTypeService.updateCardType(jType);
        jCard = cards.getCard(jCard.getString("id"));
        jCard.put("remainAmount", "35.50");
        cards.updateCard(jCard);
        String userId = newMember();
        assertEquals("0", cards.invalidCardAddBind(userId, Arrays.asList(jCard.getString("id")), new JSONObject(), "test", "o1").optString("status"));
        assertEquals(3550, AccountFunction.getObjAmount(AccountFunction.getUserAccount(userId, "eWallet").getString("id")));
    }
}
