/*
 * Card operations for a member system, built on the card, card-batch, card-type and account
 * services: canceling and restoring cards used by orders, consuming and refunding stored-value
 * cards, freezing and unfreezing, binding cards to users, and paged reports of a user's cards and
 * consumption logs. Methods that change several cards load them, sort them with CardComparator,
 * lock every card id through the card service's resource lock, and release each lock in a finally
 * block. Binding paths end in bindCard2User, which saves the card, adds it to the user's bind
 * list, logs, charges recharge-type cards into an account, fires an event and queues notices. The
 * paged queries share one scheme: parse page and size strings with defaults, compute the page
 * count by ceiling division, and slice the filtered list with subList. A static soft LRU cache
 * keeps each user's available cards for a caller-given refresh interval.
 */
package net.taltevan.isone.functions.card;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Vector;

import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.TextUtil;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.card.cardbatch.CardBatchSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.Card;
import net.taltevan.isone.modules.card.task.CardExpireNoticeTask;
import net.taltevan.isone.modules.card.utils.CardStatusUtils;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.noticeTrigger.NoticeTemplateUtil;
import net.taltevan.isone.modules.order.OrderCardUtil;
import net.taltevan.isone.modules.order.ordereventbus.impl.AdvancedEventBus;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.resourcelock.IResourceLock;
import net.taltevan.pigeon.util.SoftLRUCache;
import net.taltevan.thirdinterface.crv.card.CRVCouponHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static; callers use the class only through its static methods and the shared
 * userCardsCache.
 */
public final class CardFunction {
    /**
     * 作废操作
     *
     * @param jCard
     * @param modifyReason
     * @param orderAliasCode
     * @param modifyTime
     * @return
     * @throws Exception
     */
    private static boolean cancelCard(JSONObject jCard, String modifyReason, String orderAliasCode, String modifyTime) throws Exception {
        // Returns false when the card was already canceled or when any step threw; true only after
        // the card update, the operate log and the consume log have all run.
        boolean canceled = Boolean.FALSE;

        // The lock comes from the card service and is keyed by the card id string, so any other
        // method locking the same id waits here.
        IResourceLock resourceLock = IsoneModulesEngine.cardService.getLock();
        String cardId = jCard.optString("id");

        try {

            // Taken inside try so the finally block releases it on every exit, including the early
            // return for a card that is already canceled.
            resourceLock.Lock(cardId);
            // A card whose canceled field is "1" is left untouched and reported as not canceled by
            // this call.
            if (jCard.optString("canceled").equals("1")) {//已作废
                return canceled;
            } else {
                // The remaining amount is read as a whole long before the status change and is
                // later both scaled for the consume log and written unscaled into its text.
                long remainAmount = jCard.optLong("remainAmount");
                // Marks the card as used by the given order alias; the true flag is the same one
                // modifyCardStatusByCancelOrder passes as false to undo it.
                CardStatusUtils.setUseStatus(jCard, orderAliasCode, true);
                jCard.put("modifyTime", modifyTime);
                IsoneModulesEngine.cardService.updateCard(jCard);

                JSONObject jCardOperaLog;

                jCardOperaLog = new JSONObject();
                jCardOperaLog.put("operateType", "作废");
                jCardOperaLog.put("operateReason", modifyReason);
                jCardOperaLog.put("operateContent", "作废卡，卡号为:" + jCard.optString("cardNumber"));
                jCardOperaLog.put("operateUser", "系统");
                jCardOperaLog.put("operateTime", modifyTime);
                IsoneModulesEngine.cardService.addOperateLogs(jCardOperaLog, cardId);


                // Consume log of type "1" with the amount in hundredths, e.g. a remaining 25
                // becomes 2500, while the description shows the plain 25.
                IsoneModulesEngine.cardService.addConsumeLogs(cardId, "1", PriceUtil.multiply100(remainAmount), modifyReason + "，本次消费金额为：" + remainAmount, orderAliasCode);
            }
            canceled = Boolean.TRUE;
        } catch (Exception ex) {
            // Any failure is printed and swallowed, so the method reports false instead of
            // throwing to the caller.
            ex.printStackTrace();
        } finally {
            resourceLock.Unlock(cardId);
        }

        return canceled;
    }

    /**
     * 取消作废卡操作(跳过未作废的卡)
     *
     * @param cardIds
     * @param modifyReason
     * @param orderAliasCode
     * @param modifyTime
     * @return
     * @throws Exception
     */
    public static List<String> modifyCardStatusWithUnCanceled(List<String> cardIds, String modifyReason, String orderAliasCode, String modifyTime) throws Exception {
        // Holds only the ids of cards restored by this call; cards skipped as not canceled are
        // left out.
        List<String> updateCardIdList = new Vector<String>();

        // Empty or null input returns the empty list before any card is loaded or locked.
        if (cardIds == null || cardIds.size() == 0) return updateCardIdList;

        List<JSONObject> cardObjList = null;
        JSONObject jCardOperaLog;
        IResourceLock resourceLock = IsoneModulesEngine.cardService.getLock();

        try {
             // Cards are loaded in one call so they can be sorted and locked as a group before any
             // is changed.
             cardObjList = IsoneModulesEngine.cardService.getListDataByIds(cardIds, Boolean.FALSE);

            //排序
            Collections.sort(cardObjList, new CardComparator());
            // Locks are taken in the order CardComparator gives, so callers that sort the same way
            // acquire shared card locks in one order and cannot each hold a lock the other is
            // waiting for.
            for (JSONObject jCard : cardObjList) {
                String cardId = jCard.optString("id");
                resourceLock.Lock(cardId);
            }

            for (JSONObject jCard : cardObjList) {
                String cardId = jCard.optString("id");
                String canceled = jCard.optString("canceled");
                // Only a canceled value of exactly "0" is skipped; "1", an empty string or any
                // other value is treated as canceled and restored.
                if ("0".equals(canceled)) { //未作废的卡跳过
                    continue;
                }
                // Clearing the use status with an empty order alias reverses what cancelCard set.
                CardStatusUtils.setUseStatus(jCard, "", false);
                jCard.put("modifyTime", modifyTime);
                // Records the order alias on the card as the order that caused this change.
                CardUtils.setRelationOrderId(jCard, orderAliasCode);
                IsoneModulesEngine.cardService.updateCard(jCard);
                jCardOperaLog = new JSONObject();
                jCardOperaLog.put("operateType", "取消作废");
                jCardOperaLog.put("operateReason", modifyReason);
                jCardOperaLog.put("operateContent", "订单" + orderAliasCode + "取消作废卡，卡号为:" + jCard.optString("cardNumber"));
                jCardOperaLog.put("operateUser", "系统");
                jCardOperaLog.put("operateTime", modifyTime);
                IsoneModulesEngine.cardService.addOperateLogs(jCardOperaLog, jCard.optString("id"));
                // The refund is the card's face amount, not its remaining amount, scaled to
                // hundredths: an amount of 50.0 becomes 5000.
                long transactionAmount = PriceUtil.multiply100(jCard.optDouble("amount"));
                // Type "4" log with a negative amount, e.g. -5000 for the card above, offsetting
                // the earlier consumption.
                IsoneModulesEngine.cardService.addConsumeLogs(cardId, "4", -transactionAmount, modifyReason, orderAliasCode);
                updateCardIdList.add(jCard.optString("id"));
            }
        } catch (Exception ex) {
            // An exception stops the loop; cards already restored stay restored and their ids are
            // still returned.
            ex.printStackTrace();
        } finally {
            // Every loaded card is unlocked, each in its own try so one failed unlock does not
            // leave the rest locked.
            if (cardObjList != null) {
                for (JSONObject jCard : cardObjList) {
                    try {
                        resourceLock.Unlock(jCard.optString("id"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return updateCardIdList;
    }

    /**
     * 绑定卡与用户/写日志
     *
     * @param userId      用户id
     * @param jCard       卡对应的json对象
     * @param description 描述
     * @return
     */
    private static boolean operateCard(JSONObject jCard, String userId, String description) {
        // Binds one card under its own lock; used by the batch binding methods that handle cards
        // one at a time.
        IResourceLock resourceLock = IsoneModulesEngine.cardService.getLock();
        String cardId = jCard.optString("id");

        try {
            resourceLock.Lock(cardId);
            
            //已绑定的卡不再绑定
            if (!"1".equals(jCard.optString("bound")) || !StringUtils.isNotBlank(jCard.optString("boundUserId"))) {
            	// Binds with activation on and an empty merchant name, so bindCard2User falls back
            	// to its default source in the log text.
            	bindCard2User(userId, jCard, description, "", Boolean.TRUE);
            }
            
        } catch (Exception e) {
        	 e.printStackTrace();
        	// A failure returns false; the finally block still releases the card lock.
        	return Boolean.FALSE;
        } finally {
            try {
                resourceLock.Unlock(cardId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // True is also returned when the card was already bound and nothing was done.
        return Boolean.TRUE;
    }

    /**
     * Same locking and binding as the three-argument form, but an already bound card returns true
     * at once and a non-blank merchant name replaces the default source shown in the activation
     * log.
     */
    private static boolean operateCard(JSONObject jCard, String userId, String description, String merchantName) {
        IResourceLock resourceLock = IsoneModulesEngine.cardService.getLock();
        String cardId = jCard.optString("id");
        String source = "系统";
        try {
            resourceLock.Lock(cardId);
            if ("1".equals(jCard.optString("bound")) && StringUtils.isNotBlank(jCard.optString("boundUserId"))) {
                return Boolean.TRUE;
            }
            if (StringUtils.isNotBlank(merchantName)) {
                source = merchantName;
            }
            // 绑定时默认激活
            bindCard2User(userId, jCard, description, source, Boolean.TRUE);
        } catch (Exception e) {
        	 e.printStackTrace();
        	return Boolean.FALSE;
        } finally {
            try {
                resourceLock.Unlock(cardId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return Boolean.TRUE;
    }

    //生成虚拟卡
    private static boolean getDynGenerateCard(List<String> ids, String batchCardId, int num) throws Exception {
        // Asks the card service to create num new virtual cards for the batch; a status of "0"
        // means success and the new card objects arrive in the lists array.
        JSONObject jResult = IsoneModulesEngine.cardService.dynGenerateCard(batchCardId, num, false);
        if ("0".equals(jResult.optString("status"))) {
            JSONObject jCard;
            JSONArray jArray = jResult.optJSONArray("lists");
            for (int i = 0; i < jArray.length(); i++) {
                jCard = jArray.optJSONObject(i);
                // Ids are appended to the caller's list without clearing it, so repeated calls in
                // getRandomFreezeCard grow the same list.
                ids.add(jCard.optString("id"));
            }
        } else {
            // On failure the service message is printed and false tells the caller to stop.
            System.out.println("#############################" + jResult.optString("msg"));
            return false;
        }
        return true;
    }

    //取真实卡
    private static java.util.List<String> getAbleCardByBatchId(String batchCardId, int start, int limit) throws Exception {
        // Reads the batch's card status list filtered by the "Y" argument; the returned ids are
        // candidates that frozenCard checks again.
        ISortList sortList = IsoneModulesEngine.cardService.getCardStatusList(batchCardId, "Y");
        long listSize = sortList.getSize();
        if (null == sortList || listSize == 0) {
            // Null signals that the batch has no cards left to offer.
            return null;
        }
        // Reads one page starting at start; getRandomFreezeCard moves start forward by the page
        // size after each call.
        List<SortListObject> lists = sortList.getRange(start, limit);
        if (lists == null || lists.size() == 0) {
            return null;
        }
        // Converts the sort list entries into their object ids.
        return net.taltevan.isone.commons.Util.getIds(lists);
    }

    //冻结
    private static void frozenCard(List<String> result, List<String> ids, int num) throws Exception {
        // Loads the candidate cards in one call and freezes them in list order until result
        // reaches num.
        List<JSONObject> cardLists = IsoneModulesEngine.cardService.getListDataByIds(ids, false);
        for (JSONObject jCard : cardLists) {
            // Checked before each card, so result never grows past num even when more candidates
            // are eligible.
            if (result.size() == num) {
                return;
            }
            // Only cards marked unbound "0" with a blank boundUserId that also pass
            // checkSingleCard with both flags false are frozen; others are skipped silently.
            if ("0".equals(jCard.optString("bound")) && StringUtils.isBlank(jCard.optString("boundUserId")) &&
                    CardUtils.checkSingleCard(jCard, Boolean.FALSE, Boolean.FALSE)) {
                String cardId = jCard.optString("id");
                String currTime = String.valueOf(System.currentTimeMillis());
                // Sets the frozen flag and saves the card before the log is written, so a failing
                // log still leaves the card frozen.
                CardStatusUtils.setFrozenStatus(jCard, true);
                jCard.put("modifyTime", currTime);
                IsoneModulesEngine.cardService.updateCard(jCard);

                //写冻结的操作日志
                JSONObject jCardOperaLog = new JSONObject();
                jCardOperaLog.put("operateType", "结冻");
                jCardOperaLog.put("operateContent", "系统结冻卡，卡号为:" + jCard.optString("cardNumber"));
                jCardOperaLog.put("operateUser", "系统");
                jCardOperaLog.put("operateTime", currTime);
                IsoneModulesEngine.cardService.addOperateLogs(jCardOperaLog, cardId);
                // The frozen id goes into the caller's result list, whose size drives both this
                // method and the caller's loop.
                result.add(cardId);
            }
        }
        return;
    }

    //随机冻结真实卡
    public static java.util.List<String> getRandomFreezeCard(String batchCardId, int num) {
        // A Vector so the returned list can be shared with callers expecting synchronized access.
        java.util.List<String> result = new Vector<String>();
        // A blank batch id or a request for zero cards returns an empty list without locking.
        if (StringUtils.isBlank(batchCardId) || num == 0) return result;

        // Real cards are read in pages of up to 30, starting at the first card of the status list.
        int start = 0, limit = 30;
        IResourceLock resourceLock = IsoneModulesEngine.cardService.getLock();

        try {
            // The batch id is locked on the same resource lock used for card ids, so two freeze
            // calls for one batch run one after the other.
            resourceLock.Lock(batchCardId);

            JSONObject jCardBatch = IsoneModulesEngine.cardBatchService.getCardBatch(batchCardId);
            // A batch that fails checkCardBatch yields no cards at all.
            boolean checkOk = CardUtils.checkCardBatch(jCardBatch);
            if (!checkOk) {
                return result;
            } else {
                boolean isPass;
                int resultSize;
                int j = 0;
                List<String> ids = new ArrayList<String>();
                String isVirtual = jCardBatch.optString("isVirtual");
                // Each pass gathers more candidates and freezes what it can until result holds num
                // ids or a stop condition returns.
                do {
                    isPass = true;
                    if (StringUtils.equals("1", isVirtual)) {
                        // Virtual batches generate num fresh cards every pass and frozenCard
                        // rechecks the whole accumulated id list.
                        isPass = getDynGenerateCard(ids, batchCardId, num);
                        if (!isPass) {
                            return result;
                        }
                    } else {
                        resultSize = result.size();
                        // The page shrinks to the number still needed: for num 45 after a first
                        // page froze 28 cards, limit becomes 17 and start becomes 30.
                        if (limit > num - resultSize) {
                            limit = num - resultSize;
                        }
                        // A limit below one means the target has been reached.
                        if (limit < 1) {
                            return result;
                        }
                        ids = getAbleCardByBatchId(batchCardId, start, limit);
                        // No more candidates in the batch; the cards frozen so far are returned.
                        if (ids == null) {
                            return result;
                        }
                        start += limit;
                    }
                    frozenCard(result, ids, num);
                    // Caps the loop at 11 plus num passes, counting from zero, so a batch whose
                    // candidates keep failing the checks cannot loop forever.
                    if (j == (10 + num)) { // 跳出死循环
                        System.out.println("已跳出死循环..........................");
                        break;
                    }
                    j++;
                }
                while (result.size() < num);
                // Returning inside try still runs the finally block that unlocks the batch.
                return result;
            }
        } catch (Exception e) {
            // Errors are printed and the ids frozen before the failure are returned below.
            e.printStackTrace();
        }finally {
            try {
                resourceLock.Unlock(batchCardId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 解冻
     *
     * @param userId
     * @param cardIds
     * @param isBindUser
     * @param reason
     * @return
     */
    public static boolean unfreezeCardAndBind(String userId, JSONArray cardIds, boolean isBindUser, String reason) {
        // Stays null until the cards are loaded, so the finally block only unlocks when locks may
        // have been taken.
        List<JSONObject> cardObjList = null;

        IResourceLock resourceLock = IsoneModulesEngine.cardService.getLock();
        try {
            // Null or empty input skips all work and falls through to the false result.
            if (cardIds != null && cardIds.length() > 0) {
                List<String> ids = new ArrayList<String>();
                for (int i = 0; i < cardIds.length(); i++) {
                    String cardId = cardIds.optString(i);
                    // Blank entries in the JSON array are dropped before loading.
                    if (!StringUtils.isBlank(cardId)) {
                        ids.add(cardId);
                    }
                }

                 cardObjList = IsoneModulesEngine.cardService.getListDataByIds(ids, Boolean.FALSE);

                //排序
                Collections.sort(cardObjList, new CardComparator());
                // Locks every card in comparator order before any check or change.
                for (JSONObject jCard : cardObjList) {
                    resourceLock.Lock(jCard.optString("id"));
                }


                boolean isUnFrozen = Boolean.FALSE;
                for (JSONObject jCard : cardObjList) {
                    // All-or-nothing: if any card has frozen "0", nothing is changed and false is
                    // returned; any other frozen value counts as frozen.
                    if ("0".equals(jCard.optString("frozen"))) {
                        isUnFrozen = Boolean.TRUE;
                        break;
                    }
                }
                if (isUnFrozen) {
                    return Boolean.FALSE;
                } else {
                    String cardId = "";
                    for (JSONObject jCard : cardObjList) {
                        cardId = jCard.optString("id");
                        // Each card is unfrozen and saved before its log entry is written.
                        CardStatusUtils.setFrozenStatus(jCard, false);
                        jCard.put("modifyTime", String.valueOf(System.currentTimeMillis()));
                        IsoneModulesEngine.cardService.updateCard(jCard);

                        //写解冻的操作日志
                        JSONObject jCardOperaLog = new JSONObject();
                        jCardOperaLog.put("operateType", "解冻");
                        jCardOperaLog.put("operateContent", "系统解冻卡，卡号为:" + jCard.optString("cardNumber"));
                        jCardOperaLog.put("operateUser", "系统");
                        // The log time is read separately from modifyTime, so the two values can
                        // differ by a few milliseconds.
                        jCardOperaLog.put("operateTime", String.valueOf(System.currentTimeMillis()));
                        IsoneModulesEngine.cardService.addOperateLogs(jCardOperaLog, cardId);
                      //激活卡并将卡与会员绑定在一起
                        if (StringUtils.isNotBlank(userId) && isBindUser) {
                        	bindCard2User(userId, jCard, reason, "", Boolean.TRUE);
                        }
                    }

                    return Boolean.TRUE;
                }
            }
        } catch (Exception e) {
            // A failure part-way leaves the earlier cards unfrozen and saved, and the method
            // returns false.
            e.printStackTrace();
        } finally {
            if (cardObjList != null) {
                for (JSONObject jCard : cardObjList) {
                    try {
                        resourceLock.Unlock(jCard.optString("id"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return Boolean.FALSE;
    }
    
    //绑定卡与用户
    /*
     * return
     *  ======= status={
						"0":"绑定成功",
						"1":"请传入正确参数",
						"3":"卡被绑定",
						"4":"卡不能绑定",
						"passErr":"密码错误",
		               "-1":"绑定错误！"
     */
    public static String bindCards2User(String userId, String innerTypeId, ConcurrentHashMapExt cardsMap) throws Exception {
        // A null or empty map returns "1" at once.
        if (cardsMap == null || cardsMap.size() == 0) {
            return "1";
        }
        try {
            Collection<JSONObject> cards = new Vector<JSONObject>();
            // Keys are card numbers and values their passwords; which card fails first depends on
            // the map's iteration order.
            for (Object obj : cardsMap.keySet()) {
                String cardNumber = (String) obj;
                String password = (String) cardsMap.get(cardNumber);
                // The card id is found from the card type's inner id and the card number.
                String cardId = IsoneModulesEngine.cardService.getCardId(innerTypeId, cardNumber);
                JSONObject jCard = IsoneModulesEngine.cardService.getCard(cardId);
                // Unknown card numbers are skipped without an error code.
                if (jCard == null) {
                    continue;
                }
                //判断卡片绑定状态
                if (!"0".equals(jCard.optString("bound")) || !StringUtils.isBlank(jCard.optString("boundUserId"))) {
                    return "3";
                }
                // A wrong password ends the call with "passErr", again before anything is bound.
                if (!CardUtils.checkCardPassword(jCard, password)) {
                    return "passErr";
                }
                if("0".equals(jCard.optString("bound")) && StringUtils.isBlank(jCard.optString("boundUserId"))
                		 && CardUtils.checkCardPassword(jCard, password)){
                	cards.add(jCard);
                }
            }
            // The collected cards are checked as a group with the flags false and true; a failure
            // returns "4" and nothing is bound.
            if (!CardUtils.checkUseCards(cards, Boolean.FALSE, Boolean.TRUE)) {
                return "4";
            }
            //绑定卡与会员关系
            for (JSONObject jCard : cards) {
                bindCard2User(userId, jCard, "", "", Boolean.TRUE);
            }
            return "0";
        } catch (Exception e) {
            e.printStackTrace();
        	return "-1";
        }
    }

    /**
     * 取消订单后修改订单中使用的优惠券的状态
     *
     * @param jOrder
     */
    public static List<String> modifyCardStatusByCancelOrder(JSONObject jOrder) {
        // Collects the id of each card restored by this call; an empty list means nothing changed.
        List<String> cardNumbers = new ArrayList<String>();

        JSONArray couponsInfo;
        List<JSONObject> cardObjList = null;

        List<String> ids = new ArrayList<String>();
        JSONObject jCardOperaLog;

        IResourceLock resourceLock = IsoneModulesEngine.cardService.getLock();
        try {
            // The coupon card ids used by the order are read from the order object.
            couponsInfo = OrderCardUtil.getCouponsCardInfo(jOrder);
            if (couponsInfo != null && couponsInfo.length() > 0) {

                String cardNumber = null;
                for (int i = 0; i < couponsInfo.length(); i++) {
                    // Each array entry is taken as a card id string.
                    ids.add(couponsInfo.optString(i));
                }
                //取订单使用的卡
                cardObjList = IsoneModulesEngine.cardService.getListDataByIds(ids, Boolean.FALSE);

                //排序
                Collections.sort(cardObjList, new CardComparator());

                // All coupon cards are locked in comparator order before any check or change.
                for (JSONObject tempCard : cardObjList) {
                    resourceLock.Lock(tempCard.optString("id"));
                }

                Boolean isCanceled = Boolean.FALSE;
                for (JSONObject tempCard : cardObjList) {
                    // If any coupon card has canceled "0", none are restored and the empty list is
                    // returned.
                    if ("0".equals(tempCard.optString("canceled"))) {
                        isCanceled = Boolean.TRUE;
                        break;
                    }
                }
                if (isCanceled) return cardNumbers; //存在未作废的卡时不处理

                for (JSONObject tempCard : cardObjList) {
                    // Clears the use status set for this order's alias code on each card.
                    CardStatusUtils.setUseStatus(tempCard, jOrder.optString("aliasCode"), false);
                    tempCard.put("modifyTime", String.valueOf(System.currentTimeMillis()));
                    IsoneModulesEngine.cardService.updateCard(tempCard);
                    // The card id is both collected and written into the log text.
                    cardNumber = tempCard.optString("id");
                    if (StringUtils.isNotBlank(cardNumber)) {
                        cardNumbers.add(cardNumber);
                    }

                    // Only an operate log is written here; no consume log records the reversal.
                    jCardOperaLog = new JSONObject();
                    jCardOperaLog.put("operateType", "取消作废");
                    jCardOperaLog.put("operateReason", "取消订单退返回购物券，取消的订单号为：" + jOrder.optString("aliasCode"));
                    jCardOperaLog.put("operateContent", "取消作废卡，卡号为:" + cardNumber);
                    jCardOperaLog.put("operateUser", "系统");
                    jCardOperaLog.put("operateTime", String.valueOf(System.currentTimeMillis()));
                    IsoneModulesEngine.cardService.addOperateLogs(jCardOperaLog, tempCard.optString("id"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (cardObjList != null) {
                for (JSONObject tempCard : cardObjList) {
                    try {
                        resourceLock.Unlock(tempCard.optString("id"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }


        return cardNumbers;
    }

    /**
     * 绑定卡片
     *
     * @param userId    用户id
     * @param cardIds   卡id列表
     * @param description 描述
     * @throws Exception
     * @return 
     */
    public static int bindCards2UserNoPwd(String userId, List<String> cardIds, String description) throws Exception {
    	// Binds with activation turned on; doBindCards2UserNoPwd holds the locking and return
    	// codes.
    	return doBindCards2UserNoPwd(userId, cardIds, description, true);
    }
    
    /**
     * Returns 2 for a blank user id, 3 for empty input or when any card is already bound, and 1
     * once every card is bound; a binding failure is rethrown wrapped with the description as its
     * message.
     */
    public static int doBindCards2UserNoPwd(String userId, List<String> cardIds, String description, boolean isActivated) throws Exception {
        Boolean isOK;

        if (StringUtils.isBlank(userId)) return 2;
        if (cardIds == null || cardIds.size() == 0) return 3;

       IResourceLock resourceLock = IsoneModulesEngine.cardService.getLock();
        // Loading, sorting and locking run before the try block, so a failure in them reaches the
        // caller directly.
        List<JSONObject> cardObjList = IsoneModulesEngine.cardService.getListDataByIds(cardIds, Boolean.FALSE);

        //排序
        Collections.sort(cardObjList, new CardComparator());

        // Every card is locked in comparator order before the bound check runs.
        for (JSONObject jCard : cardObjList) {
            resourceLock.Lock(jCard.optString("id"));
        }
        //bound
        Boolean isBound = Boolean.FALSE;
        for (JSONObject jCard : cardObjList) {
            // A card counts as bound only when bound is "1" and boundUserId is not blank; one such
            // card rejects the whole list.
            if ("1".equals(jCard.optString("bound")) && StringUtils.isNotBlank(jCard.optString("boundUserId"))) {
                isBound = Boolean.TRUE;
                break;
            }
        }

        if (isBound) {
            // The rejection path releases all locks itself because it returns before the
            // try-finally below.
            for (JSONObject jCard : cardObjList) {
                try {
                    resourceLock.Unlock(jCard.optString("id"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return 3;
        }

        isOK = Boolean.FALSE;
        try {
            //绑定卡与会员关系
            for (JSONObject jCard : cardObjList) {
                // isActivated passes through; with false the card is bound but not activated and
                // no activation log is written.
                bindCard2User(userId, jCard, description,"", isActivated);
            }
            isOK = Boolean.TRUE;
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrown after printing; the finally block still releases every lock before the
            // exception leaves.
            throw new Exception(description,e);
        } finally {
            if (cardObjList != null) {
                for (JSONObject jCard : cardObjList) {
                    try {
                        resourceLock.Unlock(jCard.optString("id"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (!isOK) return 0;
        return 1;
    }

    /**
     * 绑定指定数量的卡
     *
     * @param userId
     * @param cardNumber
     * @param cardIds
     * @throws Exception
     */
    public static void bindCards2UserNoPwd(String userId, int cardNumber, List<String> cardIds) throws Exception {
        // Null or empty input returns without loading or locking anything.
        if (cardIds == null || cardIds.size() == 0) return;

        List<JSONObject> cards = null;
        // Records exactly the cards that were locked so the finally block releases those and no
        // others.
        List<JSONObject> lockedCards = new Vector<JSONObject>();

        IResourceLock resourceLock = IsoneModulesEngine.cardService.getLock();
        List<JSONObject> cardObjList = IsoneModulesEngine.cardService.getListDataByIds(cardIds, Boolean.FALSE);

        //排序
        Collections.sort(cardObjList, new CardComparator());

        cards = new Vector<JSONObject>();
        try {
            for (JSONObject jCard : cardObjList) {
                // Cards are locked one at a time while scanning, so cards after the stopping point
                // are never locked.
                resourceLock.Lock(jCard.optString("id"));
                lockedCards.add(jCard);
                // A card is eligible when marked unbound "0", with a blank boundUserId, and
                // passing checkSingleCard.
                if ("0".equals(jCard.optString("bound")) && StringUtils.isBlank(jCard.optString("boundUserId"))
                        && CardUtils.checkSingleCard(jCard)) {

                    cards.add(jCard);
                }
                // Stops once cardNumber eligible cards are gathered; with fewer eligible cards,
                // the whole list is scanned and all eligible ones are bound.
                if (cards.size() == cardNumber) {
                    break;
                }
            }

            Boolean isBound = Boolean.FALSE;
            for (JSONObject jCard : cards) {
                if ("1".equals(jCard.optString("bound")) && StringUtils.isNotBlank(jCard.optString("boundUserId"))) {
                    isBound = Boolean.TRUE;
                    break;
                }
            }
            if (isBound) return;

            for (JSONObject jCard : cards) {
                // Each gathered card is bound with activation and no reason or merchant text.
                bindCard2User(userId, jCard, "","",Boolean.TRUE);
            }
        } catch (Exception e) {
            // Failures are printed and swallowed, so the caller cannot tell whether every card was
            // bound.
            e.printStackTrace();
        } finally {
            for (JSONObject jCard : lockedCards) {
                try {
                    resourceLock.Unlock(jCard.optString("id"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Return codes: "1" for a blank argument, "2" for no card with that number and type, "6" for a
     * card already bound or failing checkSingleCard, "-1" when binding fails, "0" otherwise.
     */
    public static String bindCards2UserNoPwd(String userId, String cardNumber, String innerTypeId) {
        // Starts as "0" and is replaced only by an early return or a failure.
        String result = "0"; //设置默认值
        String cardId = "";
        JSONObject jCard;


        IResourceLock resourceLock = IsoneModulesEngine.cardService.getLock();
        try {
            if (StringUtils.isBlank(userId) ||
                    StringUtils.isBlank(cardNumber) ||
                    StringUtils.isBlank(innerTypeId)) {
                result = "1";
                return result;
            }

            // The card id comes from the card type's inner id and the card number.
            cardId = IsoneModulesEngine.cardService.getCardId(innerTypeId, cardNumber);

            // First read only to detect a missing card, which returns "2".
            jCard = IsoneModulesEngine.cardService.getCard(cardId);
            if (jCard == null) {
                result = "2";
                return result;
            }
            // The card is read again once the lock is held, and the bound check below runs on that
            // read.
            resourceLock.Lock(cardId);
            jCard = IsoneModulesEngine.cardService.getCard(cardId);
            // A card already bound, carrying a boundUserId, or failing checkSingleCard returns "6"
            // without changes.
            if (!"0".equals(jCard.optString("bound")) ||
                    StringUtils.isNotBlank(jCard.optString("boundUserId")) ||
                    !CardUtils.checkSingleCard(jCard)) {
                result = "6";
                return result;
            }

            // Binding runs while the card lock is held, so no other locked path can bind the card
            // between the check and the update.
            bindCard2User(userId, jCard, "", "",Boolean.TRUE);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including one inside bindCard2User, gives "-1".
            result = "-1";
        } finally {
            try {
                resourceLock.Unlock(cardId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 取用户的卡列表
     *
     * @param userId      用户Id
     * @param innerTypeId 卡类型内部识别码
     * @param str_start   当前页码
     * @param str_limit   每页行数
     * @return
     */
    public static ConcurrentHashMapExt getUserCards(String userId, String innerTypeId, String str_start, String str_limit) {
        // Stays empty when the user id or type id is blank or an error occurs, so callers must
        // handle missing keys.
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();
        int count, limit, page, pageCount, last, start;
        try {
            if (StringUtils.isBlank(userId)) return model;
            if (StringUtils.isBlank(innerTypeId)) return model;

            // Page numbers are one-based; page 0 or an unparsable value yields a negative start
            // that is clamped to 0, giving the first page.
            page = 0;
            try {
                page = Integer.parseInt(str_start);
            } catch (NumberFormatException e) {

            }

            // Ten rows per page unless a number is passed; a limit of 0 throws ArithmeticException
            // in the division below, which is caught and leaves the model empty.
            limit = 10;
            try {
                limit = Integer.parseInt(str_limit);
            } catch (NumberFormatException e) {

            }

            ISortList sortList = IsoneModulesEngine.cardService.getUserCardList(userId, innerTypeId);
            count = (int) sortList.getSize();
            // Ceiling division: 23 cards at 10 per page give (23 + 9) / 10 = 3 pages.
            pageCount = (count + limit - 1) / limit;
            // Page 3 of size 10 starts at index 20; page 1 starts at 0.
            start = (page - 1) * limit;
            if (start < 0) start = 0;
            // The end index is capped at the total, so the last page of 23 cards ends at 23.
            if (start + limit > count) {
                last = count;
            } else {
                last = (start + limit);
            }
            // The end index is turned into a row count for getRange: 23 - 20 = 3 rows for the last
            // page.
            last = last - start;
            List<SortListObject> lists = sortList.getRange(start, last);
            List<String> ids = net.taltevan.isone.commons.Util.getIds(lists);
            List<JSONObject> result = IsoneModulesEngine.cardService.getListDataByIds(ids, false);

            // pageStart echoes the raw page string, not the parsed number.
            model.put("pageStart", str_start);
            model.put("pageCount", pageCount);
            model.put("rowCount", count);
            model.put("lists", result);

        } catch (Exception e) {
        	 e.printStackTrace();
        }

        return model;
    }

    /**
     * Groups the user's cards of one type by face amount and returns one row per amount with its
     * card count, optionally paged; without a valid page size every row is returned.
     */
    public static ConcurrentHashMapExt getCalculateCardCount(String userId, String innerTypeId, String str_start, String str_limit) {
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();
        int rowCount, limit, start, last, pageCount;

        if (StringUtils.isBlank(userId) || StringUtils.isBlank(innerTypeId)) {
            return model;
        }
        try {

            ISortList sortList = IsoneModulesEngine.cardService.getUserCardList(userId, innerTypeId);
            // Reads the user's whole card list at once, not a page.
            List<SortListObject> lists = sortList.getRange(0, (int) sortList.getSize());
            List<String> ids = net.taltevan.isone.commons.Util.getIds(lists);
            List<JSONObject> result = IsoneModulesEngine.cardService.getListDataByIds(ids, false);
            // Keyed by amount: cards of 50, 50 and 100 give 50 mapped to 2 and 100 mapped to 1.
            ConcurrentHashMapExt<Double, Integer> hashMapExt = new ConcurrentHashMapExt<Double, Integer>();
            for (JSONObject jCard : result) {
                double amount = jCard.optDouble("amount");
                // Cards whose amount is zero are left out of the counts.
                if (amount == 0) continue;
                int count = 1;
                if (hashMapExt.containsKey(amount)) {
                    int tempCount = hashMapExt.get(amount);
                    tempCount = count + tempCount;
                    hashMapExt.put(amount, tempCount);
                } else {
                    hashMapExt.put(amount, count);
                }
            }

            // Rows follow the map's iteration order, not amount order.
            List<JSONObject> list = new ArrayList<JSONObject>();
            Set<Map.Entry<Double, Integer>> keys = hashMapExt.entrySet();
            for (Iterator it = keys.iterator(); it.hasNext(); ) {

                Map.Entry<Double, Integer> entry = (Map.Entry<Double, Integer>) it.next();
                double amount = entry.getKey();
                int count = entry.getValue();

                JSONObject obj = new JSONObject();
                obj.put("count", count);
                obj.put("amount", amount);
                list.add(obj);
            }


            start = 0;
            try {
                start = Integer.parseInt(str_start);
            } catch (NumberFormatException e) {

            }

            // A limit of -1 means no paging; it stays -1 when the size string is missing or not a
            // number.
            limit = -1;
            try {
                limit = Integer.parseInt(str_limit);
            } catch (NumberFormatException e) {

            }

            rowCount = list.size();
            // With limit -1 and 3 rows this gives (3 - 1 - 1) / -1 = -1, which the clamp below
            // raises to 1.
            pageCount = (rowCount + limit - 1) / limit;
            if (pageCount < 1) {
                pageCount = 1;
            }
            last = 0;

            List<JSONObject> subResult;
            // Paging only runs with rows present and a real limit; otherwise the whole list is
            // returned.
            if (rowCount > 0 && limit != -1) {
                // Page 0 is treated as page 1.
                if (start == 0) {
                    start = 1;
                }
                // One-based page to index: page 3 with size 2 starts at 4, and with 5 rows the
                // slice is [4, 5).
                start = (start - 1) * limit;
                if (start + limit > rowCount) {
                    last = rowCount;
                } else {
                    last = (start + limit);
                }

                // subList returns a view backed by the full list rather than a copy.
                subResult = list.subList(start, last);
            } else {
                subResult = list;
            }

            model.put("pageCount", pageCount);
            model.put("rowCount", rowCount);
            model.put("lists", subResult);

        } catch (Exception e) {
        	 e.printStackTrace();
        }
        return model;

    }


    /**
     * 某个用户卡的充值和消费历史
     *
     * @param userId            用户id
     * @param innerTypeId       卡类型内部识别码
     * @param transactionType   交易类型
     * @param beginTime         交易开始时间
     * @param endTime           交易结束时间
     * @param str_start         当前页码
     * @param str_limit         每页行数
     * @return
     */
    public static ConcurrentHashMapExt getUserCardTransactionLogs(String userId, String innerTypeId, String transactionType,
                                                                  String beginTime, String endTime, String str_start, String str_limit) {
        // Collects consumption logs across all of the user's cards of one type, filters by type
        // and time, sorts newest first and pages the result.
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();
        int rowCount, pageCount, limit, last;
        long transactionTime;
        JSONObject jConsumeLog;
        JSONObject tempObjSmall = null;
        JSONObject tempObjBig;
        List<JSONObject> subResult;

        try {
            if (StringUtils.isBlank(userId)) return model;
            if (StringUtils.isBlank(innerTypeId)) return model;

            // Every card of the user's type is read; each card's logs are then read in full.
            ISortList sortList = IsoneModulesEngine.cardService.getUserCardList(userId, innerTypeId);
            List<SortListObject> lists = sortList.getRange(0, (int) sortList.getSize());
            List<String> cardIds = net.taltevan.isone.commons.Util.getIds(lists);

            List<JSONObject> result = new ArrayList<JSONObject>();
            for (String cardId : cardIds) {
                ISortList consumeLogsList = IsoneModulesEngine.cardService.getConsumeLogsList(cardId);
                List<SortListObject> logsLists = consumeLogsList.getRange(0, (int) consumeLogsList.getSize());
                List<String> consumeLogsIds = net.taltevan.isone.commons.Util.getIds(logsLists);

                for (String logId : consumeLogsIds) {
                    jConsumeLog = IsoneModulesEngine.cardService.getConsumeLog(logId);
                    // A log id whose record no longer exists is skipped.
                    if (jConsumeLog == null) continue;

                    // A blank transaction type means no type filter; otherwise the stored type
                    // must match exactly.
                    if (StringUtils.isNotBlank(transactionType)) {
                        if (!transactionType.equals(jConsumeLog.optString("transactionType"))) continue;
                    }
                    // With both bounds given, logs outside the inclusive window are dropped;
                    // Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss form and any other text
                    // throws, ending in an empty model.
                    if (StringUtils.isNotBlank(beginTime) && StringUtils.isNotBlank(endTime)) {
                        Timestamp ts = Timestamp.valueOf(beginTime);
                        long low = ts.getTime();
                        ts = Timestamp.valueOf(endTime);
                        long height = ts.getTime();
                        transactionTime = jConsumeLog.optLong("transactionTime");
                        if (low > transactionTime || transactionTime > height)
                            continue;
                    } else {
                        // With only one bound, only that side is checked.
                        if (StringUtils.isNotBlank(beginTime)) {
                            Timestamp ts = Timestamp.valueOf(beginTime);
                            long low = ts.getTime();
                            if (low > jConsumeLog.optLong("transactionTime"))
                                continue;
                        }
                        if (StringUtils.isNotBlank(endTime)) {
                            Timestamp ts = Timestamp.valueOf(endTime);
                            long height = ts.getTime();
                            if (height < jConsumeLog.optLong("transactionTime"))
                                continue;
                        }
                    }

                    result.add(jConsumeLog);
                }
            }
            //排序
            for (int i = 0; i < result.size(); i++) {
                for (int j = result.size() - 1; j > i; j--) {
                    if (result.get(i).optLong("transactionTime") < result.get(j).optLong("transactionTime")) {
                        tempObjSmall = result.get(i);
                        tempObjBig = result.get(j);
                        result.set(i, tempObjBig);
                        result.set(j, tempObjSmall);
                    }
                }
            }

            // Defaults here are page 1 and 10 rows for missing or unparsable strings.
            int startInt;
            try {
                startInt = Integer.parseInt(str_start);
            } catch (NumberFormatException e) {
                startInt = 1;
            }
            try {
                limit = Integer.parseInt(str_limit);
            } catch (NumberFormatException e) {
                limit = 10;
            }
            rowCount = result.size();
            // A limit of 0 throws ArithmeticException, which the outer catch turns into an empty
            // model.
            pageCount = (rowCount + limit - 1) / limit;

            last = 0;
            if (rowCount > 0) {
                // Page 0 is treated as page 1, as in the other paged queries.
                if (startInt == 0) {
                    startInt = 1;
                }
                startInt = (startInt - 1) * limit;
                if (startInt + limit > rowCount) {
                    last = rowCount;
                } else {
                    last = startInt + limit;
                }
                // Slice of the sorted list; for 25 logs, page 3 with size 10 returns indexes 20 to
                // 24.
                subResult = result.subList(startInt, last);
            } else {
                subResult = result;
            }

            model.put("pageStart", str_start);
            model.put("pageCount", pageCount);
            model.put("rowCount", rowCount);
            model.put("lists", subResult);
        } catch (Exception e) {
        	 e.printStackTrace();
        }
        return model;
    }

    /**
     * 储值卡激活，自动充值到账户
     *
     * @param jCard
     * @param userId
     * @param accountTypeId
     * @return
     */
    public static boolean addAmountToAccount(JSONObject jCard, String userId, String accountTypeId) {
        // Returns the status flag reported by the account update, or false on any exception.
        boolean isOk = false;
        boolean isSuccess;
        try {
            String merchantId = jCard.optString("merchantId");
            // In single-merchant mode the account always belongs to head_merchant, whatever
            // merchant the card names.
            boolean multi_merchant = MerchantSysArgumentUtil.isAppMulMerchant();
            if (!multi_merchant) merchantId = "head_merchant";
            long amount = 0;
            long realTransactionAmt = 0;
            // The remaining amount is converted to hundredths: 12.5 becomes 1250.
            amount = PriceUtil.multiply100(jCard.optDouble("remainAmount"));
            // realTransactionAmt is passed through as stored, without scaling.
            realTransactionAmt = jCard.optLong("realTransactionAmt");
            String transactionReason = "会员激活充值卡，自动充值卡余额，卡号为：" + jCard.optString("cardNumber");

            // Credits the amount to the user's account of the given type as a card recharge; the
            // user id is also given as the operator.
            JSONObject jResult = IsoneModulesEngine.accountService.updateAccount(userId, merchantId, accountTypeId, amount, transactionReason, userId,
                    "objType_user", "transationType_cardRecharge", null, true, realTransactionAmt, "");
            // The status field of the service result decides success.
            isSuccess = jResult.optBoolean("status");
            isOk = isSuccess;
        } catch (Exception e) {
            isOk = false;
			e.printStackTrace();
        }

        return isOk;
    }


    /**
     * 取后台设置的卡类型
     *
     * @return
     */
    public static String getCardTypeStore(String merchantId) throws Exception {

    	 // Lists every card type of the merchant as name and value pairs for a selector.
    	 ISortList slist = IsoneModulesEngine.cardTypeService.getList(merchantId);

        int total = (int) slist.getSize();
        JSONArray jrecords = new JSONArray();
        List<SortListObject> lists = slist.getRange(0, total);

        for (SortListObject sortObj : lists) {
            String objId = sortObj.getObjid();
            JSONObject jCardType = IsoneModulesEngine.cardTypeService.getCardType(objId);
            // Types whose record is missing are skipped but still counted in total, which is the
            // list size.
            if (jCardType == null) continue;
            JSONObject type = new JSONObject();
            type.put("name", jCardType.optString("outerName"));
            type.put("value", jCardType.optString("id"));

            jrecords.put(type);
        }

        JSONObject jresult = new JSONObject();
        jresult.put("records", jrecords);
        // Output shape: records holding name (outerName) and value (id), and total.
        jresult.put("total", total);

        return jresult.toString();
    }

    /**
     * 按卡类型取已有卡的批次
     *
     * @param cardTypeId
     * @return
     * @throws Exception
     */
    public static String getCardBatchByType(String merchantId, String cardTypeId) throws Exception {
        // Finds card batches of a card type through the full-text search service and returns name
        // and value pairs.
        JSONObject type;
        long rowCount = 0;
        List<String> ids = null;
        CardBatchSearchArgs searchArgs = new CardBatchSearchArgs();
        // The merchant filter is applied only when a merchant id is given.
        if (StringUtils.isNotBlank(merchantId)) {
            searchArgs.setMerchantId(merchantId);
        }
        // A blank type id is searched as "-1" instead of being left unfiltered.
        if (StringUtils.isBlank(cardTypeId)) cardTypeId = "-1";
        searchArgs.setCardTypeId(cardTypeId);
        SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
        // total comes from the search result, so it may differ from the number of records when
        // batch records are missing.
        rowCount = searchResult.getTotal();
        ids = searchResult.getLists();

        JSONArray jrecords = new JSONArray();
        for (String id : ids) {
            JSONObject jCardBatch = IsoneModulesEngine.cardBatchService.getCardBatch(id);
            if (jCardBatch == null) continue;
            type = new JSONObject();
            type.put("name", jCardBatch.optString("innerName"));
            type.put("value", jCardBatch.optString("id"));
            jrecords.put(type);
        }

        JSONObject jresult = new JSONObject();
        jresult.put("records", jrecords);
        jresult.put("total", rowCount);

        return jresult.toString();
    }


    /**
     * 取用户已有的卡的List
     *
     * @param userId
     * @param innerTypeId
     * @param batchStr
     * @return
     */
    public static List<JSONObject> getCards(String userId, String innerTypeId, String batchStr) {
        // Stays null when batchStr fails to parse, because that happens before the list is
        // created.
        List<JSONObject> result = null;
        try {
            // batchStr must be a JSON array of objects that each carry an id.
            JSONArray batchArray = new JSONArray(batchStr);
            ISortList sortList = IsoneModulesEngine.cardService.getUserCardList(userId, innerTypeId);
            // Called with -1 as the second argument, as the other full-list reads in getUserCards
            // and getUserCardList do.
            List<SortListObject> lists = sortList.getRange(0, -1);
            List<String> ids = net.taltevan.isone.commons.Util.getIds(lists);
            result = new Vector<JSONObject>();

            for (String id : ids) {
                JSONObject jCard = IsoneModulesEngine.cardService.getCard(id);
                if (jCard == null) continue;

                // Only cards passing checkCard are compared with the batches.
                if (!CardUtils.checkCard(jCard)) continue;

                // A card is added once per matching entry, so a batch id listed twice adds the
                // card twice.
                for (int i = 0; i < batchArray.length(); i++) {
                    JSONObject batchObject = batchArray.optJSONObject(i);
                    String batchId = batchObject.optString("id");
                    if (jCard.optString("cardBatchId").equals(batchId)) result.add(jCard);
                }//for
            }
        } catch (Exception e) {
        	 // On a later failure the cards matched so far are returned.
        	 e.printStackTrace();
        }
        return result;
    }

    /**
     * Keeps the user's cards of the type whose activated field is exactly "1".
     */
    public static List<JSONObject> getUserAvailableCards(String userId, String innerTypeId){
    	List<JSONObject> cardList = getUserCards(userId, innerTypeId);
    	// Null from getUserCards, which happens when it fails before creating its list, is passed
    	// on.
    	if(cardList == null) return null;
		List<JSONObject> result = new Vector<JSONObject>();
		for(JSONObject jCard : cardList){
			if(!StringUtils.equals("1", jCard.optString("activated"))) continue;
			
			result.add(jCard);
		}
		
    	
    	return result;
    }
    
    /**
     * Maps "userId_innerTypeId" to a synchronized map holding the built card list under cards and
     * the build time under lastTime.
     */
    static SoftLRUCache userCardsCache = new SoftLRUCache();

    /**
     * Returns the cached Card list when it was built less than refreshTime milliseconds ago,
     * otherwise rebuilds it from getUserAvailableCards and stores it; callers receive the same
     * list object the cache holds.
     */
    public static List<Card> getUserAvailableCardsWithCache(String userId, String innerTypeId, long refreshTime)
    		throws Exception {
    	Map cache;

    	// The key joins user id and type id with an underscore, so each pair has its own entry.
    	String key = userId + "_" + innerTypeId;

    	cache = (Map) userCardsCache.get(key);

    	// A new entry starts empty, so the check below forces a build on first use.
    	if (cache == null) {
    		cache = Collections.synchronizedMap(new HashMap());
    		userCardsCache.put(key, cache);
    	}

    	long now = System.currentTimeMillis();
    	Long lastTime = (Long) cache.get("lastTime");

    	// Rebuilds when never built, when lastTime is zero, or when the age exceeds refreshTime; a
    	// refreshTime of 0 rebuilds on nearly every call.
    	if (lastTime == null || lastTime.longValue() == 0
    			|| now - lastTime > refreshTime) {
    		// A null result here makes the loop throw NullPointerException to the caller.
    		List<JSONObject> jCards = getUserAvailableCards(userId, innerTypeId);
    		List<Card> cards = new ArrayList<Card>();
    		for (JSONObject jCard : jCards) {
    			Card card = new Card();
    			// The remaining amount string becomes a BigDecimal; an empty or non-numeric value
    			// throws NumberFormatException.
    			card.setAmount(new BigDecimal(jCard.optString("remainAmount")));
    			card.setAmountString(TextUtil.getMoneyString(card.getAmount()));
    			card.setBatchId(jCard.optString("cardBatchId"));
    			card.setBatchName(jCard.optString("batchName"));
    			card.setCardNumber(jCard.optString("cardNumber"));
    			card.setEffectedBegin(jCard.optLong("effectedBegin"));
    			card.setEffectedEnd(jCard.optLong("effectedEnd"));
    			card.setCardId(jCard.optString("id"));

    			cards.add(card);
    		}

    		// The list is stored before lastTime, and both keys go into the synchronized map.
    		cache.put("cards", cards);
    		cache.put("lastTime", new Long(now));

    		return cards;
    	} else {
    		List<Card> cards = (List<Card>) cache.get("cards");

    		return cards;
    	}
    }
    
    /*
     * 判断是否是第三方卡,
     * 如果是调用第三方卡进行判断，如果过是返回true
     */
    private static boolean validateThirdCard(String userId,JSONObject jCard){
    	// Cards without isThirdCard "1" pass at once; third-party cards pass only when the helper
    	// reports state "ok".
    	String isThirdCard = jCard.optString("isThirdCard");
    	if(!StringUtils.equals("1", isThirdCard)) return true;
    	
    	
    	try {
			JSONObject jReturnInfo = CRVCouponHelper.validateCouponCard(userId, jCard);
			if(!StringUtils.equals("ok", jReturnInfo.optString("state"))) return false;
			
		} catch (Exception e) {
			e.printStackTrace();
			
			// A failed call to the helper counts as invalid.
			return false;
		}
    	
    	return true;
    }

    /**
     * Returns the user's cards of the type that pass checkSingleCard, each carrying its batch
     * object under batchObj and the batch's outerName as batchName.
     */
    public static List<JSONObject> getUserCards(String userId, String innerTypeId) {
        List<JSONObject> result = null;
        List<String> batchIds = new ArrayList<String>();
        List<String> ids;
        List<JSONObject> jCards;
        String batchId = null;
        try {
            ISortList sortList = IsoneModulesEngine.cardService.getUserCardList(userId, innerTypeId);
            List<SortListObject> lists = sortList.getRange(0, -1);
            ids = net.taltevan.isone.commons.Util.getIds(lists);
            result = new Vector<JSONObject>();
            jCards = IsoneModulesEngine.cardService.getListDataByIds(ids, false);
            for (JSONObject tempCard : jCards) {
                batchId = tempCard.optString("cardBatchId");
                // Collects distinct batch ids so each batch is loaded once.
                if (!batchIds.contains(batchId)) batchIds.add(batchId);
            }
            Map<String, JSONObject> batchId2ObjMap = getCardBatchId2Obj(batchIds);
            for (JSONObject tempCard : jCards) {
                batchId = tempCard.optString("cardBatchId");
                // Every loaded card gets its batch object before the check, including cards that
                // are then rejected.
                tempCard.put("batchObj", batchId2ObjMap.get(batchId));
                if (!CardUtils.checkSingleCard(tempCard)) continue;
                result.add(tempCard);
            }

            for (JSONObject jcard : result) {
                // A card whose batch record is missing makes get return null and throws; the catch
                // below then returns the list with some batchName fields unset.
                jcard.put("batchName", batchId2ObjMap.get(jcard.optString("cardBatchId")).optString("outerName"));
            }
        } catch (Exception e) {
			e.printStackTrace();
        }

        return result;
    }

    private static Map<String, JSONObject> getCardBatchId2Obj(List<String> batchIds) throws Exception {
        // Loads all batches in one call and indexes them by id, sized to the number found.
        List<JSONObject> cardBatchs = IsoneModulesEngine.cardBatchService.getListDataByIds(batchIds, false);
        Map<String, JSONObject> batchId2Obj = new ConcurrentHashMapExt<String, JSONObject>(cardBatchs.size());
        for (JSONObject jCardBatch : cardBatchs) {
            batchId2Obj.put(jCardBatch.optString("id"), jCardBatch);
        }
        return batchId2Obj;
    }


    /**
     * 作废订单中使用的购物券
     *
     * @param cardIds
     * @param modifyReason
     * @param orderAliasCode
     * @param modifyTime
     */
    public static List<String> modifyCardStatusWithCanceled(List<String> cardIds, String modifyReason, String orderAliasCode, String modifyTime) throws Exception {
        // Cancels each listed card through cancelCard and returns the ids canceled by this call;
        // cards already canceled are left out.
        List<String> updateCardIdList = new ArrayList<String>();

        if (cardIds == null || cardIds.size() == 0) return updateCardIdList;

       
        List<JSONObject> cardObjList;

        try {
          	// Unlike the other group methods, cards are not sorted or locked together here;
          	// cancelCard locks each one in turn.
          	cardObjList = IsoneModulesEngine.cardService.getListDataByIds(cardIds, Boolean.FALSE);
            for (JSONObject jCard : cardObjList) {
                boolean cancelSuccess = cancelCard(jCard, modifyReason, orderAliasCode, modifyTime);
                if (cancelSuccess) {
                    updateCardIdList.add(jCard.optString("id"));
                }
            }

        } catch (Exception ex) {
        	// A loading failure returns whatever was canceled before it, usually nothing.
        	ex.printStackTrace();
        }
        
        
        return updateCardIdList;
    }
    
    /**
     * Consumes stored-value cards from a JSON map of card id to used amount: multiple-use cards
     * are debited and canceled only at zero, single-use cards are canceled and emptied at once.
     */
    public static void modifyStorageCard(JSONObject jStorageCard, String modifyReason, String orderAliasCode) {
        if (jStorageCard == null) return;
        Map storageCardMap;
            try {
                // Entries are card ids mapped to amount strings in plain units, such as "5.5".
                storageCardMap = jStorageCard.getObjectMap();
                Set<Entry<String, String>> keys = storageCardMap.entrySet();
                IResourceLock resourceLock = IsoneModulesEngine.cardService.getLock();
			

                for (Iterator it = keys.iterator(); it.hasNext(); ) {
                    String cardId = null;
				
                	 // Each card runs in its own try, so one failing card does not stop the rest.
                	 try {
	                    Entry<String, String> entry = (Entry) it.next();
	                    cardId = entry.getKey();
	                    resourceLock.Lock(cardId);
	                    String str_useAmount = entry.getValue();
	                    JSONObject jCard = IsoneModulesEngine.cardService.getCard(cardId);
	                    // The continue still passes through finally, which releases the lock taken
	                    // above.
	                    if (jCard == null) continue;
	
	                    long useAmount = 0;
	                    long remainAmount = (jCard.optLong("remainAmount"));
                        // The long read above is replaced by the remaining amount in hundredths,
                        // defaulting to 0: 12.34 becomes 1234.
                        remainAmount = PriceUtil.multiply100(jCard.optDouble("remainAmount", 0));
	                    String isMultipleUse = jCard.optString("isMultipleUse");
	                    JSONObject jCardOperaLog = new JSONObject();
	                    String currTime = String.valueOf(System.currentTimeMillis());
	                    
	                    
	                    if ("1".equals(isMultipleUse)) {
                            // The used amount in hundredths: "5.5" becomes 550, leaving 1234 - 550
                            // = 684 hundredths.
                            useAmount = PriceUtil.multiply100(Double.parseDouble(str_useAmount));
                            // A debit larger than the remaining amount sets the remaining amount
                            // to "0" instead of going negative.
                            if (remainAmount - useAmount >= 0)
                                jCard.put("remainAmount", PriceUtil.getMoneyValue(remainAmount - useAmount));
                            else
                                jCard.put("remainAmount", "0");
	                        jCardOperaLog.put("operateType", "消费");
	                        jCardOperaLog.put("operateContent", "消费卡，卡号为:" + jCard.optString("cardNumber"));
	                        //卡变为已作废
	                        if (jCard.optDouble("remainAmount") == 0) {
	                            // The card becomes canceled only when the new remaining amount is
	                            // exactly zero.
	                            jCard.put("canceled", "1");
	                            jCard.put("canceledTime", currTime);
	                        }
	                    } else {
	                        // A single-use card consumes its whole remaining amount whatever
	                        // amount the map gives.
	                        useAmount = remainAmount;
	                        jCard.put("canceled", "1");
	                        jCard.put("canceledTime", currTime);
	                        jCard.put("remainAmount", "0");
	                        jCardOperaLog.put("operateType", "作废");
	                        jCardOperaLog.put("operateContent", "作废卡，卡号为:" + jCard.optString("cardNumber"));
	                    }
	                    // Records the order alias on the card; modifyStorageCardByCancelOrder
	                    // removes it on reversal.
	                    CardUtils.setRelationOrderId(jCard, orderAliasCode); //增加使用本卡的订单号作为备注
	                    jCard.put("modifyTime", currTime);
	                    IsoneModulesEngine.cardService.updateCard(jCard);
	
	                    jCardOperaLog.put("operateReason", modifyReason + "，本次消费金额为：" + PriceUtil.getMoneyValue(useAmount));
	                    jCardOperaLog.put("operateUser", "系统");
	                    jCardOperaLog.put("operateTime", currTime);
	                    IsoneModulesEngine.cardService.addOperateLogs(jCardOperaLog, jCard.optString("id"));
	                    // The consume log stores the used amount in hundredths with type "1".
	                    IsoneModulesEngine.cardService.addConsumeLogs(jCard.optString("id"), "1", useAmount, modifyReason + "，本次消费金额为：" + PriceUtil.getMoneyValue(useAmount), orderAliasCode);
	                } catch (Exception e) {
	                	e.printStackTrace();
	                } finally {
	                	// cardId is null only when reading the entry failed, so nothing was
	                	// locked.
	                	if (cardId != null) {
	                		try {
	                			resourceLock.Unlock(cardId);
	                		} catch (Exception e) {
	                			e.printStackTrace();
	                		}
	                	}
	                }
	
	            }
			}catch (Exception e) {
				  e.printStackTrace();
			}
		
        
    }

    /**
     * 取消订单后把储值卡余额还原
     *
     * @param jOrder
     */
    public static void modifyStorageCardByCancelOrder(JSONObject jOrder){
        // Reverses modifyStorageCard for the stored-value cards of a canceled order; cards are not
        // locked here, and each card is handled in its own try.
        try {
            JSONObject storageCard = OrderCardUtil.getStorageCardInfo(jOrder);
            // Orders without stored-value card data return without changes.
            if (storageCard == null) return;
            Map storageCardMap = storageCard.getObjectMap();
            Set<Entry<String, String>> keys = storageCardMap.entrySet();

            for (Iterator it = keys.iterator(); it.hasNext(); ) {
                try {
                    Entry<String, String> entry = (Entry<String, String>) it.next();
                    String cardId = entry.getKey();
                    String str_useAmount = entry.getValue();
                    JSONObject jCard = IsoneModulesEngine.cardService.getCard(cardId);
                    if (jCard == null) continue;

                    long useAmount = 0;
                    // The face amount is read as a whole long and multiplied by 100 below for the
                    // cap.
                    long amount = jCard.optLong("amount");
                    long remainAmount = (jCard.optLong("remainAmount"));
                    // Remaining amount in hundredths, e.g. 45.00 becomes 4500.
                    remainAmount = PriceUtil.multiply100(jCard.optDouble("remainAmount", 0));
                    JSONObject jCardOperaLog = new JSONObject();
                    String currTime = String.valueOf(System.currentTimeMillis());

                    //a.若是多次使用的情况下 1.取消订单 2储值卡余额充值（amount：50 remainAmount:10 剩余金额：3）remainAmount 应该变成 13 而不是 50
                    //b.若是一次性使用的情况下 1.取消订单 2余额还原到amount amount:50 remainAmount:10 剩余金额：3）remainAmount 应该变成 50
                    if ("1".equals(jCard.optString("isMultipleUse"))) {
                        // For multiple-use cards the used amount is added back: with amount 50,
                        // remaining 45 and "8" used, 4500 + 800 = 5300 exceeds 5000, so the
                        // remaining amount becomes "50".
                        useAmount = PriceUtil.multiply100(Double.parseDouble(str_useAmount));
                        //作废后余额恢复后不能超过卡的面值
                        if (remainAmount + useAmount <= amount * 100)
                            jCard.put("remainAmount", PriceUtil.getMoneyValue(remainAmount + useAmount));
                        else
                            jCard.put("remainAmount", String.valueOf(amount));
                        // The card is always marked not canceled, since a card emptied by the
                        // order was canceled by modifyStorageCard.
                        jCard.put("canceled", "0");
                        jCard.put("canceledTime", currTime);
                        jCardOperaLog.put("operateType", "退还");
                        jCardOperaLog.put("operateContent", "退还卡号为:" + jCard.optString("cardNumber"));

                    } else {
                        // For single-use cards the logged refund is the face amount in plain
                        // units, not hundredths.
                        useAmount = amount;
                        jCard.put("canceled", "0");
                        jCard.put("canceledTime", currTime);
                        // The remaining amount is restored to the face amount string.
                        jCard.put("remainAmount", jCard.optString("amount"));
                        jCardOperaLog.put("operateType", "取消作废");
                        jCardOperaLog.put("operateContent", "消作废卡，卡号为:" + jCard.optString("cardNumber"));
                    }
                    // Removes the order alias added when the card was consumed.
                    CardUtils.removeRelationOrderId(jCard, jOrder.optString("aliasCode")); //去掉备注
                    jCard.put("modifyTime", currTime);
                    IsoneModulesEngine.cardService.updateCard(jCard);

                    // Only an operate log is written; no consume log records the refund.
                    jCardOperaLog.put("operateReason", "取消订单退返回储值卡，本次退还金额为：" + String.valueOf(useAmount));
                    jCardOperaLog.put("operateUser", "系统");
                    jCardOperaLog.put("operateTime", currTime);
                    IsoneModulesEngine.cardService.addOperateLogs(jCardOperaLog, jCard.optString("id"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


   

    /**
     * Picks up to cardNumber eligible cards from the list and binds each through operateCard,
     * which locks and rechecks the card itself.
     */
    public static void bindCards2UserNoPwd(String userId, int cardNumber, List<String> cardIds , String description) throws Exception {
        if (cardIds == null || cardIds.size() == 0) return;
        JSONObject jCard;
        List<JSONObject> cards;
       
        try {       	
             cards = new Vector<JSONObject>();
             for (String cardId : cardIds) {
            	 // Cards are read one by one with no lock held during selection.
            	 jCard = IsoneModulesEngine.cardService.getCard(cardId);
            	 
            	 if (jCard == null) continue;
            	 // Eligible means marked unbound "0", a blank boundUserId and a passing
            	 // checkSingleCard.
            	 if ("0".equals(jCard.optString("bound")) && StringUtils.isBlank(jCard.optString("boundUserId"))
                         && CardUtils.checkSingleCard(jCard)) {
                     cards.add(jCard);
                 }
            	 
            	 if (cards.size() == cardNumber) {
                     break;
                 }
            	 
             }
            //更新卡
            for (JSONObject tempCard : cards) {
               // The result of operateCard is not checked, so a failed binding is only visible in
               // the printed stack trace.
               operateCard(tempCard, userId, description);
            }

        } catch (Exception e) {
        	 e.printStackTrace();
        }
        
    }

    /**
     * 取卡类型名称
     *
     * @param cardTypeId 卡类型Id
     * @return
     * @throws Exception
     */
    public static String getCardTypeName(String cardTypeId) throws Exception {
        JSONObject jCardType = IsoneModulesEngine.cardTypeService.getCardType(cardTypeId);
        // A missing card type gives an empty name rather than null.
        if (jCardType != null) return jCardType.optString("outerName");
        return "";
    }

    /**
     * 查询用户的卡的总数
     *
     * @param userId      用户id
     * @param innerTypeId 卡类型内部识别码
     * @param str_start   当前页码
     * @param str_limit   每页行数
     * @return
     * @throws Exception
     */
    public static ConcurrentHashMapExt getUserCardCount(String userId, String innerTypeId, String str_start, String str_limit) throws Exception {
        // Builds one summary row per distinct card batch among the user's cards, with counts from
        // getCardCountObj plus rule text, batch name, amount and merchant, then pages the rows.
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();
        int rowCount, pageCount, start, limit, last;
        
        List<SortListObject> lists;
        ISortList sortList;

        List<JSONObject> totalResult = new Vector<JSONObject>();

        if (StringUtils.isBlank(userId) || StringUtils.isBlank(innerTypeId)) return model;
        sortList = IsoneModulesEngine.cardService.getUserCardList(userId, innerTypeId);
        lists = sortList.getRange(0, (int) sortList.getSize());
        List<String> ids1 = net.taltevan.isone.commons.Util.getIds(lists);
        List<JSONObject> result = IsoneModulesEngine.cardService.getListDataByIds(ids1, false);
        String cardBatchId;
        ConcurrentHashMapExt<String, Double> hashMapExt = new ConcurrentHashMapExt<String, Double>();
        JSONObject jCardBatch;
        HashMap<String, JSONObject> batchRuleDesMap = new HashMap<String, JSONObject>();
        String cardRuleRemark;
        double amount;
        String merchantId;

        // Amount and merchant id come from the first card seen in each batch.
        for (JSONObject jCard : result) {
            cardBatchId = jCard.optString("cardBatchId");
            amount = jCard.optDouble("amount");
            merchantId = jCard.optString("merchantId");

            // Later cards of an already summarized batch are skipped; this map serves only to mark
            // batches as seen.
            if (hashMapExt.containsKey(cardBatchId)) continue;
            hashMapExt.put(cardBatchId, amount);
            // getCardCountObj reloads the user's full card list for every batch, so the work grows
            // with batches times cards.
            JSONObject jCardObj = getCardCountObj(userId, innerTypeId, cardBatchId);

            if (!batchRuleDesMap.containsKey(cardBatchId)) {
                jCardBatch = IsoneModulesEngine.cardBatchService.getCardBatch(cardBatchId);
                batchRuleDesMap.put(cardBatchId, jCardBatch);
            }
            //替换description的值
            jCardBatch = batchRuleDesMap.get(cardBatchId);
            // A missing batch record throws here, and the exception reaches the caller since this
            // method declares it.
            cardRuleRemark = jCardBatch.optString("ruleRemarkDes");
            jCardObj.put("description", cardRuleRemark);
            jCardObj.put("ruleName", jCardBatch.optString("outerName"));
            jCardObj.put("amount", amount);
            jCardObj.put("merchantId", merchantId);
            totalResult.add(jCardObj);
         }

       
        start = 0;
        try {
            start = Integer.parseInt(str_start);
        } catch (NumberFormatException e) {

        }

        // Limit -1 returns every row; the paging then follows getCalculateCardCount.
        limit = -1;
        try {
            limit = Integer.parseInt(str_limit);
        } catch (NumberFormatException e) {

        }

        rowCount = totalResult.size();
        pageCount = (rowCount + limit - 1) / limit;
        if (pageCount < 1) {
            pageCount = 1;
        }
        last = 0;

        List<JSONObject> subResult;
        if (rowCount > 0 && limit != -1) {
            if (start == 0) {
                start = 1;
            }
            start = (start - 1) * limit;
            if (start + limit > rowCount) {
                last = rowCount;
            } else {
                last = (start + limit);
            }

            subResult = totalResult.subList(start, last);
        } else {
            subResult = totalResult;
        }

        model.put("pageStart", str_start);
        model.put("pageCount", pageCount);
        model.put("rowCount", rowCount);
        model.put("lists", subResult);

        return model;

    }

    /**
     * 查询用户指定的卡的详细信息
     *
     * @param userId      用户Id
     * @param innerTypeId 卡类型内部识别码
     * @param cardBatchId 卡批次id
     * @return
     * @throws Exception
     */
    public static JSONObject getCardCountObj(String userId, String innerTypeId, String cardBatchId) throws Exception {
        // Counts the user's cards of one batch by state and returns the counts with the batch's
        // validity window.
        JSONObject jCardCount = new JSONObject();
        ISortList sortList = IsoneModulesEngine.cardService.getUserCardList(userId, innerTypeId);
        
        List<SortListObject> lists = sortList.getRange(0, (int) sortList.getSize());
        List<String> ids = net.taltevan.isone.commons.Util.getIds(lists);
        List<JSONObject> result = IsoneModulesEngine.cardService.getListDataByIds(ids, false);

        int totalCount = 0, usedCount = 0, expiredCount = 0, unusedCount = 0,frozenCount=0,canceledCount =0;
        boolean isExpired = false;
        // The batch is looked up through cardService.getCard; when that returns null, no card is
        // counted and every count and date stays zero.
        JSONObject jCardBatch = IsoneModulesEngine.cardService.getCard(cardBatchId);
        
        long effectedBegin = 0L, effectedEnd = 0L, currTime;
        if (jCardBatch != null) {
            effectedBegin = jCardBatch.optLong("effectedBegin");
            effectedEnd = jCardBatch.optLong("effectedEnd");
            currTime = System.currentTimeMillis();
            for (JSONObject tempCard : result) {
                if (tempCard.optString("cardBatchId").equals(cardBatchId)) {
                    totalCount = totalCount + 1;
                    // A remaining amount of zero counts the card as used whatever its other flags
                    // are.
                    if (tempCard.optInt("remainAmount") == 0) {
                        usedCount = usedCount + 1;
                    } else {
                        // Expiry is judged once for the whole batch by the batch's end time, not
                        // per card.
                        if (effectedEnd < currTime) {
                            isExpired = true;
                        } else {
                        	// Canceled takes precedence over frozen, so a card with both flags is
                        	// counted once as canceled.
                        	if(tempCard.optString("canceled").equals("1"))  canceledCount = canceledCount +1;
                        	else if(tempCard.optString("frozen").equals("1")) frozenCount = frozenCount + 1;
                        }

                    }
                }
            }
        }
        // Not expired: 5 cards with 2 used, 1 frozen and none canceled leave 2 unused.
        if (!isExpired) {
            unusedCount = totalCount - usedCount - frozenCount - canceledCount;
        } else {
            // Expired: frozen and canceled cards are never counted, so 5 cards with 2 used give 3
            // expired.
            expiredCount = totalCount - usedCount - frozenCount - canceledCount;
        }

        jCardCount.put("totalCount", totalCount);
        jCardCount.put("usedCount", usedCount);
        jCardCount.put("unusedCount", unusedCount);
        jCardCount.put("expiredCount", expiredCount);
        jCardCount.put("frozenCount", frozenCount);
        jCardCount.put("canceledCount", canceledCount);
        jCardCount.put("effectedBegin", effectedBegin);
        jCardCount.put("effectedEnd", effectedEnd);

        return jCardCount;
    }


    /**
     * Adds up the unused counts of every distinct batch of the user that has no expired cards.
     */
    public static int getUserAvailableCardCount(String userId, String innerTypeId) throws Exception {
        int count = 0, expiredCount;

        ISortList sortList = IsoneModulesEngine.cardService.getUserCardList(userId, innerTypeId);
        List<SortListObject> lists = sortList.getRange(0, (int) sortList.getSize());
        List<String> ids = net.taltevan.isone.commons.Util.getIds(lists);

        List<JSONObject> result = IsoneModulesEngine.cardService.getListDataByIds(ids, false);
        String cardBatchId;
        JSONObject jCardObj;
        ConcurrentHashMapExt<String, Double> hashMapExt = new ConcurrentHashMapExt<String, Double>();
        double amount;

        for (JSONObject jCard : result) {
            cardBatchId = jCard.optString("cardBatchId");
            amount = jCard.optDouble("amount");
            // Each batch is counted once, on its first card.
            if (hashMapExt.containsKey(cardBatchId)) continue;
            hashMapExt.put(cardBatchId, amount);
            jCardObj = getCardCountObj(userId, innerTypeId, cardBatchId);
            expiredCount = jCardObj.optInt("expiredCount");
            // Any expired card in a batch drops the whole batch from the total.
            if (expiredCount == 0) {
                count = count + jCardObj.optInt("unusedCount");
            }

        }

        return count;
    }

    /**
     * 查询卡批次的相关联的规则对象
     *
     * @param merchantId  商户id
     * @param cardBatchId 卡批次id
     * @return
     * @throws Exception
     */
    public static JSONArray getCardBatchRuleName(String merchantId, String cardBatchId) throws Exception {
        // Collects the titles of business rules, under the children of a fixed column, whose
        // operation lists the given card batch.
        JSONArray jRuleName = new JSONArray();
        ISortList columnChild = IsoneBaseEngine.columnService.getChildren("c_m_1223");
        List<SortListObject> childlists = columnChild.getRange(0, (int) columnChild.getSize());
        ISortList sortList;
        List<SortListObject> lists;
        List<String> ids;
        List<JSONObject> result;
        JSONObject jOpera;
        JSONObject cardBatchObj;
        JSONArray jsonArray;
        String cardBatch;

        for (SortListObject sObjChild : childlists) {
            // Reads every rule of the merchant under each child column.
            sortList = IsoneModulesEngine.businessRuleService.getAllList(merchantId, sObjChild.getObjid());
            lists = sortList.getRange(0, (int) sortList.getSize());
            ids = net.taltevan.isone.commons.Util.getIds(lists);
            result = IsoneModulesEngine.businessRuleService.getListByIDS(ids);
            
            
            for (JSONObject jObj : result) {
                // A rule without an operation object makes the next call throw, and the exception
                // reaches the caller.
                jOpera = jObj.optJSONObject("operation");
                jsonArray = jOpera.optJSONArray("cardBatch");
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        cardBatchObj = jsonArray.optJSONObject(i);
                        cardBatch = cardBatchObj.optString("id");
                        // Each matching entry adds the title, so a rule listing the batch twice
                        // contributes its title twice.
                        if (cardBatch.equals(cardBatchId)) {
                            jRuleName.put(jObj.optJSONObject("title"));
                        }
                    }
                }
            }
        }
        return jRuleName;
    }

    /**
     * 查询卡的信息
     *
     * @param id 卡id
     * @return
     */
    public static JSONObject getCardById(String id) {
        // Returns null on any service failure as well as when no card exists.
        try {
            JSONObject jCard = IsoneModulesEngine.cardService.getCard(id);
            return jCard;
        } catch (Exception e) {
        	e.printStackTrace();
        	return null;
        }
      
    }

    /**
     * Returns the user's cards of the type that pass checkSingleCard as a JSON array, or an empty
     * array on failure.
     */
    public static JSONArray getUserCardList(String userId, String innerTypeId) {
        JSONArray jUserCardList = new JSONArray();
		try {
			ISortList iSortList = IsoneModulesEngine.cardService.getUserCardList(userId, innerTypeId);
			
			List<SortListObject> lists = iSortList.getRange(0, -1);
			List<String> ids = net.taltevan.isone.commons.Util.getIds(lists);
			List<JSONObject> result = IsoneModulesEngine.cardService.getListDataByIds(ids, false);
			Boolean isOk;
			for (JSONObject jCard : result) {
			    isOk = CardUtils.checkSingleCard(jCard);
			    if (isOk) jUserCardList.put(jCard);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        return jUserCardList;
    }


    /**
     * 取可用的卡id
     *
     * @param cardBatchId
     * @param count
     * @return
     */
    public static java.util.List<String> getAbleUseCardIds(String cardBatchId, int count) {
        // Returns up to count usable card ids from a batch: new cards for virtual batches, or the
        // first count entries of the batch's status list for real ones.
        List<String> ids;
        try {
            // A missing batch makes the next line throw, which the catch turns into an empty list.
            JSONObject jCardBatch = IsoneModulesEngine.cardBatchService.getCardBatch(cardBatchId);
            String isVirtual = jCardBatch.optString("isVirtual");
            boolean checkOk = CardUtils.checkCardBatch(jCardBatch);
            if (!checkOk) {
            	return new ArrayList<String>();
            } else {
                if ("1".equals(isVirtual)) {
                    // Virtual batches create count new cards; a non-"0" status prints the message
                    // and returns an empty list.
                    JSONObject jResult = IsoneModulesEngine.cardService.dynGenerateCard(cardBatchId, count, false);
                    if ("0".equals(jResult.optString("status"))) {
                    	JSONArray jArray = jResult.optJSONArray("lists");
                        ids = new ArrayList<String>();
                        for (int i = 0; i < jArray.length(); i++) {
                        	JSONObject jCard = jArray.optJSONObject(i);
                            ids.add(jCard.optString("id"));
                        }
                        return ids;
                    } else {
                        System.out.println("#############################" + jResult.optString("msg"));


                        return new ArrayList<String>();
                    }
                } else {
                    ISortList sortList = IsoneModulesEngine.cardService.getCardStatusList(cardBatchId, "Y");
                    // Real batches return the first count ids of the "Y" status list; the cards
                    // are not reserved, so binding must still check them.
                    List<SortListObject> lists = sortList.getRange(0, count);

                    ids = net.taltevan.isone.commons.Util.getIds(lists);

                    
                    // Fewer ids than count come back when the batch has fewer cards.
                    return ids;
                }
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return new ArrayList<String>();
    }

    /**
     * 批量绑定卡批次中可用的卡给用户
     *
     * @param userId
     * @param cardBatchId
     * @param count
     * @param reason
     * @throws Exception
     */
    public static synchronized JSONObject batchBindCards2UserNoPwd(String userId, String cardBatchId, int count, String reason) throws Exception {
        // Result codes: 101 bad arguments, 102 unknown user, 103 no usable cards, 0 all bound, 110
        // some failed, 99 unexpected error.
        JSONObject jResult = new JSONObject();
        String success_cardNum = "";
        String failed_cardNum = "";

        try {
            // A count of zero or less is rejected together with blank ids.
            if (StringUtils.isBlank(userId) || StringUtils.isBlank(cardBatchId) || count <= 0) {
            	 jResult.put("code", "101");
                 jResult.put("msg", "参数错误");
                 return jResult;
            }

            JSONObject jUser = IsoneModulesEngine.memberService.getUser(userId);
            if (jUser == null) {
            	jResult.put("code", "102");
                jResult.put("msg", "ID为【" + userId + "】的用户不存在");
                return jResult;
            }
            
            // Because all three batchBindCards2UserNoPwd overloads are static synchronized, only
            // one of them runs at a time and the ids chosen here cannot be handed out by another
            // of them meanwhile.
            List<String> cardIds = getAbleUseCardIds(cardBatchId, count);
            if (cardIds.size() == 0) {
            	jResult.put("code", "103");
                jResult.put("msg", "批次ID为【" + cardBatchId + "】券批次没有可用的券");
                return jResult;
            }
            
            

            JSONObject jCard;
            for (String id : cardIds) {
                try {
                    jCard = IsoneModulesEngine.cardService.getCard(id);
                    // Ids whose card no longer exists are skipped and appear in neither list.
                    if (jCard == null) continue;
                    
                    String cardNumber = jCard.optString("cardNumber");
                    // operateCard also returns true for a card already bound to someone, so such a
                    // card is listed as a success.
                    boolean isOk = operateCard(jCard, userId, reason);
                    
                    if (isOk) {
                    	// Card numbers are joined with commas, with no comma before the first.
                    	if(success_cardNum.length() == 0) success_cardNum  = success_cardNum+cardNumber;
                    	else success_cardNum  = success_cardNum+","+cardNumber;
                    } else {
                    	if(failed_cardNum.length() == 0) failed_cardNum  = failed_cardNum+cardNumber;
                    	else failed_cardNum  = failed_cardNum+","+cardNumber;
                    }
                } catch (Exception e) {
                	e.printStackTrace();
                }
            }
            
            String code = "0";
            String msg = "操作成功";
            // Any failure switches the code to 110 while keeping the success list.
            if(failed_cardNum.length() > 0){
            	msg = "绑定卡全部或者部分出现异常";
            	code = "110";
            }
    
            jResult.put("code", code);
            jResult.put("msg", msg);
            jResult.put("success_cardNum", success_cardNum);
            jResult.put("failed_cardNum", failed_cardNum);
          
            return jResult;
        } catch (Exception e) {
        	e.printStackTrace();
        	
        	jResult.put("code", "99");
            jResult.put("msg", "操作出现异常，异常信息为："+e.getMessage());
            
            // On an unexpected error the numbers gathered so far are still returned.
            jResult.put("success_cardNum", success_cardNum);
            jResult.put("failed_cardNum", failed_cardNum);
        }

        return jResult;
    }

    /**
     * Binds up to count cards with the merchant name as source; it checks neither arguments nor
     * user and always reports code "0" with the numbers of the cards operateCard accepted.
     */
    public static synchronized JSONObject batchBindCards2UserNoPwd(String userId, String cardBatchId, int count, String reason, String merchantName) throws Exception {
        JSONObject result = new JSONObject();
        List<String> cardIds = getAbleUseCardIds(cardBatchId, count);
        JSONObject jCard;

        String cardNumbers = "";
        for (String id : cardIds) {
            try {
                jCard = IsoneModulesEngine.cardService.getCard(id);
                if (jCard == null) continue;
                boolean isOk = operateCard(jCard, userId, reason, merchantName);
                if (isOk) {
                    if (cardNumbers.equals("")) cardNumbers = jCard.optString("cardNumber");
                    else cardNumbers = cardNumbers + "," + jCard.optString("cardNumber");
                }
            } catch (Exception e) {
            	 e.printStackTrace();
            }
        }
        result.put("code", "0");
        result.put("cardNumbers", cardNumbers);
        return result;
    }


    /**
     * Fills count card ids from the batches in order, asking each batch only for what is still
     * missing: for count 5, a first batch giving 3 leaves 2 for the next.
     */
    public static synchronized boolean batchBindCards2UserNoPwd(String userId, List<String> cardBatchIds, int count, String reason) {
        List<String> cardIds = new ArrayList<String>(count);
        List<String> temCardIds;
        for (String cardBatchId : cardBatchIds) {
            int temCount = count - cardIds.size();
            temCardIds = getAbleUseCardIds(cardBatchId, temCount);
            cardIds.addAll(temCardIds);
            // Stops as soon as exactly count ids are gathered; otherwise every batch is tried.
            if (cardIds.size() == count) break;
        }

        boolean isSuccess = Boolean.TRUE;
        JSONObject jCard;
        for (String id : cardIds) {
            try {
                jCard = IsoneModulesEngine.cardService.getCard(id);
                if (jCard == null) continue;
                boolean execOk = operateCard(jCard, userId, reason);
                // Any card that operateCard reports as failed makes the whole result false, while
                // the rest are still bound.
                if (!execOk) isSuccess = Boolean.FALSE;
            } catch (Exception e) {
            	 // An exception while reading a card is printed and does not change the result.
            	 e.printStackTrace();
            }
        }
        return isSuccess;
    }

    private static List<JSONObject> getAllUserCardList(String userId, String innerTypeId) throws Exception {
        // Loads every card of the user's type in one call for the filters below.
        ISortList sortList = IsoneModulesEngine.cardService.getUserCardList(userId, innerTypeId);
        List<SortListObject> lists = sortList.getRange(0, (int) sortList.getSize());
        List<String> ids = net.taltevan.isone.commons.Util.getIds(lists);
        return IsoneModulesEngine.cardService.getListDataByIds(ids, false);
    }

    /**
     * 取过期卡
     *
     * @param userId      用户id
     * @param innerTypeId 卡类型内部识别码
     * @param startStr    当前页码
     * @param limitStr    每页行数
     * @return
     */
    public static ConcurrentHashMapExt getUserExpiredCard(String userId, String innerTypeId, String startStr, String limitStr) {
        // Lists the user's cards whose own end time has passed, each with its batch's rule remark
        // as description, paged by one-based page and size.
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();
        int curPage, limit, rowCount, pageCount, last;
        List<JSONObject> subResult ;
        if (StringUtils.isBlank(userId) || StringUtils.isBlank(innerTypeId)) return model;
        try {
            List<JSONObject> result = getAllUserCardList(userId, innerTypeId);
            List<JSONObject> expiredResult = new Vector<JSONObject>();
            HashMap<String, String> batchRuleDesMap = new HashMap<String, String>();
            JSONObject jCardBatch;
            String cardRuleRemark, cardBatchId;
            long effectedEnd;
            long currTime = System.currentTimeMillis();
            for (JSONObject jCard : result) {
                // A card without an end time reads as 0 and counts as expired.
                effectedEnd = jCard.optLong("effectedEnd");
                if (effectedEnd < currTime) {
                    cardBatchId = jCard.optString("cardBatchId");
                    if (!batchRuleDesMap.containsKey(cardBatchId)) {
                        // Each batch is loaded once; a missing batch throws, and the catch below
                        // returns an empty model.
                        jCardBatch = IsoneModulesEngine.cardBatchService.getCardBatch(cardBatchId);
                        batchRuleDesMap.put(cardBatchId, jCardBatch.optString("ruleRemarkDes"));
                    }

                    //替换description的值
                    cardRuleRemark = batchRuleDesMap.get(cardBatchId);
                    jCard.put("description", cardRuleRemark);
                    expiredResult.add(jCard);
                }

            }
            // Defaults are page 1 and 10 rows; page 0 is treated as page 1 below.
            curPage = 1;
            try {
                curPage = Integer.parseInt(startStr);
            } catch (NumberFormatException e) {

            }

            limit = 10;
            try {
                limit = Integer.parseInt(limitStr);
            } catch (NumberFormatException e) {

            }
            rowCount = expiredResult.size();
            // A size of 0 throws ArithmeticException here and leaves the model empty.
            pageCount = (rowCount + limit - 1) / limit;
            last = 0;
            if (rowCount > 0) {
                if (curPage == 0) {
                    curPage = 1;
                }
                int start = (curPage - 1) * limit;
                if (start + limit > rowCount) {
                    last = rowCount;
                } else {
                    last = start + limit;
                }

                subResult = expiredResult.subList(start, last);
            } else {
                subResult = expiredResult;
            }

            model.put("pageStart", startStr);
            model.put("pageCount", pageCount);
            model.put("rowCount", rowCount);
            model.put("lists", subResult);

        } catch (Exception e) {
        	e.printStackTrace();
        }
        return model;
    }

    /**
     * 查询用户已使用的卡
     *
     * @param userId      用户id
     * @param innerTypeId 卡类型内部识别码
     * @param startStr    当前页码
     * @param limitStr    每页行数
     * @return
     */
    public static ConcurrentHashMapExt getUserHasUsedCard(String userId, String innerTypeId, String startStr, String limitStr) {
        // Lists the user's cards that are both fully spent and canceled, with rule remarks, paged
        // as in getUserExpiredCard.
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();
        int curPage, limit, rowCount, pageCount, last, start;
        String cardRuleRemark;
        JSONObject jCardBatch;
        List<JSONObject> subResult;
        if (StringUtils.isBlank(userId) || StringUtils.isBlank(innerTypeId))
            return model;
        try {
            List<JSONObject> result = getAllUserCardList(userId, innerTypeId);
            HashMap<String, String> batchRuleDesMap = new HashMap<String, String>();
            String canceled;
            long remainAmount;
            List<JSONObject> hasUsedResult = new Vector<JSONObject>();
            for (JSONObject jCard : result) {
                canceled = jCard.optString("canceled");
                remainAmount = jCard.optLong("remainAmount");
                // Used means a remaining amount read as the long 0 together with canceled "1"; a
                // spent card not yet canceled is left out.
                if (remainAmount == 0 && "1".equals(canceled)) {
                    String cardBatchId = jCard.optString("cardBatchId");
                    if (!batchRuleDesMap.containsKey(cardBatchId)) {
                        jCardBatch = IsoneModulesEngine.cardBatchService.getCardBatch(cardBatchId);
                        batchRuleDesMap.put(cardBatchId, jCardBatch.optString("ruleRemarkDes"));
                    }
                    cardRuleRemark = batchRuleDesMap.get(cardBatchId);
                    //替换description的值
                    jCard.put("description", cardRuleRemark);
                    hasUsedResult.add(jCard);
                }
            }

            curPage = 1;
            try {
                curPage = Integer.parseInt(startStr);
            } catch (NumberFormatException e) {

            }

            limit = 10;
            try {
                limit = Integer.parseInt(limitStr);
            } catch (NumberFormatException e) {

            }
            rowCount = hasUsedResult.size();
            pageCount = (rowCount + limit - 1) / limit;
            last = 0;
            if (rowCount > 0) {
                if (curPage == 0) {
                    curPage = 1;
                }
                start = (curPage - 1) * limit;
                if (start + limit > rowCount) {
                    last = rowCount;
                } else {
                    last = start + limit;
                }
                subResult = hasUsedResult.subList(start, last);
            } else {
                subResult = hasUsedResult;
            }

            model.put("pageStart", startStr);
            model.put("pageCount", pageCount);
            model.put("rowCount", rowCount);
            model.put("lists", subResult);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return model;
    }

    /**
     * 取可用的 卡
     *
     * @param userId      用户id
     * @param innerTypeId 卡类型内部识别码
     * @param startStr    当前页码
     * @param limitStr    每页行数
     * @return
     */
    public static ConcurrentHashMapExt getUserAbleUseCard(String userId, String innerTypeId, String startStr, String limitStr) {
        // Lists the user's cards that pass checkSingleCard with both flags false and whose end
        // time has not passed, with rule remarks, paged as in getUserExpiredCard.
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();
        int curPage, limit, rowCount, pageCount, last, start;
        String cardRuleRemark;
        JSONObject jCardBatch;
        List<JSONObject> subResult;
        if (StringUtils.isBlank(userId) || StringUtils.isBlank(innerTypeId)) return model;
        try {
            List<JSONObject> result = getAllUserCardList(userId, innerTypeId);
            HashMap<String, String> batchRuleDesMap = new HashMap<String, String>();
            Boolean isOk;
            long effectedEnd;
            long currTime = System.currentTimeMillis();
            List<JSONObject> ableUseResult = new Vector<JSONObject>();

            for (JSONObject jCard : result) {
                isOk = CardUtils.checkSingleCard(jCard, Boolean.FALSE, Boolean.FALSE);
                if (isOk) {
                    effectedEnd = jCard.optLong("effectedEnd");
                    // The end-time check runs after checkSingleCard, so a card must pass both.
                    if (effectedEnd < currTime) continue;
                    String cardBatchId = jCard.optString("cardBatchId");
                    if (!batchRuleDesMap.containsKey(cardBatchId)) {
                        jCardBatch = IsoneModulesEngine.cardBatchService.getCardBatch(cardBatchId);
                        batchRuleDesMap.put(cardBatchId, jCardBatch.optString("ruleRemarkDes"));
                    }
                    //替换description的值
                    cardRuleRemark = batchRuleDesMap.get(cardBatchId);
                    jCard.put("description", cardRuleRemark);
                    ableUseResult.add(jCard);
                }
            }

            curPage = 1;
            try {
                curPage = Integer.parseInt(startStr);
            } catch (NumberFormatException e) {

            }

            limit = 10;
            try {
                limit = Integer.parseInt(limitStr);
            } catch (NumberFormatException e) {

            }
            rowCount = ableUseResult.size();
            pageCount = (rowCount + limit - 1) / limit;
            last = 0;

            if (rowCount > 0) {
                if (curPage == 0) {
                    curPage = 1;
                }
                start = ((curPage - 1) * limit);
                if (start + limit > rowCount) {
                    last = rowCount;
                } else {
                    last = (start + limit);
                }
                subResult = ableUseResult.subList(start, last);
            } else {
                subResult = ableUseResult;
            }

            model.put("pageStart", startStr);
            model.put("pageCount", pageCount);
            model.put("rowCount", rowCount);
            model.put("lists", subResult);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return model;
    }


    /**
     * 根据卡批次id查询卡批次对象
     *
     * @param cardBatchId 卡批次id
     * @return
     */
    public static JSONObject getCardBatchById(String cardBatchId) throws Exception {
    	// A blank id returns null without calling the batch service.
    	if (StringUtils.isBlank(cardBatchId)) return null;
    	return IsoneModulesEngine.cardBatchService.getCardBatch(cardBatchId);
    	
    }


    /**
     * Binds a card to a user: marks it bound and unfrozen, optionally activates it and restarts
     * its validity from now, saves it, adds it to the user's bind list, logs the activation,
     * charges recharge-type cards, fires cardBindAfter and sends a notice and expiry reminder;
     * failures before the event propagate to the caller.
     */
    private static void bindCard2User(String userId, JSONObject jCard, String reason, String merchantName, boolean isActivated) throws Exception {
        // A blank merchant name becomes the default system source shown in the log text.
        if (StringUtils.isBlank(merchantName)) {
            merchantName = "系统";
        }
        JSONObject jCardType, jCardOperaLog;

        String innerTypeId, cardId;
        long currTime = System.currentTimeMillis();
        cardId = jCard.optString("id");
        // 更改绑定状态
        CardStatusUtils.setBindCard(jCard, userId, true);
        // 更改冻结标识
        CardStatusUtils.setFrozenStatus(jCard, false);
        // Only activated bindings reset the validity window from the current time.
        if (isActivated) {
            // 更改激活状态(手动激活)
            CardStatusUtils.setActivatedStatus(jCard, "",true);
            // 重置有效期
            CardUtils.reSetEffectiveTime(jCard, currTime);
        }
        jCard.put("modifyTime", String.valueOf(currTime));
        // The card is saved before chargeCard runs, since chargeCard re-reads the card from the
        // service and must see the bound state.
        IsoneModulesEngine.cardService.updateCard(jCard);

        // 会员资料添加卡列表
        jCardType = IsoneModulesEngine.cardTypeService.getCardType(jCard.optString("cardTypeId"));
        // The card type's inner id selects which of the user's card lists receives the card.
        innerTypeId = jCardType.optString("innerTypeId");
        IsoneModulesEngine.cardService.userBindList(userId, cardId, innerTypeId);
        // The log suffix names the reason and the merchant; a blank reason drops the suffix
        // entirely.
        String msg = "，此卡是" + reason + "，" + merchantName + "赠送!";
        if (StringUtils.isBlank(reason)) {
            msg = "";
        }
        // 写激活的操作日志
        if (isActivated) {
            jCardOperaLog = new JSONObject();
            jCardOperaLog.put("operateType", "激活");
            jCardOperaLog.put("operateContent", "激活卡，卡号为:" + jCard.optString("cardNumber") + msg);
            jCardOperaLog.put("operateUser", "系统");
            jCardOperaLog.put("operateTime", String.valueOf(System.currentTimeMillis()));
            IsoneModulesEngine.cardService.addOperateLogs(jCardOperaLog, cardId);
        }
        // 充值
        chargeCard(jCard, userId);
        try{
	        // Event data: card id, number and object, the user id, the reason and the bind time.
	        Map map = new ConcurrentHashMapExt();
	        map.put("card_id", cardId);
	        map.put("card_no", jCard.optString("cardNumber"));
	        map.put("card_object", jCard);
	        map.put("user_id", userId);
	        map.put("card_operate_reason", reason);
	        map.put("card_operate_time", currTime);
	        AdvancedEventBus.fire("cardBindAfter", map);
        }catch (Exception e) {
			// A failing event listener is printed and does not stop the notice and reminder below.
			e.printStackTrace();
		}
        
        // 发送代金券绑定完成消息
        JSONObject jLabel = NoticeTemplateUtil.getCouponLabel(jCard, userId);
        IsoneModulesEngine.noticeTrigger.sendNotice(userId, "notice_52300", jCard.optString("merchantId"), jLabel);
        // 电子优惠券过期提醒
        CardExpireNoticeTask.addTaskQueue(cardId);

    }

    /**
     * Moves a bound card's value into the user's account when its type is a recharge type, then
     * marks the card used and sold; cards of other types are left unchanged.
     */
    private static void chargeCard(JSONObject jCard, String userId) throws Exception {
        // A null card or blank user id does nothing.
        if (jCard == null || StringUtils.isBlank(userId)) return;

        String innerTypeId, cardId;
        JSONObject jCard2;
        JSONObject jCardType, jCardOperaLog;
        long currTime = System.currentTimeMillis();
        //预充值卡自动充值
        cardId = jCard.optString("id");
        jCardType = IsoneModulesEngine.cardTypeService.getCardType(jCard.optString("cardTypeId"));
        innerTypeId = jCardType.optString("innerTypeId");
        long remainAmount;
        // Pre-deposit recharge cards are credited to the eWallet account.
        if ("cardType_preDepositRecharge".equals(innerTypeId)) {
            boolean isOk = addAmountToAccount(jCard, userId, "eWallet");
            if (isOk) {
                // The card is re-read after the account update and changed on that fresh copy, not
                // on the caller's object.
                jCard2 = IsoneModulesEngine.cardService.getCard(cardId);
                // The remaining amount in hundredths, written to the consume log as the recharged
                // amount.
                remainAmount = PriceUtil.multiply100(jCard2.optString("remainAmount"));
                CardStatusUtils.setUseStatus(jCard2, "", true);
                CardStatusUtils.setSaleStatus(jCard2, true);
                jCard2.put("modifyTime", String.valueOf(currTime));
                IsoneModulesEngine.cardService.updateCard(jCard2);

                jCardOperaLog = new JSONObject();
                jCardOperaLog.put("operateType", "赠送/使用");
                jCardOperaLog.put("operateContent", "赠送卡充值，卡号为:" + jCard2.optString("cardNumber"));
                jCardOperaLog.put("operateUser", "系统");
                jCardOperaLog.put("operateTime", String.valueOf(System.currentTimeMillis()));
                IsoneModulesEngine.cardService.addOperateLogs(jCardOperaLog, cardId);
                // A type "1" consume log records the full remaining amount as moved to the
                // account.
                IsoneModulesEngine.cardService.addConsumeLogs(cardId, "1", remainAmount, "绑定卡自动充值到帐户", "");
            }
        }
        //积分卡自动充值
        if ("cardType_integralRecharge".equals(innerTypeId)) {
            boolean isOk = addAmountToAccount(jCard, userId, "shoppingIntegral");
            if (isOk) {
                jCard2 = IsoneModulesEngine.cardService.getCard(cardId);
                remainAmount = PriceUtil.multiply100(jCard2.optString("remainAmount"));
                CardStatusUtils.setUseStatus(jCard2, "", true);
                CardStatusUtils.setSaleStatus(jCard2, true);
                jCard2.put("modifyTime", String.valueOf(currTime));
                IsoneModulesEngine.cardService.updateCard(jCard2);
                jCardOperaLog = new JSONObject();
                jCardOperaLog.put("operateType", "赠送/使用");
                jCardOperaLog.put("operateContent", "赠送卡充值，卡号为:" + jCard2.optString("cardNumber"));
                jCardOperaLog.put("operateUser", "系统");
                jCardOperaLog.put("operateTime", String.valueOf(System.currentTimeMillis()));
                IsoneModulesEngine.cardService.addOperateLogs(jCardOperaLog, cardId);
                IsoneModulesEngine.cardService.addConsumeLogs(cardId, "1", remainAmount, "绑定卡自动充值到帐户", "");
            }
        }
    }
}
