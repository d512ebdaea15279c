/*
 * Reads pre-sale rules, where a buyer pays a deposit first and a balance later, and derives
 * prices, time windows and states from them. Rules come from the flex object store, either
 * directly by rule id or through an index entry keyed by preSaleRule_ plus product id that holds
 * the rule id. Price getters return flat values, or, for type "2" rules, the tier in the scope
 * array that contains the product's current booked amount. Each order's payment progress is a
 * separate stored string. The window getters and getPreSaleState compare epoch-millisecond fields
 * with the current time.
 */
package net.taltevan.isone.modules.price;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreSalePriceUtil {
    /**
     * Used both for the product index key, preSaleRule_<productId>, and for the per-order
     * pay-state key, preSaleRule_<orderAlias>_payState.
     */
    public final static String PRE_SALE_RULE_PREFIX = "preSaleRule_";

    /**
     * "未支付订金" 状态
     */
    public final static String PRE_SALE_PAY_STATE_NOT_PAY = "0";
    /**
     * "已支付订金" 状态
     */
    public final static String PRE_SALE_PAY_STATE_PAY_DEPOSIT = "1";
    /**
     * "已支付尾款" 状态
     */
    public final static String PRE_SALE_PAY_STATE_PAY_BALANCE = "2";

    /**
     * 根据预售规则ID获取预售规则
     *
     * @param ruleId
     * @return
     * @throws Exception
     */
    public static JSONObject getPreSaleRuleById(String ruleId) throws Exception {
        if (StringUtils.isBlank(ruleId))
            return null;

        // Here the rule id itself is the store key, with no prefix.
        String ruleStr = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(ruleId);
        if (StringUtils.isBlank(ruleStr) || StringUtils.equals("null", ruleStr))
            return null;

        JSONObject jRule = null;
        try {
            jRule = new JSONObject(ruleStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jRule == null)
            return null;

        return jRule;
    }

    /**
     * 获取预售规则
     *
     * @param productId 商品ID
     * @return
     * @throws Exception
     */
    public static JSONObject getPreSaleRule(String productId) throws Exception {
        if (StringUtils.isBlank(productId))
            return null;

        // The first lookup returns an index record, not the rule itself. It must name the same
        // productId, and its ruleId field is the key of the real rule.
        String ruleStr = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(
                PRE_SALE_RULE_PREFIX + productId);
        if (StringUtils.isBlank(ruleStr) || StringUtils.equals("null", ruleStr))
            return null;

        JSONObject jRule = null;
        try {
            jRule = new JSONObject(ruleStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jRule == null)
            return null;

        String objId = jRule.optString("productId");
        // 规则中的商品ID与查询的商品ID不一致, 查询跳过
        if (!productId.equals(objId))
            return null;

        String ruleId = jRule.optString("ruleId");
        // ruleStr is reused for the second lookup, so the object returned is the rule read under
        // ruleId, not the index record.
        ruleStr = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(ruleId);
        if (StringUtils.isBlank(ruleStr) || StringUtils.equals("null", ruleStr))
            return null;

        try {
            jRule = new JSONObject(ruleStr);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return jRule;
    }

    /**
     * 获取订金价格
     *
     * @param jRule 预售规则
     * @return
     * @throws Exception
     */
    public static String getDepositPrice(JSONObject jRule) throws Exception {
        return (jRule == null) ? "" : jRule.optString("deposit");
    }

    /**
     * 获取尾款价格
     *
     * @param jRule 预售规则
     * @return
     * @throws Exception
     */
    public static String getBalancePrice(JSONObject jRule, String productId) throws Exception {
        if (jRule == null)
            return "";

        // Type "2" means the balance is tiered by booked quantity; any other type uses the flat
        // "balance" field.
        String type = jRule.optString("type");
        // 如果尾款类型为"按份额", 则根据商品预售量匹配尾款
        if (StringUtils.equals(type, "2")) {
            // 获取分段尾款份额
            JSONArray scope = getScope(jRule);
            // A tiered rule with no tiers yields "" rather than falling back to the flat balance.
            if (scope == null || scope.length() == 0)
                return "";

            // 获取商品总预售量
            long orderAmount = getBookAmount(productId);
            // 获取当前分段尾款份额
            JSONObject curScope = getCurrentScope(orderAmount, scope);
            if (curScope != null)
                return curScope.optString("scopeBalance");
        }

        return jRule.optString("balance");
    }

    /**
     * 获取全款价格
     *
     * @param jRule 预售规则
     * @return
     * @throws Exception
     */
    public static String getTotalPrice(JSONObject jRule, String productId) throws Exception {
        if (jRule == null)
            return "";

        // Mirrors getBalancePrice, but reads the total-price fields "scopeTotalPrice" and
        // "totalPrice".
        String type = jRule.optString("type");
        // 如果尾款类型为"按份额", 则根据商品预售量匹配总款
        if (StringUtils.equals(type, "2")) {
            // 获取分段尾款份额
            JSONArray scope = getScope(jRule);
            if (scope == null || scope.length() == 0)
                return "";

            // 获取商品总预售量
            long orderAmount = getBookAmount(productId);
            // 获取当前分段尾款份额
            JSONObject curScope = getCurrentScope(orderAmount, scope);
            if (curScope != null)
                return curScope.optString("scopeTotalPrice");
        }

        return jRule.optString("totalPrice");
    }

    /**
     * 获取份额
     *
     * @param jRule 预售规则
     * @return
     * @throws Exception
     */
    public static JSONArray getScope(JSONObject jRule) throws Exception {
        return (jRule == null) ? null : jRule.optJSONArray("scope");
    }

    /**
     * 获取预定订金开始时间
     *
     * @param jRule 预售规则
     * @return
     * @throws Exception
     */
    public static String getDepositBeginTime(JSONObject jRule) throws Exception {
        return (jRule == null) ? null : jRule.optString("depositBeginTime");
    }

    /**
     * 获取预定订金开始时长值
     *
     * @param jRule 预售规则
     * @return
     * @throws Exception
     */
    public static long getDepositBeginLongTime(JSONObject jRule) throws Exception {
        // The long-time getters return -1 for a null rule, so any later comparison with a current
        // time above -1 counts as already passed.
        return (jRule == null) ? -1 : jRule.optLong("depositBeginLongTime");
    }

    /**
     * 获取预定订金结束时间
     *
     * @param jRule 预售规则
     * @return
     * @throws Exception
     */
    public static String getDepositEndTime(JSONObject jRule) throws Exception {
        return (jRule == null) ? null : jRule.optString("depositEndTime");
    }

    /**
     * 获取预定订金结束时长值
     *
     * @param jRule 预售规则
     * @return
     * @throws Exception
     */
    public static long getDepositEndLongTime(JSONObject jRule) throws Exception {
        return (jRule == null) ? -1 : jRule.optLong("depositEndLongTime");
    }

    /**
     * 获取预定尾款开始时间
     *
     * @param jRule 预售规则
     * @return
     * @throws Exception
     */
    public static String getBeginTime(JSONObject jRule) throws Exception {
        return (jRule == null) ? null : jRule.optString("beginTime");
    }

    /**
     * 获取预定尾款开始时长值
     *
     * @param jRule 预售规则
     * @return
     * @throws Exception
     */
    public static long getBeginLongTime(JSONObject jRule) throws Exception {
        return (jRule == null) ? -1 : jRule.optLong("beginLongTime");
    }

    /**
     * 获取预定尾款结束时间
     *
     * @param jRule 预售规则
     * @return
     * @throws Exception
     */
    public static String getEndTime(JSONObject jRule) throws Exception {
        return (jRule == null) ? null : jRule.optString("endTime");
    }

    /**
     * 获取预定尾款结束时长值
     *
     * @param jRule 预售规则
     * @return
     * @throws Exception
     */
    public static long getEndLongTime(JSONObject jRule) throws Exception {
        return (jRule == null) ? -1 : jRule.optLong("endLongTime");
    }

    /**
     * 获取总预售量
     *
     * @param productId 商品ID
     * @return
     * @throws Exception
     */
    public static long getBookAmount(String productId) throws Exception {
        if (StringUtils.isBlank(productId))
            return -1;

        // The count is delegated to the SKU service, not computed from the rule.
        return IsoneModulesEngine.pskuService.getBookAmount(productId);
    }

    /**
     * 获取界面显示的总预售量
     *
     * @param jRule 预售规则
     * @return
     * @throws Exception
     */
    public static long getDisplayBookAmount(JSONObject jRule) throws Exception {
        // A blank "displayAmount" returns -1 so callers can tell "not set" from a configured zero.
        if (StringUtils.isBlank(jRule.optString("displayAmount")))
            return -1;

        return jRule.optLong("displayAmount");
    }

    /**
     * 根据售出份额获取当前份额信息
     *
     * @param bookAmount 总预售量
     * @param scopes     分段份额
     * @return
     * @throws Exception
     */
    public static JSONObject getCurrentScope(long bookAmount, JSONArray scopes) throws Exception {
        if (scopes == null || scopes.length() == 0)
            return null;

        JSONObject jCurScope = null;
        // Both bounds are inclusive, and a later matching tier overwrites an earlier one. With
        // tiers [0,100] and [50,150], amount 80 selects [50,150]; with tiers [0,100] and
        // [101,200], amount 150 selects [101,200].
        for (int i = 0; i < scopes.length(); i++) {
            JSONObject jScope = scopes.optJSONObject(i);
            int begin = jScope.optInt("begin");
            if (bookAmount >= begin) {
                int end = jScope.optInt("end");
                if (bookAmount <= end)
                    jCurScope = jScope;
            }
        }

        // 如果售出份额未落入任何区间, 则取第一个区间
        return (jCurScope == null) ? scopes.optJSONObject(0) : jCurScope;
    }

    /**
     * 根据订单ID(别名)获取预售支付状态
     *
     * @param orderAliasCode 订单ID(别名)
     * @return
     * @throws Exception
     */
    public static String getPreSalePayState(String orderAliasCode) throws Exception {
        if (StringUtils.isBlank(orderAliasCode))
            return null;

        // For order alias "A1" the state is read from "preSaleRule_A1_payState".
        String key = PRE_SALE_RULE_PREFIX + orderAliasCode + "_payState";
        String state = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(key);
        // A missing or blank state is treated as "not paid" ("0"), so a new order needs no stored
        // entry.
        return StringUtils.isBlank(state) ? PRE_SALE_PAY_STATE_NOT_PAY : state;
    }

    /**
     * 判断是否已支付订金
     *
     * @param orderAliasCode 订单ID(别名)
     * @return
     * @throws Exception
     */
    public static boolean isPayDeposit(String orderAliasCode) throws Exception {
        String payState = getPreSalePayState(orderAliasCode);
        // A paid balance ("2") implies the deposit was paid, so both states count.
        return (PRE_SALE_PAY_STATE_PAY_DEPOSIT.equals(payState)
                || PRE_SALE_PAY_STATE_PAY_BALANCE.equals(payState));
    }

    /**
     * 判断是否已支付尾款
     *
     * @param orderAliasCode 订单ID(别名)
     * @return
     * @throws Exception
     */
    public static boolean isPayBalance(String orderAliasCode) throws Exception {
        String payState = getPreSalePayState(orderAliasCode);
        return (PRE_SALE_PAY_STATE_PAY_BALANCE.equals(payState));
    }

    /**
     * 当前是否在预定尾款期间
     *
     * @param jRule 预售规则
     * @return
     * @throws Exception
     */
    public static boolean isInPayBalanceTime(JSONObject jRule) throws Exception {
        if (jRule == null)
            return false;

        long now = System.currentTimeMillis();
        long beginLongTime = jRule.optLong("beginLongTime");
        long endLongTime = jRule.optLong("endLongTime");
        // The window excludes its start and includes its end: now equal to beginLongTime is
        // outside, now equal to endLongTime is inside.
        if (now > beginLongTime && now <= endLongTime)
            return true;
        return false;
    }

    /**
     * 获取预售规则
     *
     * @param jOrder 订单
     * @return
     */
    public static JSONObject getPreSaleRuleByOrder(JSONObject jOrder) throws Exception {
        if (jOrder == null)
            return null;
        JSONArray items = OrderUtil.getItems(jOrder);
        if (items == null || items.length() == 0)
            return null;
        String productId = "";
        // Only the first order item's productId is used, because the loop breaks after index 0; a
        // pre-sale order is therefore resolved by its first product.
        for (int i = 0; i < items.length(); i++) {
            JSONObject jItem = items.optJSONObject(i);
            productId = jItem.optString("productId");
            break;
        }
        return getPreSaleRule(productId);
    }

    /**
     * 获取当前预售状态
     *
     * @param jRule 预售规则
     * @return
     */
    public static String getPreSaleState(JSONObject jRule) throws Exception {
        // "0" means before the deposit window opens.
        String preSaleState = "0";
        long nowTime = DateUtil.getNowTime();
        long depositBeginLongTime = PreSalePriceUtil.getDepositBeginLongTime(jRule);
        long depositEndLongTime = PreSalePriceUtil.getDepositEndLongTime(jRule);
        long beginLongTime = PreSalePriceUtil.getBeginLongTime(jRule);
        long endLongTime = PreSalePriceUtil.getEndLongTime(jRule);
        // The checks run in ascending time order and each later match overwrites the earlier one.
        // With now after depositEndLongTime but not after beginLongTime, the result is "2". With
        // now after endLongTime, the result is "4".
        if (nowTime > depositBeginLongTime) { // 当前时间大于预约订金开始时间
            preSaleState = "1";
        }
        if (nowTime > depositEndLongTime) { // 当前时间大于预约订金结束时间
            preSaleState = "2";
        }
        if (nowTime > beginLongTime) { // 当前时间大于预约尾款开始时间
            preSaleState = "3";
        }
        if (nowTime > endLongTime) { // 当前时间大于预约尾款结束时间
            preSaleState = "4";
        }

        return preSaleState;
    }
}
