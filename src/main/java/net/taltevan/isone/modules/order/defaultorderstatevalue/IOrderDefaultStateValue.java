/*
 * Contract for objects that build an order's default state JSON and report the state key it
 * belongs under.
 */
package net.taltevan.isone.modules.order.defaultorderstatevalue;

import org.json.JSONObject;

public interface IOrderDefaultStateValue {
    public JSONObject getDefaultOrderStateValue(JSONObject jOrder) throws Exception;

    /**
     * 获取状态key字符串。
     */
    public String getStateKey();

}
