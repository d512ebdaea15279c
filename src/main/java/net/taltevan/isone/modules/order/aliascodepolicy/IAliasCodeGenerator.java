/*
 * Contract for producing an order's alias code from its JSON.
 */
package net.taltevan.isone.modules.order.aliascodepolicy;

import org.json.JSONObject;

public interface IAliasCodeGenerator {

    String getAliasCode(JSONObject jOrder) throws Exception;
}
