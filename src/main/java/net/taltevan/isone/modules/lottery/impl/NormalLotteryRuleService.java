/*
 * Rule service allowing one draw per calendar day per user and lottery, judged only by the date of
 * the user's last hit record. Nothing is stored, because the answer is recomputed from that record
 * on every call.
 */
package net.taltevan.isone.modules.lottery.impl;

import java.util.Date;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.lottery.ILotteryRuleService;
import net.taltevan.isone.modules.lottery.LotteryUtil;
import net.taltevan.isone.modules.lottery.bean.HitAward;

public class NormalLotteryRuleService implements ILotteryRuleService {


    /**
     * Returns true when there is no hit record, or when the last one fell on a different formatted
     * short date than today.
     */
    @Override
    public boolean isMatchLotteryRule(String lotteryId, String userId) throws Exception {
        HitAward lastHitAward = LotteryUtil.getLastHitAwardByLotteryId(lotteryId, userId);
        if (lastHitAward == null) {
            return true;
        }
        Date hitTime = lastHitAward.getHitTime();
        String hitTime_date = DateUtil.getShortDate(hitTime);
        String curTime_date = DateUtil.getShortDate(System.currentTimeMillis());
        if (!hitTime_date.equals(curTime_date)) {
            return true;
        }
        return false;
    }

    /**
     * Returns 1 for a user with no hit record or whose last hit was on an earlier day, otherwise 0.
     */
    @Override
    public int getHitAwardCount(String userId, String lotteryId) throws Exception {
        HitAward lastHitAward = LotteryUtil.getLastHitAwardByLotteryId(lotteryId, userId);
        if (lastHitAward == null) {
            return 1;
        }
        String hitTime_date = DateUtil.getShortDate(lastHitAward.getHitTime());
        return hitTime_date.equals(DateUtil.getShortDate(System.currentTimeMillis())) ? 0 : 1;
    }

    @Override
    public void updateHitAwardCount(String lotteryId, String userId, int count) throws Exception {

    }


}
