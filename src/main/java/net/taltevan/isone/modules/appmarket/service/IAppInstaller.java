/*
 * Declares installation work keyed by user and template: queueing an app by id, URL and name,
 * installing from a URL or from an App, installing per user or in bulk through installAll, and
 * reading app and page info as JSON.
 */
package net.taltevan.isone.modules.appmarket.service;

import net.taltevan.is1.appmarket.bean.App;

import org.json.JSONObject;

public interface IAppInstaller {

    public void que(String userId,String template_id,String appId,String url, String name) throws Exception;

    public void install(String userId,String template_id, String url) throws Exception;

    public void installApp(App app, String userId, String template_id) throws Exception;

    public void installAll() throws Exception;

    public void installApps(String userId,String template_id) throws Exception;

    public void CollectAppInfos(App app)throws Exception;
    public JSONObject getAppInfo(String appId)throws Exception;
    public JSONObject getPageInfo(String appId, String pageId) throws Exception;

}
