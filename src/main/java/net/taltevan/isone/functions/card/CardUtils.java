/*
 * Static helpers that look up card records held as JSONObject, check whether a card and its batch
 * are usable, verify a card password, and edit a card's related-order list, gift-order info and
 * validity window in place. A lookup first uses the full-text search engine to find a card id,
 * then loads records through the modules engine's card and card batch services. checkSingleCard
 * combines checkCardBatch and checkCard, and the checkUseCards overloads apply it to every card in
 * a collection. The methods that change a card only edit the JSONObject passed in; nothing here
 * saves it.
 */
package net.taltevan.isone.functions.card;

import java.util.Collection;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.commons.DigestUtil;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.card.card.CardSearchArgs;
import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CardUtils {
    /**
     * Returns the card for the first id the search yields and ignores any further matches. It
     * returns null when the number is blank, when nothing matches, or when the card service has no
     * record for that id.
     */
    public static JSONObject searchCard(String cardNumber) throws Exception {
        if (StringUtils.isNotBlank(cardNumber)) {
            CardSearchArgs searchArgs = new CardSearchArgs();
            searchArgs.setCardNumber(cardNumber);
            SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
            List<String> ids = searchResult.getLists();
            if (ids != null && ids.size() > 0) {
                JSONObject jCard = IsoneModulesEngine.cardService.getCard(ids.get(0));
                if (jCard != null) {
                    return jCard;
                }
            }
        }
        return null;
    }

    /**
     * A card with no pwdHash passes, so such a card accepts any input. Otherwise the candidate
     * password has the stored pwdRandom value appended, is hashed with the SHA digest, and the
     * result is compared as a string with pwdHash.
     */
    public static boolean checkCardPassword(JSONObject jCard, String password) throws Exception {
        boolean result = false;
        if (StringUtils.isNotBlank(jCard.optString("pwdHash"))) {
            String passran = password + jCard.optString("pwdRandom");
            String passwordsha = DigestUtil.digestString(passran, "SHA");
            if (jCard.optString("pwdHash").equals(passwordsha)) {
                result = true;
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * A batch passes only when activated is "1" and both frozen and canceled are "0". A missing
     * field reads as an empty string and fails the check, and a null batch also fails.
     */
    public static boolean checkCardBatch(JSONObject jCardBatch) {
        if (jCardBatch == null)
            return false;
        return "1".equals(jCardBatch.optString("activated")) && "0".equals(jCardBatch.optString("frozen")) && "0".equals(jCardBatch.optString("canceled"));
    }

    public static boolean checkCard(JSONObject jCard) {
        return checkCard(jCard, true, false);
    }

    /**
     * Both windows are compared against one timestamp taken on entry, and their bounds are
     * inclusive. A missing time field reads as 0 through optLong, so when the deadline check is
     * on, a card without effectedEnd fails.
     */
    public static boolean checkCard(JSONObject jCard, Boolean isCheckDeadline, Boolean checkActivatedTime) {
        long currTime = System.currentTimeMillis();
        if (isCheckDeadline) {
            long effectedBegin = jCard.optLong("effectedBegin");
            long effectedEnd = jCard.optLong("effectedEnd");
            if (effectedBegin > currTime || effectedEnd < currTime)
                return false;
        }
        if (checkActivatedTime) {
            long activatedBegin = jCard.optLong("activatedBegin");
            long activatedEnd = jCard.optLong("activatedEnd");
            if (activatedBegin > currTime || activatedEnd < currTime)
                return false;
        }
        return "0".equals(jCard.optString("frozen")) && "0".equals(jCard.optString("canceled"));
    }

    public static boolean checkUseCards(Collection<JSONObject> cards) throws Exception {
        return checkUseCards(cards, true);
    }

    /**
     * Passes only when the collection is non-empty and every card passes checkSingleCard with the
     * activation-time check off. It returns false at the first card that fails, and a null or
     * empty collection also yields false.
     */
    public static boolean checkUseCards(Collection<JSONObject> cards, Boolean isCheckDeadline) throws Exception {
        boolean result = false;
        if (null != cards && cards.size() > 0) {
            for (JSONObject jCard : cards) {
                boolean isPass = checkSingleCard(jCard, isCheckDeadline, false);
                if (!isPass)
                    return isPass;
            }
            result = true;
        }
        return result;
    }

    /**
     * Works like the two-argument form, but the caller can also turn on the activation-time window
     * check.
     */
    public static boolean checkUseCards(Collection<JSONObject> cards, Boolean isCheckDeadline, Boolean checkActivatedTime) throws Exception {
        boolean result = false;
        if (null != cards && cards.size() > 0) {
            for (JSONObject jCard : cards) {
                boolean isPass = checkSingleCard(jCard, isCheckDeadline, checkActivatedTime);
                if (!isPass)
                    return isPass;
            }
            result = true;
        }
        return result;
    }

    public static boolean checkSingleCard(JSONObject jCard) throws Exception {
        return checkSingleCard(jCard, true, false);
    }

    /**
     * Uses the batch embedded under batchObj when there is one, which avoids a service call;
     * otherwise it loads the batch by cardBatchId. The batch is checked before the card, so a
     * failing batch rejects the card whatever the card's own dates and flags are.
     */
    public static boolean checkSingleCard(JSONObject jCard, Boolean isCheckDeadline, Boolean checkActivatedTime) throws Exception {
        JSONObject jCardBatch = jCard.optJSONObject("batchObj");
        if (null == jCardBatch) {
            jCardBatch = IsoneModulesEngine.cardBatchService.getCardBatch(jCard.optString("cardBatchId"));
        }
        if (!checkCardBatch(jCardBatch))
            return false;
        if (!checkCard(jCard, isCheckDeadline, checkActivatedTime))
            return false;
        return true;
    }

    /**
     * 取所有关联的订单id
     *
     * @throws Exception
     */
    public static JSONArray getRelationOrder(JSONObject card) throws Exception {
        if (card == null)
            return null;
        return card.optJSONArray("relationOrder");
    }

    /**
     * 设置关联订单
     *
     * @param card
     * @param relationOrder
     * @throws Exception
     */
    public static void setRelationOrder(JSONObject card, JSONArray relationOrder) throws Exception {
        if (card == null || relationOrder == null)
            return;
        card.put("relationOrder", relationOrder);
    }

    /**
     * Appends the id to relationOrder, first creating and attaching an empty array when the card
     * has none. A blank id is ignored, and an id already in the list is added again. With a null
     * card and a non-blank id, the new array is never attached, so nothing is recorded.
     */
    public static void setRelationOrderId(JSONObject card, String relationOrderId) throws Exception {
        if (StringUtils.isNotBlank(relationOrderId)) {
            JSONArray relationOrder = getRelationOrder(card);
            if (relationOrder == null) {
                relationOrder = new JSONArray();
                setRelationOrder(card, relationOrder);
            }
            relationOrder.put(relationOrderId);
        }
    }

    /**
     * Overwrites orderNo and sets giveTime to the current time in milliseconds, stored as a
     * string. The giveOrderInfo object is created the first time it is needed.
     */
    public static void setGiveCardOrderNo(JSONObject jCard, String orderNo) throws Exception {
        JSONObject jGiveOrderInfo = jCard.optJSONObject("giveOrderInfo");
        if (jGiveOrderInfo == null) {
            jGiveOrderInfo = new JSONObject();
            jCard.put("giveOrderInfo", jGiveOrderInfo);
        }
        jGiveOrderInfo.put("orderNo", orderNo);
        jGiveOrderInfo.put("giveTime", String.valueOf(System.currentTimeMillis()));
    }

    /**
     * When the card has no giveOrderInfo, the empty object returned is not attached to the card,
     * so writes to it do not show up on the card.
     */
    public static JSONObject getGiveCardOrderNO(JSONObject jCard) throws Exception {
        JSONObject jGiveOrderInfo = jCard.optJSONObject("giveOrderInfo");
        if (jGiveOrderInfo == null) {
            jGiveOrderInfo = new JSONObject();
        }
        return jGiveOrderInfo;
    }

    /**
     * Removes only the first entry equal to the id and then stops, so later duplicates remain.
     */
    public static void removeRelationOrderId(JSONObject card, String relationOrderId) throws Exception {
        if (card == null)
            return;
        if (StringUtils.isNotBlank(relationOrderId)) {
            JSONArray relationOrder = getRelationOrder(card);
            if (relationOrder == null)
                return;
            for (int i = 0; i < relationOrder.length(); i++) {
                String orderId = (String) relationOrder.get(i);
                if (relationOrderId.equals(orderId)) {
                    relationOrder.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * 通过卡id取userId值
     *
     * @param cardId
     * @return
     * @throws Exception
     */
    public static String getUserId(int cardId) throws Exception {
        // The interaction-service key is the card id with a u2c_ prefix; for example, card 42
        // looks up u2c_42. A record found without userId yields an empty string, not null.
        String name = "u2c_" + cardId;
        JSONObject jCardInfo = IsoneInteractionEngine.interactionService.getCard(name);
        if (jCardInfo != null) {
            return jCardInfo.optString("userId");
        }
        return null;
    }

    /**
     * True only when the batch exists and its isThirdCard field is "1". A blank id, a missing
     * batch or any exception from the lookup gives false; the exception is printed, not thrown.
     */
    public static boolean isThirdBatch(String batchId) {
        if (StringUtils.isBlank(batchId)) {
            return false;
        }
        try {
            JSONObject jBatch = IsoneModulesEngine.cardBatchService.getCardBatch(batchId);
            if (jBatch == null) {
                return false;
            }
            String isThirdCard = jBatch.optString("isThirdCard");
            if (!StringUtils.equals("1", isThirdCard)) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Only a batch whose effectiveType is unFixed resets the card; a batch without that field is
     * treated as fixed and leaves the card unchanged. The new window starts at the given time and
     * lasts effectiveDay days, with a default of 1.
     */
    public static void reSetEffectiveTime(JSONObject jCard, long time) throws Exception {
        JSONObject jCardBatch = IsoneModulesEngine.cardBatchService.getCardBatch(jCard.optString("cardBatchId"));
        if (jCardBatch == null) return;
        String effectiveType = jCardBatch.optString("effectiveType", "fixed");
        if (StringUtils.equals(effectiveType, "unFixed")) {
            long effectiveDay = jCardBatch.optLong("effectiveDay", 1);
            // Converts days to milliseconds; for example, effectiveDay 3 stores time + 259200000
            // as effectedEnd.
            long beginTime = time + effectiveDay * 24 * 60 * 60 * 1000L;
            jCard.put("effectedBegin", String.valueOf(time));
            jCard.put("effectedEnd", String.valueOf(beginTime));
        }
    }

}
