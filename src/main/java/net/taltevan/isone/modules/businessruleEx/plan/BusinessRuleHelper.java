/*
 * Static helpers for business rule setup. One part is a cached map from rule type to display name,
 * loaded from the pigeon store. The other part fetches a merchant's payments for an order type and
 * checks that list by each entry's payInterface id. Failures are printed and turned into empty or
 * default results, not thrown.
 */
package net.taltevan.isone.modules.businessruleEx.plan;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.payment.PaymentHelper;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class BusinessRuleHelper {

    /**
     * A process-wide cache shared by all callers. A refresh replaces it rather than merging into
     * it.
     */
    public static JSONObject ruleTypeNames;
    public static JSONObject getRuleTypeNames(boolean refresh)throws Exception{
        // Without refresh, the loaded object is reused. Blank stored content still sets an empty
        // object, so a missing entry is not fetched again on every call.
        if(!refresh&&ruleTypeNames!=null){
            return ruleTypeNames;
        }
        String s = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent("businessRule_ActionTypeName_All");
        if(StringUtils.isNotBlank(s)){
            ruleTypeNames = new JSONObject(s);
        }else{
            ruleTypeNames = new JSONObject();
        }
        return ruleTypeNames;
    }
    public static String getRuleTypeName(String ruleType)throws Exception{
        JSONObject ruleTypeNames = BusinessRuleHelper.getRuleTypeNames(false);
        if(ruleTypeNames==null){
            return "";
        }
        // Rule types that are not in the map give an empty string from optString.
        return ruleTypeNames.optString(ruleType);
    }

    /**
     * 根据订单类型获取权限内的支付方式
     * @param merchantId
     * @param ot
     * @return
     */
    public static List<JSONObject> getAllPayments(String merchantId, OrderType ot){
        try {
            return PaymentHelper.getMerchantAllPaymentsByOrderType(merchantId, ot);
        }catch (Exception e){
            e.printStackTrace();
        }
        // This is reached only when the lookup throws, so callers get an empty list rather than
        // null.
        return new ArrayList<JSONObject>();

    }

    public static Map getShowDepositAndPoint(List<JSONObject> payments){
        try{
            /**判断是否显示积分付款**/
            Map p = new ConcurrentHashMap();
            p.put("showPointPay",false);
            p.put("showDepositPay",false);
            for(JSONObject obj:payments){
                JSONObject payInterface = obj.optJSONObject("payInterface");
                // Entries without a payInterface object are skipped instead of causing a failure.
                if(payInterface == null){
                    continue;
                }
                if(payInterface.optString("id").equals("payi_4")){
                    p.put("showPointPay",true);
                }
                /**判断是否显示预存款付款**/
                if(payInterface.optString("id").equals("payi_5")){
                    p.put("showDepositPay",true);
                }
                /**判断是否显示我的小钱包付款**/
                if(payInterface.optString("id").equals("payi_5_1")){
                    p.put("showMyWalletPay",true);
                }
            }
            return p;
        }catch (Exception e){
            e.printStackTrace();
        }
        // Null comes back only if the loop throws, for example on a null payments list.
        return null;
    }

    /**
     * 是否能使用票务卡支付
     * @param payments
     * @return
     */
    public static boolean isCanUseTicketCardPay(List<JSONObject> payments){
        try{
           for(JSONObject obj:payments){
               JSONObject payInterface = obj.optJSONObject("payInterface");
               if(payInterface == null){
                   continue;
               }
               // Returns on the first payi_2 match. An empty list, or a null list (whose exception
               // is caught), gives false.
               if(payInterface.optString("id").equals("payi_2")){
                   return true;
               }
           }
       }catch (Exception e){
           e.printStackTrace();
       }
        return false;
    }
    /**
     * 是否能使用保管卡支付
     * @param payments
     * @return
     */
    public static boolean isCanUseStoredCardPay(List<JSONObject> payments){
        try{
           for(JSONObject obj:payments){
               JSONObject payInterface = obj.optJSONObject("payInterface");
               if(payInterface == null){
                   continue;
               }
               // Same scan as the ticket card check, but it matches payi_10.
               if(payInterface.optString("id").equals("payi_10")){
                   return true;
               }
           }
       }catch (Exception e){
           e.printStackTrace();
       }
        return false;
    }


}
