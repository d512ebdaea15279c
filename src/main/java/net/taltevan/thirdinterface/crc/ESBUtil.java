/*
 * Builds SOAP XML for a configured service bus, posts it and turns replies into JSON. getArgument
 * supplies url, sid, user and pwd, reading the head merchant's system arguments on every call.
 * getExtRequestXml wraps caller fields with those credentials, soapPost sends the XML and converts
 * the XML reply into JSON through a Map, and the getEsb helpers then pull Body/REQUEST values or
 * Body/RESPONSE text out of that JSON, parsing embedded JSON strings. Send failures come back as a
 * JSON with "state" "err" instead of being thrown, while unreadable JSON in the helpers yields
 * null.
 */
package net.taltevan.thirdinterface.crc;

import java.util.Map;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.HttpUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.commons.XMLUtil;
import net.taltevan.isone.functions.sysargument.SysArgumentFunction;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.thirdinterface.crc.bean.ESBRequestDocument;
import net.taltevan.thirdinterface.crc.bean.ESBResponseDocument;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * ESB总线工具类，该类定义了调用ESB时的工具方法。
 * 
 */
public class ESBUtil {
	
	/**
	 * 调用ESB接口
	 * 
	 * @param xmlData XML
	 * @return 返回JSON
	 * @throws Exception
	 */
	public static JSONObject soapPostToESB(String xmlData) throws Exception {
		
		JSONObject jResult = new JSONObject();
		try {
			// A failure reading configuration is caught below and returned as the error JSON; a
			// blank configured url reaches soapPost, which reads the configuration again.
			JSONObject jArgument = getArgument();
			String esb_url = jArgument.optString("url");
			return soapPost(xmlData, esb_url);
		} catch (Exception e) {
			e.printStackTrace();
			jResult.put("state", "err");
			jResult.put("msg", "调用接口出现异常：" + e.getMessage());
			return jResult;
		}
	}

	/**
	 * 调用接口
	 * 
	 * @param xmlData XML
	 * @param url 接口地址
	 * @return 返回JSON
	 * @throws Exception
	 */
	public static JSONObject soapPost(String xmlData, String url) throws Exception{
		
		JSONObject jResult = new JSONObject();
		try {
			// A blank url falls back to the configured esb_url, so callers can pass an empty
			// string to use it.
			if (StringUtils.isBlank(url)) {
				JSONObject jArgument = getArgument();
				url = jArgument.optString("url");
			}
			String result = HttpUtil.soapPost(url, xmlData);
			// An empty reply gives an empty JSONObject with no "state" key, which differs from the
			// error result.
			if (StringUtils.isBlank(result)) {
				return new JSONObject();
			}
			// The reply XML becomes a Map, is serialized to text and then parsed, so the JSON
			// shape is whatever Dom2Map builds.
			Map resultMap = XMLUtil.Dom2Map(result);
			return new JSONObject(Util.bean2String(resultMap));
		} catch (Exception e) {
			// Despite the throws clause, failures are returned as {"state":"err","msg":...} with
			// the exception message appended, after the stack trace is printed.
			e.printStackTrace();
			jResult.put("state", "err");
			jResult.put("msg", "调用接口出现异常：" + e.getMessage());
			return jResult;
		}
	}
	
	/**
	 * 获取ESB的请求XML
	 * @param sn 业务流水号
	 * @param mac 用户终端地址
	 * @param serviceId 服务编码
	 * @param requestData 请求数据
	 * @return
	 * @throws Exception
	 */
	public static String getRequestXml(String sn, String mac, String serviceId, String requestData) throws Exception{
		// Delegates with all five extension fields empty.
		return getExtRequestXml(sn, mac, serviceId, requestData, "", "", "", "", "");
	}
	
	/**
	 * 获取扩展ESB的请求XML
	 * @param sn 业务流水号
	 * @param mac 用户终端地址
	 * @param serviceId 服务编码
	 * @param requestData 请求数据
	 * @param arg1 扩展字段1
	 * @param arg2 扩展字段2
	 * @param arg3 扩展字段3
	 * @param arg4 扩展字段4
	 * @param arg5 扩展字段5
	 * @return
	 * @throws Exception
	 */
	public static String getExtRequestXml(String sn, String mac, String serviceId, String requestData, String arg1, String arg2, String arg3, String arg4, String arg5) throws Exception{
		// Credentials are read on each call, so each request XML carries the sid, user and pwd
		// configured at that moment.
		JSONObject jArgument 	= getArgument();
		String sid 	  	 = jArgument.optString("sid");
		String user   	 = jArgument.optString("user");
		String pwd    	 = jArgument.optString("pwd");
		ESBRequestDocument  esbRequestDocument   = new ESBRequestDocument();
		esbRequestDocument.setSid(sid);
		esbRequestDocument.setUser(user);
		esbRequestDocument.setPwd(pwd);
		esbRequestDocument.setSn(sn);
		esbRequestDocument.setMac(mac);
		esbRequestDocument.setServiceId(serviceId);
		esbRequestDocument.setRequestData(requestData);
		esbRequestDocument.setArg1(arg1);
		esbRequestDocument.setArg2(arg2);
		esbRequestDocument.setArg3(arg3);
		esbRequestDocument.setArg4(arg4);
		esbRequestDocument.setArg5(arg5);
		Document doc = esbRequestDocument.getDoc();
		String xml = doc.asXML();
		// Removes the XML declaration; only the exact form with version "1.0" and encoding "UTF-8"
		// in double quotes is matched, so any other spelling stays in the output.
		xml = xml.replaceAll("<\\?xml version=\"1.0\" encoding=\"UTF-8\"\\?>", "");
		return xml;
	}
	
	/**
	 * 获取ESB的响应XML
	 * @param returnCode 返回码
	 * @param returnDesc 返回信息
	 * @param returnData 返回数据
	 * @return
	 * @throws Exception
	 */
	public static String getResponseXml(String returnCode, String returnDesc, String returnData) throws Exception{
		ESBResponseDocument  esbResponseData   = new ESBResponseDocument();
		esbResponseData.setReturnCode(returnCode);
		esbResponseData.setReturnDesc(returnDesc);
		esbResponseData.setReturnData(returnData);
		Document doc = esbResponseData.getDoc();
		String xml = doc.asXML();
		// Same declaration removal as the request XML.
		xml = xml.replaceAll("<\\?xml version=\"1.0\" encoding=\"UTF-8\"\\?>", "");
		return xml;
	}
	
	/**
	 * 获取ESB的请求数据JSON格式
	 * @param jRequest
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getEsbRequestDataJSON(JSONObject jRequest) throws Exception{
		// Returns null when REQUEST_DATA is blank or not valid JSON; the parse error is ignored.
		String rd = getEsbRequestData(jRequest);
		JSONObject jRequestData = null;
		if (StringUtils.isNotBlank(rd)) {
			try {
				jRequestData = new JSONObject(rd);
			} catch (JSONException e) {
			}
		}
		return jRequestData;
	}
	
	/**
	 * 获取ESB的请求数据
	 * @param jRequest 请求JSON
	 * @return
	 * @throws Exception
	 */
	public static String getEsbRequestData(JSONObject jRequest) throws Exception {
		return getEsbRequestDataByKey(jRequest, "REQUEST_DATA");
	}
	
	/**
	 * 获取请求JSON中指定key对应的JSON值
	 * @param jRequest
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getEsbRequestDataJsonByKey(JSONObject jRequest, String key) throws Exception {
		// Expects Body, then REQUEST, then key holding JSON text; returns null if any level is
		// missing or the text does not parse.
		JSONObject jRequestData = null;
		if (jRequest != null) {
			JSONObject jBody = jRequest.optJSONObject("Body");
			if (jBody != null) {
				JSONObject jEsbRequest = jBody.optJSONObject("REQUEST");
				if (jEsbRequest != null) {
					String rd = jEsbRequest.optString(key);
					if (StringUtils.isNotBlank(rd)) {
						try {
							jRequestData = new JSONObject(rd);
						} catch (JSONException e) {
						}
					}
				}
			}
		}
		return jRequestData;
	}
	
	/**
	 * 获取请求JSON中指定key对应的String值
	 * @param jRequest
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public static String getEsbRequestDataByKey(JSONObject jRequest, String key) throws Exception {
		if (jRequest != null) {
			JSONObject jBody = jRequest.optJSONObject("Body");
			if (jBody != null) {
				JSONObject jEsbRequest = jBody.optJSONObject("REQUEST");
				if (jEsbRequest != null) {
					// An absent key gives an empty string, and so does any missing outer level, so
					// callers cannot tell absent from empty.
					return jEsbRequest.optString(key);
				}
			}
		}
		return "";
	}
	
	/**
	 * 获取ESB响应JSON
	 * @param jResponse
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getEsbResponse(JSONObject jResponse) throws Exception {
		JSONObject jResponseData = null;
		if (jResponse != null) {
			JSONObject jBody = jResponse.optJSONObject("Body");
			if (jBody != null) {
				// Unlike requests, RESPONSE sits directly under Body and holds JSON text rather
				// than an object.
				String rd = jBody.optString("RESPONSE");
				if (StringUtils.isNotBlank(rd)) {
					try {
						jResponseData = new JSONObject(rd);
					} catch (JSONException e) {
					}
				}
			}
		}
		return jResponseData;
	}

	/**
	 * 获取流水号
	 * 
	 * @return 流水号 sid + date(yyyyMMddHHmmss) + randomNumeric(6)
	 * @throws Exception
	 */
	public static String getSerialNumber() throws Exception {
		JSONObject jArgument = getArgument();
		String sid = jArgument.optString("sid");
		return getSerialNumberBySid(sid);
	}
	
	/**
	 * The number is sid, then a yyyyMMddHHmmss timestamp of 14 digits, then 6 random digits, so
	 * its length is sid's length plus 20; e.g. sid "S1" gives 22 characters.
	 */
	public static String getSerialNumberBySid(String sid) throws Exception {
		StringBuilder sn = new StringBuilder(sid);
		sn.append(DateUtil.getStringDate(System.currentTimeMillis(), "yyyyMMddHHmmss"));
		sn.append(RandomStringUtils.randomNumeric(6));
		return sn.toString();
	}
	
	/**
	 * 获取接口配置参数
	 * 
	 * @return 接口配置参数
	 * @throws Exception
	 */
	public static JSONObject getArgument() throws Exception {
		
		// Reads all interaction arguments of head_merchant and copies the four esb_ values under
		// the short names sid, user, pwd and url used across this class.
		JSONObject jArgument = SysArgumentFunction.getAllSysArgument("head_merchant", "col_sysargument_interaction");
		JSONObject jValue = new JSONObject();
		jValue.put("sid", SysArgumentUtil.getStringValue(jArgument, "esb_sid"));
		jValue.put("user", SysArgumentUtil.getStringValue(jArgument, "esb_user"));
		jValue.put("pwd", SysArgumentUtil.getStringValue(jArgument, "esb_pwd"));
		jValue.put("url", SysArgumentUtil.getStringValue(jArgument, "esb_url"));
		return jValue;
	}

	/**
	 * 将XML转化为JSON结构
	 * 
	 * @param xml
	 * @return
	 * @throws Exception
	 */
	public static JSONObject xml2JSONObject(String xml) throws Exception{
		// Blank input returns null rather than an empty object, unlike soapPost's handling of a
		// blank reply.
		if (StringUtils.isBlank(xml)) {
			return null;
		}
		Map resultMap = XMLUtil.Dom2Map(xml);
		return new JSONObject(Util.bean2String(resultMap));
	}
}
