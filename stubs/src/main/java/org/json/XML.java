/*
 * Stand-in for org.json's XML (the project's org.json is a patched one that no registry serves): only
 * toJSONObject(String). Each element becomes a name; repeated elements gather into a JSONArray; attributes become
 * names of their element; an element's text is its value, or "content" beside attributes or children.
 * The XML itself is read by the JDK's parser.
 */
package org.json;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XML {

    public static JSONObject toJSONObject(String string) {
        JSONObject o = new JSONObject();
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = f.newDocumentBuilder().parse(new InputSource(new StringReader(string))).getDocumentElement();
            o.accumulate(root.getTagName(), element(root));
        } catch (JSONException e) {
            throw e;
        } catch (Exception e) {
            throw new JSONException(e.getMessage(), e);
        }
        return o;
    }

    private static Object element(Element e) {
        JSONObject o = new JSONObject();
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node a = attrs.item(i);
            o.accumulate(a.getNodeName(), JSONObject.stringToValue(a.getNodeValue()));
        }
        StringBuilder text = new StringBuilder();
        NodeList children = e.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node c = children.item(i);
            if (c instanceof Element) {
                o.accumulate(c.getNodeName(), element((Element) c));
            } else if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(c.getNodeValue());
            }
        }
        String t = text.toString().trim();
        if (o.length() == 0) {
            return t.isEmpty() ? "" : JSONObject.stringToValue(t);
        }
        if (!t.isEmpty()) {
            o.accumulate("content", JSONObject.stringToValue(t));
        }
        return o;
    }
}
