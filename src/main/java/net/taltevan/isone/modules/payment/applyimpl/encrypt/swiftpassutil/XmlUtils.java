/*
 * Converts between parameter maps and the channel's XML messages. parseXML writes a flat xml
 * document with one CDATA-wrapped element per non-empty entry, and toMap decodes response bytes
 * and hands the text to ClientResponseHandler.parseXml.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.swiftpassutil;

import java.util.Map;
import java.util.SortedMap;

import net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpayv2util.client.ClientResponseHandler;

/**
 * 威富通报文的XML组装与解析
 */
public class XmlUtils {

    /**
     * 写成<xml><k><![CDATA[v]]></k>...</xml>
     */
    public static String parseXML(SortedMap<String, String> parameters) {
        StringBuilder sb = new StringBuilder("<xml>");
        for (Map.Entry<String, String> e : parameters.entrySet()) {
            // Null and empty values produce no element, and because the map is sorted, the
            // elements appear in key order.
            if (e.getValue() == null || e.getValue().length() == 0) {
                continue;
            }
            sb.append("<").append(e.getKey()).append("><![CDATA[").append(e.getValue())
                    .append("]]></").append(e.getKey()).append(">");
        }
        sb.append("</xml>");
        return sb.toString();
    }

    /**
     * 把XML应答按charset解码后解析为Map
     */
    public static Map<String, String> toMap(byte[] xmlBytes, String charset) throws Exception {
        // An unknown charset name makes the String constructor throw UnsupportedEncodingException
        // before any parsing.
        return ClientResponseHandler.parseXml(new String(xmlBytes, charset));
    }
}
