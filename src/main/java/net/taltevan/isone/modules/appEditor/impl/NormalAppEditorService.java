/*
 * Manages, per merchant id, an ordered list of effective app templates, each app's pages and their
 * saved versions, and a url-to-page mapping built from those pages, all kept in the pigeon
 * engine's sorted lists and flex object storage. reOrder and refreshCache walk the effective apps
 * in list order, gather every page url into one map, and put the parsed result in urlMappingCache.
 * getUrlMapping, getPage and checkUrlIsRepeat read that cached mapping, loading it from storage
 * when it is missing. addToEffectiveTemplates and removeFromEffectiveTemplate hold the same
 * per-merchant lock while they change the list and rebuild the mapping. Page and version methods
 * derive their storage keys from mid, appId and pageId.
 */
package net.taltevan.isone.modules.appEditor.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.appEditor.IAppEditorService;
import net.taltevan.isone.modules.appEditor.bean.Page;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;
import net.taltevan.pigeon.util.SoftHashMap;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalAppEditorService implements IAppEditorService {

    /**
     * Engine behind every list, storage, id and lock call; it is injected through setPigeon and
     * must be set before any other method runs.
     */
    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    ISortList getEffectiveList(String mid) throws Exception {
        // One sorted list per merchant holds the effective app ids, and each entry uses the app id
        // as both its key and its object id.
        return pigeon.getListFactory().getList("ape_eft_tmpl_list_" + mid, true);
    }

    /**
     * Returns the ids of the effective app templates, in list order.
     *
     * @return
     * @throws Exception
     */
    @Override
    public List<String> getEffectiveTemplates(String mid) throws Exception {
        ISortList lst = getEffectiveList(mid);
        // Util.getIds takes the object ids from the returned entries, which reOrder sets to the
        // app ids.
        List<SortListObject> objs = lst.getRange(0, 1000);
        return Util.getIds(objs);

    }

    String getUrlMapKey(String mid) {
        return "ape_urlMaps_" + mid;
    }


    /**
     * Parsed url mappings for this service instance, keyed by the same "ape_urlMaps_" + mid key
     * that reOrder uses to save them.
     */
    SoftHashMap urlMappingCache = new SoftHashMap();

    /**
     * Rebuilds the effective template list in the given order and saves the url mapping.
     *
     * @param appIds
     */
    @Override
    public void reOrder(String mid, List<String> appIds) throws Exception {
        try {
            ISortList lst = getEffectiveList(mid);
            // The old entries are deleted first, so after the adds the list holds exactly the ids
            // in appIds, in that order.
            for (SortListObject sobj : lst.getRange(0, 1000)) {
                lst.delete(sobj);
            }
            // build the url mapping object
            Map urlMap = new HashMap();
            for (int i = 0; i < appIds.size(); i++) {
                String appId = appIds.get(i);
                lst.add(new SortListObject(appId, appId));
                // Apps are walked in the new order, so when two apps claim the same url, the
                // HashMap keeps the page of the later one.
                List<Page> pages = getPages(mid, appId);
                for (Page page : pages) {
                    String urlString = page.getUrl();
                    if (StringUtils.isBlank(urlString)) {
                        continue;
                    }
                    // A page may list several urls separated by ";", and blank pieces are skipped;
                    // for example "a;;b" gives the keys "a" and "b".
                    String[] urls = urlString.split(";");
                    for (String url : urls) {
                        if (!StringUtils.isBlank(url)) {
                            urlMap.put(url, page);
                        }
                    }
                }

            }
            /**
             * save the mapping and update the in-memory cache
             */
            urlMap.put("id", getUrlMapKey(mid));
            // The map is turned into JSON text once, and the same text is both stored and parsed
            // for the cache, so storage and cache hold the same content.
            String content = new String(Util.beanToJson(urlMap), "utf-8");
            pigeon.getFlexObjectFactory().saveContent(getUrlMapKey(mid), content);
            JSONObject jMap = new JSONObject(content);
            urlMappingCache.put(getUrlMapKey(mid), jMap);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

    }

    @Override
    public JSONObject refreshCache(String mid, String appId) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            // The mapping is rebuilt from the current effective list only, and unlike reOrder the
            // result is cached but not saved, so getMapping still returns the last saved text.
            List<String> appIds = getEffectiveTemplates(mid);
            // build the url mapping object
            Map urlMap = new HashMap();
            int total = 0;

            for (int i = 0; i < appIds.size(); i++) {
                String theAppId = appIds.get(i);
                List<Page> pages = getPages(mid, theAppId);
                for (Page page : pages) {
                    String urlString = page.getUrl();
                    if (StringUtils.isBlank(urlString)) {
                        continue;
                    }
                    String[] urls = urlString.split(";");
                    for (String url : urls) {
                        if (!StringUtils.isBlank(url)) {
                            urlMap.put(url, page);
                            // Every non-blank url piece is counted, duplicates included, so total
                            // can exceed the number of distinct urls; two apps both listing "x"
                            // count 2 but leave one key.
                            ++total;
                        }
                    }
                }

            }
            urlMap.put("id", getUrlMapKey(mid));
            String content = new String(Util.beanToJson(urlMap), "utf-8");
            JSONObject jMap = new JSONObject(content);
            urlMappingCache.put(getUrlMapKey(mid), jMap);
            jResult.put("code", "0");
            jResult.put("total", total);
            jResult.put("msg", "\u64cd\u4f5c\u5b8c\u6210");

        } catch (Exception e) {
            e.printStackTrace();
            jResult.put("code", "110");
            jResult.put("msg", "\u64cd\u4f5c\u51fa\u73b0\u5f02\u5e38\uff0c\u5f02\u5e38\u4fe1\u606f\u4e3a\uff1a" + e.getMessage());
        }
        return jResult;
    }

    @Override
    public JSONObject checkUrlIsRepeat(String appId, String mid) throws Exception {

        JSONObject jResult = new JSONObject();
        // The result starts as state "ok" and is only switched to "err" when a conflicting url is
        // found.
        jResult.put("state", "ok");
        jResult.put("msg", "\u68c0\u67e5\u6210\u529f");

        JSONObject allMerchantUrlMap = null;
        // The mapping is taken from the cache, or read from storage when it is not cached.
        allMerchantUrlMap = getUrlMapping(mid);
        if (allMerchantUrlMap != null) {

            // take the url map out of the cached mapping
            Map urlMap = allMerchantUrlMap.getObjectMap();
            List<Page> pages = getPages(mid, appId);
            boolean isExists = false;
            Page existsPage = null;
            Page currentPage = null;
            for (Page page : pages) {
                String urlString = page.getUrl();
                if (StringUtils.isBlank(urlString)) {
                    continue;
                }
                if (isExists) {
                    break;
                }
                String[] urls = urlString.split(";");
                for (String url : urls) {

                    if (!StringUtils.isBlank(url)) {
                        // A url is a conflict only if the mapping already has it and the page it
                        // resolves to belongs to a different app, so an app being re-added does
                        // not conflict with its own urls.
                        if (urlMap.containsKey(url)) {

                            // a url already mapped to a page of another app is a conflict
                            Page myPage = getPage(mid, url);
                            if (myPage != null && !StringUtils.equals(myPage.getAppId(), appId)) {
                                existsPage = myPage;
                                currentPage = page;
                                isExists = true;
                                // This leaves the inner loop, and the isExists check at the top of
                                // the next outer pass stops the outer loop, so only the first
                                // conflict is reported.
                                break;
                            }
                        }
                    }
                }
            }

            if (isExists) {
                jResult.put("state", "err");
                // Both pages are serialized with Util.bean2String, so the caller gets the page
                // that already owns the url and the page that asked for it.
                jResult.put("existsPage", new JSONObject(Util.bean2String(existsPage)));
                jResult.put("currentPage", new JSONObject(Util.bean2String(currentPage)));
                return jResult;
            }
            return jResult;
        }
        return jResult;


    }

    @Override
    public JSONObject addToEffectiveTemplates(String mid, String appId) throws Exception {
        // removeFromEffectiveTemplate uses the same lock id, so adds and removes for one merchant
        // run one at a time.
        String lockId = "NormalAppEditorService_addOrRemoveEffectiveTemplates_" + mid; // lock per merchant
        getPigeon().getLock().Lock(lockId);
        try {
            JSONObject jResult = checkUrlIsRepeat(appId, mid);
            // The app is only appended when there is no url conflict; if it is already in the
            // list, the order stays and reOrder just rebuilds the mapping.
            if (StringUtils.equals(jResult.optString("state"), "ok")) {
                ISortList lst = getEffectiveList(mid);
                List<String> appIds = Util.getIds(lst.getRange(0, 1000));
                if (!appIds.contains(appId)) {
                    appIds.add(appId);
                }
                reOrder(mid, appIds);
            }
            return jResult;
        } catch (Exception e) {
            e.printStackTrace();
            JSONObject jResult = new JSONObject();
            // Exceptions return state "error", which differs from the "err" used for url
            // conflicts, so callers must handle both values.
            jResult.put("state", "error");
            jResult.put("msg", "\u64cd\u4f5c\u51fa\u73b0\u5f02\u5e38\uff0c\u5f02\u5e38\u4fe1\u606f\u4e3a\uff1a" + e.getMessage());
            return jResult;
        } finally {
            // The unlock is in finally so the lock is released even when the check or reOrder
            // throws.
            getPigeon().getLock().Unlock(lockId);
        }


    }

    @Override
    public void removeFromEffectiveTemplate(String mid, String appId) throws Exception {
        String lockId = "NormalAppEditorService_addOrRemoveEffectiveTemplates_" + mid; // lock per merchant
        getPigeon().getLock().Lock(lockId);
        try {
            List<String> appIds = getEffectiveTemplates(mid);
            if (appIds.contains(appId)) {
                // List.remove(Object) drops only the first match; the mapping is rebuilt only when
                // the app was present.
                appIds.remove(appId);
                reOrder(mid, appIds);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            getPigeon().getLock().Unlock(lockId);
        }

    }

    public JSONObject getUrlMapping(String mid) throws Exception {
        String key = getUrlMapKey(mid);
        // The cache is read first, and storage is read only when no entry is cached.
        JSONObject jMap = (JSONObject) urlMappingCache.get(key);
        if (jMap == null) {
            String mapString = pigeon.getFlexObjectFactory().getContent(key);
            if (StringUtils.isBlank(mapString)) {
                // An empty mapping is returned without being cached, so later calls read storage
                // again until reOrder saves a mapping.
                return new JSONObject();
            } else {
                jMap = new JSONObject(mapString);
                urlMappingCache.put(key, jMap);
            }
        }
        return jMap;
    }


    /**
     * Returns the page mapped to the given url.
     *
     * @param url
     * @return
     * @throws Exception
     */
    @Override
    public Page getPage(String mid, String url) throws Exception {
        JSONObject jMap = getUrlMapping(mid);
        if (jMap == null) {
            return null;
        }
        // Locking on the shared cached object guards the put below, because several threads can
        // call getPage on the same merchant's mapping.
        synchronized (jMap) {
            // Parsed pages are kept in the mapping itself under url + "_page"; for example "/home"
            // is first parsed from the "/home" entry and then read back from "/home_page". A
            // rebuild replaces the cached object, which drops these entries.
            Page page = (Page) jMap.opt(url + "_page");
            if (page != null) {
                return page;
            }
            JSONObject jPage = jMap.optJSONObject(url);
            if (jPage == null) {
                return null;
            }
            page = Util.string2Bean(jPage.toString(), new Page());
            jMap.put(url + "_page", page);
            return page;
        }

    }


    ISortList getAppPagesList(String mid, String appId) throws Exception {
        return pigeon.getListFactory().getList("appPages_" + mid + "_" + appId, true);
    }


    @Override
    public Page getPageByPageId(String mid, String appId, String pageId) throws Exception {
        // Version ids are stored under their own id by addPageVersion, so they skip the key check
        // and appId.
        if (pageId.startsWith("pgVer_")) {
            return (Page) Util.getObject(pageId, Page.class, pigeon.getFlexObjectFactory());
        }
        String pageKey = getPageKey(mid, appId, pageId);
        return (Page) Util.getObject(pageKey, Page.class, pigeon.getFlexObjectFactory());
    }

    String getPageKey(String mid, String appId, String pageId) throws Exception {
        // Only letters, digits and "_" up to 32 characters pass; for example "home_1" gives
        // "appPage_m1_a1_home_1", while "a-b" or an empty id throws.
        if (pageId.matches("[a-zA-Z0-9_]{1,32}")) {
            return "appPage_" + mid + "_" + appId + "_" + pageId;
        } else {
            throw new Exception("pageId\u53ea\u80fd\u662f\u6570\u5b57\uff0c\u5b57\u6bcd\uff0c\u548c\u4e0b\u5212\u7ebf,\u5e76\u4e14\u4e0d\u80fd\u8d85\u8fc732\u4e2a\u5b57\u7b26");
        }
    }

    @Override
    public List<Page> getPages(String mid, String appId) throws Exception {
        List<Page> pages = Util.getObjects(getAppPagesList(mid, appId), 0, -1, Page.class,
                                           pigeon.getFlexObjectFactory());
        return pages;


    }

    @Override
    public void savePage(String mid, String appId, Page page) throws Exception {
        // verify page
        String pageKey = getPageKey(mid, appId, page.getPageId());
        // add to sorted list if necessary
        ISortList list = getAppPagesList(mid, appId);
        List<SortListObject> objs = list.getRange(0, -1);
        for (SortListObject obj : objs) {
            // Any entry with the same key is removed before the add, so a page appears once and a
            // changed pos gives it a new place in the list.
            if (StringUtils.equals(obj.getObjid(), pageKey)) {
                list.delete(obj);
            }
        }
        // createTime is reset on every save; saving a page does not change the url mapping until
        // reOrder or refreshCache runs.
        page.setCreateTime(System.currentTimeMillis());
        // The entry's sort value comes from the page's pos through CommonTools.getComparableString
        // with width 6, and its object id is the page key.
        list.add(new SortListObject(CommonTools.getComparableString(page.getPos(), 6), pageKey));
        pigeon.getFlexObjectFactory().saveBytes(pageKey, Util.beanToJson(page));
    }

    @Override
    public void deletePage(String mid, String appId, String pageId) throws Exception {
        String pageKey = getPageKey(mid, appId, pageId);

        // remove from sort list if necessary
        ISortList list = getAppPagesList(mid, appId);
        List<SortListObject> objs = list.getRange(0, -1);
        for (SortListObject obj : objs) {
            if (StringUtils.equals(obj.getObjid(), pageKey)) {
                list.delete(obj);
            }
        }
        // Content is written as null under the page key after the list entry is removed.
        pigeon.getFlexObjectFactory().saveContent(pageKey, null);

    }

    // page versions

    ISortList getPageVersionSortList(String mid, String appId, String pageId) throws Exception {
        return pigeon.getListFactory().getList("pgVers_" + mid + "_" + appId + "_" + pageId, true);
    }

    @Override
    public String addPageVersion(String mid, String appId, String origId, Page page) throws Exception {
        // Version ids start with "pgVer_", which is the prefix getPageByPageId checks to find a
        // version directly.
        String id = "pgVer_" + pigeon.getIdGenerator().getId("pgVer");
        page.setPageId(id);
        page.setId(id);
        page.setOrigPageId(origId);
        page.setCreateTime(System.currentTimeMillis());
        pigeon.getFlexObjectFactory().saveBytes(id, Util.beanToJson(page));
        // Each version is listed under its original page id, with its own id as both key and
        // object id.
        getPageVersionSortList(mid, appId, origId).add(new SortListObject(id, id));
        return id;

    }

    @Override
    public List<Page> getPageVersions(String mid, String appId, String origId, int from, int number) throws Exception {
        return Util.getObjects(getPageVersionSortList(mid, appId, origId), from, number, Page.class,
                               pigeon.getFlexObjectFactory(), true);

    }

    @Override
    public String getPageVersionString(String pageVersionId) throws Exception {
        return pigeon.getFlexObjectFactory().getContent(pageVersionId);
    }

    @Override
    public void deletePageVersion(String mid, String appId, String pageId, String pageVersionId) throws Exception {
        // The entry to delete is built the same way addPageVersion built it, with the version id
        // in both fields.
        getPageVersionSortList(mid, appId, pageId).delete(new SortListObject(pageVersionId, pageVersionId));
        pigeon.getFlexObjectFactory().saveBytes(pageVersionId, null);
    }

    @Override
    public void savePageVersion(String pageVersionId, Page page) throws Exception {
        // The content under the version id is overwritten, while its list entry and createTime
        // stay unchanged.
        pigeon.getFlexObjectFactory().saveBytes(pageVersionId, Util.beanToJson(page));
    }

    @Override
    public String getMapping(String mid) throws Exception {
        // Returns the saved mapping text straight from storage, without the cache, so it only
        // reflects what reOrder last saved.
        return pigeon.getFlexObjectFactory().getContent(getUrlMapKey(mid));
    }


}
