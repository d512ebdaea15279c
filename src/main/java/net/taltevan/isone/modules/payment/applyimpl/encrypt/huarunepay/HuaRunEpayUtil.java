/*
 * Handles China Resources Bank payment notifications and replies. getReturnDataInfo reads the
 * request body as UTF-8 and hands it to getNotifyData. getNotifyData gathers the fields under
 * CRbank/notifyData and the Signature child of CRbank, and getReturnDataInfo then adds the raw
 * body under "orgData". getReturnBankData builds a reply XML and signs it with XmlSignSecurity,
 * using key paths from the merchant payment parameters. getReturnBackData appends a Signature
 * element to a document's root, and getOrgData removes the first one found there.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.huarunepay;

import com.crbank.netpay.query.XmlSignSecurity;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneModulesEngine;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.json.JSONObject;

public class HuaRunEpayUtil {

	public static Map<String, String> getReturnDataInfo(HttpServletRequest request) throws Exception {

		Map<String, String> resultMap = null;
		try {
			InputStream inStream = request.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(inStream, "UTF-8"));
			String buffer = null; //接受每行读取的内容   
			StringBuffer sb = new StringBuffer(); //构造一个StringBuffer对象用来接受结果  
			// readLine drops the line breaks, so a body spread over several lines is joined with
			// nothing in between.
			while ( (buffer = br.readLine()) != null) {
				sb.append(buffer);
			}
			String notifyMessage = sb.toString();

			resultMap = getNotifyData(notifyMessage);
			// orgData is put in after parsing, so a notifyData child named orgData would be
			// replaced by the raw body.
			resultMap.put("orgData", notifyMessage);
		} catch (IOException e) { //捕获读取异常  
			throw e;
		}
		
		return resultMap;
	}
	
	
	/**
	 * 获取通知内容
	 * @param backData
	 * @return
	 * @throws Exception 
	 */
	public static Map<String, String> getNotifyData(String backData) throws Exception {
		
		// XPath names are case sensitive, so the root element must be named CRbank exactly.
		String selectNodeName = "//CRbank/notifyData/*";
		Map<String, String> resultMap = parseReturnDataResult(backData, selectNodeName);
		String sign = getSignature(backData).get("Signature");
		resultMap.put("Signature", sign);
		return resultMap;
	}

	
	/**
	 * 获取签名部分的值
	 * @param backData
	 * @return
	 * @throws Exception 
	 */
	public static Map<String, String> getSignature(String backData) throws Exception {
		
		String selectNodeName = "//CRbank/*";
		return parseReturnDataResult(backData, selectNodeName);
	}
	

	public static Map<String, String> parseReturnDataResult(String backData, String selectNodeName) throws Exception {

		Map<String, String> resultMap = new HashMap<String, String>();
		if (StringUtils.isNotBlank(backData)) {

			SAXReader reader = new SAXReader();
			// 禁止解析外部实体
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// The string is encoded as UTF-8 before parsing. Blank input gives an empty map, and a
			// repeated element name keeps its last text.
			ByteArrayInputStream input = new ByteArrayInputStream(backData.getBytes("UTF-8"));

			Document doc = reader.read(input);
			List<Node> nodeList = doc.selectNodes(selectNodeName);
			
			for (Node node : nodeList) {
				resultMap.put(node.getName(), node.getText());
			}
		}
		return resultMap;
	}
	
	
	public static String getReturnBankData(JSONObject jPayRec, String serialNo, String retCode, String errMsg) throws Exception {
		
		String paymentId = jPayRec.optString("paymentId");
        // The parameters are looked up by the record's paymentId. privateKeyPath, privateKeyPwd
        // and publicKeyPath are read from them for signing.
        ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
		String privateKeyPath = (String) hm.get("privateKeyPath");      //私钥路径       
		String privateKeyPwd = (String) hm.get("privateKeyPwd");          //密码
		String publicKeyPath = (String) hm.get("publicKeyPath");     //公钥路径
		
		// 组合下返回数据
		StringBuffer buffer = new StringBuffer();
		buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		buffer.append("<CRBank>");
		buffer.append("<CRBankData>");
		buffer.append("<rspHead>");
		// serialNo, retCode and errMsg are put into the XML exactly as passed.
		buffer.append("<serialNo>").append(serialNo).append("</serialNo>");
		buffer.append("<retCode>").append(retCode).append("</retCode>");
		buffer.append("<errMsg>").append(errMsg).append("</errMsg>");
		buffer.append("</rspHead>");
		buffer.append("<rspBody/>");
		buffer.append("</CRBankData>");
		buffer.append("</CRBank>");
		
		XmlSignSecurity xps = new XmlSignSecurity();
		// Signs the built reply with the "utf-8" charset and the "PKCS12" keystore type, and
		// returns the result of BSPaySign.
		return xps.BSPaySign(buffer.toString(), "utf-8", "PKCS12", privateKeyPath, privateKeyPwd, publicKeyPath);
    }
	
	public static String getReturnBackData(String backData, String signedData) throws Exception {
		
		String returnData = "";
		if (StringUtils.isNotBlank(backData)) {

			SAXReader reader = new SAXReader();
			// 禁止解析外部实体
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			ByteArrayInputStream input = new ByteArrayInputStream(backData.getBytes("UTF-8"));

			Document doc = reader.read(input);

			Element root = doc.getRootElement();   //返回文档最外层的节点
			// The Signature element becomes the last child of the root. Blank backData returns ""
			// without parsing.
			Element SignatureEle = root.addElement("Signature");
			SignatureEle.setText(signedData);
			returnData = doc.asXML();
		}
		
		return returnData;
    }
	
	public static String getOrgData(String backData) throws Exception {
		
		String notifyData = "";
		if (StringUtils.isNotBlank(backData)) {

			SAXReader reader = new SAXReader();
			// 禁止解析外部实体
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			ByteArrayInputStream input = new ByteArrayInputStream(backData.getBytes("UTF-8"));

			Document doc = reader.read(input);

			Element root = doc.getRootElement();   //返回文档最外层的节点
			// root.element("Signature") finds the first direct child with that name. asXML then
			// writes the rest of the document back out as text.
			root.remove(root.element("Signature"));
			notifyData = doc.asXML();
		}
		
		return notifyData;
    }
}
