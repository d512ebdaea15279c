/*
 * Maps a product name within a merchant, column and brand to a standard product id, using the
 * flex-store pattern of the code-to-product service. The key is built, the JSON is read through
 * getObject, a save overwrites it, and a reset clears it only while the stored id matches.
 * setPigeon must run before any read, save or reset.
 */
package net.taltevan.isone.modules.product.impl;

import net.taltevan.isone.modules.product.ICode2StandardProductService;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalCode2StandardProductService implements ICode2StandardProductService {
	IPigeonEngine pigeon;

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon= pigeon;
	}

	public String getName2StandardProductIdKey(String merchantId, String columnId, String brandId, String productName) throws Exception {
		// Only the product name is MD5-hashed; merchantId, columnId and brandId stay raw. So "m1",
		// "c2", "b3" give "m1_c2_b3_" plus 32 hex characters plus the suffix.
		String md5ProductNameValue= DigestUtils.md5Hex(productName);
		String id= merchantId+"_"+columnId+"_"+brandId+"_"+md5ProductNameValue+"_ProductNumber2ProductId";
		return id;
	}

	@Override
	public String getStandardProductIdByName(String merchantId, String columnId, String brandId, String productName) throws Exception {
		// When the record has no "standardProductId" field, optString returns an empty string
		// rather than null.
		JSONObject jObj = getName2StandardProductIdObject(merchantId,columnId,brandId,productName);
		if(jObj==null){
			return null;
		}
		return jObj.optString("standardProductId");
	}

	public JSONObject getName2StandardProductIdObject(String merchantId, String columnId, String brandId, String productName) throws Exception {
		if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(columnId) || StringUtils.isBlank(brandId) || StringUtils.isBlank(productName)){
			return null;
		}
		String id= getName2StandardProductIdKey(merchantId,columnId,brandId,productName);
		return getObject(id);
	}

	@Override
	public void saveName2StandardProductId(String merchantId, String standardProductId, String columnId, String brandId, String productName) throws Exception {
		// The guard covers merchant, column, brand and name, the parts needed to build the key.
		if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(columnId) || StringUtils.isBlank(brandId) || StringUtils.isBlank(productName)){
			return;
		}
		String id= getName2StandardProductIdKey(merchantId,columnId,brandId,productName);
		JSONObject obj= new JSONObject();
		obj.put("standardProductId", standardProductId);
		obj.put("productName", productName);
		pigeon.getFlexObjectFactory().saveContent(id, obj.toString());
	}

	@Override
	public void resetName2StandardProductId(String merchantId, String standardProductId, String columnId, String brandId, String productName) throws Exception {
		if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(standardProductId) || StringUtils.isBlank(columnId) || StringUtils.isBlank(brandId) ){
			return;
		}
		JSONObject jObject = getName2StandardProductIdObject(merchantId, columnId,brandId, productName);
		if(jObject==null){
			return;
		}
		// Compare-then-clear: null content is written only when the stored standardProductId
		// equals the one passed; optString gives "" for a missing field, so the comparison never
		// sees null.
		String curProductId = jObject.optString("standardProductId");
		if(curProductId.equals(standardProductId)){
			String id= getName2StandardProductIdKey(merchantId, columnId, brandId, productName);
			pigeon.getFlexObjectFactory().saveContent(id, null);
		}
	}

	/**
	 * Blank content means no record; other content is parsed as JSON and throws if it is
	 * malformed.
	 */
	private JSONObject getObject(String id) throws Exception {
		String s = pigeon.getFlexObjectFactory().getContent(id);
		if (StringUtils.isBlank(s)){
			return null;
		}
		return new JSONObject(s);
	}
}
