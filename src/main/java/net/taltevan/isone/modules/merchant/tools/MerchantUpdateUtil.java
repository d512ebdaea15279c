/*
 * Applies a partial update to a stored merchant record that is held as a JSONObject. The public
 * updateMerchant first validates its input and loads the merchant, or its checkout copy if no live
 * record is found. It then merges in three groups of values: the plain top-level fields, the raw
 * DynaAttrs entries and a fixed list of company attributes wrapped as value objects. If the config
 * asks for it, it also uploads a logo from a URL. The merchant service is called to save only when
 * at least one of these steps reports a change, and the result is a JSON message with a code.
 */
package net.taltevan.isone.modules.merchant.tools;

import java.util.Iterator;
import java.util.Map;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.TextUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.open.tools.MessageHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class MerchantUpdateUtil extends AbstractMerchantUtil
{
	/**
	 * update merchant object, only setting the isDoCheckin config
	 * @param merchantId ID of the merchant who is to be update
	 * @param jMerchantInfo JSONObject, the merchant information to be set
	 * @param userId user id
	 * @param isDoCheckin whether to check in the merchant after updating
	 * @throws Exception
	 */
	public static JSONObject updateMerchant (String merchantId, JSONObject jMerchantInfo, String userId, boolean isDoCheckin)
										throws Exception
	{
		// The config holds only isDoCheckin, so imageMode is never "url" on this path and no logo
		// is uploaded from a URL.
		JSONObject jConfig = new JSONObject();
		jConfig.put("isDoCheckin", isDoCheckin);
		return updateMerchant(merchantId, jMerchantInfo, userId, jConfig);
	}

	/**
	 * update merchant object
	 * @param merchantId ID of the merchant who is to be update
	 * @param jMerchantInfo JSONObject, the merchant information to be set
	 * 			structure : <br/>
	 * 			{
	 * 			  	name_cn :
	 * 			  	name_en :
	 * 			  	tel :
	 * 			  	mobile :
	 * 			  	contact :
	 * 			  	email :
	 * 			  	postalCode :
	 * 			  	address :
	 * 			  	openTime :
	 * 			  	trafficInfo :
	 * 			  	description :
	 * 			  	logoPigeonFileId :
	 * 			  	signPigeonFileId :
	 * 			  	DynaAttrs: {
	 * 			    	attr_id : value
	 * 			  	}
	 * 			}
	 * @param userId user id
	 * @param jConfig json config to update the merchant, structure : <br/>
	 * 			{
	 * 				imageMode : default is blank for you have already uploaded the picture
	 * 							If you want let the server upload the image by the URL, you need to set the parameter to "url"
	 * 				isDoCheckin : true/false, default is false
	 *  		}
	 * @throws Exception
	 */
	public static JSONObject updateMerchant (String merchantId, JSONObject jMerchantInfo, String userId, JSONObject jConfig)
										throws Exception 
	{
		JSONObject jResult = new JSONObject();
		if (jMerchantInfo == null)
		{
			// The null check on the info object runs before the ID check, so a call with both
			// missing returns code 101, not 102.
			return MessageHelper.getMessage("101", "商家信息对象为空");
		}
		if (StringUtils.isBlank(merchantId))
		{
			return MessageHelper.getMessage("102", "商家ID为空");
		}
		// When getMerchant finds nothing, the checkout copy is tried next; only when both return
		// null is error 103 returned.
		JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
		if (jMerchant == null)
		{
			jMerchant = IsoneModulesEngine.merchantService.getCheckoutCopy(merchantId);
		}
		if (jMerchant == null)
		{
			return MessageHelper.getMessage("103", "ID为【" + merchantId + "】的商家不存在");
		}
		
		// The flags from the three merge steps are kept apart and combined at the end, so one save
		// covers every change.
		boolean isMerchantValueUpdated = setMerchantUpdateValues (jMerchant, jMerchantInfo);
		// setMerchantUpdateValues has normally created DynaAttrs already, through setDynaAttrs;
		// this covers the early-return case in that method.
		JSONObject jDynaAttrs = jMerchant.optJSONObject("DynaAttrs");
		if (jDynaAttrs == null)
		{
			jDynaAttrs = new JSONObject();
			jMerchant.put("DynaAttrs", jDynaAttrs);
		}
		// This runs after the raw DynaAttrs merge, so a top-level attr_ key in the info overwrites
		// a same-named raw entry. For example, DynaAttrs {attr_11001:"X"} plus attr_11001:"Y"
		// leaves {"value":"Y"} under attr_11001.
		boolean isCompanyUpdated = setCompanyDynaAttrs (jDynaAttrs, jMerchantInfo);
		
		boolean isUploaded = false;
		// jConfig is read with no null check, so callers must pass an object, even an empty one.
		String imageMode = jConfig.optString("imageMode");
		if (imageMode.equals("url"))
		{
			String logoImage = jMerchantInfo.optString("logo");
			if (StringUtils.isNotBlank(logoImage))
			{
				// The upload only runs when the "logo" value is non-blank. A failure returns error
				// 106 and the merchant service is not called, so the fields merged above are not
				// saved.
				isUploaded = uploadLogoByUrl (jMerchant, logoImage, jConfig);
				if (!isUploaded)
				{
					return MessageHelper.getMessage("106", "商家Logo上传失败，请检查格式规范是否正确");
				}
			}
		}
		// When nothing changed, success code "0" is returned with a different message and the
		// service is not called.
		if (!isMerchantValueUpdated && !isCompanyUpdated && !isUploaded)
		{
			jResult.put("code", "0");
			jResult.put("msg", "操作成功，但没有修改任何数据");
			jResult.put("merchantId", merchantId);
		}
		else
		{
			// isDoCheckin defaults to false when the config omits it.
			boolean isDoCheckin = jConfig.optBoolean("isDoCheckin");
			IsoneModulesEngine.merchantService.updateMerchant(merchantId, jMerchant, userId, isDoCheckin);
			
			jResult.put("code", "0");
			jResult.put("msg", "修改成功");
			jResult.put("merchantId", merchantId);
		}
		return jResult;
	}
	
	
	/**
	 * Copies each non-blank top-level field from the info into the merchant and returns true if
	 * any field or any DynaAttrs entry was written. A blank value is skipped, so a field cannot be
	 * cleared through this method.
	 */
	private static boolean setMerchantUpdateValues (JSONObject jMerchant, JSONObject jMerchantInfo)
										throws Exception
	{
		if (jMerchant == null || jMerchantInfo == null)
		{
			return false;
		}
		
		String name_cn = jMerchantInfo.optString("name_cn");
		String name_en = jMerchantInfo.optString("name_en");
		String tel = jMerchantInfo.optString("tel");
		String mobile = jMerchantInfo.optString("mobile");
		String contact = jMerchantInfo.optString("contact");
		String email = jMerchantInfo.optString("email");
		String postalCode = jMerchantInfo.optString("postalCode");
		String address = jMerchantInfo.optString("address");
		String openTime = jMerchantInfo.optString("openTime");
		String trafficInfo = jMerchantInfo.optString("trafficInfo");
		String description = jMerchantInfo.optString("description");
		String logoPigeonFileId = jMerchantInfo.optString("logoPigeonFileId");
		String signPigeonFileId = jMerchantInfo.optString("signPigeonFileId");
		
		// The description is filtered before the blank check, so a value that filters down to
		// blank would also leave the field unchanged.
		description = TextUtil.filterScript(description);
		
		
		// Each field is set in its own statement before the combined test, so every field is
		// written even after one has already reported a change.
		boolean isUpdate_name_cn = setMerchantUpdateValue(jMerchant, "name_cn", name_cn);
		boolean isUpdate_name_en = setMerchantUpdateValue (jMerchant, "name_en", name_en);
		boolean isUpdate_tel = setMerchantUpdateValue (jMerchant, "tel", tel);
		boolean isUpdate_mobile = setMerchantUpdateValue (jMerchant, "mobile", mobile);
		boolean isUpdate_contact = setMerchantUpdateValue (jMerchant, "contact", contact);
		boolean isUpdate_email = setMerchantUpdateValue (jMerchant, "email", email);
		boolean isUpdate_postalCode = setMerchantUpdateValue (jMerchant, "postalCode", postalCode);
		boolean isUpdate_address = setMerchantUpdateValue (jMerchant, "address", address);
		boolean isUpdate_openTime = setMerchantUpdateValue (jMerchant, "openTime", openTime);
		boolean isUpdate_trafficInfo = setMerchantUpdateValue (jMerchant, "trafficInfo", trafficInfo);
		boolean isUpdate_description = setMerchantUpdateValue (jMerchant, "description", description);
		boolean isUpdate_pigeonFileId = setMerchantUpdateValue(jMerchant, "logoPigeonFileId", logoPigeonFileId);
		boolean isUpdate_signPigeonFileId = setMerchantUpdateValue(jMerchant, "signPigeonFileId", signPigeonFileId);
		// This merges the raw DynaAttrs entries as well, so the flag it returns is part of this
		// method's result.
		boolean isUpdate_dynaAttr = setDynaAttrs (jMerchant, jMerchantInfo);
		
		
		if (!isUpdate_name_cn 
				&& !isUpdate_name_en 
				&& !isUpdate_tel 
				&& !isUpdate_mobile 
				&& !isUpdate_contact 
				&& !isUpdate_email 
				&& !isUpdate_postalCode 
				&& !isUpdate_address 
				&& !isUpdate_openTime 
				&& !isUpdate_trafficInfo 
				&& !isUpdate_description
				&& !isUpdate_dynaAttr
				&& !isUpdate_pigeonFileId
				&& !isUpdate_signPigeonFileId)
		{
			return false;
		}
		return true;
	}
	
	
	/**
	 * 
	 * @param jMerchant
	 * @param jMerchantInfo
	 * @return the record to determine whether update it.
	 * @throws Exception
	 */
	public static boolean setDynaAttrs (JSONObject jMerchant, JSONObject jMerchantInfo)
										throws Exception
	{
		if (jMerchant == null || jMerchantInfo == null)
		{
			return false;
		}
		
		//1. create the DynaAttrs object if not exist in the jMerchant 
		JSONObject jDynaAttrs = jMerchant.optJSONObject("DynaAttrs");
		if (jDynaAttrs == null)
		{
			jDynaAttrs = new JSONObject();
			// The new object is stored before any entry is merged, so the merchant holds a
			// DynaAttrs object even when nothing is copied.
			jMerchant.put("DynaAttrs", jDynaAttrs);
		}
		
		//2. put the DynaAttrs in the jMerchantInfo to the jDynaAttrs
		JSONObject dynaAttrs = jMerchantInfo.optJSONObject("DynaAttrs");
		boolean isUpdate = false;
		if (dynaAttrs != null)
		{
			// Entries are read through getObjectMap, and each key is cast to String; a blank key
			// is skipped and does not set the flag.
			Map dynaAttrsMap = dynaAttrs.getObjectMap();
			Iterator it = dynaAttrsMap.entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry entry = (Map.Entry) it.next();
				String key = (String) entry.getKey();
				if (StringUtils.isBlank(key))
				{
					continue;
				}
				Object value = entry.getValue();
				jDynaAttrs.put(key, value);
				isUpdate = true;
			}
		}
		
		//3. put the updated JSONObject to the jMerchant
		if (isUpdate)
		{
			// jDynaAttrs is the same object that is already stored under DynaAttrs, so this put
			// changes no data.
			jMerchant.put("DynaAttrs", jDynaAttrs);
			return true;
		}
		return false;
	}
	
	
	/**
	 * set the company dynamic attributes according to the JSONObject jMerchantInfo
	 * @param jDynaAttrs
	 * @param jMerchantInfo
	 * @return the flag to determine whether any updates happened
	 * @throws Exception
	 */
	private static boolean setCompanyDynaAttrs (JSONObject jDynaAttrs, JSONObject jMerchantInfo)
								throws Exception
	{
		JSONObject jResult = new JSONObject ();
		// The flag starts false and setCompanyDynaValue only ever sets it to true, so one write is
		// enough to make the method return true.
		jResult.put("isUpdated", false);
		
		//type "1": plain value, "2": value id, "3": file id
		jResult = setCompanyDynaValue ("attr_11001", "1", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11002", "1", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_21001", "1", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_21002", "1", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11003", "1", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11004", "1", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11004_address", "1", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11009", "1", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11005", "1", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11006", "1", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11007", "1", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11077", "1", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11078", "1", jDynaAttrs, jMerchantInfo, jResult);
		// This is the only type "2" key, so it is stored as {"valueId": value}; for example "5"
		// becomes {"valueId":"5"}.
		jResult = setCompanyDynaValue ("attr_11008", "2", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11021", "1", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11022", "1", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11022_other", "1", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11023", "1", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11024", "1", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11025", "1", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11041", "1", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11041_address", "1", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11048", "1", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11042", "1", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11043", "1", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11044", "1", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11045", "1", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11046", "1", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11047", "1", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11051", "1", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11052", "1", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11053", "1", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11054", "1", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11055", "1", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11056", "1", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11057", "1", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11058", "1", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11059", "1", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11060", "1", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11061", "1", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11062", "1", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11071", "1", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11072", "1", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11076", "1", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11073", "1", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11074", "1", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11075", "1", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11091", "1", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11091_address", "1", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("regionId_11091", "1", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11092", "1", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11079", "1", jDynaAttrs, jMerchantInfo, jResult);
		// Type "3" keys are treated as file IDs and expanded into file objects by
		// setCompanyDynaValue.
		jResult = setCompanyDynaValue ("attr_11081", "3", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11082", "3", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11083", "3", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11084", "3", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11085", "3", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11086", "3", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11087", "3", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11088", "3", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11089", "3", jDynaAttrs, jMerchantInfo, jResult);
		jResult = setCompanyDynaValue ("attr_11090", "3", jDynaAttrs, jMerchantInfo, jResult);

		return jResult.optBoolean("isUpdated");
	}
	
	
	/**
	 * 
	 * @param attrId ID of the dynamic attribute to be set
	 * @param attrType type of the dynamic attribute
	 * @param jDynaAttrs JSONObject of all the DynaAttrs of the merchant
	 * @param jMerchantInfo JSONObject of the merchant information detail
	 * @param jResult JSONObject holding the isUpdated flag
	 * @return jResult, with isUpdated set to true when a value was written
	 * @throws Exception
	 */
	private static JSONObject setCompanyDynaValue (String attrId, String attrType, 
													JSONObject jDynaAttrs, JSONObject jMerchantInfo,
													JSONObject jResult)
											throws Exception
	{
		// Types "1" and "2" build their objects through generateAttrValue: {"value": v} and
		// {"valueId": v}. Any other type string writes nothing and leaves the flag as it is.
		if (attrType.equals("1"))
		{
			String value = jMerchantInfo.optString(attrId);
			if (StringUtils.isNotBlank(value))
			{
				JSONObject jValue = generateAttrValue (attrType, value);
				jDynaAttrs.put(attrId, jValue);
				if (!jResult.optBoolean("isUpdated"))
				{
					jResult.put("isUpdated", true);
				}
			}
		}
		else if (attrType.equals("2"))
		{
			String value = jMerchantInfo.optString(attrId);
			if (StringUtils.isNotBlank(value))
			{
				JSONObject jValue = generateAttrValue (attrType, value);
				jDynaAttrs.put(attrId, jValue);
				if (!jResult.optBoolean("isUpdated"))
				{
					jResult.put("isUpdated", true);
				}
			}
		}
		else if (attrType.equals("3"))
		{
			// Type "3" builds the file object here rather than in generateAttrValue. It uses the
			// file service for the full path and for a related URL at the "100X100" size, which is
			// stored as the preview.
			String fileId = jMerchantInfo.optString(attrId);
			if (StringUtils.isNotBlank(fileId))
			{
				JSONObject jFile = new JSONObject();
				jFile.put("fileId", fileId);
				jFile.put("value", IsoneBaseEngine.fileService.getFullPath(fileId));
				jFile.put("previewValue", IsoneBaseEngine.fileService.getRelatedUrl(fileId, "100X100"));
				// The whole stored entry is replaced, so any other keys the old entry had are
				// lost.
				jDynaAttrs.put(attrId, jFile);
				if (!jResult.optBoolean("isUpdated"))
				{
					jResult.put("isUpdated", true);
				}
			}
		}
		
		return jResult;
	}
	
	/**
	 * Writes the value only when it is non-blank, and the return value tells the caller whether a
	 * write happened.
	 */
	private static boolean setMerchantUpdateValue (JSONObject jMerchant, String valueKey, String value)
								throws Exception
	{
		if (StringUtils.isBlank(value))
		{
			return false;
		}
		jMerchant.put(valueKey, value);
		return true;
	}
	
	//generate the attribute value JSONObject according to the value type
	private static JSONObject generateAttrValue (String valueType, Object attrValue)
					throws Exception
	{
		JSONObject result = new JSONObject();
		if (valueType.equals("1"))
		{
			result.put ("value", attrValue);
		}
		else if (valueType.equals("2"))
		{
			result.put("valueId", attrValue);
		}
		else if (valueType.equals("3"))
		{
			//here the result get the place of the provided JSONObject file
			result = (JSONObject) attrValue;
			if (result == null)
			{
				result = new JSONObject();
			}
		}
		
		return result;
	}
	
	
}
