/*
 * Reads and edits the parameter table kept inside a pay-interface JSON under the "values" key,
 * where each parameter JSONObject is stored under its own innerName. getParameters fetches that
 * table, and the other three methods all go through it. addParameter and removeParameter change
 * the passed JSON in place. Every method accepts a null pay interface and then does nothing or
 * returns an empty result.
 */
package net.taltevan.isone.modules.payment;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 获取支付方式参数表
 */
public class PayInterfaceUtil {

    private final static String VALUES_KEY = "values";

    /**
     * 获取payInterface中的parameters
     * 
     * @param jPayInterface
     * @return
     * @throws Exception
     */
    public static JSONObject getParameters(JSONObject jPayInterface)
                                                                    throws Exception {
        if (jPayInterface == null) {
            return null;
        }

        // Null when optJSONObject finds no object under values; the methods below treat that as an
        // empty table.
        return jPayInterface.optJSONObject(VALUES_KEY);
    }

    /**
     * 向payInterface中添加parameter
     * 
     * @param jPayInterface
     * @param jParameter
     * @throws Exception
     */
    public static void addParameter(JSONObject jPayInterface,
                                    JSONObject jParameter) throws Exception {
        if (jPayInterface == null) {
            return;
        }

        // The table is created before innerName is checked, so a parameter with a blank innerName
        // still leaves an empty values object in the interface; jParameter itself must not be
        // null, because it is read right after.
        JSONObject values = getParameters(jPayInterface);
        if (values == null) {
            values = new JSONObject();
            jPayInterface.put(VALUES_KEY, values);
        }

        String innerName = jParameter.optString("innerName");
        if (StringUtils.isBlank(innerName)) {
            return;
        }

        // A second parameter with the same innerName replaces the first.
        values.put(innerName, jParameter);
    }

    /**
     * 删除payInterface中的参数
     * 
     * @param jPayInterface
     * @param innerName
     *            参数名称
     * @return true：删除成功；false:删除不成功，没有找到该innerName
     * @throws Exception
     */
    public static boolean removeParameter(JSONObject jPayInterface,
                                          String innerName) throws Exception {
        if (jPayInterface == null) {
            return false;
        }

        JSONObject values = getParameters(jPayInterface);
        if (values == null) {
            return false;
        }

        JSONObject jParameter = values.optJSONObject(innerName);
        if (jParameter == null) {
            return false;
        }

        // Only reached when the name maps to an object, so the boolean tells the caller whether
        // anything was removed.
        values.remove(innerName);
        return true;
    }

    /**
     * 获取payInterface中所有参数
     * 
     * @param jPayInterface
     * @return
     * @throws Exception
     */
    public static List<JSONObject> getPayInterfaceParameters(
                                                             JSONObject jPayInterface) throws Exception {
        // The result is never null; a null interface or a missing table gives an empty list.
        List<JSONObject> result = new Vector<JSONObject>();
        if (jPayInterface == null) {
            return result;
        }
        JSONObject values = getParameters(jPayInterface);
        if (values == null) {
            return result;
        }

        // The order follows the map's iteration; every value is cast to JSONObject, so a
        // non-object entry in values throws, while null entries are skipped.
        Map ms = values.getObjectMap();
        Iterator it = ms.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            JSONObject value = (JSONObject) entry.getValue();
            if (value == null) {
                continue;
            }
            result.add(value);
        }

        return result;
    }

}
