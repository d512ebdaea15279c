/*
 * Searches products through the full-text search engine and returns trimmed product views with a
 * total count. exec validates paging, narrows the merchant or organization scope from the calling
 * app's merchant id, and delegates to getProducts. getProducts maps each non-blank argument onto a
 * ProductSearchArgs filter and computes the page offset. It then runs the search for one page of
 * ids, loads those products and their SKUs, and shapes each one with the columns chosen by fields.
 * Errors come back as message objects whose code is not "0".
 */
package net.taltevan.isone.open.product;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.product.ProductSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.payment.applyimpl.AlipayMobile.util.StringUtil;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.isone.openapi.app.tools.RequestParamsUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProductSearch extends AbstractProductGet implements IOpenService {

    public ProductSearch() {
    }

    public JSONObject exec(JSONObject jParamInfo) throws Exception {
        String appMerchantId = jParamInfo.optString("appMerchantId");
        String merchantId = jParamInfo.optString("merchantId");
        String page = jParamInfo.optString("page");
        String page_size = jParamInfo.optString("page_size");
        // exec caps page at 100000, a tighter bound than the Integer.MAX_VALUE limit that
        // getProducts checks.
        if (!RequestParamsUtil.checkNumber(page, 1, 100000)) {
            return MessageHelper.getMessage("101", "page参数为空或者不合法");
        }
        if (!RequestParamsUtil.checkNumber(page_size, 1, 100)) {
            return MessageHelper.getMessage("102", "page_size参数为空或者不合法");
        }
        // "head_merchant" keeps the merchantId from the request. An id starting with "og_" becomes
        // organizationId and the requested merchantId is kept. Any other app merchant id replaces
        // the requested merchantId, which confines the search to that merchant.
        if (appMerchantId.equals("head_merchant")) {
        } else if (appMerchantId.startsWith("og_")) {
            jParamInfo.put("organizationId", appMerchantId);
        } else {
            merchantId = appMerchantId;
        }
        jParamInfo.put("merchantId", merchantId);
        JSONObject jDoResult = getProducts(jParamInfo);
        // Failures from getProducts are returned as they are, with their own code and message.
        if (!jDoResult.optString("code").equals("0")) {
            return jDoResult;
        }
        JSONObject jResult = new JSONObject();
        jResult.put("code", "0");
        jResult.put("products", jDoResult.optJSONArray("products"));
        // total is read back with optString, so the count goes out as a string, for example "42".
        jResult.put("total", jDoResult.optString("total"));

        return jResult;
    }

    public static JSONObject getProducts(JSONObject jSearchArgs) throws Exception {
        JSONObject jResult = new JSONObject();
        String columnId = jSearchArgs.optString("columnId");
        String columnIds = jSearchArgs.optString("columnIds");
        String withoutColumnId = jSearchArgs.optString("wtColumnId");
        String organizationId = jSearchArgs.optString("organizationId");
        String merchantId = jSearchArgs.optString("merchantId");
        String page = jSearchArgs.optString("page");
        String page_size = jSearchArgs.optString("page_size");
        String keyword = jSearchArgs.optString("keyword");
        String outerId = jSearchArgs.optString("outerId");
        String barcode = jSearchArgs.optString("barcode");
        String brandName = jSearchArgs.optString("brandName");
        String productNumber = jSearchArgs.optString("productNumber");
        String sellState = jSearchArgs.optString("sellState");
        String salesShopId = jSearchArgs.optString("salesShopId");
        String beginCreateTime = jSearchArgs.optString("beginCreateTime");
        String endCreateTime = jSearchArgs.optString("endCreateTime");
        String beginLastPublishTime = jSearchArgs.optString("beginLastPublishTime");
        String endLastPublishTime = jSearchArgs.optString("endLastPublishTime");
        String beginLastModifyTime = jSearchArgs.optString("beginLastModifyTime");
        String endLastModifyTime = jSearchArgs.optString("endLastModifyTime");

        String fields = jSearchArgs.optString("fields");
        String deliveryRegionId = jSearchArgs.optString("deliveryRegionId");
        String deliveryTemplateId = jSearchArgs.optString("deliveryTemplateId");
        String deliveryTemplateKey = jSearchArgs.optString("deliveryTemplateKey");
        String isExistsDeliveryTemplate = jSearchArgs.optString("isExistsDeliveryTemplate");


        String publishState = jSearchArgs.optString("publishState");
        String stockoutState = jSearchArgs.optString("stockoutState");
        String certifyState = jSearchArgs.optString("certifyState");
        String otherColumn = jSearchArgs.optString("otherColumn");

        String sortFieldStr = jSearchArgs.optString("sortFields");

        // Validation is repeated here because getProducts is public and reads the raw arguments
        // itself.
        if (!RequestParamsUtil.checkNumber(page, 1, Integer.MAX_VALUE)) {
            return MessageHelper.getMessage("101", "page参数为空或者不合法");
        }
        if (!RequestParamsUtil.checkNumber(page_size, 1, 100)) {
            return MessageHelper.getMessage("102", "page_size参数为空或者不合法");
        }
        int intPage = Integer.parseInt(page);
        int intLimit = Integer.parseInt(page_size);
        // A page or page_size of zero falls back to page 1 and 10 items.
        if (intPage == 0) {
            intPage = 1;
        }
        if (intLimit == 0) {
            intLimit = 10;
        }
        // The offset is computed in long. Page 30000000 with page_size 100 gives 2999999900, which
        // is above Integer.MAX_VALUE, so it is rejected with 101 instead of wrapping to a negative
        // int. Page 3 with page_size 20 gives start 40.
        long longStart = (long) (intPage - 1) * intLimit;
        if (longStart > Integer.MAX_VALUE) {
            return MessageHelper.getMessage("101", "page参数为空或者不合法");
        }
        int start = (int) longStart;
        // A filter is set only when its argument is non-blank, so an absent or blank argument
        // leaves that filter unset.
        ProductSearchArgs searchArgs = new ProductSearchArgs();
        // A blank merchantId or "head_merchant" sets no merchant filter.
        if (StringUtils.isNotBlank(merchantId) && !merchantId.equals("head_merchant")) {
            searchArgs.setMerchantId(merchantId);
        }
        if (StringUtils.isNotBlank(organizationId)) {
            searchArgs.setOrganization(organizationId);
        }
        if (StringUtils.isNotBlank(columnId)) {
            searchArgs.setPath(columnId);
        }
        if (StringUtils.isNotBlank(columnIds)) {
            // Empty entries are dropped, so "c1,,c2" gives [c1, c2]; an input of only commas still
            // sets an empty list.
            String[] cIds = columnIds.split(",");
            List<String> cidList = new ArrayList<String>();
            for (String cid : cIds) {
                if (!StringUtil.isBlank(cid)) {
                    cidList.add(cid);
                }
            }

            searchArgs.setColumnIds(cidList);
        }
        if (StringUtils.isNotBlank(withoutColumnId)) {
            searchArgs.setWithoutPath(withoutColumnId);
        }

        if (StringUtils.isNotBlank(keyword)) {
            searchArgs.setKeyword(keyword);

        }
        if (StringUtils.isNotBlank(outerId)) {
            searchArgs.setErpCode(outerId);
        }
        if (StringUtils.isNotBlank(barcode)) {
            searchArgs.setBarcode(barcode);
        }
        if (StringUtils.isNotBlank(productNumber)) {
            searchArgs.setProductNumber(productNumber);
        }
        if (StringUtils.isNotBlank(brandName)) {
            searchArgs.setBrand(brandName);
        }
        if (StringUtils.isNotBlank(salesShopId)) {
            searchArgs.setSalesShopId(salesShopId);
        }
        if (StringUtils.isNotBlank(sellState)) {
            // sellState "2" excludes show state "m"; any other non-blank value requires it.
            if (sellState.equals("2")) {
                searchArgs.setWithoutShowState("m");
            } else {
                searchArgs.setShowState("m");
            }
        }
        // Each time bound is converted with DateUtil.getLongTime and applied on its own, so a
        // range may have only a begin or only an end.
        if (StringUtils.isNotBlank(beginCreateTime)) {
            searchArgs.setCreateBeginTime(DateUtil.getLongTime(beginCreateTime));
        }
        if (StringUtils.isNotBlank(endCreateTime)) {
            searchArgs.setCreateEndTime(DateUtil.getLongTime(endCreateTime));
        }
        if (StringUtils.isNotBlank(beginLastPublishTime)) {
            searchArgs.setLastPublishBeginTime(DateUtil.getLongTime(beginLastPublishTime));
        }
        if (StringUtils.isNotBlank(endLastPublishTime)) {
            searchArgs.setLastPublishEndTime(DateUtil.getLongTime(endLastPublishTime));

        }
        if (StringUtils.isNotBlank(beginLastModifyTime)) {
            searchArgs.setModifyBeginTime(DateUtil.getLongTime(beginLastModifyTime));
        }
        if (StringUtils.isNotBlank(endLastModifyTime)) {
            searchArgs.setModifyEndTime(DateUtil.getLongTime(endLastModifyTime));
        }
        // Only the delivery arguments are trimmed before use; the other string filters are passed
        // as received.
        if (StringUtils.isNotBlank(deliveryRegionId)) {
            searchArgs.setDeliveryRegionId(deliveryRegionId.trim());
        }
        if (StringUtils.isNotBlank(deliveryTemplateId)) {
            searchArgs.setDeliveryTemplateId(deliveryTemplateId.trim());
        }
        if (StringUtils.isNotBlank(deliveryTemplateKey)) {
            searchArgs.setDeliveryTemplateKey(deliveryTemplateKey.trim());
        }
        if (StringUtils.isNotBlank(isExistsDeliveryTemplate)) {
            searchArgs.setExistsDeliveryTemplate(isExistsDeliveryTemplate.trim());
        }

        if (StringUtils.isNotBlank(publishState)) {
            searchArgs.setPublishState(publishState);
        }
        if (StringUtils.isNotBlank(stockoutState)) {
            searchArgs.setStockout(stockoutState);
        }
        if (StringUtils.isNotBlank(certifyState)) {
            searchArgs.setCertifyState(certifyState);
        }
        if (StringUtils.isNotBlank(otherColumn)) {
            searchArgs.setOtherColumn(otherColumn);
        }
        SortField[] sortFields = null;
        if (StringUtils.isNotBlank(sortFieldStr)) {

            // sortFields must be JSON array text of objects with field, type and reverse.
            // Malformed JSON makes the JSONArray constructor throw, and the exception leaves the
            // method.
            JSONArray sortFieldArray = new JSONArray(sortFieldStr);
            sortFields = new SortField[sortFieldArray.length()];
            for (int i = 0; i < sortFieldArray.length(); i++) {
                JSONObject jSortField = sortFieldArray.optJSONObject(i);
                // type must match a SortField.Type constant name; a missing reverse defaults to
                // false through optBoolean.
                sortFields[i] = new SortField(jSortField.optString("field"), SortField.Type.valueOf(jSortField
                        .optString("type")), jSortField.optBoolean("reverse"));
            }
        }

        if (sortFields != null) {
            searchArgs.setSortFields(sortFields);
        }
        // The computed offset and the page size go into the search arguments, so one page of ids
        // is fetched.
        searchArgs.setFromPath(start);
        searchArgs.setFetchCount(intLimit);
        SearchResults results = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
        int totalCount = results.getTotal();
        List<String> ids = results.getLists();

        // The column selection is built once and reused for every product on the page.
        JSONObject jReturnColumns = AbstractProductGet.getReturnColumns(fields);

        // Product data for the page's ids is loaded in one call, and SKUs are then loaded with a
        // separate call for each product.
        List<JSONObject> productLists = IsoneModulesEngine.productService.getListDataByIds(ids, false);

        List<JSONObject> recordList = new ArrayList<JSONObject>();
        for (JSONObject jProduct : productLists) {
            String productId = ProductValueUtil.getProductId(jProduct);
            List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
            recordList.add(getSmallProduct(productId, jProduct, skus, jReturnColumns));
        }
        jResult.put("code", "0");
        // products is stored as a Java list and total as an int.
        jResult.put("products", recordList);
        jResult.put("total", totalCount);
        return jResult;

    }


}
