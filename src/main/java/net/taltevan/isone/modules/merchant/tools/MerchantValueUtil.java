/*
 * Reads merchant attributes from a merchant JSON record and turns absent data into fixed defaults,
 * so callers get a string, number or object rather than handling missing keys themselves. Profile
 * fields such as names, contact data, logo file id and create time sit at the top level of the
 * record. Review, enable, publish, range and fee settings sit inside a nested "noversion" object,
 * reached through getNoversion. Most getters test the record for null, return a per-field default,
 * and otherwise rely on optString returning an empty string for absent keys. A few getters build
 * on others: the show name falls back from alias to Chinese name, the logo URL and formatted time
 * derive from the id and timestamp getters, and the state name maps the certify code.
 */
package net.taltevan.isone.modules.merchant.tools;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class MerchantValueUtil {
	public static String getMerchantId(JSONObject jMerchant) throws Exception {
		// A null record and a record without objId both yield an empty string, so callers cannot
		// tell the two apart from the result.
		if (jMerchant == null) {
			return "";
		}
		return jMerchant.optString("objId");
	}

	public static String getMerchantName_cn(JSONObject jMerchant) throws Exception {
		if (jMerchant == null) {
			return "";
		}
		return jMerchant.optString("name_cn");
	}

	/**
	 * 商家简称
	 *
	 * @param jMerchant
	 * @return
	 * @throws Exception
	 */
	public static String getMerchantAliasName(JSONObject jMerchant) throws Exception {
		if (jMerchant == null) {
			return "";
		}
		return jMerchant.optString("aliasName");
	}

	public static String getMerchantShowName(JSONObject jMerchant) throws Exception {
		if (jMerchant == null) {
			return "";
		}
		// isBlank treats an alias of only spaces the same as a missing one, so aliasName "  " with
		// name_cn set returns name_cn.
		String aliasName = getMerchantAliasName(jMerchant);
		return StringUtils.isBlank(aliasName) ? getMerchantName_cn(jMerchant) : aliasName;
	}

	public static String getMerchantName_en(JSONObject jMerchant) throws Exception {
		if (jMerchant == null) {
			return "";
		}
		return jMerchant.optString("name_en");
	}

	public static String getMerchantCode(JSONObject jMerchant) throws Exception {
		if (jMerchant == null) {
			return "";
		}
		return jMerchant.optString("merchantCode");
	}

	public static String getLogoFileId(JSONObject jMerchant) throws Exception {
		if (jMerchant == null) {
			return "";
		}
		return jMerchant.optString("logoPigeonFileId");
	}

	public static String getLogoUrl(JSONObject jMerchant) throws Exception {
		// No null check is needed here because getLogoFileId already returns an empty string for a
		// null record. The file service is only asked for a path when a non-blank id exists.
		String fileId = getLogoFileId(jMerchant);
		if (StringUtils.isNotBlank(fileId)) {
			return IsoneBaseEngine.fileService.getFullPath(fileId);
		} else {
			return "";
		}
	}

	public static String getAddress(JSONObject jMerchant) throws Exception {
		if (jMerchant == null) {
			return "";
		}
		return jMerchant.optString("address");
	}

	public static String getContact(JSONObject jMerchant) throws Exception {
		if (jMerchant == null) {
			return "";
		}
		return jMerchant.optString("contact");
	}

	public static String getPhone(JSONObject jMerchant) throws Exception {
		if (jMerchant == null) {
			return "";
		}
		return jMerchant.optString("tel");
	}

	public static String getMobile(JSONObject jMerchant) throws Exception {
		if (jMerchant == null) {
			return "";
		}
		return jMerchant.optString("mobile");
	}

	public static String getOpenTime(JSONObject jMerchant) throws Exception {
		if (jMerchant == null) {
			return "";
		}
		return jMerchant.optString("openTime");
	}

	public static String getPostalCode(JSONObject jMerchant) throws Exception {
		if (jMerchant == null) {
			return "";
		}
		return jMerchant.optString("postalCode");
	}

	public static String getTrafficInfo(JSONObject jMerchant) throws Exception {
		if (jMerchant == null) {
			return "";
		}
		return jMerchant.optString("trafficInfo");
	}

	public static String getEmail(JSONObject jMerchant) throws Exception {
		if (jMerchant == null) {
			return "";
		}
		return jMerchant.optString("email");
	}

	public static String getContent(JSONObject jMerchant) throws Exception {
		if (jMerchant == null) {
			return "";
		}
		return jMerchant.optString("content");
	}

	public static String getColumnId(JSONObject jMerchant) throws Exception {
		if (jMerchant == null) {
			return "";
		}
		return jMerchant.optString("columnId");
	}


	public static JSONObject getDynaAttrs(JSONObject jProduct) throws Exception {
		// Unlike the string getters, a null record gives a new empty object. A record lacking
		// DynaAttrs gives optJSONObject's result for an absent key, which is null, so the result
		// can still be null.
		if (null == jProduct) {
			return new JSONObject();
		}
		return jProduct.optJSONObject("DynaAttrs");
	}

	public static JSONObject getNoversion(JSONObject jMerchant) {
		// The result is never null: an absent or non-object noversion entry is replaced with a
		// fresh empty object that is not put back into the record. The record itself must be
		// non-null, which each caller in this class checks first.
		JSONObject noversionObj = jMerchant.optJSONObject("noversion");
		if (noversionObj == null) {
			noversionObj = new JSONObject();
		}
		return noversionObj;
	}

	public static boolean isDeleted(JSONObject jMerchant) throws Exception {
		// A null record counts as deleted. A record with no isDeleted flag counts as not deleted,
		// because optBoolean defaults to false.
		if (jMerchant != null) {
			JSONObject noversionObj = getNoversion(jMerchant);
			if (noversionObj != null) {
				return noversionObj.optBoolean("isDeleted");
			}
		}
		return true;
	}

	/**
	 * 0、待提交
	 * 1、待审核
	 * 2、审核不通过
	 * 3、审核通过
	 *
	 * @param jMerchant
	 * @return
	 * @throws Exception
	 */
	public static String getCertifyState(JSONObject jMerchant) throws Exception {
		// Both a null record and a blank or absent certifyState collapse to "0", the first state
		// listed above.
		if (jMerchant == null) {
			return "0";
		}
		JSONObject noversionObj = getNoversion(jMerchant);
		if (noversionObj == null) {
			return "0";
		}

		String certifyState = noversionObj.optString("certifyState");
		if (StringUtils.isBlank(certifyState)) {
			return "0";
		}
		return certifyState;
	}

	/**
	 * 取认证状态名称
	 *
	 * @param jMerchant
	 * @return
	 * @throws Exception
	 */
	public static String getCertifyStateName(JSONObject jMerchant) throws Exception {
		// getCertifyState never returns null, so equals can be called on its result without a
		// check. Any code outside 0 to 3, for example "4", falls to the last branch.
		String certifyState = getCertifyState(jMerchant);
		if (certifyState.equals("0")) {
			return "待提交";
		} else if (certifyState.equals("1")) {
			return "待审核";
		} else if (certifyState.equals("2")) {
			return "审核不通过";
		} else if (certifyState.equals("3")) {
			return "审核通过";
		} else {
			return "未知";
		}
	}

	/**
	 * 取认证原因
	 *
	 * @param jMerchant
	 * @return
	 * @throws Exception
	 */
	public static String getCertifyReason(JSONObject jMerchant) throws Exception {
		// Returns the stored reason text as is, or an empty string when the record or key is
		// absent. It does not look at the certify state.
		if (jMerchant != null) {
			JSONObject noversionObj = getNoversion(jMerchant);
			if (noversionObj != null) {
				return noversionObj.optString("certifyReason");
			}
		}
		return "";
	}

	public static String getEnableState(JSONObject jMerchant) throws Exception {
		if (jMerchant == null) {
			// Enable state defaults to "N" for a null record or a blank value; any other stored
			// value passes through unchanged.
			return "N";
		}
		JSONObject noversionObj = getNoversion(jMerchant);
		if (noversionObj == null) {
			return "N";
		}

		String enableState = noversionObj.optString("enableState");
		if (StringUtils.isBlank(enableState)) {
			return "N";
		}
		return enableState;
	}

	public static String getPublishState(JSONObject jMerchant) throws Exception {
		if (jMerchant == null) {
			// Defaults differ by case. A null record gives "0", but a record whose noversion
			// object lacks publishState or holds a blank value gives "1".
			return "0";
		}
		JSONObject noversionObj = getNoversion(jMerchant);
		if (noversionObj == null) {
			return "1";
		}

		String publishState = noversionObj.optString("publishState");
		if (StringUtils.isBlank(publishState)) {
			return "1";
		}
		return publishState;
	}

	public static String getRootAdmin(JSONObject jMerchant) throws Exception {
		// This getter and the two range getters below return the raw stored id, or an empty string
		// when the key is absent. No default is substituted.
		if (jMerchant == null) {
			return "";
		}
		JSONObject noversionObj = getNoversion(jMerchant);
		return noversionObj.optString("rootAdmin");
	}

	public static String getMerchantWorkspaceRange(JSONObject jMerchant) throws Exception {
		if (jMerchant == null) {
			return "";
		}
		JSONObject noversionObj = getNoversion(jMerchant);
		return noversionObj.optString("workspaceRangeSetId");
	}

	public static String getMerchantBusinessRange(JSONObject jMerchant) throws Exception {
		if (jMerchant == null) {
			return "";
		}
		JSONObject noversionObj = getNoversion(jMerchant);
		return noversionObj.optString("businessRangeSetId");
	}

	public static String getMerchantInfoBusinessRange(JSONObject jMerchant) throws Exception {
		if (jMerchant == null) {
			return "";
		}
		JSONObject noversionObj = getNoversion(jMerchant);
		return noversionObj.optString("infoBusinessRangeSetId");
	}


	public static String getMerchantMainColumnId(JSONObject jMerchant) throws Exception {
		if (jMerchant == null) {
			// A null record gives null here rather than an empty string. A record without
			// mainColumnId still gives an empty string, so callers must handle both.
			return null;
		}
		return jMerchant.optString("mainColumnId");
	}

	public static String getMerchantGradeId(JSONObject jMerchant) throws Exception {
		if (jMerchant == null) {
			// As with the main column, a null record yields null, while a missing merchantGradeId
			// yields an empty string.
			return null;
		}
		JSONObject noversionObj = getNoversion(jMerchant);
		return noversionObj.optString("merchantGradeId");
	}

	/**
	 * 1 可以购买产品的商家
	 * 0 不能购买产品的商家
	 *
	 * @param jMerchant
	 * @return
	 * @throws Exception
	 */
	public static String getProductCanBuyState(JSONObject jMerchant) throws Exception {
		// Blank or absent values, like a null record, read as "0", the non-buying case in the
		// comment above.
		if (jMerchant == null) {
			return "0";
		}
		JSONObject noversionObj = getNoversion(jMerchant);
		if (noversionObj == null) {
			return "0";
		}
		String productCanBuyState = noversionObj.optString("productCanBuyState");
		if (StringUtils.isBlank(productCanBuyState)) {
			return "0";
		}
		return productCanBuyState;
	}

	/**
	 * 返回技术服务费率
	 *
	 * @param jMerchant
	 * @return
	 * @throws Exception
	 */
	public static String getTechnicalServiceFeeRate(JSONObject jMerchant) throws Exception {
		// The rate is returned as stored text without numeric parsing. It is an empty string when
		// the record or key is absent.
		if (jMerchant != null) {
			JSONObject noversionObj = getNoversion(jMerchant);
			if (noversionObj != null) {
				return noversionObj.optString("technicalServiceFeeRate");
			}
		}
		return "";
	}

	public static String getCanGiveIntegralState(JSONObject jMerchant) throws Exception {
		// Reads the key canGiveIntegral. A null record or a blank value becomes "0".
		if (jMerchant == null) {
			return "0";
		}
		JSONObject noversionObj = getNoversion(jMerchant);
		if (noversionObj == null) {
			return "0";
		}
		String canGiveIntegral = noversionObj.optString("canGiveIntegral");
		if (StringUtils.isBlank(canGiveIntegral)) {
			return "0";
		}
		return canGiveIntegral;
	}


	/**
	 * 商家类型ID
	 *
	 * @param jMerchant
	 * @return
	 * @throws Exception
	 */
	public static String getMerchantType(JSONObject jMerchant) throws Exception {
		// A null record or a blank merchantType gives "0", so a type id of "0" also covers records
		// with no type set.
		if (jMerchant == null) {
			return "0";
		}
		JSONObject noversionObj = getNoversion(jMerchant);
		if (noversionObj == null) {
			return "0";
		}

		String merchantType = noversionObj.optString("merchantType");
		if (StringUtils.isBlank(merchantType)) {
			return "0";
		}
		return merchantType;
	}

	public static String getPriceForAddProductState(JSONObject jMerchant) throws Exception {
		// Reads the key priceForAddProduct and defaults to "0" in the same cases as the other flag
		// getters.
		if (jMerchant == null) {
			return "0";
		}
		JSONObject noversionObj = getNoversion(jMerchant);
		if (noversionObj == null) {
			return "0";
		}

		String priceForAddProduct = noversionObj.optString("priceForAddProduct");
		if (StringUtils.isBlank(priceForAddProduct)) {
			return "0";
		}
		return priceForAddProduct;
	}

	public static String getDomain(JSONObject jMerchant) throws Exception {
		// Only a non-blank subDomain is returned. A null record, an absent key or a
		// whitespace-only value all give null, not an empty string.
		if (jMerchant != null) {
			JSONObject noversionObj = getNoversion(jMerchant);
			String subDomain = noversionObj.optString("subDomain");
			if (StringUtils.isNotBlank(subDomain)) {
				return subDomain;
			}
		}
		return null;
	}


	public static String getProductInventorySource(JSONObject jMerchant) throws Exception {
		// Returns the stored source text, or an empty string when the record or key is absent.
		if (jMerchant != null) {
			JSONObject noversionObj = getNoversion(jMerchant);
			if (noversionObj != null) {
				return noversionObj.optString("productInventorySource");
			}
		}
		return "";
	}


	@Deprecated
	public static String getMerchantTemplate(JSONObject jMerchant) throws Exception {
		// Reads templateId from the noversion object, with an empty string for a null record or an
		// absent key.
		if (jMerchant == null) {
			return "";
		}
		JSONObject noversionObj = getNoversion(jMerchant);
		if (noversionObj != null) {
			return noversionObj.optString("templateId");
		}
		return "";
	}

	public static JSONObject getDepositCordonAndLowerLimit(JSONObject jMerchant) throws Exception {
		// Returns null both for a null record and when deposit is absent or is not a JSON object.
		if (jMerchant != null) {
			JSONObject noversionObj = getNoversion(jMerchant);
			if (noversionObj != null) {
				return noversionObj.optJSONObject("deposit");
			}
		}
		return null;
	}

	public static String getProductCertifyType(JSONObject jMerchant) throws Exception {
		if (jMerchant != null) {
			JSONObject noversionObj = getNoversion(jMerchant);
			if (noversionObj != null) {
				// The key is capitalised as ProductCertifyType. Blank or missing values and a null
				// record all give "-1".
				String value = noversionObj.optString("ProductCertifyType");
				if (StringUtils.isNotBlank(value)) {
					return value;
				}
			}
		}
		return "-1";
	}

	public static long getCreateTime(JSONObject jMerchant) throws Exception {
		if (jMerchant != null) {
			// optLong gives 0 when createTime is absent or not numeric, the same value returned
			// for a null record.
			return jMerchant.optLong("createTime");
		}
		return 0;
	}


	public static String getFormatCreateTime(JSONObject jMerchant) throws Exception {
		long createTime = getCreateTime(jMerchant);
		// Only positive timestamps are passed to DateUtil. A 0 from a missing field, or a negative
		// value, yields an empty string.
		if (createTime > 0) {
			return DateUtil.getLongDate(createTime);
		}
		return "";
	}

	/**
	 * 获取商家类型：
	 * 1.个人
	 * 2.企业
	 *
	 * @param jMerchant
	 * @return
	 * @throws Exception
	 */
	public static String getSellerType(JSONObject jMerchant) throws Exception {
		// A null record gives null. A record whose noversion object has no sellerType gives an
		// empty string instead of 1 or 2.
		if (jMerchant == null) {
			return null;
		}
		JSONObject noversionObj = getNoversion(jMerchant);
		return noversionObj.optString("sellerType");
	}

	/**
	 * 组织机构代码
	 *
	 * @param jMerchant
	 * @return
	 * @throws Exception
	 */
	public static String getOrganizationCode(JSONObject jMerchant) throws Exception {
		// As with sellerType, a null record yields null while a missing organizationCode yields an
		// empty string.
		if (jMerchant == null) {
			return null;
		}
		JSONObject noversionObj = getNoversion(jMerchant);
		return noversionObj.optString("organizationCode");
	}
}
