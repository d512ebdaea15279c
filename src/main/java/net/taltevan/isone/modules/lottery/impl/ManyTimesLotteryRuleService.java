/*
 * Rule service that gives each user a per-day draw counter per lottery, stored as JSON with
 * hitCount and hitDate under a per-user-per-lottery key. A record whose hitDate is not today's
 * short date counts as a fresh day and reads as the lottery's default count. updateHitAwardCount
 * adds count to that current value and stamps today's date, so callers pass a negative count to
 * spend draws.
 */
package net.taltevan.isone.modules.lottery.impl;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.lottery.ILotteryRuleService;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class ManyTimesLotteryRuleService implements ILotteryRuleService {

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
        // With no record yet, the user starts with the default count.
        if (StringUtils.isBlank(hitCountObj)) {
            return getDefaultCount(lotteryId);
        }

        String currDate = getFormatTime();
        JSONObject jHitCountObj = new JSONObject(hitCountObj);
        int hitCount = jHitCountObj.optInt("hitCount");
        String hitDate = jHitCountObj.optString("hitDate");
        // Dates are compared as formatted strings, so the counter resets as soon as the short date
        // text changes.
        if (StringUtils.equals(currDate, hitDate)) {
            return hitCount;
        }
        return getDefaultCount(lotteryId);
    }

    @Override
    public void updateHitAwardCount(String lotteryId, String userId, int count) throws Exception {
        String id = getId(userId, lotteryId);
        StaticPigeonEngine.pigeon.getLock().Lock(id);
        try {
            String currDate = getFormatTime();
            String hitCountObj = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(id);
            if (StringUtils.isNotBlank(hitCountObj)) {
                JSONObject jHitCountObj = new JSONObject(hitCountObj);
                int hitCount = jHitCountObj.optInt("hitCount");
                String hitDate = jHitCountObj.optString("hitDate");
                if (StringUtils.equals(currDate, hitDate)) {
                    // Nothing floors the sum, so spending more than is left stores a negative
                    // hitCount, which isMatchLotteryRule then reads as no draws left.
                    jHitCountObj.put("hitCount", hitCount + count);
                } else {
                    int defaultHitCount = getDefaultCount(lotteryId);
                    jHitCountObj.put("hitCount", defaultHitCount + count);
                }
                jHitCountObj.put("hitDate", currDate);
                StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(id, jHitCountObj.toString());
            } else {
                // On the first update for this user, a default of 3 and a count of -1 store
                // hitCount 2 with today's date. On the next day, getHitAwardCount returns 3 again.
                int defaultHitCount = getDefaultCount(lotteryId);
                JSONObject jHitCountObj = new JSONObject();
                jHitCountObj.put("objId", userId);
                jHitCountObj.put("hitCount", defaultHitCount + count);
                jHitCountObj.put("hitDate", currDate);
                StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(id, jHitCountObj.toString());
            }
        } finally {
            StaticPigeonEngine.pigeon.getLock().Unlock(id);
        }
    }

    /**
     * The value 3 is used only when the initHitAwardCount record for this lottery is blank; a
     * record without that key gives 0 through optInt.
     */
    private static int getDefaultCount(String lotteryId) throws Exception {
        int defaultCount = 3;
        String initCount =
                StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(lotteryId + "_initHitAwardCount");
        if (StringUtils.isNotBlank(initCount)) {
            JSONObject jInitCount = new JSONObject(initCount);
            defaultCount = jInitCount.optInt("initHitAwardCount");
        }
        return defaultCount;
    }

    private static String getFormatTime() throws Exception {
        long currTime = System.currentTimeMillis();
        return DateUtil.getShortDate(currTime);
    }

}
