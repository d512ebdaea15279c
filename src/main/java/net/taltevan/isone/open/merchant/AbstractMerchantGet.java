/*
 * Builds trimmed JSON views of merchant records for the open API, keeping only the keys a caller
 * asks for. getReturnColumns turns a comma-separated field list into a lookup object.
 * getSmallMerchant then walks a fixed set of known keys and copies each requested one through
 * MerchantValueUtil, with getAttributes flattening the dynamic attributes into one string. The
 * methods are static and share no state, so the only order needed is to build the column object
 * before projecting each merchant.
 */
package net.taltevan.isone.open.merchant;

import java.util.Iterator;
import java.util.Map;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.merchant.tools.MerchantValueUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public abstract class AbstractMerchantGet {

    /**
     * Each non-blank field name becomes a key with the placeholder value "1", so later lookups
     * only test presence. Names are not trimmed: "merchantId, name_cn" yields the keys
     * "merchantId" and " name_cn", and the second matches nothing.
     */
    static JSONObject getReturnColumns(String fields) throws Exception {
        JSONObject returnColumns = new JSONObject();
        // A blank request falls back to returning only the id and the Chinese name.
        if(StringUtils.isBlank(fields)){
            fields= "merchantId,name_cn";
        }
        String[] fieldList = fields.split("[,]");
        for (String field : fieldList) {
            // Consecutive or trailing commas give empty pieces, e.g. "a,,b" splits into "a", ""
            // and "b"; the empty one is skipped.
            if(StringUtils.isBlank(field)){
                continue;
            }
            returnColumns.put(field, "1");
        }
        return returnColumns;
    }

    /**
     * Returns an empty object rather than null when the record or the column set is missing, so
     * callers can add the result unchecked. Only the keys tested below are known; any other
     * requested name is ignored. merchantId comes from the argument, not from the record.
     */
    static JSONObject getSmallMerchant(String merchantId,JSONObject jMerchant, JSONObject returnColumns) throws Exception {
        JSONObject smallMerchant = new JSONObject();
        if (jMerchant == null||returnColumns==null||returnColumns.length()==0) {
            return smallMerchant;
        }
        // isNull is false for a key present with a non-null value, which holds for every key put
        // by getReturnColumns.
        if (returnColumns.isNull("merchantId") == false) {
            smallMerchant.put("merchantId", merchantId);
        }
        if (returnColumns.isNull("columnId") == false) {
            smallMerchant.put("columnId", MerchantValueUtil.getColumnId(jMerchant));
        }
        if (returnColumns.isNull("mainColumnId") == false) {
            smallMerchant.put("mainColumnId", MerchantValueUtil.getMerchantMainColumnId(jMerchant));
        }
        if (returnColumns.isNull("createTime") == false) {
            smallMerchant.put("createTime", MerchantValueUtil.getFormatCreateTime(jMerchant));
        }
        if (returnColumns.isNull("name_cn") == false) {
            smallMerchant.put("name_cn", MerchantValueUtil.getMerchantName_cn(jMerchant));
        }
        if (returnColumns.isNull("name_en") == false) {
            smallMerchant.put("name_en", MerchantValueUtil.getMerchantName_en(jMerchant));
        }
        if (returnColumns.isNull("merchantCode") == false) {
            smallMerchant.put("merchantCode", MerchantValueUtil.getMerchantCode(jMerchant));
        }
        if (returnColumns.isNull("logo") == false) {
            smallMerchant.put("logo", MerchantValueUtil.getLogoUrl(jMerchant));
        }
        if (returnColumns.isNull("contact") == false) {
            smallMerchant.put("contact", MerchantValueUtil.getContact(jMerchant));
        }
        if (returnColumns.isNull("tel") == false) {
            smallMerchant.put("tel", MerchantValueUtil.getPhone(jMerchant));
        }
        if (returnColumns.isNull("mobile") == false) {
            smallMerchant.put("mobile", MerchantValueUtil.getMobile(jMerchant));
        }
        if (returnColumns.isNull("openTime") == false) {
            smallMerchant.put("openTime", MerchantValueUtil.getOpenTime(jMerchant));
        }
        if (returnColumns.isNull("postalCode") == false) {
            smallMerchant.put("postalCode", MerchantValueUtil.getPostalCode(jMerchant));
        }
        if (returnColumns.isNull("trafficInfo") == false) {
            smallMerchant.put("trafficInfo", MerchantValueUtil.getTrafficInfo(jMerchant));
        }
        if (returnColumns.isNull("email") == false) {
            smallMerchant.put("email", MerchantValueUtil.getEmail(jMerchant));
        }
        if (returnColumns.isNull("address") == false) {
            smallMerchant.put("address", MerchantValueUtil.getAddress(jMerchant));
        }
        if (returnColumns.isNull("content") == false) {
            smallMerchant.put("content", MerchantValueUtil.getContent(jMerchant));
        }
        if (returnColumns.isNull("attributes") == false) {
            // Unlike the other keys, attributes is assembled here from the dynamic-attribute map
            // rather than read by a single MerchantValueUtil getter.
            smallMerchant.put("attributes", getAttributes(jMerchant));
        }
        if (returnColumns.isNull("certifyState") == false) {
            smallMerchant.put("certifyState", MerchantValueUtil.getCertifyState(jMerchant));
        }
        if (returnColumns.isNull("enableState") == false) {
            smallMerchant.put("enableState", MerchantValueUtil.getEnableState(jMerchant));
        }
        if (returnColumns.isNull("publishState") == false) {
            smallMerchant.put("publishState", MerchantValueUtil.getPublishState(jMerchant));
        }
        if (returnColumns.isNull("logoFileId") == false) {
            smallMerchant.put("logoFileId", MerchantValueUtil.getLogoFileId(jMerchant));
        }

        return smallMerchant;
    }

    /**
     * Produces "attrId:value" pairs joined by "|" in the map's iteration order. For example, text
     * attribute a1 with valueIds "v1,v2" and a2 with value "red" give "a1:v1,v2|a2:red". A
     * merchant without dynamic attributes yields an empty string.
     */
    private static String getAttributes(JSONObject jMerchant) throws Exception{

        StringBuilder result = new StringBuilder();

        JSONObject jDynaAttr = MerchantValueUtil.getDynaAttrs(jMerchant);
        if(jDynaAttr!=null){

            Map dynaAttrsMap = jDynaAttr.getObjectMap();
            Iterator it = dynaAttrsMap.entrySet().iterator();
            while (it.hasNext()){

                // The map is raw, so the key is cast to String and the value to JSONObject; an
                // entry of another shape throws ClassCastException.
                Map.Entry entry = (Map.Entry)it.next();

                //属性ID
                String attrId = (String)entry.getKey();

                //属性值信息
                JSONObject attrValue = (JSONObject) entry.getValue();

                //属性内容信息
                JSONObject attr = IsoneBaseEngine.dynaAttrService.getAttr(attrId);
                // Attribute ids that dynaAttrService has no definition for are left out of the
                // string entirely.
                if(attr==null){
                    continue;
                }
                String value="";
                String type = attr.optString("type");
                // For text attributes the first present key wins, checked in the order valueIds,
                // valueId, value; if none is present the pair is written as "attrId:".
                if(type.equals("attrtype_text")){
                    if(attrValue.isNull("valueIds") == false) {
                        value = attrValue.optString("valueIds");
                    }else if(attrValue.isNull("valueId") == false) {
                        value = attrValue.optString("valueId");
                    }else if(attrValue.isNull("value") == false) {
                        value = attrValue.optString("value");
                    }

                } else if(type.equals("attrtype_decimal")){

                } else if(type.equals("attrtype_pic")){

                } else if(type.equals("attrtype_piclist")){

                } else if(type.equals("attrtype_filelist")){

                } else if(type.equals("attrtype_date")){

                } else if(type.equals("attrtype_date_range")){

                } else if(type.equals("attrtype_decimal_range")){

                } else if(type.equals("attrtype_singlecolumn")){

                }

                // The separator goes before every pair except the first, so the string has no
                // leading or trailing "|".
                if(result.length()>0){
                    result.append("|").append(attrId).append(":").append(value);
                }else{
                    result.append(attrId).append(":").append(value);
                }

            }
        }

        return result.toString();

    }



}
