/*
 * Loads NC voucher templates by name as JSON and narrows them to sections by key: "voucher",
 * "voucherHead", "voucherBody" and "ufinterface", and within a body "payment", "managementModel"
 * and "organization". getOrganizeByTemplate then scans a body template's entries for one whose
 * "id" array lists a given organization path, using includeOrganize to test each array. Lookups
 * return null or false on blank or missing input instead of throwing, and caught exceptions are
 * only printed.
 */
package net.taltevan.isone.modules.financials.sales.salesreport.utils;

import java.math.BigDecimal;
import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NCReportTemplateUtils {

	/**
	 * 单据体-验证组织路径是否跟模版是否匹配
	 * @param fromOrgan 组织路径 如 单据体 map key 10_201102_3_002.301
	 * @param organArray   模版中 对应组织路径
	 */
	public static boolean includeOrganize(String fromOrgan, JSONArray organArray) {
		
		// The match is exact on the whole string but ignores case, so "10_201102_3" does not match
		// "10_201102_3_002". Blank array entries are skipped, and the first match ends the loop.
		boolean result = false;
		if(StringUtils.isBlank(fromOrgan)) {
			return result;
		}
		if(organArray == null  || organArray.length() == 0) {
			return result;
		}
		for(int i = 0; i < organArray.length(); i++) {
			if(StringUtils.isBlank(organArray.optString(i))) {
				continue;
			}
			if(fromOrgan.equalsIgnoreCase(organArray.optString(i))) {
				result = true;
				break;
			}	
		}
		return result;
	}

	/**
	 * 单据体-根据key 分录组织路径 查找组织路径类型节点
	 * @param fromOrgan 分录组织路径 如  10_201102_3
	 * @param voucherBodyTemplate 
	 */
	public static JSONObject getOrganizeByTemplate(String fromOrgan, JSONObject voucherBodyTemplate) {
		JSONObject organizeType = null;
		try {
			if(StringUtils.isBlank(fromOrgan)) {
				return organizeType;
			}
			
			if(voucherBodyTemplate == null || voucherBodyTemplate.length() == 0) {
				return organizeType;
			}
			// toJSONArray(names()) collects the template's values in the order names() lists the
			// keys. If two entries list the same path, that order decides which one is returned.
			// Values that are not objects come back null from optJSONObject and are skipped.
			JSONArray organizeTypeArray = voucherBodyTemplate.toJSONArray(voucherBodyTemplate.names());
			for(int i = 0 ; i < organizeTypeArray.length(); i++) {
				JSONObject tempObj = organizeTypeArray.optJSONObject(i);
				if(tempObj == null || tempObj.length() == 0) {
					continue;
				}
				
				JSONArray organArray = tempObj.optJSONArray("id");
				if(organArray == null || organArray.length() == 0) {
					continue;
				}
				
				if(includeOrganize(fromOrgan,organArray)) {
					organizeType = tempObj;
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		return organizeType;
	}
	
	/**
	 * 替换单据头或单据体中参数
	 * @param oldValue 原始值
	 * @param newValue 
	 */
	public static String replaceParam(String oldValue, String newValue) {
		String result = oldValue;
		// Only a value exactly equal to "$s" is replaced: replaceParam("$s","100") returns "100",
		// while replaceParam("x$s","100") returns "x$s". A null oldValue throws
		// NullPointerException here.
		if(oldValue.equals("$s")) {
			result = newValue;
		}
		return result;
	}
	
	/**
	 * 获取NC模版某个业务类型模版
	 * @param name
	 */
	public static JSONObject getNCReportTemplate(String name) {
		String templateStr = null;
		JSONObject template = null;
		try {
			// Any exception, including malformed JSON, is printed and leaves template null. A
			// blank content string also yields null.
			templateStr = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(name);
			if(StringUtils.isNotBlank(templateStr)) {
				template = new JSONObject(templateStr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return template;
	}
	
	/**
	 * This and the section getters below share one shape: null or empty input, a missing key, or a
	 * non-object value under the key all yield null through optJSONObject.
	 */
	public static JSONObject getVoucherBodyTemplate(JSONObject template) {
		JSONObject bodyTemplate = null;
		if(template != null && template.length() != 0) {
			bodyTemplate = template.optJSONObject("voucherBody");
		}
		return bodyTemplate;
	}
	public static JSONObject getVoucherHeadTemplate(JSONObject template) {
		JSONObject headTemplate = null;
		if(template != null && template.length() != 0) {
			headTemplate = template.optJSONObject("voucherHead");
		}
		return headTemplate;
	}
	
	public static JSONObject getVoucherTemplate(JSONObject template) {
		JSONObject voucherTemplate = null;
		if(template != null && template.length() != 0) {
			voucherTemplate = template.optJSONObject("voucher");
		}
		return voucherTemplate;
	}

	public static JSONObject getUfinterfaceTemplate(JSONObject template) {
		JSONObject ufinterfaceTemplate = null;
		if(template != null && template.length() != 0) {
			ufinterfaceTemplate = template.optJSONObject("ufinterface");
		}
		return ufinterfaceTemplate;
	}
	
	public static JSONObject getPaymentTemplate(JSONObject bodyTemplate) {
		JSONObject paymentTemplate = null;
		if(bodyTemplate != null && bodyTemplate.length() != 0) {
			paymentTemplate = bodyTemplate.optJSONObject("payment");
		}
		return paymentTemplate;
	}
	
	public static JSONObject getManagementModelTemplate(JSONObject bodyTemplate) {
		JSONObject managementModelTemplate = null;
		if(bodyTemplate != null && bodyTemplate.length() != 0) {
			managementModelTemplate = bodyTemplate.optJSONObject("managementModel");
		}
		return managementModelTemplate;
	}
	
	public static JSONObject getOrganizationTemplate(JSONObject bodyTemplate) {
		JSONObject organizationTemplate = null;
		if(bodyTemplate != null && bodyTemplate.length() != 0) {
			organizationTemplate = bodyTemplate.optJSONObject("organization");
		}
		return organizationTemplate;
	}
	
	/**
	 * Puts each day string that DateUtil returns for selectDate's month as a key with the value 0
	 * (BigDecimal.ZERO.longValue()), overwriting any value already under that key. A null object
	 * or a DateUtil failure is caught and printed, not thrown.
	 */
	public static void setDaysOfMonthMap(JSONObject object,long selectDate)  {
		try {
			List<String> daysOfMonth = DateUtil.getDaysOfMonthByTime(selectDate);
			BigDecimal payMoneyAmount = BigDecimal.ZERO;
			for(String day : daysOfMonth) {
				object.put(day, payMoneyAmount.longValue());
			}
		} catch (Exception e) {
			e.printStackTrace();
			}
		
	}
	/**
	 * FastDateFormat.getInstance(pattern) uses the JVM default time zone and locale. For example,
	 * the pattern "yyyyMMdd" yields today's date as eight digits.
	 */
	public static String getCurrentDay(String pattern) {
		long date = System.currentTimeMillis();
		return FastDateFormat.getInstance(pattern).format(date);
	}
}
