/*
 * Builds trimmed JSON views of a product and its SKUs for open service responses, emitting only
 * the fields the caller asked for. getReturnColumns turns a comma list into a request map whose
 * keys are the wanted field names. getSmallProduct tests each known field against that map, pulls
 * values from the product and its head SKU, and ends with setSkuPrice for product-level prices.
 * When skus are requested, getSkuList builds one entry per SKU and runs the same price step on
 * each. Attribute strings are built from the product's dynamic attributes and the column's
 * attribute template, which is fetched at most once per getSmallProduct call.
 */
package net.taltevan.isone.open.product;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.dynaattr.DynaAttrUtil;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.ProductPriceUtil;
import net.taltevan.isone.modules.price.SkuUtil;
import net.taltevan.isone.modules.pricepolicy.PricePolicyHelper;
import net.taltevan.isone.modules.product.ProductUtil;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractProductGet
{
    /**
     * Parses the list the same way as the category variant but defaults to productId and name.
     * Every requested field maps to "1", so a later isNull(field) is false exactly for requested
     * fields, and unknown names are kept but never read.
     */
    static JSONObject getReturnColumns(String fields) throws Exception
    {
        JSONObject returnColumns = new JSONObject();
        if (StringUtils.isBlank(fields))
        {
            fields = "productId,name";
        }
        String[] fieldList = fields.split("[,]");
        for (String field : fieldList)
        {
            if (!StringUtils.isBlank(field))
            {
                returnColumns.put(field, "1");
            }
        }
        return returnColumns;
    }


    /**
     * Returns an empty object, without even merchantId, when there is no product or no requested
     * column; otherwise merchantId is always included and every other field only when requested.
     * productId comes from the argument, while the product JSON's own id is read separately for
     * the id field.
     */
    static JSONObject getSmallProduct(String productId, JSONObject jProduct, List<JSONObject> skus, JSONObject returnColumns) throws Exception
    {
        JSONObject smallProduct = new JSONObject();
        if (jProduct == null || returnColumns == null || returnColumns.length() == 0)
        {
            return smallProduct;
        }

        // The head SKU supplies skuId, outerId, barcode, sellableCount and the product-level
        // prices. It may be null; skuId, outerId and barcode then default to "", and setSkuPrice
        // writes empty prices.
        JSONObject jHeadSku = SkuUtil.getHeadSku(skus);

        String merchantId = ProductValueUtil.getMerchantId(jProduct);
        // Added unconditionally, and also passed on to getSkuList and setSkuPrice for the price
        // lookups.
        smallProduct.put("merchantId", merchantId);

        if (!returnColumns.isNull("id"))
        {
            smallProduct.put("id", jProduct.optString("id"));
        }
        if (!returnColumns.isNull("productId"))
        {
            smallProduct.put("productId", productId);
        }
        if (!returnColumns.isNull("columnId"))
        {
            smallProduct.put("columnId", ProductValueUtil.getColumnId(jProduct));
        }
        if (!returnColumns.isNull("columnPath"))
        {
            smallProduct.put("columnPath", ProductValueUtil.getColumnPath(jProduct));
        }
        if (!returnColumns.isNull("merchantName"))
        {
            smallProduct.put("merchantName", ProductValueUtil.getMerchantName(jProduct));
        }
        if (!returnColumns.isNull("name"))
        {
            smallProduct.put("name", ProductValueUtil.getProductName(jProduct));
        }
        if (!returnColumns.isNull("brandId"))
        {
            smallProduct.put("brandId", ProductValueUtil.getBrandId(jProduct));
        }
        if (!returnColumns.isNull("brandName"))
        {
            smallProduct.put("brandName", ProductValueUtil.getBrandName(jProduct));
        }
        if (!returnColumns.isNull("productNumber"))
        {
            smallProduct.put("productNumber", jProduct.optString("productNumber"));
        }
        // The SKU's id is exposed as skuId, while its stored skuId field is exposed as outerId in
        // the next block; getSkuList uses the same mapping.
        if (!returnColumns.isNull("skuId"))
        {
            String skuId = "";
            if (jHeadSku != null)
            {
                skuId = jHeadSku.optString("id");
            }
            smallProduct.put("skuId", skuId);
        }
        if (!returnColumns.isNull("outerId"))
        {
            String outerId = "";
            if (jHeadSku != null)
            {
                outerId = jHeadSku.optString("skuId");
            }
            smallProduct.put("outerId", outerId);
        }
        if (!returnColumns.isNull("barcode"))
        {
            String barcode = "";
            if (jHeadSku != null)
            {
                barcode = jHeadSku.optString("barcode");
            }
            smallProduct.put("barcode", barcode);
        }
        if (!returnColumns.isNull("createTime"))
        {
            smallProduct.put("createTime", ProductValueUtil.getLongCreateTime(jProduct));
        }
        if (!returnColumns.isNull("createUserId"))
        {
            smallProduct.put("createUserId", ProductValueUtil.getCreateUserId(jProduct));
        }
        if (!returnColumns.isNull("createUserName"))
        {
            smallProduct.put("createUserName", ProductValueUtil.getCreateUserName(jProduct));
        }
        if (!returnColumns.isNull("sellableCount"))
        {
            // Counted for the head SKU through pskuService; getSkuList asks the same service once
            // per SKU.
            smallProduct.put("sellableCount", IsoneModulesEngine.pskuService.getSellableCount(jProduct, jHeadSku));
        }
        // 缓存(属性模板)
        JSONObject jAttrTemplate = null;
        // The template is loaded by whichever of attributes or attributes_name is requested first
        // and reused by the second, so asking for both costs one template lookup.
        if (!returnColumns.isNull("attributes"))
        {
            jAttrTemplate = getAttrTemplate(jProduct);
            // Produces attrId:value pairs joined by | with raw value ids, whereas attributes_name
            // below uses attribute names and resolves value ids to their display names.
            smallProduct.put("attributes", getAttributes(jProduct, jAttrTemplate));
        }
        if (!returnColumns.isNull("attributes_name"))
        {
            if (jAttrTemplate == null)
            {
                jAttrTemplate = getAttrTemplate(jProduct);
            }
            smallProduct.put("attributes_name", getAttributesName(jProduct, jAttrTemplate));
        }
        if (!returnColumns.isNull("content"))
        {
            smallProduct.put("content", ProductValueUtil.getContent(jProduct));
        }
        if (!returnColumns.isNull("sellUnitName"))
        {
            smallProduct.put("sellUnitName", ProductValueUtil.getSellUnitName(jProduct));
        }
        if (!returnColumns.isNull("tag"))
        {
            smallProduct.put("tag", ProductValueUtil.getTag(jProduct));
        }
        if (!returnColumns.isNull("weight"))
        {
            smallProduct.put("weight", ProductValueUtil.getWeight(jProduct));
        }
        if (!returnColumns.isNull("volume"))
        {
            smallProduct.put("volume", ProductValueUtil.getVolume(jProduct));
        }
        if (!returnColumns.isNull("length"))
        {
            smallProduct.put("length", ProductValueUtil.getLength(jProduct));
        }        
        if (!returnColumns.isNull("wide"))
        {
            smallProduct.put("wide", ProductValueUtil.getWide(jProduct));
        }
        if (!returnColumns.isNull("high"))
        {
            smallProduct.put("high", ProductValueUtil.getHigh(jProduct));
        }
        if (!returnColumns.isNull("seo_title"))
        {
            smallProduct.put("seo_title", ProductValueUtil.getSeoTitle(jProduct));
        }
        if (!returnColumns.isNull("seo_keywords"))
        {
            smallProduct.put("seo_keywords", ProductValueUtil.getSeoKeywords(jProduct));
        }
        if (!returnColumns.isNull("seo_description"))
        {
            smallProduct.put("seo_description", ProductValueUtil.getSeoDescription(jProduct));
        }
        if (!returnColumns.isNull("sellOnlineState"))
        {
            smallProduct.put("sellOnlineState", ProductValueUtil.getSellOnlineState(jProduct));
        }
        if (!returnColumns.isNull("certifyState"))
        {
            smallProduct.put("certifyState", ProductValueUtil.getCertifyState(jProduct));
        }
        if (!returnColumns.isNull("publishState"))
        {
            smallProduct.put("publishState", ProductValueUtil.getPublishState(jProduct));
        }
        if (!returnColumns.isNull("lastPublishTime"))
        {
            long publishTime = ProductUtil.getLastPublishTime(jProduct);
            // The raw time from ProductUtil is converted with DateUtil.getLongDate before output.
            smallProduct.put("lastPublishTime", DateUtil.getLongDate(publishTime));
        }
        if (!returnColumns.isNull("skus"))
        {
            // Each SKU in the list gets its own prices computed against the same returnColumns, so
            // the price fields requested for the product also appear on every SKU.
            smallProduct.put("skus", getSkuList(productId, merchantId, jProduct, skus, returnColumns));
        }
        if (!returnColumns.isNull("noversion"))
        {
            smallProduct.put("noversion", jProduct.optJSONObject("noversion"));
        }
        
        if (!returnColumns.isNull("dynaAttrs"))
        {
        	// The requested key is dynaAttrs, but the product stores the object under DynaAttrs.
        	// The stored JSON object is put unformatted, unlike the attributes strings.
        	smallProduct.put("dynaAttrs", jProduct.optJSONObject("DynaAttrs"));
        }

        if (!returnColumns.isNull("isDelete"))
        {
            smallProduct.put("isDelete", ProductUtil.isDeleted(jProduct));
        }

        if (!returnColumns.isNull("sellingPoint"))
        {
            smallProduct.put("sellingPoint", ProductValueUtil.getSellingPoint(jProduct));
        }
        // Runs last, on every call. Prices for the head SKU are added only for requested price
        // columns, and nothing is added when none are requested.
        setSkuPrice(smallProduct, productId, merchantId, jHeadSku, returnColumns);
        return smallProduct;
    }

    /**
     * Produces one entry per SKU in list order. skuId, outerId, barcode, isHead, attrs, attrNames
     * and sellableCount are always present, whatever returnColumns holds; returnColumns only
     * controls the price fields that setSkuPrice adds.
     */
    private static JSONArray getSkuList(String productId, String merchantId, JSONObject jProduct, List<JSONObject> skus, JSONObject returnColumns) throws Exception
    {
        JSONArray result = new JSONArray();
        for (JSONObject jSku : skus)
        {
            JSONObject jSmallSku = new JSONObject();
            jSmallSku.put("skuId", jSku.optString("id"));
            jSmallSku.put("outerId", jSku.optString("skuId"));
            jSmallSku.put("barcode", jSku.optString("barcode"));
            jSmallSku.put("isHead", jSku.optBoolean("isHead"));
            jSmallSku.put("attrs", SkuUtil.getSkuAttrs(jSku));
            jSmallSku.put("attrNames", SkuUtil.getSkuAttrNames(jProduct, jSku));
            jSmallSku.put("sellableCount", IsoneModulesEngine.pskuService.getSellableCount(jProduct, jSku));
            setSkuPrice(jSmallSku, productId, merchantId, jSku, returnColumns);
            result.put(jSmallSku);
        }

        return result;
    }
    
    /**
     * Builds one price factory per requested price column, asks the normal price policy for their
     * values on this SKU, and writes each requested price back as a string, using "" when no value
     * was found. realPayPrice is not a factory and has its own call. Example: fields
     * "marketPrice,erpPrice" add the MF and ERPF factories; if the policy returns
     * entity_marketPrice with unitPrice 1999 and nothing for the ERP price, marketPrice becomes
     * PriceUtil.divide100(1999) and erpPrice stays "".
     */
    private static void setSkuPrice(JSONObject jSmallResult,  String productId, String merchantId, JSONObject jSku, JSONObject returnColumns) throws Exception
    {
        JSONArray factories = new JSONArray();
        // Results are later matched by entityId rather than by factory position, so the order of
        // these blocks does not affect the output.
        if (!returnColumns.isNull("marketPrice"))
        {
            JSONObject jPrice = new JSONObject("{factory:MF,isBasePrice:true}");
            factories.put(jPrice);
        }
        if (!returnColumns.isNull("memberPrice"))
        {
            JSONObject jPrice = new JSONObject("{factory:UGF,isGroup:true,entityId:c_101}");
            factories.put(jPrice);
        }
        if (!returnColumns.isNull("supplyPrice"))
        {
            JSONObject jPrice = new JSONObject("{factory:SUPF}");
            factories.put(jPrice);
        }
        if (!returnColumns.isNull("securityPrice"))
        {
            JSONObject jPrice = new JSONObject("{factory:SSF}");
            factories.put(jPrice);
        }
        if (!returnColumns.isNull("bookingPrice"))
        {
            JSONObject jPrice = new JSONObject("{factory:BPF}");
            factories.put(jPrice);
        }
        if (!returnColumns.isNull("erpPrice"))
        {
            JSONObject jPrice = new JSONObject("{factory:ERPF}");
            factories.put(jPrice);
        }

        String marketPrice = "";
        String memberPrice = "";
        String supplyPrice = "";
        String securityPrice = "";
        String bookingPrice = "";
        String erpPrice = "";

        // The price policy is consulted only when there is a SKU and at least one factory. A
        // product with no head SKU, or a request with no price fields, gets empty strings without
        // any lookup.
        if (jSku != null && factories.length()>0)
        {

            JSONObject jContext = new JSONObject();
            // The lookup context is fixed to moneytype_RMB and direction "0", and it carries the
            // SKU's id and the factory list; it is turned into a plain map for PricePolicyHelper.
            jContext.put("moneyTypeId", "moneytype_RMB");
            jContext.put("skuId", jSku.optString("id"));
            jContext.put("direction", "0");
            jContext.put("factories", factories);

            Map cxt = jContext.getObjectMap();
            // productId, merchantId and the context go to normalPricePolicy, with the other
            // arguments fixed at "-1" and 1.
            List<JSONObject> priceValueList = PricePolicyHelper.getPriceValueList(productId, "-1", merchantId, 1, cxt, "normalPricePolicy");
            for (JSONObject jPriceValue : priceValueList)
            {
                // Null entries in the result list are skipped, so they do not fail the whole price
                // step.
                if (jPriceValue == null)
                {
                    continue;
                }

                String entityId = jPriceValue.optString("entityId");
                // Each result is matched on entityId. An unmatched entityId is ignored, and when
                // two results share one, the later result wins.
                if (entityId.equals("entity_marketPrice"))
                {
                    marketPrice = PriceUtil.divide100(jPriceValue.optLong("unitPrice"));
                }
                else if (entityId.equals("entity_securitySellPrice"))
                {
                    securityPrice = PriceUtil.divide100(jPriceValue.optLong("unitPrice"));
                }
                else if (entityId.equals("entity_supplyPrice"))
                {
                    supplyPrice = PriceUtil.divide100(jPriceValue.optLong("unitPrice"));
                }
                else if (entityId.equals("entity_bookingPrice"))
                {
                    bookingPrice = PriceUtil.divide100(jPriceValue.optLong("unitPrice"));
                }
                else if (entityId.equals("c_101"))
                {
                    memberPrice = PriceUtil.divide100(jPriceValue.optLong("unitPrice"));
                }
                else if (entityId.equals("entity_erpPrice"))
                {
                    erpPrice = PriceUtil.divide100(jPriceValue.optLong("unitPrice"));
                }
            }
        }

        // Only requested columns are written, so a price that was not requested never appears, not
        // even as an empty string.
        if (!returnColumns.isNull("marketPrice"))
        {
            jSmallResult.put("marketPrice", marketPrice);
        }
        if (!returnColumns.isNull("memberPrice"))
        {
            jSmallResult.put("memberPrice", memberPrice);
        }
        if (!returnColumns.isNull("supplyPrice"))
        {
            jSmallResult.put("supplyPrice", supplyPrice);
        }
        if (!returnColumns.isNull("securityPrice"))
        {
            jSmallResult.put("securityPrice", securityPrice);
        }
        if (!returnColumns.isNull("bookingPrice"))
        {
            jSmallResult.put("bookingPrice", bookingPrice);
        }
        if (!returnColumns.isNull("realPayPrice"))
        {
            // realPayPrice needs only a SKU, not a factory, and is "" when jSku is null; the empty
            // first argument is passed to ProductPriceUtil as given.
            String realPayPrice = "";
            if (jSku != null)
            {
                realPayPrice = PriceUtil.divide100(ProductPriceUtil.getRealPayPrice("", merchantId, productId, jSku.optString("id")));
            }
            jSmallResult.put("realPayPrice", realPayPrice);
        }
        if (!returnColumns.isNull("erpPrice"))
        {
            jSmallResult.put("erpPrice",erpPrice);
        }
    }

    /**
     * Finds the attribute template through the product's column: first the column id, then that
     * column's template id, then the complete template from DynaAttrUtil.
     */
    private static JSONObject getAttrTemplate(JSONObject jProduct) throws Exception
    {
        String columnId = ProductValueUtil.getColumnId(jProduct);
        String templateId = IsoneBaseEngine.columnService.getAttrTemplateId(columnId);
        return DynaAttrUtil.getCompleteAttrTemplate(templateId);
    }

    /**
     * Turns a comma list of value ids into their display names from the attribute's
     * standardValues. Names come out in standardValues order, not in the order of valueId; unknown
     * ids are dropped and a repeated id repeats its name. Example: valueId "v2,v1" with
     * standardValues [{id v1, name Red}, {id v2, name Blue}] gives "Red,Blue".
     */
    private static String getStandardValueByValueId(JSONObject jCompleteAttr, String valueId) throws Exception
    {
        StringBuilder result = new StringBuilder();
        String[] valueIds = valueId.split(",");
        JSONArray standardValues = jCompleteAttr.optJSONArray("standardValues");
        for (int i = 0; i < standardValues.length(); ++i)
        {
            JSONObject jValue = standardValues.optJSONObject(i);
            String id = jValue.optString("id");
            for (int k = 0; k < valueIds.length; ++k)
            {
                if (id.equals(valueIds[k]))
                {
                    // The first name is appended bare and each later one after a comma, so the
                    // result never has a leading or trailing comma.
                    if (result.length() == 0)
                    {
                        result.append(jValue.optString("name"));
                    }
                    else
                    {
                        result.append(",").append(jValue.optString("name"));
                    }
                }
            }
        }
        return result.toString();
    }

    /**
     * Serialises the product's dynamic attributes as attrId:value pairs joined by |, using the raw
     * stored values. Example: a text attribute a1 with valueIds "v1,v2" and a decimal attribute a2
     * with value "3.5" give "a1:v1,v2|a2:3.5", in the map's iteration order.
     */
    private static String getAttributes(JSONObject jProduct, JSONObject jAttrTemplate) throws Exception
    {
        StringBuilder result = new StringBuilder();
        JSONObject jDynaAttr = ProductValueUtil.getDynaAttrs(jProduct);
        if (jDynaAttr != null)
        {
            Map dynaAttrsMap = jDynaAttr.getObjectMap();
            Iterator it = dynaAttrsMap.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry entry = (Map.Entry) it.next();
                String attrId = (String) entry.getKey();
                JSONObject attrValue = (JSONObject) entry.getValue();

                JSONObject attr = DynaAttrUtil.getCompleteAttr(jAttrTemplate, attrId);
                // Attributes not found in the template, and those flagged isInventoryProperty, are
                // left out of the string entirely.
                if (attr == null || attr.optBoolean("isInventoryProperty"))
                {
                    continue;
                }

                String value = "";
                String type = attr.optString("type");
                if (type.equals("attrtype_text"))
                {
                    // Text attributes prefer valueIds, then valueId, then a free-text value; the
                    // first key that is not null wins.
                    if (!attrValue.isNull("valueIds"))
                    {
                        value = attrValue.optString("valueIds");
                    }
                    else if (!attrValue.isNull("valueId"))
                    {
                        value = attrValue.optString("valueId");
                    }
                    else if (!attrValue.isNull("value"))
                    {
                        value = attrValue.optString("value");
                    }
                }
                else if (type.equals("attrtype_decimal"))
                {
                    value = attrValue.optString("value");
                }
                else if (type.equals("attrtype_pic"))
                {
                }
                else if (type.equals("attrtype_piclist"))
                {
                }
                else if (type.equals("attrtype_filelist"))
                {
                }
                else if (type.equals("attrtype_date"))
                {
                }
                else if (type.equals("attrtype_date_range"))
                {
                }
                else if (type.equals("attrtype_decimal_range"))
                {
                }
                else if (type.equals("attrtype_singlecolumn"))
                {
                }

                // Types other than text and decimal keep the value "", so they still appear as
                // attrId: with nothing after the colon. The | separator goes before every pair
                // except the first.
                if (result.length() > 0)
                {
                    result.append("|").append(attrId).append(":").append(value);
                }
                else
                {
                    result.append(attrId).append(":").append(value);
                }
            }
        }
        return result.toString();
    }

    /**
     * Walks and filters the attributes as getAttributes does, but keys each pair by the
     * attribute's name and resolves text value ids to standard value names. Example: attribute
     * Color with valueId "v1" and standard value {id v1, name Red} gives "Color:Red".
     */
    private static String getAttributesName(JSONObject jProduct, JSONObject jAttrTemplate) throws Exception
    {
        StringBuilder result = new StringBuilder();
        JSONObject jDynaAttr = ProductValueUtil.getDynaAttrs(jProduct);
        if (jDynaAttr != null)
        {
            Map dynaAttrsMap = jDynaAttr.getObjectMap();
            Iterator it = dynaAttrsMap.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry entry = (Map.Entry) it.next();
                String attrId = (String) entry.getKey();
                JSONObject attrValue = (JSONObject) entry.getValue();

                JSONObject attr = DynaAttrUtil.getCompleteAttr(jAttrTemplate, attrId);
                if (attr == null || attr.optBoolean("isInventoryProperty"))
                {
                    continue;
                }

                String attrName = attr.optString("name");
                String value = "";
                String type = attr.optString("type");
                if (type.equals("attrtype_text"))
                {
                    if (!attrValue.isNull("valueIds"))
                    {
                        // Value ids not found among standardValues resolve to nothing, so an
                        // unknown id yields an empty value rather than the raw id.
                        value = getStandardValueByValueId(attr, attrValue.optString("valueIds"));
                    }
                    else if (!attrValue.isNull("valueId"))
                    {
                        value = getStandardValueByValueId(attr, attrValue.optString("valueId"));
                    }
                    else if (!attrValue.isNull("value"))
                    {
                        // Free-text values have no ids to resolve and are output as stored.
                        value = attrValue.optString("value");
                    }
                }
                else if (type.equals("attrtype_decimal"))
                {
                    value = attrValue. optString("value");
                }
                else if (type.equals("attrtype_pic"))
                {
                }
                else if (type.equals("attrtype_piclist"))
                {
                }
                else if (type.equals("attrtype_filelist"))
                {
                }
                else if (type.equals("attrtype_date"))
                {
                }
                else if (type.equals("attrtype_date_range"))
                {
                }
                else if (type.equals("attrtype_decimal_range"))
                {
                }
                else if (type.equals("attrtype_singlecolumn"))
                {
                }

                // As in getAttributes, attributes of the remaining types appear with an empty
                // value after the colon.
                if (result.length() > 0)
                {
                    result.append("|").append(attrName).append(":").append(value);
                }
                else
                {
                    result.append(attrName).append(":").append(value);
                }
            }
        }
        return result.toString();
    }

}
