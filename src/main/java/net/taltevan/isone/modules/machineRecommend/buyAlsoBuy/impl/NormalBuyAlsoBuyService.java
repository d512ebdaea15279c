/*
 * Caches related-product lists in the pigeon flex object store under "buyalsobuy_" plus the MD5
 * hex of the sorted, comma-joined input ids. Both methods must normalise input the same way, or a
 * stored entry is never found. getBuyAlsoBuy returns an empty list on a cache miss and submits a
 * DoBuyAlsoBuyTask. When the entry is older than refreshSeconds, it submits the task and still
 * returns the cached ids. setBuyAlsoBuy writes the entry that getBuyAlsoBuy reads, stamping it
 * with the current time.
 */
package net.taltevan.isone.modules.machineRecommend.buyAlsoBuy.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.machineRecommend.buyAlsoBuy.IBuyAlsoBuyService;
import net.taltevan.isone.tasks.recommend.buyAlsoBuy.DoBuyAlsoBuyTask;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NormalBuyAlsoBuyService implements IBuyAlsoBuyService {
    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /**
     * Age in seconds after which a cached entry triggers a background recompute; 3600 compares
     * against 3,600,000 ms.
     */
    long refreshSeconds = 3600;

    public long getRefreshSeconds() {
        return refreshSeconds;
    }

    public void setRefreshSeconds(long refreshSeconds) {
        this.refreshSeconds = refreshSeconds;
    }

    @Override
    public List<String> getBuyAlsoBuy(String productIdsString) throws Exception {
        String[] productIdArr = productIdsString.split(",");
        // Sorting maps "b,a" and "a,b" to the same key "a,b"; ids are not trimmed, so "a, b" gives
        // a different key.
        Arrays.sort(productIdArr);
        String effectiveProductIds = StringUtils.join(productIdArr, ",");
        // The MD5 hex gives a fixed 32-character key however many ids are passed.
        String effectiveIdMd5 = DigestUtils.md5Hex(effectiveProductIds);
        String s = pigeon.getFlexObjectFactory().getContent("buyalsobuy_" + effectiveIdMd5);
        if (StringUtils.isBlank(s)) {
            DoBuyAlsoBuyTask task = new DoBuyAlsoBuyTask();
            task.setProductId(effectiveProductIds);
            IsoneJobsEngine.verySlowTaskRunner.submit(task, System.currentTimeMillis());
            return new ArrayList<String>();
        }
        JSONObject jsonCache = new JSONObject(s);

        // An entry without "_time" reads as 0, so it always counts as stale and triggers a
        // refresh.
        long _time = jsonCache.optLong("_time");
        // For example, an entry saved 2 hours ago gives 7,200,000 > 3,600,000, so a task is
        // submitted, but the cached list is still returned below.
        if (System.currentTimeMillis() - _time > refreshSeconds * 1000) {
            DoBuyAlsoBuyTask task = new DoBuyAlsoBuyTask();
            task.setProductId(effectiveProductIds);
            IsoneJobsEngine.verySlowTaskRunner.submit(task, System.currentTimeMillis());
        }
        // getJSONArray throws if the entry has no "productIds" array.
        JSONArray productIds = jsonCache.getJSONArray("productIds");
        List<String> result = new ArrayList<String>(productIds.length());
        for (int i = 0; i < productIds.length(); i++) {
            String pid = productIds.getString(i);
            result.add(pid);
        }
        return result;
    }

    /**
     * @param inputProductIds, separate by comma like 'id1,id2,id3'
     */
    @Override
    public void setBuyAlsoBuy(String inputProductIds, List<String> productIds) throws Exception {
        // Same split, sort and join as getBuyAlsoBuy, so the written key matches the key read
        // there.
        String[] pidArray = inputProductIds.split(",");
        Arrays.sort(pidArray);
        String effectiveProductIds = StringUtils.join(pidArray, ",");
        JSONObject jsonCache = new JSONObject();
        jsonCache.put("productIds", productIds);
        // The epoch-millisecond stamp that getBuyAlsoBuy compares against refreshSeconds.
        jsonCache.put("_time", System.currentTimeMillis());
        String md5 = DigestUtils.md5Hex(effectiveProductIds);
        pigeon.getFlexObjectFactory().saveContent("buyalsobuy_" + md5, jsonCache.toString());

    }
}
