/*
 * Sends HTTP POST bodies (plain or SOAP) and turns XML replies into org.json objects. Every XML
 * helper first goes through readXmlData, which yields null for blank input, so each public parser
 * returns null rather than an empty object when given nothing. Parse errors propagate to the
 * caller as exceptions. doReturnDataXMLParse finds the first element of a given name below the
 * root and copies its attributes; selectNodes maps XPath matches by name to their text;
 * parseXmlToJson recursively folds the whole tree into nested objects.
 */
package net.taltevan.thirdinterface.zhaoshang.utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import net.taltevan.isone.modules.order.ExceptionUtil;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.json.JSONObject;

public class ZSAppUtil {
	/**
	 * 普通post请求
	 * 
	 * @param postUrl
	 * @param post_data
	 * @param contentType
	 *            默认为application/x-www-form-urlencoded
	 * @return
	 */
	public static String doPost(String postUrl, String post_data, String contentType) {

		// A blank or null type falls back to form encoding, so callers of the plain post may pass
		// null.
		if (StringUtils.isBlank(contentType)) {
			contentType = "application/x-www-form-urlencoded";
		}

		HttpURLConnection connection = null;

		StringBuffer retData = new StringBuffer();
		try {
			URL url = new URL(postUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);

			// 设置请求方式
			connection.setRequestMethod("POST");
			// 设置传送的信息类型
			connection.setRequestProperty("Content-Type", contentType);
			connection.setRequestProperty("Content-Length",
					String.valueOf(post_data.length()));

			// The body is sent as UTF-8 bytes, and the response is only read after this write and
			// flush.
			OutputStream outputStream = connection.getOutputStream();
			outputStream.write(post_data.getBytes("utf-8"));
			outputStream.flush();

			// Any status other than 200 becomes an exception, which the catch below turns into the
			// ERR_ text instead of reading a body.
			if (connection.getResponseCode() != 200) {
				throw new RuntimeException("Failed : HTTP error code : "
						+ connection.getResponseCode());
			}

			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(connection.getInputStream(), "utf-8"));

			String ret = null;
			// readLine drops line terminators, so a multi-line response comes back joined into one
			// line.
			while ((ret = bufferedReader.readLine()) != null) {
				retData.append(ret);
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Failures are not thrown to the caller: the result is any text read so far followed
			// by "ERR_" and the stack message, so callers can only tell failure from a reply by
			// that text.
			retData.append("ERR_" + ExceptionUtil.getStackMsg(e));
		} finally {
			// Runs on both success and failure, so the connection is released either way.
			if (connection != null) {
				connection.disconnect();
			}
		}

		return retData.toString();
	}

	private static Document readXmlData(String xmlData) throws Exception {
		if (StringUtils.isBlank(xmlData)) {
			return null;
		}
		// The reader is non-validating, and the feature set next makes any input containing a
		// DOCTYPE declaration fail with an exception instead of being parsed.
		SAXReader reader = new SAXReader(false);
		// 禁止DOCTYPE，防止外部实体注入
		reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

		ByteArrayInputStream input = new ByteArrayInputStream(
				xmlData.getBytes("utf-8"));
		Document doc = reader.read(input);

		return doc;
	}

	/**
	 * 解析返回的xml数据 格式一般是 <soap:Envelope
	 * xmlns:soap="http://www.w3.org/2003/05/soap-envelope"><soap:Body>
	 * <zs:MatchMember xmlns:zs="urn:zs_login:access"> <matchmember
	 * openid="" isReg="" countStr="" nameStr="" IDStr="" phoneStr=""
	 * tokenStr=""/></zs:MatchMember></soap:Body> </soap:Envelope>
	 * 
	 * @param subNode
	 *            matchmember
	 * @param xmlData
	 * @return
	 * @throws Exception
	 */
	public static JSONObject doReturnDataXMLParse(String subNode,
			String xmlData) throws Exception {
		// 如果没配置值 则不进行解析
		Document doc = readXmlData(xmlData);
		if (doc == null) {
			return null;
		}

		Element root = doc.getRootElement();

		Element nodeEL = findElement(root, subNode);

		if (nodeEL == null) { // 如果没有此节点 返回NULL 而不是返回返回来的那段文本
			return null;
		}

		JSONObject jResult = new JSONObject();

		// Each attribute becomes a string entry: for the sample envelope above, matchmember's
		// openid, isReg and the other attributes appear as keys with their raw values. An element
		// with no attributes yields an empty object.
		List<Attribute> attrList = nodeEL.attributes();
		for (Attribute attr : attrList) {
			jResult.put(attr.getName(), attr.getValue());
		}

		return jResult;
	}

	/**
	 * Looks among the direct children of parent first and only then descends into each child in
	 * document order, returning the first hit. Parent itself is never compared, so the root
	 * element cannot be found by name; null means no descendant matches.
	 */
	private static Element findElement(Element parent, String name) {
		Element found = parent.element(name);
		if (found != null) {
			return found;
		}
		List<Element> children = parent.elements();
		for (Element child : children) {
			found = findElement(child, name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * SOAPXml POST请求
	 * 
	 * @param postUrl
	 * @param xmlData
	 * @return
	 */
	public static String doSoapPost(String postUrl, String xmlData) {
		// Same as doPost with a SOAP 1.2 content type, so the error handling and the ERR_
		// convention are shared.
		return doPost(postUrl, xmlData, "application/soap+xml; charset=utf-8");
	}

	/**
	 * 更方便地获取指定节点的值
	 * 
	 * @param xmlData
	 * @param xPath
	 * @return
	 * @throws Exception
	 */
	public static JSONObject selectNodes(String xmlData, String xPath)
			throws Exception {

		Document doc = readXmlData(xmlData);

		if (doc == null) {
			return null;
		}

		JSONObject jNode = new JSONObject();

		List<Node> nodeList = doc.selectNodes(xPath);

		// Each match is keyed by its node name, so when several matched nodes share a name, only
		// the last one's text remains.
		for (Node node : nodeList) {
			jNode.put(node.getName(), node.getText());
		}
		return jNode;
	}

	/**
	 * 获取整个XML文件的节点及其文本的一个JSON
	 * 
	 * @param xmlData
	 * @return
	 * @throws Exception
	 */
	public static JSONObject parseXmlToJson(String xmlData) throws Exception {
		Document doc = readXmlData(xmlData);

		if (doc == null) {
			return null;
		}

		JSONObject jNode = new JSONObject();

		// 获取根节点
		Element rootEle = doc.getRootElement();

		// The result has a single key, the root's name, whose value holds the folded children; the
		// root's own attributes and text are not included.
		jNode.put(rootEle.getName(), getChildrenText(rootEle));

		return jNode;
	}

	/**
	 * 获取Element内部的文本
	 * 
	 * @param elem
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getChildrenText(Element elem) throws Exception {
		JSONObject jSubNode = new JSONObject();
		List<Element> elementList = elem.elements();

		// size counts sibling elements. When the parent has more than one child element, each
		// child that itself has children is added with append, which stores it in an array under
		// its name even if it is the only one with that name.
		int size = elementList.size();

		for (Element subEle : elementList) {
			if (subEle.elements().size() > 0) {
				JSONObject jSubChildren = getChildrenText(subEle);
				// For <a><b><c>1</c></b><d>2</d></a>, folding a gives size 2, so b becomes
				// "b":[{"c":"1"}] while leaf d becomes "d":"2". If b were a's only child, it would
				// be "b":{"c":"1"}.
				if (size > 1) {
					jSubNode.append(subEle.getName(), jSubChildren);
				} else {
					jSubNode.put(subEle.getName(), jSubChildren);
				}
			} else {
				// Leaf elements keep only their text, and a later leaf with the same name
				// overwrites the earlier one.
				jSubNode.put(subEle.getName(), subEle.getText());
			}
		}
		return jSubNode;
	}
}
