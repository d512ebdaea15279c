package net.taltevan.isone.commons;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * XML to nested maps.
 */
public class XMLUtil {

    /**
     * The children of the root element by name: an element with children becomes a map, one
     * without becomes its trimmed text, and a name that repeats becomes a list of those values.
     */
    public static Map<String, Object> Dom2Map(String xml) throws DocumentException {
        Document doc = DocumentHelper.parseText(xml);
        return element2Map(doc.getRootElement());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> element2Map(Element element) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (Iterator<Element> it = element.elementIterator(); it.hasNext();) {
            Element child = it.next();
            Object value = child.elements().isEmpty() ? child.getTextTrim() : element2Map(child);
            Object old = map.get(child.getName());
            if (old == null) {
                map.put(child.getName(), value);
            } else if (old instanceof List) {
                ((List<Object>) old).add(value);
            } else {
                List<Object> list = new ArrayList<Object>();
                list.add(old);
                list.add(value);
                map.put(child.getName(), list);
            }
        }
        return map;
    }
}
