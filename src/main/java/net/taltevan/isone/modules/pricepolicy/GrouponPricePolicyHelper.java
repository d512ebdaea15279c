/*
 * Routes groupon price lookups to a price policy chosen by a string key, from a registry that
 * holds only the default normal policy. The registry map is built on the first lookup under the
 * class lock. Both public overloads go through that lookup and turn any failure into a printed
 * stack trace and an empty list.
 */
package net.taltevan.isone.modules.pricepolicy;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.pricepolicy.impl.NormalGrouponPricePolicy;

import org.json.JSONObject;

public class GrouponPricePolicyHelper {

    /**
     * 默认的价格策略
     */
    public static final String PRICEPOLICY_NORMAL = "normalGrouponPricePolicy";

    /**
     * Stays null until the first lookup, and is only read and written inside the synchronized
     * getPricePolicy.
     */
    private static Map pricePolicies = null;

    private static void init(Map policies){
        policies.put(PRICEPOLICY_NORMAL,new NormalGrouponPricePolicy());
    }

    private static synchronized IGrouponPricePolicy getPricePolicy(String policyType){
        if(pricePolicies==null){
            pricePolicies =new ConcurrentHashMapExt();
            init(pricePolicies);
        }
        // An unregistered key yields null here, which makes the caller's policy call throw and so
        // return an empty list.
        return (IGrouponPricePolicy)pricePolicies.get(policyType);
    }


    public static List<JSONObject> getPriceValueList(JSONObject jGroupon,String userId, String merchantId,int amount,Map context,String pricePolicyType){
        try{
            IGrouponPricePolicy pricePolicy = getPricePolicy(pricePolicyType);
            return pricePolicy.getPriceValueList(jGroupon, userId, merchantId, amount, context);
        }catch (Exception ex){
            ex.printStackTrace();
            return new Vector<JSONObject>();
        }
    }


    public static List<JSONObject> getPriceValueList(List<JSONObject> groupons,String userId, String merchantId,Map context,String pricePolicyType){
        try{
            IGrouponPricePolicy pricePolicy = getPricePolicy(pricePolicyType);
            return pricePolicy.getPriceValueList(groupons,userId,merchantId,context);
        }catch (Exception ex){
            ex.printStackTrace();
            return new Vector<JSONObject>();
        }
    }
}
