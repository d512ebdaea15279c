/*
 * Tests business rules against one shopping cart and collects the rules that pass. The cart,
 * merchant and user are fixed when the object is built. Each match call reads the cart's items map
 * and the rule's condition and special objects, then branches on condition.consumerType. Type 0
 * checks one named product's quantity and price, type 1 checks the price of items in a category,
 * and type 2 checks the price of the whole order. Prices come from RuleMatchUtil, and accepted
 * rules are appended to matchBusinessRule, which grows across calls until the caller reads it
 * through getMatchBusinessRule.
 */
package net.taltevan.isone.modules.businessrule.rule.match;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.businessrule.rule.interfaceClass.IRuleMatch;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

@Deprecated
public class CartRuleMatch implements IRuleMatch {

    /**
     * Stored and exposed by the accessors only; match reads the merchant id from the cart instead.
     */
    String merchantId;
    JSONObject cart;
    /**
     * Shared by every match call on this instance. A rule is appended each time it passes, with no
     * duplicate check, so matching the same passing rule twice lists it twice.
     */
    List<JSONObject> matchBusinessRule = new ArrayList<JSONObject>();
    String userId;// 用户编号

    public CartRuleMatch(String merchantId, String userId, JSONObject cart) {
        this.merchantId = merchantId;
        this.cart = cart;
        // A null user id is stored as an empty string so the price lookups in match are not handed
        // null by default.
        if (userId == null) {
            this.userId = "";
        } else {
            this.userId = userId;
        }
    }

    /**
     * Dispatches on condition.consumerType. Any value other than 0, 1 or 2 skips every branch and
     * returns false without recording the rule.
     */
    public boolean match(JSONObject rule) throws Exception {
        boolean flag = false;
        JSONObject strCartItems = cart.getJSONObject("items");
        // The items object is copied into a TreeMap so the cart items are visited in the sorted
        // order of their keys.
        TreeMap treeMapCartItems = new TreeMap(strCartItems.getObjectMap());
        cart.getString("cartType");
        // This local merchant id, taken from the cart, shadows the field and is what the price
        // lookups below use.
        String merchantId = cart.getString("merchantId");

        JSONObject condition = rule.getJSONObject("condition");
        int consumerType = condition.getInt("consumerType");
        JSONObject special = rule.getJSONObject("special");

        switch (consumerType) {
            // Type 0: the rule targets a single product id, compared ignoring case, and cart items
            // with any other product id are passed over.
            case 0:
                Collection itemList = treeMapCartItems.values();// 购物车中的商品列表
                String consumeProductID = condition.getString("consumeProductID");
                for (Iterator iterator = itemList.iterator(); iterator.hasNext(); ) {
                    JSONObject cartItem = (JSONObject) iterator.next();
                    TreeMap treeMap = new TreeMap(cartItem.getObjectMap());
                    JSONObject atts = (JSONObject) treeMap.get("attrs");
                    String productId = (String) treeMap.get("productId");
                    if (!consumeProductID.equalsIgnoreCase(productId)) {// 不相等则跳过当前循环
                        continue;
                    } else {
                        // The amount entry must be stored as an Integer, otherwise this cast
                        // throws ClassCastException.
                        int amount = (Integer) treeMap.get("amount");
                        // Prices this item's quantity and attributes for the current user and the
                        // cart's merchant; its totalPrice is then compared as an int.
                        JSONObject priceObject = RuleMatchUtil.getPriceJSONObject(productId, this.userId, merchantId, amount, atts);
                        int totalPrice = priceObject.getInt("totalPrice");
                        String consumeMinNumberStr = condition.getString("consumeMinNumber");
                        String consumeMaxNumberStr = condition.getString("consumeMaxNumber");
                        String consumeNumberStr = condition.getString("consumeNumber");
                        String consumeAmountBeginStr = condition.getString("consumeAmountBegin");
                        String consumeAmountEndStr = condition.getString("consumeAmountEnd");
                        // Each bound is optional and a blank string skips it. A set bound that
                        // fails moves on to the next cart item, so an item counts only if it
                        // clears every set bound. Example: min "2", max "5" and amount 3 pass both
                        // checks, while amount 6 fails the max and the next item is tried.
                        if (StringUtils.isNotBlank(consumeMinNumberStr)) {
                            int temp = Integer.parseInt(consumeMinNumberStr);
                            if (amount < temp) {
                                continue;
                            } else {
                                flag = true;
                            }
                        }
                        if (StringUtils.isNotBlank(consumeMaxNumberStr)) {
                            int temp = Integer.parseInt(consumeMaxNumberStr);
                            if (amount > temp) {
                                continue;
                            } else {
                                flag = true;
                            }
                        }
                        // consumeNumber is a second lower bound on the quantity and is checked the
                        // same way as consumeMinNumber.
                        if (StringUtils.isNotBlank(consumeNumberStr)) {
                            int temp = Integer.parseInt(consumeNumberStr);
                            if (amount < temp) {
                                continue;
                            } else {
                                flag = true;
                            }
                        }
                        // The amount range is compared against the priced total without any
                        // scaling, so the bounds must be in the same unit as totalPrice.
                        if (StringUtils.isNotBlank(consumeAmountBeginStr)) {
                            int temp = Integer.parseInt(consumeAmountBeginStr);
                            if (totalPrice < temp) {
                                continue;
                            } else {
                                flag = true;
                            }
                        }
                        if (StringUtils.isNotBlank(consumeAmountEndStr)) {
                            int temp = Integer.parseInt(consumeAmountEndStr);
                            if (totalPrice > temp) {
                                continue;
                            } else {
                                flag = true;
                            }
                        }
                        if (flag) {
                            matchBusinessRule.add(rule);
                        }
                        // Returns at the first product-matching item that clears all set bounds.
                        // With every bound blank the flag is still false here, so the rule is not
                        // recorded and false is returned.
                        return flag;
                    }
                }
                break;
            case 1:
                // Type 1: collects cart items whose product lies in consumeCategory, then checks
                // their combined price.
                Collection productItemList = new Vector();
                String saleProduct = special.getString("saleProduct");
                Collection itemJsonList = treeMapCartItems.values();// 购物车中的商品列表
                for (Iterator iterator = itemJsonList.iterator(); iterator.hasNext(); ) {
                    JSONObject cartItem = (JSONObject) iterator.next();
                    TreeMap treeMap = new TreeMap(cartItem.getObjectMap());
                    JSONObject atts = (JSONObject) treeMap.get("attrs");
                    String productId = (String) treeMap.get("productId");
                    String strSpecialProduct = special.getString("specialProduct");
                    JSONArray specialProduct = RuleMatchUtil.stringToJSONArray(strSpecialProduct);
                    for (int i = 0; i < specialProduct.length(); i++) {
                        JSONObject temp = specialProduct.getJSONObject(i);
                        String id = temp.getString("id");
                        if (id.equalsIgnoreCase(productId)) {
                            break;
                        } else {
                            continue;
                        }
                    }
                    // When special.saleProduct is "0", items that RuleMatchUtil reports as on sale
                    // are left out of the category total.
                    if (RuleMatchUtil.isSaleProduct(productId, this.userId, merchantId, atts)) {
                        if (saleProduct.equalsIgnoreCase("0")) {// 不允许参与特价品
                            continue;
                        }
                    }
                    String consumeCategory = condition.getString("consumeCategory");

                    ISortList slist = IsoneModulesEngine.productService.getMultiColumnList(productId);
                    List<SortListObject> listColumn = slist.getRange(0, (int) slist.getSize());
                    List<String> objIds = Util.getIds(listColumn);
                    IsoneBaseEngine.columnService.getListDataByIds(objIds, false);
                    // The first item found inside the category is added and the loop stops, so at
                    // most one item enters the total.
                    if (RuleMatchUtil.isIncludeColumns(productId, consumeCategory)) {
                        productItemList.add(cartItem);
                        break;
                    } else {
                        continue;
                    }
                }
                JSONObject totalPrice;
                // Totals the collected items for this user; when no item was collected, the
                // collection passed is empty.
                totalPrice = RuleMatchUtil.getTotalPriceJSONObject(productItemList, this.userId);
                long totalProductPrice = totalPrice.getLong("totalProductPrice");

                String consumeCategoryAmountBeginStr = condition.getString("consumeCategoryAmountBegin");
                String consumeCategoryAmountEndStr = condition.getString("consumeCategoryAmountEnd");
                // An out-of-range total returns false at once without recording the rule, and if
                // both bounds are blank the flag stays false and nothing is recorded. Example:
                // begin "1000", end "5000" and a total of 3000 pass, and the rule is added.
                if (StringUtils.isNotBlank(consumeCategoryAmountBeginStr)) {
                    long temp = Long.parseLong(consumeCategoryAmountBeginStr);
                    if (totalProductPrice < temp) {
                        return false;
                    } else {
                        flag = true;
                    }
                }
                if (StringUtils.isNotBlank(consumeCategoryAmountEndStr)) {
                    long temp = Long.parseLong(consumeCategoryAmountEndStr);
                    if (totalProductPrice > temp) {
                        return false;
                    } else {
                        flag = true;
                    }
                }
                if (flag) {
                    matchBusinessRule.add(rule);
                }
                break;
            case 2:
                // Type 2: every cart item counts toward an order total, except sale items when
                // special.saleProduct is "0".
                Collection orderItemList = new Vector();
                String o_saleProduct = special.getString("saleProduct");
                Collection orderJsonList = treeMapCartItems.values();// 购物车中的商品列表
                for (Iterator iterator = orderJsonList.iterator(); iterator.hasNext(); ) {
                    JSONObject cartItem = (JSONObject) iterator.next();
                    TreeMap treeMap = new TreeMap(cartItem.getObjectMap());
                    JSONObject atts = (JSONObject) treeMap.get("attrs");
                    String productId = (String) treeMap.get("productId");
                    String strSpecialProduct = special.getString("specialProduct");
                    JSONArray specialProduct = RuleMatchUtil.stringToJSONArray(strSpecialProduct);
                    for (int i = 0; i < specialProduct.length(); i++) {
                        JSONObject temp = specialProduct.getJSONObject(i);
                        String id = temp.getString("id");
                        if (id.equalsIgnoreCase(productId)) {
                            break;
                        } else {
                            continue;
                        }
                    }
                    if (RuleMatchUtil.isSaleProduct(productId, this.userId, merchantId, atts)) {
                        if (o_saleProduct.equalsIgnoreCase("0")) {// 不允许参与特价品
                            continue;
                        }
                    }
                    orderItemList.add(cartItem);
                }
                // Applies the same range test as type 1, using the consumeOrderAmountBegin and
                // consumeOrderAmountEnd bounds on the whole-order total.
                JSONObject orderTotalPrice = RuleMatchUtil.getTotalPriceJSONObject(orderItemList, this.userId);
                long orderTotalProductPrice = orderTotalPrice.getLong("totalProductPrice");
                String consumeOrderAmountBeginStr = condition.getString("consumeOrderAmountBegin");
                String consumeOrderAmountEndStr = condition.getString("consumeOrderAmountEnd");
                if (StringUtils.isNotBlank(consumeOrderAmountBeginStr)) {
                    long temp = Long.parseLong(consumeOrderAmountBeginStr);
                    if (orderTotalProductPrice < temp) {
                        return false;
                    } else {
                        flag = true;
                    }
                }
                if (StringUtils.isNotBlank(consumeOrderAmountEndStr)) {
                    long temp = Long.parseLong(consumeOrderAmountEndStr);
                    if (orderTotalProductPrice > temp) {
                        return false;
                    } else {
                        flag = true;
                    }
                }
                if (flag) {
                    matchBusinessRule.add(rule);
                }
                break;
        }
        // Reached by types 1 and 2 after their range checks, by type 0 when no item returned
        // early, and by any other consumerType with false.
        return flag;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public JSONObject getCart() {
        return cart;
    }

    public void setCart(JSONObject cart) {
        this.cart = cart;
    }

    /**
     * Returns the live list rather than a copy, so callers see, and can change, the rules this
     * instance has recorded.
     */
    public List<JSONObject> getMatchBusinessRule() {
        return matchBusinessRule;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

}
