/*
 * Computes cross-border tax for orders from per-SKU tax-rate records and a configured tax-free
 * threshold. calculateOrderTaxPrice builds a small price object for each order item, and
 * getItemTotalTaxPrice multiplies the per-unit tax from getItemTaxPrice by the item quantity.
 * getItemTaxPrice loads the product to get its merchant, reads the rate record for that merchant
 * and base SKU, and passes both rates to calcTaxPrice. The summed order tax is held as a long in
 * hundredths and goes through getTaxPrice, which returns zero unless isNeedPayTax finds it above
 * the maxTaxPrice system argument. getMaxOrderPrice reads a second threshold the same way.
 */
package net.taltevan.isone.modules.order;

import java.math.BigDecimal;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.SkuRatioUtil;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CrossBorderUtil {

    /**
     * Returns -1 when the maxTaxPrice argument under head_merchant/col_sysargument is blank or not
     * numeric, and callers read -1 as "no threshold"; otherwise the value is scaled with
     * PriceUtil.multiply100 before isNeedPayTax compares it with order tax held in hundredths.
     */
    public static long getMaxTaxPrice() throws Exception {
        String sValue = SysArgumentUtil.getSysArgumentStringValue("head_merchant", "col_sysargument", "maxTaxPrice");
        if (StringUtils.isBlank(sValue)) {
            return -1;
        }
        if (!Util.isNumb(sValue)) {
            return -1;
        }
        return PriceUtil.multiply100(sValue);
    }

    /**
     * Same lookup and -1 rule as getMaxTaxPrice, applied to the maxOrderPrice argument.
     */
    public static long getMaxOrderPrice() throws Exception {
        String sValue = SysArgumentUtil.getSysArgumentStringValue("head_merchant", "col_sysargument", "maxOrderPrice");
        if (StringUtils.isBlank(sValue)) {
            return -1;
        }
        if (!Util.isNumb(sValue)) {
            return -1;
        }
        return PriceUtil.multiply100(sValue);
    }

    /**
     * Zeroes the tax when it does not exceed the threshold: with a threshold of 5000, a total of
     * 5000 gives 0 and a total of 5001 gives 5001.
     */
    public static long getTaxPrice(final long totalTaxPrice) throws Exception {
        return isNeedPayTax(totalTaxPrice) ? totalTaxPrice : 0;
    }

    /**
     * The BigDecimal overload returns its argument unchanged and makes no threshold check.
     */
    public static BigDecimal getTaxPrice(final BigDecimal totalTaxPrice) throws Exception {
        return totalTaxPrice;
    }

    public static boolean isNeedPayTax(long totalTaxPrice) throws Exception {
        long maxTaxPrice = CrossBorderUtil.getMaxTaxPrice();
        // With no usable threshold configured, tax is payable for any total.
        if (maxTaxPrice == -1) {
            return true;
        }
        // The comparison is strictly greater, so a total equal to the threshold is not taxed.
        return totalTaxPrice > maxTaxPrice;
    }

    public static long calculateOrderTaxPrice(final JSONObject jOrder) throws Exception {
        // A null or empty order carries no tax.
        if (jOrder == null || jOrder.length() == 0) {
            return 0;
        }
        long totalTaxPrice = 0;
        JSONArray jItems = OrderUtil.getItems(jOrder);
        for (int i = 0; i < jItems.length(); i++) {
            JSONObject jItem = jItems.optJSONObject(i);
            final JSONObject jItemPriceInfo = OrderItemUtil.getItemPriceInfo(jItem);
            final JSONObject jItemPriceObj = new JSONObject();
            jItemPriceObj.put("productId", OrderItemUtil.getProductId(jItem));
            jItemPriceObj.put("skuId", OrderItemUtil.getSkuId(jItem));
            jItemPriceObj.put("realSkuId", OrderItemUtil.getRealSkuId(jItem));
            jItemPriceObj.put("amount", OrderItemUtil.getItemAmount(jItem));
            // fUnitPrice carries the unit-price value from getPriceFormatValue, and calcTaxPrice
            // later parses it with new BigDecimal.
            jItemPriceObj.put("fUnitPrice",
                OrderPriceUtil.getPriceFormatValue(jItemPriceInfo, OrderItemPriceKey.unitPrice));

            final BigDecimal itemTaxPrice = getItemTotalTaxPrice(jItemPriceObj);
            // Each item's tax is shifted to hundredths before it is summed, and longValue drops
            // any fraction left after the shift; for example, 8.34 × 2 = 16.68 becomes 1668.
            totalTaxPrice += itemTaxPrice.multiply(new BigDecimal(100)).longValue();
        }
        // The threshold applies to the whole order's tax total, not to each item separately.
        return getTaxPrice(totalTaxPrice);
    }

    /**
     * Returns the per-unit tax for one item object holding productId, skuId, realSkuId and
     * fUnitPrice; a blank id, an unknown product or a missing rate record yields zero.
     */
    public static BigDecimal getItemTaxPrice(final JSONObject jItem) throws Exception {
        if (jItem == null || jItem.length() == 0) {
            return BigDecimal.ZERO;
        }
        // 根据merchantId 和skuId，查询skuHsCode中的税率
        String productId = jItem.optString("productId");
        String skuId = jItem.optString("skuId");
        if (StringUtils.isBlank(productId) || StringUtils.isBlank(skuId)) {
            return BigDecimal.ZERO;
        }

        final JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
        if (jProduct == null || jProduct.length() == 0) {
            return BigDecimal.ZERO;
        }
        String merchantId = jProduct.optString("merchantId");
        String realSkuId = jItem.optString("realSkuId");
        String unitPrice = jItem.optString("fUnitPrice");
        BigDecimal taxPrice = BigDecimal.ZERO;
        // The rate record is keyed on the product's merchantId together with the base real SKU id
        // that is resolved from skuId and realSkuId.
        realSkuId = SkuRatioUtil.getBaseRealSkuId(skuId, realSkuId);
        String taxRateObj = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(
            "skuHsCode_" + merchantId + "_" + realSkuId);
        // A stored literal "null" string is treated like a missing record, so the item's tax is
        // zero.
        if (StringUtils.isNotBlank(taxRateObj) && !StringUtils.equals(taxRateObj, "null")) {
            JSONObject jRateObj = new JSONObject(taxRateObj);
            String salesTaxRate = getSalesTaxRate(jRateObj);
            String vatTaxRate = getVtTaxRate(jRateObj);
            // A non-numeric rate falls back to 0, so a record holding only one of the two rates
            // still produces tax from the other.
            if (!Util.isNumb(salesTaxRate)) {
                salesTaxRate = "0";
            }
            if (!Util.isNumb(vatTaxRate)) {
                vatTaxRate = "0";
            }
            taxPrice = calcTaxPrice(unitPrice, new BigDecimal(salesTaxRate), new BigDecimal(vatTaxRate));
        }
        return taxPrice;
    }

    public static BigDecimal calcTaxPrice(String unitPrice, BigDecimal saleTaxRate, BigDecimal vatTaxRate)
        throws Exception {

        // A blank or non-numeric unit price gives zero tax; both rates are percentages.
        if (StringUtils.isBlank(unitPrice) || !Util.isNumb(unitPrice)) {
            return BigDecimal.ZERO;
        }
        // 税额 = 售价 - 售价*(100-消费税率)/(100+增值税率*0.7-消费税率*0.3)，保留两位小数(四舍五入)
        BigDecimal tempTaxRate1 = new BigDecimal(100).subtract(saleTaxRate);
        // Each weighted term is rounded to two places before the division. Example: price 100,
        // sales rate 0 and VAT rate 13 give a denominator of 100 + 9.10 - 0.00 = 109.10, then 100
        // × 100 / 109.10 = 91.66, so the tax returned is 100 - 91.66 = 8.34.
        BigDecimal tempTaxRate2 =new BigDecimal(100).add(vatTaxRate.multiply(new BigDecimal(0.7)).setScale(2,BigDecimal.ROUND_HALF_UP)).subtract(new BigDecimal(0.3).multiply(saleTaxRate).setScale(2,BigDecimal.ROUND_HALF_UP));
        BigDecimal taxPrice = new BigDecimal(unitPrice).multiply(tempTaxRate1).divide(tempTaxRate2, 2,
            BigDecimal.ROUND_HALF_UP);

        // The result is the tax portion (price minus the pre-tax base), not the base itself.
        return new BigDecimal(unitPrice).subtract(taxPrice);
    }

    // 消费税 = 售价*消费税率/(100-消费税率)
    // 增值税 = (售价+消费税)*增值税率/100
    // 税额 = (消费税+增值税)*0.7，保留两位小数
    private static BigDecimal calcTaxPrice2(String unitPrice, BigDecimal saleTaxRate, BigDecimal vatTaxRate)
        throws Exception {

        if (StringUtils.isBlank(unitPrice) || !Util.isNumb(unitPrice)) {
            return BigDecimal.ZERO;
        }
        BigDecimal ONE_HUNDRED = new BigDecimal(100);
        BigDecimal unitPriceAmount = new BigDecimal(unitPrice);
        BigDecimal tempTaxRate1 = ONE_HUNDRED.subtract(saleTaxRate);
        // Intermediate taxes keep four decimal places and only the final sum is rounded to two. A
        // sales rate of 100 makes the divisor zero, and the division then throws
        // ArithmeticException. Example: price 100, sales rate 0 and VAT rate 13 give 0, then
        // 13.0000, then 13 × 0.7 = 9.10.
        final BigDecimal salesTaxPrice = unitPriceAmount.multiply(saleTaxRate).divide(tempTaxRate1, 4, BigDecimal.ROUND_HALF_UP);
        final BigDecimal vatTaxPrice = unitPriceAmount.add(salesTaxPrice).multiply(vatTaxRate).divide(ONE_HUNDRED, 4, BigDecimal.ROUND_HALF_UP);
        final BigDecimal totalTaxPrice = salesTaxPrice.add(vatTaxPrice).multiply(new BigDecimal(0.7)).setScale(2,BigDecimal.ROUND_HALF_UP);
        return totalTaxPrice;
    }

    public static BigDecimal getItemTotalTaxPrice(final JSONObject jItem) throws Exception {
        final BigDecimal taxPrice = getItemTaxPrice(jItem);
        // A missing amount reads as 0 through optInt, which gives a zero total.
        final int amount = jItem.optInt("amount");
        return taxPrice.multiply(new BigDecimal(amount));

    }

    /**
     * Returns null for a null or empty record and "" when the key is absent; getItemTaxPrice
     * replaces any value that Util.isNumb rejects with "0".
     */
    private static String getSalesTaxRate(JSONObject jRateObj) throws Exception {
        if (jRateObj == null || jRateObj.length() == 0) {
            return null;
        }
        return jRateObj.optString("salesTaxRate");
    }


    /**
     * Works like getSalesTaxRate but reads the vtTaxRate key, which getItemTaxPrice uses as the
     * VAT rate.
     */
    private static String getVtTaxRate(JSONObject jRateObj) throws Exception {
        if (jRateObj == null || jRateObj.length() == 0) {
            return null;
        }
        return jRateObj.optString("vtTaxRate");
    }

}
