/*
 * Static helpers that select business rules through control rules and match rules against card
 * types and card batches. getValidBusinessRules reads a control rule's grid of rule rows, keeps
 * the ids of rows that are switched on and inside their time window, and loads those rules.
 * getValidControlRule confirms that a column's in-use control rule is among the rules listed for
 * that column. The two getMatchRuleNames overloads filter rules by card type and by card batch,
 * taking either one batch number or a list of them, and return each match's title or, failing
 * that, its description. Rule data is read through services held on IsoneModulesEngine.
 */
package net.taltevan.isone.modules.businessrule;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessRuleHelper {

    /**
     * 获取有效的业务规则集合
     *
     * @param controlRuleId
     * @return
     * @throws Exception
     */
    public static List<JSONObject> getValidBusinessRules(String controlRuleId) throws Exception {
        // A blank id, or a control rule that is missing or empty, gives an empty list.
        if (StringUtils.isBlank(controlRuleId)) {
            return new Vector<JSONObject>();
        }
        JSONObject result = IsoneModulesEngine.controlRuleService.getControlRuleByID(controlRuleId);
        if (result == null || result.length() == 0) {
            return new Vector<JSONObject>();
        }
        JSONObject condition = result.optJSONObject("condition");
        String listGridStr = condition.optString("listGrid");
        // listGrid is held as JSON array text inside condition, so it has to be parsed before its
        // rows can be read.
        JSONArray listGrid = new JSONArray(listGridStr); //找出有效的rule
        JSONObject jSimpleRule = null;
        int isEffected = 0;
        long beginTime = 0l;
        long endTime = 0l;
        long curTime = System.currentTimeMillis();
        String ruleId = null;
        int length = listGrid.length();
        List<String> ruleIdList = new Vector<String>();
        for (int i = 0; i < length; i++) {
            jSimpleRule = listGrid.getJSONObject(i);
            isEffected = jSimpleRule.optInt("isEffected");
            beginTime = jSimpleRule.optLong("beginTime");
            endTime = jSimpleRule.optLong("endTime");
            // A row counts only if isEffected is non-zero and the current time lies strictly
            // between beginTime and endTime, in milliseconds. For example, beginTime 1000, endTime
            // 5000 and a current time of 3000 keep the row; a missing endTime reads as 0 and drops
            // it.
            if (isEffected != 0 && beginTime < curTime && endTime > curTime) {
                ruleId = jSimpleRule.optString("id");
                if (!StringUtils.isBlank(ruleId)) {
                    ruleIdList.add(ruleId);
                }
            }
        }
        // Rows with a blank id were skipped above; the remaining ids are loaded in a single call.
        return IsoneModulesEngine.businessRuleService.getListByIDS(ruleIdList);
    }

    /**
     * 如果当前栏目有“使用中”的控制规则，返回此规则的id，否则返回空。
     * @param	merId
     * @param	columnId
     * @return	使用中的控制规则id
     * @throws Exception
     */
    public static String getValidControlRule(String merId, String columnId) throws Exception{
        ISortList sortList = IsoneModulesEngine.controlRuleService.getList(merId, columnId);
        // No list, or an empty one, means the column has no control rules and so none can be in
        // use.
        if (sortList == null){
            return null;
        }
        long rowsCount = sortList.getSize();
        if (rowsCount == 0){
            return null;
        }
        List<JSONObject> usingRuleList = IsoneModulesEngine.controlRuleService.getUseingControlRule(merId, columnId);
        JSONObject jUsingRule = new JSONObject();
        // Only the first in-use rule is considered; an empty or null result, or a null first
        // element, ends in null.
        if (usingRuleList!=null&&usingRuleList.size()>0) {
            jUsingRule = usingRuleList.get(0);
        }
        if (jUsingRule==null || jUsingRule.length()==0) {
            return null;
        }
        List<SortListObject> list = sortList.getRange(0, (int) rowsCount);
        List<String> controlRuleIdList = Util.getIds(list);
        String usingRuleId = jUsingRule.optString("id");
        // The in-use rule counts only if its id also appears among the column's listed rules;
        // otherwise the method returns null.
        if (!controlRuleIdList.contains(usingRuleId)) {
            return null;
        }
        return usingRuleId;
    }

    /**
     * 获取匹配卡类型的业务规则名称列表（ruleName）
     * @param ruleList
     * @param tarCardTpe
     * @param tarCardBatchNo
     * @return
     * @throws Exception
     */
    public static List<String> getMatchRuleNames(List<JSONObject> ruleList,String tarCardTpe,String tarCardBatchNo) throws Exception{
        List<String> ruleNameList = new Vector<String>();
        if (ruleList==null || ruleList.size()==0) {
            return ruleNameList;
        }
        JSONObject jRule = null;
        JSONObject jOperationInfo = null;
        String ruleName = null;
        String cardTypeId = null;
        String cardBatch = null;
        // Names are collected in rule order, and each rule adds at most one name.
        for (int i = 0,n = ruleList.size(); i < n; i++) {
            jRule = ruleList.get(i);
            if (jRule==null) {
                continue;
            }
            // Rules that are null or have no operation object are skipped.
            jOperationInfo = jRule.optJSONObject("operation");
            if (jOperationInfo==null) {
                continue;
            }
            cardTypeId = jOperationInfo.optString("cardType");
            // A rule is checked further only when its cardType equals the target card type.
            if (cardTypeId==null || cardTypeId.equals(tarCardTpe)) {
                // Here cardBatch is read as text and parsed, so it must hold JSON array text. The
                // list overload also accepts it stored as an array.
                cardBatch = jOperationInfo.optString("cardBatch");
                if (checkCardBatchNoExist(new JSONArray(cardBatch), tarCardBatchNo)) {
                    // A matching rule contributes its title, or its description when the title is
                    // blank, and nothing when both are blank.
                    ruleName = jRule.optString("title");
                    if (StringUtils.isNotBlank(ruleName)) {
                        ruleNameList.add(ruleName);
                    } else {
                        ruleName = jRule.optString("description");
                        if (StringUtils.isNotBlank(ruleName)) {
                            ruleNameList.add(ruleName);
                        }
                    }
                }
            }
        }
        return ruleNameList;
    }
    /**
     * 获取匹配卡类型的业务规则名称列表（ruleName）
     * @param ruleList
     * @param tarCardTpe
     * @param tarCardBatchNoList
     * @return
     * @throws Exception
     */
    public static List<String> getMatchRuleNames(List<JSONObject> ruleList,String tarCardTpe,List<String> tarCardBatchNoList) throws Exception{
        List<String> ruleNameList = new Vector<String>();
        if (ruleList==null || ruleList.size()==0) {
            return ruleNameList;
        }
        JSONObject jRule = null;
        JSONObject jOperationInfo = null;
        String ruleName = null;
        String cardTypeId = null;
        for (int i = 0,n = ruleList.size(); i < n; i++) {
            jRule = ruleList.get(i);
            if (jRule==null) {
                continue;
            }
            jOperationInfo = jRule.optJSONObject("operation");
            if (jOperationInfo==null) {
                continue;
            }
            cardTypeId = jOperationInfo.optString("cardType");
            if (cardTypeId==null || cardTypeId.equals(tarCardTpe)) {
                // cardBatch may be stored as an array or as JSON array text, which is parsed.
                JSONArray jCardBatchArray = jOperationInfo.optJSONArray("cardBatch");
                if (jCardBatchArray == null && StringUtils.isNotBlank(jOperationInfo.optString("cardBatch"))) {
                    jCardBatchArray = new JSONArray(jOperationInfo.optString("cardBatch"));
                }
                // A rule with no cardBatch leaves the array null, which counts as no match.
                if (checkCardBatchNoExist(jCardBatchArray, tarCardBatchNoList)) {
                    ruleName = jRule.optString("title");
                    if (StringUtils.isNotBlank(ruleName)) {
                        ruleNameList.add(ruleName);
                    } else {
                        ruleName = jRule.optString("description");
                        if (StringUtils.isNotBlank(ruleName)) {
                            ruleNameList.add(ruleName);
                        }
                    }
                }
            }
        }
        return ruleNameList;
    }

    private static boolean checkCardBatchNoExist(JSONArray jCardBatchArray,String tarCardBatchNo) throws Exception{
        // A null or empty batch array never matches.
        if (jCardBatchArray==null || jCardBatchArray.length()==0) {
            return Boolean.FALSE;
        }
        JSONObject jCardBatch = null;
        String cardBatchNo = null;
        for (int i = 0, n = jCardBatchArray.length(); i < n; i++) {
            // Elements that are not JSON objects are skipped. The first element whose id equals
            // the target ends the scan; for example, [{"id":"b1"},{"id":"b2"}] with b2 returns
            // true at the second element.
            jCardBatch = jCardBatchArray.optJSONObject(i);
            if (jCardBatch==null) {
                continue;
            }
            cardBatchNo = jCardBatch.optString("id");
            if (cardBatchNo!=null && cardBatchNo.equals(tarCardBatchNo)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }
    private static boolean checkCardBatchNoExist(JSONArray jCardBatchArray,List<String> tarCardBatchNoList) throws Exception{
        if (jCardBatchArray==null || jCardBatchArray.length()==0) {
            return Boolean.FALSE;
        }
        JSONObject jCardBatch = null;
        String cardBatchNo = null;
        for (int i = 0, n = jCardBatchArray.length(); i < n; i++) {
            jCardBatch = jCardBatchArray.optJSONObject(i);
            if (jCardBatch==null) {
                continue;
            }
            cardBatchNo = jCardBatch.optString("id");
            // Matches when any element's id is in the target list, which must not be null once the
            // array holds an object.
            if (cardBatchNo!=null && tarCardBatchNoList.contains(cardBatchNo)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }
}
