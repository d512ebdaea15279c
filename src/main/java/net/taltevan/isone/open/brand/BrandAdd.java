/*
 * Open-API service that adds a brand. Callers whose appMerchantId is not head_merchant get code
 * 100. Otherwise addBrand uses operatorId, or u_sys when it is blank, and returns whatever
 * BrandAddUtil.addBrand returns.
 */
package net.taltevan.isone.open.brand;

import net.taltevan.isone.modules.brand.tools.BrandAddUtil;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.product.ProductCommon;
import net.taltevan.isone.open.tools.MessageHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class BrandAdd extends ProductCommon implements IOpenService {

	@Override
	public JSONObject exec(JSONObject jParamInfo) throws Exception {
		String appMerchantId = jParamInfo.optString("appMerchantId");
		if (!appMerchantId.equals("head_merchant")) {
			return MessageHelper.getMessage("100", "当前应用无此API接口权限");
		}

		return addBrand(jParamInfo);
	}

	public static JSONObject addBrand(JSONObject jBrandInfo) throws Exception {
		String userId = jBrandInfo.optString("operatorId");
		if (StringUtils.isBlank(userId)) {
			userId = "u_sys";
		}

		// An empty configuration object is always passed; nothing from the request goes into it.
		JSONObject jConfig = new JSONObject();

		return BrandAddUtil.addBrand(jBrandInfo, userId, jConfig);
	}

}
