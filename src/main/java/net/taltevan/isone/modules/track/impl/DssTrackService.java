/*
 * Stores page-view tracking data in the pigeon engine and sends pages on through DssUtil. Pages
 * are stored as JSON under their own id. Each visitor's last page is a pointer key
 * '<uuid>_lastPage'. Pages still awaiting close sit in the shared sorted list 'unclosedpgs', keyed
 * by load time. sendToDss flattens one page into a single JSON record and sends it, and
 * sendUnClosedPages drains that list, sending and deleting each page once it is old enough. A page
 * must be saved before it is added to the list, because the list readers load pages from their
 * stored JSON.
 */
package net.taltevan.isone.modules.track.impl;

import java.util.Date;
import java.util.List;

import net.taltevan.discovery.search.client.util.MidThreadLocal;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.DssUtil;
import net.taltevan.isone.commons.IpUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.payment.applyimpl.AlipayMobile.util.StringUtil;
import net.taltevan.isone.modules.track.ITrackService;
import net.taltevan.isone.modules.track.bean.Page;
import net.taltevan.isone.modules.track.bean.PageEvent;
import net.taltevan.isone.modules.track.bean.UUIDInfo;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DssTrackService implements ITrackService {

    /**
     * Supplies the id generator, the key/value object factory and the sorted-list factory; it
     * stays null until setPigeon is called, so every storage method needs it set first.
     */
    IPigeonEngine pigeon;


    /**
     * Minimum age in minutes before sendUnClosedPages sends a page; the default of 15 becomes
     * 900000 ms in that check.
     */
    int minutesBouncing = 15;

    public int getMinutesBouncing() {
        return minutesBouncing;
    }

    public void setMinutesBouncing(int minutesBouncing) {
        this.minutesBouncing = minutesBouncing;
    }

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }


    /**
     * Ids come from the 'trackPage' counter with a 'tpg_' prefix; the same string is the storage
     * key used by save, getPage and removeFromUnClosedPages.
     */
    public String getPageId() throws Exception {
        return "tpg_" + pigeon.getIdGenerator().getId("trackPage");

    }


    public void save(Page page) throws Exception {
        pigeon.getFlexObjectFactory().saveBytes(page.getId(), Util.beanToJson(page));
    }

    public Page getPage(String pageId) throws Exception {
        return (Page) Util.getObject(pageId, Page.class, pigeon.getFlexObjectFactory());
    }

    /**
     * Two lookups are needed because the pointer key holds only a page id, which is then loaded as
     * a Page; a blank or missing pointer gives null.
     */
    public Page getLastPage(String uuid) throws Exception {
        String pageId = pigeon.getFlexObjectFactory().getContent(uuid + "_lastPage");
        if (StringUtils.isBlank(pageId)) {
            return null;
        }
        return (Page) Util.getObject(pageId, Page.class, pigeon.getFlexObjectFactory());
    }

    /**
     * Writes the pointer that getLastPage reads; a null page clears it by saving null content.
     */
    public void setLastPage(String uuid, Page p) throws Exception {
        if (p != null) {
            pigeon.getFlexObjectFactory().saveBytes(uuid + "_lastPage", p.getId().getBytes("utf-8"));
        } else {
            pigeon.getFlexObjectFactory().saveContent(uuid + "_lastPage", null);
        }
    }


    /**
     * The sort key is the load time as a 14-character comparable string, so the list is ordered by
     * load time. removeFromUnClosedPages rebuilds this exact key, so a page's loadTime and id must
     * not change between adding and removing.
     */
    public void addToUnClosedPages(Page p) throws Exception {
        String key = CommonTools.getComparableString(p.getLoadTime(), 14);
        pigeon.getListFactory().getList("unclosedpgs", true).add(new SortListObject(key, p.getId()));
    }

    /**
     * Returns up to num pages starting at list position pos, each loaded from its stored JSON.
     */
    public List<Page> getUnclosedPages(int pos, int num) throws Exception {
        return Util.getObjects(
                pigeon.getListFactory().getList("unclosedpgs", true),
                pos,
                num,
                Page.class, pigeon.getFlexObjectFactory());
    }

    public long getUnClosedPagesCount() throws Exception {
        return pigeon.getListFactory().getList("unclosedpgs", true).getSize();
    }

    /**
     * Besides removing the list entry, this also deletes the page's stored record under its id.
     */
    public void removeFromUnClosedPages(Page p) throws Exception {
        String key = CommonTools.getComparableString(p.getLoadTime(), 14);
        pigeon.getListFactory().getList("unclosedpgs", true).delete(new SortListObject(key, p.getId()));
        pigeon.getFlexObjectFactory().deleteContent(p.getId());
    }

    /**
     * The new UUIDInfo, holding the id and the current time, is persisted before returning, so
     * getUUID can read it for the returned id straight away.
     */
    public String getNewUUID() throws Exception {
        String uuid = "uuid_" + pigeon.getIdGenerator().getId("uuid");
        UUIDInfo uuidInfo = new UUIDInfo();
        uuidInfo.setCreateTime(System.currentTimeMillis());
        uuidInfo.setId(uuid);
        saveUUID(uuid,uuidInfo);
        return uuid;
    }

    public UUIDInfo getUUID(String uuid) throws Exception {
        return (UUIDInfo) Util.getObject(uuid, UUIDInfo.class, pigeon.getFlexObjectFactory());
    }

    /**
     * A null info clears the stored record instead of saving one.
     */
    public void saveUUID(String uuid, UUIDInfo uuidInfo) throws Exception {
        if (uuidInfo != null) {
            pigeon.getFlexObjectFactory().saveBytes(uuid, Util.beanToJson(uuidInfo));
        } else {
            pigeon.getFlexObjectFactory().saveContent(uuid, null);
        }
    }

    /**
     * Pattern for loadTime and unloadTime in the sent record; 'T' and 'Z' are quoted literal
     * characters, not time-zone fields.
     */
    public final static String FORMAT_DATETIME = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    public void sendToDss(Page p) throws Exception {
        // A page's saasId overrides the thread's merchant id. Otherwise whatever was already set
        // on this thread is used further down.
        // The thread's previous merchant id is restored once the send is done.
        String prevMid = MidThreadLocal.get();
        if (StringUtil.isNotBlank(p.getSaasId())) {
            MidThreadLocal.set(p.getSaasId());
        }
        List<PageEvent> events = p.getEvents();
        // The record starts from the page's bean properties; the events list is removed and
        // replaced by the flat per-slot fields below.
        JSONObject jsonObject = new JSONObject(p);
        jsonObject.remove("events");
        PageEvent ev = null;
        // All five slots, 0 to 4, are always written so every record has the same fields. With two
        // events, slots 0 and 1 get their values and slots 2 to 4 get 'none' and -1. Events after
        // the fifth are dropped.
        for (int i = 0; i < 5; i++) {
            ev = null;
            if (events != null && i < events.size()) {
                ev = events.get(i);
            }
            if (ev != null) {
                jsonObject.put("et" + i, ev.getEt());
                jsonObject.put("tag" + i, ev.getTagName());
                jsonObject.put("pageX" + i, ev.getPageX());
                jsonObject.put("pageY" + i, ev.getPageY());
                jsonObject.put("toUrl" + i, ev.getToUrl());
            } else {
                jsonObject.put("et" + i, "none");
                jsonObject.put("tag" + i, "none");
                jsonObject.put("pageX" + i, -1);
                jsonObject.put("pageY" + i, -1);
                jsonObject.put("toUrl" + i, "none");
            }
        }

        // The fallback name is set on the page itself, but the record was already built, so its
        // pageName field is not updated; only pageName_path and pageName_hierarchy use the
        // fallback.
        String pageName = p.getPageName();
        if (StringUtils.isBlank(pageName)) {
            p.setPageName("未知");
            pageName = p.getPageName();
        }
        // If the IP lookup throws, region keeps 'illegal ip' and the send continues.
        String region ="illegal ip";
        try{
            region = IpUtil.findGeography(p.getIp());
        }catch ( Exception e){
            e.printStackTrace();
        }
        Date d = new Date(p.getLoadTime());
        // Hour, day and month all come from the load time; getHours uses the JVM's default time
        // zone.
        int hour_i = d.getHours();
        String day = DateUtil.getStringDate(d, "yyyy-MM-dd");
        String month = DateUtil.getStringDate(d, "yyyy-MM");

        jsonObject.put("day",day);
        jsonObject.put("month",month);
        jsonObject.put("hour", hour_i);
        jsonObject.put("region", region);
        jsonObject.put("region_path", region);
        // The boolean firstVisit property is replaced by a 'T' or 'F' string in the field named
        // first.
        if(p.isFirstVisit()){
            jsonObject.put("first", "T");
        }else{
            jsonObject.put("first", "F");
        }
        jsonObject.remove("firstVisit");

        // Slashes are replaced first so that only colons become path separators: 'shop:list/a'
        // becomes 'shop:list_a' and then 'shop/list_a'.
        String pagePath = pageName.replace("/","_");
        pagePath = pagePath.replace(":","/");
        jsonObject.put("pageName_path", pagePath);
        jsonObject.put("pageName_hierarchy", pagePath);


        jsonObject.put("loadTime", DateUtil.getStringDate(p.getLoadTime(), FORMAT_DATETIME));
        jsonObject.put("unloadTime", DateUtil.getStringDate(p.getUnloadTime(), FORMAT_DATETIME));
        // Integer division truncates to whole seconds, so load 1000 and unload 62500 give 61; an
        // unload time not after the load time gives 0.
        if(p.getUnloadTime()>p.getLoadTime()){
            jsonObject.put("viewSeconds_l", (p.getUnloadTime()-p.getLoadTime())/1000);
        }else{
            jsonObject.put("viewSeconds_l", 0);
        }
        JSONArray jarr = new JSONArray();

        // Read after the optional override above, so this is the page's saasId when set, else the
        // thread's existing id, else 'nobody'; a record id then looks like 'nobody_tpg_42'.
        String saasMid = MidThreadLocal.get();
        if(StringUtils.isBlank(saasMid)){
            saasMid = "nobody";
        }

        jsonObject.put("insighttype", "track");
        jsonObject.put("all.in.one.id", saasMid +"_"+ p.getId());
        jsonObject.put("insight_merchant", saasMid);

        jarr.put(jsonObject);
        try {
            DssUtil.sendToDss(jarr);
        } finally {
            MidThreadLocal.set(prevMid);
        }
    }


    public void sendUnClosedPages() throws Exception {
        // Works in batches of ten taken from the head of the list. Each sent page is removed,
        // which shrinks the count, so the loop ends when the list is empty. It also returns at the
        // first page loaded less than minutesBouncing ago, leaving that page and the rest of the
        // list for a later run.
        while (getUnClosedPagesCount() != 0) {
            List<Page> pages = getUnclosedPages(0, 10);
            long now = System.currentTimeMillis();
            for (Page p : pages) {
                if ((now - p.getLoadTime()) < (minutesBouncing*60*1000)) {
                    return;
                }
                // A page with no next page is marked 'last' before it is sent.
                if (StringUtil.isBlank(p.getNextPageId())) {
                    p.setNextPageId("last");
                }
                // Sending comes before removal, so if sendToDss throws, the page stays in the list
                // and the exception ends the run.
                sendToDss(p);
                removeFromUnClosedPages(p);
            }
        }
    }
}
