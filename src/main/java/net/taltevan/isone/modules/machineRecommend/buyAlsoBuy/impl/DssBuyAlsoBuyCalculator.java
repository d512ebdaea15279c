/*
 * Finds products bought together with a given set of products by running two DSS queries over
 * order items. The first query finds users who ordered any of the comma-separated input products
 * within the last effectiveDays days, ranked by how many distinct input products each bought. The
 * second query takes those user ids and finds the other products they ordered, ranked by how many
 * distinct users ordered each, leaving the input products out. The user ids from the first
 * response are joined into the filter of the second query, so the second query cannot run before
 * the first.
 */
package net.taltevan.isone.modules.machineRecommend.buyAlsoBuy.impl;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.DssUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.machineRecommend.buyAlsoBuy.IBuyAlsoBuyCalculator;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DssBuyAlsoBuyCalculator implements IBuyAlsoBuyCalculator {

    /**
     * Length of the first query's look-back window in days; 30 sets "from" to now minus
     * 2,592,000,000 ms.
     */
    int effectiveDays = 30;

    public int getEffectiveDays() {
        return effectiveDays;
    }

    public void setEffectiveDays(int effectiveDays) {
        this.effectiveDays = effectiveDays;
    }

    @Override
    public List<String> calcBuyAlsoBuy(String productIdStrings) throws Exception {
        long now = System.currentTimeMillis();
        // The long literals keep the product in long: 30 days is 2,592,000,000 ms, which is above
        // Integer.MAX_VALUE.
        String from = DateUtil.getStringDate(now - effectiveDays * 24L * 3600L * 1000L, "yyyy-MM-dd'T'HH:mm:ss'Z'");
        String to = DateUtil.getStringDate(now, "yyyy-MM-dd'T'HH:mm:ss'Z'");

        String dql = "insighttype:orderItem product-id:%1$s create-time:[" + from + " TO " + to +
                "] | field product-id,metric_user-id |  stat dcount(product-id) as 购买商品数 group by metric_user-id as 用户id | sort int(购买商品数) desc";
        String[] productIdArray = productIdStrings.split(",");
        // Input "a,b" becomes "(a OR b)" and is substituted for %1$s, so the query matches any of
        // the ids.
        String productQuery = "(" + StringUtils.join(productIdArray, " OR ") + ")";
        dql = String.format(dql, productQuery);

        String ret = DssUtil.runDssQL(Util.getSaasId(), "", dql, 0, 200);
        ArrayList userIds = new ArrayList(200);
        JSONObject jsonRet = null;
        // A response that is not valid JSON leaves jsonRet null, which leads to an empty list
        // rather than an exception.
        try {
            jsonRet = new JSONObject(ret);
        } catch (Exception e) {
        }
        if (jsonRet == null) {
            return userIds;
        }
        // A missing or empty "rows" gives an empty list, as with the second response.
        JSONArray jRowUsers = jsonRet.optJSONArray("rows");
        if (jRowUsers == null || jRowUsers.length() == 0) {
            return userIds;
        }
        // Only the first element of "rows" is read, and each of its entries is taken as one user
        // id.
        JSONArray jsonArrayUserIds = jRowUsers.getJSONArray(0);
        for (int i = 0; i < jsonArrayUserIds.length(); i++) {
            userIds.add(jsonArrayUserIds.get(i));
        }

        // The user ids are joined the same way as the products, for example "(u1 OR u2)".
        String userIdQuery = "(" + StringUtils.join(userIds, " OR ") + ")";

        dql = "insighttype:orderItem metric_user-id:%1$s -product-id:%2$s| field product-id,metric_user-id| stat dcount(metric_user-id) as 订单人数 group by product-id as 商品id | sort integer(订单人数) desc";
        dql = String.format(dql, userIdQuery, productQuery);
        ret = DssUtil.runDssQL(Util.getSaasId(), "", dql, 0, 200);

        // Unlike the first response, this parse has no catch, so malformed JSON here throws to the
        // caller.
        jsonRet = new JSONObject(ret);
        JSONArray jsonArrayProducts = new JSONArray();
        JSONArray jRow = jsonRet.optJSONArray("rows");
        if (jRow != null && jRow.length() > 0) {
            jsonArrayProducts = jRow.getJSONArray(0);
        }

        List<String> productIds = new ArrayList<String>(200);
        for (int i = 0; i < jsonArrayProducts.length(); i++) {
            productIds.add(jsonArrayProducts.optString(i));
        }
        return productIds;
    }
}
