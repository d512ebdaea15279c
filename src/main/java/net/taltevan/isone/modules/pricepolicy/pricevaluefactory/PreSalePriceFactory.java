/*
 * Builds a pre-sale price result from the product's pre-sale rule. The rule gives deposit, balance
 * and total unit prices, all of which must pass Util.isNumb. Those unit prices, their totals for
 * the requested quantity and the booking counts are then written onto the rule object, which is
 * returned. For tiered rules (type "2"), the tier matching the booking count is marked with "cur"
 * = true. The first overload also loads the product and its price record by id and adds begin-time
 * fields. The second works from an already loaded product JSON.
 */
package net.taltevan.isone.modules.pricepolicy.pricevaluefactory;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.price.PreSalePriceUtil;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PreSalePriceFactory extends AbstractPriceValueFactory {

    public PreSalePriceFactory() {
    }

    /**
     * The guards run in order: missing product, blank priceId, missing price record, missing "sku"
     * in the context, then no pre-sale rule. Any of these returns null.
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

        JSONObject jRule = PreSalePriceUtil.getPreSaleRule(productId);
        if (jRule == null) return null;

        String deposit = PreSalePriceUtil.getDepositPrice(jRule);
        String balance = PreSalePriceUtil.getBalancePrice(jRule, productId);
        String totalPriceStr = PreSalePriceUtil.getTotalPrice(jRule, productId);
        // Deposit and balance are looked up with the product id as well as the rule. All three
        // strings must be numeric, otherwise the method returns null.
        if (!Util.isNumb(deposit) || !Util.isNumb(balance) || !Util.isNumb(totalPriceStr)) return null;

        // realBookAmount keeps the value from getBookAmount. bookAmount is replaced by the rule's
        // display amount unless getDisplayBookAmount returns -1, which marks "no display
        // override". For example, a real count of 12 with a display value of 500 stores 12 as
        // realBookAmount and 500 as bookAmount.
        long bookAmount = PreSalePriceUtil.getBookAmount(productId);
        long realBookAmount = bookAmount;
        long displayAmount = PreSalePriceUtil.getDisplayBookAmount(jRule);
        if (displayAmount != -1L) {
            bookAmount = displayAmount;
        }

        //处理分层递价中的当前分层
        String type = jRule.optString("type");
        // Only type "2" rules get a current tier. The tier is chosen from the possibly overridden
        // bookAmount, so a display override also moves the marked tier. If there is no scope array
        // or no matching tier, nothing is marked.
        if (StringUtils.equals(type, "2")) {
            JSONArray scope = PreSalePriceUtil.getScope(jRule);
            if (scope != null) {
                JSONObject jCurScope = PreSalePriceUtil.getCurrentScope(bookAmount, scope);
                if (jCurScope != null) {
                    // The flag is put on the tier object returned by getCurrentScope, before the
                    // rule fields below are added.
                    jCurScope.put("cur", true);
                }
            }
        }

        String beginTime = PreSalePriceUtil.getBeginTime(jRule);
        long beginLongTime = PreSalePriceUtil.getBeginLongTime(jRule);


        BigDecimal depositAmount = new BigDecimal(deposit); // 定金
        BigDecimal balanceAmount = new BigDecimal(balance); //尾款
        BigDecimal totalPriceAmount = new BigDecimal(totalPriceStr); //预售单价总额

        // Each total is the unit value times amount, rounded half up to two decimals. For example,
        // deposit 50, balance 150, total 200 and amount 2 give 100.00, 300.00 and 400.00.
        BigDecimal totalDepositPrice = depositAmount.multiply(new BigDecimal(amount)).setScale(2, 4); // 定金总额
        BigDecimal totalBalancePrice = balanceAmount.multiply(new BigDecimal(amount)).setScale(2, 4); // 尾款总额
        BigDecimal totalPrice = totalPriceAmount.multiply(new BigDecimal(amount)).setScale(2, 4); // 预售总额

        JSONObject moneyTypes = (JSONObject) context.get("moneyTypes");
        String moneyTypeId = (String) context.get("moneyTypeId");
        // The money type name is resolved from the context's moneyTypes by the "code" field for
        // the context's moneyTypeId.
        String moneyTypeName = PriceUtil.getMoneyTypeName(moneyTypes, moneyTypeId, "code");

        //预售价规则数据
        jRule.put("totalPrice", PriceUtil.multiply100(totalPriceAmount).longValue());
        jRule.put("formatTotalPrice", totalPriceAmount);
        jRule.put("unitPrice", PriceUtil.multiply100(totalPriceAmount).longValue());
        jRule.put("formatUnitPrice", totalPriceAmount);

        //定金
        jRule.put("depositPrice", PriceUtil.multiply100(depositAmount).longValue());
        jRule.put("formatDepositPrice", depositAmount);
        //尾款
        jRule.put("balancePrice", PriceUtil.multiply100(balanceAmount).longValue());
        jRule.put("formatBalancePrice", balanceAmount);
        //定金总价
        jRule.put("totalDepositPrice", PriceUtil.multiply100(totalDepositPrice).longValue());
        jRule.put("formatTotalDepositPrice", totalDepositPrice);
        //尾款总价
        jRule.put("totalBalancePrice", PriceUtil.multiply100(totalBalancePrice).longValue());
        jRule.put("formatTotalBalancePrice", totalBalancePrice);
        //预售总价
        jRule.put("totalPreSalePrice", PriceUtil.multiply100(totalPrice).longValue());
        jRule.put("formatTotalPreSalePrice", totalPrice);

        // Both booking counts are written, so consumers can see the real count alongside the
        // displayed one.
        jRule.put("realBookAmount", realBookAmount); // 真实预约量
        jRule.put("bookAmount", bookAmount);
        // Only this overload adds beginTime and beginLongTime, both read from the rule.
        jRule.put("beginTime", beginTime);
        jRule.put("beginLongTime", beginLongTime);
        jRule.put("priceType", "preSalePrice");
        jRule.put("moneyTypeName", moneyTypeName);
        jRule.put("moneyTypeId", moneyTypeId);
        jRule.put("entityName", "预售价");

        return jRule;
    }

    /**
     * This overload reads "objId" and "price" from the given product. It repeats the same checks,
     * tier marking and arithmetic, but writes no begin-time fields.
     */
    @Override
    public JSONObject getPriceValue(JSONObject jProduct, List<JSONObject> skus, String userId, String merchantId, int amount, Map context) throws Exception {
        String productId = jProduct.optString("objId");
        JSONObject jPrice = jProduct.optJSONObject("price");
        if (jPrice == null) return null;

        JSONObject sku = (JSONObject) context.get("sku"); //当前所属sku
        if (sku == null) return null;

        JSONObject jRule = PreSalePriceUtil.getPreSaleRule(productId);
        if (jRule == null) return null;

        String deposit = PreSalePriceUtil.getDepositPrice(jRule);
        String balance = PreSalePriceUtil.getBalancePrice(jRule, productId);
        String totalPriceStr = PreSalePriceUtil.getTotalPrice(jRule, productId);
        if (!Util.isNumb(deposit) || !Util.isNumb(balance) || !Util.isNumb(totalPriceStr)) return null;

        long bookAmount = PreSalePriceUtil.getBookAmount(productId);
        long realBookAmount = bookAmount;
        long displayAmount = PreSalePriceUtil.getDisplayBookAmount(jRule);
        // A display amount of -1 leaves bookAmount equal to realBookAmount, so the tier lookup
        // below then uses the real count.
        if (displayAmount != -1L) {
            bookAmount = displayAmount;
        }

        //处理分层递价中的当前分层
        String type = jRule.optString("type");
        if (StringUtils.equals(type, "2")) {
            JSONArray scope = PreSalePriceUtil.getScope(jRule);
            if (scope != null) {
                JSONObject jCurScope = PreSalePriceUtil.getCurrentScope(bookAmount, scope);
                if (jCurScope != null) {
                    jCurScope.put("cur", true);
                }
            }
        }

        BigDecimal depositAmount = new BigDecimal(deposit); // 定金
        BigDecimal balanceAmount = new BigDecimal(balance); //尾款
        BigDecimal totalPriceAmount = new BigDecimal(totalPriceStr); //预售单价总额

        BigDecimal totalDepositPrice = depositAmount.multiply(new BigDecimal(amount)).setScale(2, 4); // 定金总额
        BigDecimal totalBalancePrice = balanceAmount.multiply(new BigDecimal(amount)).setScale(2, 4); // 尾款总额
        // Nothing checks amount. A quantity of 0 gives three totals of 0.00, while the unit-level
        // keys are unaffected.
        BigDecimal totalPrice = totalPriceAmount.multiply(new BigDecimal(amount)).setScale(2, 4); // 预售总额

        JSONObject moneyTypes = (JSONObject) context.get("moneyTypes");
        String moneyTypeId = (String) context.get("moneyTypeId");
        String moneyTypeName = PriceUtil.getMoneyTypeName(moneyTypes, moneyTypeId, "code");

        //预售价规则数据
        jRule.put("totalPrice", PriceUtil.multiply100(totalPriceAmount).longValue());
        jRule.put("formatTotalPrice", totalPriceAmount);
        jRule.put("unitPrice", PriceUtil.multiply100(totalPriceAmount).longValue());
        jRule.put("formatUnitPrice", totalPriceAmount);

        //定金
        jRule.put("depositPrice", PriceUtil.multiply100(depositAmount).longValue());
        jRule.put("formatDepositPrice", depositAmount);
        //尾款
        jRule.put("balancePrice", PriceUtil.multiply100(balanceAmount).longValue());
        jRule.put("formatBalancePrice", balanceAmount);
        //定金总价
        jRule.put("totalDepositPrice", PriceUtil.multiply100(totalDepositPrice).longValue());
        jRule.put("formatTotalDepositPrice", totalDepositPrice);
        //尾款总价
        jRule.put("totalBalancePrice", PriceUtil.multiply100(totalBalancePrice).longValue());
        jRule.put("formatTotalBalancePrice", totalBalancePrice);
        //预售总价
        jRule.put("totalPreSalePrice", PriceUtil.multiply100(totalPrice).longValue());
        jRule.put("formatTotalPreSalePrice", totalPrice);

        // The returned rule carries realBookAmount, bookAmount, priceType "preSalePrice", the
        // money type fields and entityName.
        jRule.put("realBookAmount", realBookAmount); // 真实预约量
        jRule.put("bookAmount", bookAmount);
        jRule.put("priceType", "preSalePrice");
        jRule.put("moneyTypeName", moneyTypeName);
        jRule.put("moneyTypeId", moneyTypeId);
        jRule.put("entityName", "预售价");

        return jRule;
    }
}
