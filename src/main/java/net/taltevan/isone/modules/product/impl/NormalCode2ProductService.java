/*
 * Maintains lookup records that map outside product codes to a product id, stored as JSON strings
 * in the pigeon engine's flex object store. The codes are SKU ids, merchant SKU ids, product
 * numbers with or without a same-style value, barcodes, and supplier code plus product name. Each
 * code kind has a key builder, a getter returning the stored JSON, a getter returning just its
 * "productId" field, and a save that overwrites the record. Every kind except plain SKU ids also
 * has a reset that clears the record only while it still points at the given product. Every read
 * goes through getObject, which turns blank stored content into null, and setPigeon must run
 * before any read, save or reset.
 */
package net.taltevan.isone.modules.product.impl;

import net.taltevan.isone.modules.product.ICode2ProductService;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalCode2ProductService implements ICode2ProductService{

	/**
	 * Engine whose flex object factory serves every read and write in this class; it is injected
	 * through setPigeon.
	 */
	IPigeonEngine pigeon;

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon= pigeon;
	}

	/**
	 * The key is the raw skuId plus a fixed suffix, so "123" becomes "123_SkuId2ProductId"; unlike
	 * every other key here, it carries no merchant id.
	 */
	public String getSkuId2ProductIdKey(String skuId) throws Exception {
		String id= skuId+"_SkuId2ProductId";
		return id;
	}

	@Override
	public String getProductIdBySkuId(String skuId) throws Exception {
		// Returns null when skuId is blank or nothing is stored, but returns an empty string when
		// a record exists without a "productId" field, because optString never yields null.
		JSONObject jObj = getSkuId2ProductIdObject(skuId);
		if(jObj==null){
			return null;
		}
		return jObj.optString("productId");
	}

	@Override
	public JSONObject getSkuId2ProductIdObject(String skuId) throws Exception {
		// A blank skuId short-circuits before the store is touched.
		if (StringUtils.isBlank(skuId)){
			return null;
		}
		String id= getSkuId2ProductIdKey(skuId);
		return getObject(id);
	}

	@Override
	public void saveSkuId2ProductId(String productId, String skuId) throws Exception {
		// Only productId is checked; skuId goes into the key and the record exactly as passed.
		if (StringUtils.isBlank(productId)){
			return;
		}
		String id= getSkuId2ProductIdKey(skuId);
		JSONObject obj= new JSONObject();
		obj.put("productId", productId);
		obj.put("skuId", skuId);
		// Writing under the same key replaces any earlier record, so the last save for a code
		// wins.
		pigeon.getFlexObjectFactory().saveContent(id, obj.toString());
	}

	public String getRealSkuId2ProductIdKey(String merchantId,String realSkuId) throws Exception {
		// The key is scoped by merchant, so merchantId "m1" and realSkuId "r7" give
		// "m1_r7_RealSkuId2ProductId".
		String id= merchantId+"_"+realSkuId+"_RealSkuId2ProductId";
		return id;
	}

	@Override
	public String getProductIdByRealSkuId(String merchantId,String realSkuId) throws Exception {
		JSONObject jObj = getRealSkuId2ProductIdObject(merchantId,realSkuId);
		if(jObj==null){
			return null;
		}
		return jObj.optString("productId");
	}

	@Override
	public JSONObject getRealSkuId2ProductIdObject(String merchantId,String realSkuId) throws Exception {
		if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(realSkuId)){
			return null;
		}
		String id= getRealSkuId2ProductIdKey(merchantId, realSkuId);
		return getObject(id);
	}

	@Override
	public void saveRealSkuId2ProductId(String merchantId, String productId,String skuId, String realSkuId) throws Exception {
		// skuId is stored next to productId but is not required, so a record may hold an empty or
		// null skuId.
		if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(productId) || StringUtils.isBlank(realSkuId)){
			return;
		}
		String id= getRealSkuId2ProductIdKey(merchantId, realSkuId);
		JSONObject obj= new JSONObject();
		obj.put("productId", productId);
		obj.put("skuId", skuId);
		pigeon.getFlexObjectFactory().saveContent(id, obj.toString());
	}

	@Override
	public void resetRealSkuId2ProductId(String merchantId, String productId, String realSkuId) throws Exception {
		if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(productId) || StringUtils.isBlank(realSkuId)){
			return;
		}
		// The current record is read first, so a code that a later save has moved to another
		// product is left untouched.
		JSONObject jObject = getRealSkuId2ProductIdObject(merchantId, realSkuId);
		if(jObject==null){
			return;
		}
		String curProductId = jObject.optString("productId");
		// Compare-then-clear: if the record holds "p1", a reset with "p2" does nothing and a reset
		// with "p1" writes null content under the key. optString returns "" for a missing field,
		// so this comparison never sees null.
		if(curProductId.equals(productId)){
			String id= getRealSkuId2ProductIdKey(merchantId, realSkuId);
			pigeon.getFlexObjectFactory().saveContent(id, null);
		}
	}

	public String getProductNumberAndSameStyle2ProductIdKey(String merchantId,String brandName,String productNumber,String sameStyleValue) throws Exception {
		// Brand name and same-style value enter the key as 32-character MD5 hex digests, so free
		// text of any length takes a fixed form. merchantId and productNumber stay raw.
		String md5StyleValue= DigestUtils.md5Hex(sameStyleValue);
		String md5BrandNameValue= DigestUtils.md5Hex(brandName);
		String id= merchantId+"_"+md5BrandNameValue+"_"+productNumber+"_"+md5StyleValue+"_ProductNumberAndSameStyle2ProductId";
		return id;
	}

	@Override
	public String getProductIdByProductNumberAndSameStyle(String merchantId,String brandName,String productNumber,String sameStyleValue) throws Exception {
		JSONObject jObj = getProductNumberAndSameStyle2ProductIdObject(merchantId,brandName,productNumber,sameStyleValue);
		if(jObj==null){
			return null;
		}
		return jObj.optString("productId");
	}

	@Override
	public JSONObject getProductNumberAndSameStyle2ProductIdObject(String merchantId,String brandName,String productNumber,String sameStyleValue) throws Exception {
		// All four parts must be non-blank, which also keeps the key builder from hashing a null
		// value.
		if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(brandName) || StringUtils.isBlank(productNumber)|| StringUtils.isBlank(sameStyleValue)){
			return null;
		}
		String id= getProductNumberAndSameStyle2ProductIdKey(merchantId,brandName,productNumber,sameStyleValue);
		return getObject(id);
	}

	@Override
	public void saveProductNumberAndSameStyle2ProductId(String merchantId, String productId,String brandName,String productNumber,String sameStyleValue) throws Exception {
		if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(productId) || StringUtils.isBlank(brandName) || StringUtils.isBlank(productNumber)|| StringUtils.isBlank(sameStyleValue)){
			return;
		}
		String id= getProductNumberAndSameStyle2ProductIdKey(merchantId,brandName,productNumber,sameStyleValue);
		JSONObject obj= new JSONObject();
		obj.put("productId", productId);
		// The record keeps productNumber but neither the brand nor the style value, which exist
		// only as hashes inside the key.
		obj.put("productNumber", productNumber);
		pigeon.getFlexObjectFactory().saveContent(id, obj.toString());
	}

	@Override
	public void resetProductNumberAndSameStyle2ProductId(String merchantId, String productId, String brandName, String productNumber,String sameStyleValue) throws Exception {
		if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(productId) || StringUtils.isBlank(brandName) || StringUtils.isBlank(productNumber)|| StringUtils.isBlank(sameStyleValue)){
			return;
		}
		JSONObject jObject = getProductNumberAndSameStyle2ProductIdObject(merchantId, brandName, productNumber, sameStyleValue);
		if(jObject==null){
			return;
		}
		String curProductId = jObject.optString("productId");
		// Same rule as the other resets: the record is cleared only while it still names this
		// productId.
		if(curProductId.equals(productId)){
			String id= getProductNumberAndSameStyle2ProductIdKey(merchantId, brandName, productNumber, sameStyleValue);
			pigeon.getFlexObjectFactory().saveContent(id, null);
		}
	}

	public String getProductNumber2ProductIdKey(String merchantId,String brandName,String productNumber) throws Exception {
		// This key has the same shape as the same-style key minus the style part. Its different
		// suffix lets a number-only mapping and a number-plus-style mapping for one product number
		// live side by side.
		String md5BrandNameValue= DigestUtils.md5Hex(brandName);
		String id= merchantId+"_"+md5BrandNameValue+"_"+productNumber+"_ProductNumber2ProductId";
		return id;
	}

	@Override
	public String getProductIdByProductNumber(String merchantId,String brandName,String productNumber) throws Exception {
		JSONObject jObj = getProductNumber2ProductIdObject(merchantId,brandName,productNumber);
		if(jObj==null){
			return null;
		}
		return jObj.optString("productId");
	}

	@Override
	public JSONObject getProductNumber2ProductIdObject(String merchantId, String brandName, String productNumber) throws Exception {
		if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(brandName) || StringUtils.isBlank(productNumber)){
			return null;
		}
		String id= getProductNumber2ProductIdKey(merchantId,brandName,productNumber);
		return getObject(id);
	}

	@Override
	public void saveProductNumber2ProductId(String merchantId, String productId,String brandName,String productNumber) throws Exception {
		if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(productId) || StringUtils.isBlank(brandName) || StringUtils.isBlank(productNumber)){
			return;
		}
		String id= getProductNumber2ProductIdKey(merchantId,brandName,productNumber);
		JSONObject obj= new JSONObject();
		obj.put("productId", productId);
		obj.put("productNumber", productNumber);
		pigeon.getFlexObjectFactory().saveContent(id, obj.toString());
	}

	@Override
	public void resetProductNumber2ProductId(String merchantId, String productId, String brandName, String productNumber) throws Exception {
		if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(productId) || StringUtils.isBlank(brandName) || StringUtils.isBlank(productNumber)){
			return;
		}
		JSONObject jObject = getProductNumber2ProductIdObject(merchantId, brandName, productNumber);
		if(jObject==null){
			return;
		}
		String curProductId = jObject.optString("productId");
		if(curProductId.equals(productId)){
			String id= getProductNumber2ProductIdKey(merchantId,brandName,productNumber);
			pigeon.getFlexObjectFactory().saveContent(id, null);
		}
	}

	public String getBarcode2ProductIdKey(String merchantId,String barcode) throws Exception {
		// The barcode enters the key raw, scoped by merchant: "m1" and "690123" give
		// "m1_690123_Barcode2ProductId".
		String id= merchantId+"_"+barcode+"_Barcode2ProductId";
		return id;
	}

	@Override
	public String getProductIdByBarcode(String merchantId,String barcode) throws Exception {
		JSONObject jObj = getBarcode2ProductIdObject(merchantId,barcode);
		if(jObj==null){
			return null;
		}
		return jObj.optString("productId");
	}

	@Override
	public JSONObject getBarcode2ProductIdObject(String merchantId,String barcode) throws Exception {
		if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(barcode)){
			return null;
		}
		String id= getBarcode2ProductIdKey(merchantId, barcode);
		return getObject(id);
	}

	@Override
	public void saveBarcode2ProductId(String merchantId, String productId,String skuId, String barcode) throws Exception {
		// Unlike the SKU saves, a non-blank skuId is required here.
		if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(productId) || StringUtils.isBlank(skuId) || StringUtils.isBlank(barcode)){
			return;
		}
		String id= getBarcode2ProductIdKey(merchantId, barcode);
		JSONObject obj= new JSONObject();
		obj.put("productId", productId);
		obj.put("skuId", skuId);
		// The record holds productId, skuId and barcode, so getBarcode2ProductIdObject can return
		// the SKU as well as the product.
		obj.put("barcode", barcode);
		pigeon.getFlexObjectFactory().saveContent(id, obj.toString());
	}

	@Override
	public void resetBarcode2ProductId(String merchantId, String productId, String barcode) throws Exception {
		if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(productId) || StringUtils.isBlank(barcode)){
			return;
		}
		JSONObject jObject = getBarcode2ProductIdObject(merchantId, barcode);
		if(jObject==null){
			return;
		}
		String curProductId = jObject.optString("productId");
		if(curProductId.equals(productId)){
			String id= getBarcode2ProductIdKey(merchantId, barcode);
			pigeon.getFlexObjectFactory().saveContent(id, null);
		}
	}

	public String getSupplierCodeAndProductName2ProductIdKey(
			String merchantId, String supplierCode, String productName)
			throws Exception {
		// Supplier code and product name are joined with "_" before a single MD5 hash, so "S1" and
		// "Shirt" hash the string "S1_Shirt".
		String md5Value= DigestUtils.md5Hex(supplierCode+"_"+productName);
		String id= merchantId+"_"+md5Value+"_SupplierCodeAndProductName2ProductId";
		return id;
	}

	@Override
	public String getProductIdBySupplierCodeAndProductName(
			String merchantId, String supplierCode, String productName)
			throws Exception {
		JSONObject jObj = getSupplierCodeAndProductName2ProductIdObject(merchantId,supplierCode,productName);
		if(jObj==null){
			return null;
		}
		return jObj.optString("productId");
	}

	public JSONObject getSupplierCodeAndProductName2ProductIdObject(
			String merchantId, String supplierCode, String productName)
			throws Exception {
		// A blank part returns null before any hashing or store access.
		if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(supplierCode) || StringUtils.isBlank(productName)){
			return null;
		}
		String id= getSupplierCodeAndProductName2ProductIdKey(merchantId, supplierCode, productName);
		return getObject(id);
	}

	@Override
	public void saveSupplierCodeAndProductName2ProductId(String merchantId, String productId,
			String supplierCode, String productName) throws Exception {
		if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(productId) || StringUtils.isBlank(supplierCode) || StringUtils.isBlank(productName)){
			return;
		}
		String id= getSupplierCodeAndProductName2ProductIdKey(merchantId, supplierCode, productName);
		JSONObject obj= new JSONObject();
		obj.put("productId", productId);
		obj.put("supplierCode", supplierCode);
		obj.put("productName", productName);
		pigeon.getFlexObjectFactory().saveContent(id, obj.toString());
	}

	@Override
	public void resetSupplierCodeAndProductName2ProductId(String merchantId, String productId,
			String supplierCode, String productName) throws Exception {
		if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(productId) || StringUtils.isBlank(supplierCode) || StringUtils.isBlank(productName)){
			return;
		}
		JSONObject jObject = getSupplierCodeAndProductName2ProductIdObject(merchantId, supplierCode, productName);
		if(jObject==null){
			return;
		}
		String curProductId = jObject.optString("productId");
		// The record is cleared only when the stored productId equals the one passed; any other
		// value leaves it in place.
		if(curProductId.equals(productId)){
			String id= getSupplierCodeAndProductName2ProductIdKey(merchantId, supplierCode, productName);
			pigeon.getFlexObjectFactory().saveContent(id, null);
		}
	}

	/**
	 * Shared reader: blank or missing content gives null. Any other content is parsed, and content
	 * that is not a JSON object makes the JSONObject constructor throw, which passes up to the
	 * caller.
	 */
	private JSONObject getObject(String id) throws Exception {
		String s = pigeon.getFlexObjectFactory().getContent(id);
		if (StringUtils.isBlank(s)){
			return null;
		}
		return new JSONObject(s);
	}
}
