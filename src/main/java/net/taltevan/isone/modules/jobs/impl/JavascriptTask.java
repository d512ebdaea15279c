/*
 * Runs one page of a marketplace app as a scheduled task. The JSON string saved by init() is
 * parsed only in exec(). It is flattened into a string map together with the app id, page id and
 * the app's md5, then passed to the page executor, and the output map is discarded.
 */
package net.taltevan.isone.modules.jobs.impl;

import java.util.HashMap;
import java.util.Map;

import net.taltevan.is1.appmarket.bean.App;
import net.taltevan.isone.modules.appmarket.Is1AppMarketEngine;
import net.taltevan.isone.modules.jobs.ITask;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 执行应用市场中指定应用的内部页面的任务，应用、页面和页面参数都来自任务参数。
 */
public class JavascriptTask implements ITask {
    String params;

    @Override
    public void init(String params) throws Exception {
        this.params = params;
    }

    @Override
    public String getParams() throws Exception {
        return params;
    }

    @Override
    public void exec() throws Exception {
        /**
         * params格式是 json格式，如下：
         * {appId:'', pageId:'', params:{arg_name:'arg_value',...}}
         */

        JSONObject jParams = new JSONObject(this.params);
        // getString and getJSONObject throw when appId, pageId or params is missing, so malformed
        // input fails in exec() rather than in init().
        String appId = jParams.getString("appId");
        String pageId = jParams.getString("pageId");
        JSONObject params = jParams.getJSONObject("params");
        JSONArray names = params.names();
        Map paramsMap = new HashMap();
        // names() is null for an empty params object, which leaves only the three fixed entries
        // below.
        if(names!=null){
            for (int i = 0; i < names.length(); i++) {
                String name = names.optString(i);
                if (StringUtils.isNotBlank(name)) {
                    // Each value is stored in its string form, and blank keys are dropped.
                    String value = params.optString(name);
                    paramsMap.put(name, value);
                }
            }
        }
        // These are put after the loop, so they override any same-named entries taken from params.
        paramsMap.put("appId", appId);
        paramsMap.put("pageId", pageId);
        App app = Is1AppMarketEngine.appPages.getApp(appId);
        paramsMap.put("appMd5", app.getMd5());
        Map output = new HashMap();
        Is1AppMarketEngine.pageExecutor.execInternalPage(appId, pageId, null, paramsMap, output);
    }
}
