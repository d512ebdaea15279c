/*
 * Computes order commission from per-category percentages and keeps an order's commission data in
 * one JSONObject keyed by product id. getBrokerageProportion walks the category tree upward to the
 * first configured percentage, and getBrokerageInProduct turns it into a fraction for one product.
 * getBrokeragePrice reads each product's entry from the order object and writes the line amount
 * back into that entry. It then stores a raw total and a two-decimal display total on the same
 * object, so setProductBrokerage must have filled the entries first.
 */
package net.taltevan.isone.modules.brokerage;

import java.math.BigDecimal;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.tuckey.web.filters.urlrewrite.utils.StringUtils;

public class BrokerageUtil {

    /**
     * 统一处理佣金计算从从一处获得
     *
     * @param jProductItem
     * @return
     */
    public static JSONObject getBrokerageInProduct(JSONObject jProductItem) throws Exception {
        JSONObject result = new JSONObject();
        String categoryId = OrderItemUtil.getItemCategory(jProductItem);
        String brokerageProportion = getBrokerageProportion(categoryId);
        // A null or blank result from the lookup becomes "0". A stored percentage such as "12.5"
        // is divided by 100 and put as the fraction 0.125.
        if (StringUtils.isBlank(brokerageProportion)) {
            brokerageProportion = "0";
        }
        BigDecimal bdBrokerageProportion = new BigDecimal(brokerageProportion);
        bdBrokerageProportion = bdBrokerageProportion.divide(new BigDecimal("100"));
        result.put("categoryId", categoryId);
        result.put("brokerageProportion", bdBrokerageProportion.doubleValue());
        return result;
    }

    /**
     * 计算佣金值
     *
     * @param jProducts        商品列表
     * @param jOrderBrokerage 订单的佣金信息
     * @return
     */
    public static JSONObject getBrokeragePrice(JSONArray jProducts, JSONObject jOrderBrokerage) throws Exception {
        // Each product's entry is looked up by product id in jOrderBrokerage, so an entry must
        // exist for every product in jProducts. The line amount is written into that entry as a
        // string and also summed as a double.
        double totalBrokerage = 0d;
        for (int i = 0; i < jProducts.length(); i++) {
            JSONObject jProductItem = jProducts.optJSONObject(i);
            String productId = OrderItemUtil.getProductId(jProductItem);
            JSONObject jProductBrokerage = getProductBrokerage(jOrderBrokerage, productId);
            String brokerageProportion = jProductBrokerage.optString("brokerageProportion");

            JSONObject jPriceInfo = OrderItemUtil.getItemPriceInfo(jProductItem);
            Long totalPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderItemPriceKey.totalPrice);

            String brokeragePrice = caclBrokerage(brokerageProportion, totalPrice);
            totalBrokerage += Double.parseDouble(brokeragePrice);
            jProductBrokerage.put("brokeragePrice", brokeragePrice);
        }
        setTotalBrokerage(jOrderBrokerage, totalBrokerage);
        // The raw sum stays in the unit of the line totals (cents, per getTotalBrokerage). The
        // display value divides it by 100 and rounds half-even to two places, so a sum of 12345.0
        // gives "123.45".
        BigDecimal ftotalBrokerageBig = new BigDecimal(totalBrokerage);
        BigDecimal ftotalBrokerageBigResult = ftotalBrokerageBig.divide(new BigDecimal("100.00"));
        setFTotalBrokerage(jOrderBrokerage, ftotalBrokerageBigResult.setScale(2, BigDecimal.ROUND_HALF_EVEN).toString());

        return jOrderBrokerage;
    }

    /**
     * Treats the proportion as a percentage: "5" with totalPrice 2000 gives 2000 × 0.05 =
     * "100.00", rounded half-even to two places. A blank or non-numeric proportion makes
     * parseDouble throw NumberFormatException, which is printed and turned into "0.00".
     */
    private static String caclBrokerage(String brokerageProportion, Long totalPrice) {
        try {
            Double bp = Double.parseDouble(brokerageProportion);
            BigDecimal bpBig = new BigDecimal(bp);
            BigDecimal bpBigResult = bpBig.divide(new BigDecimal("100.00"));
            BigDecimal tpBig = new BigDecimal(totalPrice);
            BigDecimal result = tpBig.multiply(bpBigResult);
            return result.setScale(2, BigDecimal.ROUND_HALF_EVEN).toString();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return "0.00";
    }

    /**
     * 设置商品的佣金信息
     *
     * @param jOrderBrokerage
     * @param productId
     * @param jBrokerage
     * @return
     * @throws JSONException
     */
    public static JSONObject setProductBrokerage(JSONObject jOrderBrokerage, String productId, JSONObject jBrokerage) throws JSONException {
        // Stores jBrokerage under the product id, replacing any earlier entry, and returns the
        // same order object.
        Long totolBrokerage = jOrderBrokerage.optLong("totalBrokerage");
        return jOrderBrokerage.put(productId, jBrokerage);
    }

    /**
     * 获取商品的佣金信息
     *
     * @param jOrderBrokerage
     * @param productId
     * @return
     */
    public static JSONObject getProductBrokerage(JSONObject jOrderBrokerage, String productId) {
        return jOrderBrokerage.optJSONObject(productId);
    }

    /**
     * 获取某一分类下的佣金比列信息
     *
     * @param categoryId
     * @return xx.xx
     */
    public static String getBrokerageProportion(String categoryId) {
        // Reads "head_merchant_brokerage" from the category, and a blank value or "-1" means
        // inherit, so the lookup recurses on "parentId". It returns null when the category is not
        // found or any call throws, since the exception is only printed. getBrokerageInProduct
        // treats that null as zero.
        String result = null;
        try {
            JSONObject jColumn = IsoneBaseEngine.columnService.getColumn(categoryId);
            if (jColumn != null) {
                String brokerageProportion = jColumn.optString("head_merchant_brokerage");
                if (StringUtils.isBlank(brokerageProportion) || brokerageProportion.equals("-1")) {
                    String parentId = jColumn.optString("parentId");
                    result = getBrokerageProportion(parentId);
                } else {
                    result = brokerageProportion;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 订单总佣金(单位:分) 用此值计算,不要用100.00的值
     *
     * @param jOrderBrokerage
     * @return
     */
    public static Long getTotalBrokerage(JSONObject jOrderBrokerage) {
        // optLong gives 0 when the key is absent, and truncates the double that setTotalBrokerage
        // stores.
        return jOrderBrokerage.optLong("totalBrokerage");
    }

    /**
     * 设置订单总佣金(单位:分)
     *
     * @param jOrderBrokerage
     * @return
     */
    public static void setTotalBrokerage(JSONObject jOrderBrokerage, double totalBrokerage) throws JSONException {
        jOrderBrokerage.put("totalBrokerage", totalBrokerage);
    }

    /**
     * 订单美化版本总佣金
     *
     * @param jOrderBrokerage
     * @return
     */
    public static String getFTotalBrokerage(JSONObject jOrderBrokerage) {
        return jOrderBrokerage.optString("ftotalBrokerage");
    }

    /**
     * 设置订单美化总佣金
     *
     * @param jOrderBrokerage
     * @param ftotalBrokerage
     */
    public static void setFTotalBrokerage(JSONObject jOrderBrokerage, String ftotalBrokerage) throws JSONException {
        jOrderBrokerage.put("ftotalBrokerage", ftotalBrokerage);
    }

}
