/*
 * Sends and receives SOAP-style HTTP bodies as JSON. Outgoing posts go through HttpUtil.soapPost:
 * XML replies pass through XMLUtil.Dom2Map and Util.bean2String before they are parsed as JSON,
 * while JSON replies are parsed directly. Incoming request bodies are read as UTF-8 text, and
 * soapJsonRequest converts them from XML in the same way. A blank reply to a post gives an empty
 * object, but a blank incoming body gives null.
 */
package net.taltevan.isone.open.soap;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.commons.HttpUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.commons.XMLUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class SoapUtil {


	

	/**
	 * soap  xml 请求
	 */

	public static JSONObject soapPost(String url, String xmlData) throws Exception {


		String result = HttpUtil.soapPost(url,xmlData);
		if(StringUtils.isBlank(result)){
			return new JSONObject();

		}else{
			// XML cannot be parsed as JSON directly, so it goes XML to map to string to
			// JSONObject.
			Map resultMap = XMLUtil.Dom2Map(result);
			return new JSONObject(Util.bean2String(resultMap));

		}

	}

	/**
	 * soap  json 请求
	 */

	public static JSONObject soapJsonPost(String url, String jsonData) throws Exception {


		String result = HttpUtil.soapPost(url,jsonData);
		
		if(StringUtils.isBlank(result)){
			return new JSONObject();

		}else{
			// The reply must be JSON object text, or the JSONObject constructor throws.
			return new JSONObject(result);

		}
	}

	public static String soapXmlRequest(HttpServletRequest request) throws Exception {


		InputStream inStream = request.getInputStream();//获取输入流  
		BufferedReader br = new BufferedReader(new InputStreamReader(inStream,"UTF-8"));  
		String buffer = null;  
		StringBuilder sb = new StringBuilder();  
		// readLine drops line terminators, so the lines of a multi-line body are joined with no
		// separator.
		while ((buffer = br.readLine()) != null) {  
			sb.append(buffer);  
		}  

		return sb.toString();
	}


	public static JSONObject soapJsonRequest(HttpServletRequest request) throws Exception {


		String req = soapXmlRequest(request);
		if(StringUtils.isBlank(req)){
			// Unlike the post helpers, this returns null rather than an empty object, so callers
			// must check for null.
			return null;
		}else{
			Map resultMap = XMLUtil.Dom2Map(req);
			return new JSONObject(Util.bean2String(resultMap));

		}

	}


}
