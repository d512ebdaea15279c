/*
 * Helpers that turn stored presents into what callers need: a list filtered to presents whose head
 * SKU can be sold, that SKU's sellable count, and a price. Presents come from the present service
 * and SKU data from IsoneModulesEngine.pskuService. A price is either the present's own price
 * field or the normal price policy's figure scaled by the present's rate. No state is kept, so
 * every call reads the services afresh.
 */
package net.taltevan.isone.modules.present;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.SkuUtil;
import net.taltevan.isone.modules.pricepolicy.PricePolicyHelper;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

public class PresentUtil {
    
    /** 获取赠品有序列表 */

    public static List<JSONObject> getPresentList(String merchantId,String columnId) throws Exception {
    	// Keeps the order of the merchant and column sort list, and drops ids whose record is gone
    	// (null) and presents that fail the sellability check below.
    	List<JSONObject> result = new Vector<JSONObject>();
        //获取赠品sortlist
        List<SortListObject> pList = IsoneModulesEngine.presentService.getSortListObject(merchantId,columnId);
        for (int i=0;i < pList.size();i++){
            JSONObject jPresent = new JSONObject();
            jPresent = IsoneModulesEngine.presentService.getObjectByID(pList.get(i).getObjid());

            if (jPresent != null && getPresentSellableCountWithZeroSell(jPresent)) { //有可销售库存或者0库存可售
                result.add(jPresent);
            }
        }

        return result;
    }
    /**
     * 0预售判断总控
     */
    public static boolean getPresentSellableCountWithZeroSell(JSONObject jPresent) throws Exception {
        String productId = jPresent.optString("productId");
        List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
        JSONObject headSku = SkuUtil.getHeadSku(skus);
        JSONObject jSkuCountObject = null;
        long sellCount = 0;
        if (headSku != null) {
            jSkuCountObject = IsoneModulesEngine.pskuService.getSkuInventory(productId, headSku);
            if(jSkuCountObject==null){
                return Boolean.FALSE;
            }else{
                long zeroSellAble = jSkuCountObject.optLong("zeroSellable");
                long zeroSellCount = jSkuCountObject.optLong("zeroSellCount");
                // optLong parses numeric strings, so a stored "1" passes here as well as the
                // number 1.
                if(zeroSellAble==1){
                    return Boolean.TRUE;
                }
                sellCount = jSkuCountObject.optLong("sellableCount");
                if (sellCount > 0) {
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }
    /**
     * Returns 0 when the product has no head SKU; otherwise it returns the count pskuService
     * reports for that SKU.
     */
    public static long getPresentSellableCount(JSONObject jPresent) throws Exception {
        String productId = jPresent.optString("productId");
        List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
        JSONObject headSku = SkuUtil.getHeadSku(skus);
        long sellableCount = 0;
        if (headSku != null) {
            sellableCount = IsoneModulesEngine.pskuService.getSellableCount(productId, headSku);
        }
        return sellableCount;
    }

    /**
     * A positive fixed price field always wins; otherwise a positive rate is taken as a percentage
     * of the normal policy's totalPrice for quantity 1. A missing rate reads as NaN, which fails
     * the > 0 test, so the result is 0. Any exception, including one from get(0) on an empty price
     * list, is printed and yields 0.
     */
    public static long getPresentPrice(JSONObject jPresent, String userId) {
        long price = 0;
        try {
            long lPrice = jPresent.optLong("price");
            double dbRate = jPresent.optDouble("rate");
            String productId =  jPresent.optString("productId");
            String merchantId = jPresent.optString("merchantId");

            JSONObject attrs = jPresent.optJSONObject("attrs");
            if (attrs == null || attrs.length() == 0) {
                attrs = new JSONObject();
            }
            if (lPrice > 0) {
                price = lPrice;
            } else if (dbRate > 0) {
                String priceContext = "{factories:[{factory:RPF}]}";
                JSONObject jContext = new JSONObject(priceContext);
                jContext.put("attrs", attrs);
                Map cxt = jContext.getObjectMap();

                List<JSONObject> prices = PricePolicyHelper.getPriceValueList(productId,userId,merchantId,1,cxt,"normalPricePolicy");
                JSONObject priceValue = prices.get(0);
                long jTotalPrice = priceValue.optLong("totalPrice");

                // Example: a rate of 85 becomes 0.85, and with a totalPrice of 2000 the product is
                // 1700; longValue truncates any fraction.
                double rate = PriceUtil.div(dbRate,new BigDecimal("100").doubleValue(),2);

                price = new BigDecimal(PriceUtil.mul(new BigDecimal(jTotalPrice).doubleValue(),rate)).longValue();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return price;
    }

    /**
     * Chooses the price the same way as getPresentPrice but bases the rate on unitPrice and
     * reports failure instead of hiding it. hasErr is true when the policy returns no prices or
     * anything throws, so callers can tell a real 0 from a failed lookup.
     */
    public static JSONObject getObjectByPresentPrice(JSONObject jPresent, String userId) throws Exception {
        long price = 0;
        boolean hasErr = Boolean.FALSE;
        try {
            long lPrice = jPresent.optLong("price");
            double dbRate = jPresent.optDouble("rate");
            String productId =  jPresent.optString("productId");
            String merchantId = jPresent.optString("merchantId");

            JSONObject attrs = jPresent.optJSONObject("attrs");
            if (attrs == null || attrs.length() == 0) {
                attrs = new JSONObject();
            }
            if (lPrice > 0) {
                price = lPrice;
            } else if (dbRate > 0) {
                String priceContext = "{factories:[{factory:RPF}]}";
                JSONObject jContext = new JSONObject(priceContext);
                jContext.put("attrs", attrs);
                Map cxt = jContext.getObjectMap();

                List<JSONObject> prices = PricePolicyHelper.getPriceValueList(productId,userId,merchantId,1,cxt,"normalPricePolicy");
                if(prices==null||prices.size()==0){
                    hasErr = Boolean.TRUE;
                }else{
                    JSONObject priceValue = prices.get(0);
                    long unitPrice = priceValue.optLong("unitPrice");
                    double rate = PriceUtil.div(dbRate,new BigDecimal("100").doubleValue(),2);
                    price = PriceUtil.mulString(String.valueOf(unitPrice),String.valueOf(rate));
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            hasErr = Boolean.TRUE;
        }
        JSONObject jResult = new JSONObject();
        jResult.put("price",price);
        jResult.put("hasErr",hasErr);
        return jResult;
    }
}
