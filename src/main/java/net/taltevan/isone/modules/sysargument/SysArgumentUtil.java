/*
 * Helpers for system argument objects, which hold a values object mapping each key to an entry
 * object whose value field carries the setting. Readers go through getValues and getValue and turn
 * misses into null, "", false or 0, depending on the helper. The setters read the whole argument
 * from sysArgumentService, change one entry and write the whole argument back. A blank merchant id
 * becomes head_merchant in the lookups that take one, but not in the setters.
 */
package net.taltevan.isone.modules.sysargument;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import net.taltevan.isone.modules.IsoneModulesEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class SysArgumentUtil {

    public static final String WEB_DOMAIN = "webDomain";

    public static final String COOKIE_SECURITY_KEY = "cookie_security_key";

    public static final String SNS_SECURITY_KEY = "sns_security_key";

    public static final String CARD_SECURITY_KEY = "card_security_key";

    public static JSONObject getValues(String merchantId, String columnId) throws Exception {
        // A blank merchant id falls back to the head_merchant argument.
        if (StringUtils.isBlank(merchantId)) {
            merchantId = "head_merchant";
        }
        JSONObject jSysArgument = IsoneModulesEngine.sysArgumentService.getSysArgument(merchantId, columnId);
        return SysArgumentUtil.getValues(jSysArgument);
    }

    public static JSONObject getValues(JSONObject jSysArgument) throws Exception {
        if (jSysArgument == null)
            return null;
        // Gives null when the argument is null or its values member is missing or not an object.
        return jSysArgument.optJSONObject("values");
    }

    /**
     * A null argument is ignored. A missing values object is created first, and an existing entry
     * under key is replaced.
     */
    public static void addValue(JSONObject jSysArgument, String key, JSONObject value) throws Exception {
        if (jSysArgument == null)
            return;
        JSONObject values = getValues(jSysArgument);
        if (values == null) {
            values = new JSONObject();
            jSysArgument.put("values", values);
        }
        values.put(key, value);
    }

    public static boolean removeValue(JSONObject jSysArgument, String key) throws Exception {
        if (jSysArgument == null)
            return false;
        JSONObject values = getValues(jSysArgument);
        if (values == null)
            return false;
        // Returns true only when key held an object and was removed; a key holding a non-object
        // value is left in place and false is returned.
        JSONObject value = values.optJSONObject(key);
        if (value == null)
            return false;
        values.remove(key);
        return true;
    }

    public static JSONObject getValue(JSONObject jSysArgument, String key) throws Exception {
        if (jSysArgument == null)
            return null;
        JSONObject values = getValues(jSysArgument);
        if (values == null)
            return null;
        return values.optJSONObject(key);
    }

    public static String getStringValue(JSONObject jSysArgument, String key) throws Exception {
        if (jSysArgument != null) {
            JSONObject jValue = getValue(jSysArgument, key);
            if (jValue != null) {
                // The value is trimmed; a missing argument or entry gives "".
                return jValue.optString("value").trim();
            }
        }
        return "";
    }

    public static boolean getBoolValue(JSONObject jSysArgument, String key) throws Exception {
        if (jSysArgument != null) {
            JSONObject jValue = getValue(jSysArgument, key);
            if (jValue != null) {
                // A missing or non-boolean value gives false; org.json's optBoolean also accepts
                // the string "true" in any case.
                return jValue.optBoolean("value");
            }
        }
        return false;
    }

    public static boolean getBoolValue(JSONObject jSysArgument, String key, boolean defaultValue) throws Exception {
        if (jSysArgument != null) {
            JSONObject jValue = getValue(jSysArgument, key);
            // defaultValue is used only when the argument or entry is missing; an entry without a
            // boolean value still gives false.
            if (jValue != null) {
                return jValue.optBoolean("value");
            }
        }
        return defaultValue;
    }

    public static List<JSONObject> getSysArgumentValues(JSONObject jSysArgument) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (jSysArgument != null) {
            JSONObject values = getValues(jSysArgument);
            if (values == null) {
                return result;
            }
            Map ms = values.getObjectMap();
            if (ms.size() > 0) {
                // Copying into a TreeMap orders the result by key name, e.g. keys b then a yield
                // a's entry first. Every stored entry must be a JSONObject or the cast throws, and
                // null entries are skipped.
                TreeMap treeMap = new TreeMap(ms);
                Set s = treeMap.entrySet();
                for (Iterator it = s.iterator(); it.hasNext(); ) {
                    Map.Entry entry = (Map.Entry) it.next();

                    JSONObject value = (JSONObject) entry.getValue();

                    if (value == null) {
                        continue;
                    }
                    result.add(value);
                }
            }
        }
        return result;
    }

    public static JSONObject getSysArgument(String merchantId, String columnId, String key) throws Exception {
        if (StringUtils.isBlank(merchantId)) {
            merchantId = "head_merchant";
        }
        // Returns null while the engine's sysArgumentService is unset, before any lookup.
        if (IsoneModulesEngine.sysArgumentService == null) {
            return null;
        }
        JSONObject jSysArgument = IsoneModulesEngine.sysArgumentService.getSysArgument(merchantId, columnId);

        return getValue(jSysArgument, key);

    }


    public static String getSysArgumentStringValue(JSONObject values, String key) {
        try {
            if (values == null) {
                return null;
            }
            JSONObject jValue = values.optJSONObject(key);
            if (jValue == null) {
                return null;
            }
            String value = jValue.optString("value");
            // A missing or blank value gives null here, unlike the merchant-id overload, which
            // gives "". Errors are printed and also turn into null.
            if (!StringUtils.isNotBlank(value)) {
                return null;
            }
            return value;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    public static long getSysArgumentLongValue(JSONObject values, String key) {
        try {
            if (values == null) {
                return 0;
            }
            JSONObject jValue = values.optJSONObject(key);
            if (jValue == null) {
                return 0;
            }
            // A missing entry or a non-numeric value gives 0, so 0 cannot be told apart from an
            // unset key.
            long value = jValue.optLong("value");
            return value;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

    }

    public static String getSysArgumentStringValue(String merchantId, String columnId, String key) {
        try {
            JSONObject domain = SysArgumentUtil.getSysArgument(merchantId, columnId, key);
            if (domain == null) {
                return "";
            }
            String value = domain.optString("value");
            if (!StringUtils.isNotBlank(value)) {
                return "";
            }
            return value;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

    }

    /**
     * A missing argument, a missing entry and errors all give false.
     */
    public static boolean getSysArgumentBooleanValue(String merchantId, String columnId, String key) {
        try {
            JSONObject jSysArgument = SysArgumentUtil.getSysArgument(merchantId, columnId, key);
            if (jSysArgument == null) {
                return false;
            }
            boolean value = jSysArgument.optBoolean("value");
            return value;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    public static void setSystemArgumentStringValue(String merchantId, String columnId, String key, String value) throws Exception {
        JSONObject jSysArgument = IsoneModulesEngine.sysArgumentService.getSysArgument(merchantId, columnId);
        // When nothing is stored, a new argument carrying merchantId and columnId is built so the
        // saved object identifies its owner. No head_merchant fallback applies here.
        if (jSysArgument == null) {
            jSysArgument = new JSONObject();
            jSysArgument.put("merchantId", merchantId);
            jSysArgument.put("columnId", columnId);
        }

        JSONObject domain = SysArgumentUtil.getValue(jSysArgument, key);
        if (domain == null) {
            domain = new JSONObject();
            // addValue links the new entry into values before the put below, so the value set on
            // domain ends up in the saved argument.
            SysArgumentUtil.addValue(jSysArgument, key, domain);
        }
        domain.put("value", value);

        IsoneModulesEngine.sysArgumentService.updateSysArgument(jSysArgument, merchantId, columnId);
    }


    /**
     * Same read-change-write as the string setter, storing a boolean value.
     */
    public static void setSystemArgumentBooleanValue(String merchantId, String columnId, String key, boolean value) throws Exception {
        JSONObject jSysArgument = IsoneModulesEngine.sysArgumentService.getSysArgument(merchantId, columnId);
        JSONObject domain = SysArgumentUtil.getValue(jSysArgument, key);
        if (domain == null) {
            domain = new JSONObject();
            SysArgumentUtil.addValue(jSysArgument, key, domain);
        }
        domain.put("value", value);

        IsoneModulesEngine.sysArgumentService.updateSysArgument(jSysArgument, merchantId, columnId);
    }


}
