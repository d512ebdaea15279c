/*
 * Works out how coupons spent on an order are handed back on refund, then issues replacement
 * coupons. calcCrossUseCard splits the coupon list, skips unknown coupons and ones already
 * refunded for the order, and sorts the rest into three buckets by return flag and batch type:
 * common cards, cross-use cards grouped per card type, and cards returned as they are. For each
 * cross-use card type it attaches candidate batches from getAvailableReturnCardBatches, ordered by
 * sortList from highest amount down. doReturnCrossUseCard then consumes one such group, capping
 * the amount by the refund money and binding new cards batch by batch.
 */
package net.taltevan.isone.modules.card;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.functions.card.CardFunction;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.card.cardbatch.CardBatchSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.order.OrderCardApplyHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrossUseCardUtil {
    public static JSONObject calcCrossUseCard(String orderAliasCode, String couponNos, JSONObject jRefundRec) throws Exception{
        JSONObject result = new JSONObject();

        // Each occurrence in the comma list is processed, so a coupon number listed twice is
        // looked up and counted twice; nothing here marks it as handled.
        String[] couponArray = couponNos.split(",");
        JSONArray needReturnCommonCards = new JSONArray();
        JSONObject needReturnCrossUseCards = new JSONObject();
        JSONArray notNeedReturnCrossUseCards = new JSONArray();
        long totalNotNeedReturnAmount = 0;// 不需要通过券批新建券的购物券金额数
        long totalCommonReturnAmount = 0;
        for(String couponNo : couponArray){
            JSONObject jCard = CardHandler.getCard(ICardService.COUPONS_CARDTYPE_ID, couponNo);
            if(jCard != null){
                boolean hasCardDone = OrderCardApplyHelper.hasCardDone(orderAliasCode, jCard.optString("id"),
                        OrderCardApplyHelper.Card_Done_Type.hasRefund);
                if(!hasCardDone){
                    String hasReturn = jCard.optString("hasReturn");
                    // Cards flagged as already returned go to the direct-return list without
                    // adding their amount to any total, unlike batch type 2 cards below.
                    if(hasReturn.equals("1")){
                        notNeedReturnCrossUseCards.put(couponNo);
                    } else {
                        String cardBatchId = jCard.optString("cardBatchId");
                        JSONObject jCardBatch = IsoneModulesEngine.cardBatchService.getCardBatch(cardBatchId);
                        String cardTypeId = jCardBatch.optString("cardTypeId");
                        String cardBatchType = jCardBatch.optString("cardBatchType");
                        // Batch type blank or "0" means a common card, "1" a cross-use card, "2" a
                        // direct return; any other value drops the coupon from every list and
                        // total.
                        if(cardBatchType.equals("") || cardBatchType.equals("0")){
                            totalCommonReturnAmount+=jCard.optLong("amount");
                            needReturnCommonCards.put(couponNo);// 需要新生成普通券的卡券
                        } else if(cardBatchType.equals("1")){
                            // Entries are keyed by card type, so the candidate batch search and
                            // sort run only for the first coupon of each type.
                            JSONObject cardTypeInfo = needReturnCrossUseCards.optJSONObject(cardTypeId);
                            if(cardTypeInfo == null){
                                cardTypeInfo = new JSONObject();
                                needReturnCrossUseCards.put(cardTypeId, cardTypeInfo);
                                // Candidate batches are always searched under merchant
                                // "head_merchant", whatever merchant issued the spent coupon.
                                List<JSONObject> cardBatchList = getAvailableReturnCardBatches("head_merchant", cardTypeId);
                                cardBatchList = sortList(cardBatchList, "amount", true);
                                cardTypeInfo.put("returnCardBatches", cardBatchList);
                            }
                            JSONArray crossUseCoupons = cardTypeInfo.optJSONArray("couponNos");
                            if(crossUseCoupons == null){
                                crossUseCoupons = new JSONArray();
                                cardTypeInfo.put("couponNos", crossUseCoupons);
                            }
                            crossUseCoupons.put(couponNo);
                            // Amounts accumulate per card type, e.g. coupons of 20 and 30 of one
                            // type give totalAmount 50 and couponNos holding both numbers.
                            long totalAmount = cardTypeInfo.optLong("totalAmount") + jCard.optLong("amount");
                            cardTypeInfo.put("totalAmount", totalAmount);
                        } else if(cardBatchType.equals("2")){// 这里的卡券是不需要重新生成券来退的，直接退券
                            totalNotNeedReturnAmount += jCard.optLong("amount");
                            notNeedReturnCrossUseCards.put(couponNo);
                        }
                    }
                }
            }
        }
        result.put("needReturnCommonCards", needReturnCommonCards);// 之前是普通券的卡券，退券时还是退同样的普通券
        result.put("needReturnCrossUseCards", needReturnCrossUseCards);// 需要重新生成的退回的卡券信息，循环的卡券等
        result.put("notNeedReturnCrossUseCards", notNeedReturnCrossUseCards);// 群发的卡券信息
        // Both totals stay in card amount units; doReturnCrossUseCard multiplies by 100 when
        // comparing with refund money.
        result.put("totalNotNeedReturnAmount", totalNotNeedReturnAmount);
        result.put("totalCommonReturnAmount", totalCommonReturnAmount);

        return result;
    }

    /**
     * Searches for batches of type "2" for the merchant and card type, then keeps those passing
     * CardUtils.checkCardBatch.
     */
    public static List<JSONObject> getAvailableReturnCardBatches(String merchantId, String cardTypeId) throws Exception{
        CardBatchSearchArgs searchArgs = new CardBatchSearchArgs();
        searchArgs.setMerchantId(merchantId);
        searchArgs.setCardTypeId(cardTypeId);
        searchArgs.setCardBatchType("2");
        // Only the first 10 search hits are considered, so the checked result can hold fewer than
        // 10 batches, or none.
        searchArgs.setFetchCount(10);
        searchArgs.setFromPath(0);
        SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);

        List<String> ids = searchResult.getLists();
        List<JSONObject> cardBatchLists = IsoneModulesEngine.cardBatchService.getListDataByIds(ids, false);

        List<JSONObject> result = new ArrayList<>();
        for(JSONObject jCardBatch : cardBatchLists){
            boolean checkOk = net.taltevan.isone.functions.card.CardUtils.checkCardBatch(jCardBatch);
            if(checkOk){
                result.add(jCardBatch);
            }
        }
        return result;
    }

    /**
     * Issues new cards to userId for one card-type entry built by calcCrossUseCard, and reports
     * the numbers bound and the amount actually covered.
     */
    public static JSONObject doReturnCrossUseCard(String userId, JSONObject cardTypeInfo, JSONObject jRefundRec) throws Exception{
        JSONObject result = new JSONObject();

        long money = jRefundRec.optLong("money");
        long totalAmount = cardTypeInfo.optLong("totalAmount");//总的需要退券的金额
        // These two totals are read from cardTypeInfo, while calcCrossUseCard puts them at the top
        // level of its result, so they count as 0 unless the caller copies them into the entry.
        long totalCommonReturnAmount = cardTypeInfo.optLong("totalCommonReturnAmount");//原本就是普通券的金额
        long totalNotNeedReturnAmount = cardTypeInfo.optLong("totalNotNeedReturnAmount");//群发的券

        if(((totalAmount + totalCommonReturnAmount + totalNotNeedReturnAmount)*100)>money){// 总退券金额需要小于用户实际退的钱
            // 退券总额 = 用户实际退钱金额 - 普通券总额度  - 群发的券总额度
            long tempAmount = money - totalCommonReturnAmount*100 - totalNotNeedReturnAmount*100;
            // Example: totalAmount 50, money 3000, common 10 and group-sent 5. Since 6500 > 3000,
            // tempAmount = 3000 - 1000 - 500 = 1500, and totalAmount becomes 15.
            if(tempAmount <= 0){// 如果需要退的券的金额都小于等于0
                result.put("code", "0");
                result.put("cardNumbers", "");
                result.put("totalRefundAmount", 0);
                return result;
            }
            if((totalAmount*100)>tempAmount){// 如果要退券的金额加上群发的金额都大于实际退钱的金额
                // Integer division drops the remainder: tempAmount 1550 gives 15, so at most 15 is
                // reissued.
                totalAmount = tempAmount/100;
            }
        }

        // calcCrossUseCard stored a List under this key; org.json wraps a Collection into a
        // JSONArray on put, so it reads back as an array here.
        JSONArray returnCardBatches = cardTypeInfo.optJSONArray("returnCardBatches");
        long leftAmount = totalAmount;// 要退券的金额的单位已经是元了
        String cardNumbers = "";
        // Greedy fill that relies on batches sorted by amount, largest first: with 65 left and
        // batches 50, 10 and 5, it binds one 50 (15 left), one 10 (5 left), then one 5 (0 left).
        for(int i=0;i<returnCardBatches.length();i++){
            JSONObject jBatch = returnCardBatches.optJSONObject(i);
            String cardBatchId = jBatch.optString("id");
            long amount = jBatch.optLong("amount");
            long num = leftAmount/amount;// 计算要生成该券批的券的数量
            if(num>0){
                JSONObject bindResult = CardFunction.batchBindCards2UserNoPwd(userId, cardBatchId, (int)num, "跨商家用券退券", "");
                // A failed bind leaves leftAmount untouched, so smaller batches later in the list
                // can still cover it.
                if(bindResult.optString("code").equals("0")){
                    leftAmount-=amount*num;// 绑定成功后才扣减剩余金额
                    if(cardNumbers.equals("")){
                        cardNumbers = bindResult.optString("cardNumbers");
                    } else {
                        cardNumbers = cardNumbers + "," + bindResult.optString("cardNumbers");
                    }
                }
            }
        }
        result.put("code", "0");
        result.put("cardNumbers", cardNumbers);
        // Any remainder no batch could fill, such as 3 left when the smallest batch is 5, is not
        // issued and is excluded from this figure.
        result.put("totalRefundAmount", totalAmount-leftAmount);// 只记录退了的券总额，不是申请退券金额
        return result;
    }

    /**
     * Sorts the given list in place by the integer value of sortKey, treating a missing key as 0,
     * and returns the same list; reverse true orders from highest to lowest, and a null list comes
     * back as null.
     */
    public static List<JSONObject> sortList(List<JSONObject> records, final String sortKey, final boolean reverse) throws Exception {
        if(records != null && (records.size()!=0)){
            Collections.sort(records, new Comparator<JSONObject>(){
                @Override
                public int compare(JSONObject o1, JSONObject o2){
                    int fileName1 = o1.optInt(sortKey);
                    int fileName2 = o2.optInt(sortKey);
                    if(reverse){
                        return (fileName2 - fileName1);
                    } else {
                        return (fileName1 - fileName2);
                    }
                }
            });
        }
        return records;
    }

    public static String toString(JSONArray list, String separator) throws Exception {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.length(); i++) {
            // The separator check looks at the builder's length, so leading empty values add no
            // separator: ["", "a"] joins to "a".
            if (s.length() == 0)
                s.append(list.optString(i));
            else
                s.append(separator).append(list.optString(i));
        }
        return s.toString();
    }
}
