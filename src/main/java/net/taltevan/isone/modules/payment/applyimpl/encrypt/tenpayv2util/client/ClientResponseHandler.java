/*
 * Reads the XML response of a back-end call. setContent stores the raw text and replaces the
 * parameters with the root's child elements via parseXml. isTenpaySign recomputes the sign from
 * those parameters with the shared RequestHandler rule. The key and charset must be set before
 * isTenpaySign, and parseXml is static and also used by XmlUtils.toMap.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpayv2util.client;

import java.io.StringReader;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpayv2util.RequestHandler;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpayv2util.util.MD5Util;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 财付通后台接口的应答：解析XML应答的各元素为参数并验证签名
 */
public class ClientResponseHandler {

    private String key = "";
    /**
     * Charset used to encode the sign source for hashing; it stays GBK unless setCharset is given
     * a non-empty name.
     */
    private String charset = "GBK";
    private String content = "";
    private SortedMap<String, String> parameters = new TreeMap<String, String>();

    public void setKey(String key) {
        this.key = key;
    }

    public void setCharset(String charset) {
        if (charset != null && charset.length() > 0) {
            this.charset = charset;
        }
    }

    public String getContent() {
        return content;
    }

    /**
     * 设置应答内容并解析根元素下的子元素
     */
    public void setContent(String content) throws Exception {
        this.content = content;
        // The map is cleared before parsing, so if parseXml throws, content already holds the new
        // text and no parameters remain.
        parameters.clear();
        parameters.putAll(parseXml(content));
    }

    public String getParameter(String parameter) {
        String s = parameters.get(parameter);
        return (null == s) ? "" : s;
    }

    public void setParameter(String parameter, String parameterValue) {
        parameters.put(parameter, parameterValue == null ? "" : parameterValue.trim());
    }

    /**
     * 按请求签名规则重算签名，与应答的sign比较（不区分大小写）；没有sign时为false
     */
    public boolean isTenpaySign() {
        String tenpaySign = getParameter("sign");
        if ("".equals(tenpaySign)) {
            return false;
        }
        // buildSignSource skips the sign element, so the received sign never enters its own check.
        String sign = MD5Util.MD5Encode(RequestHandler.buildSignSource(parameters, key), charset);
        return sign.equalsIgnoreCase(tenpaySign);
    }

    /**
     * 把<root><a>1</a><b>2</b></root>解析为{a=1,b=2}
     */
    public static SortedMap<String, String> parseXml(String xml) throws Exception {
        SortedMap<String, String> map = new TreeMap<String, String>();
        if (xml == null || xml.trim().length() == 0) {
            return map;
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // This parser feature makes any DOCTYPE declaration fail the parse, so entity declarations
        // are never processed.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml.trim())));
        // Only direct children of the root element are read; the text of any deeper elements is
        // concatenated into their parent's value.
        NodeList children = doc.getDocumentElement().getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            // Whitespace text between elements is skipped, a repeated element name keeps its last
            // value, and values are trimmed.
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                map.put(node.getNodeName(), node.getTextContent().trim());
            }
        }
        return map;
    }
}
