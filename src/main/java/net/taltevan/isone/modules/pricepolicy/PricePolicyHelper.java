/*
 * Looks up a product price policy by string key and delegates price-option listing to it, by
 * product id for one item or by a list of product JSON objects. The registry holds only the
 * default normal policy and is created once with double-checked locking. Failures, including an
 * unknown key, are printed and turned into an empty list.
 */
package net.taltevan.isone.modules.pricepolicy;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.pricepolicy.impl.NormalPricePolicy;

import org.json.JSONObject;

public class PricePolicyHelper {

    /**
     * 默认的价格策略
     */
    public static final String PRICEPOLICY_NORMAL = "normalPricePolicy";

    private static volatile Map pricePolicies = null;

    private static void init(Map policies){
        policies.put(PRICEPOLICY_NORMAL,new NormalPricePolicy());
    }

    private static IPricePolicy getPricePolicy(String policyType){
        if(pricePolicies==null){
            // The second null check inside the lock stops a thread that waited here from
            // rebuilding a map another thread already published.
            synchronized (PricePolicyHelper.class){
                if(pricePolicies==null){
                    Map policies =new ConcurrentHashMapExt();
                    init(policies);
                    // Assigned only after init, so the volatile read outside the lock never sees
                    // an unfilled map.
                    pricePolicies = policies;
                }
            }
        }
        return (IPricePolicy)pricePolicies.get(policyType);
    }


    public static List<JSONObject> getPriceValueList(String productId,String userId, String merchantId,int amount,Map context,String pricePolicyType){
        try{
            IPricePolicy pricePolicy = getPricePolicy(pricePolicyType);
            return pricePolicy.getPriceValueList(productId, userId, merchantId, amount, context);
        }catch (Exception ex){
            ex.printStackTrace();
            return new Vector<JSONObject>();
        }
    }


    public static List<JSONObject> getPriceValueList(List<JSONObject> products,String userId, String merchantId,Map context,String pricePolicyType){
        try{
            IPricePolicy pricePolicy = getPricePolicy(pricePolicyType);
            return pricePolicy.getPriceValueList(products,userId,merchantId,context);
        }catch (Exception ex){
            ex.printStackTrace();
            return new Vector<JSONObject>();
        }
    }
}
