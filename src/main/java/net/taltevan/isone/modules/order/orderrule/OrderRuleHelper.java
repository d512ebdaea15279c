/*
 * Decides whether an order JSON object matches a rule string. isMatch splits the string on
 * semicolons into alternatives, any one of which suffices, and isMatchOneRule splits an
 * alternative on commas into conditions that must all hold. A condition whose first
 * colon-separated part is javascript runs as a cached compiled script against the order. Any other
 * condition compares a field read by getValueFromJOrder with a list of allowed values.
 */
package net.taltevan.isone.modules.order.orderrule;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.SimpleScriptContext;

import net.taltevan.isone.modules.order.Helper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.JAVAScriptEvalResult;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONString;

public class OrderRuleHelper {

    static Log log = LogFactory.getLog(OrderRuleHelper.class);

    /**
     * Shared across threads through the synchronized wrapper and keyed by the full generated
     * script text; the map keeps insertion order, so once a put makes it hold 5001 entries the
     * earliest inserted one is evicted, capping it at 5000.
     */
    public static Map scriptCache = Collections.synchronizedMap(new LinkedHashMap() {
        protected boolean removeEldestEntry(Map.Entry eldest) {
            if (size() > 5000) {
                return true;
            }
            return false;
        }

        ;
    });

    /**
     * Only these six types count; anything else, including JSONObject, JSONArray, null or other
     * Number subclasses, returns false.
     */
    public static boolean checkObjIsBaseType(Object obj) throws Exception {
        if (obj instanceof String || obj instanceof Integer || obj instanceof Long || obj instanceof Boolean || obj instanceof Float || obj instanceof Double) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isMatch(JSONObject jOrder, String stateString) throws Exception {

        // A blank rule string places no constraint, so every order matches; for example a;b,c
        // matches when a holds, or when both b and c hold.
        if (StringUtils.isBlank(stateString)) {
            return true;
        }
        String[] rules = stateString.trim().split(";");
        for (String rule : rules) {
            if (isMatchOneRule(jOrder, rule)) {
                return true;
            }
        }
        return false;
    }


    /**
     * 通过 jOrder 和多节 key 获取到订单中的某个属性字段值
     */
    public static String getValueFromJOrder(JSONObject jOrder, String ruleKey) throws Exception {
        String returnStr = null;
        // Splits the key into path segments; all but the last must be nested JSON objects.
        String[] subKeys = Helper.getDotCompose(ruleKey);
        int i = 0;
        Object obj = null;
        int subKeyLength = subKeys.length;
        if (subKeyLength == 1) {
            // With one segment, a base-type value is returned as text and a missing key gives
            // null.
            Object value = jOrder.opt(subKeys[0]);
            if (value != null) {
                returnStr = checkObjIsBaseType(value) ? String.valueOf(value) : (String) value;
            }
            return returnStr;
        } else {
            JSONObject jsonObject = jOrder.optJSONObject(subKeys[0]);
            if (jsonObject == null) {
                return returnStr;
            }
            // For segments [a, b, c] this loop descends into a and then b and stops with i at the
            // last index, so the next loop runs once, for c; a missing object along the way gives
            // null.
            for (i = 1; i < subKeyLength - 1; i++) {
                jsonObject = jsonObject.optJSONObject(subKeys[i]);
                if (jsonObject == null) {
                    return returnStr;
                }
            }
            for (; i < subKeyLength; i++) {
                obj = jsonObject.opt(subKeys[i]);
                // A nested object or array as the final value leaves the result null, and so does
                // a null or non-base value below.
                if (obj instanceof JSONObject) {
                    jsonObject = (JSONObject) obj;
                } else if (obj instanceof JSONString) {
                    //不能取带有json对象和json字符串属性的属性
                    if (i == subKeyLength - 1) {
                        returnStr = (String) obj;
                    }
                    return returnStr;
                } else if (obj instanceof JSONArray) {
                    //不能取带有json对象和json字符串属性的属性
                    return returnStr;
                } else {
                    if (checkObjIsBaseType(obj)) {
                        returnStr = String.valueOf(obj);
                    }
                }
            }
        }
        return returnStr;
    }

    private static boolean isMatchOneRule(JSONObject jOrder, String rule) throws Exception {
        // Each comma-separated condition must hold; the first failing one ends the check with
        // false.
        String[] states = rule.split(",");
        String[] typeAndValues = null;
        int typeAndValuesLength = 0;
        for (String state : states) {
            try {
                typeAndValues = state.split(":");

                if (typeAndValues == null) {
                    continue;
                }
                typeAndValuesLength = typeAndValues.length;

                // Only the text between the first and second colon is evaluated as the expression.
                if (typeAndValuesLength > 1 && typeAndValues[0].equals("javascript")) {
                    if (!isMatchJavascriptStatement(jOrder, typeAndValues[1])) {
                        return false;
                    }
                    continue;
                }
                if (isMatchOrderBaseStatement(jOrder, state)) {
                    continue;
                }
                return false;
            } catch (Exception e) {
                log.error(OrderUtil.getOrderAliasCode(jOrder) + " 订单无法正确匹配规则，规则为：" + rule, e);
                return false;
            }
        }
        return true;
    }

    private static boolean isMatchJavascriptStatement(JSONObject jOrder, String statement) throws Exception {
        // The order reaches the script through this wrapper, and the script writes its verdict
        // into evalResult.
        OrderScriptHelper orderScriptHelper = new OrderScriptHelper();
        orderScriptHelper.setOrder(jOrder);
        JAVAScriptEvalResult evalResult = new JAVAScriptEvalResult();
        // eval
        StringBuffer strScript = new StringBuffer();
        // The statement is placed inside single quotes and passed to eval, and this whole text is
        // the cache key, so equal statements reuse one compiled script.
        strScript.append("result.match = eval('" + statement + "');");
        String scriptString = strScript.toString();

        CompiledScript script = null;
        script = (CompiledScript) scriptCache.get(scriptString);
        if (script == null) {
            // On a cache miss a new engine is created and the script is compiled; an engine
            // without Compilable raises an exception, which the caller turns into a non-match.
            ScriptEngineManager engineMgr = new ScriptEngineManager();
            ScriptEngine engine = engineMgr.getEngineByName("ECMAScript");
            if (!(engine instanceof Compilable)) {
                throw new Exception("JSR223 需要支持Compilable接口的脚本引擎。");
            }
            Compilable compiler = (Compilable) engine;
            script = compiler.compile(scriptString);
            scriptCache.put(scriptString, script);
        }

        // A fresh context on each call binds order and result, so the shared compiled script keeps
        // no per-order state.
        SimpleScriptContext scriptContext = new SimpleScriptContext();
        scriptContext.setAttribute("order", orderScriptHelper, SimpleScriptContext.ENGINE_SCOPE);
        scriptContext.setAttribute("result", evalResult, SimpleScriptContext.ENGINE_SCOPE);

        //throws ScriptException
        script.eval(scriptContext);
        return evalResult.isMatch();
    }

    private static boolean isMatchOrderBaseStatement(JSONObject jOrder, String statement) throws Exception {
        String[] keyAndValues = Helper.getEqualSignCompose(statement);
        // A statement that the helper does not split into a key part and a value part cannot
        // match.
        if (keyAndValues.length == 1) {
            return false;
        }
        try {
            String key = keyAndValues[0];
            String[] values = Helper.getVerticalBarCompose(keyAndValues[1]);
            String keyValue_order = getValueFromJOrder(jOrder, key);
            for (String value : values) {
                try {
                    // A blank field value never matches, whatever the allowed values are.
                    if (StringUtils.isBlank(keyValue_order)) {
                        return false;
                    }
                    // The comparison is exact and case-sensitive; one equal alternative is enough.
                    if (keyValue_order.equals(value)) {
                        return true;
                    }
                } catch (Exception e1) {
                }
            }
            return false;
        } catch (Exception e) {
            log.error(OrderUtil.getOrderAliasCode(jOrder) + " 订单无法获取正确的属性值，属性值为：" + statement, e.getCause());
            return false;
        }

    }

}
