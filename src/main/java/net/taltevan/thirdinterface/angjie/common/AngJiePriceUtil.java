/*
 * Converts price records from the ERP feed into an e-commerce price shape, then writes that shape
 * into a product's price object. changeAngJieERPPriceToEc builds, for each ERP record, an object
 * holding skuId, merchantId, erpProductId, a basePriceValue map and the special-price fields.
 * generatePrice reads that basePriceValue when a price is first built: it stores the SKU purchase
 * counts, then adds one price value per entity that has a non-blank amount. generatePriceForUpdate
 * takes the same object and rewrites the unit prices already in the price, including special
 * prices and their date window, and queues the product at those dates.
 */
package net.taltevan.thirdinterface.angjie.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AngJiePriceUtil {
    /**
     * Ignores its argument and returns the key under which basePriceValue stores the member price,
     * so generatePriceForUpdate can look up entity c_101 under "MemberPrice".
     */
    public static String getMemberPriceKey(String ecMemberPriceKey) {
        return "MemberPrice";
    }

    /**
     * Each ERP record yields one output object, in input order. Any exception, such as a null
     * entry from optJSONObject, is caught here and printed, and the loop stops, so only the
     * records converted before it are returned.
     */
    public static JSONArray changeAngJieERPPriceToEc(JSONArray jERPPrices) throws Exception {
        JSONArray ecPrices = new JSONArray();
        try {
            if (jERPPrices.length() > 0) {
                for (int i = 0; i < jERPPrices.length(); i++) {
                    JSONObject jErpPrice = jERPPrices.optJSONObject(i);
                    JSONObject ecPrice = new JSONObject();
                    JSONObject basePriceValue = new JSONObject();

                    //必填字段都添加上
                    String skuId = jErpPrice.optString("skuId");
                    // The merchant id is resolved from the record's acId through
                    // AngJieInterfaceUtil rather than read directly.
                    String acId = jErpPrice.optString("acId");
                    String merchantId = AngJieInterfaceUtil.getMId(acId);
                    String erpProductId = jErpPrice.optString("productId");
                    String cPrice = jErpPrice.optString("cPrice");
                    String cPriceDisc = jErpPrice.optString("cPriceDisc");
                    String cPriceMem = jErpPrice.optString("cPriceMem");
                    String cPriceMin = jErpPrice.optString("cPriceMin");
                    String cWprice = jErpPrice.optString("cWprice");
                    String priceType = jErpPrice.optString("priceType");
                    String beginTime = jErpPrice.optString("cDiscStDt");
                    String endTime = jErpPrice.optString("cDiscEnDt");

                    // The purchase counts are fixed for every record, not taken from the ERP data;
                    // generatePrice later writes them to the SKU.
                    basePriceValue.put("isInheritPrice", false);
                    basePriceValue.put("OnceMustBuyCount", 1);
                    basePriceValue.put("SellableCount", 100);
                    basePriceValue.put("SecuritySellableCount", 1);
                    basePriceValue.put("MemberPrice",cPrice);
                    // optDouble yields NaN for a missing or non-numeric cPriceMem, and NaN > 0 is
                    // false, so c_102 is added only for a positive number. generatePrice picks it
                    // up only if c_102 is among the member groups it reads.
                    if (jErpPrice.optDouble("cPriceMem")> 0) {
                        basePriceValue.put("c_102",cPriceMem);
                    }
                    basePriceValue.put("entity_securitySellPrice",cPriceMin);
                    basePriceValue.put("entity_wholesalePrice",cWprice);
                    basePriceValue.put("moneyTypeId","moneytype_RMB");
                    basePriceValue.put("skuId",skuId);

                    ecPrice.put("skuId",skuId);
                    ecPrice.put("merchantId",merchantId);
                    ecPrice.put("erpProductId",erpProductId);
                    ecPrice.put("basePriceValue",basePriceValue);
                    // The special price and its window are kept outside basePriceValue;
                    // generatePriceForUpdate reads them from this level.
                    ecPrice.put("specialPrice", cPriceDisc);
                    ecPrice.put("specialBeginTime", beginTime);
                    ecPrice.put("specialEndTime", endTime);
                    ecPrices.put(ecPrice);
                }
            }
        } catch(Exception ex){
            ex.printStackTrace();
        }
        return ecPrices;
    }

    /**
     * Returns null for a null jPrice, and returns jPrice unchanged when basePriceValue is null.
     * Otherwise it mutates jPrice in place and also returns it.
     */
    public static JSONObject generatePrice(String productId,String merchantId,JSONObject jPrice, JSONObject basePriceValue ,String skuId) throws Exception {
        if (jPrice == null) return null;
        if (basePriceValue != null) {
            String moneyTypeId = basePriceValue.optString("moneyTypeId");
            if(StringUtils.isBlank(moneyTypeId))
                moneyTypeId = PriceUtil.getDefaultMoneyTypeId("head_merchant");
            // optDouble gives NaN when MemberPrice is missing. The amount is converted to a long
            // with multiply100, the same as every other amount written below.
            Double doubleMemberPrice = basePriceValue.optDouble("MemberPrice");
            long longMemberPrice = PriceUtil.multiply100(doubleMemberPrice);
            boolean isInheritPrice = basePriceValue.optBoolean("isInheritPrice");
            jPrice.put("isInheritPrice", isInheritPrice);
            String newSkuid = basePriceValue.optString("skuId");
            int onceMustBuyCount = basePriceValue.optInt("OnceMustBuyCount");
            // optInt returns 0 for a missing key, so an absent count is written as 0. The counts
            // go to the SKU service before any price value is set.
            IsoneModulesEngine.pskuService.setOnceMustBuyCount(productId, skuId, onceMustBuyCount);
            int sellableCount = basePriceValue.optInt("SellableCount");
            IsoneModulesEngine.pskuService.setSellableCount(productId, skuId, sellableCount);
            int securitySellableCount = basePriceValue.optInt("SecuritySellableCount");
            IsoneModulesEngine.pskuService.setSecuritySellableCount(productId, skuId, securitySellableCount);

            // Each entity that the price service lists under "values" is matched by its id against
            // a key in basePriceValue. Entities with no amount there are skipped.
            JSONObject jOtherEntities = IsoneModulesEngine.priceService.getOtherEntities();
            JSONArray jOthers = null;
            if (jOtherEntities != null) {
                jOthers = jOtherEntities.optJSONArray("values");
                if (jOthers != null) {
                    for (int i = 0; i < jOthers.length(); i++) {
                        JSONObject otherEntity = jOthers.optJSONObject(i);
                        String entityId = otherEntity.optString("id");
                        String sPrice = basePriceValue.optString(entityId);
                        if (!StringUtils.isBlank(sPrice)) {
                            // parseDouble throws NumberFormatException on a non-numeric amount.
                            // Nothing here catches it, so it reaches the caller after the earlier
                            // entries were already written.
                            Double doublePrice = Double.parseDouble(sPrice);
                            long longPrice = PriceUtil.multiply100(doublePrice);

                            JSONObject priceValue = new JSONObject();
                            priceValue.put("skuId", skuId);
                            priceValue.put("entityTypeId", "entitytype_other");
                            priceValue.put("entityId", entityId);
                            priceValue.put("unitPrice", longPrice);
                            priceValue.put("moneyTypeId", moneyTypeId);
                            // Other-entity prices are stored with payable "N", while the
                            // user-group prices below use "Y".
                            priceValue.put("payable", "N");
                            priceValue.put("isSpecialPrice", "N");
                            priceValue.put("direction", "0");
                            PriceUtil.setPriceValue(jPrice, priceValue, skuId, "entitytype_other", entityId);
                        }
                    }
                }
            }

            // The c_101 user-group price is written whenever basePriceValue is present, even if
            // MemberPrice was missing.
            JSONObject priceValue = new JSONObject();
            priceValue.put("skuId", skuId);
            priceValue.put("entityTypeId", "entitytype_usergroup");
            priceValue.put("entityId", "c_101");
            priceValue.put("unitPrice", longMemberPrice);
            priceValue.put("moneyTypeId", moneyTypeId);
            priceValue.put("payable", "Y");
            priceValue.put("isSpecialPrice", "N");
            priceValue.put("direction", "0");
            PriceUtil.setPriceValue(jPrice, priceValue, skuId, "entitytype_usergroup", "c_101");

            // Each member group returned for this merchant gets its own price when basePriceValue
            // holds a non-blank amount under the group's id. getString throws if a group has no
            // id.
            List<JSONObject> memberGroups = IsoneModulesEngine.memberService.getAllMemberGroups("c_101", "c_110", merchantId);
            for (int i = 0; i < memberGroups.size(); i++) {
                JSONObject entityObj = memberGroups.get(i);
                if (entityObj != null) {
                    String entityId = entityObj.getString("id");
                    String sPrice = basePriceValue.optString(entityId);
                    if (!StringUtils.isBlank(sPrice)) {
                        Double doublePrice = Double.parseDouble(sPrice);
                        long longPrice = PriceUtil.multiply100(doublePrice);

                        priceValue = new JSONObject();
                        priceValue.put("skuId", skuId);
                        priceValue.put("entityTypeId", "entitytype_usergroup");
                        priceValue.put("entityId", entityId);
                        priceValue.put("unitPrice", longPrice);
                        priceValue.put("moneyTypeId", moneyTypeId);
                        priceValue.put("payable", "Y");
                        priceValue.put("isSpecialPrice", "N");
                        priceValue.put("direction", "0");
                        PriceUtil.setPriceValue(jPrice, priceValue, skuId, "entitytype_usergroup", entityId);
                    }
                }
            }
        }
        return jPrice;
    }

    /**
     * Updates only the price values that already exist in jPrice; nothing new is added. Returns
     * jPrice unchanged when priceInfo has no basePriceValue.
     */
    public static JSONObject generatePriceForUpdate(String productId,String merchantId, JSONObject jPrice, JSONObject priceInfo, String skuId) throws Exception{
        if (jPrice == null) {
            return null;
        }
        JSONObject basePriceValue = priceInfo.optJSONObject("basePriceValue");
        if(basePriceValue==null) return jPrice ;

        // 处理动态Price
        List<JSONObject> jPriceValueList = PriceUtil.getPriceValueList(jPrice);
        for (JSONObject priceValue:jPriceValueList){
            String priceKey = priceValue.optString("entityId");
            // Entity c_101 maps to the "MemberPrice" key. Every other entity id is used as the
            // basePriceValue key as it stands.
            if(priceKey.equals("c_101")) priceKey = AngJiePriceUtil.getMemberPriceKey(priceKey);
            String entityTypeId = priceValue.optString("entityTypeId");
            String priceValueId = priceValue.optString("priceValueId");
            String isSpecialPrice = priceValue.optString("isSpecialPrice");
            String priceKeyValue = basePriceValue.optString(priceKey);
            long lPriceKeyValue = 0;
            // Special-price rows take their amount from priceInfo's specialPrice instead of
            // basePriceValue.
            if (isSpecialPrice.equals("Y")){
                priceKeyValue = priceInfo.optString("specialPrice");
                lPriceKeyValue = priceInfo.optLong("specialPrice");
            }
            if(StringUtils.isNotBlank(priceKeyValue) )
            {
               if (NumberUtils.toDouble(priceKeyValue)>0 ){
                Double dPriceKeyValue =Double.parseDouble(priceKeyValue);
                lPriceKeyValue=PriceUtil.multiply100(dPriceKeyValue);
                priceValue.put("unitPrice", lPriceKeyValue);
                if (isSpecialPrice.equals("Y")){
                // Dates must be "yyyy-MM-dd". The parse gives midnight at the start of that day in
                // the default time zone, and ParseException propagates to the caller on any other
                // format.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                Date begDate = null;
                Date spEndDate = null;
                String specialBegTime = priceInfo.optString("specialBeginTime");
                String specialEndTime = priceInfo.optString("specialEndTime");
                if(StringUtils.isNotBlank(specialBegTime))
                    begDate = formatter.parse(specialBegTime);
                else
                    begDate =  new Date();
                if (StringUtils.isNotBlank(specialEndTime))
                    spEndDate = formatter.parse(specialEndTime);
                priceValue.put("beginDateTime",begDate.getTime());
                if(spEndDate!=null)
                    priceValue.put("endDateTime",spEndDate.getTime());
                }
                // priceKey, which is "MemberPrice" for c_101, is passed as the entity id to
                // updatePriceValue.
                PriceUtil.updatePriceValue(jPrice,priceValue,skuId,entityTypeId,priceKey,priceValueId);
                // The product is queued under "specialUpdateProductIndex" at the begin time and,
                // when one is set, the end time of the special price.
                if (PriceUtil.isSpecial(priceValue)){
                    long beginDate = priceValue.optLong("beginDateTime");
                    // optLong gives 0 when endDateTime is absent. formatEndDate is still computed
                    // then, but the 0 check below keeps it out of the queue.
                    long endDate = priceValue.optLong("endDateTime");
                    String formatBeginDate = DateUtil.getStringDate(beginDate,"yyyyMMddHHmmss");
                    String formatEndDate = DateUtil.getStringDate(endDate,"yyyyMMddHHmmss");
                    IsoneModulesEngine.dateQueueService.addQueue("specialUpdateProductIndex",formatBeginDate,productId);
                    if (endDate > 0)
                        IsoneModulesEngine.dateQueueService.addQueue("specialUpdateProductIndex",formatEndDate,productId);
                }
               }
            }

        }
        // jPrice is mutated in place; returning it allows calls to be chained the same way as with
        // generatePrice.
        return jPrice;
    }
}
