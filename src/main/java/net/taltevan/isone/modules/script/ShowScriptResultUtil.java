/*
 * Runs every enabled script of a given display type against a JSON object and joins their text
 * results. getShowScriptResultInfo picks the delimiter and keeps exceptions from reaching callers,
 * the merId overload fetches scripts through ScriptUtils and concatenates their output, and the
 * Script overload compiles or reuses from ScriptCache and runs one script. Each script writes into
 * a ShowScriptResult bound as result, and its info is what gets collected.
 */
package net.taltevan.isone.modules.script;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import net.taltevan.isone.modules.script.bean.Script;
import net.taltevan.isone.modules.script.bean.ShowScriptResult;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class ShowScriptResultUtil {

    /**
     * 获取脚本的显示结果
     * @param jObj
     * @param engineScopeParams
     * @param merId
     * @param showScriptType
     * @param resultDelimiter
     * @return
     */
    public static String getShowScriptResultInfo(JSONObject jObj, Map engineScopeParams, String merId, String showScriptType, String resultDelimiter) {
        // A null object or blank type returns null before any script is looked up; a blank
        // delimiter falls back to <BR/>, and any exception from the run is printed and also turns
        // into null.
        if (null == jObj || StringUtils.isBlank(showScriptType)) {
            return null;
        }
        String delimiter = "<BR/>";
        if (StringUtils.isNotBlank(resultDelimiter)) {
            delimiter = resultDelimiter;
        }
        String result = null;
        try {
            result = getScriptResult(jObj, engineScopeParams, merId, showScriptType, delimiter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    private static String getScriptResult(JSONObject jObj, Map engineScopeParams, String merId, String showScriptType, String resultDelimiter) throws Exception {
        List<Script> scriptList = ScriptUtils.getEnableScriptList(merId, showScriptType);
        // No enabled scripts gives null, whereas scripts that all produce blank output give an
        // empty string.
        if (null == scriptList || scriptList.size() == 0) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        for(Script script: scriptList) {
            if (null == script) {
                continue;
            }
            try {
                // A failing script is printed and skipped so the rest still run; a blank output
                // adds neither text nor delimiter.
                String subResult = getScriptResult(jObj, engineScopeParams, script);
                if (StringUtils.isNotBlank(subResult)) {
                    result.append(subResult);
                    result.append(resultDelimiter);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        int length = result.length();
        if (length > 0) {
            // Every appended result is followed by the delimiter, so cutting its length once
            // strips the trailing one: outputs a and b with <BR/> build a<BR/>b<BR/> and return
            // a<BR/>b.
            result.delete(length - resultDelimiter.length(), length);
        }
        return result.toString();

    }

    private static String getScriptResult(JSONObject jObj, Map engineScopeParams, Script script) throws Exception {
        ShowScriptResult showScriptResult = new ShowScriptResult();
        String scriptContent = script.getContent();
        String scriptMainFun = script.getMainFunName();

        // Empty content skips compilation and returns the info of the fresh ShowScriptResult
        // untouched.
        if (null == scriptContent || scriptContent.length() <= 0) {
            return showScriptResult.getInfo();
        }

        // Compiled scripts are cached by their full source text, so scripts with identical content
        // share one compiled form and one engine, while any edit to the content compiles anew.
        CompiledScript compiledScript = (CompiledScript) ScriptCache.get(scriptContent);
        if (null == compiledScript) {
            // The global-scope bindings are set only when a new engine is created on a cache miss;
            // cached scripts keep the helper and out bindings of the engine they were compiled
            // with.
            ScriptEngineManager manager = new ScriptEngineManager();
            ScriptEngine engine = manager.getEngineByName("ECMAScript");
            Bindings globalScope = engine.getBindings(ScriptContext.GLOBAL_SCOPE);
            globalScope.put("helper",ScriptHelper.getInstance());
            globalScope.put("out", System.out);

            if (!( engine instanceof Compilable)) {
                //当前脚本服务不支持编译，无法处理脚本信息
                throw new Exception("\u5f53\u524d\u811a\u672c\u670d\u52a1\u4e0d\u652f\u6301\u9884\u7f16\u8bd1\uff0c\u65e0\u6cd5\u5904\u7406\u811a\u672c\u4fe1\u606f\uff0c\u8bf7\u4e0e\u7ba1\u7406\u5458\u8054\u7cfb\u3002");
            }

            try {
                Compilable compEngine = (Compilable) engine;
                compiledScript = compEngine.compile(scriptContent);
                // Two threads missing the cache together may each compile, and the later put
                // replaces the earlier entry.
                ScriptCache.put(scriptContent, compiledScript);
            } catch (ScriptException exx) {
                exx.printStackTrace();
                //当前脚本服务不支持编译，无法处理脚本信息
                throw new Exception("\u5f53\u524d\u811a\u672c\u670d\u52a1\u4e0d\u652f\u6301\u9884\u7f16\u8bd1\uff0c\u65e0\u6cd5\u5904\u7406\u811a\u672c\u4fe1\u606f\uff0c\u8bf7\u4e0e\u7ba1\u7406\u5458\u8054\u7cfb\u3002", exx);
            }

        }
        // These bindings belong to the cached engine, so every call with the same content writes
        // into the same scope; calls on one engine take turns, so each run sees its own values.
        // Keys from an earlier call's engineScopeParams stay visible unless overwritten.
        synchronized (compiledScript.getEngine()) {
            Bindings engineScope = compiledScript.getEngine().getBindings(ScriptContext.ENGINE_SCOPE);
            engineScope.put("result", showScriptResult);
            engineScope.put("obj", jObj);
            if (null != engineScopeParams) {
                Iterator engineScopeIterator = engineScopeParams.keySet().iterator();
                Object objKey = null;
                Object objValue = null;
                while(engineScopeIterator.hasNext()) {
                    objKey = engineScopeIterator.next();
                    objValue = engineScopeParams.get(objKey);
                    engineScope.put(objKey.toString(), objValue);
                }
            }
            // eval runs the script's top-level code first, which defines its functions, and only
            // then can the trimmed main function name be invoked; a script with no main name
            // relies on its top-level code alone.
            compiledScript.eval();
            if (StringUtils.isNotBlank(scriptMainFun)) {
                Invocable inv = (Invocable) compiledScript.getEngine();
                inv.invokeFunction(scriptMainFun.trim());
            }
        }
        // The info is read after the synchronized block from the ShowScriptResult created for this
        // call, so later runs rebinding result do not change it.
        return showScriptResult.getInfo();
    }
}
