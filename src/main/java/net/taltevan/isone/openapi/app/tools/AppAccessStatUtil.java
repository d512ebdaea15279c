package net.taltevan.isone.openapi.app.tools;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.openapi.IsoneOpenApiEngine;

import org.json.JSONObject;

public class AppAccessStatUtil {
    /**
     * 保存访问记录
     *
     * @param jApp
     * @param method
     * @param isSuccess
     * @throws Exception
     */
    public static synchronized void logAccess(
            JSONObject jApp,
            String method,
            boolean isSuccess) throws Exception {
        String appKey = AuthAppValueUtil.getAppKey(jApp);
        long curTime = System.currentTimeMillis();
        String date = DateUtil.getStringDate(curTime, "yyyyMMdd");

        // Because the method is synchronized on the class, the read, increment and save run as one
        // step within this JVM, so two concurrent calls cannot read the same amount and lose a
        // count.
        JSONObject jAccessStat = IsoneOpenApiEngine.authAppService.getAccessStat(appKey, date);
        if (jAccessStat == null) {
            jAccessStat = new JSONObject();
            jAccessStat.put("appKey", appKey);
            jAccessStat.put("date", date);
            jAccessStat.put("createTime", String.valueOf(curTime));

            // A day's record is added to the app's list only on the call that creates it; later
            // calls that day find it through getAccessStat.
            IsoneOpenApiEngine.authAppService.addAccessStat2List(appKey, date);
        }

        jAccessStat.put("lastAccessTime", String.valueOf(curTime));
        jAccessStat.put("amount", jAccessStat.optInt("amount") + 1);//调用总次数

        // Each method name gets its own nested object holding amount, success and error. For
        // example, the first failing call to a method leaves amount 1 and error 1, with success
        // absent.
        JSONObject jStat = jAccessStat.optJSONObject(method);
        if (jStat == null) {
            jStat = new JSONObject();
            jAccessStat.put(method, jStat);
        }
        jStat.put("amount", jStat.optInt("amount") + 1);//接口调用总次数
        if (isSuccess) {
            jStat.put("success", jStat.optInt("success") + 1);//接口调用成功次数
        } else {
            jStat.put("error", jStat.optInt("error") + 1);//接口调用失败次数
        }

        IsoneOpenApiEngine.authAppService.saveAccessStat(appKey, date, jAccessStat);
    }

    /**
     * 获取当日该app的接口消耗次数数据
     *
     * @param appKey
     * @return
     * @throws Exception
     */
    public static JSONObject getTodayAccessStat(String appKey) throws Exception {
        String date = DateUtil.getStringDate(System.currentTimeMillis(), "yyyyMMdd");

        JSONObject jAccessStat = IsoneOpenApiEngine.authAppService.getAccessStat(appKey, date);
        // No record for today means no calls yet, so an amount of 0 lets checkMaxCall compare the
        // limit against zero.
        if (jAccessStat == null) {
            jAccessStat = new JSONObject();
            jAccessStat.put("amount", 0);
        }
        return jAccessStat;
    }
}
