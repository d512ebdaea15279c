/*
 * Finds products that share a product number and turns each into a small summary object for
 * display. Both methods ask the full-text search service for at most 100 ids starting at offset 0
 * and load the product data for them through productService. They can also resolve each product's
 * first image at a given size. Each product becomes productId, merchantId, columnId,
 * productNumber, productName, sameStyleValue and logo. getProductListByProductId starts from one
 * product and narrows the search to its merchant, brand and number, plus a show state chosen by
 * multi-merchant mode.
 */
package net.taltevan.isone.modules.product;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.base.dynaattr.DynaAttrUtil;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.product.ProductSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.filemanagement.ImageRelatedFileUtil;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class ProductSearchUtil {
	
	public static List<JSONObject> getProductListByProductNumber(
			String productNumber, String productLogoSize, String defaultLogoPath) throws Exception {
		List<JSONObject> result = new ArrayList<JSONObject>();
		// A blank number returns an empty list without running a search.
		if (StringUtils.isBlank(productNumber)) {
			return result;
		}
		ProductSearchArgs searchArgs = new ProductSearchArgs();
		searchArgs.setProductNumber(productNumber);
		searchArgs.setFromPath(0);
		// Only the first 100 hits are used; any further matches are ignored.
		searchArgs.setFetchCount(100);
		
		SearchResults results = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
		List<String> ids = results.getLists();
		List<JSONObject> productLists = IsoneModulesEngine.productService
				.getListDataByIds(ids, false);
		
		boolean isShowLogo = false;
		// Images are resolved only when both a size and a default path are given; only then is a
		// blank image0 replaced by the default path, otherwise logo is image0 as returned,
		// possibly empty.
		if (StringUtils.isNotBlank(productLogoSize) && StringUtils.isNotBlank(defaultLogoPath)) {
			isShowLogo = true;
			productLists =  ImageRelatedFileUtil
					.getProductsFirstRelatedSizeImageFullPath(productLists,
							productLogoSize, defaultLogoPath);
		}

		JSONObject jAttrTemplate=null;
		for (JSONObject jProduct : productLists) {

			String productId = ProductValueUtil.getProductId(jProduct);
			String merchantId = ProductValueUtil.getMerchantId(jProduct);
			String columnId = ProductValueUtil.getColumnId(jProduct);
			String pProductNumber = ProductValueUtil.getProductNumber(jProduct);
			String productName=ProductValueUtil.getProductName(jProduct);
			// The attribute template is loaded once from the first product's column and reused for
			// every product, including products in other columns.
			if(jAttrTemplate==null){
				jAttrTemplate=DynaAttrUtil.getCompleteAttrTemplateByColumnId(columnId);
			}
			String sameStyleValue=ProductUtil.getSameStyleValue(jProduct, jAttrTemplate);
			
			String logo = jProduct.optString("image0");
			if(isShowLogo&&StringUtils.isBlank(logo)){
				logo=defaultLogoPath;
			}
			JSONObject jSmallProduct=new JSONObject();
			jSmallProduct.put("productId", productId);
			jSmallProduct.put("merchantId", merchantId);
			jSmallProduct.put("columnId", columnId);
			jSmallProduct.put("productNumber", pProductNumber);
			jSmallProduct.put("productName", productName);
			jSmallProduct.put("sameStyleValue", sameStyleValue);
			jSmallProduct.put("logo", logo);
			result.add(jSmallProduct);
		}
		return result;
	}
	
	
	public static List<JSONObject> getProductListByProductId(
			String productId, String productLogoSize, String defaultLogoPath) throws Exception {
		List<JSONObject> result = new ArrayList<JSONObject>();
		JSONObject	headProduct=IsoneModulesEngine.productService.getProduct(productId);
		// A missing product or a blank product number returns an empty list before any search.
		if(headProduct==null){
			return result;
		}
		String pMerchantId = ProductValueUtil.getMerchantId(headProduct);
		String brandName= ProductValueUtil.getBrandName(headProduct);
		String productNumber=ProductValueUtil.getProductNumber(headProduct);
		if (StringUtils.isBlank(productNumber)) {
			return result;
		}
		// Multi-merchant mode searches the system show state "s", otherwise the merchant show
		// state "m"; the search is also limited to the start product's merchant and brand.
		boolean isMultiMerchant = MerchantSysArgumentUtil.isAppMulMerchant();
		ProductSearchArgs searchArgs = new ProductSearchArgs();
		searchArgs.setBrand(brandName);
		searchArgs.setMerchantId(pMerchantId);
		searchArgs.setProductNumber(productNumber);
		if(isMultiMerchant){
		    searchArgs.setShowState(ProductConstants.SHOW_STATE_SYSTEM);
		}
		else{
			searchArgs.setShowState(ProductConstants.SHOW_STATE_MERCHANT);
		}
		searchArgs.setFromPath(0);
		searchArgs.setFetchCount(100);
		
		SearchResults results = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
		List<String> ids = results.getLists();
		List<JSONObject> productLists = IsoneModulesEngine.productService
				.getListDataByIds(ids, false);
		boolean isShowLogo = false;
		if (StringUtils.isNotBlank(productLogoSize) && StringUtils.isNotBlank(defaultLogoPath)) {
			isShowLogo = true;
			productLists =  ImageRelatedFileUtil
					.getProductsFirstRelatedSizeImageFullPath(productLists,
							productLogoSize, defaultLogoPath);
		}

		// This loop matches the one in getProductListByProductNumber, so a change to the summary
		// fields belongs in both methods.
		JSONObject jAttrTemplate=null;
		for (JSONObject jProduct : productLists) {

			String proId = ProductValueUtil.getProductId(jProduct);
			String merchantId = ProductValueUtil.getMerchantId(jProduct);
			String columnId = ProductValueUtil.getColumnId(jProduct);
			String pProductNumber = ProductValueUtil.getProductNumber(jProduct);
			String productName=ProductValueUtil.getProductName(jProduct);
			if(jAttrTemplate==null){
				jAttrTemplate=DynaAttrUtil.getCompleteAttrTemplateByColumnId(columnId);
			}
			String sameStyleValue=ProductUtil.getSameStyleValue(jProduct, jAttrTemplate);
			
			String logo = jProduct.optString("image0");
			if(isShowLogo&&StringUtils.isBlank(logo)){
				logo=defaultLogoPath;
			}
			JSONObject jSmallProduct=new JSONObject();
			jSmallProduct.put("productId", proId);
			jSmallProduct.put("merchantId", merchantId);
			jSmallProduct.put("columnId", columnId);
			jSmallProduct.put("productNumber", pProductNumber);
			jSmallProduct.put("productName", productName);
			jSmallProduct.put("sameStyleValue", sameStyleValue);
			jSmallProduct.put("logo", logo);
			result.add(jSmallProduct);
		}
		return result;
	}
}
