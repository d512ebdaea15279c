/*
 * Holds where a URL resolves to: the app id, the target URL, extra parameters and how to reach it,
 * in the form returned by IUrlRuleService.getUrlTarget and taken by IPageExecutor.doTarget.
 */
package net.taltevan.isone.modules.appmarket.bean;

import java.util.Map;

public class UrlTarget {

    /**
     * The four delivery kinds a target can name.
     */
    public enum Method {
        forward, privatePage,appUrl,appPage
    }
    String appId;
    String targetUrl;
    Method method;

    Map targetParams;

    public Map getTargetParams() {
        return targetParams;
    }

    public void setTargetParams(Map targetParams) {
        this.targetParams = targetParams;
    }

    public Method getMethod() {
        return method;
    }

    public void setMethod(Method method) {
        this.method = method;
    }


    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }
}
