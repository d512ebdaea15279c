/*
 * Shared helper for rule services that works out how many draws a user gets by default in a
 * lottery. It matches the lottery's five group and amount tiers against the user's effective
 * groups.
 */
package net.taltevan.isone.modules.lottery.impl;

import java.util.Collection;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.lottery.bean.Lottery;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractLotteryRule {

    /**
     * Tiers are tried from 5 down to 1, and the first tier whose group the user belongs to and
     * whose amount is non-blank wins. For a user in groups 2 and 4 with amount4 "3" and amount2
     * "10", the result is 3. No match gives 0, and a non-numeric amount throws
     * NumberFormatException.
     */
    int getDefaultHitCount(String userId, String lotteryId) throws Exception {

        Lottery lottery = IsoneModulesEngine.lotteryService.getLottery(lotteryId);

        String groupId1 = lottery.getGroupId1();
        String groupId2 = lottery.getGroupId2();
        String groupId3 = lottery.getGroupId3();
        String groupId4 = lottery.getGroupId4();
        String groupId5 = lottery.getGroupId5();

        String amount1 = lottery.getAmount1();
        String amount2 = lottery.getAmount2();
        String amount3 = lottery.getAmount3();
        String amount4 = lottery.getAmount4();
        String amount5 = lottery.getAmount5();

        Collection<String> userGroups = IsoneModulesEngine.memberService.getAllEffectiveGroupIds(userId);

        if (isMatchGroup(userGroups, groupId5) && StringUtils.isNotBlank(amount5)) {
            return Integer.parseInt(amount5);
        }
        if (isMatchGroup(userGroups, groupId4) && StringUtils.isNotBlank(amount4)) {
            return Integer.parseInt(amount4);
        }
        if (isMatchGroup(userGroups, groupId3) && StringUtils.isNotBlank(amount3)) {
            return Integer.parseInt(amount3);
        }
        if (isMatchGroup(userGroups, groupId2) && StringUtils.isNotBlank(amount2)) {
            return Integer.parseInt(amount2);
        }
        if (isMatchGroup(userGroups, groupId1) && StringUtils.isNotBlank(amount1)) {
            return Integer.parseInt(amount1);
        }
        return 0;
    }

    /**
     * Linear scan that calls equals on groupId, so an empty userGroups returns false without
     * reading groupId, while a non-empty one needs groupId to be non-null.
     */
    boolean isMatchGroup(Collection<String> userGroups, String groupId) throws Exception {
        for (String tempGroupId : userGroups) {
            if (groupId.equals(tempGroupId)) {
                return true;
            }
        }
        return false;
    }

}
