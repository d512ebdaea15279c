/*
 * Reads and writes integral-rule records and per-user nearest-rule-log records as JSON text in the
 * pigeon flex object store, and fetches named sort lists whose entries are loaded as JSON objects.
 * Keys come from getId, which adds a prefix, and getNearestRuleLogId, which adds a suffix.
 * setPigeon must run before any other call that touches the store, because all of them go through
 * that engine. Each update writes only when its key argument matches a field inside the JSON, and
 * otherwise returns false.
 */
package net.taltevan.isone.modules.integralrule.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.integralrule.IIntegralRuleService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalIntegralRuleService implements IIntegralRuleService {

    /**
     * Null until setPigeon is called; every store-backed method dereferences it and would throw
     * NullPointerException before injection.
     */
    IPigeonEngine pigeon;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    @Override
    public String getId(String ruleId) {
        // For example, ruleId "5" gives "IntegralRule_5"; a null ruleId gives "IntegralRule_null"
        // through string concatenation.
        return "IntegralRule_" + ruleId;
    }

    @Override
    public JSONObject getIntegralRule(String ruleId) throws Exception {
        String id = getId(ruleId);
        return CommonTools.getObject(id, pigeon.getFlexObjectFactory());
    }

    @Override
    public boolean updateIntegralRule(String ruleId, JSONObject jIntegralRule) throws Exception {
        // optString yields an empty string for a missing "id", so a record without an id never
        // matches a non-blank ruleId. For example, ruleId "7" with {"id":"7"} is saved under
        // "IntegralRule_7", while {"id":"8"} returns false and nothing is written.
        if (!StringUtils.isBlank(ruleId) && ruleId.equals(jIntegralRule.optString("id"))) {
            String id = getId(ruleId);
            pigeon.getFlexObjectFactory().saveContent(id, jIntegralRule.toString());
            return true;
        }
        return false;
    }

    @Override
    public ISortList getList(String columnId, String ruleType) throws Exception {
        // For example, columnId "c1" and ruleType "daily" give the list name
        // "c1_daily_IntegralRules".
        String listName = columnId + "_" + ruleType + "_IntegralRules";
        return pigeon.getListFactory().getList(listName, true);
    }

    @Override
    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception {
        // An empty input returns a new empty Vector without calling Util.getIds or the store.
        if (sortList.size() == 0) return new Vector<JSONObject>();
        List<String> objIds = Util.getIds(sortList);
        return getListDataByIds(objIds, keepNull);
    }

    @Override
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (ids.size() == 0) return result;
        // Blank entries are dropped unless keepNull is set; in that case a null stands in their
        // place, so the result keeps one slot per returned string.
        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
        for (String s : lists) {
            if (StringUtils.isBlank(s)) {
                if (keepNull)
                    result.add(null);
            } else {
                // A malformed, non-blank string makes the JSONObject constructor throw, which
                // aborts the whole call.
                result.add(new JSONObject(s));
            }
        }
        return result;
    }

    public String getNearestRuleLogId(String userId) {
        // For example, userId "u9" gives "u9_NearestIntegralRuleLog".
        return userId + "_NearestIntegralRuleLog";
    }

    @Override
    public JSONObject getNearestRuleLog(String userId) throws Exception {
        String id = getNearestRuleLogId(userId);
        return CommonTools.getObject(id, pigeon.getFlexObjectFactory());
    }

    @Override
    public boolean updateNearestRuleLog(String userId, JSONObject jNearestRuleLog) throws Exception {
        // This uses the same guard as updateIntegralRule, but matches against the record's
        // "userId" field instead of "id".
        if (!StringUtils.isBlank(userId) && userId.equals(jNearestRuleLog.optString("userId"))) {
            String id = getNearestRuleLogId(userId);
            pigeon.getFlexObjectFactory().saveContent(id, jNearestRuleLog.toString());
            return true;
        }
        return false;
    }
}
