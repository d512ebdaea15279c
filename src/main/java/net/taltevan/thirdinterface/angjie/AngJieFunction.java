/*
 * Thin wrappers that pass AngJie member lookups to shared engine services. One fetches card data
 * for a user id, and the other looks up the source of an offline member.
 */
package net.taltevan.thirdinterface.angjie;

import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 安杰功能实现类
 *
 */
public class AngJieFunction {
    public static JSONObject getCardInfoByAngjieUserId(final String userId) throws Exception {
        return IsoneInteractionEngine.interactionService.getCardInfoByUserIdForString(userId);
    }

    public static JSONObject getOffMemberSource(String offMemberId, String onMemberId, String offMemberCardNo) throws Exception {
        // Any blank id returns an empty JSONObject straight away, so missing input causes no
        // service call and no exception.
        if (StringUtils.isBlank(offMemberId) || StringUtils.isBlank(onMemberId) || StringUtils.isBlank(offMemberCardNo)) {
            return new JSONObject();
        }
        return IsoneModulesEngine.operateAngJieMemberService.getOffMemberSource(offMemberId, onMemberId, offMemberCardNo);
    }
}
