/*
 * Finds which of a merchant's delivery rules apply to a buyer's region, order type and products,
 * prices each rule with its fee script, and reduces the result to the cheapest rule per delivery
 * way. Rules are JSON objects from deliveryService.listDeliveryRulesAndTemplateRules, and region
 * checks compare their region ids with the path returned by getAllParents. Most finders run the
 * same steps: collect enabled matching rules, optionally narrow them by region precision and
 * product categories, write totalPrice from getDeliveryPrice onto each rule, then call
 * filterDeliveryRule. Fee scripts are compiled once per distinct feeEquation text and shared
 * through scriptCache.
 */
package net.taltevan.isone.modules.delivery;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.SimpleScriptContext;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyItem;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyOrderOrCart;
import net.taltevan.isone.modules.delivery.bean.BSFShoppingCart;
import net.taltevan.isone.modules.deliveryPoint.DeliveryPointUtil;
import net.taltevan.isone.modules.groupon.GroupOnUtil;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.product.ProductUtil;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every method is static and works on org.json objects; the only shared state is scriptCache, and
 * results such as totalPrice are written back into the rule objects passed around.
 */
public class DeliveryUtil {

    /**
     * 脚本缓存
     */
    public static Map scriptCache = Collections.synchronizedMap(new LinkedHashMap() {
        // Evicts the eldest entry once the map grows past 5000 compiled scripts; since the
        // LinkedHashMap keeps insertion order, the entry removed is the first one inserted, not
        // the least recently read. The synchronizedMap wrapper serializes single get and put calls
        // across threads.
        protected boolean removeEldestEntry(Map.Entry eldest) {
            if (size() > 5000) {
                return true;
            }
            return false;
        }
    });

    /**
     * 获取所有父类目
     *
     * @param regionId
     * @return
     * @throws Exception
     */
    public static List<JSONObject> getAllParents(String regionId) throws Exception {
        // Returns the region path of regionId from the col_region column tree. Callers treat a
        // higher list index as a region closer to the buyer: getProductValidDeliveryRule and
        // isMoreMatchRegion both prefer the later match.
        return IsoneBaseEngine.columnService.getColumnPath(regionId, "col_region");
    }

    /**
     * 判断区域是否匹配，则是=
     *
     * @param regionParents
     * @param ruleRegionId
     * @return
     */
    private static boolean isMatchRegion(List<JSONObject> regionParents, String ruleRegionId) {
        // Plain id membership test used for rules that carry a single regionId, e.g. path ids [P,
        // C, D] with ruleRegionId C gives true. ruleRegionId must not be null; callers pass
        // optString, which never returns null.
        boolean isMatch = false;
        for (JSONObject region : regionParents) {
            if (ruleRegionId.equals(region.optString("id"))) {
                isMatch = true;
                break;
            }
        }
        return isMatch;
    }

    /**
     * 看下区域匹配情况
     *
     * @param regionParents
     * @param includedRegions
     * @param excludedRegions
     * @return
     */
    private static boolean isMatchRegion(List<JSONObject> regionParents, JSONArray includedRegions, JSONArray excludedRegions) {

        // A rule without includedRegions never matches through this overload; callers that also
        // accept regionId rules combine it with the single-id overload.
        if (includedRegions == null || includedRegions.length() == 0) {
            return false;
        }
        List<String> regionIds = new ArrayList();

        // Blank ids on the path are not collected, so they take part in neither the include test
        // nor the exclude test.
        for (JSONObject jRegion : regionParents) {
            String id = jRegion.optString("id");

            if (StringUtils.isNotBlank(id)) {
                regionIds.add(id);
            }
        }

        boolean isIncluded = false;
        if (includedRegions.length() > 0) {
            for (int i = 0; i < includedRegions.length(); i++) {
                // Each entry of includedRegions is itself an array, and only its first object is
                // compared: [[{id: C}, {id: D}]] matches a path containing C but is never checked
                // against D.
                JSONArray jRegions = includedRegions.optJSONArray(i);
                if (jRegions == null) {
                    continue;
                }
                JSONObject jRegion = jRegions.optJSONObject(0);
                if (jRegion == null) {
                    continue;
                }
                if (regionIds.contains(jRegion.optString("id"))) {
                    isIncluded = true;
                    break;
                }
            }
        }
        if (!isIncluded) {
            return false;
        }

        boolean isExcluded = false;
        // Exclusion wins over inclusion. Example: included [[P]] and excluded [[D]] give false for
        // path [P, C, D] and true for path [P, C]. A missing excludedRegions excludes nothing.
        if (excludedRegions != null && excludedRegions.length() > 0) {
            for (int i = 0; i < excludedRegions.length(); i++) {
                JSONArray jRegions = excludedRegions.optJSONArray(i);
                if (jRegions == null) {
                    continue;
                }
                JSONObject jRegion = jRegions.optJSONObject(0);
                if (jRegion == null) {
                    continue;
                }
                if (regionIds.contains(jRegion.optString("id"))) {
                    isExcluded = true;
                    break;
                }
            }
        }

        if (isExcluded) {
            return false;
        }

        return true;
    }

    /**
     * 是否匹配订单类型
     *
     * @param orderTypes
     * @param orderType
     * @return
     */
    private static boolean isMatchOrderType(JSONArray orderTypes, String orderType) {
        boolean isMatch = false;
        // A rule with no orderTypes array never matches here; each finder decides separately
        // whether such rules are skipped or allowed.
        if (orderTypes == null) {
            return isMatch;
        }

        JSONObject jOrderType = null;
        int length = orderTypes.length();
        for (int i = 0; i < length; i++) {
            jOrderType = orderTypes.optJSONObject(i);
            if (jOrderType == null) {
                continue;
            }
            String typeName = jOrderType.optString("name");
            // The comparison ignores case and skips entries with a blank name; a null orderType
            // never matches.
            if (StringUtils.isNotBlank(typeName) && StringUtils.equalsIgnoreCase(typeName, orderType)) {
                isMatch = true;
                break;
            }
        }

        return isMatch;
    }

    /**
     * 去掉相同配送方式的运费规则，选择运费最低的配送规则
     *
     * @param ruleLists
     * @return
     */
    private static List<JSONObject> filterDeliveryRule(List<JSONObject> ruleLists) throws Exception {
        // Null input gives null, which loadDeliveryPointInfo passes on unchanged.
        if (ruleLists == null) {
            return null;
        }
        Map<String, JSONObject> hashMap = new ConcurrentHashMapExt<String, JSONObject>();
        for (JSONObject deliveryRule : ruleLists) {
            String deliveryWayId = deliveryRule.optString("deliveryWayId");
            long deliveryPrice = deliveryRule.optLong("totalPrice");
            // Rules priced below zero are dropped; getDeliveryPrice can return -1, so a fee script
            // that yields -1 removes its rule here.
            if (deliveryPrice < 0) {
                continue;
            }
            String key = deliveryWayId;
            // Keeps the cheapest rule per deliveryWayId, and on an equal price the rule seen first
            // stays. Example: way X at 800, then X at 500, then way Y at 600 leaves X at 500 and Y
            // at 600.
            if (hashMap.containsKey(key)) {
                JSONObject rule = hashMap.get(key);
                long rulePrice = rule.optLong("totalPrice");
                if (deliveryPrice == rulePrice) {
                    continue;
                } else if (deliveryPrice < rulePrice) {
                    hashMap.remove(key);
                    hashMap.put(key, deliveryRule);
                } else {
                    continue;
                }
            } else {
                hashMap.put(key, deliveryRule);
            }
        }
        List<JSONObject> ruleResult = new Vector();

        for (Iterator it = hashMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            JSONObject jRule = (JSONObject) entry.getValue();

            ruleResult.add(jRule);
        }

        // Map iteration order is not relied on: the kept rules are sorted by pos ascending, a
        // missing pos counting as 0, and Collections.sort is stable, so rules with equal pos stay
        // in map order.
        Collections.sort(ruleResult, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                int p1 = o1.optInt("pos");
                int p2 = o2.optInt("pos");
                return p1 - p2;
            }
        });

        return ruleResult;
    }

    /**
     * 计算单价运费 (用于只根据某一产品，搜索配送规则，不含配送点)
     *
     * @param merchantId
     * @param regionId
     * @param cxt
     * @return
     * @throws Exception
     */
    public static List<JSONObject> getAllValidDeliveryRule(String merchantId, String regionId, JSONObject cxt) throws Exception {
        // Finder without order-type or product filtering: enabled, region-matched rules are priced
        // and reduced by filterDeliveryRule. Only includedRegions and excludedRegions are
        // consulted, so a rule that carries just a regionId is not matched here.
        List<JSONObject> result = new Vector<JSONObject>();
        List<JSONObject> regionParents = getAllParents(regionId);
        List<JSONObject> lists = IsoneModulesEngine.deliveryService.listDeliveryRulesAndTemplateRules(merchantId);
        List<JSONObject> validRules = new Vector<JSONObject>();

        String enableState = null;
        JSONArray includedRegions = null;
        JSONArray excludedRegions = null;
        String wayId = null;
        for (JSONObject deliveryRule : lists) {
            enableState = deliveryRule.optString("enableState");
            includedRegions = deliveryRule.optJSONArray("includedRegions");
            excludedRegions = deliveryRule.optJSONArray("excludedRegions");
            wayId = deliveryRule.optString("deliveryWayId");
            // enableState must be exactly "1"; any other value, or a missing one, disables the
            // rule.
            if (enableState.equals("1") && isMatchRegion(regionParents, includedRegions, excludedRegions)) {
                if (StringUtils.isNotBlank(wayId)) {
                    JSONObject jDeliveryWay = IsoneModulesEngine.deliveryService.getDeliveryWay(wayId);
                    if (null != jDeliveryWay) {
                        // isSupportDP from the delivery way is written onto the rule object
                        // itself, so the caller sees it in the returned list; a blank wayId or a
                        // way that cannot be loaded leaves the field unset.
                        deliveryRule.put("isSupportDP", jDeliveryWay.optInt("isSupportDP"));
                    }
                }
                validRules.add(deliveryRule);
            }
        }
        long totalPrice = 0;
        for (JSONObject deliveryRule : validRules) {
            // The same cxt totals are used for every rule, so prices differ only through each
            // rule's feeEquation.
            totalPrice = getDeliveryPrice(deliveryRule, cxt);
            deliveryRule.put("totalPrice", totalPrice);
            result.add(deliveryRule);
        }

        return filterDeliveryRule(result);
    }

    /**
     * 计算单价运费 (用于只根据某一产品，搜索配送规则，不含配送点)
     *
     * @param merchantId
     * @param regionId
     * @param cxt
     * @return
     * @throws Exception
     */
    public static List<JSONObject> getAllValidDeliveryRuleByOrderType(String merchantId, String regionId, String orderType, JSONObject cxt) throws Exception {
        // Steps run in this order: order-type and region filtering, then filterByMoreMatchRegion
        // per delivery way, then pricing, then filterDeliveryRule, so rules removed by the region
        // step are never priced.
        List<JSONObject> regionParents = getAllParents(regionId);
        List<JSONObject> lists = IsoneModulesEngine.deliveryService.listDeliveryRulesAndTemplateRules(merchantId);
        List<JSONObject> validRules = new Vector<JSONObject>();

        String enableState = null;
        JSONArray includedRegions = null;
        JSONArray excludedRegions = null;
        String ruleRegionId = null;
        String wayId = null;
        JSONArray orderTypes = null;
        for (JSONObject deliveryRule : lists) {
            enableState = deliveryRule.optString("enableState");
            includedRegions = deliveryRule.optJSONArray("includedRegions");
            excludedRegions = deliveryRule.optJSONArray("excludedRegions");
            ruleRegionId = deliveryRule.optString("regionId");
            wayId = deliveryRule.optString("deliveryWayId"); //配送方式

            orderTypes = deliveryRule.optJSONArray("orderTypes");

            // Unlike getProductValidDeliveryRule, a rule without orderTypes is skipped here, so
            // only rules that name this order type qualify.
            if (orderTypes == null || (!isMatchOrderType(orderTypes, orderType))) {
                continue;
            }

            // A rule qualifies through its includedRegions with exclusions or, failing that,
            // through its single regionId lying on the path; excludedRegions do not block the
            // regionId route.
            if (enableState.equals("1") && (isMatchRegion(regionParents, includedRegions, excludedRegions) || isMatchRegion(regionParents, ruleRegionId))) {
                if (StringUtils.isNotBlank(wayId)) {
                    JSONObject jDeliveryWay = IsoneModulesEngine.deliveryService.getDeliveryWay(wayId);
                    if (null != jDeliveryWay) {
                        deliveryRule.put("isSupportDP", jDeliveryWay.optInt("isSupportDP"));
                        // deliveryWayDescription is copied as well, which getAllValidDeliveryRule
                        // does not do.
                        deliveryRule.put("deliveryWayDescription", jDeliveryWay.optString("description"));
                    }
                }
                validRules.add(deliveryRule);
            }
        }

        //过滤规则,过滤相同配送方式，拿更靠近用户的的配送规则
        validRules = filterByMoreMatchRegion(regionParents, validRules);

        //计算群组价格 [直接取最便宜的运费价格]
        List<JSONObject> result = new ArrayList();
        long totalPrice = 0;
        for (JSONObject deliveryRule : validRules) {
            totalPrice = getDeliveryPrice(deliveryRule, cxt);
            deliveryRule.put("totalPrice", totalPrice);
            result.add(deliveryRule);
        }

        return filterDeliveryRule(result);
    }

    /**
     * 计算单价运费 (用于只根据某一或多件产品，搜索配送规则，计算运费，不含配送点)
     * 通用接口
     *
     * @param merchantId
     * @param regionId
     * @return
     * @throws Exception
     */
    public static List<JSONObject> getAllValidDeliveryRuleByProductsAndOrderTypeV3(String merchantId, String regionId, String orderType, List<String> productIds, long totalWeight, long totalVolume, long totalPrice) throws Exception {
        // The totals are stored as BigDecimal; getDeliveryPrice reads them back with optLong
        // before binding them for the fee script.
        JSONObject cxt = new JSONObject();
        cxt.put("totalProductPrice", new BigDecimal(totalPrice));
        cxt.put("totalWeight", new BigDecimal(totalWeight));
        cxt.put("totalVolume", new BigDecimal(totalVolume));

        List<JSONObject> regionParents = getAllParents(regionId);
        List<JSONObject> lists = IsoneModulesEngine.deliveryService.listDeliveryRulesAndTemplateRules(merchantId);
        List<JSONObject> validRules = new Vector<JSONObject>();

        String enableState = null;
        JSONArray includedRegions = null;
        JSONArray excludedRegions = null;
        String ruleRegionId = null;
        String wayId = null;
        JSONArray orderTypes = null;
        for (JSONObject deliveryRule : lists) {
            enableState = deliveryRule.optString("enableState");
            includedRegions = deliveryRule.optJSONArray("includedRegions");
            excludedRegions = deliveryRule.optJSONArray("excludedRegions");
            ruleRegionId = deliveryRule.optString("regionId");
            wayId = deliveryRule.optString("deliveryWayId"); //配送方式

            orderTypes = deliveryRule.optJSONArray("orderTypes");

            if (orderTypes == null || (!isMatchOrderType(orderTypes, orderType))) {
                continue;
            }

            if (enableState.equals("1") && (isMatchRegion(regionParents, includedRegions, excludedRegions) || isMatchRegion(regionParents, ruleRegionId))) {
                if (StringUtils.isNotBlank(wayId)) {
                    JSONObject jDeliveryWay = IsoneModulesEngine.deliveryService.getDeliveryWay(wayId);
                    if (null != jDeliveryWay) {
                        deliveryRule.put("isSupportDP", jDeliveryWay.optInt("isSupportDP"));
                        deliveryRule.put("deliveryWayDescription", jDeliveryWay.optString("description"));

                    }
                }
                validRules.add(deliveryRule);
            }

        }
        //过滤规则,过滤相同配送方式，拿更靠近用户的的配送规则
        validRules = filterByMoreMatchRegion(regionParents, validRules);
        //过滤适合所购产品的配送规则
        validRules = filterAvailableRuleByProducts(productIds, validRules);

        //计算群组价格 [直接取最便宜的运费价格]
        List<JSONObject> result = new ArrayList();
        long deliveryPrice = 0;
        // Category filtering has already run, so only rules that every listed product can use are
        // priced here.
        for (JSONObject deliveryRule : validRules) {
            deliveryPrice = getDeliveryPrice(deliveryRule, cxt);
            deliveryRule.put("totalPrice", deliveryPrice);
            result.add(deliveryRule);
        }

        return filterDeliveryRule(result);
    }


    /**
     * 计算单价运费 (用于只根据某一产品，搜索配送规则，不含配送点)
     *
     * @param merchantId
     * @param regionId
     * @param cxt
     * @return
     * @throws Exception
     */
    public static List<JSONObject> getAllValidDeliveryRuleByOrderType(String merchantId, String regionId, BuyOrderOrCart oc, JSONObject cxt) throws Exception {
        // Cart-driven variant: the enum name of the cart's order type is matched against
        // orderTypes, and the categories of its items decide which rules remain.
        List<JSONObject> regionParents = getAllParents(regionId);
        List<JSONObject> lists = IsoneModulesEngine.deliveryService.listDeliveryRulesAndTemplateRules(merchantId);
        List<JSONObject> validRules = new Vector<JSONObject>();

        String enableState = null;
        JSONArray includedRegions = null;
        JSONArray excludedRegions = null;
        String ruleRegionId = null;
        String wayId = null;
        JSONArray orderTypes = null;
        for (JSONObject deliveryRule : lists) {
            enableState = deliveryRule.optString("enableState");
            includedRegions = deliveryRule.optJSONArray("includedRegions");
            excludedRegions = deliveryRule.optJSONArray("excludedRegions");
            ruleRegionId = deliveryRule.optString("regionId");
            wayId = deliveryRule.optString("deliveryWayId"); //配送方式

            orderTypes = deliveryRule.optJSONArray("orderTypes");

            // name() yields the enum constant name, which isMatchOrderType compares ignoring case.
            if (orderTypes == null || (!isMatchOrderType(orderTypes, oc.getOrderType().name()))) {
                continue;
            }

            if (enableState.equals("1") && (isMatchRegion(regionParents, includedRegions, excludedRegions) || isMatchRegion(regionParents, ruleRegionId))) {
                if (StringUtils.isNotBlank(wayId)) {
                    JSONObject jDeliveryWay = IsoneModulesEngine.deliveryService.getDeliveryWay(wayId);
                    if (null != jDeliveryWay) {
                        deliveryRule.put("isSupportDP", jDeliveryWay.optInt("isSupportDP"));
                        deliveryRule.put("deliveryWayDescription", jDeliveryWay.optString("description"));

                    }
                }

                validRules.add(deliveryRule);
            }
        }

        //过滤规则,过滤相同配送方式，拿更靠近用户的的配送规则
        validRules = filterByMoreMatchRegion(regionParents, validRules);
        //过滤适合所购产品的配送规则
        validRules = filterAvailableRuleByItemCategories(oc, validRules);

        //计算群组价格 [直接取最便宜的运费价格]
        List<JSONObject> result = new ArrayList();
        long totalPrice = 0;
        // Prices come from the caller's cxt, not from oc; the cart only affects which rules
        // survive.
        for (JSONObject deliveryRule : validRules) {
            totalPrice = getDeliveryPrice(deliveryRule, cxt);
            deliveryRule.put("totalPrice", totalPrice);
            result.add(deliveryRule);
        }

        return filterDeliveryRule(result);
    }


    /**
     * 过滤适用这些产品的配送方案
     * 排除所购产品在规则中，全部商品，分类，不适用的配送方式
     *
     * @param deliveryRules
     * @return
     * @throws Exception
     */
    private static List<JSONObject> filterAvailableRuleByProducts(List<String> productIds, List<JSONObject> deliveryRules) throws Exception {

        // Column ids are looked up once per product id before the rule loop, so each rule check
        // reuses them; a repeated product id is fetched again but maps to a single entry.
        HashMap<String, List<String>> cacheColumnIds = new HashMap<String, List<String>>();
        for (String productId : productIds) {
            String columnIds = ProductUtil.getStringColumnIds(productId);
            cacheColumnIds.put(productId, ProductUtil.stringToList(columnIds, ","));
        }

        List<JSONObject> finalAvailableRuleResults = new ArrayList();
        // A rule survives only if every product passes: each product's columns must satisfy one
        // includedCategories group and must hit no excludedCategories id. An empty productIds list
        // keeps every rule.
        for (JSONObject rule : deliveryRules) {
            boolean isGoodRule = true;

            //配送规则的专享分类是否包含该产品列表的任何一个产品分类
            for (String id_item : productIds) {
                List<String> columnIds = cacheColumnIds.get(id_item);
                boolean isIncluded = checkForIncludedCategories(columnIds, rule);
                if (!isIncluded) {
                    isGoodRule = false;
                    break;
                }

                //配送规则的排除分类是否不包含该产品列表的任何一个产品分类
                boolean isExcluded = checkForExcludedCategories(columnIds, rule);
                if (isExcluded) {
                    isGoodRule = false;
                    break;
                }
            }

            if (isGoodRule) {
                finalAvailableRuleResults.add(rule);
            }
        }

        return finalAvailableRuleResults;
    }

    /**
     * 过滤适用这些产品的配送方案
     * 排除所购产品在规则中，全部商品，分类，不适用的配送方式
     *
     * @param deliveryRules
     * @return
     * @throws Exception
     */
    private static List<JSONObject> filterAvailableRuleByItemCategories(BuyOrderOrCart oc, List<JSONObject> deliveryRules) throws Exception {
        // Same test as filterAvailableRuleByProducts, but the category ids come from each BuyItem
        // instead of a product lookup.
        List<JSONObject> finalAvailableRuleResults = new ArrayList();
        HashMap<String, List<String>> cacheColumnIds = new HashMap<String, List<String>>();
        for (BuyItem item : oc.getBuyItems()) {
            // Keyed by product id, so two items with the same product id share the columnIds of
            // the last item put.
            cacheColumnIds.put(item.getProductId(), ProductUtil.stringToList(item.getColumnIds(), ","));
        }

        for (JSONObject rule : deliveryRules) {
            boolean isGoodRule = true;

            //配送规则的专享分类是否包含该产品列表的任何一个产品分类
            for (BuyItem item : oc.getBuyItems()) {
                // Combination products, free group products and unchecked items are ignored; if
                // every item is ignored, each rule is kept.
                if (item.isCombiProduct() || item.isFreeGroupProduct() || (!item.isChecked())) {
                    continue;
                }

                List<String> columnIds = cacheColumnIds.get(item.getProductId());
                boolean isIncluded = checkForIncludedCategories(columnIds, rule);
                if (!isIncluded) {
                    isGoodRule = false;
                    break;
                }

                //配送规则的排除分类是否不包含该产品列表的任何一个产品分类
                boolean isExcluded = checkForExcludedCategories(columnIds, rule);
                if (isExcluded) {
                    isGoodRule = false;
                    break;
                }
            }

            if (isGoodRule) {
                finalAvailableRuleResults.add(rule);
            }
        }

        return finalAvailableRuleResults;
    }


    /**
     * 过滤适合的规则，
     * 把匹配相同配送方式，拿区域更精确的配送规则筛选出来
     *
     * @param validRules
     * @return
     */
    private static List<JSONObject> filterByMoreMatchRegion(List<JSONObject> regionParents, List<JSONObject> validRules) {
        // Result keeps the input order, except where a more precise rule takes over the slot of
        // the first rule with the same delivery way.
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (JSONObject deliveryRule : validRules) {
            String wayId = deliveryRule.optString("deliveryWayId");//配送方式
            JSONArray ruleIncludedRegions = getIncludedRegions(deliveryRule);//运费模板所包含区域
            // A rule with no includedRegions array is ranked by its single regionId instead, so
            // rules admitted only through the regionId match are kept.
            if (ruleIncludedRegions == null) {
                continue;
            }

            String filterWayId = null;
            JSONObject validRule = null;
            JSONArray filterRuleIncludedRegions = null;
            boolean isContinue = false;
            // Each rule is compared only with the first kept rule of the same deliveryWayId, and
            // the loop stops there. It replaces that entry when its included regions sit later on
            // the region path, and otherwise it is dropped. Rules without includedRegions are
            // compared through their regionId.
            for (int i = 0; i < result.size(); i++) {
                validRule = result.get(i);
                filterRuleIncludedRegions = getIncludedRegions(validRule);
                filterWayId = validRule.optString("deliveryWayId");
                if (! wayId.equals(filterWayId)) {
                    continue;
                }
                if (isMoreMatchRegion(regionParents, ruleIncludedRegions, filterRuleIncludedRegions)) {
                    // The replacement is made in place, so the list order is kept and the replaced
                    // rule leaves the result.
                    result.set(i, deliveryRule);
                    isContinue = true;
                }
                // The break also runs when the new rule is not more precise; isContinue then stays
                // false and the rule is appended below, beside the entry it lost to. Example: path
                // [P, C, D], way W: R1 on P, then R2 on C replaces R1, then R3 on P is appended,
                // giving [R2, R3].
                break;
            }

            if (isContinue) {
                continue;
            }
            result.add(deliveryRule);
        }

        return result;
    }

    /**
     * 规则所包含区域，没有 includedRegions 时使用其 regionId
     *
     * @param rule
     * @return
     */
    private static JSONArray getIncludedRegions(JSONObject rule) {
        // Gives isMoreMatchRegion one shape to read: a rule without includedRegions becomes [[{id:
        // regionId}]], the nested array whose first object the region matchers inspect.
        JSONArray regions = rule.optJSONArray("includedRegions");
        if (regions == null) {
            regions = new JSONArray().put(new JSONArray().put(new JSONObject(Collections.singletonMap("id", rule.optString("regionId")))));
        }
        return regions;
    }

    /**
     * 判断 ruleIncludedRegions,filterRuleIncludedRegions 谁更精确，
     * 即两者匹配到的区域谁处于regionParents中的更后面，如果是ruleIncludedRegions更后，则返回true，否则返回false
     *
     * @param regionParents
     * @param ruleIncludedRegions
     * @param filterRuleIncludedRegions
     * @return
     */
    private static boolean isMoreMatchRegion(List<JSONObject> regionParents, JSONArray ruleIncludedRegions, JSONArray filterRuleIncludedRegions) {
        // Each index stays 0 when none of that rule's regions lies on the path, so such a rule
        // ties with one matching only the first path element and never counts as more precise.
        int index = 0;
        int filterRegionIndex = 0;
        int currRegionIndex = 0;

        String ruleRegionId = null;
        for (JSONObject region : regionParents) {
            for (int i = 0; i < ruleIncludedRegions.length(); i++) {
                JSONArray jRuleRegions = ruleIncludedRegions.optJSONArray(i);
                if (jRuleRegions == null) {
                    continue;
                }
                JSONObject jRuleRegion = jRuleRegions.optJSONObject(0);
                if (jRuleRegion == null) {
                    continue;
                }
                ruleRegionId = jRuleRegion.optString("id");
                if (ruleRegionId.equals(region.optString("id"))) {
                    // Later path positions overwrite earlier ones, so the index kept is the
                    // deepest path region that any entry of the rule matches; only the first
                    // object of each entry is read, as in isMatchRegion.
                    currRegionIndex = index;
                }
            }

            for (int i = 0; i < filterRuleIncludedRegions.length(); i++) {
                JSONArray jRuleRegions = filterRuleIncludedRegions.optJSONArray(i);
                if (jRuleRegions == null) {
                    continue;
                }
                JSONObject jRuleRegion = jRuleRegions.optJSONObject(0);
                if (jRuleRegion == null) {
                    continue;
                }
                ruleRegionId = jRuleRegion.optString("id");
                if (ruleRegionId.equals(region.optString("id"))) {
                    filterRegionIndex = index;
                }
            }

            index++;
        }

        // Strictly greater is required: equal depth returns false, so the existing entry keeps its
        // slot.
        if (currRegionIndex > filterRegionIndex) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * 计算单价运费 By 指定运送规则
     *
     * @param regionId
     * @param deliveryRules
     * @return
     * @throws Exception
     */
    public static List<JSONObject> checkAndValidDeliveryRules(String regionId, List<JSONObject> deliveryRules, JSONObject cxt) throws Exception {
        // Same filtering as getAllValidDeliveryRule, but over rules passed in by the caller
        // instead of the merchant's stored rules; those objects receive isSupportDP,
        // deliveryWayDescription and totalPrice.
        List<JSONObject> result = new Vector<JSONObject>();
        List<JSONObject> regionParents = getAllParents(regionId);
        List<JSONObject> validRules = new Vector<JSONObject>();
        String enableState = null;
        JSONArray includedRegions = null;
        JSONArray excludedRegions = null;
        String wayId = null;
        for (JSONObject deliveryRule : deliveryRules) {
            enableState = deliveryRule.optString("enableState");
            includedRegions = deliveryRule.optJSONArray("includedRegions");
            excludedRegions = deliveryRule.optJSONArray("excludedRegions");
            wayId = deliveryRule.optString("deliveryWayId");
            // Only includedRegions and excludedRegions decide the region match; a rule's single
            // regionId is not consulted here.
            if (enableState.equals("1") && isMatchRegion(regionParents, includedRegions, excludedRegions)) {
                if (StringUtils.isNotBlank(wayId)) {
                    JSONObject jDeliveryWay = IsoneModulesEngine.deliveryService.getDeliveryWay(wayId);
                    if (null != jDeliveryWay) {
                        deliveryRule.put("isSupportDP", jDeliveryWay.optInt("isSupportDP"));
                        deliveryRule.put("deliveryWayDescription", jDeliveryWay.optString("description"));
                    }
                }
                validRules.add(deliveryRule);
            }
        }
        long totalPrice = 0;
        for (JSONObject deliveryRule : validRules) {
            totalPrice = getDeliveryPrice(deliveryRule, cxt);
            deliveryRule.put("totalPrice", totalPrice);
            result.add(deliveryRule);
        }

        return filterDeliveryRule(result);
    }


    /**
     * 计算单价运费 (适用于通用商品)
     *
     * @param merchantId
     * @param regionId
     * @param cxt
     * @return
     * @throws Exception
     */
    public static List<JSONObject> getCommonProductValidDeliveryRule(String merchantId, String regionId, JSONObject cxt) throws Exception {
        // Like getAllValidDeliveryRule but without the delivery-way lookup, and delivery points
        // are attached to the reduced list afterwards.
        List<JSONObject> result = new Vector<JSONObject>();
        List<JSONObject> regionParents = getAllParents(regionId);
        List<JSONObject> lists = IsoneModulesEngine.deliveryService.listDeliveryRulesAndTemplateRules(merchantId);
        List<JSONObject> validRules = new Vector<JSONObject>();
        // 收集符合条件的产品运费规则
        String enableState = null;
        JSONArray includedRegions = null;
        JSONArray excludedRegions = null;
        for (JSONObject deliveryRule : lists) {
            enableState = deliveryRule.optString("enableState");
            includedRegions = deliveryRule.optJSONArray("includedRegions");
            excludedRegions = deliveryRule.optJSONArray("excludedRegions");
            if (enableState.equals("1") && isMatchRegion(regionParents, includedRegions, excludedRegions)) {
                validRules.add(deliveryRule);
            }
        }
        // 计算运费
        long totalPrice = 0;
        for (JSONObject deliveryRule : validRules) {
            totalPrice = getDeliveryPrice(deliveryRule, cxt);
            deliveryRule.put("totalPrice", totalPrice);
            result.add(deliveryRule);
        }
        // 获取配送点信息
        return loadDeliveryPointInfo(filterDeliveryRule(result));
    }

    /**
     * 计算单价运费 (适用于普通商品)
     *
     * @param merchantId
     * @param regionId
     * @param cxt
     * @return
     * @throws Exception
     */
    public static List<JSONObject> getProductValidDeliveryRule(String merchantId, String regionId, String orderType, JSONObject cxt) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        List<JSONObject> regionParents = getAllParents(regionId);
        // 把区域路径上的区域收集起来，并记录其在路径中的位置
        Map<String, Integer> regionId2Index = new HashMap<String, Integer>();
        // Records each path region's position; if an id occurred twice, the later position would
        // win. The map lets each rule's regionId be ranked by a lookup.
        int index = 0;
        for (JSONObject regionObj : regionParents) {
            regionId2Index.put(regionObj.optString("id"), index++);
        }
        // 获取所有产品运费规则
        List<JSONObject> lists = IsoneModulesEngine.deliveryService.listDeliveryRulesAndTemplateRules(merchantId);
        // 收集符合条件的产品运费规则
        Map<String, List<JSONObject>> wayId2RuleList = new HashMap<String, List<JSONObject>>();
        String enableState = null;
        String ruleRegionId = null;
        String wayId = null;
        JSONArray orderTypes = null;
        for (JSONObject deliveryRule : lists) {
            enableState = deliveryRule.optString("enableState");
            ruleRegionId = deliveryRule.optString("regionId");
            wayId = deliveryRule.optString("deliveryWayId");
            orderTypes = deliveryRule.optJSONArray("orderTypes");
            // Rules without orderTypes apply to every order type here, unlike the ByOrderType
            // finders, which skip them.
            if (orderTypes != null && (!isMatchOrderType(orderTypes, orderType))) {
                continue;
            }
            // 保存模板信息
            if (StringUtils.isNotBlank(deliveryRule.optString("deliveryTemplateId"))) {
                // useMerchantId is read by loadDeliveryPointInfo to choose the merchant whose
                // delivery points a template rule uses.
                deliveryRule.put("useMerchantId", merchantId);
            }
            // 选择配送规则
            if (enableState.equals("1") && regionId2Index.containsKey(ruleRegionId)) {
                // 根据运费方式分组，并且从有效的运费规则中挑选最合适(区域)的
                List<JSONObject> validRuleList = wayId2RuleList.get(wayId);
                // Only a rule whose own regionId is on the path is considered; includedRegions are
                // ignored in this finder. Per way, the list holds all rules at the deepest path
                // position seen so far.
                if (validRuleList == null) {
                    validRuleList = new ArrayList<JSONObject>();
                    validRuleList.add(deliveryRule);
                } else {
                    // All rules in a way's list share one path position, so comparing with the
                    // first is enough; its regionId was checked to be on the path, so unboxing the
                    // lookup cannot meet null.
                    JSONObject jValidRule = validRuleList.get(0);
                    String filterRuleRegionId = jValidRule.optString("regionId");
                    int filterRegionIndex = regionId2Index.get(filterRuleRegionId);
                    int currRegionIndex = regionId2Index.get(ruleRegionId);
                    // Example: path [P, C, D]; way W rules on C, then D, then D, then P: C is
                    // kept, the first D replaces it, the second D is appended, and P at index 0 is
                    // ignored, leaving both D rules.
                    if (currRegionIndex > filterRegionIndex) {
                        validRuleList = null;
                        validRuleList = new ArrayList<JSONObject>();
                        validRuleList.add(deliveryRule);
                    } else if (currRegionIndex == filterRegionIndex) {
                        validRuleList.add(deliveryRule);
                    }
                }
                // put runs on every branch, including when the rule was ignored, which just stores
                // the same list again.
                wayId2RuleList.put(wayId, validRuleList);
            }
        }

        List<JSONObject> validRules = new Vector<JSONObject>();
        for (Collection coll : wayId2RuleList.values()) {
            if (coll == null) {
                continue;
            }
            validRules.addAll(coll);
        }

        // 计算运费
        long totalPrice = 0;
        // Rules of one way at the same depth are all priced; filterDeliveryRule then keeps the
        // cheapest of them.
        for (JSONObject deliveryRule : validRules) {
            totalPrice = getDeliveryPrice(deliveryRule, cxt);
            deliveryRule.put("totalPrice", totalPrice);
            result.add(deliveryRule);
        }
        // 获取配送点信息
        return loadDeliveryPointInfo(filterDeliveryRule(result));
    }

    /***
     * 团购可用的配送规则(不包含配送点)
     * @param jGroupon
     * @param merchantId
     * @param regionId
     * @param cxt
     * @return
     * @throws Exception
     */
    public static List<JSONObject> getGrouponValidDeliveryRule(JSONObject jGroupon, String merchantId, String regionId, JSONObject cxt) throws Exception {
        // Only rules flagged for group buying pass, and a groupon whose ruleType is 1 narrows them
        // further through GroupOnUtil.
        List<JSONObject> result = new Vector<JSONObject>();
        List<JSONObject> regionParents = getAllParents(regionId);
        List<JSONObject> lists = IsoneModulesEngine.deliveryService.listDeliveryRulesAndTemplateRules(merchantId);
        List<JSONObject> validRules = new Vector<JSONObject>();

        String enableState = null;
        JSONArray includedRegions = null;
        JSONArray excludedRegions = null;
        String isGroupon = null;
        for (JSONObject deliveryRule : lists) {
            enableState = deliveryRule.optString("enableState");
            includedRegions = deliveryRule.optJSONArray("includedRegions");
            excludedRegions = deliveryRule.optJSONArray("excludedRegions");

            isGroupon = deliveryRule.optString("isGroupon");
            // Any isGroupon value other than blank or N counts as enabled for group buying.
            if (StringUtils.isBlank(isGroupon) || isGroupon.equals("N")) {
                continue;
            }

            if (enableState.equals("1") && isMatchRegion(regionParents, includedRegions, excludedRegions)) {
                validRules.add(deliveryRule);
            }
        }

        String ruleType = jGroupon.optString("ruleType");
        // Other ruleType values keep every region-matched groupon rule.
        if (StringUtils.isNotBlank(ruleType) && ruleType.equals("1")) {
            validRules = GroupOnUtil.filterDeliveryRule(validRules, jGroupon);
        }

        long totalPrice = 0;
        for (JSONObject deliveryRule : validRules) {
            totalPrice = getDeliveryPrice(deliveryRule, cxt);
            deliveryRule.put("totalPrice", totalPrice);
            result.add(deliveryRule);
        }

        return filterDeliveryRule(result);
    }

    /**
     * 获取用户所在区域可用的配送方式(可选包含配送点)
     *
     * @param merchantId
     * @param regionId
     * @return
     * @throws Exception
     */
    public static List<JSONObject> getValidDeliveryWayWithRegion(String merchantId, String regionId, String orderType, boolean loadDelPoint) throws Exception {
        //获取所有配送方式
        List<JSONObject> lists = IsoneModulesEngine.deliveryService.listDeliveryRulesAndTemplateRules(merchantId);
        // Returns delivery way objects rather than rules; a merchant without rules gets an empty
        // list, not null.
        if (lists == null || lists.size() == 0) {
            return new Vector();
        }

        //获取用户所在地区以及其上一级
        List<JSONObject> regionParents = getAllParents(regionId);
        //用户所在省、市、县区域
        List<String> regionIdList = new Vector(regionParents.size());
        for (JSONObject jRegion : regionParents) {
            regionIdList.add(jRegion.optString("id"));
        }

        String deliveryRegionId = null;
        String deliveryWayId = null;
        JSONArray orderTypes = null;

        //搜集用户所在地区所支持的其配送方式
        List<String> deliveryWayIdList = new Vector(20);
        for (JSONObject deliveryRule : lists) {
            deliveryWayId = deliveryRule.optString("deliveryWayId");
            // Ways are deduplicated before any check, so once one rule admits a way, later rules
            // of that way are skipped; a rule that fails does not block a later rule of the same
            // way.
            if (deliveryWayIdList.contains(deliveryWayId)) {
                continue;
            }

            orderTypes = deliveryRule.optJSONArray("orderTypes");
            // Rules without orderTypes are accepted for any order type; disabled rules are
            // skipped.
            if ((orderTypes != null && (!isMatchOrderType(orderTypes, orderType))) ||
                    (!deliveryRule.optString("enableState").equals("1"))) {
                continue;
            }

            // A blank regionId selects the template route through includedRegions; a non-blank
            // regionId must itself lie on the buyer's path.
            if (!StringUtils.isNotBlank((deliveryRegionId = deliveryRule.optString("regionId")))) {
                //使用模板

                JSONArray includedRegions = deliveryRule.optJSONArray("includedRegions");
                if (includedRegions == null || includedRegions.length() == 0) {
                    continue;
                }

                boolean isContains = false;
                JSONArray myArrayList = null;
                JSONObject regionObj = null;
                // Unlike isMatchRegion, every object in each inner array is checked and
                // excludedRegions are not consulted; getJSONArray and getJSONObject throw
                // JSONException when an entry is not an array or object.
                for (int i = 0; i < includedRegions.length(); i++) {
                    myArrayList = includedRegions.getJSONArray(i);
                    for (int j = 0; j < myArrayList.length(); j++) {
                        regionObj = myArrayList.getJSONObject(j);
                        if (regionIdList.contains(regionObj.optString("id"))) {
                            isContains = true;
                            break;
                        }
                    }

                    if (isContains) {
                        break;
                    }
                }

                if (!isContains) {
                    continue;
                }
            } else if (!regionIdList.contains(deliveryRegionId)) {
                continue;
            }

            deliveryWayIdList.add(deliveryWayId);
        }

        //获取支持配送方式
        List<JSONObject> delWayObjList = IsoneModulesEngine.deliveryService.getDeliveryWays(deliveryWayIdList);

        if (loadDelPoint) {
            String isSupportDP = null;
            List<JSONObject> delPointObjList = null;
            //加载配送点信息
            for (JSONObject delWayObj : delWayObjList) {
                isSupportDP = delWayObj.optString("isSupportDP");
                if (StringUtils.isNotBlank(isSupportDP) && isSupportDP.equals("1")) {
                    // The query depends only on merchantId and regionId, so each supporting way
                    // receives the same delivery point list; a null or empty result leaves
                    // delPoints off.
                    delPointObjList = DeliveryPointUtil.getDeliveryPointByRegionId(merchantId, regionId);
                    if (delPointObjList != null && delPointObjList.size() > 0) {
                        delWayObj.put("delPoints", delPointObjList);
                    }
                }
            }
        }

        return delWayObjList;
    }


    /**
     * 获取指定配送规则的运费
     *
     * @param deliveryRule "feeEquation": "var freight=0; if (totalWeight>1000){freight=0; } else {freight=6;} bsfCart.setTotalPrice(freight);"
     * @param cxt          中的 totalVolume、totalWeight、totalProductPrice 参数名
     * @return
     */
    public static long getDeliveryPrice(JSONObject deliveryRule, JSONObject cxt) throws Exception {
        // Any exception, whether from compiling, building the cart or running the script, is
        // printed and passed on to the caller.
        try {
            // A null rule costs 0 instead of failing.
            if (deliveryRule == null) {
                return 0;
            }
            // 得到脚本
            String feeEquation = deliveryRule.optString("feeEquation");
            // Scripts are cached by their exact feeEquation text, so identical equations in
            // different rules share one compiled script and any textual difference compiles a new
            // one.
            CompiledScript script = (CompiledScript) scriptCache.get(feeEquation);
            if (script == null) {
                ScriptEngineManager engineMgr = new ScriptEngineManager();
                // getEngineByName returns null when no ECMAScript engine is available, and null
                // fails the instanceof test, so that case also ends in the exception below.
                ScriptEngine engine = engineMgr.getEngineByName("ECMAScript");
                if (!(engine instanceof Compilable)) {
                    throw new Exception("JSR223 需要支持Compilable接口的脚本引擎。");
                }
                Compilable compiler = (Compilable) engine;
                script = compiler.compile(feeEquation);
                // Two threads missing at the same time may both compile and put; the later put
                // overwrites with a script compiled from the same text.
                scriptCache.put(feeEquation, script);
            }
            // Missing totals in cxt read as 0 through optLong; the empty cxt built by
            // getDeliveryRuleByProduct therefore prices every script with zero weight, volume and
            // product price.
            BSFShoppingCart bsfCart = new BSFShoppingCart(cxt);
            bsfCart.setTotalVolume(cxt.optLong("totalVolume"));
            bsfCart.setTotalWeight(cxt.optLong("totalWeight"));
            bsfCart.setTotalProductPrice(cxt.optLong("totalProductPrice"));
            // 执行
            SimpleScriptContext scriptContext = new SimpleScriptContext();
            // The cart is bound both as result and as bsfCart, and the totals as plain variables;
            // a fresh SimpleScriptContext per call keeps one evaluation's variables out of the
            // next.
            scriptContext.setAttribute("result", bsfCart, ScriptContext.ENGINE_SCOPE);
            scriptContext.setAttribute("totalWeight", bsfCart.getTotalWeight(), ScriptContext.ENGINE_SCOPE);
            scriptContext.setAttribute("totalVolume", bsfCart.getTotalVolume(), ScriptContext.ENGINE_SCOPE);
            scriptContext.setAttribute("totalProductPrice", bsfCart.getTotalProductPrice(), ScriptContext.ENGINE_SCOPE);
            scriptContext.setAttribute("bsfCart", bsfCart, ScriptContext.ENGINE_SCOPE);
            // The script reports the fee only through setTotalPrice on the cart; the value
            // returned by eval is ignored.
            script.eval(scriptContext);
            // Values below -1 become 0, while -1 itself is returned, and callers treat that
            // negative result as unusable: filterDeliveryRule and getDeliveryRuleByProduct drop
            // such rules. Example: a script price of -5 gives 0, and -1 gives -1.
            if (bsfCart.getTotalPrice() < -1) {
                return 0;
            }
            return bsfCart.getTotalPrice();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 获取配送点信息
     *
     * @param ruleLists
     * @return
     */
    private static List<JSONObject> loadDeliveryPointInfo(List<JSONObject> ruleLists) throws Exception {
        // Null passes through so this can wrap filterDeliveryRule's result directly.
        if (ruleLists == null) {
            return ruleLists;
        }

        // 获取配送方式信息
        List<String> delWayIds = new Vector();
        String deliveryWayId = null;
        // Way ids may repeat across rules; they are collected as they are and resolved in a single
        // getDeliveryWays call.
        for (JSONObject deliveryRule : ruleLists) {
            deliveryWayId = deliveryRule.optString("deliveryWayId");

            if (StringUtils.isBlank(deliveryWayId)) {
                continue;
            }

            delWayIds.add(deliveryWayId);
        }

        //挑选支持配送点的配送方式
        List<JSONObject> delWayObjList = IsoneModulesEngine.deliveryService.getDeliveryWays(delWayIds);

        String isSupportDP = null;
        List<String> supportDP_delWayIds = new Vector();
        // Null entries in the service result are skipped, and a way supports delivery points only
        // when isSupportDP is exactly 1.
        for (JSONObject delWayObj : delWayObjList) {
            if (delWayObj == null) {
                continue;
            }
            isSupportDP = delWayObj.optString("isSupportDP");
            if (StringUtils.isNotBlank(isSupportDP) && isSupportDP.equals("1")) {
                supportDP_delWayIds.add(delWayObj.optString("id"));
            }
        }

        // When no way supports delivery points, the rules are returned without delPoints.
        if (supportDP_delWayIds.size() == 0) {
            //不包含配送到点信息
            return ruleLists;
        }

        List<JSONObject> delPoints = null;
        String regionId = null;
        String merId = null;
        for (JSONObject deliveryRule : ruleLists) {
            deliveryWayId = deliveryRule.optString("deliveryWayId");
            // Rules with a blank way, or a way without delivery point support, are left untouched.
            if (StringUtils.isBlank(deliveryWayId) || (!supportDP_delWayIds.contains(deliveryWayId))) {
                continue;
            }
            regionId = deliveryRule.optString("regionId");
            // Template rules use useMerchantId, which getProductValidDeliveryRule sets to the
            // merchant whose rules were listed; other rules use their own merchantId.
            if (StringUtils.isNotBlank(deliveryRule.optString("deliveryTemplateId"))) {
                //使用template
                merId = deliveryRule.optString("useMerchantId");
            } else {
                merId = deliveryRule.optString("merchantId");
            }

            // Points are looked up by the rule's own regionId, not by the buyer's region.
            delPoints = DeliveryPointUtil.getDeliveryPointByRegionId(merId, regionId);

            // delPoints is written whatever the lookup returns, unlike
            // getValidDeliveryWayWithRegion, which attaches only a non-empty list.
            deliveryRule.put("delPoints", delPoints);
        }

        return ruleLists;
    }


    /**
     * 核实此配送规则是否支持货到付款
     *
     * @return
     * @throws Exception
     */
    public static boolean checkDelRuleEnableCOD(JSONObject jDelRule) throws Exception {
        // A null rule does not allow cash on delivery.
        if (jDelRule == null) {
            return Boolean.FALSE;
        }

        String enableCOD = jDelRule.optString("enableCOD");

        // A missing or blank enableCOD counts as allowed; any value other than 1 disables it.
        if (StringUtils.isBlank(enableCOD) || enableCOD.equals("1")) {
            return Boolean.TRUE;
        }

        return Boolean.FALSE;
    }

    /**
     * 过滤适用货到付款的配送方式
     *
     * @param delRuleObjList
     * @return
     */
    public static List<JSONObject> filterDelRuleWithEnableCOD(Boolean enableCOD, List<JSONObject> delRuleObjList) throws Exception {
        // Null or empty input is returned as given, not as a new list.
        if (delRuleObjList == null || delRuleObjList.size() == 0) {
            return delRuleObjList;
        }

        List<JSONObject> filterResultList = new Vector();
        boolean enableCOD_temp = Boolean.FALSE;
        for (JSONObject jDelRule : delRuleObjList) {
            if (jDelRule == null) {
                continue;
            }

            enableCOD_temp = checkDelRuleEnableCOD(jDelRule);
            // A rule is kept only when both enableCOD and the rule allow cash on delivery, so
            // enableCOD false always yields an empty list.
            if (enableCOD && enableCOD_temp) {
                //进行过滤
                filterResultList.add(jDelRule);
            }
        }

        return filterResultList;
    }


    /**
     * 检查该运费规则的专享类目是否适用于该产品
     * (jDeliveryRule中includedCategories的任意一组类目是否全部在productColumnIds列表中)
     *
     * @param productColumnIds : 产品所属类目（支持多类目）
     * @return
     * @throws Exception
     */
    public static boolean checkForIncludedCategories(List<String> productColumnIds, JSONObject jDeliveryRule) throws Exception {
        // A rule without includedCategories applies to every product.
        JSONArray includedCategories = jDeliveryRule.optJSONArray("includedCategories");
        if (includedCategories == null || includedCategories.length() == 0) {
            return true;
        }

        boolean isOk = true;
        // Groups are alternatives and all ids inside a group are required. Example: groups [[A,
        // B], [C]] with product columns [C, D]: the first group fails on A, the second passes,
        // giving true; with columns [A], both fail and the last group's false is returned.
        for (int i = 0; i < includedCategories.length(); i++) {
            isOk = true;
            JSONArray includeCategory = includedCategories.optJSONArray(i);
            // An empty group leaves isOk true and so matches any product.
            for (int j = 0; j < includeCategory.length(); j++) {
                JSONObject jCategory = includeCategory.optJSONObject(j);

                if (!productColumnIds.contains(jCategory.optString("id"))) {
                    isOk = false;
                    break;
                }
            }

            if (isOk) {
                break;
            }

        }

        return isOk;
    }

    /**
     * 检查该运费规则是否有属于不支持的配送类目
     * (jDeliveryRule中excludedCategories列表中的任意一个类目是否属于productColumnIds列表）
     *
     * @param productColumnIds
     * @return
     * @throws Exception
     */
    public static boolean checkForExcludedCategories(List<String> productColumnIds, JSONObject jDeliveryRule) throws Exception {
        // Without excludedCategories, nothing is excluded.
        JSONArray excludedCategories = jDeliveryRule.optJSONArray("excludedCategories");
        if (excludedCategories == null || excludedCategories.length() == 0) {
            return false;
        }

        // Group structure does not matter here: any single excluded id found among the product
        // columns excludes the rule. Example: [[A, B]] with columns [B] gives true.
        for (int i = 0; i < excludedCategories.length(); i++) {
            JSONArray excludedCategory = excludedCategories.optJSONArray(i);
            for (int j = 0; j < excludedCategory.length(); j++) {
                JSONObject jCategory = excludedCategory.optJSONObject(j);

                if (productColumnIds.contains(jCategory.optString("id"))) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * 选择对应帐号的运费
     *
     * @param merchantId
     * @param regionId
     * @return
     * @throws Exception
     * @Param delMerchantId
     */
    public static List<JSONObject> getDeliveryRuleByDelMerchant(String merchantId, String regionId, String delMerchantId) throws Exception {
        //获取所有配送方式
        List<JSONObject> lists = IsoneModulesEngine.deliveryService.listDeliveryRulesAndTemplateRules(merchantId);
        List<JSONObject> validRules = new ArrayList();
        for (JSONObject deliveryRule : lists) {
            String wayId = deliveryRule.optString("deliveryWayId");
            // No enable, region or order-type check and no pricing: a rule is chosen only by its
            // deliveryWayId ending with delMerchantId.
            if (wayId.endsWith(delMerchantId)) {
                JSONObject jDeliveryWay = IsoneModulesEngine.deliveryService.getDeliveryWay(wayId);
                // Rules whose delivery way cannot be loaded are left out; the kept ones carry
                // isSupportDP and deliveryWayDescription.
                if (null != jDeliveryWay) {
                    deliveryRule.put("isSupportDP", jDeliveryWay.optInt("isSupportDP"));
                    deliveryRule.put("deliveryWayDescription", jDeliveryWay.optString("description"));

                    validRules.add(deliveryRule);
                }

            }
        }

        return validRules;
    }

    /**
     * 获取指定商品对应的运费 (从普通产品对应的运费中，选择运费最低的运费规则)
     *
     * @param jProduct
     * @param regionId
     * @param includeDP
     * @return
     */
    public static JSONObject getDeliveryRuleByProduct(JSONObject jProduct, String regionId, boolean includeDP) throws Exception {
        // Returns one rule or null: null when the merchant has no rules or when none passes the
        // checks below.
        String merchantId = ProductValueUtil.getMerchantId(jProduct);
        String productId = ProductValueUtil.getProductId(jProduct);
        //获取所有配送方式
        List<JSONObject> lists = IsoneModulesEngine.deliveryService.listDeliveryRulesAndTemplateRules(merchantId);

        if (lists.size() == 0) {
            return null;
        }

        //该产品所属类目列表
        List<String> columnIds = ProductUtil.getColumnIds(productId);
        List<JSONObject> regionParents = getAllParents(regionId);

        // An empty cxt means fee scripts see zero totals, so the price depends only on each rule's
        // feeEquation.
        JSONObject cxt = new JSONObject();

        JSONObject resultRule = null;
        long deliveryPrice = 0;
        long resultDeliveryPrice = 0;
        // Only enabled rules matching the region through includedRegions or regionId compete.
        // The cheapest non-negative price wins, and on a tie the rule found first is kept.
        for (JSONObject deliveryRule : lists) {
            if (!deliveryRule.optString("enableState").equals("1") || !(isMatchRegion(regionParents, deliveryRule.optJSONArray("includedRegions"), deliveryRule.optJSONArray("excludedRegions")) || isMatchRegion(regionParents, deliveryRule.optString("regionId")))) {
                continue;
            }
            boolean isIncluded = checkForIncludedCategories(columnIds, deliveryRule);
            if (!isIncluded) {
                continue;
            }

            boolean isExcluded = checkForExcludedCategories(columnIds, deliveryRule);
            if (isExcluded) {
                continue;
            }

            // With includeDP false, rules whose way supports delivery points are skipped; a way
            // that cannot be loaded does not exclude its rule.
            if (!includeDP) {
                String wayId = deliveryRule.optString("deliveryWayId");
                JSONObject jDeliveryWay = IsoneModulesEngine.deliveryService.getDeliveryWay(wayId);
                if (jDeliveryWay != null) {
                    if (jDeliveryWay.optString("isSupportDP").equals("1")) {
                        continue;
                    }
                }
            }

            deliveryPrice = getDeliveryPrice(deliveryRule, cxt);

            // The only negative value getDeliveryPrice can return is -1, and a rule priced that
            // way is left out.
            if (deliveryPrice < 0) {
                continue;
            }

            // Every candidate gets totalPrice and fTotalPrice, the latter being
            // PriceUtil.divide100 of the price, including candidates that later lose to a cheaper
            // rule.
            deliveryRule.put("totalPrice", deliveryPrice);
            deliveryRule.put("fTotalPrice", PriceUtil.divide100(deliveryPrice));

            if (resultRule == null) {
                resultRule = deliveryRule;
            } else {
                resultDeliveryPrice = resultRule.optLong("totalPrice");
                if (deliveryPrice < resultDeliveryPrice) {
                    resultRule = deliveryRule;
                }
            }
        }

        return resultRule;
    }

}
