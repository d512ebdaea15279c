/*
 * Contract for an order state change: a JSON-verdict permission check, the update itself and a
 * follow-up step, all driven by a parameter map.
 */
package net.taltevan.isone.modules.order.orderstateupdatepolicy;

import java.util.Map;

import org.json.JSONObject;

public interface IOrderStateUpdate {

    public JSONObject doBeforeUpdateOrderState(Map params) throws Exception;

    public boolean doAfterUpdateOrderState(Map params) throws Exception;

    public boolean updateOrderState(Map params) throws Exception;

}
