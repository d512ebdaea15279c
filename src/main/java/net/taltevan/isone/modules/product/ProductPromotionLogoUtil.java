/*
 * Manages a product's promotion logos, a JSON array of {"key","value"} objects kept under
 * "promotionLogo" in the product's noversion data. The editing methods load the product through
 * productService, build the new array (add one, remove one, replace by key, remove several) and
 * write it back with noversionUpdatePromotionLogo. Key matching in these edits ignores case. The
 * public editing methods catch any exception, print it and return false. The class also stores
 * temporary parameter objects in the pigeon flex store, queues product and parameter pairs on a
 * sort list, and joins a product's logos with the head-merchant and merchant logo definitions for
 * display.
 */
package net.taltevan.isone.modules.product;

import java.util.List;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProductPromotionLogoUtil {

	public static String getPromotionLogoTempParamId() throws Exception{
		// Ids come from the pigeon id generator's "PromotionLogoTempParam" sequence and carry that
		// prefix.
		return "PromotionLogoTempParam_" + StaticPigeonEngine.pigeon.getIdGenerator().getId("PromotionLogoTempParam");
	}
	
	public static String addPromotionLogoTempParam(JSONObject jParam) throws Exception{
		// A param that already has an "id" overwrites the stored content under that id; otherwise
		// a new id is generated, but it is only returned and not written into jParam.
		String id = jParam.optString("id");
		if(StringUtils.isBlank(id)){
			id = getPromotionLogoTempParamId();
		}
		StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(id, jParam.toString());
		return id;
	}
	
	public static JSONObject getPromotionLogoTempParam(String id) throws Exception{
		String s = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(id);
		if (StringUtils.isNotBlank(s)) {
			return new JSONObject(s);
		} else
			return null;
	}
	
	public static void add2PromotionLogoProcessList(String productId,String tempParamId) throws Exception{
		SortListObject newObj = new SortListObject();
		// The queued entry uses the temp param id as its key and the product id as its object id.
		newObj.setKey(tempParamId);
		newObj.setObjid(productId);
		getPromotionLogoProcessList().add(newObj);
		
	}
	
	public static ISortList getPromotionLogoProcessList() throws Exception {
		String listName = "promotionLogoProcessList";
		return StaticPigeonEngine.pigeon.getListFactory().getList(listName, true);
	}
	
	/**
	 * Returns true whenever the product exists and the update step finishes, even if no logo had
	 * the key; false when the product is missing or anything throws.
	 */
	public static boolean deleteOnePromotionLogo(String productId,String promotionalKey) {
		try {
			JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
			if(jProduct==null){
				return false;
			}
			deleteOnePromotionLogo(jProduct, promotionalKey);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private static boolean deleteOnePromotionLogo(JSONObject jProduct,String promotionalKey) throws Exception{
		
		JSONArray jPromotionLogo = getPromotionLogo(jProduct);
		
		boolean isDelete = false;
		for (int j = 0; j < jPromotionLogo.length(); j++) {
			JSONObject logo = jPromotionLogo.getJSONObject(j);
			String logoKey = logo.optString("key");
			// Only the first matching logo is removed, and the service is called only when
			// something was removed.
			if (logoKey.equalsIgnoreCase(promotionalKey)) {
				jPromotionLogo.remove(j);
				isDelete = true;
				break;
			}
		}
		if(isDelete){
			String productId = jProduct.optString("id");
			IsoneModulesEngine.productService.noversionUpdatePromotionLogo(productId, jPromotionLogo);
		}
		return true;
	}
	/**
	 * 
	 * @param productId
	 * @param jLogo {"key": "","value": "" }
	 * @return
	 */
	public static boolean addOnePromotionLogo(String productId,JSONObject jLogo) {
		try {
			JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
			if(jProduct==null){
				return false;
			}
			addOnePromotionLogo(jProduct, jLogo);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private static boolean addOnePromotionLogo(JSONObject jProduct,JSONObject jLogo) throws Exception{
		JSONArray jPromotionLogo = getPromotionLogo(jProduct);
		// index starts at the current length, so put(index, ...) appends at the end.
		int index = jPromotionLogo.length();
		String promotionalKey = jLogo.optString("key");
		boolean isAdd = true;
		for (int j = 0; j < jPromotionLogo.length(); j++) {
			JSONObject tempJson = jPromotionLogo.getJSONObject(j);
			String key = tempJson.optString("key");
			// Adding is skipped when any existing logo has the same key ignoring case, so an
			// existing logo is kept as it is; addPromotionLogo is the method that replaces.
			if (promotionalKey.equalsIgnoreCase(key)) {
				isAdd = false;
				break;
			}
		}
		if(isAdd){
			jPromotionLogo.put(index++, jLogo);
			String productId = jProduct.optString("id");
			IsoneModulesEngine.productService.noversionUpdatePromotionLogo(productId, jPromotionLogo);
		}
		return true;
	}
	
	/**
	 * add promotion logos to the product, replacing existing logos with the same key
	 * @return
	 */
	public static boolean addPromotionLogo(String productId,JSONArray logos) {
		try {
			JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
			JSONArray jPromotionLogo = getPromotionLogo(jProduct);
			JSONArray jResultLogo = new JSONArray();
			int index = jResultLogo.length();
			
			// Keeps each existing logo whose key matches none of the new ones, in order, then
			// appends every new logo. Example: existing [A, B] with new [b, C] gives [A, b, C].
			for (int i = 0; i < jPromotionLogo.length(); i++) {
				JSONObject logo = jPromotionLogo.getJSONObject(i);
				String logoKey = logo.optString("key");
				boolean isAdd = true;
				for (int j = 0; j < logos.length(); j++) {
					JSONObject tempJson = logos.getJSONObject(j);
					String key = tempJson.optString("key");
					if (logoKey.equalsIgnoreCase(key)) {
						isAdd = false;
						break;
					}
				}
				if(isAdd){
					jResultLogo.put(index++, logo);
				}
			}
			
			for (int j = 0; j < logos.length(); j++) {
				JSONObject tempJson = logos.getJSONObject(j);
				jResultLogo.put(index++, tempJson);
			}
			IsoneModulesEngine.productService.noversionUpdatePromotionLogo(productId,jResultLogo);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * delete promotion logo by productId
	 * @return
	 */
	public static boolean deletePromotionLogo(String productId,String[] logos) {
		try {
			JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
			JSONArray pLogos = getPromotionLogo(jProduct);
			JSONArray jPromotionLogo = new JSONArray();
			int index = 0;
			// Drops each logo whose key equals any given key ignoring case and keeps the rest in
			// order; example: [A, B, C] with {"b"} gives [A, C]. The result is written even when
			// nothing matched.
			for (int j = 0; j < pLogos.length(); j++) {
				JSONObject logo = pLogos.getJSONObject(j);
				boolean isAdd = true;
				String logoKey = logo.optString("key");
				for (int i = 0; i < logos.length; i++) {
					String key = logos[i];
					if (logoKey.equalsIgnoreCase(key)) {
						isAdd = false;
						break;
					}
				}
				if(isAdd){
					jPromotionLogo.put(index++, logo);
				}
			}
			IsoneModulesEngine.productService.noversionUpdatePromotionLogo(productId,jPromotionLogo);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * get the logo key left join the promotion logo in the jProduct
	 * @param jProduct
	 * @return
	 */
	public static JSONArray getPromotionLogoAllData(JSONObject jProduct){
		
		JSONArray jsonArray = new JSONArray();
		
		try {
			String merchantId = jProduct.optString("merchantId");
			
			//--------------- get all the logos in the system i.e c_promotionLogo
			
			JSONObject m_jSysArgument = IsoneModulesEngine.sysArgumentService.getSysArgument(
					merchantId, "c_promotionLogo", true);
			// Definitions come from the head merchant's "col_promotionLogo_key" argument and the
			// product merchant's "c_promotionLogo" argument.
			JSONObject jSysArgument = IsoneModulesEngine.sysArgumentService.getSysArgument(
					"head_merchant", "col_promotionLogo_key", true);

			List<JSONObject> m_values = SysArgumentUtil.getSysArgumentValues(m_jSysArgument);
			List<JSONObject> values = SysArgumentUtil.getSysArgumentValues(jSysArgument);
			// The head-merchant definitions come first, so for a key defined in both, the
			// head-merchant entry is the one matched, because the inner loop stops at the first
			// hit.
			values.addAll(m_values);
			
			String defaultPicPath = "/upload/nopic_100.gif";
			
			//------- get the all data of the logos which is in the jProduct
			JSONArray pLogoList = getPromotionLogo(jProduct);
			for(int i=0;i<pLogoList.length();i++){
				JSONObject pLogo = pLogoList.getJSONObject(i);
				String plogoKey = pLogo.optString("key");
				boolean isExist = false;
				for(int j=0;j<values.size();j++){
					JSONObject logo = values.get(j);
					String logoKey = logo.optString("key");
					// Unlike the editing methods, this match is exact and case-sensitive. A
					// product logo with no matching definition is left out of the result.
					if(plogoKey.equals(logoKey)){
						// isSystem is read from the product logo's own field named after its key,
						// giving false when that field is absent. The product's logo objects are
						// modified in place with the definition's name, value, full path and
						// description.
						boolean isSystem = pLogo.optBoolean(logoKey);
						pLogo.put("isSystem", isSystem);
						pLogo.put("name", logo.optString("name"));
						String fullpath = IsoneBaseEngine.fileService.getFullPath(logo.optString("value"), defaultPicPath);
						pLogo.put("value", logo.optString("value"));
						pLogo.put("fullpath", fullpath);
						pLogo.put("description", logo.optString("description"));
						isExist = true;
						break;
					}
				}
				
				if(isExist){
					jsonArray.put(pLogo);
				}
				
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// If an exception occurs part way, the logos collected up to that point are returned.
		return jsonArray;
	}

	public static JSONArray getPromotionLogo(JSONObject jProduct) throws Exception {
		JSONObject jNoversion = ProductUtil.getNoversion(jProduct);
		// A missing array gives a new empty array; in this class, changes to the array are saved
		// through noversionUpdatePromotionLogo.
		JSONArray jLogo = jNoversion.optJSONArray("promotionLogo");
		if (jLogo == null) {
			jLogo = new JSONArray();
		}
		return jLogo;
	}
	
	public static JSONArray getPromotionLogoByProductId(String productId) {
		try {
			JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
			return getPromotionLogo(jProduct);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any failure, including a lookup error, yields an empty array instead of an exception.
		return new JSONArray();
	}
}
