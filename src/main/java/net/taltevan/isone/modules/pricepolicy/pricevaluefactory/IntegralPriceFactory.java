/*
 * Builds an integral price for one product from the product's integral use rule. Integral and cash
 * unit prices are read from the rule, and both must pass Util.isNumb. The unit prices and quantity
 * totals are then written back onto that same rule object, which is returned. The first overload
 * loads the product and its price record by id through the IsoneModulesEngine services. The second
 * takes a product JSON that already carries "objId" and "price". Both return null as soon as a
 * lookup or check fails, so callers must treat null as having no integral price.
 */
package net.taltevan.isone.modules.pricepolicy.pricevaluefactory;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.price.IntegralPriceUtil;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class IntegralPriceFactory extends AbstractPriceValueFactory {

    public IntegralPriceFactory() {
    }

    /**
     * The guards run in order and each returns null instead of throwing: missing product, blank
     * priceId, missing price record, no "sku" in the context, then no integral rule for the
     * product id. The price record and SKU are only tested for presence here.
     */
    @Override
    public JSONObject getPriceValue(String productId, String userId, String merchantId, int amount, Map context) throws Exception {

        JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
        if (jProduct == null) return null;

        String priceId = jProduct.optString("priceId");
        if (StringUtils.isBlank(priceId)) return null;

        JSONObject jPrice = IsoneModulesEngine.priceService.getPrice(priceId);
        if (jPrice == null) return null;

        JSONObject sku = (JSONObject) context.get("sku");
        if (sku == null) return null;

        JSONObject integralRule = IntegralPriceUtil.getIntegralUseRule(productId);
        if (integralRule == null) return null;
        String jifen = IntegralPriceUtil.getIntegralPrice(integralRule);
        String money = IntegralPriceUtil.getCashPrice(integralRule);
        String freight = IntegralPriceUtil.getFreight(integralRule);
        // Only the integral and cash prices are checked with Util.isNumb. A blank freight is
        // replaced with "0", so a rule without freight still yields zero freight in the result.
        if (!Util.isNumb(jifen) || !Util.isNumb(money)) return null;
        if (StringUtils.isBlank(freight)) freight = "0";

        BigDecimal integralAmount = new BigDecimal(jifen);
        BigDecimal cashAmount = new BigDecimal(money);
        BigDecimal freightAmount = new BigDecimal(freight);
        // Each total is the unit value times amount, set to two decimals with rounding mode 4,
        // which is BigDecimal.ROUND_HALF_UP. For example, jifen "100", money "9.9" and amount 3
        // give 300.00 and 29.70. A money value of "0.333" times 3 is 0.999, which rounds to 1.00.
        BigDecimal totalIntegralPrice = integralAmount.multiply(new BigDecimal(amount)).setScale(2, 4);
        BigDecimal totalCashPrice = cashAmount.multiply(new BigDecimal(amount)).setScale(2, 4);
        JSONObject moneyTypes = (JSONObject) context.get("moneyTypes");
        String moneyTypeId = (String) context.get("moneyTypeId");
        // moneyTypes and moneyTypeId come from the caller's context, and the name is resolved
        // against the "code" field. Only this overload writes moneyTypeName, moneyTypeId and
        // entityName onto the result.
        String moneyTypeName = PriceUtil.getMoneyTypeName(moneyTypes, moneyTypeId, "code");
        // Each amount is stored under two keys. The "format" key holds the BigDecimal itself. The
        // plain key holds the multiply100 form cut to a long by longValue(), which drops any
        // fraction still left after that step.
        integralRule.put("totalPrice", PriceUtil.multiply100(totalCashPrice).longValue());
        integralRule.put("formatTotalPrice", totalCashPrice);
        integralRule.put("unitPrice", PriceUtil.multiply100(cashAmount).longValue());
        integralRule.put("formatUnitPrice", cashAmount);
        integralRule.put("integralPrice", PriceUtil.multiply100(integralAmount).longValue());
        integralRule.put("totalIntegralPrice", PriceUtil.multiply100(totalIntegralPrice).longValue());
        integralRule.put("formatIntegralPrice", integralAmount);
        integralRule.put("formatTotalIntegralPrice", totalIntegralPrice);

        //1.2 快递费
        integralRule.put("formatFreight", freightAmount);
        integralRule.put("freight", PriceUtil.multiply100(freightAmount).longValue());
        // priceType is set to "integralPrice" in both overloads, so results from either path carry
        // the same tag.
        integralRule.put("priceType", "integralPrice");
        integralRule.put("moneyTypeName", moneyTypeName);
        integralRule.put("moneyTypeId", moneyTypeId);
        integralRule.put("entityName", "积分价");

        return integralRule;
    }

    /**
     * The product id comes from "objId" and the price from the product's "price" field, so no
     * service calls are made. Apart from that, this overload follows the same checks and
     * arithmetic as the one above.
     */
    @Override
    public JSONObject getPriceValue(JSONObject jProduct, List<JSONObject> skus, String userId, String merchantId, int amount, Map context) throws Exception {
        String productId = jProduct.optString("objId");
        JSONObject jPrice = jProduct.optJSONObject("price");
        if (jPrice == null) return null;

        JSONObject sku = (JSONObject) context.get("sku"); //当前所属sku
        if (sku == null) return null;

        JSONObject integralRule = IntegralPriceUtil.getIntegralUseRule(productId);
        if (integralRule == null) return null;
        String jifen = IntegralPriceUtil.getIntegralPrice(integralRule);
        String money = IntegralPriceUtil.getCashPrice(integralRule);
        String freight = IntegralPriceUtil.getFreight(integralRule);
        if (!Util.isNumb(jifen) || !Util.isNumb(money)) return null;
        if (StringUtils.isBlank(freight)) freight = "0";

        BigDecimal integralAmount = new BigDecimal(jifen);
        BigDecimal cashAmount = new BigDecimal(money);
        BigDecimal freightAmount = new BigDecimal(freight);
        BigDecimal totalIntegralPrice = integralAmount.multiply(new BigDecimal(amount)).setScale(2, 4);
        // Nothing checks amount. A quantity of 0 gives totals of 0.00, and a negative quantity
        // gives negative totals.
        BigDecimal totalCashPrice = cashAmount.multiply(new BigDecimal(amount)).setScale(2, 4);
        //1.1 格式化 总额,单价
        integralRule.put("formatTotalPrice", totalCashPrice);
        integralRule.put("totalPrice", PriceUtil.multiply100(totalCashPrice).longValue());
        integralRule.put("formatUnitPrice", cashAmount);
        integralRule.put("unitPrice", PriceUtil.multiply100(cashAmount).longValue());
        // integralPrice and totalIntegralPrice hold the multiply100 long form, as in the other
        // overload.
        integralRule.put("integralPrice", PriceUtil.multiply100(integralAmount).longValue());
        integralRule.put("totalIntegralPrice", PriceUtil.multiply100(totalIntegralPrice).longValue());

        //1.2 快递费
        integralRule.put("formatFreight", freightAmount);
        integralRule.put("freight", PriceUtil.multiply100(freightAmount).longValue());
        integralRule.put("priceType", "integralPrice");

        return integralRule;
    }
}
