/*
 * Declares access to an app's installed resources: URL-to-page mappings per template, installing
 * from a zip path or from an App, program and library source text, resource file ids, pages and
 * page types, and each page's attribute configuration as JSON.
 */
package net.taltevan.isone.modules.appmarket.service;

import java.util.List;

import net.taltevan.is1.appmarket.bean.App;
import net.taltevan.isone.modules.appmarket.bean.LibNameSpace;
import net.taltevan.isone.modules.appmarket.bean.Page;
import net.taltevan.isone.modules.appmarket.bean.PageType;
import net.taltevan.isone.modules.appmarket.bean.Url2PageMapping;

import org.json.JSONObject;

/**
 * 管理App的Pages、Programs等资源
 */
public interface IAppPages {

    /**
     * Public mappings are scoped by template id and URL; getUrlMapping takes the same pair without
     * the public qualifier.
     */
    public void setPublicUrlMapping(String templateId, String url, String pageId) throws Exception;

    public void removePublicUrlMapping(String templateId, String url) throws Exception;

    public Url2PageMapping getPublicUrlMapping(String templateId, String url) throws Exception;

    public Url2PageMapping getUrlMapping(String templateId, String url) throws Exception;

    public void installZip(String templateId, String zipPath) throws Exception;

    public void installApp(App app, String templateId) throws Exception;

    public List<Url2PageMapping> getUrl2PageMappings(String templateId) throws Exception;

    public Url2PageMapping getUrl2PageMappingOfApp(String templateId, String appId) throws Exception;

    /**
     * Program content has two get and set pairs, one with and one without the App prefix, each
     * keyed by app id and program id.
     */
    public String getProgramContent(String appId, String programId) throws Exception;

    public String getAppProgramContent(String appId, String programId) throws Exception;

    public void setAppProgramContent(String appId, String programId, String content) throws Exception;

    public void setProgramContent(String appId, String programId, String content) throws Exception;

    /**
     * Resolves a resource file id from an md5 and a URL; getUrlFromFileId maps a file id back to a
     * URL for a given user.
     */
    public String getResFileId(String md5, String url) throws Exception;

    public List<Page> getPages(String appId) throws Exception;
    public List<PageType> getPageTypes(String appId) throws Exception;
    public App getApp(String appId) throws Exception;
    public PageType getPageType(String appId, String typeId) throws Exception;
    public Page getPage(String appId, String pageId) throws Exception;
    public Page getMd5Page(String appId, String type) throws Exception;
    public List<App> getApps(List<String> appIds) throws Exception;

    public List<String> getPrograms(String appId) throws Exception;

    public String getUrlFromFileId(String userId, String fileId) throws Exception;

    /**
     * Attribute configuration is exchanged as a JSONObject per app and page.
     */
    public JSONObject getPageAttrConfig(String appId, String pageId) throws Exception;

    public void setPageAttrConfig(String appId, String pageId, JSONObject config) throws Exception;


    public String getLibraryContent(String appId, String libraryId) throws Exception;

    LibNameSpace getLibNameSpace(String appId) throws Exception;
}
