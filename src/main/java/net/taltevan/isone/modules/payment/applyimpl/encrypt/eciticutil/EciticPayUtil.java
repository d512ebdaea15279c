/*
 * Helpers for China CITIC bank messages. getFileContent joins the non-blank lines of a file.
 * parseReturnDataResult and decryptDataResult first verify a signed response with
 * ECCryptoLocalProcessor. They get the trusted certificate from the pigeon content store under
 * "eciticBankPublic_cer", which holds JSON with a field of the same name. parseReturnDataResult
 * then maps each child of a stream element to its text. parseDataResult does the same kind of
 * mapping for an XPath the caller chooses, with no signature check.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.eciticutil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.json.JSONObject;

public class EciticPayUtil {

	public EciticPayUtil() {
	}

	/*
	 * 读取文件内容， 一行则直接读出， 多行则去除换行和空白行
	 */
	public static String getFileContent(String filePath) throws Exception {
		StringBuffer buffer = new StringBuffer();

		File file = new File(filePath);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String tempString = null;
			int line = 1;
			// readLine drops the line endings, and lines that are empty or only whitespace are
			// skipped. The rest are joined with no separator, so the lines "ab", "", "cd" give
			// "abcd".
			while ((tempString = reader.readLine()) != null) {
				if (StringUtils.isNotBlank(tempString)) {
					buffer.append(tempString);
				}
			}
			reader.close();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e1) {
				}
			}
		}
		
		return buffer.toString();
	}
	
	
	public static Map<String, String> parseReturnDataResult(String signResMsg) throws Exception {
		
		/**
		 * ** 获取信任证书 *
		 */
		String trustedCrt = "";
		// If nothing is stored or the value is blank, trustedCrt stays empty and verify is still
		// called with it.
		String bankCertificate = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent("eciticBankPublic_cer");
		if (StringUtils.isNotBlank(bankCertificate)) {
			JSONObject jBankCer = new JSONObject(bankCertificate);
			trustedCrt = jBankCer.optString("eciticBankPublic_cer");
		}
		
		/**
		 * ** 调用ECrypto组件验证签名 *
		 */
		ECCryptoLocalProcessor processor = new ECCryptoLocalProcessor();
		processor.setTrustedCertificate(trustedCrt);
		byte[] source = processor.verify(signResMsg);
		String sourceMessage = new String(source);

		/**  *sourceMessage为XML文档按需解析即可 */
		Map<String, String> resultMap = new HashMap<String, String>();
		if (StringUtils.isNotBlank(sourceMessage)) {

			SAXReader reader = new SAXReader();
			// 禁止解析外部实体
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			ByteArrayInputStream input = new ByteArrayInputStream(sourceMessage.getBytes());

			Document doc = reader.read(input);
			// Selects the direct child elements of every stream element. The map key is the
			// element name and the value is its text. A name that repeats keeps the text of the
			// last match.
			List<Node> nodeList = doc.selectNodes("//stream/*");

			for (Node node : nodeList) {
				resultMap.put(node.getName(), node.getText());
			}
		}
		return resultMap;
	}
	
	
	/**
	 * Performs the same certificate lookup and verification as parseReturnDataResult, but returns
	 * the verified text without parsing it.
	 */
	public static String decryptDataResult(String signResMsg) throws Exception {
		
		/**
		 * ** 获取信任证书 *
		 */
		String trustedCrt = "";
		String bankCertificate = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent("eciticBankPublic_cer");
		if (StringUtils.isNotBlank(bankCertificate)) {
			JSONObject jBankCer = new JSONObject(bankCertificate);
			trustedCrt = jBankCer.optString("eciticBankPublic_cer");
		}
		
		/**
		 * ** 调用ECrypto组件验证签名 *
		 */
		ECCryptoLocalProcessor processor = new ECCryptoLocalProcessor();
		processor.setTrustedCertificate(trustedCrt);
		byte[] source = processor.verify(signResMsg);
		return new String(source);
	}

	
	public static Map<String, String> parseDataResult(String tranData, String selectNodeName) throws Exception {

		/**  *tranData为XML文档按需解析即可 */
		Map<String, String> resultMap = new HashMap<String, String>();
		if (StringUtils.isNotBlank(tranData)) {

			SAXReader reader = new SAXReader();
			// 禁止解析外部实体
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			ByteArrayInputStream input = new ByteArrayInputStream(tranData.getBytes());

			Document doc = reader.read(input);
			List<Node> nodeList = doc.selectNodes(selectNodeName);

			for (Node node : nodeList) {
				resultMap.put(node.getName(), node.getText());
			}
		}
		return resultMap;
	}
}
