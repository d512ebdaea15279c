/*
 * Rule service where each draw costs shopping integral. Draws left are capped by two things: the
 * user's tier allowance minus the hit records already stored, and how many draws the integral
 * balance can pay for. getHitAwardCount only reads; updateHitAwardCount, under a
 * per-user-per-lottery lock, re-checks the allowance and then debits the cost of one draw.
 */
package net.taltevan.isone.modules.lottery.impl;

import net.taltevan.isone.functions.account.AccountFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.account.AccountUtils;
import net.taltevan.isone.modules.lottery.ILotteryRuleService;
import net.taltevan.isone.modules.lottery.bean.Lottery;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

public class IntegralLotteryService extends AbstractLotteryRule implements ILotteryRuleService {

    private static String getId(String userId, String lotteryId) {
        return lotteryId + "_" + userId + "_userHitAwardCount";
    }

    @Override
    public boolean isMatchLotteryRule(String lotteryId, String userId) throws Exception {
        int hitCount = getHitAwardCount(userId, lotteryId);
        if (hitCount > 0) {
            return true;
        }
        return false;
    }

    @Override
    public int getHitAwardCount(String userId, String lotteryId) throws Exception {

        ISortList iSortList = IsoneModulesEngine.lotteryService.getUserHitAwardList(lotteryId, userId);
        int totalHitCount = (int) iSortList.getSize();
        int defaultLotteryAmount = getDefaultHitCount(userId, lotteryId);
        // Each stored hit record counts as one draw used, so reaching the allowance, or an
        // allowance of 0, leaves no draws whatever the balance.
        if (totalHitCount >= defaultLotteryAmount) {
            return 0;
        }

        int leftHitCount = defaultLotteryAmount - totalHitCount;
        JSONObject jaccount = AccountFunction.getUserAccount(userId, "shoppingIntegral");
        long account = jaccount == null ? 0 : AccountFunction.getObjAmount(jaccount.optString("id"));
        // The raw amount is integer-divided by 100 before use. For example, raw 2550 becomes 25;
        // with hitAwardIntegral "10" that pays for 2 draws (2.5 truncated), so with 5 left by
        // allowance the result is 2.
        account = account / 100L;
        Lottery lottery = IsoneModulesEngine.lotteryService.getLottery(lotteryId);
        String hitAwardIntegral = lottery.getHitAwardIntegral();
        // parseDouble throws on a blank or non-numeric cost. A cost of 0 gives Infinity, which the
        // cast turns into Integer.MAX_VALUE, so leftHitCount is returned.
        int intCount = (int) ((double) account / Double.parseDouble(hitAwardIntegral));
        if (intCount < leftHitCount) {
            return intCount;
        }
        return leftHitCount;
    }

    @Override
    public void updateHitAwardCount(String lotteryId, String userId, int count) throws Exception {
        String id = getId(userId, lotteryId);
        StaticPigeonEngine.pigeon.getLock().Lock(id);
        try {
            Lottery lottery = IsoneModulesEngine.lotteryService.getLottery(lotteryId);
            ISortList iSortList = IsoneModulesEngine.lotteryService.getUserHitAwardList(lotteryId, userId);
            long totalHitCount = iSortList.getSize();
            int defaultLotteryAmount = getDefaultHitCount(userId, lotteryId);
            // When the allowance is already used up, the method returns without debiting anything.
            if (totalHitCount >= defaultLotteryAmount) {
                return;
            }
            //减积分
            doReduceIntegral(userId, lottery);
        } finally {
            StaticPigeonEngine.pigeon.getLock().Unlock(id);
        }
    }

    private void doReduceIntegral(String userId, Lottery lottery) throws Exception {
        // The "-" prefix turns the configured cost into a debit amount for updateUserBalance.
        String hitAwardIntegral = "-" + lottery.getHitAwardIntegral();
        String reason = "抽奖活动【" + lottery.getName() + "】抽奖扣减积分";
        String transactionType = "transactionType_lottery_reduce_integral";
        String accountType = "shoppingIntegral";
        JSONObject jUpdateResult =
                AccountUtils.updateUserBalance(userId, "head_merchant", accountType, hitAwardIntegral,
                        reason, transactionType);
        // A failed balance update surfaces as an Exception carrying the returned msg.
        if (!jUpdateResult.optBoolean("state")) {
            throw new Exception(jUpdateResult.optString("msg"));
        }
    }

}
