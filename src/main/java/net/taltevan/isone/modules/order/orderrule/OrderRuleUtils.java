/*
 * Selects, for one order, the configured rules whose rule strings it matches and returns what
 * those rules yield: whole auto-deal rules, toStates objects for state changes, or flattened
 * button state lists for a column. Each public lookup fetches the seller's configuration from
 * IsoneOrderEngine.orderRule by the order's seller id and type. It then reads the values array and
 * tests each entry's rule string with OrderRuleHelper.isMatch. Further helpers filter button lists
 * by a system setting or by cancellability, and decide whether platform shipping buttons show.
 */
package net.taltevan.isone.modules.order.orderrule;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.merchant.bean.MerchantType;
import net.taltevan.isone.modules.order.OrderSystemArgusUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderType;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class OrderRuleUtils {

    /**
     * Movie and the jingdong, suning, ccbshanrong and icbc common types share the common rules; an
     * order with no type gets an empty array.
     */
    public static JSONArray getMatchStateAutoDealRuleArray(JSONObject jOrder) throws Exception {

        OrderType orderType = OrderUtil.getOrderType(jOrder);

        if (orderType != null && (orderType.equals(OrderType.movie) || orderType.equals(OrderType.jingdong_common) || orderType.equals(OrderType.suning_common)
                || orderType.equals(OrderType.ccbshanrong_common) || orderType.equals(OrderType.icbc_common))) {
            orderType = OrderType.common;
        }

        JSONArray jStateAutoDealRuleArray = new JSONArray();
        if (orderType == null) {
            return jStateAutoDealRuleArray;
        }
        return getMatchStateAutoDealRuleArray(jOrder, orderType);
    }

    /**
     * 通过 jOrder 获取所有订单自动处理规则
     */
    public static JSONArray getMatchStateAutoDealRuleArray(JSONObject jOrder, OrderType orderType) throws Exception {

        // A missing or empty configuration gives an empty array rather than null.
        JSONObject jStateAutoDealRule = IsoneOrderEngine.orderRule.getOrderStateAutoDealRule(OrderUtil.getSellerId(jOrder), orderType);
        JSONArray jStateAutoDealRuleArray = new JSONArray();
        if (jStateAutoDealRule == null || jStateAutoDealRule.length() == 0) {
            return jStateAutoDealRuleArray;
        }
        return getStateAutoDealRuleArray(jOrder, jStateAutoDealRule);

    }


    private static JSONArray getStateAutoDealRuleArray(JSONObject jOrder, JSONObject jStateAutoDealRule) throws Exception {
        JSONArray jReArray = new JSONArray();
        if (jOrder == null || jStateAutoDealRule == null) {
            return jReArray;
        }
        // getJSONArray throws when values is absent, so a non-empty configuration must carry a
        // values array.
        JSONArray jStateRules = jStateAutoDealRule.getJSONArray("values");
        if (jStateRules == null || jStateRules.length() == 0) {
            return jReArray;
        }
        int length = jStateRules.length();

        for (int i = 0; i < length; i++) {
            JSONObject jStateRule = jStateRules.optJSONObject(i);
            if (jStateRule == null || jStateRule.length() == 0) {
                continue;
            }
            // Matching rules are returned whole, in configuration order; a rule with a missing or
            // blank rule string matches every order.
            if (checkRuleIsMatch(jOrder, jStateRule)) {
                jReArray.put(jStateRule);
            }
        }
        return jReArray;
    }

    /**
     * 通过 jOrder 获取订单匹配的 状态修改 规则
     */
    public static JSONArray getMatchStateModifyArray(JSONObject jOrder, MerchantType merchantType, OrderType orderType) throws Exception {

        // orderType must not be null here, since equals is called on it; the same five types are
        // remapped to common.
        if (orderType.equals(OrderType.movie) || orderType.equals(OrderType.jingdong_common) || orderType.equals(OrderType.suning_common)
                || orderType.equals(OrderType.ccbshanrong_common) || orderType.equals(OrderType.icbc_common)) {
            orderType = OrderType.common;
        }

        JSONObject jStateModifyRule = IsoneOrderEngine.orderRule.getOrderStateModifyRule(OrderUtil.getSellerId(jOrder), merchantType, orderType);
        JSONArray jMatchStateArray = new JSONArray();
        if (jStateModifyRule == null || jStateModifyRule.length() == 0) {
            return jMatchStateArray;
        }
        return getStateModifyArray(jOrder, jStateModifyRule);
    }

    /**
     * Each matching rule contributes its toStates object, and a match without a non-empty toStates
     * adds nothing; several matches give several objects in configuration order.
     */
    private static JSONArray getStateModifyArray(JSONObject jOrder, JSONObject jStateModifyRule) throws Exception {
        JSONArray jReArray = new JSONArray();
        if (jOrder == null || jStateModifyRule == null) {
            return jReArray;
        }
        JSONArray jStateRules = jStateModifyRule.getJSONArray("values");
        if (jStateRules == null || jStateRules.length() == 0) {
            return jReArray;
        }
        int length = jStateRules.length();
        for (int i = 0; i < length; i++) {
            JSONObject jStateRule = jStateRules.optJSONObject(i);
            if (jStateRule == null || jStateRule.length() == 0) {
                continue;
            }
            if (checkRuleIsMatch(jOrder, jStateRule)) {
                JSONObject jOrderToStates = jStateRule.optJSONObject("toStates");
                if (jOrderToStates == null || jOrderToStates.length() == 0) {
                    continue;
                }
                jReArray.put(jOrderToStates);
            }
        }
        return jReArray;
    }

    /**
     * 通过 jOrder 获取订单匹配的 列表按钮状态 规则
     */
    public static JSONArray getMatchListStateDispatchArray(JSONObject jOrder, String sColumnId, MerchantType merchantType, OrderType orderType) throws Exception {

        // The list variant remaps the same five types to common and reads listToStates.
        if (orderType.equals(OrderType.movie) || orderType.equals(OrderType.jingdong_common) || orderType.equals(OrderType.suning_common)
                || orderType.equals(OrderType.ccbshanrong_common) || orderType.equals(OrderType.icbc_common)) {
            orderType = OrderType.common;
        }

        JSONObject jStateDisRule = IsoneOrderEngine.orderRule.getOrderStateDispatchRule(OrderUtil.getSellerId(jOrder), merchantType, orderType);
        JSONArray jMatchStateArray = new JSONArray();
        if (jStateDisRule == null || jStateDisRule.length() == 0) {
            return jMatchStateArray;
        }
        //第二级只与列 sColumnId 有关
        JSONObject jColumnStateRule = getStateRuleOfColumnId(sColumnId, jStateDisRule);
        if (jColumnStateRule == null || jColumnStateRule.length() == 0) {
            return jMatchStateArray;
        }
        return getStateDispatchArray(jOrder, jColumnStateRule, "listToStates");
    }

    /**
     * 通过 jOrder 获取订单匹配的 按钮状态 规则
     */
    public static JSONArray getMatchStateDispatchArray(JSONObject jOrder, String sColumnId, MerchantType merchantType, OrderType orderType) throws Exception {

        // Unlike the list variant, the order type is used as given and toStates is read.
        JSONObject jStateDisRule = IsoneOrderEngine.orderRule.getOrderStateDispatchRule(OrderUtil.getSellerId(jOrder), merchantType, orderType);
        JSONArray jMatchStateArray = new JSONArray();
        if (jStateDisRule == null || jStateDisRule.length() == 0) {
            return jMatchStateArray;
        }
        //第二级只与列 sColumnId 有关
        JSONObject jColumnStateRule = getStateRuleOfColumnId(sColumnId, jStateDisRule);
        if (jColumnStateRule == null || jColumnStateRule.length() == 0) {
            return jMatchStateArray;
        }
        return getStateDispatchArray(jOrder, jColumnStateRule, "toStates");
    }


    /**
     * A null list comes back as null. When the sign-in button setting is on, the list is returned
     * untouched; otherwise entries whose toState equals the name of p112 are removed. Each element
     * must be a JSON object, since optString is called on it directly.
     */
    public static JSONArray filterMatchStates(JSONArray toStates) throws Exception {
        if (toStates == null) {
            return toStates;
        } else {
            //all show
            if (OrderSystemArgusUtil.isShowSigninButton()){
                return toStates;
            }

            JSONArray matchStates = new JSONArray();
            for (int i = 0; i < toStates.length(); i++) {
                JSONObject buttonState = toStates.optJSONObject(i);
                String toState = buttonState.optString("toState");
                if (!toState.equals(OrderState.p112.name())) {
                    matchStates.put(buttonState);
                }
            }
            return matchStates;
        }
    }


    /**
     * Removes entries whose toState is the name of p111 when OrderUtil.canCancel reports false;
     * otherwise, and for a null list, the input itself is returned. Elements must be JSON objects.
     */
    public static JSONArray filterCancelButton(JSONObject jOrder, JSONArray toStates) throws Exception {
        if (toStates != null) {
            boolean canCancel = OrderUtil.canCancel(jOrder);
            if (!canCancel) {
                JSONArray matchStates = new JSONArray();
                for (int i = 0; i < toStates.length(); i++) {
                    JSONObject buttonState = toStates.optJSONObject(i);
                    String toState = buttonState.optString("toState");
                    if (!toState.equals(OrderState.p111.name())) {
                        matchStates.put(buttonState);
                    }
                }
                return matchStates;
            } else {
                return toStates;
            }
        }
        return toStates;
    }

    /**
     * Flattens the toStateName arrays of all matching rules into one array in configuration order;
     * non-object or empty entries are skipped, and duplicates across rules are kept.
     */
    private static JSONArray getStateDispatchArray(JSONObject jOrder, JSONObject jColumnStateRule, String toStateName) throws Exception {
        JSONArray jReArray = new JSONArray();
        if (jOrder == null || jColumnStateRule == null) {
            return jReArray;
        }
        JSONArray jStateRules = jColumnStateRule.getJSONArray("values");
        if (jStateRules == null || jStateRules.length() == 0) {
            return jReArray;
        }
        int length = jStateRules.length();
        for (int i = 0; i < length; i++) {
            JSONObject jStateRule = jStateRules.optJSONObject(i);
            if (jStateRule == null || jStateRule.length() == 0) {
                continue;
            }
            if (checkRuleIsMatch(jOrder, jStateRule)) {
                JSONArray jOrderToStates = jStateRule.optJSONArray(toStateName);
                if (jOrderToStates == null || jOrderToStates.length() == 0) {
                    continue;
                }
                int orderToStateLength = jOrderToStates.length();
                for (int j = 0; j < orderToStateLength; j++) {
                    JSONObject jOrderToState = jOrderToStates.optJSONObject(j);
                    if (jOrderToState == null || jOrderToState.length() == 0) {
                        continue;
                    }
                    jReArray.put(jOrderToState);
                }
            }
        }
        return jReArray;
    }


    private static boolean checkRuleIsMatch(JSONObject jOrder, JSONObject jStateRule) throws Exception {
        // optString yields an empty string for a missing rule, which isMatch treats as a match.
        return OrderRuleHelper.isMatch(jOrder, jStateRule.optString("rule"));
    }


    /**
     * A null dispatch rule or a null column id returns null, which callers treat like an empty
     * rule.
     */
    private static JSONObject getStateRuleOfColumnId(String columnId, JSONObject jStateRule) {
        if (jStateRule == null) {
            return jStateRule;
        }
        if (columnId == null) {
            return null;
        }
        return jStateRule.optJSONObject(columnId);
    }

    /**
     * 获取OrderRule子对象的 add2list 属性键值；
     */
    public static String getAdd2ListKey(String columnId) throws Exception {
        // For column id c1 this gives c1_add2list; a null id gives null_add2list.
        return columnId + "_add2list";
    }

    /**
     * 获取OrderRule子对象的 deleteFromList 属性键值；
     */
    public static String getDeleteFromListKey(String columnId) throws Exception {
        // Follows the same pattern with the _deleteFromList suffix.
        return columnId + "_deleteFromList";
    }


    /**
     * True only while the process state is p102 and shipment is not yet marked: either the order
     * has no platform info or its taobaoSendGoodsState is anything other than Y.
     */
    public static boolean isCanShowTaobaoButton(JSONObject jOrder) throws Exception {
        JSONObject states = OrderUtil.getStates(jOrder);
        OrderState processState = OrderUtil.getProcessStateValue(states);
        if (processState == OrderState.p102) {
            JSONObject jFromPlatformInfo = OrderUtil.getFromPlatformInfo(jOrder);
            if (jFromPlatformInfo == null) {
                return true;
            } else {
                String taobaoSendGoodsState = jFromPlatformInfo.optString("taobaoSendGoodsState");
                if (StringUtils.isBlank(taobaoSendGoodsState) || !taobaoSendGoodsState.equals("Y")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Applies the same test with jingdongSendGoodsState, but the order must also have a non-blank
     * source order id; a blank one gives false.
     */
    public static boolean isCanShowJingdongButton(JSONObject jOrder) throws Exception {
        JSONObject states = OrderUtil.getStates(jOrder);
        OrderState processState = OrderUtil.getProcessStateValue(states);
        if (processState == OrderState.p102) {
            String fromOrderId = OrderUtil.getFromOrderId(jOrder);
            if (StringUtils.isNotBlank(fromOrderId)) {
                JSONObject jFromPlatformInfo = OrderUtil.getFromPlatformInfo(jOrder);
                if (jFromPlatformInfo == null) {
                    return true;
                } else {
                    String jingdongSendGoodsState = jFromPlatformInfo.optString("jingdongSendGoodsState");
                    if (StringUtils.isBlank(jingdongSendGoodsState) || !jingdongSendGoodsState.equals("Y")) {
                        return true;
                    }

                }
            }
        }
        return false;
    }

}
