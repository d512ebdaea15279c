/*
 * Processes a batch of browser page-tracking events, building a linked history of page views per
 * visitor and passing finished pages to DSS. The task state is a JSON array string plus the client
 * ip; init and getParams convert that pair to and from one JSON object, so output from getParams
 * fed back to init restores both fields. exec checks each event's hash, then either creates a page
 * on "load", closes it on "unload", or appends any other event to the stored page. Pages are
 * chained through prevPageId and nextPageId using the track service's last page per uuid, with
 * "head" and "last" marking the ends of a chain.
 */
package net.taltevan.isone.tasks.dss;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.track.bean.Page;
import net.taltevan.isone.modules.track.bean.PageEvent;
import net.taltevan.isone.modules.track.bean.UUIDInfo;
import net.taltevan.isone.modules.track.impl.DssTrackService;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendTrackingToDssTask implements ITask {
    String data;
    String ip;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    @Override
    public void init(String params) throws Exception {
        JSONObject jparam = new JSONObject(params);
        // optString turns a missing key into an empty string, so an absent data value makes exec
        // fail to parse and stop.
        this.setData(jparam.optString("data"));
        this.setIp(jparam.optString("ip"));
    }

    @Override
    public String getParams() throws Exception {
        JSONObject jparam = new JSONObject();
        jparam.put("data", data);
        jparam.put("ip", ip);
        return jparam.toString();
    }

    @Override
    public void exec() throws Exception {
        JSONArray jarr = null;
        try {
            // Malformed data is only logged; jarr stays null and the whole batch is dropped.
            jarr = new JSONArray(data);
        } catch (JSONException e) {
            System.out.println("...................toDssError=" + e.getMessage());
        }
        if (jarr == null) return;
        for (int i = 0; i < jarr.length(); i++) {
            JSONObject jsonObject = jarr.optJSONObject(i);
            // Array entries that are not JSON objects are skipped.
            if (jsonObject != null) {
                // The ip is written into the event before it is turned into a Page bean.
                jsonObject.put("ip", ip);
                String pageId = jsonObject.optString("pageId");
                String h = jsonObject.optString("h");
                String uuid = jsonObject.optString("uuid");
                if (StringUtils.isBlank(h) || StringUtils.isBlank(uuid) || StringUtils.isBlank(pageId))
                    continue;
                // The hash is the MD5 hex of pageId and uuid joined with no separator, e.g. pageId
                // "p1" and uuid "u1" must come with h equal to md5Hex("p1u1"); events that fail
                // the check are dropped silently.
                String hash = DigestUtils.md5Hex(pageId + uuid);
                if (StringUtils.equals(hash, h)) {
                    // Setting id to pageId gives the new Page bean its id when the JSON is
                    // converted.
                    jsonObject.put("id", pageId);
                    Page p = IsoneModulesEngine.trackService.getPage(pageId);
                    if (p == null) {
                        String event = jsonObject.optString("event");
                        // Only a "load" event can create a page; other events for an unknown page
                        // are ignored.
                        if (StringUtils.equals("load", event)) {
                            p = (Page) Util.bytesToBean(jsonObject.toString().getBytes("utf-8"), Page.class);
                            p.setSaasId(Util.getSaasId());
                            p.setLoadTime(jsonObject.optLong("time"));
                            UUIDInfo uuidInfo = IsoneModulesEngine.trackService.getUUID(uuid);
                            // If the uuid has no stored record the new page is never saved.
                            if (uuidInfo != null) {
                                p.setUuidCreateTime(uuidInfo.getCreateTime());

                                Page prev = IsoneModulesEngine.trackService.getLastPage(p.getUuid());

                                if (prev != null) {
                                    // This cast throws ClassCastException if trackService is any
                                    // other implementation.
                                    DssTrackService dssTrackService = (DssTrackService) IsoneModulesEngine.trackService;
                                    // The window is minutes times 60000 ms; with 30 minutes the
                                    // limit is 1,800,000 ms, so a load at 2,000,000 after a
                                    // previous load at 500,000 (gap 1,500,000) is linked, as long
                                    // as both pages have the same saas id.
                                    if (p.getLoadTime() - prev.getLoadTime() <= dssTrackService.getMinutesBouncing() * 60 * 1000 &&
                                            StringUtils.equals(prev.getSaasId(), p.getSaasId())) {
                                        p.setPrevPageId(prev.getId());
                                        prev.setNextPageId(p.getId());
                                    } else {
                                        // Outside the window or under another saas id, the old
                                        // chain is ended and this page starts a new one.
                                        prev.setNextPageId("last");
                                        p.setPrevPageId("head");
                                    }
                                    // Both pages are saved before the new page becomes the
                                    // visitor's last page, and prev is sent only once its
                                    // nextPageId is final.
                                    IsoneModulesEngine.trackService.save(p);

                                    IsoneModulesEngine.trackService.addToUnClosedPages(p);
                                    IsoneModulesEngine.trackService.save(prev);
                                    IsoneModulesEngine.trackService.setLastPage(p.getUuid(), p);

                                    IsoneModulesEngine.trackService.sendToDss(prev);
                                } else {
                                    // A visitor's first page starts a chain and nothing is sent
                                    // yet.
                                    p.setPrevPageId("head");
                                    IsoneModulesEngine.trackService.save(p);

                                    IsoneModulesEngine.trackService.addToUnClosedPages(p);
                                    IsoneModulesEngine.trackService.setLastPage(p.getUuid(), p);
                                }
                            }
                        }
                    } else {
                        String event = jsonObject.optString("event");
                        // A repeated "load" for a page that already exists changes nothing.
                        if (!StringUtils.equals("load", event)) {
                            if (StringUtils.equals("unload", event)) {
                                long unloadTime = jsonObject.optLong("time");
                                // Unload closes the page: its time is stored, it is sent, and it
                                // leaves the unclosed set.
                                p.setUnloadTime(unloadTime);

                                IsoneModulesEngine.trackService.save(p);
                                IsoneModulesEngine.trackService.sendToDss(p);
                                IsoneModulesEngine.trackService.removeFromUnClosedPages(p);
                            } else {
                                List<PageEvent> events = p.getEvents();
                                // The event list is created on first use and stored back on the
                                // page before anything is added.
                                if (events == null) {
                                    events = new ArrayList<PageEvent>();
                                    p.setEvents(events);
                                }
                                PageEvent pe = new PageEvent();
                                pe.setEt(jsonObject.optString("et"));
                                pe.setToUrl(jsonObject.optString("toUrl"));
                                pe.setTagName(jsonObject.optString("tagName"));
                                // optInt gives 0 when a coordinate is missing or not numeric.
                                pe.setPageX(jsonObject.optInt("pageX"));
                                pe.setPageY(jsonObject.optInt("pageY"));
                                events.add(pe);
                                IsoneModulesEngine.trackService.save(p);
                            }
                        }
                    }
                }
            }
        }

    }
}
