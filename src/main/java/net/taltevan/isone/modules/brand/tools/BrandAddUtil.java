/*
 * Creates a brand after checks, returning a JSON result whose string code is "0" on success or an
 * error number with a message. The checks run in order: a null input gives "10", a blank name
 * gives "11", and a name already in the name-to-id table gives "12" with the existing brand's
 * title. Otherwise a new brand object is built and passed to brandService.addBrand.
 */
package net.taltevan.isone.modules.brand.tools;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneProductEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class BrandAddUtil {

	/**
	 * 根据品牌信息，添加一个新品牌
	 * 
	 * @param jBrandInfo
	 * @param userId
	 * @param jConfig
	 *            添加配置，对象的key待定
	 * @return { "code":"", "msg":"", "brandId":""},code=0表示添加成功；code!=0表示失败
	 * @throws Exception
	 */
	public static JSONObject addBrand(JSONObject jBrandInfo,
			String userId, JSONObject jConfig) throws Exception {
		JSONObject jResult = new JSONObject();
		
		// 品牌信息对象为空
		if (jBrandInfo == null) {
			jResult.put("code", "10");
			jResult.put("msg", "品牌信息对象为空");
			return jResult;
		}
		
		// The code is read before the name check, so an invalid non-blank code throws here instead
		// of yielding a result code.
		String brandCode = BrandAddOrUpdateHelper.getBrandCode(jBrandInfo);
		String brandName = BrandAddOrUpdateHelper.getBrandName(jBrandInfo);
		
		// 品牌名称为空
		if (StringUtils.isBlank(brandName)) {
			jResult.put("code", "11");
			jResult.put("msg", "品牌名称为空");
			return jResult;
		}
		
		// 品牌名称重复
		String brandId = IsoneProductEngine.normalCde2BrandService
				.getBrandIdByBrandName(brandName);
		// Uniqueness is checked only through the name lookup table, so only an exact string match
		// counts as a duplicate.
		if (StringUtils.isNotBlank(brandId)) {
			
			String brandTitle = getBrandTitle(brandId);
			
			jResult.put("code", "12");
			jResult.put("msg", "品牌已经存在，已存在的品牌信息为【" + brandTitle + "】");
			return jResult;
		}
						
		String homeUrl = jBrandInfo.optString("homeUrl");
		String desc = jBrandInfo.optString("desc");
											
		// Only name, code, homeUrl and desc are copied from the input; missing homeUrl or desc
		// become "".
		JSONObject jBrand = new JSONObject();
		jBrand.put("name", brandName);
		jBrand.put("code", brandCode);
		jBrand.put("homeUrl", homeUrl);
		jBrand.put("desc", desc);
		brandId = IsoneModulesEngine.brandService.addBrand(
				"c_brand_00002",
				"head_merchant", userId, jBrand);
		
		jResult.put("code", "0");
		jResult.put("msg", "添加成功");
		jResult.put("brandId", brandId);
		return jResult;
	}

	
	/**
	 * Builds e.g. "[id=b1][name=Foo][code=AB12]", omits the code part when blank, and returns ""
	 * when the brand is not found.
	 */
	private static String getBrandTitle(String brandId) throws Exception {
		String title = "";
		JSONObject jBrand = IsoneModulesEngine.brandService.getBrand(brandId);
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
