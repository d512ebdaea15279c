/*
 * Adds up quantities for one real SKU across orders. It searches the full-text order index by that
 * SKU id, with an optional column and creation-time range, then loads the matching orders 300 ids
 * at a time. For each order it sums item amount, shipping amount and signed amount over items
 * whose real SKU id matches. The public method pages through the search, the page helper re-runs
 * the search at each offset, the id-list overload loads and totals orders, and the item-array
 * overload totals one order. It also offers a helper that recomputes an order's item amount
 * totals.
 */
package net.taltevan.isone.modules.order;

import java.util.List;

import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.order.OrderSearchArgs;
import net.taltevan.isone.modules.IsoneOrderEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class OrderInterfaceHelper {

    /**
     * 重新汇总订单中各商品项的金额并写回订单
     *
     * @param jOrder
     * @throws Exception
     */
    public static void reSumOrderItemsAmounts(JSONObject jOrder) throws Exception {
        // The sum is computed from the order first, then written back into the same order object.
        IsoneOrderEngine.orderItemAmountsSum.setOrderItemAmounts(jOrder, IsoneOrderEngine.orderItemAmountsSum.getOrderItemAmountsSum(jOrder));
    }
    /**
     * Returns result 1 with "amount" and "ODAmount", or result 0 with an "info" message if any
     * exception is thrown. A column id that is blank, or a time value of 0 or less, adds no
     * filter.
     */
    public static JSONObject getSkuAmountsInfoByERPSkuId(String erpSkuId, String targetOrderColumnId, long beginTime, long endTime) throws Exception {
        JSONObject jResult = new JSONObject();
        jResult.put("result", 1);

        try {
            OrderSearchArgs searchArgs = new OrderSearchArgs();
            if (StringUtils.isNotBlank(targetOrderColumnId)) {
                searchArgs.setOrderColumnId(targetOrderColumnId);
            }

            if (beginTime > 0) {
                searchArgs.setBeginCreateTime(beginTime);
            }

            if (endTime > 0) {
                searchArgs.setEndCreateTime(endTime);
            }
            final int onePerLimit = 300;

            searchArgs.setRealSkuId(erpSkuId);
            searchArgs.setFetchCount(onePerLimit);
            searchArgs.setFromPath(0);


            SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);

            // This is the total hit count for the query, not the size of the first page.
            final int rowCount = searchResult.getTotal();
            if (rowCount == 0) {
                jResult.put("amount", rowCount);
                jResult.put("ODAmount", rowCount);
                return jResult;
            }

            JSONObject jOneSearchResult = getSkuAmountsInfo(searchResult.getLists(), erpSkuId);

            long totalAmount = jOneSearchResult.optLong("amount");
            long totalShippingAmount = jOneSearchResult.optLong("shippingAmount");
            long totalSignedAmount = jOneSearchResult.optLong("signedAmount");

            // Example with 700 hits: the first page covers offsets 0 to 299, then the loop fetches
            // at 300, 600 and 900. After the 900 page, start becomes 1200 and 1200 - 700 >= 300
            // stops the loop, unless that past-the-end page came back empty and the null check
            // ended it first.
            if (rowCount > onePerLimit) {
                // 分页偏移从0开始，第一页已取 [0, onePerLimit)
                int start = onePerLimit;
                while (true) {
                    jOneSearchResult = getSkuAmountsInfoOfOrderSearchResults(searchArgs, erpSkuId, start, onePerLimit);
                    if (jOneSearchResult == null) {
                        break;
                    }
                    totalAmount += jOneSearchResult.optLong("amount");
                    totalShippingAmount += jOneSearchResult.optLong("shippingAmount");
                    totalSignedAmount += jOneSearchResult.optLong("signedAmount");

                    start += onePerLimit;
                    if (start - rowCount >= onePerLimit) {
                        break;
                    }
                }
            }
            jResult.put("amount", totalAmount);
            // ODAmount is the sum of shipping and signed quantities.
            jResult.put("ODAmount", totalShippingAmount + totalSignedAmount);
        } catch (Exception ex) {
            ex.printStackTrace();
            jResult.put("result", 0);
            jResult.put("info", "查询失败，原因：" + ExceptionUtil.getStackMsg(ex));
        }
        return jResult;
    }

    /**
     * Changes the fetch count and offset on the caller's searchArgs, so each page reuses the same
     * filters at a new offset.
     */
    private static JSONObject getSkuAmountsInfoOfOrderSearchResults(OrderSearchArgs searchArgs, String erpSkuId, int start, int perLimit) throws Exception {
        searchArgs.setFetchCount(perLimit);
        searchArgs.setFromPath(start);

        SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);

        return getSkuAmountsInfo(searchResult.getLists(), erpSkuId);
    }

    /**
     * Returns null for an empty id list or blank SKU id. Otherwise it returns totals across the
     * loaded orders; null orders and orders with no items add nothing, and if nothing matches the
     * totals are zero.
     */
    private static JSONObject getSkuAmountsInfo(List<String> idList, String erpSkuId) throws Exception {
        if (idList == null || idList.size() == 0 || StringUtils.isBlank(erpSkuId)) {
            return null;
        }

        List<JSONObject> orderObjList = IsoneOrderEngine.orderService.getListDataByIds(idList, Boolean.FALSE);
        JSONObject jOneOrderResult = null;
        long totalAmount = 0, totalShippingAmount = 0, totalSignedAmount = 0;
        for (final JSONObject jOrder : orderObjList) {
            if (jOrder == null) continue;

            jOneOrderResult = getSkuAmountsInfo(OrderUtil.getItems(jOrder), erpSkuId);

            if (jOneOrderResult != null && jOneOrderResult.length() > 0) {
                totalAmount += jOneOrderResult.optLong("amount");
                totalShippingAmount += jOneOrderResult.optLong("shippingAmount");
                totalSignedAmount += jOneOrderResult.optLong("signedAmount");
            }
        }

        JSONObject jResult = new JSONObject();
        jResult.put("amount", totalAmount);
        jResult.put("shippingAmount", totalShippingAmount);
        jResult.put("signedAmount", totalSignedAmount);

        return jResult;
    }

    /**
     * Returns null when the order has no items. Otherwise all three totals are present, and they
     * are zero if no item's real SKU id exactly equals erpSkuId.
     */
    private static JSONObject getSkuAmountsInfo(JSONArray jOrderItemArray, String erpSkuId) throws Exception {
        if (jOrderItemArray == null || jOrderItemArray.length() == 0) {
            return null;
        }
        final int length = jOrderItemArray.length();
        JSONObject jOrderItem = null;
        String realSkuId = null;
        long amount = 0, shippingAmount = 0, signedAmount = 0;

        for (int i = 0; i < length; i++) {
            jOrderItem = jOrderItemArray.optJSONObject(i);
            if (jOrderItem == null) continue;
            realSkuId = OrderItemUtil.getRealSkuId(jOrderItem);
            if (realSkuId.equals(erpSkuId)) {
                amount += OrderItemUtil.getItemAmount(jOrderItem);
                shippingAmount += OrderItemUtil.getItemShippingAmount(jOrderItem);
                signedAmount += OrderItemUtil.getItemSignedAmount(jOrderItem);
            }
        }

        JSONObject jResult = new JSONObject();
        jResult.put("amount", amount);
        jResult.put("shippingAmount", shippingAmount);
        jResult.put("signedAmount", signedAmount);

        return jResult;
    }
}
