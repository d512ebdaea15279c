/*
 * Serves order rule configuration as parsed JSON. Each lookup builds a key from a fixed prefix
 * plus the order type, and for some methods the operate type or merchant type. It reads that key's
 * content through the pigeon engine's flex object factory and parses it. Blank content yields null
 * rather than an empty object, so callers must treat null as no rule. The class also keeps a role
 * map for special order columns.
 */
package net.taltevan.isone.modules.order.orderrule.impl;

import java.util.Map;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.merchant.bean.MerchantType;
import net.taltevan.isone.modules.order.bean.OrderOperateType;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.order.orderrule.IOrderRule;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 普通的订单规则类，和特定环境无关，提供订单的普通规则，业务系统可以根据需要自己实现IOrderRule来覆盖其中规则。
 */
public class NormalOrderRule implements IOrderRule {

    /**
     * Null until setPigeon is called, and every rule lookup dereferences it, so it must be
     * injected first.
     */
    IPigeonEngine pigeon;

    /**
     * 订单特殊字段角色Map<key,value>
     */
    Map<String, String> columnRoles_keyAndValue = new ConcurrentHashMapExt<String, String>();


    public NormalOrderRule() {
        //顶级商户的角色编号
        columnRoles_keyAndValue.put("head_merchant", "head_merchant");
    }

    public JSONObject getOrderStateAutoDealRule(String merId, OrderType orderType) throws Exception {
        // The key is the prefix followed by orderType's string form. A null orderType becomes the
        // literal text null inside the key rather than failing.
        String content = pigeon.getFlexObjectFactory().getContent("OrderStateAutoDeal_" + orderType);
        if (StringUtils.isBlank(content)) {
            return null;
        }
        // Parsing throws if the stored content is not a JSON object, so malformed configuration
        // surfaces as an exception, not as null.
        return new JSONObject(content);
    }

    public JSONObject getOrderListDispatchRule(String merId, OrderType orderType, OrderOperateType orderOperateType) throws Exception {
        String content = pigeon.getFlexObjectFactory().getContent("OrderListDispatchRule_" + orderType + "_" + orderOperateType);
        if (StringUtils.isBlank(content)) {
            return null;
        }
        return new JSONObject(content);
    }

    public JSONObject getOrderRelatedListPerOrderType(String merId, OrderType orderType) throws Exception {
        String content = pigeon.getFlexObjectFactory().getContent("OrderRelatedList_" + orderType);
        if (StringUtils.isBlank(content)) {
            return null;
        }
        return new JSONObject(content);

    }

    public JSONObject getOrderStates(String merId, OrderType orderType) throws Exception {
        String content = pigeon.getFlexObjectFactory().getContent("OrderStates_" + orderType);
        if (StringUtils.isBlank(content)) {
            return null;
        }
        return new JSONObject(content);
    }

    public JSONObject getOrderStateDispatchRule(String merId, MerchantType merType, OrderType orderType) throws Exception {

        // The merchant type comes before the order type, giving keys shaped like
        // OrderStateDispatchRule_<merType>_<orderType>.
        StringBuffer objId = new StringBuffer("OrderStateDispatchRule_");
        objId.append(merType);
        objId.append("_");
        objId.append(orderType);
        String content = pigeon.getFlexObjectFactory().getContent(objId.toString());
        if (StringUtils.isBlank(content)) {
            return null;
        }
        return new JSONObject(content);
    }

    public JSONObject getOrderStateModifyRule(String merId, MerchantType merType, OrderType orderType) throws Exception {

        StringBuffer objId = new StringBuffer("OrderStateModifyRule_");
        objId.append(merType);
        objId.append("_");
        objId.append(orderType);
        String content = pigeon.getFlexObjectFactory().getContent(objId.toString());
        if (StringUtils.isBlank(content)) {
            return null;
        }
        return new JSONObject(content);
    }

    public String getSpecialColumnRoleValue(String key) throws Exception {
        // Returns null for any key not in the map.
        return columnRoles_keyAndValue.get(key);
    }

    public Map<String, String> getColumnRoles_keyAndValue() {
        // Hands out the live map, so a caller's changes affect later getSpecialColumnRoleValue
        // results.
        return columnRoles_keyAndValue;
    }

    public void setColumnRoles_keyAndValue(Map<String, String> columnRoles_keyAndValue) {
        this.columnRoles_keyAndValue = columnRoles_keyAndValue;
    }

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }
}
