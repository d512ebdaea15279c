/*
 * Static helpers for the ERP docking integration. They check the head-merchant isDocking argument,
 * decide whether a user is a downline member, convert N-style flags to 0/1, build {skuId,
 * merchantId} lists from SKU data, split an array-shaped string into a JSONArray, and queue a
 * failed stock update for rollback. Most helpers catch exceptions and fall back to "N", false or
 * null, so callers get a default value instead of an error. The List-based SKU builders call the
 * product SKU service once for each input element.
 */
package net.taltevan.thirdinterface.taifu;

import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 第三方util
 */
public class ThirdUtils {
    /**
     * Returns "Y" only when every check passes: isDocking is "1", the user has
     * DynaAttrs.attr_tf_1154 with a non-blank valueId, and the flex content for that valueId
     * parses to JSON whose value is exactly "1". Any other outcome, including a null jUser, yields
     * "N".
     */
    public static String getIsDownlineMember(JSONObject jUser){
        try{
            JSONObject isDrockingJSON= SysArgumentUtil.getSysArgument("head_merchant", "col_sysargument", "isDocking");
            if(isDrockingJSON==null){
                return "N";
            }
            String isDrocking=isDrockingJSON.optString("value");
            // Returns "N" when the value is blank or anything other than exactly "1", such as "0",
            // " 1" or "true".
            if(!StringUtils.isNotBlank(isDrocking)||!isDrocking.equals("1")){
                return "N";
            }
            JSONObject jDynaAttrs=jUser.optJSONObject("DynaAttrs");
            if(jDynaAttrs==null){
                return "N";
            }
            JSONObject jAttr_tf_1154=jUser.optJSONObject("DynaAttrs").optJSONObject("attr_tf_1154");
            if(jAttr_tf_1154==null){
                return "N";
            }
            String attrValueId=jAttr_tf_1154.optString("valueId");
            if(!StringUtils.isNotBlank(attrValueId))
                return "N";

            // If the content returned for valueId is not a JSON object string, this constructor
            // throws and the catch below returns "N".
            JSONObject jAttrValue=new JSONObject(
                StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(attrValueId));

            String attrValue=jAttrValue.optString("value");
            if(!StringUtils.isNotBlank(attrValue))
                return "N";
            if(!attrValue.equals("1")){
                return "N";
            }

            return "Y";
        }catch(Exception ex){
            return "N";
        }
    }

    /**
     * Maps exactly "N" to "0" and every other value, including "n", "Y" or an empty string, to
     * "1". A null attr throws NullPointerException because equals is called on it.
     */
    public static String changeAttr(String attr) throws Exception{
        String attrResult="0";
        if(attr.equals("N")){
            attrResult="0";
        }else{
            attrResult="1";
        }
        return attrResult;
    }

    /**
     * 根据配置的模式返回相应的skuId.若配置的模式为"1"只返回inventoryMode为"1"的skuId,否则返回所有skuId
     */
    public static JSONArray getSkuIds(List<JSONObject> skus,String merchantId){
        // Each kept entry carries the input skuId, not the skuId returned by the lookup, plus
        // merchantId. An empty list returns null rather than an empty array. Any exception, such
        // as null skus, a null inventoryMode or a failing lookup, is printed and also returns
        // null.
        JSONArray skuJSONArray=new JSONArray();
        try{
        // This is read before the empty check, so the merchant argument is consulted even when
        // skus is empty.
        String inventoryMode=MerchantSysArgumentUtil.isEnableInventoryMode();
        if(skus.size()<=0){
            return null;
        }
        // Example: with inventoryMode "1", input
        // [{skuId:a,inventoryMode:1},{skuId:b,inventoryMode:0}], where both SKUs resolve to a
        // non-blank skuId, gives [{skuId:a,merchantId:m}]. In any other mode, both SKUs are kept.
        if(inventoryMode.equals("1")){
            for (int i = 0; i < skus.size(); i++) {
                JSONObject skuJSON = skus.get(i);
                String realSKUId=skuJSON.optString("skuId");
                //此处判断统一产品下的skuId是否为真实skuId
                JSONObject jsonObject=IsoneModulesEngine.pskuService.getRealSkuId2ProductIdObject(merchantId,realSKUId);
                if(jsonObject!=null){
                    String ecSkuId=jsonObject.optString("skuId");
                    if(StringUtils.isNotBlank(ecSkuId)){
                        // This compares the input SKU's inventoryMode as a string. A missing field
                        // gives "", so that SKU is dropped in this mode.
                        if(skuJSON.optString("inventoryMode").equals("1")){
                            JSONObject newSKUJSON=new JSONObject();
                            newSKUJSON.put("skuId",skuJSON.optString("skuId"));
                            newSKUJSON.put("merchantId",merchantId);
                            skuJSONArray.put(newSKUJSON);
                        }
                    }
                }
            }
        }else{
            for (int i = 0; i < skus.size(); i++) {
                JSONObject skuJSON = skus.get(i);
                String realSKUId=skuJSON.optString("skuId");
                //此处判断统一产品下的skuId是否为真实skuId
                JSONObject jsonObject=IsoneModulesEngine.pskuService.getRealSkuId2ProductIdObject(merchantId,realSKUId);
                if(jsonObject!=null){
                    String ecSkuId=jsonObject.optString("skuId");
                    if(StringUtils.isNotBlank(ecSkuId)){
                        JSONObject newSKUJSON=new JSONObject();
                        newSKUJSON.put("skuId",skuJSON.optString("skuId"));
                        newSKUJSON.put("merchantId",merchantId);
                        skuJSONArray.put(newSKUJSON);
                    }
                }

            }
        }
        return skuJSONArray;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Filters the same way as the two-argument overload, but appends to the caller's jsonArray and
     * returns that same instance. On an exception it returns null, while entries added before the
     * failure stay in jsonArray. On an empty skus it returns null and leaves jsonArray untouched.
     */
    public static JSONArray getSkuIds(List<JSONObject> skus,String merchantId,JSONArray jsonArray){
        try{
            String inventoryMode=MerchantSysArgumentUtil.isEnableInventoryMode();
            if(skus.size()<=0){
                return null;
            }
            if(inventoryMode.equals("1")){
                for (int i = 0; i < skus.size(); i++) {
                    JSONObject skuJSON = skus.get(i);
                    String realSKUId=skuJSON.optString("skuId");
                    //此处判断统一产品下的skuId是否为真实skuId
                    JSONObject jsonObject=IsoneModulesEngine.pskuService.getRealSkuId2ProductIdObject(merchantId,realSKUId);
                    if(jsonObject!=null){
                        String ecSkuId=jsonObject.optString("skuId");
                        if(StringUtils.isNotBlank(ecSkuId)){
                            if(skuJSON.optString("inventoryMode").equals("1")){
                                JSONObject newSKUJSON=new JSONObject();
                                newSKUJSON.put("skuId",skuJSON.optString("skuId"));
                                newSKUJSON.put("merchantId",merchantId);
                                jsonArray.put(newSKUJSON);
                            }
                        }
                    }
                }
            }else{
                for (int i = 0; i < skus.size(); i++) {
                    JSONObject skuJSON = skus.get(i);
                    String realSKUId=skuJSON.optString("skuId");
                    //此处判断统一产品下的skuId是否为真实skuId
                    JSONObject jsonObject=IsoneModulesEngine.pskuService.getRealSkuId2ProductIdObject(merchantId,realSKUId);
                    if(jsonObject!=null){
                        String ecSkuId=jsonObject.optString("skuId");
                        if(StringUtils.isNotBlank(ecSkuId)){
                            JSONObject newSKUJSON=new JSONObject();
                            newSKUJSON.put("skuId",skuJSON.optString("skuId"));
                            newSKUJSON.put("merchantId",merchantId);
                            jsonArray.put(newSKUJSON);
                        }
                    }

                }
            }
            return jsonArray;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Unlike the List overloads, this applies no inventory-mode filter and no SKU lookup: every
     * element is copied as {skuId, merchantId}. An element that is not a JSON object makes
     * optJSONObject return null and the next call throw, so the whole method returns null. An
     * empty array also returns null.
     */
    public static JSONArray getSkuIds(JSONArray skus,String merchantId){
        JSONArray skuJSONArray=new JSONArray();
        try{
            if(skus.length()<=0){
                return null;
            }
                for (int i = 0; i < skus.length(); i++) {
                    JSONObject skuJSON = skus.optJSONObject(i);
                    JSONObject newSKUJSON=new JSONObject();
                    // optString gives "" when skuId is missing, so such an element still produces
                    // an entry with an empty skuId.
                    newSKUJSON.put("skuId",skuJSON.optString("skuId"));
                    newSKUJSON.put("merchantId",merchantId);
                    skuJSONArray.put(newSKUJSON);
                }
            return skuJSONArray;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 判断该ERP接口是否开启
     */
    public static boolean isEnableThirdInterface()throws Exception{
        // Runs the same isDocking test as the start of getIsDownlineMember. Although it declares
        // Exception, every failure is caught and reported as false.
        try{
            JSONObject isDrockingJSON= SysArgumentUtil.getSysArgument("head_merchant", "col_sysargument", "isDocking");
            if(isDrockingJSON==null){
                return false;
            }
            String isDrocking=isDrockingJSON.optString("value");
            if(!StringUtils.isNotBlank(isDrocking)||!isDrocking.equals("1")){
                return false;
            }
            return true;
        }catch(Exception ex){
            return false;
        }
    }

    /**
     * String转换成JSONArray
     */
    public static JSONArray convertJson(String result) throws Exception{

        JSONArray tempArray=null;

        try{

            // Drops the first and last characters, taken to be the enclosing brackets. A null or
            // empty result throws here, before tempArray is created, so the method returns null.
            result=result.substring(1,result.length()-1);

            // Splitting on "}," removes the closing brace from every piece except the last.
            // Example: [{"skuId":"007","q":1},{"skuId":"8"}] becomes the pieces
            // {"skuId":"007","q":1 and {"skuId":"8"}.
            String[] pieces=result.split("},");
            if(tempArray==null){
                tempArray=new JSONArray();
            }

            // count is the 1-based position used to decide whether a piece lost its "}". It
            // advances only when a piece with skuId is processed. While count is below pieceCount,
            // the brace is restored before parsing. In the example, piece 1 (count 1) gets "}"
            // appended, and piece 2 (count 2 equals pieceCount 2) is parsed unchanged.
            int count=1;
            int pieceCount=pieces.length;
            for(String piece:pieces){

                // Splitting on "," only serves to find the skuId field; the whole piece is still
                // parsed as one object below.
                String[] fields=piece.split(",");
                for(String field:fields) {
                    // Pieces with no "skuId" field are dropped. The skuId value is the raw text
                    // after the first ':' of that field, without quotes or closing brace, so
                    // leading zeros stay; it is stored back as a String.
                    if(field.contains("skuId")){
                        String[] keyValue=field.split(":");
                        String value=keyValue[1].replace("\"","").replace("}","").trim();
                        if(count!=pieceCount){
                            piece=piece+"}";
                            count++;
                        }else{
                            count++;
                        }
                        JSONObject jSku=new JSONObject(piece);
                        jSku.put("skuId",value);
                        tempArray.put(jSku);
                        // Stops after the first field containing skuId, so each piece adds at most
                        // one object.
                        break;
                    }

                }
        }

        }catch (Exception e){
            e.printStackTrace();
        }
        return tempArray;
    }

    /**
     * Builds a rollback record with aliasCode, merId, the opLedger items and operateType
     * "UpdateERPStockFailure", stores it through the inventory queue service with aliasCode as the
     * queue ID, and returns it. The boolean from saveUpdateStockQue is ignored, so the record is
     * returned even when saving reports false. Exceptions from put or from the save go to the
     * caller.
     */
    public static JSONObject addUpdateStockToERPReleaseFailure(JSONArray opLedger,String merchantId,String aliasCode)throws Exception{
        //添加回滚队列
        JSONObject jRollback=new JSONObject();
        jRollback.put("aliasCode",aliasCode);
        jRollback.put("merId",merchantId);
        jRollback.put("items",opLedger);
        jRollback.put("operateType","UpdateERPStockFailure");
        IsoneModulesEngine.ierpInventoryQueService.saveUpdateStockQue(aliasCode,jRollback);
        return jRollback;
    }

}
