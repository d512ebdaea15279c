/*
 * Declares the app editor service. It keeps an ordered list of effective templates per app,
 * adding, removing and reordering template ids. It saves, reads and deletes pages by app and type
 * or template, and keeps versioned snapshots of pages, listed a page at a time. Versions can be
 * fetched by version id as a string. It also covers mapping lookups by page id, cache refresh for
 * a template by keys, and checking whether a URL is already used.
 */
package net.taltevan.isone.modules.appEditor;

import java.util.List;

import net.taltevan.isone.modules.appEditor.bean.Page;

import org.json.JSONObject;

public interface IAppEditorService {

    public List<String> getEffectiveTemplates(String appId) throws Exception;

    public void reOrder(String appId, List<String> templateIds) throws Exception;

    public JSONObject refreshCache(String templateId, String cacheKeys) throws Exception;

    public JSONObject addToEffectiveTemplates(String appId, String templateId) throws Exception;

    public void removeFromEffectiveTemplate(String appId, String templateId) throws Exception;

    public Page getPage(String appId, String pageId) throws Exception;

    public List<Page> getPages(String appId, String typeId) throws Exception;

    public void savePage(String appId, String typeId, Page page) throws Exception;

    public void deletePage(String appId, String templateId, String pageId) throws Exception;

    public String addPageVersion(String templateId, String pageId, String versionId, Page page) throws Exception;

    /**
     * Returns one slice of a page's versions, chosen by page index and page size.
     */
    public List<Page> getPageVersions(String appId, String templateId, String pageId, int pageindex, int pagesize) throws Exception;

    public void deletePageVersion(String appId, String templateId, String pageId, String versionId) throws Exception;

    public void savePageVersion(String templateId, Page page) throws Exception;

    public String getPageVersionString(String versionId) throws Exception;

    public Page getPageByPageId(String appId, String templateId, String pageId) throws Exception;

    public String getMapping(String pageId) throws Exception;

    JSONObject checkUrlIsRepeat(String url, String pageId) throws Exception;
}
