/*
 * Finds products viewed together with a given set of products by running two DSS queries over
 * track events on the page named by pageDetailName. The first query finds users (uuid) who loaded
 * that page for any input product within the last effectiveDays days, ranked by how many distinct
 * input products each viewed. The second query finds the other products those users viewed on that
 * page, ranked by distinct viewers, leaving the inputs out. Unparseable JSON or a missing "rows"
 * in either response gives an empty list. Any other exception prints the current query text and is
 * rethrown.
 */
package net.taltevan.isone.modules.machineRecommend.viewAlsoView.impl;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.DssUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.machineRecommend.viewAlsoView.IViewAlsoViewCalculator;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DssViewAlsoViewCalculator implements IViewAlsoViewCalculator {

    /**
     * Page-name value filled into %2$s of the first query and %3$s of the second, so only events
     * on that page count.
     */
    String pageDetailName = "商品详情";

    /**
     * Declared long, so the window arithmetic below stays in long; 30 days is 2,592,000,000 ms.
     */
    long effectiveDays = 30;

    public String getPageDetailName() {
        return pageDetailName;
    }

    public void setPageDetailName(String pageDetailName) {
        this.pageDetailName = pageDetailName;
    }

    public long getEffectiveDays() {
        return effectiveDays;
    }

    public void setEffectiveDays(long effectiveDays) {
        this.effectiveDays = effectiveDays;
    }

    @Override
    public List<String> calcViewAlsoView(String productIdStrings) throws Exception {

        long now = System.currentTimeMillis();
        String from = DateUtil.getStringDate(now - effectiveDays * 24L * 3600L * 1000L, "yyyy-MM-dd'T'HH:mm:ss'Z'");
        String to = DateUtil.getStringDate(now, "yyyy-MM-dd'T'HH:mm:ss'Z'");

        // %1$s takes the OR-group of products and %2$s takes the page name; the "+" marks
        // productId as a required term.
        String dql = "insighttype:track loadTime:[" + from + " TO " + to +
                "] +productId:%1$s pageName_path:%2$s | field productId,uuid|stat dcount(productId) as 商品数 group by uuid as 用户id | sort int(商品数) desc";
        // When an exception occurs, the catch prints whichever query string dql last held: the
        // template or a formatted query.
        try {

            String[] productIdArray = productIdStrings.split(",");
            String productQuery = "(" + StringUtils.join(productIdArray, " OR ") + ")";
            // Created before any early return, so every empty exit returns this same list.
            List<String> productIds = new ArrayList<String>(200);

            dql = String.format(dql, productQuery, pageDetailName);
            String ret = DssUtil.runDssQL(Util.getSaasId(), "", dql, 0, 200);
            JSONObject jsonRet = null;
            try {
                jsonRet = new JSONObject(ret);
            } catch (Exception e) {
            }
            if (jsonRet == null) {
                return productIds;
            }
            // A missing or empty "rows" gives an empty list.
            JSONArray jFirstRows = jsonRet.optJSONArray("rows");
            // optJSONArray yields null when "rows" is empty or its first element is not an array;
            // both cases give an empty list.
            JSONArray jsonArrayUserIds = jFirstRows == null ? null : jFirstRows.optJSONArray(0);
            if (jsonArrayUserIds == null) {
                return productIds;
            }
            ArrayList<Object> userIds = new ArrayList<Object>(200);
            for (int i = 0; i < jsonArrayUserIds.length(); i++) {
                userIds.add(jsonArrayUserIds.get(i));
            }
            // For example, "(u1 OR u2)", substituted for %1$s in the second query.
            String userIdQuery = "(" + StringUtils.join(userIds, " OR ") + ")";
            dql = "insighttype:track uuid:%1$s -productId:%2$s pageName_path:%3$s | field productId,uuid | stat dcount(uuid) as 浏览人数 group by productId as 商品id | sort int(浏览人数) desc";
            dql = String.format(dql, userIdQuery, productQuery, pageDetailName);
            ret = DssUtil.runDssQL(Util.getSaasId(), "", dql, 0, 200);

            JSONObject jResult = null;
            // Only JSONException is caught here; the first parse catches any Exception.
            try {
                jResult = new JSONObject(ret);
            } catch (JSONException e) {
            }
            if (jResult == null) {
                return productIds;
            }
            JSONArray jRow = jResult.optJSONArray("rows");
            // A missing "rows" or a non-array first row leaves the list empty.
            if (jRow != null) {
                JSONArray jsonArrayProducts = jRow.optJSONArray(0);
                if (jsonArrayProducts != null) {
                    for (int i = 0; i < jsonArrayProducts.length(); i++) {
                        productIds.add(jsonArrayProducts.optString(i));
                    }
                }
            }
            return productIds;
        } catch (Exception e) {
            // Prints the query without a newline, then rethrows, so the caller still gets the
            // original exception.
            System.out.print(dql);
            throw e;
        }
    }


}
