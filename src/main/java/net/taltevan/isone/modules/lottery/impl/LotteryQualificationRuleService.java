/*
 * Rule service that tracks draws in a JSON record stored under a per-user-per-lottery key.
 * hitCount holds extra draws granted, and defaultHitCount holds how many of the tier allowance
 * from getDefaultHitCount have been used. Draws available are hitCount plus the unused allowance.
 * updateHitAwardCount adds grants when count is positive and spends draws when count is negative,
 * taking from the allowance first.
 */
package net.taltevan.isone.modules.lottery.impl;

import net.taltevan.isone.modules.lottery.ILotteryRuleService;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class LotteryQualificationRuleService extends AbstractLotteryRule implements ILotteryRuleService {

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

        String id = getId(userId, lotteryId);
        String hitCountObj = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(id);
        JSONObject jHitCountObj;
        if (StringUtils.isBlank(hitCountObj)) {
            jHitCountObj = new JSONObject();
        } else {
            jHitCountObj = new JSONObject(hitCountObj);
        }
        // optInt yields 0 for a missing key, so a blank or absent record means no extra draws and
        // no allowance used.
        int hitCount = jHitCountObj.optInt("hitCount");
        int defaultHitCount = jHitCountObj.optInt("defaultHitCount");
        int defaultLotteryAmount = getDefaultHitCount(userId, lotteryId);
        // Unused allowance, floored at 0. For example, allowance 3 with stored {hitCount:2,
        // defaultHitCount:1} returns 2 + 2 = 4.
        defaultHitCount = defaultLotteryAmount - defaultHitCount;
        if (defaultHitCount < 0) {
            defaultHitCount = 0;
        }
        return (hitCount + defaultHitCount);
    }

    @Override
    public void updateHitAwardCount(String lotteryId, String userId, int count) throws Exception {

        String id = getId(userId, lotteryId);
        StaticPigeonEngine.pigeon.getLock().Lock(id);
        try {
            String hitCountObj = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(id);
            JSONObject jHitCountObj = null;
            if (StringUtils.isNotBlank(hitCountObj)) {
                jHitCountObj = new JSONObject(hitCountObj);
            }
            if (jHitCountObj == null) {
                jHitCountObj = new JSONObject();
            }
            int defaultHitCount = jHitCountObj.optInt("defaultHitCount");
            int hitCount = jHitCountObj.optInt("hitCount");
            // A count of 0 takes this branch and rewrites the record unchanged.
            if (count >= 0) {
                hitCount = hitCount + count;
                if (hitCount < 0) {
                    hitCount = 0;
                }
                jHitCountObj.put("hitCount", hitCount);
            } else {
                int defaultLotteryAmount = getDefaultHitCount(userId, lotteryId);
                // Spending comes from the allowance while it is not used up, and the whole
                // abs(count) is added even if that passes the allowance, since getHitAwardCount
                // floors the unused part at 0. For example, 1 of 3 used with count -1 becomes 2
                // used; only at 3 of 3 does hitCount drop, floored at 0.
                if (defaultHitCount < defaultLotteryAmount) {
                    defaultHitCount += Math.abs(count);
                    jHitCountObj.put("defaultHitCount", defaultHitCount);
                } else {
                    hitCount = hitCount + count;
                    if (hitCount < 0) {
                        hitCount = 0;
                    }
                    jHitCountObj.put("hitCount", hitCount);
                }
            }
            StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(id, jHitCountObj.toString());
        } finally {
            StaticPigeonEngine.pigeon.getLock().Unlock(id);
        }
    }
}
