/*
 * Turns product SKU JSON records into display strings, finds particular SKUs within a product's
 * SKU list, and totals sellable stock. A SKU is a JSON object whose "attrs" object maps attribute
 * ids to standard-value ids. Most lookups fetch the list through pskuService.getAllList and then
 * scan it in order, while names are resolved through the dynamic-attribute and standard-value
 * services. Stock counts come from the mall's own counts, from the interaction service, or from
 * one of two third-party inventory sources, chosen by the merchant's ERP setting or by the caller.
 * All methods are static and keep no state between calls.
 */
package net.taltevan.isone.modules.price;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.dynaattr.DynaAttrUtil;
import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ReadableAttribute;
import net.taltevan.isone.modules.interaction.service.InteractionSysArgumentUtils;
import net.taltevan.isone.modules.order.Helper;
import net.taltevan.isone.modules.product.ProductUtil;
import net.taltevan.thirdinterface.angjie.common.AngJieInterfaceUtil;
import net.taltevan.thirdinterface.taifu.ThirdUtils;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SkuUtil {
    /**
     * Formats without per-version custom standard values, so each value lookup goes straight from
     * the product's own values to the public library.
     */
    public static String getAttrsValueBySku(JSONObject sku) throws Exception {
        return getAttrsValueBySku(null, sku);
    }

    /**
     * Builds the SKU's attribute text. When the sku's "v" is above 1, it joins the raw ids as
     * key__value pairs separated by semicolons. Otherwise it resolves each attribute and standard
     * value to names through getFormatAttrValue and concatenates the pieces. A null sku, or a sku
     * without "attrs", yields an empty string.
     */
    @Deprecated
    public static String getAttrsValueBySku(JSONObject versionCustomStandardValue, JSONObject sku) throws Exception {
        String result = "";
        if (sku == null) {
            return result;
        }
        JSONObject attrs = sku.optJSONObject("attrs");
        if (attrs == null) {
            return result;
        }
        // optInt gives 0 when "v" is missing, so older SKUs take the name-resolving branch below.
        // Example for the raw branch: attrs {"a1":"s1","a2":"s2"} becomes "a1__s1;a2__s2", in the
        // map's iteration order.
        long v = sku.optInt("v");
        if (v > 1) {
            Map attrsMap = attrs.getObjectMap();
            Iterator it = attrsMap.entrySet().iterator();
            boolean isFirst = true;
            String key;
            String value;
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                key = (String) entry.getKey();
                value = (String) entry.getValue();
                if (isFirst) {
                    isFirst = false;
                    result += key + "__" + value;
                } else {
                    result += ";" + key + "__" + value;
                }
            }
            return result;
        }

        String _result = "";
        boolean showAsPic = sku.optBoolean("showAsPic");
        JSONObject productDynaAttrs = sku.optJSONObject("dynaAttrs");
        // When the embedded product is present it is searched first for the standard value. The
        // search then falls back to the version custom values and finally to the public
        // standard-value library.
        JSONObject jProduct = sku.optJSONObject("jProduct");


        JSONObject jStandardValue;
        Map attrsMap = attrs.getObjectMap();
        Iterator it = attrsMap.entrySet().iterator();
        JSONObject attr;
        String key, value;
        // last counts every entry, including skipped ones, so isLast is set only while the map's
        // final entry is formatted. If that final entry's attribute no longer exists, no piece is
        // marked last, and the trailing comma is removed after the loop instead.
        int last = 1;
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            key = (String) entry.getKey();
            value = (String) entry.getValue();
            attr = IsoneBaseEngine.dynaAttrService.getAttr(key);
            if (attr == null) {
                last++;
                continue;//所选属性被删除, 或找不到该属性
            }
            jStandardValue = null;
            if (jProduct != null) {
                jStandardValue = ProductUtil.getStandardValue(jProduct, key, value);
            }
            if (jStandardValue == null && versionCustomStandardValue != null) {
                jStandardValue = ProductUtil.getStandardValueInCustom(versionCustomStandardValue, key, value);
            }
            if (jStandardValue == null) {
                //在公共标准值库中查找之。
                jStandardValue = IsoneBaseEngine.standardValueService.getValue(value);
            }
            boolean isLast = false;
            if (last == attrsMap.size()) {
                isLast = true;
            }
            _result = getFormatAttrValue(attr, jStandardValue, productDynaAttrs, showAsPic, isLast);
            result += _result;
            last++;
        }
        // Only the comma form needs trimming; in the picture form each piece ends with a
        // semicolon, and that semicolon is kept.
        if (!showAsPic && result.endsWith(",")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Formats one attribute. With showAsPic it yields name__value; (name__path__pic; for picture
     * attributes); otherwise it yields name:value followed by a comma unless isLast. Example:
     * attribute "Color" with value "Red", not last, gives "Color:Red," or "Color__Red;". When no
     * standard value was found, the value part is 未知, written as "Color__未知;" or directly as
     * "Color未知" with no colon or comma.
     */
    private static String getFormatAttrValue(JSONObject attr, JSONObject standardValue, JSONObject dynaAttrs, boolean showAsPic, boolean isLast) throws Exception {
        String result = "";
        result = attr.optString("name");
        if (standardValue == null) {
            if (showAsPic) {
                result += "__未知;";
            } else {
                result += "未知";
            }
            return result;
        }
        String type = attr.optString("type");
        if (type.equals("attrtype_pic")) {
            if (showAsPic) {
                // The default picture path is the standard value's "value". A product-level entry
                // in dynaAttrs, under the attribute id and then the key standardValueId +
                // "_value", replaces it when present.
                String picPath = standardValue.optString("value");
                if (dynaAttrs != null) {
                    String attrId = attr.optString("id");
                    JSONObject jPic = dynaAttrs.optJSONObject(attrId);
                    String standardValueId = standardValue.optString("id");
                    if (jPic != null) {
                        JSONObject jPicStandard = jPic.optJSONObject(standardValueId + "_value");
                        if (jPicStandard != null) {
                            picPath = jPicStandard.optString("value");
                        }
                    }
                }
                result += "__" + picPath + "__pic;";
            } else {
                result += ":" + standardValue.optString("name");
            }
        } else {
            if (showAsPic) {
                result += "__" + standardValue.optString("name") + ";";
            } else {
                result += ":" + standardValue.optString("name");
            }
        }
        if (!showAsPic && !isLast) {
            result += ",";
        }
        return result;
    }


    /**
     * Loads the product's SKU list and returns its head SKU, or null when no SKU is flagged as
     * head.
     */
    public static JSONObject getHeadSku(String productId) throws Exception {
        List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
        return getHeadSku(skus);
    }

    /**
     * Returns the first SKU whose isHead flag is true. Returns null for a null list or when no SKU
     * is flagged.
     */
    public static JSONObject getHeadSku(List<JSONObject> skus) throws Exception {
        if (skus == null) {
            return null;
        }
        for (JSONObject sku : skus) {
            boolean isHead = sku.optBoolean("isHead");
            if (isHead) {
                return sku;
            }
        }
        return null;
    }

    /**
     * Same search over a JSONArray, walked by index.
     */
    public static JSONObject getHeadSku(JSONArray skus) throws Exception {
        if (skus == null) {
            return null;
        }
        JSONObject sku;
        for (int i = 0; i < skus.length(); i++) {
            sku = skus.optJSONObject(i);
            boolean isHead = sku.optBoolean("isHead");
            if (isHead) {
                return sku;
            }
        }
        return null;
    }

    /**
     * Searches the "skus" object of a product-SKU record, whose values are SKU objects keyed by
     * name, and returns the first one flagged as head. Returns null when "skus" is missing or
     * empty, or when none is flagged.
     */
    public static JSONObject getHeadSku(JSONObject jProductSku) throws Exception {
        JSONObject skusMap = jProductSku.optJSONObject("skus");
        if (skusMap == null || skusMap.length() == 0) {
            return null;
        }
        JSONObject sku;
        String name;
        for (int i = 0; i < skusMap.names().length(); i++) {
            name = skusMap.names().getString(i);
            sku = skusMap.getJSONObject(name);
            boolean isHead = sku.optBoolean("isHead");
            if (isHead) {
                return sku;
            }
        }
        return null;
    }

    /**
     * Loads the product's SKUs and picks the one whose attributes match the given values.
     */
    public static JSONObject getSku(String productId, JSONObject attrValues) throws Exception {
        List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
        return getSku(skus, attrValues);
    }

    /**
     * Finds the SKU whose "attrs" exactly match attrValues (attribute id to standard-value id).
     * Null, empty or all-"sv_default" input returns the head SKU instead, and no match returns
     * null.
     */
    public static JSONObject getSku(List<JSONObject> skus, JSONObject attrValues) throws Exception {
        if (skus == null) {
            return null;
        }
        if (attrValues == null) {
            return getHeadSku(skus);
        }
        Map attrValuesMap = attrValues.getObjectMap();
        if (attrValuesMap.size() == 0) {
            return getHeadSku(skus);
        }
        if (isDefaultSku(attrValuesMap)) {
            return getHeadSku(skus);//默认sku与头sku是一样的.
        }
        for (JSONObject sku : skus) {
            boolean isSame = true;
            String key, value, value0;
            Map.Entry entry;
            Iterator it = attrValuesMap.entrySet().iterator();
            JSONObject attrs = sku.optJSONObject("attrs");
            if (attrs == null) {
                continue;
            }
            // The size check, combined with the value check below, keeps a SKU with extra
            // attributes from matching. For example, {"color":"red"} matches attrs {"color":"red"}
            // but not {"color":"red","size":"L"}.
            if (attrValues.length() != attrs.length()) {
                continue;
            }
            while (it.hasNext()) {
                entry = (Map.Entry) it.next();
                key = (String) entry.getKey();
                value = (String) entry.getValue();
                // optString yields an empty string for an attribute the SKU lacks, so the
                // comparison fails for any non-empty requested value.
                value0 = attrs.optString(key);
                if (!value.equals(value0)) {
                    isSame = false;
                }
            }
            if (isSame) {
                return sku;
            }
        }
        return null;
    }

    /**
     * Matches on the "skuId" field, the id that the ERP inventory calls below send, rather than on
     * the internal "id". A blank id or a null list gives null.
     */
    public static JSONObject getSkuByRealSkuId(List<JSONObject> skus, String realSkuId) throws Exception {
        if ((skus == null) || StringUtils.isBlank(realSkuId)) return null;
        for (JSONObject sku : skus) {
            String tempRealSkuId = sku.optString("skuId");
            if (tempRealSkuId.equals(realSkuId)) return sku;
        }
        return null;
    }

    /**
     * Matches on the internal "id" field and returns the first match. Returns null for a null list
     * or a blank id.
     */
    public static JSONObject getSkuBySkuId(List<JSONObject> skus, String skuId) throws Exception {
        if ((skus == null) || StringUtils.isBlank(skuId)) return null;
        for (JSONObject sku : skus) {
            String tempSkuId = sku.optString("id");
            if (tempSkuId.equals(skuId)) return sku;
        }
        return null;
    }

    /**
     * Returns the first SKU whose "barcode" equals the given value; returns null for a null list,
     * a blank barcode or no match.
     */
    public static JSONObject getSkuByBarcode(List<JSONObject> skus, String barcode) throws Exception {
        if ((skus == null) || StringUtils.isBlank(barcode)) return null;
        for (JSONObject sku : skus) {
            String tempBarcode = sku.optString("barcode");
            if (tempBarcode.equals(barcode)) return sku;
        }
        return null;
    }

    /**
     * True when every value in the map is "sv_default". An empty map also returns true, though
     * getSku handles that case before calling here.
     */
    private static boolean isDefaultSku(Map attrValuesMap) throws Exception {
        String key, value;
        Map.Entry entry;
        Iterator it = attrValuesMap.entrySet().iterator();
        while (it.hasNext()) {
            entry = (Map.Entry) it.next();
            key = (String) entry.getKey();
            value = (String) entry.getValue();
            if (!value.equals("sv_default")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reports whether any SKU maps attrId to valueId in its "attrs", that is, whether that
     * standard value is in use by these SKUs. SKUs without attrs are skipped, and a null list
     * gives false.
     */
    public static boolean checkAttrStandardValueIsUsed(List<JSONObject> skus, String attrId, String valueId) throws Exception {
        if (skus == null) {
            return false;
        }
        for (JSONObject sku : skus) {
            JSONObject attrs = sku.optJSONObject("attrs");
            if (attrs == null) {
                continue;
            }
            String vId = attrs.optString(attrId);
            if (vId.equals(valueId)) {
                return true;
            }
        }
        return false;
    }

    //从erp读出sku可售数
    public static JSONObject getSellableCountsFromERP(String merchantId, List<JSONObject> skus) {
        // Each request entry pairs merchantId with the SKU's "skuId". The interaction service's
        // result is returned unchanged; any exception is printed and gives null.
        JSONObject result = null;
        try {
            List<JSONObject> skuIdList = new Vector<JSONObject>();
            for (JSONObject sku : skus) {
                JSONObject skuIdObj = new JSONObject();
                skuIdObj.put("merchantId", merchantId);
                skuIdObj.put("skuId", sku.optString("skuId"));
                skuIdList.add(skuIdObj);
            }
            result = IsoneInteractionEngine.interactionService.getSkuInventoryList(merchantId, skuIdList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sends plain "skuId" strings instead of merchant/sku objects, skips null SKUs and passes
     * needShowEffTime on to the interaction service. Exceptions are printed and give null.
     */
    public static JSONObject getSellableCountsFromERP(String merchantId, List<JSONObject> skus, boolean needShowEffTime) {
        JSONObject result = null;
        try {
            List<String> skuIdList = new Vector<String>();
            for (JSONObject sku : skus) {
                if (null == sku) {
                    continue;
                }
                skuIdList.add(sku.optString("skuId"));
            }
            result = IsoneInteractionEngine.interactionService.getSkuInventoryList(merchantId, skuIdList, needShowEffTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Picks the stock source from the merchant's work-with-ERP setting. The ERP path reads
     * quantities by each SKU's "skuId"; the mall path reads counts by its internal "id".
     */
    public static long getTotalSellableCount(String productId, String merchantId, List<JSONObject> skus) {
    	boolean isWorkWithERP = InteractionSysArgumentUtils.getWorkWithERP(merchantId);
        if (isWorkWithERP) {
            return getTotalSellableCountFromERP(merchantId, skus);
        }else{
            return getTotalSellableCountFromMall(productId, skus);
        }       
    }
    
    /**
     * Builds a map from each product's "objId" to a sellable quantity from a third-party source. A
     * third value of "1" uses ThirdUtils and operateStockService; "2" uses AngJieInterfaceUtil and
     * the AngJie stock service. Any other value sends no stock request, so every product gets 0.
     * For merchant "head_merchant" no stock request is sent and an empty object is returned.
     * Exceptions are printed and give null.
     */
    public static JSONObject getTotalSellableCountFromThirdERP(List<JSONObject> productLists,String third,String merchantiId) throws Exception{
    	try{
        	long startTime=System.currentTimeMillis();
    		
        	JSONArray skusJSONArray =new JSONArray();
        	JSONObject jSkuInfo = new JSONObject();
        	JSONObject jProductStock = new JSONObject();
        	JSONObject jProduct = null;
        	List<JSONObject> skus;
        	String productId,key;
    		for (int j = 0; j < productLists.size(); j++) {
    			jProduct = productLists.get(j);			
    			productId = jProduct.optString("objId");		
    			skus = IsoneModulesEngine.pskuService.getAllList(productId);	
    			// The same array is threaded through every product's helper call, ahead of the
    			// single stock request below.
    			if(skus != null){
    				if(third.equals("1")){
    					skusJSONArray = ThirdUtils.getSkuIds(skus,merchantiId,skusJSONArray);	
                    }else if(third.equals("2")){
                    	skusJSONArray = AngJieInterfaceUtil.getSkuIds(skus,merchantiId,skusJSONArray);	
                    }	
    			}	
    		}
    		if(!merchantiId.equals("head_merchant")){
    			if(third.equals("1")){
    				jSkuInfo = IsoneModulesEngine.operateStockService.getERPStockInfo(skusJSONArray,"");
                }else if(third.equals("2")){
                	jSkuInfo = IsoneModulesEngine.operateAngJieStockService.getAngJieSkuInventoryList(skusJSONArray,merchantiId);
                }
    		    		
    			if(jSkuInfo != null){
    				JSONObject skuInfo;
    				long erpSellableCount;
        			Iterator<String> it;
        			for (int j = 0; j < productLists.size(); j++) {
        				// The key iterator restarts for each product, and each stock key is mapped
        				// back to its product through getProductId. That costs one lookup per key
        				// per product.
        				it = jSkuInfo.keys();
        				erpSellableCount = 0;
        				jProduct = productLists.get(j);			
        				productId = jProduct.optString("objId");
        			
        				 while (it.hasNext()) {	
        					 key = it.next();
        					 String curProductId = IsoneModulesEngine.pskuService.getProductId(merchantiId, key);
        					 if(StringUtils.isNotBlank(curProductId) && curProductId.equals(productId)){
        						 skuInfo = jSkuInfo.optJSONObject(key);
        						 if(skuInfo != null){
     								// Because of the break, only the first key found for this
     								// product that has stock info contributes its quantity.
     								erpSellableCount += skuInfo.optLong("quantity");
     								break;
     							}
        					 }        				 												
						}
        				jProductStock.put(productId, erpSellableCount);
        			}
        		}
    		}  
    		// The elapsed milliseconds are printed to standard output on every successful call.
    		long endTime=System.currentTimeMillis();
            String costTime = String.valueOf(endTime-startTime);
            System.out.println("getThridERPStockTime is："+costTime);
    		return jProductStock;

    	}catch(Exception ex){
    		ex.printStackTrace();
    	}   	
    	return null;
    }

    /**
     * Sums ERP quantities over the SKUs. The result is keyed by merchantId + "_" + skuId; for
     * example, merchant "m1" and skuId "A100" read the entry "m1_A100". SKUs with no entry add
     * nothing. A null result gives 0, and on an exception the sum reached so far is returned.
     */
    public static long getTotalSellableCountFromERP(String merchantId, List<JSONObject> skus) {
        long total = 0;
        try {
            List<JSONObject> skuIdList = new Vector<JSONObject>();
            for (JSONObject sku : skus) {
                JSONObject skuIdObj = new JSONObject();
                skuIdObj.put("merchantId", merchantId);
                skuIdObj.put("skuId", sku.optString("skuId"));
                skuIdList.add(skuIdObj);
            }
            JSONObject result = IsoneInteractionEngine.interactionService.getSkuInventoryList(merchantId, skuIdList);

            if (result == null) {
                return total;
            }
            String erpKey;
            JSONObject erpObj;
            for (JSONObject sku : skus) {
                erpKey = merchantId + "_" + sku.optString("skuId");
                erpObj = result.optJSONObject(erpKey);
                if (erpObj == null) {
                    continue;
                }
                total += erpObj.optLong("quantity");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return total;
    }

    /**
     * Adds pskuService's mall sellable count for each SKU, looked up by its internal "id". An
     * exception stops the loop and the partial total is returned.
     */
    public static long getTotalSellableCountFromMall(String productId, List<JSONObject> skus) {
        long total = 0;
        try {
            String skuId;
            for (JSONObject sku : skus) {
                skuId = sku.optString("id");
                total += IsoneModulesEngine.pskuService.getSellableCountFromMall(productId, skuId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return total;
    }

    /**
     * Collects the distinct standard-value ids of attrId used by displayable SKUs, as a
     * comma-terminated string such as "v1,v2,". A SKU counts when isShow is "1" and it either
     * inherits the default price (inheritDefault "1") or has its own price in jPrice. SKUs without
     * attrs or without this attribute are skipped. Exceptions are printed and the ids gathered so
     * far are returned.
     */
    public static String getSkuAttrStandardValueIds(List<JSONObject> skus, JSONObject jPrice, String attrId) {
        String s = "";
        try {
            String valueId;
            String isShow, inheritDefault, skuId;
            boolean isExistPrice;
            JSONObject attrs;
            for (JSONObject sku : skus) {
                attrs = sku.optJSONObject("attrs");
                if (attrs == null || attrs.length() == 0) {
                    continue;//无属性值即为头SKU
                }
                isShow = sku.optString("isShow");
                inheritDefault = sku.optString("inheritDefault");
                skuId = sku.optString("id");
                if (!isShow.equals("1")) {
                    continue;//该SKU还没有有效的价格，不显示。
                }
                if (!inheritDefault.equals("1")) {
                    //判断有没有该SKU的有效的价格信息
                    isExistPrice = PriceUtil.isExistPriceValue(jPrice, skuId);
                    if (!isExistPrice) {
                        continue;//该SKU还没有有效的价格，不显示。
                    }
                }
                valueId = attrs.optString(attrId);
                if (StringUtils.isBlank(valueId)) {
                    //该SKU没有该属性.
                    continue;
                }
                // Prefixing a comma puts commas on both sides of every id in s, so "v1" is not
                // mistaken for part of "v10". For s "v10," the search looks for ",v1," in ",v10,"
                // and finds nothing.
                if (("," + s).indexOf("," + valueId + ",") >= 0) {
                    //该属性值已经在结果集中还有了
                    continue;
                }
                s += valueId + ",";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * 从商品的动态属性中加载所有属性输入值的默认值，对DB无操作
     * 此默认值存在jProduct的DynaAttrs对象中
     */
    public static void loadDefaultValueFromProduct(JSONObject jProduct, List<JSONObject> inputOnlyAttrList) throws Exception {
        // Mutates the attribute objects in place. For each attribute with a non-empty entry in the
        // product's "DynaAttrs", scalar types copy that entry's "value" into "defaultValue". Other
        // types copy every key of the entry onto the attribute itself. A null list or a missing
        // "DynaAttrs" leaves everything unchanged.
        if (null == inputOnlyAttrList) {
            return;
        }
        JSONObject jProductAttrs = jProduct.optJSONObject("DynaAttrs");
        if (null == jProductAttrs) {
            return;
        }
        String attrId = null;
        String attrType = null;
        JSONObject jAttrValue = null;
        for (JSONObject jAttr : inputOnlyAttrList) {
            attrId = jAttr.optString("id");
            jAttrValue = jProductAttrs.optJSONObject(attrId);
            if (null == jAttrValue || jAttrValue.length() <= 0) {
                continue;
            }
            attrType = jAttr.optString("type");
            //判断用户输入的属性类型
            if ("attrtype_text".equals(attrType)
                    || "attrtype_decimal".equals(attrType)
                    || "attrtype_singlecolumn".equals(attrType)
                    || "attrtype_date".equals(attrType)) {
                String attrDefaultValue = jAttrValue.optString("value");
                if (null != attrDefaultValue) {
                    jAttr.put("defaultValue", attrDefaultValue);
                }
            } else {
                //多选多列和多选单列的情况
                JSONArray jAttrValueKeyArray = jAttrValue.names();
                String key = null;
                String value = null;
                // Each key of the stored value object is copied as is and overwrites any key of
                // the same name already on jAttr.
                for (int k = 0, kLength = jAttrValueKeyArray.length(); k < kLength; k++) {
                    key = jAttrValueKeyArray.optString(k);
                    value = jAttrValue.optString(key);
                    if (null != value) {
                        jAttr.put(key, value);
                    }
                }
            }


        }
    }

    //返回只是输入的属性
    public static JSONObject getInputOnlyAttrs(JSONObject jDynaAttrs) throws Exception {
        // Keeps only the entries of jDynaAttrs whose attribute record from columnService has
        // "userOperation" equal to "inputonly", keyed by attribute id. A null argument gives an
        // empty object.
        JSONObject jInputOnlyAttr = new JSONObject();
        if (null != jDynaAttrs) {
            JSONArray jAttrIdArray = jDynaAttrs.names();
            List<String> attrIdList = Helper.changeJSONArray2List(jAttrIdArray);
            List<JSONObject> attrObjList = IsoneBaseEngine.columnService.getListDataByIds(attrIdList, Boolean.FALSE);
            String useOperation = null;
            String attrId = null;
            for (JSONObject jAttr : attrObjList) {
                useOperation = jAttr.optString("userOperation");
                if (useOperation.equals("inputonly")) {
                    attrId = jAttr.optString("id");
                    jInputOnlyAttr.put(attrId, jDynaAttrs.optJSONObject(attrId));
                }
            }
        }

        return jInputOnlyAttr;
    }

    //返回动态属性的值。
    public static String getInputOnlyAttrsValue(JSONObject jInputOnlyAttrs) throws Exception {
        // Joins getAttrValueStr for each input-only attribute with commas, in the order
        // columnService returns the attribute records, for example "Size:10,Note:abc". Null input
        // gives an empty string.
        StringBuilder sb = new StringBuilder(128);
        if (null != jInputOnlyAttrs) {
            JSONArray jAttrIdArray = jInputOnlyAttrs.names();
            List<String> attrIdList = Helper.changeJSONArray2List(jAttrIdArray);
            List<JSONObject> attrObjList = IsoneBaseEngine.columnService.getListDataByIds(attrIdList, Boolean.FALSE);
            JSONObject jAttrValue = null;
            String attrId = null;
            for (JSONObject jAttr : attrObjList) {
                attrId = jAttr.optString("id");
                jAttrValue = jInputOnlyAttrs.optJSONObject(attrId);
                sb.append(getAttrValueStr(jAttr, jAttrValue));
                sb.append(",");
            }

            // Each record appends exactly one comma, so removing the last character leaves commas
            // only between pieces.
            int from = sb.length();//删除最后的逗号
            if (from > 0) {
                sb.delete(from - 1, from);
            }

        }
        return sb.toString();
    }

    //返回 属性名:属性值
    public static String getAttrValueStr(JSONObject jAttr, JSONObject jAttrValue) throws Exception {
        // The value part depends on the type: scalar types use "value", range types use
        // lowValue-hiValue, and other types add nothing. An attribute without a usable value
        // therefore renders as just "name:".
        StringBuilder sb = new StringBuilder(128);
        sb.append(jAttr.optString("name"));
        sb.append(":");

        if (null != jAttrValue && jAttrValue.length() > 0) {
            String attrType = jAttr.optString("type");
            //判断用户输入的属性类型
            if ("attrtype_text".equals(attrType)
                    || "attrtype_decimal".equals(attrType)
                    || "attrtype_singlecolumn".equals(attrType)
                    || "attrtype_date".equals(attrType)) {
                String attrValue = jAttrValue.optString("value");
                if (StringUtils.isNotBlank(attrValue)) {
                    sb.append(attrValue);
                }
            } else if ("attrtype_date_range".equals(attrType)
                    || "attrtype_decimal_range".equals(attrType)) {
                // Either bound may be blank. lowValue "1" and hiValue "5" give "1-5", a missing
                // low bound gives "-5", and a missing high bound gives "1".
                String lowValue = jAttrValue.optString("lowValue");
                String hiValue = jAttrValue.optString("hiValue");
                if (StringUtils.isNotBlank(lowValue)) {
                    sb.append(lowValue);
                }
                if (StringUtils.isNotBlank(hiValue)) {
                    sb.append("-").append(hiValue);
                }
            } else {
                //多选多列和多选单列的情况
                //TODO    Maybe we should show something more readable,maybe  consider later
                sb.append("");
            }
        }
        return sb.toString();
    }

    /**
     * Lists the SKU's attributes as id/name pairs. Products without "v" resolve each
     * inventory-property attribute's value id against that attribute's configured standardValues.
     * Versioned products copy name/value pairs from the SKU's "attrNameValues" and leave the ids
     * empty. Null means no product or no SKUs. An unknown skuId gives an empty list in the first
     * branch but null in the second.
     */
    public static List<ReadableAttribute> getReadableAttributes(String productId, String skuId) throws Exception {
        JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
        if (jProduct == null) {
            return null;
        }
        String v = jProduct.optString("v");
        if (StringUtils.isBlank(v)) {
            JSONArray jAttrsConfigs = DynaAttrUtil.getProductInventoryPropertyAttrs(jProduct);
            List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
            if (skus == null || skus.size() == 0) {
                return null;
            }
            JSONObject tempSku;
            JSONObject sku = null;
            for (int i = 0; i < skus.size(); i++) {
                tempSku = skus.get(i);
                if (StringUtils.equals(tempSku.optString("id"), skuId)) {
                    sku = tempSku;
                    break;
                }
            }
            List result = new ArrayList(jAttrsConfigs.length());
            if (sku != null) {
                JSONObject jAttrs = sku.optJSONObject("attrs");
                if (jAttrs != null) {
                    JSONArray standardValues;
                    for (int i = 0; i < jAttrsConfigs.length(); i++) {
                        JSONObject jConfig = jAttrsConfigs.getJSONObject(i);
                        // An attribute whose value id matches none of its configured standard
                        // values adds nothing to the result.
                        standardValues = (JSONArray) jConfig.opt("standardValues");
                        String attrId = jConfig.optString("id");
                        String valueId = jAttrs.optString(attrId);
                        if (StringUtils.isNotBlank(valueId)) {
                            JSONObject jsv;
                            for (int j = 0; j < standardValues.length(); j++) {
                                jsv = standardValues.optJSONObject(j);
                                if (jsv != null && StringUtils.equals(valueId, jsv.optString("id"))) {
                                    ReadableAttribute rattr = new ReadableAttribute();
                                    rattr.setAttrId(attrId);
                                    rattr.setAttrName(jConfig.optString("name"));
                                    rattr.setValueId(valueId);
                                    rattr.setValueName(jsv.optString("name"));
                                    result.add(rattr);
                                }
                            }
                        }
                    }
                }
            }
            return result;
        } else {
            List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
            if (skus == null || skus.size() == 0) {
                return null;
            }
            JSONObject tempSku;
            JSONObject sku = null;
            for (int i = 0; i < skus.size(); i++) {
                tempSku = skus.get(i);
                if (StringUtils.equals(tempSku.optString("id"), skuId)) {
                    sku = tempSku;
                    break;
                }
            }
            if (sku == null) {
                return null;
            }
            List result = new ArrayList();
            JSONArray jAttrNameValues = sku.optJSONArray("attrNameValues");
            JSONObject jAttrs = sku.optJSONObject("attrs");
            // Both "attrs" and "attrNameValues" must be present; otherwise the list stays empty.
            if (jAttrs != null && jAttrNameValues != null) {
                for (int i = 0; i < jAttrNameValues.length(); i++) {
                    JSONObject jValue = jAttrNameValues.optJSONObject(i);
                    ReadableAttribute rattr = new ReadableAttribute();
                    rattr.setAttrId("");
                    rattr.setAttrName(jValue.optString("name"));
                    rattr.setValueId("");
                    rattr.setValueName(jValue.optString("value"));
                    result.add(rattr);
                }
            }
            return result;
        }
    }

    //根据商品ID和skuId返回商品规格
    public static List<JSONObject> getSkusByIds(String productId, String skuIds) throws Exception {
        // Splits skuIds on commas and, for each requested id in order, adds every SKU with that
        // internal "id". Results therefore follow the request order, and a repeated id appears
        // twice.
        List<JSONObject> result = new ArrayList<JSONObject>();
        List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
        String[] sIds = skuIds.split(",");
        String skuId;
        for (int i = 0; i < sIds.length; i++) {
            skuId = sIds[i];
            for (JSONObject jSku : skus) {
                if (jSku.optString("id").equals(skuId)) {
                    result.add(jSku);
                }
            }
        }
        return result;
    }

    //根据商品ID和skuId返回商品规格
    public static JSONObject getSkuById(String productId, String skuId) throws Exception {
        // Reuses getSkusByIds, so a skuId containing a comma is split and the first result is
        // returned, in requested-id order. Blank input or no match gives null.
        if (StringUtils.isBlank(productId) || StringUtils.isBlank(skuId)) return null;
        List<JSONObject> skuList = getSkusByIds(productId, skuId);
        if (skuList == null || skuList.size() == 0) return null;
        return skuList.get(0);
    }

    /**
     * Renders the raw "attrs" as comma-separated attrId:valueId pairs, for example "a1:s1,a2:s2".
     * A SKU without attrs gives an empty string.
     */
    public static String getSkuAttrs(JSONObject jSku) throws Exception {
        StringBuilder result = new StringBuilder();
        JSONObject jAttr = jSku.optJSONObject("attrs");
        if (jAttr != null) {
            Map attrsMap = jAttr.getObjectMap();
            Iterator it = attrsMap.entrySet().iterator();
            String attrId;
            String attrValue;
            Map.Entry entry;
            while (it.hasNext()) {
                entry = (Map.Entry) it.next();
                attrId = (String) entry.getKey();
                attrValue = (String) entry.getValue();
                if (result.length() > 0) {
                    result.append(",").append(attrId).append(":").append(attrValue);
                } else {
                    result.append(attrId).append(":").append(attrValue);
                }
            }
        }
        return result.toString();
    }

    /**
     * Works like getSkuAttrs but with names. The attribute id becomes the dynamic attribute's name
     * when one is found. The value id becomes the public standard value's name, or else the name
     * of the product's custom standard value with that id, or else it stays the raw id.
     */
    public static String getSkuAttrNames(JSONObject jProduct, JSONObject jSku) throws Exception {
        StringBuilder result = new StringBuilder();
        JSONObject attrs = jSku.optJSONObject("attrs");
        if (attrs != null) {
            Map attrsMap = attrs.getObjectMap();
            Iterator it = attrsMap.entrySet().iterator();
            JSONArray productSlValues;
            JSONObject jAttr, jStand;
            String attrId;
            String attrValue;
            Map.Entry entry;
            while (it.hasNext()) {
                entry = (Map.Entry) it.next();
                attrId = (String) entry.getKey();
                attrValue = (String) entry.getValue();
                productSlValues = ProductUtil.getCustomStandardValues(jProduct, attrId);
                jAttr = IsoneBaseEngine.dynaAttrService.getAttr(attrId);
                if (jAttr != null) {
                    attrId = jAttr.optString("name");
                }
                jStand = IsoneBaseEngine.standardValueService.getValue(attrValue);
                if (jStand == null) {
                    //在标准值库中未找到， 到专用标准值库寻找
                    JSONObject jProductItem;
                    String slId;
                    for (int k = 0; k < productSlValues.length(); k++) {
                        jProductItem = productSlValues.optJSONObject(k);
                        slId = jProductItem.optString("id");
                        if (slId.equals(attrValue)) {
                            attrValue = jProductItem.optString("name");
                            break;
                        }
                    }
                } else {
                    attrValue = jStand.optString("name");
                }

                if (result.length() > 0) {
                    result.append(",").append(attrId).append(":").append(attrValue);
                } else {
                    result.append(attrId).append(":").append(attrValue);
                }
            }
        }
        return result.toString();
    }


}
