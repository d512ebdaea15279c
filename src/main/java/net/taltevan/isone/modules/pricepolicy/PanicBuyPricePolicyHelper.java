/*
 * Routes panic-buy price lookups to a price policy chosen by a string key, from a registry holding
 * only the default normal policy that is built lazily on first use. Both public overloads look the
 * policy up and, on any exception, print the stack trace and return an empty list instead of
 * throwing.
 */
package net.taltevan.isone.modules.pricepolicy;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.pricepolicy.impl.NormalPanicbuyPricePolicy;

import org.json.JSONObject;

public class PanicBuyPricePolicyHelper {

    /**
     * 默认的价格策略
     */
    public static final String PRICEPOLICY_NORMAL = "normalPanicbuyPricePolicy";

    /**
     * Volatile so that a map filled by init is seen whole by threads that read it after it is
     * assigned.
     */
    private static volatile Map pricePolicies = null;

    private static void init(Map policies){
        policies.put(PRICEPOLICY_NORMAL,new NormalPanicbuyPricePolicy());
    }

    private static IPanicbuyPricePolicy getPricePolicy(String policyType){
        if(pricePolicies==null){
            // The map is filled before it is assigned to the shared field, so readers never see it
            // without the default entry; the null check takes no lock, so concurrent first calls
            // may each build one, each holding the same entry.
            Map policies =new ConcurrentHashMapExt();
            init(policies);
            pricePolicies = policies;
        }
        // Unknown keys give null, which surfaces as an exception in the callers and thus an empty
        // result.
        return (IPanicbuyPricePolicy)pricePolicies.get(policyType);
    }


    public static List<JSONObject> getPriceValueList(JSONObject jPanicbuy,String userId, String merchantId,int amount,Map context,String pricePolicyType){
        try{
            IPanicbuyPricePolicy pricePolicy = getPricePolicy(pricePolicyType);
            return pricePolicy.getPriceValueList(jPanicbuy, userId, merchantId, amount, context);
        }catch (Exception ex){
            ex.printStackTrace();
            return new Vector<JSONObject>();
        }
    }


    public static List<JSONObject> getPriceValueList(List<JSONObject> panicbuys,String userId, String merchantId,Map context,String pricePolicyType){
        try{
            IPanicbuyPricePolicy pricePolicy = getPricePolicy(pricePolicyType);
            return pricePolicy.getPriceValueList(panicbuys,userId,merchantId,context);
        }catch (Exception ex){
            ex.printStackTrace();
            return new Vector<JSONObject>();
        }
    }
}
