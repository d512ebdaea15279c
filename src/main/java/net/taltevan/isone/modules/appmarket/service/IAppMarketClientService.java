/*
 * Declares the client side of the app market: stored configuration, buyer registration, a market
 * URL built from the servlet request and response, a user's app list, a download list, per-page
 * data and app logs as JSON, and file upload and URL lookup. Most calls are keyed by a user name
 * or user id, and lists come either whole or by start and count.
 */
package net.taltevan.isone.modules.appmarket.service;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taltevan.is1.appmarket.bean.App;
import net.taltevan.is1.appmarket.bean.BuyerRegistration;
import net.taltevan.is1.appmarket.bean.FileInfo;
import net.taltevan.isone.modules.appmarket.bean.Config;
import net.taltevan.isone.modules.appmarket.bean.QueEntry;

import org.json.JSONObject;

public interface IAppMarketClientService {

    Config getConfig() throws Exception;

    void saveConfig(Config config) throws Exception;

    void register(BuyerRegistration registration) throws Exception;

    String getAppMarketUrl(App.AppType appType, String username, HttpServletRequest request, HttpServletResponse response) throws Exception;

    void addMyApps(String username, App app) throws Exception;

    /**
     * Size and list calls both come with and without an app type, so paging can run over all of a
     * user's apps or over one type.
     */
    long getMyAppsSize(String userId) throws Exception;
    long getMyAppsSize(String userId, App.AppType appType) throws Exception;

    List<App> getMyApps(String username, int start, int count) throws Exception;
    List<App> getMyApps(String username, App.AppType appType, int start, int count) throws Exception;

    void deleteMyApp(String username, String appId, App.AppType appType) throws Exception;

    /**
     * Download entries are keyed by user and app id; isDownloading and deleteDownloading use the
     * same pair, while getAllDownloadList takes no user.
     */
    void addToDownloadList(String username, String appId, String appName, String md5) throws Exception;

    boolean isDownloading(String username, String appId) throws Exception;

    List<QueEntry> getDownloadList(String username) throws Exception;

    List<QueEntry> getAllDownloadList() throws Exception;

    void deleteDownloading(String username, String appId) throws Exception;

    JSONObject getPageData(String userId, String pageId) throws Exception;

    void setPageData(String userId, String pageId, JSONObject data) throws Exception;

    /**
     * The key overloads add a third key to the user and page pair used by the two-argument forms.
     */
    JSONObject getPageData(String userId, String pageId, String key) throws Exception;

    void setPageData(String userId, String pageId, String key, JSONObject data) throws Exception;

    void addAppLog(String userId, String logType, String key, JSONObject log) throws Exception;

    List<JSONObject> getAppLogList(String userId, String logType, String key) throws Exception;

    FileInfo upload(HttpServletRequest request, String filename, long size) throws Exception;

    String getUrl(String appId, String file) throws Exception;


}
