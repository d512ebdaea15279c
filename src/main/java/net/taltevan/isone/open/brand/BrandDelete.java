/*
 * Open-API service that deletes a brand by id. exec checks that appMerchantId is head_merchant and
 * passes brandId and operatorId to deleteBrand. deleteBrand loads the brand first and stops with
 * code 100 if it is missing. Otherwise it deletes the brand and reports code 0.
 */
package net.taltevan.isone.open.brand;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.product.ProductCommon;
import net.taltevan.isone.open.tools.MessageHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * @Title: BrandDelete
 * @Description: 品牌删除
 * @see net.taltevan.isone.open.brand.BrandDelete
 */
public class BrandDelete extends ProductCommon implements IOpenService {
	/**
	 * A missing brandId arrives as "" from optString and is passed on unchanged.
	 */
	@Override
	public JSONObject exec(JSONObject jParamInfo) throws Exception {
		String appMerchantId = jParamInfo.optString("appMerchantId");
		if (!appMerchantId.equals("head_merchant")) {
			return MessageHelper.getMessage("100", "当前应用无此API接口权限");
		}
		String brandId = jParamInfo.optString("brandId");
		String operatorId = jParamInfo.optString("operatorId");

		return deleteBrand(brandId, operatorId);
	}

	/**
	 * * 删除商品品牌
	 *
	 * @param brandId    : 品牌id
	 * @param operatorId : 操作人
	 *
	 * @return
	 * @throws Exception
	 */
	public static JSONObject deleteBrand(String brandId, String operatorId) throws Exception {
		JSONObject jMessage = null;

		// A blank operator is recorded as u_sys.
		if (StringUtils.isBlank(operatorId)) {
			operatorId = "u_sys";
		}

		// Code 100 is also the permission-denied code in exec, so callers must read the message to
		// tell the two cases apart.
		JSONObject jBrand = IsoneModulesEngine.brandService.getBrand(brandId);
		if (jBrand == null) {
			jMessage = MessageHelper.getMessage("100",
					"ID为【" + brandId + "】的品牌不存在");
			return jMessage;
		}

		// The second and third arguments are fixed values, whatever the caller sent.
		IsoneModulesEngine.brandService.deleteBrand(brandId, "c_brand_00002","head_merchant", operatorId);

		jMessage = MessageHelper.getMessage("0", "删除成功");

		return jMessage;
	}

}
