/*
 * Turns per-pay-interface money totals into FinancialSum beans, looking up every interface's
 * display name from the pay interface service in one batch call.
 */
package net.taltevan.isone.modules.orderfinancial.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.orderfinancial.bean.FinancialSum;
import net.taltevan.isone.modules.price.PriceUtil;

import org.json.JSONObject;

public class FinancialSumHelper {
    /**
     * Maps each returned pay interface's "id" to its "payInterfaceName". IDs the service returns
     * no object for are absent from the map, and a missing field becomes an empty string through
     * optString.
     */
    public static Map<String,String> getPayInterfaceId2NameMap(List<String> payInterfaceIdList) throws Exception {
        List<JSONObject> payInterfaceObjList = IsoneModulesEngine.payInterfaceService.getPayInterfaces(payInterfaceIdList);
        Map<String,String> id2nameMap = new ConcurrentHashMapExt<String, String>(payInterfaceIdList.size());
        for (JSONObject jPayInterface : payInterfaceObjList ){
            id2nameMap.put(jPayInterface.optString("id"),jPayInterface.optString("payInterfaceName"));
        }
        return id2nameMap;
    }

    public static List<FinancialSum> change2FinancialSumList( Map<String, Long> payInterfaceId2moneyAmount ) throws Exception {
        // The keys are copied into an array first, giving a fixed-size list that is detached from
        // the map's key set.
        List<String> payInterfaceIdList = Arrays.asList(payInterfaceId2moneyAmount.keySet().toArray(new String[]{}));
        Map<String,String> id2nameMap = getPayInterfaceId2NameMap( payInterfaceIdList );
        List<FinancialSum> financialSums = new ArrayList<FinancialSum>(payInterfaceId2moneyAmount.size());
        FinancialSum financialSum = null;
        for( Map.Entry<String, Long> entry : payInterfaceId2moneyAmount.entrySet()){
            String payInterfaceId = entry.getKey();
            Long payMoneyAmount = entry.getValue();
            financialSum = new FinancialSum();
            financialSum.setPayMoneyAmount(payMoneyAmount);
            // Each bean keeps the raw long amount alongside the form produced by
            // PriceUtil.getMoneyValue; a null amount in the map throws NullPointerException at
            // longValue.
            financialSum.setFpayMoneyAmount(PriceUtil.getMoneyValue(payMoneyAmount.longValue()));
            financialSum.setPayInterfaceId( payInterfaceId );
            financialSum.setPayInterfaceName(id2nameMap.get(payInterfaceId));
            financialSums.add( financialSum );
        }
       return financialSums; 
    }
}
