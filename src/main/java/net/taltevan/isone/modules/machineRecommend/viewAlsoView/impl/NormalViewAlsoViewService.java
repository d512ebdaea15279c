/*
 * Caches related-product lists in the pigeon flex object store under "viewalsoview_" plus the MD5
 * hex of the sorted, comma-joined input ids. getViewAlsoView and setViewAlsoView normalise the
 * input identically so that their keys match. On a cache miss, getViewAlsoView submits a
 * DoViewAlsoViewTask with 0L and returns an empty list. A stale entry triggers a task submitted
 * with the current time, and the cached ids are still returned. A cached but empty list submits
 * another task with 0L on every read.
 */
package net.taltevan.isone.modules.machineRecommend.viewAlsoView.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.machineRecommend.viewAlsoView.IViewAlsoViewService;
import net.taltevan.isone.tasks.recommend.viewAlsoView.DoViewAlsoViewTask;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NormalViewAlsoViewService implements IViewAlsoViewService {
    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    long refreshSeconds = 3600;

    public long getRefreshSeconds() {
        return refreshSeconds;
    }

    public void setRefreshSeconds(long refreshSeconds) {
        this.refreshSeconds = refreshSeconds;
    }

    @Override
    public List<String> getViewAlsoView(String productIds) throws Exception {
        String[] ids = productIds.split(",");
        // Sorting makes "b,a" and "a,b" share the key "a,b"; surrounding spaces are kept, so they
        // change the key.
        Arrays.sort(ids);
        String effectiveProductIds = StringUtils.join(ids, ",");
        String effectiveIdMd5 = DigestUtils.md5Hex(effectiveProductIds);
        String s = pigeon.getFlexObjectFactory().getContent("viewalsoview_" + effectiveIdMd5);
        if (StringUtils.isBlank(s)) {
            DoViewAlsoViewTask task = new DoViewAlsoViewTask();
            task.setProductId(effectiveProductIds);
            IsoneJobsEngine.verySlowTaskRunner.submit(task, 0L);
            return new ArrayList<String>();
        }
        JSONObject jsonCache = new JSONObject(s);
        // A missing "_time" reads as 0, which makes the entry stale.
        long _time = jsonCache.optLong("_time");
        // For example, an entry saved 90 minutes ago gives 5,400,000 > 3,600,000, so a refresh is
        // submitted.
        if (System.currentTimeMillis() - _time > refreshSeconds * 1000) {
            DoViewAlsoViewTask task = new DoViewAlsoViewTask();
            task.setProductId(effectiveProductIds);
            IsoneJobsEngine.verySlowTaskRunner.submit(task, System.currentTimeMillis());
        }
        JSONArray recommendIds = jsonCache.getJSONArray("productIds");
        List<String> result = new ArrayList<String>(productIds.length());
        for (int i = 0; i < recommendIds.length(); i++) {
            String pid = recommendIds.getString(i);
            result.add(pid);
        }
        // An empty list that is also stale leads to two task submissions in one call: this one and
        // the refresh above.
        if (result.size() == 0) {
            DoViewAlsoViewTask task = new DoViewAlsoViewTask();
            task.setProductId(effectiveProductIds);
            IsoneJobsEngine.verySlowTaskRunner.submit(task, 0L);
        }
        return result;
    }

    @Override
    public void setViewAlsoView(String inputProductIds, List<String> productIds) throws Exception {
        // Mirrors getViewAlsoView's split, sort and join, so the saved entry is found there.
        String[] ids = inputProductIds.split(",");
        Arrays.sort(ids);
        String effectiveProductIds = StringUtils.join(ids, ",");
        JSONObject jsonCache = new JSONObject();
        jsonCache.put("productIds", productIds);
        // Epoch milliseconds, compared against refreshSeconds in getViewAlsoView.
        jsonCache.put("_time", System.currentTimeMillis());
        String md5 = DigestUtils.md5Hex(effectiveProductIds);
        pigeon.getFlexObjectFactory().saveContent("viewalsoview_" + md5, jsonCache.toString());
    }
}
