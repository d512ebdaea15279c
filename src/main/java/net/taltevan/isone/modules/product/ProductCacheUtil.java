/*
 * Keeps one JSON cache object per product in the Pigeon flex object store under a key derived from
 * the product id. Cached values are stored beside a write-time timestamp so that getCacheValue can
 * reject stale entries. saveProductCacheValue does a locked read-modify-write of one value, while
 * setCacheValue only edits an in-memory object that saveProductCache must then store.
 */
package net.taltevan.isone.modules.product;

import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class ProductCacheUtil {

    /**
     * For example, product "p1" is stored under "ProductCacheUtil_p1".
     */
    public static String getProductCacheId(String productId) throws Exception {
        return "ProductCacheUtil_" + productId;
    }

    public static void saveProductCache(String productId, JSONObject jCache) throws Exception {
        String id = getProductCacheId(productId);
        // Writes the whole object, replacing whatever was stored under that key.
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(id, jCache.toString());
    }

    public static JSONObject getProductCache(String productId) throws Exception {
        String id = getProductCacheId(productId);
        String s = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(id);
        // A blank or absent entry yields null; content that is not JSON makes the JSONObject
        // constructor throw.
        if (StringUtils.isNotBlank(s)) {
            return new JSONObject(s);
        }
        return null;
    }

    public static Object getCacheValue(JSONObject jCache, String cacheTimeKey, String valueKey, long cacheTime) throws Exception {
        // A null cache or a missing or null value returns null before any time check.
        if (jCache == null || jCache.isNull(valueKey)) {
            return null;
        }

        // cacheTime is given in seconds
        long curTime = System.currentTimeMillis();
        // A missing timestamp reads as 0, so the age becomes the whole epoch time and the value
        // counts as stale.
        long createCacheTime = jCache.optLong(cacheTimeKey);
        // cacheTime is in seconds and the stored time in milliseconds: with cacheTime 60, an age
        // of 59999 ms returns the value and 60000 ms returns null.
        if (curTime - createCacheTime < cacheTime * 1000) {
            return jCache.opt(valueKey);
        }
        return null;
    }

    public static void setCacheValue(JSONObject jCache, String cacheTimeKey, String valueKey, Object value) throws Exception {
        // A null cache is ignored without error.
        if (jCache == null) {
            return;
        }
        jCache.put(valueKey, value);
        // Only the in-memory object changes, so the caller must call saveProductCache to persist
        // it.
        jCache.put(cacheTimeKey, System.currentTimeMillis());
    }

    public static void saveProductCacheValue(String productId, String cacheTimeKey, String valueKey, Object value) throws Exception {
        // The lock id differs from the cache id, so locking does not touch the stored content.
        String lockId = "ProductCacheUtilLockId_" + productId;

        try {
            // The lock serializes callers of this method for the same product, so two writes of
            // different value keys do not overwrite each other's read-modify-write.
            StaticPigeonEngine.pigeon.getLock().Lock(lockId);
            JSONObject jCache = getProductCache(productId);
            if (jCache == null) {
                jCache = new JSONObject();
            }
            jCache.put(valueKey, value);
            jCache.put(cacheTimeKey, System.currentTimeMillis());

            String id = getProductCacheId(productId);
            StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(id, jCache.toString());
        } finally {
            // Runs in finally so the lock is released even when the read or save throws.
            StaticPigeonEngine.pigeon.getLock().Unlock(lockId);
        }
    }
}
