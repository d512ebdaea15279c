/*
 * Declares the lookups that supply order-rule configuration as JSON objects, keyed by seller id
 * and order type, and for some rules also by operate type or merchant type; the helpers in this
 * package call them through IsoneOrderEngine.orderRule.
 */
package net.taltevan.isone.modules.order.orderrule;

import net.taltevan.isone.modules.merchant.bean.MerchantType;
import net.taltevan.isone.modules.order.bean.OrderOperateType;
import net.taltevan.isone.modules.order.bean.OrderType;

import org.json.JSONObject;

public interface IOrderRule {

    public JSONObject getOrderStateAutoDealRule(String sellerId, OrderType orderType) throws Exception;

    public JSONObject getOrderStates(String sellerId, OrderType orderType) throws Exception;

    public JSONObject getOrderRelatedListPerOrderType(String sellerId, OrderType orderType) throws Exception;

    public JSONObject getOrderListDispatchRule(String sellerId, OrderType orderType, OrderOperateType operateType) throws Exception;

    public JSONObject getOrderStateDispatchRule(String sellerId, MerchantType merchantType, OrderType orderType) throws Exception;

    public JSONObject getOrderStateModifyRule(String sellerId, MerchantType merchantType, OrderType orderType) throws Exception;

    /**
     * Returns a fixed role value for a column key; a blank result makes callers fall back to
     * reading that key from the order itself.
     */
    public String getSpecialColumnRoleValue(String columnKey) throws Exception;

}
