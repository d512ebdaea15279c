/*
 * Builds the rows of a product export. It picks one page of product ids, either from the full-text
 * search or from a column's sorted list, then loads each product and its SKUs. Each chosen product
 * or SKU becomes a flat JSON record holding only the columns asked for in a return-column object.
 * setSearchArgs copies search filters from a parameter object into ProductSearchArgs, and
 * getSmallProduct fills each record field by field, with one price-policy call covering all
 * requested price columns. The titled overload of getProducts also grows the caller's Excel title
 * list with one column per dynamic attribute key, using two static maps it resets on every call,
 * which is why that overload is synchronized.
 */
package net.taltevan.isone.modules.product.productexport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.product.ProductSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.payment.applyimpl.AlipayMobile.util.StringUtil;
import net.taltevan.isone.modules.price.IntegralPriceUtil;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.SkuUtil;
import net.taltevan.isone.modules.pricepolicy.PricePolicyHelper;
import net.taltevan.isone.modules.product.ProductUtil;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProductExportUtil {

	/**
	 * Maps a dynamic attribute key to its display name. A key being present also means a title
	 * column for it has already been added to the current title list, so each attribute gets one
	 * column per titled export.
	 */
	private static Map<String, String> attrNameMap = new HashMap<>();
	/**
	 * Checked by getProductAttrs before an "sv_" value is looked up in standardValueService. It is
	 * replaced with a fresh map, together with attrNameMap, at the start of each titled export.
	 */
	private static Map<String, String> standardValueMap = new HashMap<String, String>();

	/**
	 * Returns one page of export records without a title list, so the productAttrs column is never
	 * filled here and the static maps are not touched. Ids come from a search when jSearchParams
	 * is given, otherwise from the column's sorted product list. In per-ERP-code mode each SKU
	 * becomes a record; otherwise there is one record per product, built from its head SKU.
	 */
	public static List<JSONObject> getProducts(String merchantId, String columnId, JSONObject jSearchParams, JSONObject jConfig, JSONObject jReturnColumns, int page, int limit) throws Exception {
		List<JSONObject> recordList = new ArrayList<>();
		// Pages are 1-based and a page of 0 or less is treated as the first. For example, page 0
		// with limit 20 reads from offset 0, and page 3 with limit 20 reads from offset 40.
		page = (page <= 0) ? 1 : page;
		int start = (page - 1) * limit;
		List<String> ids = null;
		if (jSearchParams != null) {
			ProductSearchArgs searchArgs = new ProductSearchArgs();
			setSearchArgs(merchantId, columnId, searchArgs, jSearchParams);
			String orderKey = ProductUtil.getSortPosKey(merchantId, columnId);
			// Results are ordered first by the sort-position key for this merchant and column,
			// then by createTime to break ties between equal positions.
			searchArgs.setSortFields(new SortField[]{new SortField(orderKey, SortField.Type.LONG, false), new SortField("createTime", SortField.Type.STRING, true)});
			searchArgs.setFromPath(start);
			searchArgs.setFetchCount(limit);
			SearchResults results = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
			ids = results.getLists();
		} else {
			ISortList slist = IsoneModulesEngine.productService.getList(columnId, merchantId);
			List<SortListObject> list = slist.getRange(start, limit);
			ids = Util.getIds(list);
		}

		boolean isPerERPCode = ExportConfig.isPerERPCode(jConfig);
		List<JSONObject> productLists = IsoneModulesEngine.productService.getListDataByIds(ids, false);
		for (JSONObject jProduct : productLists) {
			String productId = ProductValueUtil.getProductId(jProduct);
			List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
			// In per-ERP-code mode a product with no SKU list yields no record at all.
			if (isPerERPCode) {
				if (skus == null) {
					continue;
				}
				// When a product has more than one SKU, its head SKU is left out so only the other
				// SKUs are exported. A product with a single SKU exports that SKU even if it is
				// the head. For example, three SKUs with one head give two records.
				boolean skipHeadSku = false;
				if (skus.size() > 1) {
					skipHeadSku = true;
				}
				JSONObject headSku = SkuUtil.getHeadSku(skus);
				for (JSONObject jSku : skus) {
					if (skipHeadSku) {
						boolean isHead = jSku.optBoolean("isHead");
						if (isHead) {
							continue;
						}
					}
					// The head SKU is passed along with each SKU so that head-SKU columns such as
					// headSkuId and headBarcode are filled on every row. A null result means
					// building the row failed, and the row is dropped.
					JSONObject jSmallProduct = getSmallProduct(productId, headSku, jSku, jProduct, jReturnColumns, null);
					if (jSmallProduct != null) {
						recordList.add(jSmallProduct);
					}
				}
			} else {
				JSONObject headSku = SkuUtil.getHeadSku(skus);
				JSONObject jSmallProduct = getSmallProduct(productId, headSku, headSku, jProduct, jReturnColumns, null);
				if (jSmallProduct != null) {
					recordList.add(jSmallProduct);
				}
			}
		}

		return recordList;
	}

	/**
	 * Uses the same paging and row building as the untitled overload, with two additions. A
	 * comma-separated productIds value in the search parameters replaces the search, and
	 * isExportDefaultSku in jConfig keeps head SKUs in per-ERP-code mode. titleList is changed in
	 * place while rows are built, so the caller must pass a mutable list and read it after the
	 * call.
	 */
	public static synchronized List<JSONObject> getProducts(String merchantId, String columnId, JSONObject jSearchParams, JSONObject jConfig, JSONObject jReturnColumns, List<JSONObject> titleList, int page, int limit) throws Exception {
		// The attribute-name and standard-value caches last for one export call. Resetting them
		// here means titles added in an earlier call do not hold back titles for this one. Both
		// maps are static, hence the synchronized method.
		standardValueMap = new HashMap<String, String>();
		attrNameMap = new HashMap<>();
		List<JSONObject> recordList = new ArrayList<>();
		page = (page <= 0) ? 1 : page;
		int start = (page - 1) * limit;
		List<String> ids = null;
		if (jSearchParams != null) {
			// An explicit id list bypasses search and paging: every listed id is loaded whatever
			// the page and limit.
			String productIds = jSearchParams.optString("productIds");
			if (StringUtil.isNotBlank(productIds)) {
				ids = new ArrayList<>();
				// Entries are split on commas and blank ones dropped, so "p1,,p2" yields p1 and
				// p2. Entries are not trimmed.
				String[] pIds = productIds.split(",");
				for (int i = 0; i < pIds.length; i++) {
					String pid = pIds[i];
					if (StringUtils.isNotBlank(pid)) {
						ids.add(pid);
					}
				}
			} else {
				ProductSearchArgs searchArgs = new ProductSearchArgs();
				setSearchArgs(merchantId, columnId, searchArgs, jSearchParams);
				String orderKey = ProductUtil.getSortPosKey(merchantId, columnId);
				searchArgs.setSortFields(new SortField[]{new SortField(orderKey, SortField.Type.LONG, false), new SortField("createTime", SortField.Type.STRING, true)});
				searchArgs.setFromPath(start);
				searchArgs.setFetchCount(limit);
				SearchResults results = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
				ids = results.getLists();
			}
		} else {
			ISortList slist = IsoneModulesEngine.productService.getList(columnId, merchantId);
			List<SortListObject> list = slist.getRange(start, limit);
			ids = Util.getIds(list);
		}

		boolean isPerERPCode = ExportConfig.isPerERPCode(jConfig);
		// optBoolean yields false when the key is missing, so head SKUs are skipped by default.
		boolean isExportDefaultSku = jConfig.optBoolean("isExportDefaultSku");
		List<JSONObject> productLists = IsoneModulesEngine.productService.getListDataByIds(ids, false);
		for (JSONObject jProduct : productLists) {
			String productId = ProductValueUtil.getProductId(jProduct);
			List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
			if (isPerERPCode) {
				if (skus == null) {
					continue;
				}
				boolean skipHeadSku = false;
				if (skus.size() > 1) {
					skipHeadSku = true;
				}
				JSONObject headSku = SkuUtil.getHeadSku(skus);
				for (JSONObject jSku : skus) {
					if (skipHeadSku) {
						boolean isHead = jSku.optBoolean("isHead");
						// With isExportDefaultSku set, the head SKU is exported next to the other
						// SKUs, so three SKUs with one head give three rows instead of two.
						if (!isExportDefaultSku && isHead) {
							continue;
						}
					}
					JSONObject jSmallProduct = getSmallProduct(productId, headSku, jSku, jProduct, jReturnColumns, titleList);
					if (jSmallProduct != null) {
						recordList.add(jSmallProduct);
					}
				}
			} else {
				JSONObject headSku = SkuUtil.getHeadSku(skus);
				JSONObject jSmallProduct = getSmallProduct(productId, headSku, headSku, jProduct, jReturnColumns, titleList);
				if (jSmallProduct != null) {
					recordList.add(jSmallProduct);
				}
			}
		}

		return recordList;
	}

	/**
	 * Copies the optional filters from jSearchParams into searchArgs. Every key is read with
	 * optString, so a missing key reads as empty and sets no filter. Prices and times are parsed
	 * directly, so a non-numeric value throws and the whole export call fails.
	 */
	private static void setSearchArgs(String merchantId, String columnId, ProductSearchArgs searchArgs, JSONObject jSearchParams) throws Exception {

		String targetColumnId = jSearchParams.optString("targetColumnId");
		String targetMerchantId = jSearchParams.optString("targetMerchantId");
		String keyword = jSearchParams.optString("keyword");
		String erpCode = jSearchParams.optString("erpCode");
		String brand = jSearchParams.optString("brand");
		String specialPriceProduct = jSearchParams.optString("specialPriceProduct");
		String searchPublishState = jSearchParams.optString("searchPublishState");
		String searchSellOnlineState = jSearchParams.optString("searchSellOnlineState");
		String searchCertifyState = jSearchParams.optString("searchCertifyState");
		String priceUp = jSearchParams.optString("priceUp");
		String priceDown = jSearchParams.optString("priceDown");
		String createBeginTime = jSearchParams.optString("createBeginTime");
		String createEndTime = jSearchParams.optString("createEndTime");
		String modifyBeginTime = jSearchParams.optString("modifyBeginTime");
		String modifyEndTime = jSearchParams.optString("modifyEndTime");
		String certifyBeginTime = jSearchParams.optString("certifyBeginTime");
		String certifyEndTime = jSearchParams.optString("certifyEndTime");
		String stockoutState = jSearchParams.optString("stockoutState");
		String searchProductNumber = jSearchParams.optString("productNumber");
		String supplierId = jSearchParams.optString("supplierId");
		String isHavePhoto = jSearchParams.optString("isHavePhoto");
		String barcode = jSearchParams.optString("barcode");
		String existsContent = jSearchParams.optString("existsContent");
		String existsMobileContent = jSearchParams.optString("existsMobileContent");

		// A head_merchant caller searches across merchants unless a targetMerchantId narrows the
		// search to one merchant.
		if (merchantId.equals("head_merchant")) {
			if (StringUtils.isNotBlank(targetMerchantId)) {
				searchArgs.setMerchantId(targetMerchantId);
			}
		} else if (merchantId.startsWith("og_")) {
			searchArgs.setOrganization(merchantId);
			if (StringUtils.isNotBlank(targetMerchantId)) {
				searchArgs.setMerchantId(targetMerchantId);
			}
		} else {
			searchArgs.setMerchantId(merchantId);
		}
		// targetColumnId, when given, replaces the caller's column as the search path.
		if (StringUtils.isBlank(targetColumnId)) {
			searchArgs.setPath(columnId);
		} else {
			searchArgs.setPath(targetColumnId);
		}
		if (StringUtils.isNotBlank(keyword)) {
			searchArgs.setKeyword(keyword.trim());
		}
		if (StringUtils.isNotBlank(erpCode)) {
			searchArgs.setErpCode(erpCode.trim());
		}
		if (StringUtils.isNotBlank(brand)) {
			searchArgs.setBrand(brand.trim());
		}
		// For this and the other state filters, the value "-1", like a blank value, leaves the
		// filter unset.
		if (StringUtils.isNotBlank(specialPriceProduct) && !specialPriceProduct.equals("-1")) {
			searchArgs.setSpecialPrice(specialPriceProduct);
		}
		if (StringUtils.isNotBlank(searchPublishState) && !searchPublishState.equals("-1")) {
			searchArgs.setPublishState(searchPublishState);
		}
		// Only "1" and "0" are acted on: "1" requires the show state m and "0" excludes it. Any
		// other value sets neither.
		if (StringUtils.isNotBlank(searchSellOnlineState)) {
			if (searchSellOnlineState.equals("1")) {
				searchArgs.setShowState("m");
			} else if (searchSellOnlineState.equals("0")) {
				searchArgs.setWithoutShowState("m");
			}
		}
		if (StringUtils.isNotBlank(searchCertifyState) && !searchCertifyState.equals("-1")) {
			searchArgs.setCertifyState(searchCertifyState);
		}
		// priceUp sets the upper bound and priceDown the lower bound. Both are converted with
		// PriceUtil.multiply100 before being set.
		if (StringUtils.isNotBlank(priceUp)) {
			Double price = Double.parseDouble(priceUp);
			long longPrice = PriceUtil.multiply100(price);
			searchArgs.setHighTotalPrice(longPrice);
		}
		if (StringUtils.isNotBlank(priceDown)) {
			Double price = Double.parseDouble(priceDown);
			long longPrice = PriceUtil.multiply100(price);
			searchArgs.setLowTotalPrice(longPrice);
		}
		// offset from the start of a day to 23:59:59, in milliseconds
		long endSecond = 86399000L;
		if (StringUtils.isNotBlank(createBeginTime)) {
			long time = Long.parseLong(createBeginTime);
			searchArgs.setCreateBeginTime(time);
		}
		// End bounds get endSecond added, so an end value at the start of a day covers that whole
		// day through its last second. Begin bounds are used exactly as given.
		if (StringUtils.isNotBlank(createEndTime)) {
			long time = Long.parseLong(createEndTime);
			time += endSecond;
			searchArgs.setCreateEndTime(time);
		}
		if (StringUtils.isNotBlank(modifyBeginTime)) {
			long time = Long.parseLong(modifyBeginTime);
			searchArgs.setModifyBeginTime(time);
		}
		if (StringUtils.isNotBlank(modifyEndTime)) {
			long time = Long.parseLong(modifyEndTime);
			time += endSecond;
			searchArgs.setModifyEndTime(time);
		}
		if (StringUtils.isNotBlank(certifyBeginTime)) {
			long time = Long.parseLong(certifyBeginTime);
			searchArgs.setCertifyBeginTime(time);
		}
		if (StringUtils.isNotBlank(certifyEndTime)) {
			long time = Long.parseLong(certifyEndTime);
			time += endSecond;
			searchArgs.setCertifyEndTime(time);
		}
		if (StringUtils.isNotBlank(stockoutState) && !stockoutState.equals("-1")) {
			searchArgs.setStockout(stockoutState);
		}
		if (StringUtils.isNotBlank(searchProductNumber)) {
			searchArgs.setProductNumber(searchProductNumber);
		}
		if (StringUtils.isNotBlank(supplierId)) {
			searchArgs.setSupplierId(supplierId);
		}
		if (StringUtils.isNotBlank(isHavePhoto) && !"-1".equals(isHavePhoto)) {
			searchArgs.setExistPicState(isHavePhoto);
		}
		if (StringUtils.isNotBlank(barcode)) {
			searchArgs.setBarcode(barcode.trim());
		}
		if (StringUtils.isNotBlank(existsContent) && !"-1".equals(existsContent)) {
			searchArgs.setExistsContent(existsContent.trim());
		}
		if (StringUtils.isNotBlank(existsMobileContent) && !"-1".equals(existsMobileContent)) {
			searchArgs.setExistsMobileContent(existsMobileContent.trim());
		}
	}

	/**
	 * Builds one flat record that contains only the keys returnColumns holds with a non-null
	 * value, since org.json isNull is true both for absent keys and for JSON null. jSku is the SKU
	 * the row describes and headSku is the product's head SKU. Either may be null, in which case
	 * the SKU fields fall back to "" or "0". Any exception is printed and null is returned, which
	 * the callers treat as no row.
	 */
	private static JSONObject getSmallProduct(String productId, JSONObject headSku, JSONObject jSku, JSONObject jProduct, JSONObject returnColumns, List<JSONObject> titleList) {
		try {
			JSONObject smallProduct = new JSONObject();
			// A missing product or column set gives an empty record rather than null, so callers
			// still add that record to their list.
			if (jProduct == null) {
				return smallProduct;
			}
			if (returnColumns == null) {
				return smallProduct;
			}
			String merchantId = ProductValueUtil.getMerchantId(jProduct);
			String skuId = (jSku == null ? "" : jSku.optString("id"));
			if (!returnColumns.isNull("id")) {
				smallProduct.put("id", productId);
			}
			if (!returnColumns.isNull("name")) {
				smallProduct.put("name", ProductValueUtil.getProductName(jProduct));
			}
			if (!returnColumns.isNull("productNumber")) {
				smallProduct.put("productNumber", jProduct.optString("productNumber"));
			}
			if (!returnColumns.isNull("headSkuId")) {
				smallProduct.put("headSkuId", headSku == null ? "" : headSku.optString("id"));
			}
			if (!returnColumns.isNull("headRealSkuId")) {
				smallProduct.put("headRealSkuId", headSku == null ? "" : headSku.optString("skuId"));
			}
			if (!returnColumns.isNull("headBarcode")) {
				smallProduct.put("headBarcode", headSku == null ? "" : headSku.optString("barcode"));
			}
			if (!returnColumns.isNull("skuId")) {
				smallProduct.put("skuId", skuId);
			}
			if (!returnColumns.isNull("realSkuId")) {
				smallProduct.put("realSkuId", jSku == null ? "" : jSku.optString("skuId"));
			}
			// The SKU ratio is fetched once and shared by the baseRealSkuId, baseSkuId and ratio
			// columns. Without a ratio, baseSkuId and ratio are written as "" and baseRealSkuId is
			// left out entirely.
			JSONObject jRatio = IsoneModulesEngine.pskuService.getSkuRatio(skuId);
			// baseRealSkuId takes two lookups: the ratio's baseSkuId gives the owning product, and
			// that product's SKU record supplies its skuId field.
			if (!returnColumns.isNull("baseRealSkuId") && jRatio != null) {
				String baseSkuId = jRatio.optString("baseSkuId");
				String baseProductId = IsoneModulesEngine.pskuService.getProductId(baseSkuId);
				JSONObject jBaseSku = SkuUtil.getSkuById(baseProductId, baseSkuId);
				smallProduct.put("baseRealSkuId", jBaseSku == null ? "" : jBaseSku.optString("skuId"));
			}
			if (!returnColumns.isNull("baseSkuId")) {
				smallProduct.put("baseSkuId", jRatio == null ? "" : jRatio.optString("baseSkuId"));
			}
			if (!returnColumns.isNull("ratio")) {
				smallProduct.put("ratio", jRatio == null ? "" : jRatio.optInt("ratio"));
			}
			if (!returnColumns.isNull("barcode")) {
				smallProduct.put("barcode", jSku == null ? "" : jSku.optString("barcode"));
			}
			if (!returnColumns.isNull("columnId")) {
				smallProduct.put("columnId", ProductValueUtil.getColumnId(jProduct));
			}
			if (!returnColumns.isNull("columnIdPath")) {
				smallProduct.put("columnIdPath", IsoneBaseEngine.columnService.getColumnIdPath(ProductValueUtil.getColumnId(jProduct), "c_10000", "|"));
			}
			if (!returnColumns.isNull("columnPath")) {
				smallProduct.put("columnPath", ProductValueUtil.getColumnPath(jProduct));
			}
			if (!returnColumns.isNull("merchantId")) {
				smallProduct.put("merchantId", merchantId);
			}
			if (!returnColumns.isNull("merchantName")) {
				smallProduct.put("merchantName", ProductValueUtil.getMerchantName(jProduct));
			}
			if (!returnColumns.isNull("brandId")) {
				smallProduct.put("brandId", ProductValueUtil.getBrandId(jProduct));
			}
			if (!returnColumns.isNull("brandName")) {
				smallProduct.put("brandName", ProductValueUtil.getBrandName(jProduct));
			}
			if (!returnColumns.isNull("shortCreateTime")) {
				smallProduct.put("shortCreateTime", ProductValueUtil.getShortCreateTime(jProduct));
			}
			if (!returnColumns.isNull("createTime")) {
				smallProduct.put("createTime", ProductValueUtil.getCreateTimeMillis(jProduct));
			}
			if (!returnColumns.isNull("longCreateTime")) {
				smallProduct.put("longCreateTime", ProductValueUtil.getLongCreateTime(jProduct));
			}
			if (!returnColumns.isNull("shortLastModifyTime")) {
				smallProduct.put("shortLastModifyTime", ProductValueUtil.getShortLastModifyTime(jProduct));
			}
			if (!returnColumns.isNull("longLastModifyTime")) {
				smallProduct.put("longLastModifyTime", ProductValueUtil.getLongLastModifyTime(jProduct));
			}
			if (!returnColumns.isNull("lastModifyTime")) {
				smallProduct.put("lastModifyTime", ProductValueUtil.getLastModifyTimeMillis(jProduct));
			}
			if (!returnColumns.isNull("createUserName")) {
				smallProduct.put("createUserName", ProductValueUtil.getCreateUserName(jProduct));
			}
			if (!returnColumns.isNull("lastModifyUserName")) {
				smallProduct.put("lastModifyUserName", ProductValueUtil.getLastModifyUserName(jProduct));
			}
			if (!returnColumns.isNull("certifyState")) {
				smallProduct.put("certifyState", ProductValueUtil.getCertifyStateName(jProduct));
				smallProduct.put("certifyStateCode", ProductValueUtil.getCertifyState(jProduct));
			}
			if (!returnColumns.isNull("publishState")) {
				smallProduct.put("publishState", ProductValueUtil.getPublishStateName(jProduct));
				smallProduct.put("publishStateCode", ProductValueUtil.getPublishState(jProduct));
			}
			if (!returnColumns.isNull("sellOnlineState")) {
				smallProduct.put("sellOnlineState", ProductValueUtil.getSellOnlineStateName(jProduct));
				smallProduct.put("sellOnlineStateCode", ProductValueUtil.getSellOnlineState(jProduct));
			}
			// With no SKU, sellableCount falls back to the total over all of the product's SKUs;
			// see getSellableCount.
			if (!returnColumns.isNull("sellableCount")) {
				smallProduct.put("sellableCount", getSellableCount(productId, jProduct, jSku));
			}
			if (!returnColumns.isNull("realAmount")) {
				smallProduct.put("realAmount", IsoneModulesEngine.pskuService.getRealAmount(jProduct, jSku));
			}
			if (!returnColumns.isNull("freezeAmount")) {
				smallProduct.put("freezeAmount", IsoneModulesEngine.pskuService.getFreezeAmount(jProduct, jSku));
			}
			// These ERP fields are read from the SKU's tempErpInfo object and are "" when that
			// object is missing or empty.
			if (!returnColumns.isNull("warehouseNumber")) {
				smallProduct.put("warehouseNumber", getValueByTempErpInfo("warehouseNumber", jSku));
			}
			if (!returnColumns.isNull("taxRate")) {
				smallProduct.put("taxRate", getValueByTempErpInfo("taxRate", jSku));
			}

			if (!returnColumns.isNull("sectionNumber")) {
				smallProduct.put("sectionNumber", getValueByTempErpInfo("sectionNumber", jSku));
			}
			if (!returnColumns.isNull("supplierCode")) {
				smallProduct.put("supplierCode", getValueByTempErpInfo("supplierCode", jSku));
			}
			if (!returnColumns.isNull("salesModel")) {
				smallProduct.put("salesModel", getValueByTempErpInfo("salesModel", jSku));
			}
			if (!returnColumns.isNull("buyUnit")) {
				smallProduct.put("buyUnit", getValueByTempErpInfo("buyUnit", jSku));
			}
			if (!returnColumns.isNull("buyUnitAmount")) {
				smallProduct.put("buyUnitAmount", getValueByTempErpInfo("buyUnitAmount", jSku));
			}
			if (!returnColumns.isNull("effectiveDay")) {
				smallProduct.put("effectiveDay", getValueByTempErpInfo("effectiveDay", jSku));
			}

			// The product is attached to the SKU object under jProduct before
			// SkuUtil.getAttrsValueBySku reads it. The attachment stays on that shared SKU object,
			// so the later skuName column sees it too.
			if (!returnColumns.isNull("attr")) {
				if (jSku != null) {
					jSku.put("jProduct", jProduct);
				}
				smallProduct.put("attr", getAttrsValueBySku("attr", jSku));
			}

			if (!returnColumns.isNull("dynaAttrs")) {
				smallProduct.put("dynaAttrs", ProductValueUtil.getDynaAttrs(jProduct));
			}
			// Dynamic attribute columns are only produced by the titled overload. The first
			// productAttrs placeholder title is removed, and the loop breaks at once so the
			// for-each does not continue over the changed list. One title per attribute key takes
			// its place.
			if (!returnColumns.isNull("productAttrs") && titleList != null) {
				for (JSONObject jColumn : titleList) {
					if (jColumn.optString("field").equals("productAttrs")) {
						titleList.remove(jColumn);
						break;
					}
				}

				// Appends titles for newly met attribute keys and writes each attribute value into
				// the record under its own key.
				getProductAttrs(jProduct, titleList, smallProduct);
			}
			if (!returnColumns.isNull("sellUnitName")) {
				smallProduct.put("sellUnitName", ProductValueUtil.getSellUnitName(jProduct));
			}
			if (!returnColumns.isNull("tag")) {
				smallProduct.put("tag", ProductValueUtil.getTag(jProduct));
			}
			if (!returnColumns.isNull("sellingPoint")) {
				smallProduct.put("sellingPoint", ProductValueUtil.getSellingPoint(jProduct));
			}
			if (!returnColumns.isNull("weight")) {
				smallProduct.put("weight", jProduct.optString("weight"));
			}
			if (!returnColumns.isNull("volume")) {
				smallProduct.put("volume", jProduct.optString("volume"));
			}
			if (!returnColumns.isNull("length")) {
				smallProduct.put("length", jProduct.optString("length"));
			}
			if (!returnColumns.isNull("wide")) {
				smallProduct.put("wide", jProduct.optString("wide"));
			}
			if (!returnColumns.isNull("high")) {
				smallProduct.put("high", jProduct.optString("high"));
			}
			if (!returnColumns.isNull("seo_title")) {
				smallProduct.put("seo_title", ProductValueUtil.getSeoTitle(jProduct));
			}
			if (!returnColumns.isNull("seo_keywords")) {
				smallProduct.put("seo_keywords", ProductValueUtil.getSeoKeywords(jProduct));
			}
			if (!returnColumns.isNull("seo_description")) {
				smallProduct.put("seo_description", ProductValueUtil.getSeoDescription(jProduct));
			}
			if (!returnColumns.isNull("content")) {
				smallProduct.put("content", ProductValueUtil.getContent(jProduct));
			}
			if (!returnColumns.isNull("mobileContent")) {
				smallProduct.put("mobileContent", ProductValueUtil.getMobileContent(jProduct));
			}
			if (!returnColumns.isNull("images")) {
				smallProduct.put("images", getImages(jProduct));
			}
			if (!returnColumns.isNull("localSellableCount")) {
				smallProduct.put("localSellableCount", jSku == null ? "0" : ProductValueUtil.getLocalSellableCount(productId, jSku.optString("id")));
			}
			// skuName is the product name, followed by "_" and the SKU's attribute text when that
			// text is not blank. For example, name Shirt with attribute text Red gives Shirt_Red.
			if (!returnColumns.isNull("skuName")) {
				String attrValue = getAttrsValueBySku("attr", jSku);
				if (StringUtils.isBlank(attrValue)) {
					smallProduct.put("skuName", ProductValueUtil.getProductName(jProduct));
				} else {
					smallProduct.put("skuName", ProductValueUtil.getProductName(jProduct) + "_" + attrValue);
				}
			}
			if (!returnColumns.isNull("inventorySource")) {
				smallProduct.put("inventorySource", ProductValueUtil.getAttrValue(jProduct, "attr_12205"));
			}
			// Each requested price column adds a factory spec to factories and its column name at
			// the same position in priceIndex. The two lists must grow together because the
			// results are matched back by index.
			List<String> priceIndex = new ArrayList<String>();
			JSONArray factories = new JSONArray();
			if (!returnColumns.isNull("realPayPrice")) {
				JSONObject jPrice = new JSONObject("{factory:RPF}");
				factories.put(jPrice);
				priceIndex.add("realPayPrice");
			}
			if (!returnColumns.isNull("marketPrice")) {
				JSONObject jPrice = new JSONObject("{factory:MF,isBasePrice:true}");
				factories.put(jPrice);
				priceIndex.add("marketPrice");
			}
			if (!returnColumns.isNull("memberPrice")) {
				JSONObject jPrice = new JSONObject("{factory:UGF,isGroup:true,entityId:c_101}");
				factories.put(jPrice);
				priceIndex.add("memberPrice");
			}
			if (!returnColumns.isNull("supplyPrice")) {
				JSONObject jPrice = new JSONObject("{factory:SUPF}");
				factories.put(jPrice);
				priceIndex.add("supplyPrice");
			}
			if (!returnColumns.isNull("securitySellPrice")) {
				JSONObject jPrice = new JSONObject("{factory:SSF}");
				factories.put(jPrice);
				priceIndex.add("securitySellPrice");
			}
			if (!returnColumns.isNull("bookingPrice")) {
				JSONObject jPrice = new JSONObject("{factory:BPF}");
				factories.put(jPrice);
				priceIndex.add("bookingPrice");
			}
			if (!returnColumns.isNull("ERPPrice")) {
				JSONObject jPrice = new JSONObject("{factory:ERPF}");
				factories.put(jPrice);
				priceIndex.add("ERPPrice");
			}
			// zeroSellable here, and isShow below, write one fixed label when the SKU field equals
			// "1" and the other label otherwise, including when there is no SKU.
			if (!returnColumns.isNull("zeroSellable")) {
				String zeroSellable = jSku == null ? "" : jSku.optString("zeroSellable");
				smallProduct.put("zeroSellable", StringUtils.equals(zeroSellable, "1") ? "\u662F" : "\u5426");
			}
			if (!returnColumns.isNull("zeroSellCount")) {
				long zeroSellCount = IsoneModulesEngine.pskuService.getZeroSellCount(productId, skuId);
				smallProduct.put("zeroSellCount", zeroSellCount);
			}
			if (!returnColumns.isNull("securitySellableCount")) {
				long securitySellableCount = IsoneModulesEngine.pskuService.getSecuritySellableCount(productId, skuId);
				smallProduct.put("securitySellableCount", securitySellableCount);
			}
			if (!returnColumns.isNull("tag")) {
				smallProduct.put("tag", ProductValueUtil.getTag(jProduct));
			}
			if (!returnColumns.isNull("sellingPoint")) {
				smallProduct.put("sellingPoint", ProductValueUtil.getSellingPoint(jProduct));
			}
			if (!returnColumns.isNull("isShow")) {
				String isShow = jSku == null ? "" : jSku.optString("isShow");
				smallProduct.put("isShow", StringUtils.equals(isShow, "1") ? "\u662F" : "\u5426");
			}
			// All requested prices are computed in one price-policy call. The context map carries
			// the SKU id, the factory list, a fixed money type and direction.
			if (factories.length() > 0) {
				JSONObject jContext = new JSONObject();
				jContext.put("moneyTypeId", "moneytype_RMB");
				jContext.put("skuId", jSku == null ? "" : jSku.optString("id"));
				jContext.put("direction", "0");
				jContext.put("factories", factories);
				Map<String, Object> cxt = jContext.getObjectMap();
				List<JSONObject> priceValueList = PricePolicyHelper.getPriceValueList(productId, "-1", merchantId, 1, cxt, "normalPricePolicy");
				// Entry i of the returned list is read as the price for priceIndex entry i. A null
				// entry writes "", and other entries are converted with PriceUtil.divide100.
				for (int i = 0; i < priceIndex.size(); i++) {
					JSONObject jPriceValue = priceValueList.get(i);
					String priceKey = priceIndex.get(i);
					String unitPrice = "";
					if (jPriceValue != null) {
						unitPrice = PriceUtil.divide100(jPriceValue.optLong("unitPrice"));
						// Only for realPayPrice, a value flagged isSpecialPrice Y gets a fixed
						// marker appended.
						if (priceKey.equals("realPayPrice") && jPriceValue.optString("isSpecialPrice").equals("Y")) {
							unitPrice += "(特价)";
						}
					}
					smallProduct.put(priceIndex.get(i), unitPrice);
				}
			}
			// integralValueGive is looked up only when the row has a SKU id; otherwise it stays
			// "".
			if (!returnColumns.isNull("integralValueGive")) {
				String pValue = "";
				if (StringUtils.isNotBlank(skuId)) {
					JSONObject jPriceValue = IntegralPriceUtil.getIntegralValueGive(productId, "-1", merchantId, 1, skuId);
					if (jPriceValue != null) {
						pValue = PriceUtil.divide100(jPriceValue.optLong("unitPrice"));
					}
				}
				smallProduct.put("integralValueGive", pValue);
			}
			// warehouseType, and temperatureControl below, turn the stored id into the name of the
			// matching range value. With no match the column is left out of the record.
			if (!returnColumns.isNull("warehouseType")) {
				JSONArray warehouseTypes = ProductUtil.getWarehouseTypeRangeValues();
				String warehouseType = jProduct.optString("warehouseType");
				if (StringUtils.isNotBlank(warehouseType) && warehouseTypes.length() > 0) {
					for (int i = 0; i < warehouseTypes.length(); i++) {
						JSONObject jWarehouseTypes = warehouseTypes.optJSONObject(i);
						String id = jWarehouseTypes.optString("id");
						if (StringUtils.equals(warehouseType, id)) {
							smallProduct.put("warehouseType", jWarehouseTypes.optString("name"));
						}
					}
				}
			}
			if (!returnColumns.isNull("temperatureControl")) {
				JSONArray temperatureControls = ProductUtil.getTemperatureControlRangeValues();
				String temperatureControl = jProduct.optString("temperatureControl");
				if (StringUtils.isNotBlank(temperatureControl)) {
					for (int i = 0; i < temperatureControls.length(); i++) {
						JSONObject jTemperatureControl = temperatureControls.optJSONObject(i);
						String id = jTemperatureControl.optString("id");
						if (StringUtils.equals(temperatureControl, id)) {
							smallProduct.put("temperatureControl", jTemperatureControl.optString("name"));
						}
					}
				}
			}

			return smallProduct;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Gives the stock count for a row: the given SKU's count or, with no SKU, the product-wide
	 * total over all its SKUs.
	 */
	private static long getSellableCount(String productId, JSONObject jProduct, JSONObject jSku) throws Exception {
		if (jSku == null) {
			String merchantId = ProductValueUtil.getMerchantId(jProduct);
			List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
			return SkuUtil.getTotalSellableCount(productId, merchantId, skus);
		} else {
			return IsoneModulesEngine.pskuService.getSellableCount(jProduct, jSku);
		}
	}

	/**
	 * Returns the named field from the SKU's tempErpInfo. The result is "" when the SKU or the
	 * name is missing, or when tempErpInfo is absent or has no keys.
	 */
	private static String getValueByTempErpInfo(String variable, JSONObject jSku) throws Exception {
		if (null == jSku || StringUtils.isBlank(variable)) {
			return "";
		}
		JSONObject tempErpInfo = jSku.optJSONObject("tempErpInfo");
		if (null == tempErpInfo || 1 > tempErpInfo.length()) {
			return "";
		}
		return tempErpInfo.optString(variable);
	}

	/**
	 * variable is only checked for blank. The attribute text comes from SkuUtil for the SKU as a
	 * whole.
	 */
	private static String getAttrsValueBySku(String variable, JSONObject jSku) throws Exception {
		if (null == jSku || StringUtils.isBlank(variable)) {
			return "";
		}
		String attr = SkuUtil.getAttrsValueBySku(jSku);
		return attr;

	}

	/**
	 * Joins the full paths of the pictures listed in the product's attr_10000 dynamic attribute.
	 * Each path is followed by ";" and the last one is removed afterwards. For example, two
	 * pictures a and b give "a;b", and no pictures give "".
	 */
	private static String getImages(JSONObject jProduct) throws Exception {
		StringBuilder result = new StringBuilder();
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
						result.append(fullPath).append(";");
					}
				}
			}
		}
		if (result.length() > 0) {
			if (result.indexOf(";") != -1) {
				result.deleteCharAt(result.length() - 1);
			}
		}
		return result.toString();
	}

	/**
	 * Writes each dynamic attribute of the product into the record under its attribute key. The
	 * first time a key is seen in the current export, it also appends a title for that key.
	 */
	private static void getProductAttrs(JSONObject jProduct, List<JSONObject> titleList, JSONObject jSmallProduct) throws Exception {
		if (titleList == null) {
			return;
		}
		JSONObject dynaAttrs = ProductValueUtil.getDynaAttrs(jProduct);
		if (dynaAttrs != null && dynaAttrs.length() > 0) {
			Map<String, Object> objectMap = dynaAttrs.getObjectMap();
			for (String key : objectMap.keySet()) {
				// Unknown keys are resolved through dynaAttrService. A key with no attribute
				// definition is skipped entirely, with no title and no value.
				if (!attrNameMap.containsKey(key)) {
					JSONObject jAttr = IsoneBaseEngine.dynaAttrService.getAttr(key);
					if (jAttr == null) {
						continue;
					}
					attrNameMap.put(key, jAttr.optString("name"));
					// The new title's index is the current list size, so titles are numbered in
					// the order keys are first met. The width "15" is fixed.
					titleList.add(createExcelTitle(titleList.size(), "15", key, jAttr.optString("name")));
				}

				// A null value writes "". A JSON object whose value or valueId is a string is
				// written, using value unless it is blank and valueId otherwise. Values of any
				// other shape write nothing.
				Object value = objectMap.get(key);
				if (value == null) {
					jSmallProduct.put(key, "");
					continue;
				} else if (value instanceof JSONObject) {
					if (((JSONObject) value).opt("value") instanceof String || ((JSONObject) value).opt("valueId") instanceof String) {
						String attrValue = ((JSONObject) value).optString("value");
						if (StringUtils.isBlank(attrValue)) {
							attrValue = ((JSONObject) value).optString("valueId");
						}

						// sv_ values are resolved through standardValueService and written as the
						// standard value's name; if none is found the key is not written. Other
						// strings are written as they are.
						if (attrValue.startsWith("sv_")) {
							if (standardValueMap.containsKey(attrValue)) {
								jSmallProduct.put(key, attrValue);
								continue;
							}
							JSONObject standardValue = IsoneBaseEngine.standardValueService.getValue(attrValue);
							if (standardValue != null) {
								jSmallProduct.put(key, standardValue.optString("name"));
							}
						} else {
							jSmallProduct.put(key, attrValue);
						}
					}
				}
			}
		}
	}

	/**
	 * Builds one Excel title descriptor holding its column index, width, source field and heading
	 * text.
	 */
	private static JSONObject createExcelTitle(int index, String columnWidth, String field, String title) throws Exception {
		JSONObject json = new JSONObject();
		json.put("index", index);
		json.put("columnWidth", columnWidth);
		json.put("field", field);
		json.put("title", title);
		return json;
	}
}
