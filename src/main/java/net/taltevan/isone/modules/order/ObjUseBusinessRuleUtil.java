/*
 * Keeps, inside an order or cart JSON object, a "userBusRule" node that maps each BusinessRuleType
 * name to a JSONArray of applied rules, plus a "useBusRuleHistory" node that holds the arrays
 * those rules replaced. The private getters create missing nodes in place and attach them to the
 * passed object, so every later put lands in the caller's object. setUserBusinessRuleInfo archives
 * the current non-empty array, with the modifying user, before it overwrites that array. Reads
 * through the public getter also add empty nodes as a side effect.
 */
package net.taltevan.isone.modules.order;

import net.taltevan.isone.modules.businessrule.BusinessRuleType;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单、购物车等需要使用业务规则的对象的业务规则的相关操作工具类
 */
public class ObjUseBusinessRuleUtil {

    /**
     * 使用的一个业务规则历史记录的字段名称（子节点名称）
     */
    private static String USE_BUSINESS_RULE_HISTORY_KEY = "useBusRuleHistory";

    /**
     * 使用的一个业务规则的数据信息key名称
     */
    private static String USE_ONE_RULE_HISTORY_KEY = "info";

    /**
     * 修改该使用的业务规则的用户id
     */
    private static String USE_ONE_RULE_USER_HISTORY_KEY = "user";

    /**
     * 使用业务规则的字段key名称
     */
    private static String USE_BUSINESS_RULE_KEY = "userBusRule";

    /**
     * 获取使用业务规则的节点，如果没有该节点且参数不为空，则创建一个空的Json对象并赋值给参数;
     *
     * @param jObject
     * @return
     * @throws Exception
     */
    private static JSONObject getUseBusinessRule(JSONObject jObject)
            throws Exception {

        // A null object is the only case that yields null; every non-null object leaves with a
        // "userBusRule" node.
        if (jObject == null) {
            return null;
        }

        JSONObject jUseBusRule = jObject
                .optJSONObject(USE_BUSINESS_RULE_KEY);

        // Attaching the new node before returning it makes later writes to the returned object
        // show up in jObject.
        if (jUseBusRule == null) {
            jUseBusRule = new JSONObject();
            jObject.put(USE_BUSINESS_RULE_KEY, jUseBusRule);
        }

        return jUseBusRule;
    }

    private static JSONArray getTargetUseBusinessRule(
            JSONObject jUseBusRule, BusinessRuleType businessRuleType)
            throws Exception {

        // The empty array returned here is not attached to anything, so entries added to it are
        // not stored.
        if (jUseBusRule == null || businessRuleType == null) {
            return new JSONArray();
        }

        JSONArray jTargetBusinessRules = jUseBusRule.optJSONArray(businessRuleType
                .name());

        // Creates the per-type array under the enum's name() and attaches it, so the first lookup
        // for a type leaves an empty array in the node.
        if (jTargetBusinessRules == null) {
            jTargetBusinessRules = new JSONArray();
            jUseBusRule
                    .put(businessRuleType.name(), jTargetBusinessRules);
        }

        return jTargetBusinessRules;
    }

    /**
     * Even a pure read mutates jObject: with no rules set it adds an empty "userBusRule" node and
     * an empty array for this type.
     */
    public static JSONArray getUseBusinessRule(JSONObject jObject,
                                               BusinessRuleType businessRuleType) throws Exception {

        if (jObject == null || businessRuleType == null) {
            return new JSONArray();
        }

        JSONObject jUseBusRule = getUseBusinessRule(jObject);

        if (jUseBusRule == null) {
            return new JSONArray();
        }

        return getTargetUseBusinessRule(jUseBusRule, businessRuleType);
    }


    /**
     * 设置使用的业务规则信息，旧的信息记入历史
     *
     * @param jObject
     * @param jNewUseBusRuleInfo
     * @param businessRuleType
     * @param modifyUserId
     * @throws Exception
     */
    public static void setUserBusinessRuleInfo(JSONObject jObject,
                                               JSONArray jNewUseBusRuleInfo,
                                               BusinessRuleType businessRuleType,
                                               String modifyUserId) throws Exception {

        if (jObject == null || jNewUseBusRuleInfo == null) {
            return;
        }

        JSONObject jUseBusRule = getUseBusinessRule(jObject);

        if (jUseBusRule == null) {
            return;
        }

        JSONArray jTargetBusRules = getTargetUseBusinessRule(jUseBusRule,
                businessRuleType);

        // The first set for a type finds only the freshly created empty array, so nothing is
        // archived and the history starts with the second change.
        if (jTargetBusRules != null && jTargetBusRules.length() > 0) {
            //在修改的时候需要将旧的修改记录起来
            setUserBusRuleHistoryInfo(
                    jObject, jTargetBusRules, businessRuleType,
                    modifyUserId
            );
        }

        // Replaces the whole array for this type rather than appending to it.
        jUseBusRule.put(businessRuleType.name(), jNewUseBusRuleInfo);
    }

    /**
     * 修改历史记录
     *
     * @param jObject
     * @param jOldUserBusRulesInfo
     * @param businessRuleType
     * @param modifyUserId
     * @throws Exception
     */
    private static void setUserBusRuleHistoryInfo(JSONObject jObject,
                                                  JSONArray jOldUserBusRulesInfo,
                                                  BusinessRuleType businessRuleType,
                                                  String modifyUserId) throws Exception {

        if (jObject == null || jOldUserBusRulesInfo == null
                || businessRuleType == null) {
            return;
        }

        JSONObject jUseBusRuleHistory = jObject.optJSONObject(
                USE_BUSINESS_RULE_HISTORY_KEY
        );

        // The history node, and the per-type object below it, are created lazily in the same way
        // as the rule nodes.
        if (jUseBusRuleHistory == null) {
            jUseBusRuleHistory = new JSONObject();
            jObject.put(USE_BUSINESS_RULE_HISTORY_KEY, jUseBusRuleHistory);
        }

        JSONObject jTargetUseBusRule = jUseBusRuleHistory.optJSONObject(
                businessRuleType.name()
        );

        if (jTargetUseBusRule == null) {
            jTargetUseBusRule = new JSONObject();
            jUseBusRuleHistory.put(businessRuleType.name(), jTargetUseBusRule);
        }

        // Each archived entry is keyed by the current epoch time in milliseconds, written as a
        // decimal string.
        String modifyTime = String.valueOf(System.currentTimeMillis());
        JSONObject jOldRuleObjInfo = new JSONObject();

        // Each history entry has the shape {"info": the replaced array, "user": modifyUserId}.
        jOldRuleObjInfo.put(USE_ONE_RULE_HISTORY_KEY, jOldUserBusRulesInfo);
        jOldRuleObjInfo.put(USE_ONE_RULE_USER_HISTORY_KEY, modifyUserId);

        jTargetUseBusRule.put(modifyTime, jOldRuleObjInfo);
    }

}
