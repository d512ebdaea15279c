/*
 * Orders pay record JSON objects by their "payInterfaceId" string, ignoring case. A missing id
 * reads as the empty string and sorts first, and any argument that is not a JSONObject compares
 * equal.
 */
package net.taltevan.isone.modules.financials.sales.salesreport.utils;

import java.util.Comparator;

import org.json.JSONObject;

class SortPayRecArray implements Comparator<Object>  {

    @Override
    public int compare(Object o1, Object o2){
        if( !(o1 instanceof JSONObject) || !(o2 instanceof JSONObject)){
            return 0;
        }
        JSONObject jo1 = (JSONObject)o1;
        JSONObject jo2 = (JSONObject)o2;
        return jo1.optString("payInterfaceId").compareToIgnoreCase(jo2.optString("payInterfaceId"));
    }
}
