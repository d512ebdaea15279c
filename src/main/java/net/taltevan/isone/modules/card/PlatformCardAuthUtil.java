/*
 * Decides whether a merchant may use a platform card batch. The batch owner always may; otherwise
 * checkPlatformCardAuth finds the ids of the batch's authorization records through a search query,
 * loads each record's JSON by id, and tests the merchant against each active record's include
 * list, exclude list and organization, grade and main-column rules. The merchant record and the
 * three column lists are fetched at most once per call and reused for later records.
 */
package net.taltevan.isone.modules.card;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.SearchUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PlatformCardAuthUtil {

    // 检查当前商家的平台卡权限(区分不在可用范围内的情况）
    public static boolean checkPlatformCardAuth(String appMerchantId, String cardBatchMerchantId, String cardBatchId) throws Exception {
        if (cardBatchMerchantId.equals(appMerchantId)) { // 该平台卡是本商家创建的，一定可用
            return true;
        }
        JSONObject jMerchant = null;
        List<JSONObject> merchantOrganizationList = null;
        List<JSONObject> merchantGradeList = null;
        List<JSONObject> merchantSortList = null;
        boolean hasActiveAuth = false;
        // 平台卡派发给本商家
        List<String> authList = getPlatformCardAuthByBatchId(cardBatchId);
        // An empty list also results when the search fails, because getPlatformCardAuthByBatchId
        // prints and swallows its errors.
        if (authList.size() == 0) { // 该平台卡没发给本商家，不可用
            return false;
        } else {
            for (String authId : authList) {
                JSONObject jAuth = getPlatformCardAuth(authId);
                // The loaded record is checked again for deletion and state "1". A missing,
                // deleted or inactive record is skipped and does not set hasActiveAuth.
                if (jAuth == null || jAuth.optBoolean("isDeleted") || !jAuth.optString("state").equals("1")) {
                    continue;
                }
                hasActiveAuth = true;

                /**
                 * 1. 优先判断该商家ID是否直接存在与包含ID中
                 * 2. 如果存在于排除的ID中，则直接不可用
                 * 3. 按权限分配的属性，判断是否有权限
                 */
                // 指定包含的商家ID
                String includeMerIds = jAuth.optString("includeMerIds");
                // A listed include wins over everything else, including an exclude of the same
                // merchant and the later rules. Ids are split on commas and compared exactly, so
                // "m1, m2" with a space does not match "m2".
                if (StringUtils.isNotBlank(includeMerIds)) {
                    String[] arr = includeMerIds.split(",");
                    if (ArrayUtils.contains(arr, appMerchantId)) {
                        return true;
                    }
                }
                // 指定排除的商家ID
                String excldueMerIds = jAuth.optString("excludeMerIds");
                if (StringUtils.isNotBlank(excldueMerIds)) {
                    String[] arr = excldueMerIds.split(",");
                    if (ArrayUtils.contains(arr, appMerchantId)) {
                        return false;
                    }
                }

                // 判断是否有权限
                if (jMerchant == null) {
                    jMerchant = IsoneModulesEngine.merchantService.getMerchant(appMerchantId, false);
                }
                String orgId = jMerchant.optString("columnId");
                jMerchant.optString("region");
                String mainColumnId = jMerchant.optString("mainColumnId");
                JSONObject noversionObj = jMerchant.optJSONObject("noversion");
                String merchantGradeId = null;
                if (noversionObj != null) {
                    merchantGradeId = noversionObj.optString("merchantGradeId");
                }

                // 是否匹配成功
                boolean isMatchOrg = false;
                boolean isMatchLevel = false;
                boolean isMatchMainColumn = false;
                String ruleOrgId = jAuth.optString("organizationId");
                String ruleLevelId = jAuth.optString("levelId");
                String ruleMainColumnId = jAuth.optString("mainCategoryId");

                // A record missing any of its three rules grants access at once, without testing
                // the other two.
                if (StringUtils.isBlank(ruleOrgId) || StringUtils.isBlank(ruleLevelId) || StringUtils.isBlank(ruleMainColumnId)) { // 有一个是空白的，就不需要走下去
                    return true;
                }

                // 组织结构不是全部商家才需要进行判断
                if (!ruleOrgId.equals("col_merchant_all")) {
                    // 获取该商家所有上级结构
                    if (merchantOrganizationList == null) {
                        // Fetched once per call. The rule matches when its id equals the id of any
                        // entry in the list returned for the merchant's column under the root
                        // col_merchant_all.
                        merchantOrganizationList = IsoneBaseEngine.columnService.getColumnPath(orgId, "col_merchant_all", true);
                    }
                    for (JSONObject jcol : merchantOrganizationList) {
                        if (StringUtils.equals(ruleOrgId, jcol.optString("id"))) {
                            isMatchOrg = true;
                            break;
                        }
                    }
                    // A failed rule on any active record denies the merchant, even if an earlier
                    // record passed all its rules; records are not combined with OR.
                    if (!isMatchOrg) {
                        return false;
                    }
                }


                // 商家等级不是全部商家才需要进行判断
                if (!ruleLevelId.equals("col_merchant_merchantgrade")) {
                    // 获取该商家所有上级商家等级
                    if (merchantGradeList == null) {
                        // merchantGradeId is null when the merchant has no noversion object, and
                        // that null is passed to the lookup unchanged.
                        merchantGradeList = IsoneBaseEngine.columnService.getColumnPath(merchantGradeId, "col_merchant_merchantgrade", true);
                    }
                    for (JSONObject jcol : merchantGradeList) {
                        if (StringUtils.equals(ruleLevelId, jcol.optString("id"))) {
                            isMatchLevel = true;
                            break;
                        }
                    }
                    if (!isMatchLevel) {
                        return false;
                    }
                }

                // 自管理列表不是全部商家才需要进行判断
                if (!ruleMainColumnId.equals("col_merchant_sort")) {
                    // 获取该商家所有上级自管理列表
                    if (merchantSortList == null) {
                        // Same lookup for the merchant's main column under col_merchant_sort.
                        merchantSortList = IsoneBaseEngine.columnService.getColumnPath(mainColumnId, "col_merchant_sort", true);
                    }
                    for (JSONObject jcol : merchantSortList) {
                        if (StringUtils.equals(ruleMainColumnId, jcol.optString("id"))) {
                            isMatchMainColumn = true;
                            break;
                        }
                    }
                    if (!isMatchMainColumn) {
                        return false;
                    }
                }
            }
        }
        // Reached when every auth record was either skipped or passed all its rules. A batch whose
        // records are all deleted or inactive is denied, as when no record exists.
        return hasActiveAuth;
    }

    /**
     * Returns the ids of the matching search docs in result order. Any failure in the search or
     * the JSON parsing is printed and yields the ids gathered so far, often an empty list.
     */
    private static List<String> getPlatformCardAuthByBatchId(String batchId) throws Exception {
        List<String> objIds = new ArrayList<String>();

        try {
            String searchType = "GENERAL";
            Map<String, String> params = new HashMap<String, String>();
            // The filter keeps only undeleted, state 1 records of the platform card auth type for
            // this batch, while q "*" leaves the main query open.
            params.put("fq", "batchId:" + batchId + " AND ot:platformCardAuth_platformCard AND isDeleted:0 AND state:1");
            params.put("q", "*");
            params.put("wt", "json");
            String s = SearchUtil.search(searchType, params);
            JSONObject jResponse = new JSONObject(s);
            JSONObject response = jResponse.optJSONObject("response");
            if (response != null) {
                JSONArray docs = response.optJSONArray("docs");
                if (docs != null) {
                    for (int i = 0; i < docs.length(); i++) {
                        JSONObject jDoc = docs.optJSONObject(i);
                        objIds.add(jDoc.optString("id"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return objIds;
    }

    /**
     * Loads the stored JSON text for an id. A blank result means no record and becomes null, which
     * the caller skips.
     */
    private static JSONObject getPlatformCardAuth(String id) throws Exception {
        String s = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s)) {
            return null;
        }
        return new JSONObject(s);
    }

}
