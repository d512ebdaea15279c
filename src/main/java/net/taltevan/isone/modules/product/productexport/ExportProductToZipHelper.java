/*
 * Builds the JSON records for one page of a product export. getProducts picks the page's product
 * ids in one of two ways: a full-text search whose filters setSearchArgs builds from the request
 * parameters, or the column's stored sort list. It then loads the product data, skips combination
 * products and turns each remaining product into a compact record with getSmallProduct. That
 * record gathers plain product fields, an image list, one entry per SKU with stock counts,
 * attribute text and prices, and the product's own attribute text. Attribute ids are turned into
 * names through the attribute template of the product's column.
 */
package net.taltevan.isone.modules.product.productexport;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.dynaattr.DynaAttrUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.product.ProductSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.product.ProductUtil;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ExportProductToZipHelper {

    /**
     * Page numbers start at 1, and any value of 0 or below is treated as page 1. The result can
     * hold fewer than limit records, because combination products and products that fail to
     * convert are dropped after the page has been cut.
     */
    public static List<JSONObject> getProducts(String merchantId, String columnId, JSONObject jSearchParams, int page, int limit) throws Exception {

        List<JSONObject> recordList = new ArrayList<JSONObject>();

        int pageNo = (page <= 0) ? 1 : page;
        // The offset is counted in ids before any filtering, e.g. page 3 with limit 50 gives
        // pageNo 3 and start 100.
        int start = (pageNo - 1) * limit;

        List<String> ids = null;

        // With parameters, ids come from the search engine, which applies every filter set in
        // setSearchArgs. Without them, the column's stored list is read in its stored order and no
        // filter is applied.
        if (jSearchParams != null) {
            ProductSearchArgs psa = new ProductSearchArgs();
            setSearchArgs(merchantId, columnId, psa, jSearchParams);

            String orderKey = ProductUtil.getSortPosKey(merchantId, columnId);
            // The primary order is the position key for this merchant and column, read as a long;
            // createTime, compared as a string, breaks ties.
            SortField[] sortFields = {
                    new SortField(orderKey, SortField.Type.LONG, false),
                    new SortField("createTime", SortField.Type.STRING, true),
            };
            psa.setSortFields(sortFields);
            psa.setFromPath(start);
            psa.setFetchCount(limit);
            SearchResults results = IsoneFulltextSearchEngine.searchServices.search(psa);
            ids = results.getLists();

        } else {
            // getRange(start, limit) takes the same window from the sort list that the search path
            // takes with fromPath and fetchCount.
            ISortList slist = IsoneModulesEngine.productService.getList(columnId, merchantId);
            List<SortListObject> list = slist.getRange(start, limit);
            ids = Util.getIds(list);
        }

        // Loaded once per page and shared by every product, so warehouse type names are not looked
        // up again for each record.
        JSONArray warehouseTypeRangeValues = ProductUtil.getWarehouseTypeRangeValues();

        List<JSONObject> productLists = IsoneModulesEngine.productService.getListDataByIds(ids, false);
        for (JSONObject jProduct : productLists) {
            String productId = ProductValueUtil.getProductId(jProduct);
            String combiType = jProduct.optString("combiType");
            // optString gives "" for a missing combiType, so products without the field are kept.
            if (combiType.equals("1")) continue;  //过滤掉组合商品

            JSONObject jSmallProduct = getSmallProduct(productId, jProduct, warehouseTypeRangeValues);
            // getSmallProduct returns null when anything inside it throws, so one broken product
            // is left out instead of failing the whole page.
            if (jSmallProduct != null) recordList.add(jSmallProduct);
        }
        return recordList;
    }

    /**
     * optString turns every missing key into "", so a blank parameter means "no filter". Several
     * filters also treat "-1" as "any". Malformed numbers in the price or time fields throw
     * NumberFormatException back through getProducts.
     */
    private static void setSearchArgs(String merchantId, String columnId, ProductSearchArgs psa, JSONObject jParams) throws Exception {
        String targetColumnId = jParams.optString("targetColumnId");
        String targetMerchantId = jParams.optString("targetMerchantId");
        String keyword = jParams.optString("keyword");
        String erpCode = jParams.optString("erpCode");
        String brand = jParams.optString("brand");
        String specialPriceProduct = jParams.optString("specialPriceProduct");
        String searchPublishState = jParams.optString("searchPublishState");
        String searchSellOnlineState = jParams.optString("searchSellOnlineState");
        String searchCertifyState = jParams.optString("searchCertifyState");
        String priceUp = jParams.optString("priceUp");
        String priceDown = jParams.optString("priceDown");
        String createBeginTime = jParams.optString("createBeginTime");
        String createEndTime = jParams.optString("createEndTime");
        String modifyBeginTime = jParams.optString("modifyBeginTime");
        String modifyEndTime = jParams.optString("modifyEndTime");
        String certifyBeginTime = jParams.optString("certifyBeginTime");
        String certifyEndTime = jParams.optString("certifyEndTime");
        String stockoutState = jParams.optString("stockoutState");
        String searchProductNumber = jParams.optString("productNumber");
        String supplierId = jParams.optString("supplierId");
        String isHavePhoto = jParams.optString("isHavePhoto");

        // "head_merchant" may search every merchant or narrow the search to targetMerchantId. An
        // "og_" id restricts the search to that organization and can also narrow it to one
        // merchant. Any other merchant is always confined to its own products, and
        // targetMerchantId is ignored for it.
        if (merchantId.equals("head_merchant")) {
            if (StringUtils.isNotBlank(targetMerchantId)) {
                psa.setMerchantId(targetMerchantId);
            }
        } else if (merchantId.startsWith("og_")) {
            psa.setOrganization(merchantId);
            if (StringUtils.isNotBlank(targetMerchantId)) {
                psa.setMerchantId(targetMerchantId);
            }
        } else {
            psa.setMerchantId(merchantId);
        }

        // A non-blank targetColumnId replaces the caller's column as the search path.
        if (StringUtils.isBlank(targetColumnId)) {
            psa.setPath(columnId);
        } else {
            psa.setPath(targetColumnId);
        }

        if (StringUtils.isNotBlank(keyword)) {
            psa.setKeyword(keyword.trim());
        }
        if (StringUtils.isNotBlank(erpCode)) {
            psa.setErpCode(erpCode.trim());
        }

        if (StringUtils.isNotBlank(brand)) {
            psa.setBrand(brand.trim());
        }

        if (StringUtils.isNotBlank(specialPriceProduct) && !specialPriceProduct.equals("-1")) {
            psa.setSpecialPrice(specialPriceProduct);
        }

        if (StringUtils.isNotBlank(searchPublishState) && !searchPublishState.equals("-1")) {
            psa.setPublishState(searchPublishState);
        }

        // "1" requires show state "m" and "0" excludes it; any other value sets no visibility
        // filter.
        if (StringUtils.isNotBlank(searchSellOnlineState)) {
            if (searchSellOnlineState.equals("1")) { //前台可见
                psa.setShowState("m");
            } else if (searchSellOnlineState.equals("0")) { //前台不可见
                psa.setWithoutShowState("m");
            }
        }

        if (StringUtils.isNotBlank(searchCertifyState) && !searchCertifyState.equals("-1")) {
            psa.setCertifyState(searchCertifyState);
        }

        // Prices arrive as decimal strings and are scaled by PriceUtil.multiply100 into longs, the
        // same form that getSkuPrice later scales back with divide100.
        if (StringUtils.isNotBlank(priceUp)) {
            Double price = Double.parseDouble(priceUp);
            long longPrice = PriceUtil.multiply100(price);
            psa.setHighTotalPrice(longPrice); //上限
        }

        if (StringUtils.isNotBlank(priceDown)) {
            Double price = Double.parseDouble(priceDown);
            long longPrice = PriceUtil.multiply100(price);
            psa.setLowTotalPrice(longPrice); //下限
        }

        // 86399 seconds is 23:59:59, given here in milliseconds (86,399,000). It is added to each
        // end time so that an end date sent as the start of a day covers that whole day. For
        // example, a midnight timestamp T becomes T + 86399000.
        int endSecond = 86399 * 1000;
        if (StringUtils.isNotBlank(createBeginTime)) { //商品创建开始时间
            long time = Long.parseLong(createBeginTime);
            psa.setCreateBeginTime(time);
        }
        if (StringUtils.isNotBlank(createEndTime)) { //商品创建结束时间
            long time = Long.parseLong(createEndTime);
            time = time + endSecond;
            psa.setCreateEndTime(time);
        }
        if (StringUtils.isNotBlank(modifyBeginTime)) { //商品最后编辑开始时间
            long time = Long.parseLong(modifyBeginTime);
            psa.setModifyBeginTime(time);
        }
        if (StringUtils.isNotBlank(modifyEndTime)) { //商品最后编辑结束时间
            long time = Long.parseLong(modifyEndTime);
            time = time + endSecond;
            psa.setModifyEndTime(time);
        }
        if (StringUtils.isNotBlank(certifyBeginTime)) { //商品认证开始时间
            long time = Long.parseLong(certifyBeginTime);
            psa.setCertifyBeginTime(time);
        }
        if (StringUtils.isNotBlank(certifyEndTime)) { //商品认证结束时间
            long time = Long.parseLong(certifyEndTime);
            time = time + endSecond;
            psa.setCertifyEndTime(time);
        }
        if (StringUtils.isNotBlank(stockoutState) && !stockoutState.equals("-1")) { //缺断货状态
            psa.setStockout(stockoutState);
        }
        if (StringUtils.isNotBlank(searchProductNumber)) { //商品货号
            psa.setProductNumber(searchProductNumber);
        }
        if (StringUtils.isNotBlank(supplierId)) { //根据供应商查询商品
            psa.setSupplierId(supplierId);
        }
        // "-1" means the photo filter is not applied.
        if (StringUtils.isNotBlank(isHavePhoto)&&!"-1".equals(isHavePhoto)){
            psa.setExistPicState(isHavePhoto);
        }
    }

    /**
     * A null product gives an empty object rather than null. Any exception gives null, which
     * getProducts drops. The price record and the column's attribute template are each fetched
     * once per product and reused for every SKU.
     */
    private static JSONObject getSmallProduct(String productId, JSONObject jProduct, JSONArray warehouseTypeRangeValues) {
        try {
            JSONObject smallProduct = new JSONObject();
            if (jProduct == null) {
                return smallProduct;
            }

            String merchantId = ProductValueUtil.getMerchantId(jProduct);

            //商品ID
            smallProduct.put("id", productId);
            //商品名称
            smallProduct.put("name", ProductValueUtil.getProductName(jProduct));
            //商品货号
            smallProduct.put("productNumber", jProduct.optString("productNumber"));
            //商品分类
            smallProduct.put("columnId", ProductValueUtil.getColumnId(jProduct));
            //商品分类路径
            smallProduct.put("columnPath", ProductValueUtil.getColumnPath(jProduct, "|"));
            //商家ID
            smallProduct.put("merchantId", merchantId);
            //商家Name
            smallProduct.put("merchantName", ProductValueUtil.getMerchantName(jProduct));
            //品牌ID
            smallProduct.put("brandId", ProductValueUtil.getBrandId(jProduct));
            //品牌Name
            smallProduct.put("brandName", ProductValueUtil.getBrandName(jProduct));
            //创建时间
            smallProduct.put("createTime", ProductValueUtil.getLongCreateTime(jProduct));
            //创建人
            smallProduct.put("createUserName", ProductValueUtil.getCreateUserName(jProduct));
            //认证状态
            smallProduct.put("certifyState", ProductValueUtil.getCertifyState(jProduct));
            //发布状态
            smallProduct.put("publishState", ProductValueUtil.getPublishState(jProduct));
            //商品单位
            smallProduct.put("unit", ProductValueUtil.getSellUnitName(jProduct));
            //商品重量
            smallProduct.put("weight", jProduct.optString("weight"));
            //体积
            smallProduct.put("volume", jProduct.optString("volume"));
            //商品长度
            smallProduct.put("length", jProduct.optString("length"));
            //商品宽度
            smallProduct.put("wide", jProduct.optString("wide"));
            //商品高度
            smallProduct.put("high", jProduct.optString("high"));
            //商品标签
            smallProduct.put("tag", ProductValueUtil.getTag(jProduct));
            //商品卖点
            smallProduct.put("sellingPoint", ProductValueUtil.getSellingPoint(jProduct));
            //SEO_TITLE
            smallProduct.put("seo_title", ProductValueUtil.getSeoTitle(jProduct));
            //SEO_KEYWORDS
            smallProduct.put("seo_keywords", ProductValueUtil.getSeoKeywords(jProduct));
            //SEO_DESCRIPTION
            smallProduct.put("seo_description", ProductValueUtil.getSeoDescription(jProduct));
            //商品类型
            smallProduct.put("warehouseType", ProductValueUtil.getWarehouseTypeName(jProduct, warehouseTypeRangeValues));
            //售后服务期限类型
            smallProduct.put("afterServiceTimeType", ProductValueUtil.getAfterServiceTimeType(jProduct));
            //售后保卡日期
            smallProduct.put("afterServiceTime", ProductValueUtil.getAfterServiceTime(jProduct));
            //商品详细介绍
            smallProduct.put("content", ProductValueUtil.getContent(jProduct));
            // 移动版商品详细介绍
            smallProduct.put("mobileContent", ProductValueUtil.getMobileContent(jProduct));
            //商品图片组
            smallProduct.put("images", getImages(jProduct));

            //赠品卡券包
            smallProduct.put("cardBatchId", jProduct.optString("cardBatchId"));

            JSONObject jPrice = null;
            String priceId = jProduct.optString("priceId");
            // Without a priceId, jPrice stays null, getSkuPrice returns null and no SKU gets a
            // "prices" key.
            if (StringUtils.isNotBlank(priceId)) {
                jPrice = IsoneModulesEngine.priceService.getPrice(priceId);
            }
            String columnId = jProduct.optString("columnId");
            // The same template is used to resolve both SKU attribute names and product attribute
            // names.
            JSONObject jAttrTemplate = DynaAttrUtil.getCompleteAttrTemplateByColumnId(columnId);

            List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
            // A null SKU list leaves out the "skus" key entirely, while an empty list exports an
            // empty array.
            if (skus != null) {
                JSONArray allSkus = new JSONArray();
                for (JSONObject jSku : skus) {
                    // The record's "id" is the key for the count and price lookups below. Its
                    // "skuId" field is a separate value, exported as outerId.
                    String skuId = jSku.optString("id");

                    JSONObject jSmallSku = new JSONObject();
                    jSmallSku.put("skuId", skuId);
                    //商家外部编码
                    jSmallSku.put("outerId", jSku.optString("skuId"));
                    //SKU商品条码
                    jSmallSku.put("barcode", jSku.optString("barcode"));
                    //继承默认SKU
                    jSmallSku.put("inheritDefault", jSku.optString("inheritDefault"));
                    //前台可见
                    jSmallSku.put("isShow", jSku.optString("isShow"));
                    //是否默认SKU
                    jSmallSku.put("isHead", jSku.optBoolean("isHead"));
                    //生成缺断货
                    jSmallSku.put("inventoryMode", jSku.optString("inventoryMode"));
                    //零库存可售
                    jSmallSku.put("zeroSellable", jSku.optString("zeroSellable"));

                    //获取数量
                    long securitySellableCount = IsoneModulesEngine.pskuService.getSecuritySellableCount(productId, skuId);
                    // Each count is a separate service call per SKU, and all four are exported as
                    // strings, not numbers.
                    long onceMustBuyCount = IsoneModulesEngine.pskuService.getOnceMustBuyCount(productId, skuId);
                    long zeroSellableCount = IsoneModulesEngine.pskuService.getZeroSellCount(productId, skuId);
                    long sellableCount = IsoneModulesEngine.pskuService.getSellableCountFromMall(productId, skuId);

                    jSmallSku.put("zeroSellableCount", String.valueOf(zeroSellableCount));
                    jSmallSku.put("sellableCount", String.valueOf(sellableCount));
                    jSmallSku.put("securitySellableCount", String.valueOf(securitySellableCount));
                    jSmallSku.put("onceMustBuyCount", String.valueOf(onceMustBuyCount));

                    String name_attrs = getSkuAttrs(jSku, jAttrTemplate);
                    // SKUs with no resolvable attributes get no "name_attrs" key instead of an
                    // empty string.
                    if (StringUtils.isNotBlank(name_attrs)) {
                        jSmallSku.put("name_attrs", name_attrs);
                    }

                    //获取SKU的价格
                    JSONObject jSkuPrice = getSkuPrice(skuId, jPrice);
                    // When no price entry exists for this SKU, getSkuPrice returns an empty
                    // object, which is left out here.
                    if (jSkuPrice != null && jSkuPrice.length() > 0) {
                        jSmallSku.put("prices", jSkuPrice);
                    }
                    allSkus.put(jSmallSku);
                }
                smallProduct.put("skus", allSkus);
            }
            // Blank attribute text, for example when every attribute is skipped, leaves out the
            // "attributes_name" key.
            String attributes_name = getDynaAttrs(jProduct, jAttrTemplate);
            if (StringUtils.isNotBlank(attributes_name)) {
                smallProduct.put("attributes_name", attributes_name);
            }
            return smallProduct;

        } catch (Exception e) {
            // The error is printed and swallowed; the caller only sees null.
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Walks all of the product's extra columns (getRange(0, -1)) and builds name paths joined with
     * "|", but only for the two column types checked below. Other types, and columns that cannot
     * be loaded, are skipped. The two types use different root ids and different path methods.
     */
    private static String getCustomColumnPath(String productId) throws Exception {
        ISortList customColumnSortList = IsoneModulesEngine.productService.getMultiColumnList(productId);
        List<SortListObject> customColumnList = customColumnSortList.getRange(0, -1);
        String columnPaths = "";
        for (int j = 0; j < customColumnList.size(); j++) {
            String customColumnId = customColumnList.get(j).getObjid();
            JSONObject jColumn = IsoneBaseEngine.columnService.getColumn(customColumnId);
            if (jColumn != null) {
                String columnType = jColumn.optString("columntype");
                if (columnType.equals("coltype_m_productList")) {
                    if (columnPaths.length() > 0) {
                        // "\\n" in source is a backslash followed by n, two characters, not a line
                        // break.
                        columnPaths += "\\n";
                    }
                    columnPaths += IsoneBaseEngine.columnService.getColumnNamePath(customColumnId, "c_9999", "|");
                } else if (columnType.equals("coltype_standardProduct")) {
                    if (columnPaths.length() > 0) {
                        columnPaths += "\\n";
                    }
                    columnPaths += IsoneBaseEngine.columnService.getColumnNamePathWithoutFirst(customColumnId, "c_10000", "|");
                }
            }
        }
        return columnPaths;
    }

    /**
     * The "attrs" object maps an attribute id to a standard value id. Each pair is resolved to
     * "attrName:valueName" and the pairs are joined with commas, e.g. two entries give
     * "Color:Red,Size:L". Pairs whose attribute or value is not in the template are skipped. No
     * "attrs" object gives null, and all pairs skipped gives "". The order follows keys()
     * iteration, which org.json does not guarantee.
     */
    private static String getSkuAttrs(JSONObject jSku, JSONObject jAttrTemplate) throws Exception {

        JSONObject jAttrs = jSku.optJSONObject("attrs");
        if (jAttrs == null) {
            return null;
        }

        String name_attrs = "";
        Iterator it = jAttrs.keys();
        while (it.hasNext()) {
            String attrId = (String) it.next();
            String valueId = jAttrs.optString(attrId);

            JSONObject jAttr = DynaAttrUtil.getCompleteAttr(jAttrTemplate, attrId);
            if (jAttr == null) {
                continue;
            }
            JSONObject jStandValue = DynaAttrUtil.getCompleteStandardValue(jAttr, valueId);
            if (jStandValue == null) {
                continue;
            }
            // The comma is added only after the first resolved pair, so the text never starts or
            // ends with a separator.
            if (name_attrs.length() > 0) {
                name_attrs += "," + jAttr.optString("name") + ":" + jStandValue.optString("name");
            } else {
                name_attrs += jAttr.optString("name") + ":" + jStandValue.optString("name");
            }
        }
        return name_attrs;
    }

    /**
     * Builds the product-level attribute text as "name:value" pairs joined with "|", not with the
     * commas getSkuAttrs uses. attr_10000 is left out because getImages exports it as the image
     * list, and inventory attributes are left out as well. Attributes missing from the template
     * are skipped. A product without dynamic attributes gives null.
     */
    private static String getDynaAttrs(JSONObject jProduct, JSONObject jAttrTemplate) throws Exception {
        JSONObject jDynaAttrs = ProductValueUtil.getDynaAttrs(jProduct);
        if (jDynaAttrs == null) {
            return null;
        }
        String name_attrs = "";
        Iterator it = jDynaAttrs.keys();
        while (it.hasNext()) {
            String attrId = (String) it.next();
            if (attrId.equals("attr_10000")) {
                continue;//去掉商品属性表中第一个属性——商品轮播图
            }
            JSONObject jValue = jDynaAttrs.optJSONObject(attrId);
            JSONObject jAttr = DynaAttrUtil.getCompleteAttr(jAttrTemplate, attrId);
            if (jAttr == null) {
                continue;
            }

            boolean isInventory = jAttr.optBoolean("isInventoryProperty");
            if (isInventory) {
                continue;//去掉库存属性
            }

            // getAttrValue only fills in text attributes, so other attribute types still appear,
            // but as "name:" with an empty value.
            String attrValue = getAttrValue(jAttr, jValue);
            if (name_attrs.length() > 0) {
                name_attrs += "|" + jAttr.optString("name") + ":" + attrValue;
            } else {
                name_attrs += jAttr.optString("name") + ":" + attrValue;
            }
        }
        return name_attrs;
    }

    /**
     * Only attrtype_text produces text. Every other listed type, and any unknown type, falls
     * through and gives "". For text, a non-null "value" is used as it is. Otherwise the
     * comma-separated valueIds are resolved to standard value names and joined with commas, e.g.
     * "v1,v2" becomes "Red,Blue" with unresolvable ids dropped. Failing that, the single valueId
     * is resolved.
     */
    private static String getAttrValue(JSONObject jAttr, JSONObject jAttrValue) throws Exception {
        String result = "";
        String type = jAttr.optString("type");
        if (type.equals("attrtype_text")) {//单行文本框
            // isNull is true both when "value" is absent and when it holds JSON null; in both
            // cases the value is built from the standard value ids.
            if (jAttrValue.isNull("value")) {

                String valueIds = jAttrValue.optString("valueIds");//多选时取多值
                String valueId = jAttrValue.optString("valueId");

                //应该先判断valueIds
                if (StringUtils.isNotBlank(valueIds)) {
                    String[] standardValueId = valueIds.split(",");
                    StringBuilder standardValue = new StringBuilder();
                    for (int i = 0; i < standardValueId.length; i++) {
                        JSONObject sdValue = DynaAttrUtil.getCompleteStandardValue(jAttr, standardValueId[i]);
                        if (sdValue != null) {
                            if (standardValue.length() > 0) {
                                standardValue.append(",").append(sdValue.optString("name"));
                            } else {
                                standardValue.append(sdValue.optString("name"));
                            }
                        }
                    }
                    result = standardValue.toString();
                } else {
                    // A blank or unresolvable valueId leaves the result as "".
                    if (StringUtils.isNotBlank(valueId)) {
                        JSONObject sdValue = DynaAttrUtil.getCompleteStandardValue(jAttr, valueId);
                        if (sdValue != null) {
                            result = sdValue.optString("name");
                        }
                    }
                }
            } else {
                result = jAttrValue.optString("value");
            }
        } else if (type.equals("attrtype_decimal")) {
        } else if (type.equals("attrtype_pic")) {
        } else if (type.equals("attrtype_piclist")) {
        } else if (type.equals("attrtype_filelist")) {
        } else if (type.equals("attrtype_date")) {
        } else if (type.equals("attrtype_date_range")) {
        } else if (type.equals("attrtype_decimal_range")) {
        } else if (type.equals("attrtype_singlecolumn")) {
        }
        return result;
    }


    /**
     * Looks up five price entries for the SKU in the product's price record: four fixed entity
     * prices and one user-group price under "c_101". Each entry that is found has its unitPrice
     * scaled back with PriceUtil.divide100. Entries that are not found are left out, so the result
     * can be an empty object. A blank skuId or a missing price record returns null.
     */
    private static JSONObject getSkuPrice(String skuId, JSONObject jPrice) throws Exception {
        if (StringUtils.isBlank(skuId) || (jPrice == null)) {
            return null;
        }
        JSONObject jResult = new JSONObject();

        JSONObject jMarketPriceValue = PriceUtil.getPriceValue(jPrice, skuId, "entitytype_other", "entity_marketPrice");//获取市场价格
        //获取安全价格
        JSONObject jSecuritySellPriceValue = PriceUtil.getPriceValue(jPrice, skuId, "entitytype_other", "entity_securitySellPrice");
        //供货价
        JSONObject jSupplyPriceValue = PriceUtil.getPriceValue(jPrice, skuId, "entitytype_other", "entity_supplyPrice");
        //订金
        JSONObject jBookingPriceValue = PriceUtil.getPriceValue(jPrice, skuId, "entitytype_other", "entity_bookingPrice");
        //获取该SKU比例价格
        JSONObject jMemberPriceValue = PriceUtil.getPriceValue(jPrice, skuId, "entitytype_usergroup", "c_101");//获取自定义会员组中的价格

        if (jMarketPriceValue != null) {
            // optLong gives 0 when an entry has no unitPrice, so such an entry is exported as
            // divide100(0), not left out.
            jResult.put("marketPrice", PriceUtil.divide100(jMarketPriceValue.optLong("unitPrice")));
        }
        if (jSecuritySellPriceValue != null) {
            jResult.put("securityPrice", PriceUtil.divide100(jSecuritySellPriceValue.optLong("unitPrice")));
        }
        if (jSupplyPriceValue != null) {
            jResult.put("supplyPrice", PriceUtil.divide100(jSupplyPriceValue.optLong("unitPrice")));
        }
        if (jBookingPriceValue != null) {
            jResult.put("bookingPrice", PriceUtil.divide100(jBookingPriceValue.optLong("unitPrice")));
        }
        if (jMemberPriceValue != null) {
            jResult.put("memberPrice", PriceUtil.divide100(jMemberPriceValue.optLong("unitPrice")));
        }
        return jResult;
    }

    /**
     * Turns each entry in the value array of attr_10000 into a {type, url} object. The URL comes
     * from resolving the entry's fileId. The type is the text after the last dot, e.g.
     * "/img/a/b.jpg" gives "jpg"; a path with no dot gives "". Entries whose path is blank are
     * skipped, and a product without this attribute gets an empty array.
     */
    private static JSONArray getImages(JSONObject jProduct) throws Exception {
        JSONArray result = new JSONArray();
        JSONObject jDynaAttrs = ProductValueUtil.getDynaAttrs(jProduct);
        if (jDynaAttrs != null) {
            JSONObject attrValue = jDynaAttrs.optJSONObject("attr_10000");
            if (attrValue != null) {
                JSONArray picList = attrValue.optJSONArray("value");
                if (picList != null) {
                    for (int i = 0; i < picList.length(); i++) {
                        JSONObject jPic = picList.optJSONObject(i);
                        String pigeonFileId = jPic.optString("fileId");
                        String fullPath = IsoneBaseEngine.fileService.getFullPath(pigeonFileId, "");
                        if (StringUtils.isNotBlank(fullPath)) {
                            String type = StringUtils.substringAfterLast(fullPath, ".");
                            JSONObject jSmallPic = new JSONObject();
                            jSmallPic.put("type", type);
                            jSmallPic.put("url", fullPath);
                            result.put(jSmallPic);
                        }
                    }
                }
            }
        }
        return result;
    }
}
