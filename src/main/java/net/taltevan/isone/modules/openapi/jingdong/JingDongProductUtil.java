/*
 * Maps product data between Jingdong and local products in both directions. On import,
 * generateSkuAndPrice turns a Jingdong "skus" array into local SKUs, stock counts and price values
 * collected in the caller's jPrice, and generateProductDynaAttrs turns the "pid:vid" attribute
 * string into local dynamic attributes. On export, uploadProduct looks up the stored relevance to
 * choose the add or the update path. Both paths build the attribute string, the pipe- and
 * caret-joined SKU strings from generateSkuAndPriceForUpload, and a description whose image
 * sources are rewritten, then call the platform service. On a "0" response code they upload the
 * product pictures. Every member is static and no state is kept between calls.
 */
package net.taltevan.isone.modules.openapi.jingdong;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.openapi.CommonProductUtil;
import net.taltevan.isone.modules.openapi.OpenAPIUtils;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.SkuUtil;
import net.taltevan.isone.modules.product.ProductUtil;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;
import net.taltevan.thirdinterface.IsoneThirdInterfacesEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Holds only static helpers with no fields, so calls share nothing except the services reached
 * through the engine classes.
 */
public class JingDongProductUtil {

    /**
     * Precondition: jTempProductInfo must hold a "skus" array, because its length is read without
     * a null check. A single SKU without attributes becomes one head SKU that carries the platform
     * outer_id and stock. Any other case, including one SKU with attributes, gets a head SKU with
     * zero stock and the highest of each price, plus one child SKU per entry. Price values are
     * only written into jPrice; nothing here saves it.
     */
    public static void generateSkuAndPrice(String productId, JSONObject jPrice, JSONObject jTempProductInfo) throws Exception {
        //京东SKU包含3种类型，1：单SKU，且无属性，2：单SKU，有属性，3：多SKU
        JSONArray jSkuAttribute = jTempProductInfo.optJSONArray("skus");

        // One money type serves every price value written in both branches.
        String moneyTypeId = PriceUtil.getDefaultMoneyTypeId("head_merchant");
        // hasAttributes checks every entry, but here the array has exactly one, so the test
        // decides whether that lone SKU carries attributes.
        if (jSkuAttribute.length() == 1 && !hasAttributes(jSkuAttribute)) {
            //单SKU，且无属性
            JSONObject jSku = jSkuAttribute.optJSONObject(0);
            // optJSONObject gives null when entry 0 is not an object, and the method then returns
            // with nothing added.
            if (jSku == null) {
                return;
            }
            //第一步：添加平台的sku
            JSONObject headSku = new JSONObject();
            headSku.put("isHead", true);
            headSku.put("inheritDefault", "1");
            headSku.put("isShow", "1");
            // In this branch the head SKU itself takes the Jingdong outer_id as its skuId, because
            // no child SKU is created.
            headSku.put("skuId", jSku.optString("outer_id"));
            headSku.put("inventoryMode", "default");
            // addSku returns the local id that every following stock and price call for this SKU
            // must use.
            String skuId = IsoneModulesEngine.pskuService.addSku(productId, headSku);

            //第二步：给该SKU设置购买量及库存
            //京东无最小购买量，默认为1
            IsoneModulesEngine.pskuService.setOnceMustBuyCount(productId, skuId, 1);
            //京东库存
            IsoneModulesEngine.pskuService.setSellableCount(productId, skuId, jSku.optInt("stock_num"));
            // Safety stock is always zero for imported SKUs.
            IsoneModulesEngine.pskuService.setSecuritySellableCount(productId, skuId, 0);

            //第三步：为该SKU添加会员价、市场价、供货价
            Double memberPrice = jSku.optDouble("jd_price");
            // optDouble gives NaN for a missing or non-numeric field, and NaN > 0 is false, so an
            // absent price is skipped rather than stored as zero.
            if (memberPrice > 0) {
                long unitPrice = PriceUtil.multiply100(memberPrice);
                // Member price goes to the usergroup entity "c_101" as payable "Y". Market and
                // supply prices below go to "entitytype_other" entities as payable "N".
                JSONObject priceValue = generatePriceValue(skuId, moneyTypeId, unitPrice, "entitytype_usergroup", "c_101", "Y");
                // setPriceValue writes into the caller's jPrice under this SKU and entity. The
                // caller keeps that object.
                PriceUtil.setPriceValue(jPrice, priceValue, skuId, "entitytype_usergroup", "c_101");
            }

            Double marketPrice = jSku.optDouble("market_price");
            if (marketPrice > 0) {
                long unitPrice = PriceUtil.multiply100(marketPrice);
                JSONObject priceValue = generatePriceValue(skuId, moneyTypeId, unitPrice, "entitytype_other", "entity_marketPrice", "N");
                PriceUtil.setPriceValue(jPrice, priceValue, skuId, "entitytype_other", "entity_marketPrice");
            }

            Double supplyPrice = jSku.optDouble("cost_price");
            if (supplyPrice > 0) {
                long unitPrice = PriceUtil.multiply100(supplyPrice);
                JSONObject priceValue = generatePriceValue(skuId, moneyTypeId, unitPrice, "entitytype_other", "entity_supplyPrice", "N");
                PriceUtil.setPriceValue(jPrice, priceValue, skuId, "entitytype_other", "entity_supplyPrice");
            }

        } else {
            //有多SKU，1：单SKU，有属性，也统一认为是多SKU
            //第一步：添加平台的sku
            JSONObject headSku = new JSONObject();
            headSku.put("isHead", true);
            headSku.put("inheritDefault", "1");
            headSku.put("isShow", "1");
            headSku.put("inventoryMode", "default");
            // This head SKU has no skuId and zero stock, so stock is tracked only on the child
            // SKUs created in the loop below.
            String headSkuId = IsoneModulesEngine.pskuService.addSku(productId, headSku);

            //第二步：给该SKU设置购买量及库存
            //京东无最小购买量，默认为1
            IsoneModulesEngine.pskuService.setOnceMustBuyCount(productId, headSkuId, 1);
            //京东库存
            IsoneModulesEngine.pskuService.setSellableCount(productId, headSkuId, 0);
            IsoneModulesEngine.pskuService.setSecuritySellableCount(productId, headSkuId, 0);

            //第三步：为头SKU添加各SKU中的最高价
            Double defaultMarketPrice = getHighestPrice(jSkuAttribute, "market_price");
            // getHighestPrice starts from 0.0, so if no SKU has a positive market price the result
            // is 0.0 and no head value is written.
            if (defaultMarketPrice > 0) {
                long unitPrice = PriceUtil.multiply100(defaultMarketPrice);
                JSONObject priceValue = generatePriceValue(headSkuId, moneyTypeId, unitPrice, "entitytype_other", "entity_marketPrice", "N");
                PriceUtil.setPriceValue(jPrice, priceValue, headSkuId, "entitytype_other", "entity_marketPrice");
            }

            Double defaultSupplyPrice = getHighestPrice(jSkuAttribute, "cost_price");
            if (defaultSupplyPrice > 0) {
                long unitPrice = PriceUtil.multiply100(defaultSupplyPrice);
                JSONObject priceValue = generatePriceValue(headSkuId, moneyTypeId, unitPrice, "entitytype_other", "entity_supplyPrice", "N");
                PriceUtil.setPriceValue(jPrice, priceValue, headSkuId, "entitytype_other", "entity_supplyPrice");
            }

            Double defaultMemberPrice = getHighestPrice(jSkuAttribute, "jd_price");
            if (defaultMemberPrice > 0) {
                long unitPrice = PriceUtil.multiply100(defaultMemberPrice);
                JSONObject priceValue = generatePriceValue(headSkuId, moneyTypeId, unitPrice, "entitytype_usergroup", "c_101", "Y");
                PriceUtil.setPriceValue(jPrice, priceValue, headSkuId, "entitytype_usergroup", "c_101");
            }

            // The category narrows the lookup of local attribute ids for each SKU's Jingdong
            // attributes.
            String cid = jTempProductInfo.optString("category");
            // Each entry must be a JSON object. A null from optJSONObject fails at the next line
            // and leaves the SKUs already added in place.
            for (int i = 0; i < jSkuAttribute.length(); i++) {
                JSONObject jTempSku = jSkuAttribute.optJSONObject(i);
                String realSkuId = jTempSku.optString("outer_id");
                String attrs = jTempSku.optString("attributes");
                // stock_num is kept as text and later parsed with Integer.parseInt. A missing or
                // non-integer value throws NumberFormatException, which stops the loop after the
                // earlier SKUs have already been added.
                String sellableCount = jTempSku.optString("stock_num");
                Double memberPrice = jTempSku.optDouble("jd_price");
                Double supplyPrice = jTempSku.optDouble("cost_price");
                Double marketPrice = jTempSku.optDouble("market_price");

                // Jingdong separates pairs with "^", but the lookup expects ";". For example,
                // "1001:2001^1002:2002" becomes "1001:2001;1002:2002".
                attrs = attrs.replace("^", ";");
                JSONObject jAttrs = CommonProductUtil.getLocalAttributesForIds(OpenAPIUtils.PLATFORM_JINGDONG, attrs, cid);

                //第一步：添加平台的sku
                JSONObject jSku = new JSONObject();
                // Child SKUs keep the Jingdong outer_id as skuId, and generateSkuAndPriceForUpload
                // later sends it back as outer_id.
                jSku.put("skuId", realSkuId);
                jSku.put("attrs", jAttrs);
                jSku.put("inheritDefault", "1");
                jSku.put("isShow", "1");
                jSku.put("inventoryMode", "default");
                // Children are added with inheritDefault "1". getPriceValue in this class then
                // falls back to the head SKU's price when a child has no value of its own.
                String skuId = IsoneModulesEngine.pskuService.addSku(productId, jSku);

                //第二步：给该SKU设置库存
                IsoneModulesEngine.pskuService.setSellableCount(productId, skuId, Integer.parseInt(sellableCount));

                //第三步：价格与头SKU的最高价不同时，为该SKU单独设置
                if (memberPrice > 0 && !memberPrice.equals(defaultMemberPrice)) {
                    // A child gets its own price only when that price differs from the head's
                    // highest. With jd_price 99.0 and 89.0 the head stores 99.0, and only the 89.0
                    // SKU gets a separate value; the other inherits.
                    long unitPrice = PriceUtil.multiply100(memberPrice);
                    JSONObject priceValue = generatePriceValue(skuId, moneyTypeId, unitPrice, "entitytype_usergroup", "c_101", "Y");
                    PriceUtil.setPriceValue(jPrice, priceValue, skuId, "entitytype_usergroup", "c_101");
                }

                if (marketPrice > 0 && !marketPrice.equals(defaultMarketPrice)) {
                    long unitPrice = PriceUtil.multiply100(marketPrice);
                    JSONObject priceValue = generatePriceValue(skuId, moneyTypeId, unitPrice, "entitytype_other", "entity_marketPrice", "N");
                    PriceUtil.setPriceValue(jPrice, priceValue, skuId, "entitytype_other", "entity_marketPrice");
                }

                if (supplyPrice > 0 && !supplyPrice.equals(defaultSupplyPrice)) {
                    long unitPrice = PriceUtil.multiply100(supplyPrice);
                    JSONObject priceValue = generatePriceValue(skuId, moneyTypeId, unitPrice, "entitytype_other", "entity_supplyPrice", "N");
                    PriceUtil.setPriceValue(jPrice, priceValue, skuId, "entitytype_other", "entity_supplyPrice");
                }
            }
        }
    }

    /**
     * Returns true as soon as any entry has a non-empty "attributes" string, and false for a null
     * array. A null entry inside the array would throw.
     */
    private static boolean hasAttributes(JSONArray jSkuAttribute) {
        if (jSkuAttribute != null) {
            for (int i = 0; i < jSkuAttribute.length(); i++) {
                JSONObject jSku = jSkuAttribute.optJSONObject(i);
                // optString gives "" for a missing key, so an SKU without the field counts as
                // having no attributes.
                if (jSku.optString("attributes").length() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the maximum of the named field across all entries, never below 0.0. For values 12.5,
     * missing and 30.0 the result is 30.0, because the NaN from the missing one fails the
     * comparison.
     */
    private static Double getHighestPrice(JSONArray jSkuAttribute, String priceType) throws Exception {
        Double price = 0.0;
        if (jSkuAttribute != null) {
            for (int i = 0; i < jSkuAttribute.length(); i++) {
                JSONObject jSku = jSkuAttribute.optJSONObject(i);
                Double marketPrice = jSku.optDouble(priceType);
                // The variable name says market price, but it holds whichever field priceType
                // names.
                if (marketPrice > price) {
                    price = marketPrice;
                }
            }
        }
        return price;
    }

    /**
     * Builds one price record for PriceUtil.setPriceValue. Every record created here is marked
     * non-special with direction "0".
     */
    private static JSONObject generatePriceValue(String skuId, String moneyTypeId, long price, String entityTypeId, String entityId, String payable) throws Exception {
        JSONObject priceValue = new JSONObject();
        priceValue.put("skuId", skuId);
        priceValue.put("entityTypeId", entityTypeId);
        priceValue.put("entityId", entityId);
        priceValue.put("unitPrice", price);
        priceValue.put("moneyTypeId", moneyTypeId);
        priceValue.put("payable", payable);
        priceValue.put("isSpecialPrice", "N");
        priceValue.put("direction", "0");
        return priceValue;
    }

    /**
     * Asks the platform for the product's pictures (arguments "1", "20", "") and returns their
     * URLs joined by commas. On a non-"0" code or any exception it returns an empty string, or
     * whatever was collected before the failure.
     */
    public static String getProductMainImages(JSONObject jShop, String productId) {
        StringBuilder result = new StringBuilder();
        try {
            JSONObject jingdongResponse = IsoneThirdInterfacesEngine.jdProductService.getProductPropimgsSearch(jShop, productId, "1", "20", "");
            // A response code of "0" is the success test used for every platform call in this
            // class.
            if (jingdongResponse.optString("code").equals("0")) {
                JSONArray jImgList = jingdongResponse.optJSONArray("imgList");
                if (jImgList != null) {
                    for (int i = 0; i < jImgList.length(); i++) {
                        JSONObject jImg = jImgList.optJSONObject(i);
                        // Each URL has "/n5/" replaced by "/n0/" before it is appended, for
                        // example ".../n5/a.jpg" becomes ".../n0/a.jpg".
                        String img_url = jImg.optString("img_url");
                        //将图片路径中的/n5/换成/n0/
                        img_url = img_url.replace("/n5/", "/n0/");
                        // Commas go only between entries, so one image gives "url" and two give
                        // "url1,url2".
                        if (result.length() == 0) {
                            result.append(img_url);
                        } else {
                            result.append(",").append(img_url);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The exception is printed and swallowed, so callers can't tell a failure from a
            // product with no pictures.
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * The stored relevance decides the path: blank or "0" means add, anything else means update
     * with that ware id. It returns null only when the lookup or setup before the call throws,
     * because both paths catch their own exceptions.
     */
    public static JSONObject uploadProduct(JSONObject jShop, JSONObject jProduct) throws Exception {
        try {
            String shopCode = jShop.optString("shopCode");
            String productId = jProduct.optString("objId");

            //验证京东商品关联关系是否存在：存在为修改，不存在为添加
            String jingdongProductId = IsoneModulesEngine.openPlatformService.getRelevanceProductId(productId, OpenAPIUtils.PLATFORM_LocalMall, OpenAPIUtils.PLATFORM_JINGDONG, shopCode);
            if (StringUtils.isBlank(jingdongProductId) || jingdongProductId.equals("0")) {
                return addProductToJingdong(jShop, jProduct);
            } else {
                // The ware id is written into the caller's jProduct, because
                // updateProductToJingdong reads it from there.
                jProduct.put("jingdongProductId", jingdongProductId);
                return updateProductToJingdong(jShop, jProduct);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The result always has uploadType "add". Its code is "11" when the category has no mapping,
     * "12" without a main image, "0" on success, the platform's code on rejection, and "110" when
     * an exception is caught.
     */
    private static JSONObject addProductToJingdong(JSONObject jShop, JSONObject jProduct) throws Exception {
        JSONObject result = new JSONObject();
        result.put("uploadType", "add");

        try {
            String shopCode = jShop.optString("shopCode");
            String productId = jProduct.optString("objId");
            String priceId = jProduct.optString("priceId");
            String title = jProduct.optString("name");
            String desc = jProduct.optString("content");
            String locationState = jProduct.optString("locationState");//发货地区（省）
            String locationCity = jProduct.optString("locationCity");//发货地区（市）
            // This decides whether option_type below is "onsale" or "offsale".
            boolean isOnSale = ProductUtil.isCanPublish(productId, jProduct);//商品上、下架状态

            // The local columnId must have a Jingdong category relevance, otherwise the upload
            // stops with code "11" before any other work.
            String cid = CommonProductUtil.getRelevanceColumnId(OpenAPIUtils.PLATFORM_JINGDONG, jProduct.optString("columnId"));
            if (StringUtils.isBlank(cid)) {
                result.put("code", "11");
                result.put("msg", "商品类目未关联");
                return result;
            }
            JSONObject jDynaAttrs = jProduct.optJSONObject("DynaAttrs");
            // The main image is the first picture of dynamic attribute "attr_10000". Without it
            // the add stops with code "12", while the update path has no such check.
            String mainImageUrl = getMainImageUrl(jDynaAttrs);  //商品主图
            if (StringUtils.isBlank(mainImageUrl)) {
                result.put("code", "12");
                result.put("msg", "商品主图未设置");
                return result;
            }

            // Attributes that have no Jingdong mapping for the attribute or its value are left out
            // of this string.
            String attributes = generateJingdongAttrs(jDynaAttrs);

            JSONObject jSkuAndPrice = generateSkuAndPriceForUpload(jProduct, productId, priceId);
            String jingdongAttrs = jSkuAndPrice.optString("jingdongAttrs");
            String jingdongSkuIds = jSkuAndPrice.optString("jingdongSkuIds");
            String jingdongPrices = jSkuAndPrice.optString("jingdongPrices");
            String jingdongCounts = jSkuAndPrice.optString("jingdongCounts");

            String headSkuId = jSkuAndPrice.optString("headSkuId");
            long headSkuCount = jSkuAndPrice.optLong("headSkuCount");
            String headMemberPrice = jSkuAndPrice.optString("headMemberPrice");
            String headMarketPrice = jSkuAndPrice.optString("headMarketPrice");

            // Jsoup parses the description and img sources are rewritten per shop. A blank result
            // is replaced by "".
            desc = getContentTransformHtml(desc, jShop);
            if (StringUtils.isBlank(desc)) {
                desc = "";
            }

            //有关联关系，调用修改接口上传；没有关联关系，调用添加接口上传（商品在京东中的唯一标识ware_id）
            JSONObject jSmallProduct = new JSONObject();
            jSmallProduct.put("cid", cid);
            jSmallProduct.put("title", title);
            jSmallProduct.put("notes", desc);
            jSmallProduct.put("attributes", attributes);
            jSmallProduct.put("sku_prices", jingdongPrices);
            jSmallProduct.put("sku_properties", jingdongAttrs);
            jSmallProduct.put("sku_stocks", jingdongCounts);
            // outer_id carries the pipe-joined child skuIds in the same order as sku_prices,
            // sku_properties and sku_stocks.
            jSmallProduct.put("outer_id", jingdongSkuIds);
            jSmallProduct.put("length", getProductLengthMM(jProduct));
            jSmallProduct.put("wide", getProductWideMM(jProduct));
            jSmallProduct.put("high", getProductHeightMM(jProduct));
            jSmallProduct.put("weight", ProductValueUtil.getWeight(jProduct));
            jSmallProduct.put("market_price", headMarketPrice);
            jSmallProduct.put("jd_price", headMemberPrice);
            // Only the add path sends the head's total stock. The update payload has no stock_num.
            jSmallProduct.put("stock_num", headSkuCount);
            // Without child SKUs the joined id string is empty, so the head skuId is sent as
            // outer_id instead.
            if (StringUtils.isBlank(jingdongSkuIds)) {
                jSmallProduct.put("outer_id", headSkuId);
            }
            jSmallProduct.put("item_num", ProductValueUtil.getProductNumber(jProduct));
            jSmallProduct.put("ad_content", ProductValueUtil.getSellingPoint(jProduct));
            jSmallProduct.put("ware_image", mainImageUrl);
            if (isOnSale) {
                jSmallProduct.put("option_type", "onsale");
            } else {
                jSmallProduct.put("option_type", "offsale");
            }

            JSONObject jingdongResponse = IsoneThirdInterfacesEngine.jdProductService.productAdd(jShop, jSmallProduct);
            String responseCode = jingdongResponse.optString("code");
            if (responseCode.equals("0")) {
                // ware_id is the platform's key for the new product. It is stored as the relevance
                // and used for the image upload.
                String jingdongProductId = jingdongResponse.optString("ware_id");
                String defaultAttrId = "0000000000"; //默认
                OpenAPIUtils.reSetRelevanceProductId(productId, OpenAPIUtils.PLATFORM_LocalMall, jingdongProductId, OpenAPIUtils.PLATFORM_JINGDONG, shopCode);

                // Images can only be attached once the add returns a ware_id. An exception here
                // returns code "110", but the relevance is already stored, so a later upload
                // takes the update path.
                uploadProductAttrPic(jingdongProductId, defaultAttrId, jDynaAttrs, jShop);
                result.put("code", "0");
                result.put("msg", "添加成功");
            } else {
                result.put("code", responseCode);
                // A rejected upload keeps the platform's code and takes its message from
                // JingDongErrorCodeHelper.
                result.put("msg", JingDongErrorCodeHelper.getErrorMsg(jingdongResponse));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception is reported as code "110" with a generic message. Work already done,
            // such as a stored relevance, stays.
            result.put("code", "110");
            result.put("msg", "系统出现异常，请稍后重试");
        }
        return result;
    }

    /**
     * Mirrors the add path but sends ware_id, and it has no main-image check, no stock_num and no
     * ware_image. The result carries uploadType "update", and its codes are the same as for the
     * add path apart from "12".
     */
    private static JSONObject updateProductToJingdong(JSONObject jShop, JSONObject jProduct) throws Exception {
        JSONObject result = new JSONObject();
        result.put("uploadType", "update");

        try {
            String jingdongProductId = jProduct.optString("jingdongProductId");
            String productId = jProduct.optString("objId");
            String priceId = jProduct.optString("priceId");
            String title = jProduct.optString("name");
            String desc = jProduct.optString("content");
            boolean isOnSale = ProductUtil.isCanPublish(productId, jProduct);//商品上、下架状态

            String cid = CommonProductUtil.getRelevanceColumnId(OpenAPIUtils.PLATFORM_JINGDONG, jProduct.optString("columnId"));
            if (StringUtils.isBlank(cid)) {
                result.put("code", "11");
                result.put("msg", "商品类目未关联");
                return result;
            }

            JSONObject jDynaAttrs = jProduct.optJSONObject("DynaAttrs");
            String attributes = generateJingdongAttrs(jDynaAttrs);

            JSONObject jSkuAndPrice = generateSkuAndPriceForUpload(jProduct, productId, priceId);
            String jingdongAttrs = jSkuAndPrice.optString("jingdongAttrs");
            String jingdongSkuIds = jSkuAndPrice.optString("jingdongSkuIds");
            String jingdongPrices = jSkuAndPrice.optString("jingdongPrices");
            String jingdongCounts = jSkuAndPrice.optString("jingdongCounts");

            String headSkuId = jSkuAndPrice.optString("headSkuId");
            long headSkuCount = jSkuAndPrice.optLong("headSkuCount");
            String headMemberPrice = jSkuAndPrice.optString("headMemberPrice");
            String headMarketPrice = jSkuAndPrice.optString("headMarketPrice");

            desc = getContentTransformHtml(desc, jShop);
            if (StringUtils.isBlank(desc)) {
                desc = "";
            }
            //有关联关系，调用修改接口上传；没有关联关系，调用添加接口上传（商品在京东中的唯一标识ware_id）
            JSONObject jSmallProduct = new JSONObject();
            // ware_id comes from the stored relevance that uploadProduct put into jProduct, and it
            // selects the existing ware to change.
            jSmallProduct.put("ware_id", jingdongProductId);
            jSmallProduct.put("cid", cid);
            jSmallProduct.put("title", title);
            jSmallProduct.put("notes", desc);
            jSmallProduct.put("attributes", attributes);
            jSmallProduct.put("sku_prices", jingdongPrices);
            jSmallProduct.put("sku_properties", jingdongAttrs);
            jSmallProduct.put("sku_stocks", jingdongCounts);
            jSmallProduct.put("outer_id", jingdongSkuIds);
            jSmallProduct.put("length", getProductLengthMM(jProduct));
            jSmallProduct.put("wide", getProductWideMM(jProduct));
            jSmallProduct.put("high", getProductHeightMM(jProduct));
            jSmallProduct.put("weight", ProductValueUtil.getWeight(jProduct));
            jSmallProduct.put("market_price", headMarketPrice);
            jSmallProduct.put("jd_price", headMemberPrice);
            jSmallProduct.put("item_num", ProductValueUtil.getProductNumber(jProduct));
            jSmallProduct.put("ad_content", ProductValueUtil.getSellingPoint(jProduct));
            if (isOnSale) {
                jSmallProduct.put("option_type", "onsale");
            } else {
                jSmallProduct.put("option_type", "offsale");
            }

            // Pictures are uploaded again only after the update returns "0".
            JSONObject jingdongResponse = IsoneThirdInterfacesEngine.jdProductService.productUpdate(jShop, jSmallProduct);
            String responseCode = jingdongResponse.optString("code");
            if (responseCode.equals("0")) {
                String defaultAttrId = "0000000000"; //默认
                uploadProductAttrPic(jingdongProductId, defaultAttrId, jDynaAttrs, jShop);
                result.put("code", "0");
                result.put("msg", "修改成功");
            } else {
                result.put("code", responseCode);
                result.put("msg", JingDongErrorCodeHelper.getErrorMsg(jingdongResponse));
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.put("code", "110");
            result.put("msg", "系统出现异常，请稍后重试");
        }
        return result;
    }

    /**
     * The three dimension getters share getValueMM, so they all have the same scaling and parsing
     * rules.
     */
    public static String getProductLengthMM(JSONObject jProduct) throws Exception {
        String value = ProductValueUtil.getLength(jProduct);
        return getValueMM(value);
    }

    public static String getProductWideMM(JSONObject jProduct) throws Exception {
        String value = ProductValueUtil.getWide(jProduct);
        return getValueMM(value);
    }

    public static String getProductHeightMM(JSONObject jProduct) throws Exception {
        String value = ProductValueUtil.getHigh(jProduct);
        return getValueMM(value);
    }

    /**
     * Multiplies the decimal text by 1000 and drops any fraction. "0.35" gives "350" and "0.0005"
     * gives "0". A blank or non-numeric value throws NumberFormatException, which the upload paths
     * turn into code "110".
     */
    private static String getValueMM(String value) throws Exception {
        BigDecimal bdValue = new BigDecimal(value);
        BigDecimal result = bdValue.multiply(new BigDecimal(1000));
        return String.valueOf(result.longValue());
    }

    /**
     * 获取商品主图
     */
    private static String getMainImageUrl(JSONObject jDynaAttrs) throws Exception {
        // Returns null when there are no dynamic attributes, no "attr_10000" entry, an empty list
        // or a non-object first entry. The add path treats that null as code "12".
        if (jDynaAttrs != null) {
            JSONObject jPicAttr = jDynaAttrs.optJSONObject("attr_10000");
            if (jPicAttr != null) {
                JSONArray jPicList = jPicAttr.optJSONArray("value");
                // When "attr_10000" exists it must carry a "value" array, because its length is
                // read without a null check.
                if (jPicList.length() > 0) {
                    JSONObject picObject = jPicList.optJSONObject(0);
                    if (picObject != null) {
                        String fileId = picObject.optString("fileId");
                        return IsoneBaseEngine.fileService.getFullPath(fileId);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Uploads the pictures of "attr_10000" in list order to the given ware and attribute id. It
     * returns quietly when the attribute is absent, and exceptions from the service propagate to
     * the caller.
     */
    private static void uploadProductAttrPic(String jingdongProductId, String attrId, JSONObject jDynaAttrs, JSONObject jShop) throws Exception {
        if (jDynaAttrs == null) {
            return;
        }
        JSONObject jPicAttr = jDynaAttrs.optJSONObject("attr_10000");
        if (jPicAttr == null) {
            return;
        }
        JSONArray jvalue = jPicAttr.optJSONArray("value");
        for (int i = 0; i < jvalue.length(); i++) {
            String isMain = "false";
            // Only the first picture is flagged as main, and it matches the one getMainImageUrl
            // sends as ware_image.
            if (i == 0) {
                isMain = "true";
            }
            JSONObject picObject = jvalue.optJSONObject(i);
            String fileId = picObject.optString("fileId");
            String fullPath = IsoneBaseEngine.fileService.getFullPath(fileId);

            //调用上传图片接口：商品id，属性值id，主图标志位，图片路径
            JSONObject jingdongResponse = IsoneThirdInterfacesEngine.jdProductService.productPropimgUpload(jShop, jingdongProductId, attrId, isMain, fullPath);
            String responseCode = jingdongResponse.optString("code");
            if (responseCode.equals("0")) {

            }
            // The check comes after the upload, so indexes 0 through 6 are sent and at most seven
            // pictures are uploaded.
            if (i > 5) {
                break;
            }
        }
    }

    /**
     * Works in two passes. First it flattens every dynamic attribute, in sorted key order, into
     * "key:value" items split on commas. Then it maps each attribute and value through the stored
     * relevance to "pid:vid" items joined by "|". For example, {a1:{valueIds:"v1,v2"},
     * a2:{valueId:"v3"}} becomes "a1:v1;a1:v2;a2:v3" and then "p1:x1|p1:x2|p2:x3". Every entry
     * must be a JSON object.
     */
    private static String generateJingdongAttrs(JSONObject jDynaAttrs) throws Exception {
        if (jDynaAttrs == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();

        // Sorted keys make the output order the same from one upload to the next.
        Iterator iterator = jDynaAttrs.sortedKeys();
        StringBuilder buffer = new StringBuilder();
        while (iterator.hasNext()) {
            String key = "" + iterator.next();
            JSONObject valueJSON = jDynaAttrs.optJSONObject(key);
            // A single-selection attribute stores "valueId", a multi-selection one "valueIds", as
            // generateProductDynaAttrs writes them.
            String value = valueJSON.optString("valueId");
            if (StringUtils.isBlank(value)) {
                value = valueJSON.optString("valueIds");
            }
            // A blank value still yields one empty item, such as "attr_10000:" for the picture
            // attribute, and the next pass drops it.
            String[] strings = value.split("[,]");
            for (String valueItem : strings) {
                if (buffer.length() <= 0) {
                    buffer.append(key + ":" + valueItem);
                } else {
                    buffer.append(";" + key + ":" + valueItem);
                }
            }
        }

        //分割每个属性的值，根据市场映射管理表中查找对应的值
        String[] attrsAndValue = buffer.toString().split("[;]");
        // Splitting on ";" and ":" assumes neither character occurs inside a key or value id.
        for (String singleAttr : attrsAndValue) {
            String[] splitAttr = singleAttr.split("[:]");
            // An item with an empty value splits into a single part, so the length test skips it.
            if (splitAttr.length > 1) {
                String attr = splitAttr[0];
                String value = splitAttr[1];

                //属性：平台ID与内部ID
                JSONObject jingdongAttr = IsoneModulesEngine.openPlatformService.getLocalRelevance(OpenAPIUtils.PLATFORM_JINGDONG, OpenAPIUtils.ATTRIBUTE, attr);
                if (jingdongAttr != null) {
                    String id = jingdongAttr.optString("pid");

                    JSONObject jingdongAttrValue = IsoneModulesEngine.openPlatformService.getLocalRelevance(OpenAPIUtils.PLATFORM_JINGDONG, OpenAPIUtils.PRO_VALUE, value);
                    if (jingdongAttrValue != null) {
                        String valueId = jingdongAttrValue.optString("vid");
                        //一个属性可能有多个值，存放为pid:vid，以|分隔
                        if (result.length() > 0) {
                            result.append("|").append(id + ":" + valueId);
                        } else {
                            result.append(id + ":" + valueId);
                        }
                    }
                }
            }
        }
        return result.toString();
    }

    /**
     * 生成上传用的SKU信息：属性为pid:vid，同一SKU以;分隔，SKU之间以^分隔；
     * 价格、库存、SKUID以|分隔；另含头SKU的ID、总库存、会员价及市场价
     */
    public static JSONObject generateSkuAndPriceForUpload(JSONObject jProduct, String productId, String priceId) throws Exception {
        // Walks every local SKU except the head, and each child appends one entry to each of the
        // four strings. Index n of prices, stocks, ids and the "^"-separated attribute groups then
        // refers to the same SKU. The product must have a head SKU, because its fields are read
        // without a null check.
        JSONObject result = new JSONObject();

        List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
        JSONObject jPrice = IsoneModulesEngine.priceService.getPrice(priceId);
        String moneyTypeId = PriceUtil.getDefaultMoneyTypeId("head_merchant");

        StringBuilder jingdongAttrs = new StringBuilder();
        StringBuilder jingdongSkuIds = new StringBuilder();
        StringBuilder jingdongPrices = new StringBuilder();
        StringBuilder jingdongCounts = new StringBuilder();

        // The head's count is the total sellable count SkuUtil computes over all SKUs for the
        // product's merchant, not one SKU's stock.
        long headSkuCount = SkuUtil.getTotalSellableCount(productId, jProduct.optString("merchantId"), skus);
        String headMemberPrice = "0";
        String headMarketPrice = "0";

        // The head SKU supplies the default member and market prices, and it is the fallback for
        // children that inherit.
        JSONObject headSku = SkuUtil.getHeadSku(skus);
        // Passing null as headSku turns off the fallback, so the head price is the head's own
        // value or stays "0".
        JSONObject headMemberPriceValue = getPriceValue(jPrice, headSku, null, moneyTypeId);
        if (headMemberPriceValue != null) {
            long unitPrice = headMemberPriceValue.optLong("unitPrice");
            headMemberPrice = PriceUtil.getMoneyValue(unitPrice, false);
        }

        //市场价
        JSONObject headMarketPriceValue = getPriceValue(jPrice, headSku, null, "entitytype_other", "entity_marketPrice", moneyTypeId);
        // Only the market price of the head is sent. Children send member prices alone in
        // sku_prices.
        if (headMarketPriceValue != null) {
            long unitPrice = headMarketPriceValue.optLong("unitPrice");
            headMarketPrice = PriceUtil.getMoneyValue(unitPrice, false);
        }

        // The head SKU is skipped, so a product with only a head SKU yields four empty strings.
        for (JSONObject jSku : skus) {
            boolean isHead = jSku.optBoolean("isHead");
            if (isHead) {
                continue;
            }

            //属性：pid:vid，多个以;分隔
            JSONObject jAttrs = jSku.optJSONObject("attrs");
            StringBuilder tempAttrs = new StringBuilder();
            // Each local attribute and value pair is mapped to Jingdong pid and vid. Pairs with no
            // relevance for either are skipped.
            Map attrsMap = jAttrs.getObjectMap();
            Iterator it = attrsMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String attrId = (String) entry.getKey();
                String valueId = (String) entry.getValue();

                JSONObject jJingdongAttr = IsoneModulesEngine.openPlatformService.getLocalRelevance(OpenAPIUtils.PLATFORM_JINGDONG, OpenAPIUtils.ATTRIBUTE, attrId);
                // Skipping a pair can leave a SKU's group empty, but its position in the lists
                // still holds.
                if (jJingdongAttr == null) {
                    continue;
                }
                JSONObject jJingdongAttrValue = IsoneModulesEngine.openPlatformService.getLocalRelevance(OpenAPIUtils.PLATFORM_JINGDONG, OpenAPIUtils.PRO_VALUE, valueId);
                if (jJingdongAttrValue == null) {
                    continue;
                }
                String jingdongAttrId = jJingdongAttr.optString("pid");
                String jingdongValueId = jJingdongAttrValue.optString("vid");

                if (tempAttrs.length() > 0) {
                    tempAttrs.append(";").append(jingdongAttrId).append(":").append(jingdongValueId);
                } else {
                    tempAttrs.append(jingdongAttrId).append(":").append(jingdongValueId);
                }
            }
            // The group is appended even when empty, so two SKUs give "p1:v1;p2:v2^p1:v3" and one
            // unmapped SKU gives "p1:v1^".
            if (jingdongAttrs.length() > 0) {
                jingdongAttrs.append("^").append(tempAttrs);
            } else {
                jingdongAttrs.append(tempAttrs);
            }

            //价格：该SKU有会员价对应标志，直接获取，否则取头SKU信息
            String price = "0";
            // Looks up the child's own member price, then the head's when the child inherits. With
            // neither, the price stays "0".
            JSONObject priceValue = getPriceValue(jPrice, jSku, headSku, moneyTypeId);
            if (priceValue != null) {
                long unitPrice = priceValue.optLong("unitPrice");
                price = PriceUtil.getMoneyValue(unitPrice);
            }
            if (jingdongPrices.length() > 0) {
                jingdongPrices.append("|").append(price);
            } else {
                jingdongPrices.append(price);
            }

            //sku库存
            long sellableCount = IsoneModulesEngine.pskuService.getSellableCount(jProduct, jSku);
            // Stock comes from the SKU service per SKU and is appended in the same position as the
            // price.
            if (jingdongCounts.length() > 0) {
                jingdongCounts.append("|").append(sellableCount);
            } else {
                jingdongCounts.append(sellableCount);
            }

            //SKUID,即outer_id
            if (jingdongSkuIds.length() > 0) {
                // The skuId sent here is the outer_id that import stored, so a re-upload keeps the
                // platform ids.
                jingdongSkuIds.append("|").append(jSku.optString("skuId"));
            } else {
                jingdongSkuIds.append(jSku.optString("skuId"));
            }
        }
        result.put("jingdongAttrs", jingdongAttrs.toString());
        result.put("jingdongSkuIds", jingdongSkuIds.toString());
        result.put("jingdongPrices", jingdongPrices.toString());
        result.put("jingdongCounts", jingdongCounts.toString());

        // The head skuId is used as outer_id only when no child ids exist.
        result.put("headSkuId", headSku.optString("skuId"));
        result.put("headSkuCount", headSkuCount);
        result.put("headMemberPrice", headMemberPrice);
        result.put("headMarketPrice", headMarketPrice);
        return result;
    }

    /**
     * Shortcut for the member price, the usergroup entity "c_101".
     */
    public static JSONObject getPriceValue(JSONObject jPrice, JSONObject jSku, JSONObject headSku, String moneyTypeId) throws Exception {
        return getPriceValue(jPrice, jSku, headSku, "entitytype_usergroup", "c_101", moneyTypeId);
    }

    /**
     * Looks up a price by the SKU's "id", not its "skuId". A head SKU's value is used only when
     * headSku is given, this SKU has no value of its own, and its inheritDefault is "1". Otherwise
     * the result may be null.
     */
    public static JSONObject getPriceValue(JSONObject jPrice, JSONObject jSku, JSONObject headSku, String entityType, String entityId, String moneyTypeId) throws Exception {
        String skuId = jSku.optString("id");
        String inheritDefault = jSku.optString("inheritDefault");
        JSONObject priceValue = PriceUtil.getPriceValue(jPrice, skuId, entityType, entityId, moneyTypeId, "0");
        // Without inheritance a child that has no price of its own gets null, never the head's
        // price.
        if (priceValue == null && headSku != null && inheritDefault.equals("1")) {
            String headSkuId = headSku.optString("id");
            priceValue = PriceUtil.getPriceValue(jPrice, headSkuId, entityType, entityId, moneyTypeId, "0");
        }
        return priceValue;
    }

    /**
     * Rewrites each img src to the copy already related to this shop. Otherwise it uploads the
     * picture and records the relation so later uploads reuse it. A non-blank src that is not an
     * absolute URL is left as it is.
     */
    private static String getContentTransformHtml(String content, JSONObject jShop) throws Exception {
        JSONObject jImg = new JSONObject();
        Document doc = Jsoup.parse(content);
        Elements elements = doc.body().getAllElements();
        for (int i = 0; i < elements.size(); i++) {
            Element element = elements.get(i);
            // Only img elements change, and other markup passes through as Jsoup prints it.
            if (element.nodeName().equals("img")) {
                jImg.put(String.valueOf(i), element.attributes().get("src"));

                /**
                 * 替换成关联了的之后，再进一步传递
                 */
                String curPicUrl = element.attributes().get("src");
                if (StringUtils.isNotBlank(curPicUrl)) {
                    // The relevance is looked up per shop, so the same source can map to different
                    // URLs for different shops.
                    String relPicUrl = OpenAPIUtils.getRelevanceFileUrl(curPicUrl, OpenAPIUtils.PLATFORM_JINGDONG, jShop.optString("shopCode"));
                    if (StringUtils.isNotBlank(relPicUrl)) {
                        elements.get(i).attributes().put("src", relPicUrl);
                    } else {
                        URL urlObj;
                        try {
                            urlObj = new URL(curPicUrl);
                        } catch (MalformedURLException e) {
                            continue;
                        }
                        String picPath = uploadPic(jShop, urlObj);
                        if (StringUtils.isNotBlank(picPath)) {
                            elements.get(i).attributes().put("src", picPath);
                            OpenAPIUtils.reSetRelevanceFileUrl(curPicUrl, picPath, OpenAPIUtils.PLATFORM_JINGDONG, jShop.optString("shopCode"));
                        }
                    }
                }
            }
        }

        // getAllElements lists the body element first, so this returns the body's content
        // without its own body tag.
        return elements.get(0).html();
    }

    private static String uploadPic(JSONObject jShop, URL urlObj) {
        return "";
    }

    /**
     * Parses "attributes" as pairs joined by "^", each written "pid:vid", and maps them to local
     * ids for the product's category. It writes one entry per local attribute into the caller's
     * jDynaAttrs. Every pair must contain ":", otherwise reading units[1] throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void generateProductDynaAttrs(JSONObject jDynaAttrs, JSONObject jTempProductInfo) throws Exception {
        String attribute = jTempProductInfo.optString("attributes");
        JSONArray array = new JSONArray();
        if (StringUtils.isNotBlank(attribute)) {
            // "^" is a regex anchor, so it is escaped to split on the literal character.
            // "10:20^10:21" gives two pairs.
            String[] strings = attribute.split("\\^");
            for (String attrPair : strings) {
                // A value id that itself contains ":" keeps only the part before the second colon.
                String[] units = attrPair.split(":");
                JSONObject newKV = new JSONObject();
                newKV.put("attributeId", units[0]);
                newKV.put("valueId", units[1]);
                array.put(newKV);
            }
        }

        String cid = jTempProductInfo.optString("category");
        // The category narrows which local attributes and values the Jingdong ids resolve to.
        JSONArray resultLocal = CommonProductUtil.getLocalAttributesForIds(array, OpenAPIUtils.PLATFORM_JINGDONG, cid);

        for (int j = 0; j < resultLocal.length(); j++) {
            JSONObject single = resultLocal.optJSONObject(j);
            JSONObject attributeResult = single.getJSONObject("attribute");
            JSONArray valueResult = single.optJSONArray("value");

            String attributeId = attributeResult.optString("id");
            String valueIds = "";
            // Null value entries are skipped, and the rest are joined with commas, for example
            // "v1,v2".
            for (int k = 0; k < valueResult.length(); k++) {
                JSONObject valueResultJSON = valueResult.optJSONObject(k);
                if (valueResultJSON != null) {
                    String valueId = valueResultJSON.optString("id");
                    if (StringUtils.isBlank(valueIds)) {
                        valueIds = valueId;
                    } else {
                        valueIds += "," + valueId;
                    }
                }
            }
            // Multi-selection attributes store the joined list as "valueIds". Single-selection
            // ones store it as "valueId", the key generateJingdongAttrs reads first.
            boolean isSingleSelection = attributeResult.optBoolean("singleSelection");
            JSONObject attr_a = new JSONObject();
            if (!isSingleSelection) {
                attr_a.put("valueIds", valueIds);
            } else {
                attr_a.put("valueId", valueIds);
            }
            // The key is the local attribute id, so a later result for the same id replaces an
            // earlier one, and existing entries in jDynaAttrs are overwritten.
            jDynaAttrs.put(attributeId, attr_a);
        }
    }
}
