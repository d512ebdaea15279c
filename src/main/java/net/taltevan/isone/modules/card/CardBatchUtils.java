/*
 * Creates coupon card batches for a merchant and keeps a per-merchant mapping from a coupon type
 * to a batch id in the flex content store. createBatch builds the batch JSON and uses the
 * merchant's first card type, or makes one with createCardType when the merchant has none. It
 * saves the batch through cardBatchService, then records the type-to-batch link with
 * saveCouponsTypeRelation, which getCardBatchIdByCouponsType reads back. updateBatchEffectTime
 * rewrites the activation and effective window of an existing batch, but only when the stored
 * window differs.
 */
package net.taltevan.isone.modules.card;

import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class CardBatchUtils {
    /**
     * Builds the store key from a prefix, the coupon type and the merchant id joined by
     * underscores, so type "abc" with merchant "m1" gives "ewjCouponsTypeRef_abc_m1"; save and
     * read share it, so both must build keys the same way.
     */
    private static String getId(String couponsType, String merchantId) throws Exception {
        return "ewjCouponsTypeRef_" + couponsType + "_" + merchantId;
    }

    public static void saveCouponsTypeRelation(String couponsType, String cardBatchId, String merchantId) throws Exception {
        // Without a type and a merchant there is no key, so the call quietly stores nothing rather
        // than failing.
        if (StringUtils.isBlank(couponsType) || StringUtils.isBlank(merchantId)){
            return;
        }

        String id = getId(couponsType, merchantId);
        // A null or blank batch id is written as an empty string, which
        // getCardBatchIdByCouponsType returns the same way as a missing entry.
        cardBatchId = StringUtils.isBlank(cardBatchId) ? "" : cardBatchId;
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(id,
                cardBatchId);
    }

    public static String getCardBatchIdByCouponsType(String couponsType, String merchantId) throws Exception {
        if (StringUtils.isBlank(couponsType) || StringUtils.isBlank(merchantId)){
            return "";
        }

        String id = getId(couponsType, merchantId);
        String value = StaticPigeonEngine.pigeon.getFlexObjectFactory()
                .getContent(id);

        // Callers always get a string, never null: "" covers blank arguments, a missing entry and
        // a stored empty value.
        return StringUtils.isBlank(value) ? "" : value;
    }

    //创建券批（会自动创建券类）
    public static String createBatch(String name, String cardType, String amount, String merchantId, long effectedBegin, long effectedEnd) throws Exception {
        // Returns null, not an empty id, when any required argument is blank, so callers must
        // check before using the result.
        if (StringUtils.isBlank(name) || StringUtils.isBlank(cardType)
                || StringUtils.isBlank(amount) || StringUtils.isBlank(merchantId)) {
            return null;
        }

        JSONObject jCardBatch = new JSONObject();
        jCardBatch.put("outerName", name);
        // Card number code is the first three characters of cardType plus two random
        // alphanumerics, e.g. "abcdef" gives "abc" followed by something like "X7"; a shorter
        // cardType is used whole.
        jCardBatch.put("cardNumCode", StringUtils.substring(cardType, 0, 3) + RandomStringUtils.randomAlphanumeric(2));
        jCardBatch.put("amount", amount);
        jCardBatch.put("quantity", "-1");
        jCardBatch.put("isVirtual", "1");
        jCardBatch.put("isMultipleUse", "0");
        jCardBatch.put("isThirdCard", "1");
        jCardBatch.put("limitAmount", "-1");
        jCardBatch.put("isRandomPwd", "1");
        jCardBatch.put("pwdLength", "8");
        jCardBatch.put("activated", "1");
        jCardBatch.put("frozen", "0");
        jCardBatch.put("canceled", "0");
        jCardBatch.put("cardGenerated", "1");
        jCardBatch.put("createBatchUser", "系统");
        jCardBatch.put("createBatchUserId", "u_sys");
        jCardBatch.put("createTime", String.valueOf(System.currentTimeMillis()));
        // The window is stored as numbers here, while updateBatchEffectTime writes strings;
        // optLong there reads either form, so the comparison still works.
        jCardBatch.put("activatedBegin", effectedBegin);
        jCardBatch.put("activatedEnd", effectedEnd);
        jCardBatch.put("effectedBegin", effectedBegin);
        jCardBatch.put("effectedEnd", effectedEnd);
        jCardBatch.put("thirdCardType", cardType);
        jCardBatch.put("merchantId", merchantId);

        String cardTypeId = "ct_100";
        // The merchant's card type list decides the batch's card type: an empty list triggers
        // creation of a new coupon type, otherwise the first entry's object id is taken.
        ISortList list = IsoneModulesEngine.cardTypeService.getList(merchantId);
        List<SortListObject> typeList = list.getRange(0, -1);
        if (typeList.size() == 0) {
            JSONObject jCardType = createCardType(merchantId);
            // The id is read from the object after addCardType returns, since createCardType never
            // sets one; the service has to fill it in or this yields "".
            cardTypeId = jCardType.optString("id");
        } else {
            cardTypeId = typeList.get(0).getObjid();
        }
        jCardBatch.put("cardTypeId", cardTypeId);
        IsoneModulesEngine.cardBatchService.addCardBatch(jCardBatch, merchantId);
        // Likewise the batch id only exists if addCardBatch wrote it into jCardBatch; the same id
        // is mapped to cardType and returned.
        saveCouponsTypeRelation(cardType, jCardBatch.optString("id"), merchantId);
        return jCardBatch.optString("id");
    }

    /**
     * Errors are caught and printed, and nothing is returned, so a caller cannot tell whether the
     * update happened.
     */
    public static void updateBatchEffectTime(String batchId, long effectBegin, long effectEnd){
        try {
            JSONObject jBatchCard = IsoneModulesEngine.cardBatchService.getCardBatch(batchId);
            // Writing happens only when begin or end changed; the activation window is always set
            // equal to the effective window, and lastModifyTime is refreshed.
            if(jBatchCard.optLong("effectedBegin") != effectBegin || jBatchCard.optLong("effectedEnd") != effectEnd){
                jBatchCard.put("activatedBegin", String.valueOf(effectBegin));
                jBatchCard.put("activatedEnd",  String.valueOf(effectEnd));
                jBatchCard.put("effectedBegin", String.valueOf(effectBegin));
                jBatchCard.put("effectedEnd",  String.valueOf(effectEnd));
                jBatchCard.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
                IsoneModulesEngine.cardBatchService.updateCardBatch(jBatchCard);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Makes a coupon-kind card type with a random four-character code and innerTypeId
     * COUPONS_CARDTYPE_ID, saves it, and returns that same object so the caller can read the id
     * the service assigned.
     */
    public static JSONObject createCardType(String merchantId) throws Exception {
        JSONObject jCardType = new JSONObject();
        jCardType.put("outerName", "购物券");
        jCardType.put("cardNumCode", RandomStringUtils.randomAlphanumeric(4));
        jCardType.put("merchantId", merchantId);
        jCardType.put("innerTypeId", ICardService.COUPONS_CARDTYPE_ID);
        jCardType.put("description", "特点：一次性使用，有期限限制");
        jCardType.put("createTime", String.valueOf(System.currentTimeMillis()));
        IsoneModulesEngine.cardTypeService.addCardType(jCardType, merchantId);
        return jCardType;
    }
}
