/*
 * Matches one rule against one product by the condition's consumerType and records matched rules
 * in matchBusinessRule. A sale product is rejected first when special.saleProduct is "0". Type 0
 * compares a single consumeProductID with the product, type 1 excludes listed special products and
 * then checks consumeCategory, type 2 runs the special-product exclusion, and any other type
 * returns false.
 */
package net.taltevan.isone.modules.businessrule.rule.match;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.businessrule.rule.interfaceClass.IRuleMatch;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Note: 已经废弃，不用再维护
 */
@Deprecated
public class ProductRuleMatch implements IRuleMatch {
    String userId;
    String merchantId;
    String productId;
    JSONObject attrs;
    List<JSONObject> matchBusinessRule = new ArrayList<JSONObject>();

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    /**
     * attrs is passed on unchanged to isSaleProduct.
     */
    public ProductRuleMatch(String merchantId, String productId, JSONObject attrs) {
        this.merchantId = merchantId;
        this.productId = productId;
        this.attrs = attrs;
    }

    @Override
    public boolean match(JSONObject rule) throws Exception {
        boolean flag = false;
        // getJSONObject, getInt and getString throw JSONException when condition, consumerType,
        // special or saleProduct is missing, so all four are required.
        JSONObject condition = rule.getJSONObject("condition");
        int consumerType = condition.getInt("consumerType");
        JSONObject special = rule.getJSONObject("special");
        String saleProduct = special.getString("saleProduct");
        //判断是否是促销商品
        if ((RuleMatchUtil.isSaleProduct(productId, userId, merchantId, attrs)) && saleProduct.equalsIgnoreCase("0")) {
            return false;
        }
        switch (consumerType) {
            case 0://指定商品
                //从条件中取消费商品id
                String consumeProductID = condition.getString("consumeProductID");
                // Comparison ignores case, and only this one product id can match.
                if (consumeProductID.equalsIgnoreCase(productId)) {
                    matchBusinessRule.add(rule);
                    flag = true;
                }
                break;
            case 1://指定分类--商品
                //从条件中取商品特殊商品
                String strSpecialProduct = special.getString("specialProduct");
                JSONArray specialProduct = RuleMatchUtil.stringToJSONArray(strSpecialProduct);
                // Each specialProduct entry must be an object with an id; a case-insensitive id
                // match rules the product out before the category check.
                for (int i = 0; i < specialProduct.length(); i++) {
                    JSONObject temp = specialProduct.getJSONObject(i);
                    if (temp.getString("id").equalsIgnoreCase(productId)) {
                        return false;
                    }
                }
                //从条件中取消费分类
                String consumeCategory = condition.getString("consumeCategory");
                // Reads the product's full column list, from 0 to its size, and loads those
                // columns by id before the category test.
                ISortList slist = IsoneModulesEngine.productService.getMultiColumnList(productId);
                List<SortListObject> listColumn = slist.getRange(0, (int) slist.getSize());
                List<String> objIds = Util.getIds(listColumn);
                IsoneBaseEngine.columnService.getListDataByIds(objIds, false);
                // Unlike the present rules, the category test here takes the raw consumeCategory
                // string rather than a parsed array.
                if (RuleMatchUtil.isIncludeColumns(productId, consumeCategory)) {
                    matchBusinessRule.add(rule);
                    flag = true;
                }
                break;
            case 2://指定订单

                String strSpecialProductByOrder = special.getString("specialProduct");
                JSONArray specialProductByOrder = RuleMatchUtil.stringToJSONArray(strSpecialProductByOrder);
                // Same exclusion as type 1, using the same specialProduct field.
                for (int i = 0; i < specialProductByOrder.length(); i++) {
                    JSONObject temp = specialProductByOrder.getJSONObject(i);
                    if (temp.getString("id").equalsIgnoreCase(productId)) {
                        return false;
                    }
                }
                break;
        }
        // Stays false unless case 0 or case 1 added the rule.
        return flag;

    }

    @Override
    public List<JSONObject> getMatchBusinessRule() {
        return matchBusinessRule;
    }
}
