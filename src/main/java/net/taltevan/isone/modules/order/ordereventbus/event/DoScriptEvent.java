/*
 * Runs the seller's enabled order scripts whose trigger text contains the current event name
 * against the order in the event context, then writes one order log entry that sums up the run.
 * onEvent reads the order and updater details from the context map and skips orders that fail the
 * configured condition. It compiles each matching script once through a JavaScript ScriptEngine,
 * keeps it in ScriptCache, and evaluates it with bindings set for this call. Errors, script
 * descriptions and script names build up in three StringBuilders across the loop, and the outer
 * finally block turns them into the log entry.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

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

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;
import net.taltevan.isone.modules.script.SAASAPIHelper;
import net.taltevan.isone.modules.script.ScriptCache;
import net.taltevan.isone.modules.script.ScriptHelper;
import net.taltevan.isone.modules.script.ScriptUtils;
import net.taltevan.isone.modules.script.bean.Script;
import net.taltevan.isone.modules.script.bean.ScriptEventResult;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 执行脚本事件
 * 
 */
public class DoScriptEvent implements EventHandler {

    /**
     * Name returned by getEventName; onEvent matches scripts against its eventName parameter, not
     * this field.
     */
    private String eventName;

    /**
     * Rule expression passed to OrderRuleHelper.isMatch; orders that do not match get no script
     * run and no log entry.
     */
    private String condition;

    /**
     * When true, the first script failure is rethrown to the caller after the log entry is
     * written; when false, the failure is recorded for the log and the loop moves on to the next
     * script.
     */
    private boolean throwException = Boolean.FALSE;

    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {

        // All context values are read up front because the outer finally block needs them for the
        // log entry even when scripts fail.
        String orderId = (String) ctx.get(EventConstants.ORDER_ID);
        String userId = (String) ctx.get(EventConstants.ORDER_UPDATE_USER_ID);
        String realName = (String) ctx.get(EventConstants.ORDER_UPDATE_USER_NAME);
        String time = (String) ctx.get(EventConstants.ORDER_UPDATE_TIME);
        String ip = (String) ctx.get(EventConstants.ORDER_UPDATE_IP);
        Object jObject = ctx.get(EventConstants.ORDER_OBJECT);
        String curActionEventName = (String) ctx.get(EventConstants.ACTION_EVENT_NAME);
        // A missing order is rejected before any script or log work; a value of another type fails
        // the cast below with ClassCastException.
        if (jObject == null) {

            throw new Exception("订单对象为空。");

        }

        JSONObject jOrder = (JSONObject) jObject;

        // The handler returns 1 on every normal path, including this early exit.
        if (!OrderRuleHelper.isMatch(jOrder, this.condition)) {

            return 1;

        }

        // Set as soon as one script's trigger matches; if it stays false, no log entry is written
        // at all.
        boolean recordLog = Boolean.FALSE;
        StringBuilder errMsg = new StringBuilder(1024);
        StringBuilder scriptEventNames = new StringBuilder(512);
        StringBuilder scriptEventDesc = new StringBuilder(512);
        try {

            String sellerId = OrderUtil.getSellerId(jOrder);
            String serverType = "order";
            List<Script> scriptList = ScriptUtils.getEnableScriptList(sellerId, serverType);
            String scriptContent = null;
            String scriptMainFun = null;
            String scriptEventType = null;
            for (Script script : scriptList) {

                scriptEventType = script.getEventTrigger();
                // Plain substring test: a trigger "orderPaidAfter,orderCancelAfter" matches
                // eventName "orderCancelAfter" because indexOf returns 15, not -1.
                if (scriptEventType.indexOf(eventName) < 0) {
                    continue;
                }

                recordLog = Boolean.TRUE;

                scriptContent = script.getContent();
                scriptMainFun = script.getMainFunName();
                ScriptEventResult scriptEventResult = null;

                try {

                    if (null != scriptContent && scriptContent.length() > 0) {

                        // Compiled scripts are looked up by their full text, so scripts with
                        // identical content share one CompiledScript and its engine.
                        CompiledScript compiledScript = (CompiledScript) ScriptCache.get(scriptContent);

                        if (null == compiledScript) {

                            // A new engine is created only on a cache miss; the global bindings
                            // set here (helper, saas, out) stay with that engine for every later
                            // reuse from the cache.
                            ScriptEngineManager manager = new ScriptEngineManager();
                            ScriptEngine engine = manager.getEngineByName("JavaScript");
                            Bindings globalScope = engine.getBindings(ScriptContext.GLOBAL_SCOPE);
                            globalScope.put("helper", ScriptHelper.getInstance());
                            globalScope.put("saas", SAASAPIHelper.getInstance());

                            globalScope.put("out", System.out);

                            // Without Compilable support, or when compile throws, compiledScript
                            // stays null and a message is added to errMsg.
                            if (engine instanceof Compilable) {

                                try {
                                    Compilable compEngine = (Compilable) engine;
                                    compiledScript = compEngine.compile(scriptContent);
                                    ScriptCache.put(scriptContent, compiledScript);
                                } catch (ScriptException exx) {

                                    exx.printStackTrace();
                                    System.out.println(scriptContent);
                                    errMsg.append("当前脚本服务不支持预编译，无法处理脚本信息，请与管理员联系。").append("<BR/>");
                                    errMsg.append("异常信息：").append(ExceptionUtil.getStackMsg(exx)).append("<BR/>");
                                }

                            } else {
                                errMsg.append("当前脚本服务不支持预编译，无法处理脚本信息，请与管理员联系。");
                            }


                        }

                        // A fresh result object for each script lets the script send a description
                        // or an exception text back through the result binding.
                        scriptEventResult = new ScriptEventResult();

                        // Every caller that hits the same cache entry shares this engine, so the
                        // engine-scope bindings are set, the script is evaluated and the main
                        // function is invoked under one lock; otherwise another thread could
                        // replace order or result between the put calls and the evaluation.
                        synchronized (compiledScript.getEngine()) {
                            Bindings engineScope = compiledScript.getEngine().getBindings(ScriptContext.ENGINE_SCOPE);
                            engineScope.put("order", jOrder);
                            engineScope.put("result", scriptEventResult);
                            engineScope.put("ip", ip);
                            engineScope.put("userId", userId);
                            engineScope.put("userName", realName);

                            // eval runs the top-level code, which also defines the script's
                            // functions, so the named main function can only be invoked after
                            // this.
                            compiledScript.eval();

                            if (StringUtils.isNotBlank(scriptMainFun)) {
                                Invocable inv = (Invocable) compiledScript.getEngine();
                                inv.invokeFunction(scriptMainFun.trim());
                            }
                        }

                        // A script reports failure by setting an exception text on result;
                        // throwing it here sends it down the same catch path as engine errors.
                        if (null != scriptEventResult) {
                            String exceptionInfo = scriptEventResult.getException();
                            if (StringUtils.isNotBlank(exceptionInfo)) {
                                throw new Exception(exceptionInfo);
                            }
                        }



                    } else {

                        // Empty script content is recorded as an error for the log but throws
                        // nothing.
                        errMsg.append("脚本ID：").append(script.getId()).append("<BR/>");
                        errMsg.append("脚本名称：").append(script.getName()).append("<BR/>");
                        errMsg.append("没有脚本可执行").append("<BR/>");

                    }

                } catch (Exception ex) {

                    errMsg.append("脚本ID：").append(script.getId()).append("<BR/>");
                    errMsg.append("脚本名称：").append(script.getName()).append("<BR/>");
                    errMsg.append("执行出异常，信息为：").append(ExceptionUtil.getStackMsg(ex)).append("<BR/>");
                    if (this.throwException) {
                        throw ex;
                    } else {
                        ex.printStackTrace();
                        continue;
                    }

                } finally {

                    // Runs for every matched script, whether it succeeded, failed, was skipped
                    // with continue or rethrew, so the log lists each matched script name and any
                    // description it set.
                    if (null != scriptEventResult) {
                        String descInfo = scriptEventResult.getDesc();
                        if (StringUtils.isNotBlank(descInfo)) {
                            scriptEventDesc.append(descInfo).append("<BR/>");
                        }
                    }

                    // Names are joined with <BR/> separators; for example, scripts A then B give
                    // "A<BR/>B".
                    if (scriptEventNames.length() == 0) {
                        scriptEventNames.append(script.getName());
                    } else {
                        scriptEventNames.append("<BR/>").append(script.getName());
                    }

                }

            }


        } catch (Exception ex) {

            // Catches failures from loading the script list and exceptions rethrown by the inner
            // catch, adding their stack text to errMsg for the log.
            ex.printStackTrace();

            errMsg.append(ExceptionUtil.getStackMsg(ex));
            if (this.throwException) {
                throw ex;
            }

        } finally {

            // Runs even when an exception propagates, so a failed run is logged before the caller
            // sees the exception.
            if (recordLog) {

                StringBuilder sb = new StringBuilder(128);
                sb.append("执行外部脚本事件").append("<BR/>");
                sb.append("事件名称：").append(DoScriptEvent.class.getSimpleName()).append("<BR/>");
                sb.append("事件触发点：").append(curActionEventName).append("<BR/>");
                sb.append("脚本名称：").append(scriptEventNames).append("<BR/>");
                JSONObject jUpdateLog = new JSONObject();
                jUpdateLog.put("ip", ip);
                jUpdateLog.put("userId", userId);
                jUpdateLog.put("realName", realName);
                // The updater merchant fields are fixed values rather than taken from the context.
                jUpdateLog.put("updateMid", "head_merchant");
                jUpdateLog.put("updateMerName", "系统平台");
                jUpdateLog.put("time", time);
                jUpdateLog.put("description", sb.toString());
                jUpdateLog.put("oldValue", "");

                // Any error text marks the whole run as failed (OLT120), even if other matched
                // scripts succeeded; otherwise OLT116 is logged with the collected descriptions or
                // a plain success message.
                if (errMsg.length() > 0) {

                    jUpdateLog.put("newValue", "执行失败，异常信息为：" + errMsg);
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);

                } else {

                    if (scriptEventDesc.length() > 0) {
                        jUpdateLog.put("newValue", scriptEventDesc);
                    } else {
                        jUpdateLog.put("newValue", "执行成功。");
                    }
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT116, jUpdateLog);

                }

            }

        }

        return 1;

    }

    @Override
    public String getEventName() {

        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public boolean isThrowException() {
        return throwException;
    }

    public void setThrowException(boolean throwException) {
        this.throwException = throwException;
    }


}
