/*
 * Decides whether a product may be deleted by searching for orders and then panic-buy records that
 * reference it. checkDeleteRule runs the order, group-on and panic-buy checks in that order and
 * stops at the first hit. It returns a JSON object whose "state" is "101", "102" or "103" along
 * with a "msg", or "0" with no msg when the product may be deleted.
 */
package net.taltevan.isone.modules.product;

import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.order.OrderSearchArgs;
import net.taltevan.isone.lucene.search.panicBuy.PanicBuySearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.panicbuy.PanicBuyUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class ProductCheckUtil {

    /**
     * 商品删除检查规则
     * <p/>
     *
     * @param productId
     * @param merchantId
     * @return state
     * @throws Exception
     */
    public static JSONObject checkDeleteRule(String productId, String merchantId) throws Exception {
        // The checks run in order, and each refusal returns at once, so at most one state is ever
        // reported.
        JSONObject jResult = new JSONObject();

        //1、商品若存在订单则不能删除，只能下架
        boolean isExistOrder = isExistOrder(productId);
        if (isExistOrder) {
            jResult.put("state", "101");
            jResult.put("msg", "该商品存在订单，不允许删除，只能下架");
            return jResult;
        }

        //2、商品若存在团购活动则不能删除，只能下架
        boolean isExistGroupOn = isExistGroupOn(productId, merchantId);
        if (isExistGroupOn) {
            jResult.put("state", "102");
            jResult.put("msg", "该商品存在团购活动，不允许删除，只能下架");
            return jResult;
        }
        //3、商品若存在抢购活动则不能删除，只能下架
        boolean isExistPanicBuy = isExistPanicBuy(productId, merchantId);
        if (isExistPanicBuy) {
            jResult.put("state", "103");
            jResult.put("msg", "该商品存在抢购活动，不允许删除，只能下架");
            return jResult;
        }
        // No "msg" is put on success, so callers should test "state" rather than msg.
        jResult.put("state", "0");
        return jResult;
    }

    private static boolean isExistOrder(String productId) throws Exception {
        // A blank id counts as having no orders, and no search is run.
        if (StringUtils.isBlank(productId)) {
            return false;
        }

        OrderSearchArgs osa = new OrderSearchArgs();
        osa.setProductId(productId);
        // Only the total count matters, so a single hit from position 0 is enough; getTotal counts
        // all matches, not just the fetched page.
        osa.setFetchCount(1);
        osa.setFromPath(0);
        SearchResults sr = IsoneFulltextSearchEngine.searchServices.search(osa);
        int size = sr.getTotal();
        if (size > 0) {
            return true;
        }
        return false;

    }

    // group-on activities are checked through the panic-buy search
    private static boolean isExistGroupOn(String productId, String merchantId) throws Exception {
        return isExistPanicBuy(productId, merchantId);
    }

    private static boolean isExistPanicBuy(String productId, String merchantId) throws Exception {
        // A blank id counts as having no panic buy, so a blank productId makes checkDeleteRule
        // return "0".
        if (StringUtils.isBlank(productId)) {
            return false;
        }

        PanicBuySearchArgs searchs = new PanicBuySearchArgs();
        if (StringUtils.isNotBlank(productId)) {
            searchs.setProductId(productId);
        }
        SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchs);
        // A total of zero ends the check before any record is loaded.
        if (searchResult.getTotal() == 0) {
            return false;
        }

        // Each hit is loaded and checked, and the first one that qualifies ends the loop with
        // true.
        for (String objId : searchResult.getLists()) {
            JSONObject jGroupOn = IsoneModulesEngine.panicBuyService.getPanicBuy(objId);
            // A hit whose record no longer loads is skipped.
            if (jGroupOn == null) {
                continue;
            }

            String pid = jGroupOn.optString("productId");

            // Only records whose productId exactly equals the argument count, whatever the search
            // matched.
            if (!pid.equals(productId)) {
                continue;
            }

            // A matching record that PanicBuyUtil marks as deleted does not block deletion.
            if (!PanicBuyUtil.isDelete(jGroupOn)) {
                return true;
            }
        }

        return false;
    }
}
