/*
 * Resolves the same order rule configuration as the plain rule set, but every key ends in a
 * merchant-dependent suffix. This lets merchants that work with an ERP and those that don't read
 * separate JSON rules. Each lookup builds its key from a prefix, the type names and
 * getSuffix(merId), fetches the content through the injected pigeon engine, and parses it. Blank
 * content returns null. setPigeon must be called before any lookup, and the special column role
 * map is kept alongside with a head_merchant seed.
 */
package net.taltevan.isone.modules.order.orderrule.impl;

import java.util.Map;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.merchant.bean.MerchantType;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.bean.OrderOperateType;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.order.orderrule.IOrderRule;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class UseERPOrderRule implements IOrderRule {

    /**
     * Starts null; each lookup method dereferences it.
     */
    IPigeonEngine pigeon;

    /**
     * 订单特殊字段角色Map<key,value>
     */
    Map<String, String> columnRoles_keyAndValue = new ConcurrentHashMapExt<String, String>();


    public UseERPOrderRule() {
        //顶级商户的角色编号
        columnRoles_keyAndValue.put("head_merchant", "head_merchant");
    }

    /**
     * Chooses the key suffix per merchant: _ERP when OrderHelper.checkWorkWithERP(merId) is true,
     * _ONLY otherwise. Any exception from that check propagates out of every lookup, because each
     * one calls this method.
     */
    public String getSuffix(String merId) throws Exception {
        if (OrderHelper.checkWorkWithERP(merId)) {
            return "_ERP";
        } else {
            return "_ONLY";
        }
    }

    public JSONObject getOrderStateAutoDealRule(String merId, OrderType orderType) throws Exception {
        StringBuffer objKey = new StringBuffer();
        objKey.append("OrderStateAutoDeal_");
        // Uses name(), so a null orderType throws NullPointerException here instead of producing a
        // key. A merchant working with an ERP gets a key like OrderStateAutoDeal_<name>_ERP.
        objKey.append(orderType.name());
        objKey.append(getSuffix(merId));
        String content = pigeon.getFlexObjectFactory().getContent(objKey.toString());
        if (StringUtils.isBlank(content)) {
            return null;
        }
        return new JSONObject(content);
    }

    public JSONObject getOrderListDispatchRule(String merId, OrderType orderType, OrderOperateType orderOperateType) throws Exception {
        StringBuffer objKey = new StringBuffer();
        objKey.append("OrderListDispatchRule_");
        objKey.append(orderType.name());
        objKey.append("_");
        // The operate type sits between the order type and the suffix. A merchant without an ERP
        // gets OrderListDispatchRule_<order type>_<operate type>_ONLY.
        objKey.append(orderOperateType.name());
        objKey.append(getSuffix(merId));
        String content = pigeon.getFlexObjectFactory().getContent(objKey.toString());
        if (StringUtils.isBlank(content)) {
            return null;
        }
        return new JSONObject(content);
    }

    public JSONObject getOrderRelatedListPerOrderType(String merId, OrderType orderType) throws Exception {
        StringBuffer objKey = new StringBuffer();
        objKey.append("OrderRelatedList_");
        objKey.append(orderType.name());
        objKey.append(getSuffix(merId));
        String content = pigeon.getFlexObjectFactory().getContent(objKey.toString());
        if (StringUtils.isBlank(content)) {
            return null;
        }
        return new JSONObject(content);

    }

    public JSONObject getOrderStates(String merId, OrderType orderType) throws Exception {
        StringBuffer objKey = new StringBuffer();
        objKey.append("OrderStates_");
        objKey.append(orderType.name());
        objKey.append(getSuffix(merId));
        String content = pigeon.getFlexObjectFactory().getContent(objKey.toString());
        if (StringUtils.isBlank(content)) {
            return null;
        }
        return new JSONObject(content);
    }

    public JSONObject getOrderStateDispatchRule(String merId, MerchantType merType, OrderType orderType) throws Exception {

        StringBuffer objId = new StringBuffer("OrderStateDispatchRule_");
        // These two keys append merType and orderType through their string forms rather than
        // name(), then the suffix. An example is OrderStateDispatchRule_<merType>_<orderType>_ERP.
        objId.append(merType);
        objId.append("_");
        objId.append(orderType);
        objId.append(getSuffix(merId));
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
        objId.append(getSuffix(merId));
        String content = pigeon.getFlexObjectFactory().getContent(objId.toString());
        if (StringUtils.isBlank(content)) {
            return null;
        }
        return new JSONObject(content);
    }

    public String getSpecialColumnRoleValue(String key) throws Exception {
        // Null for keys not present.
        return columnRoles_keyAndValue.get(key);
    }

    public Map<String, String> getColumnRoles_keyAndValue() {
        // Returns the live map, so caller changes are visible to getSpecialColumnRoleValue.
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
