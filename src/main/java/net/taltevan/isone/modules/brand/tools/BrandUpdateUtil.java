/*
 * Edits existing brands and returns JSON results shaped like BrandAddUtil's, with a brandTitle on
 * success. updateBrand fetches the stored brand and takes only a changed, non-blank name from the
 * input. It rejects that name with code "13" if the name lookup table already maps it, and
 * otherwise writes the brand back. bindBrand attaches a merchant's brand code to a brand. It
 * requires a non-blank code, rejects a code the merchant has already bound, and checks that the
 * target exists. It then records the code in the brand's merchantCodes, saves the brand, and
 * finally saves the code-to-id mapping.
 */
package net.taltevan.isone.modules.brand.tools;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneProductEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class BrandUpdateUtil {

	/**
	 * 根据品牌信息，修改一个品牌
	 * 
	 * @param brandId
	 * @param jBrandInfo
	 * @param userId
	 * @param jConfig
	 *            修改的配置，对象的具体key待定
	 * @return { "code":"", "msg":"", "brandTitle":""},code=0表示修改成功；code!=0表示失败
	 * @throws Exception
	 */
	public static JSONObject updateBrand(String brandId, JSONObject jBrandInfo,
			String userId, JSONObject jConfig) throws Exception {
		JSONObject jResult = new JSONObject();

		// 品牌信息对象为空
		if (jBrandInfo == null) {
			jResult.put("code", "10");
			jResult.put("msg", "品牌信息对象为空");
			return jResult;
		}

		// 品牌不存在
		JSONObject jBrand = IsoneModulesEngine.brandService.getBrand(brandId);
		if (jBrand == null) {
			jResult.put("code", "13");
			jResult.put("msg", "ID为【" + brandId + "】品牌不存在");
			return jResult;
		}

		String oldBrandName = jBrand.optString("name");
		String newBrandName = jBrandInfo.optString("name");
		// With old name "Foo", a new name of "" or "Foo" keeps the name. With "Bar" already mapped
		// to b2, the result is code 13 naming b2.
		if (!oldBrandName.equals(newBrandName)) {
			if(StringUtils.isNotBlank(newBrandName)){
				// 品牌名称已经被占用
				String tempBrandId = IsoneProductEngine.normalCde2BrandService
						.getBrandIdByBrandName(newBrandName);
				if (StringUtils.isNotBlank(tempBrandId)) {
					jResult.put("code", "13");
					jResult.put("msg", "品牌名称为【" + newBrandName + "】的品牌已经存在，对应的ID为【"
							+ tempBrandId + "】");
					return jResult;
				} else {
					jBrand.put("name", newBrandName);
				}
			}
		}

		// Runs even when nothing changed; other fields in jBrandInfo are never copied onto the
		// stored brand.
		IsoneModulesEngine.brandService.updateBrand(brandId, userId, jBrand);

		String brandTitle = getBrandTitle(jBrand);
		jResult.put("code", "0");
		jResult.put("msg", "修改成功");
		jResult.put("brandTitle", brandTitle);

		return jResult;
	}
	
	/**
	 * 根据商家ID、品牌编码，绑定一个品牌
	 * 
	 * @param brandId
	 * @param jBrandInfo
	 * @param userId
	 * @param jConfig
	 *            修改的配置，对象的具体key待定
	 * @return { "code":"", "msg":"", "brandTitle":""},code=0表示绑定成功；code!=0表示失败
	 * @throws Exception
	 */
	public static JSONObject bindBrand(String brandId, JSONObject jBrandInfo,
			String userId, JSONObject jConfig) throws Exception {
		
		JSONObject jResult = new JSONObject();
		
		// 品牌信息对象为空
		if (jBrandInfo == null) {
			jResult.put("code", "10");
			jResult.put("msg", "品牌信息对象为空");
			return jResult;
		}
		
		// A missing merchantId reads as "". The code lookup then returns null, and the later save
		// writes no mapping.
		String merchantId = BrandAddOrUpdateHelper.getMerchantId(jBrandInfo);
		// A non-blank code that fails the letters-or-digits pattern throws here.
		String merchantBrandCode = BrandAddOrUpdateHelper.getBrandCode(jBrandInfo);
						
		// 品牌编码为空
		if (StringUtils.isBlank(merchantBrandCode)) {
			jResult.put("code", "11");
			jResult.put("msg", "待绑定的品牌编码为空");
			return jResult;
		}
		
		// 品牌编码重复
		String checkBrandId = IsoneProductEngine.normalCde2BrandService
				.getBrandIdByBrandCode(merchantId, merchantBrandCode);
		// The duplicate check runs before the target-existence check, so an already-bound code
		// yields "12" even when brandId does not exist.
		if (StringUtils.isNotBlank(checkBrandId)) {
			
			JSONObject jCheckBrand = IsoneModulesEngine.brandService.getBrand(checkBrandId);
			String brandTitle = getBrandTitle(jCheckBrand);
			
			jResult.put("code", "12");
			jResult.put("msg", "品牌编码已绑定，已绑定的品牌信息为【" + brandTitle + "】");
			return jResult;
		}
			
		// 品牌不存在
		JSONObject jBrand = IsoneModulesEngine.brandService.getBrand(brandId);
		if (jBrand == null) {
			jResult.put("code", "13");
			jResult.put("msg", "目标品牌不存在");
			return jResult;
		}
				
		// The brand record is saved before the mapping, so an exception from updateBrand leaves no
		// code-to-id entry.
		BrandAddOrUpdateHelper.setMerchantCode(jBrand, merchantId, merchantBrandCode);					
		IsoneModulesEngine.brandService.updateBrand(brandId, userId, jBrand);		
		IsoneProductEngine.normalCde2BrandService.saveBrandCode2BrandId(merchantId, brandId, merchantBrandCode);
						
		String brandTitle = getBrandTitle(jBrand);
		jResult.put("code", "0");
		jResult.put("msg", "绑定成功");
		jResult.put("brandTitle", brandTitle);

		return jResult;
	}
	
	/**
	 * Same title format as BrandAddUtil's helper, but it takes the fetched object and returns ""
	 * for null.
	 */
	private static String getBrandTitle(JSONObject jBrand) throws Exception {
		String title = "";
		if (jBrand != null) {
			title += "[id=" + jBrand.optString("id") + "]";
			title += "[name=" + jBrand.optString("name") + "]";
			if (StringUtils.isNotBlank(jBrand.optString("code"))) {
				title += "[code=" + jBrand.optString("code") + "]";
			}
		}
		return title;
	}
}
