/*
 * Wraps the UnionPay ACP SDK for payment requests. The two initConfig variants fill the
 * configuration object returned by SDKConfig.getConfig() and then call CertUtil.init, and
 * initConfigLoadProperties fills that same object from a classpath file. signData and submitUrl
 * then sign outgoing fields and check incoming replies through SDKUtil. createHtml renders signed
 * fields as a POST form, and getAllRequestParam turns a servlet request back into a map. The three
 * config loaders report problems by returning a message string; they return an empty string on
 * success and do not throw.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.acpsdkutil;

import com.unionpay.acp.sdk.CertUtil;
import com.unionpay.acp.sdk.HttpClient;
import com.unionpay.acp.sdk.SDKConfig;
import com.unionpay.acp.sdk.SDKUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneModulesEngine;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class AcpUtil {
	/**
	 * Keeps only non-blank values, trimmed, then signs the copy. For example, {"a":" 1 ","b":""}
	 * becomes {"a":"1"} before signing. Each value is cast to String, so a non-String value throws
	 * ClassCastException.
	 */
	public static Map<String, String> signData(Map<String, ?> contentData,
			String encoding) {
		Entry obj = null;
		Map<String, String> submitFromData = new HashMap<String, String>();
		for (Iterator it = contentData.entrySet().iterator(); it.hasNext();) {
			obj = (Entry) it.next();
			String value = (String) obj.getValue();
			if (StringUtils.isNotBlank(value)) {
				submitFromData.put((String) obj.getKey(), value.trim());
			}
		}

		SDKUtil.sign(submitFromData, encoding);
		return submitFromData;
	}

	public static String createHtml(String action,
			Map<String, String> hiddens) {
		StringBuffer sf = new StringBuffer();
		sf.append("<form id = \"payOrderForm\" action=\""
				+ action
				+ "\" method=\"post\">");
		// A null or empty map still yields a form with only the submit button.
		if (null != hiddens && 0 != hiddens.size()) {
			Set<Entry<String, String>> set = hiddens.entrySet();
			Iterator<Entry<String, String>> it = set.iterator();
			while (it.hasNext()) {
				Entry<String, String> entry = it.next();
				String key = entry.getKey();
				String value = entry.getValue();
				// Keys and values are HTML-escaped so quotes or angle brackets in signed data
				// cannot break the attribute markup.
				sf.append("<input type=\"hidden\" name=\"" + StringEscapeUtils.escapeHtml(key) + "\" value=\""
						+ StringEscapeUtils.escapeHtml(value) + "\"/>");
			}
		}
		sf.append("<input type='submit'  value='' style='cursor:pointer;'/>");
		sf.append("</form>");
		return sf.toString();
	}

	public static Map<String, String> getAllRequestParam(
			final HttpServletRequest request) {
		Map<String, String> res = new HashMap<String, String>();
		Enumeration<?> parameterNames = request.getParameterNames();
		if (null != parameterNames) {
			while (parameterNames.hasMoreElements()) {
				// getParameter returns only the first value of a repeated parameter, so extra
				// values are dropped.
				String en = (String) parameterNames.nextElement();
				String value = request.getParameter(en);
				res.put(en, value);
				// A null or empty value is removed right after it is put, so the result holds only
				// non-empty parameters.
				if (res.get(en) == null || "".equals(res.get(en))) {
					res.remove(en);
				}
			}
		}
		return res;
	}
	public static  String initConfigLoadProperties() {
		String msg = "";
		InputStream is = null;
		try {
			is = Thread.currentThread().getContextClassLoader().getResourceAsStream("acp_sdk.properties");
			if (is!=null){
				Properties res = new Properties();
				res.load(is);
				// Properties are pushed into the SDK configuration only when the file was found
				// and loaded without an IOException.
				SDKConfig.getConfig().loadProperties(res);
			}else {
				msg = "支付配置文件不存在,请与管理员联系！";
				return msg;
			}
		} catch (IOException e) {
			e.printStackTrace();
			msg = "加载支付配置文件异常,请与管理员联系！";
			return msg;
		} finally {
			// Closing in finally covers both the success path and the IOException path.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return msg;
	}
	public static  String initConfig(String paymentId) {
	    String msg = "";

	    try {

	        // Any exception from this lookup or from the delegated call produces the "2" message
	        // instead of propagating.
	        ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);

			   return initConfig(hm);
	    } catch (Exception e) {
	        e.printStackTrace();
	        msg = "加载支付配置文件异常2,请与管理员联系！";
	        return msg;
	    }

	}
	
	public static  String initConfig(ConcurrentHashMapExt hm) {
		String msg = "";
		//以下信息非商户号，商户请勿改动
		String frontTransUrl ="https://gateway.95516.com/gateway/api/frontTransReq.do";
		String backTransUrl = "https://gateway.95516.com/gateway/api/backTransReq.do";
		String singleQueryUrl = "https://gateway.95516.com/gateway/api/queryTrans.do";
		String batchTransUrl = "https://gateway.95516.com/gateway/api/batchTrans.do";
		String fileTransUrl = "https://filedownload.95516.com/";
		String signCertType = "PKCS12";

		try {

			//以下参数需要在商户号配置信息里面进行维护
			String signCertPath ;
			String signCertPwd ;
			String validateCertDir ;

			// Each of the three required keys returns its own message at once when absent, before
			// anything is written to SDKConfig, so a missing key leaves the previous configuration
			// untouched.
			if (hm.containsKey("signCertPath")) {
				signCertPath = (String) hm.get("signCertPath");
			} else {
				msg = "参数signCertPath没有配置，请与管理员联系！";
				return msg;
			}
			if (hm.containsKey("signCertPwd")) {
				signCertPwd = (String) hm.get("signCertPwd");
			} else {
				msg = "参数signCertPwd没有配置，请与管理员联系！";
				return msg;
			}
			if (hm.containsKey("validateCertDir")) {
				validateCertDir = (String) hm.get("validateCertDir");
			} else {
				msg = "参数validateCertDir没有配置，请与管理员联系！";
				return msg;
			}
			// The optional keys override the gateway defaults above only when present;
			// signCertType otherwise stays PKCS12.
			if (hm.containsKey("frontTransUrl")) {
				frontTransUrl = (String) hm.get("frontTransUrl");
			}
			if (hm.containsKey("backTransUrl")) {
				backTransUrl = (String) hm.get("backTransUrl");
			}
			if (hm.containsKey("singleQueryUrl")) {
				singleQueryUrl = (String) hm.get("singleQueryUrl");
			}
			if (hm.containsKey("batchTransUrl")) {
				batchTransUrl = (String) hm.get("batchTransUrl");
			}
			if (hm.containsKey("fileTransUrl")) {
				fileTransUrl = (String) hm.get("fileTransUrl");
			}
			if (hm.containsKey("signCertType")) {
				signCertType = (String) hm.get("signCertType");
			}
			SDKConfig sdkConfig = SDKConfig.getConfig();
			sdkConfig.setFrontRequestUrl(frontTransUrl);
			sdkConfig.setSignCertPath(signCertPath);
			sdkConfig.setSignCertPwd(signCertPwd);
			sdkConfig.setBackRequestUrl(backTransUrl);
			sdkConfig.setBatchTransUrl(batchTransUrl);
			sdkConfig.setSingleQueryUrl(singleQueryUrl);
			sdkConfig.setFileTransUrl(fileTransUrl);
			sdkConfig.setSignCertType(signCertType);
			sdkConfig.setValidateCertDir(validateCertDir);
			// Runs after every setter so certificate loading sees the new paths and password. A
			// failure here returns the "3" message.
			CertUtil.init();
		} catch (Exception e) {
			e.printStackTrace();
			msg = "加载支付配置文件异常3,请与管理员联系！";
			return msg;
		}
		return msg;
	}
	
	public static Map<String, String> submitUrl(Map<String, String> submitFromData,
			String requestUrl, String encoding) {
		String resultString = "";
		// Both timeouts are 30000.
		HttpClient hc = new HttpClient(requestUrl, 30000, 30000);
		try {
			int status = hc.send(submitFromData, encoding);
			// Only a 200 status keeps the body. Any other status, or an exception during send,
			// leaves resultString empty.
			if (200 == status) {
				resultString = hc.getResult();
			}
		} catch (Exception e) {
			 e.printStackTrace();
		}
		
		Map<String, String> resData = new HashMap<String, String>();
		// An empty body yields an empty map with no "state" key, which callers can tell apart from
		// "-1" (a signature that failed validation). "0" means validation passed, and the raw
		// reply is kept under "resultString" in both of those cases.
		if(null != resultString && !"".equals(resultString)){
			// 将返回结果转换为map
			resData = SDKUtil.convertResultStringToMap(resultString);
			if (SDKUtil.validate(resData, encoding)) {
				resData.put("state", "0");//验签成功
			}else{
				resData.put("state", "-1");//验签失败
			}
			resData.put("resultString", resultString);
		}
		
		return resData;
	}
}
