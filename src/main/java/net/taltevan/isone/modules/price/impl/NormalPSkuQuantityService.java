/*
 * Keeps per-store stock counts for each SKU as one JSON record in the pigeon flex store. Each
 * record is saved under "skuStore Quantity_" plus the SKU id and holds its own "id" and a "values"
 * object that maps store ids to quantities. Reads parse that record and answer 0 when the record
 * or the store is missing. The two writers take a named lock for the SKU, load or create the
 * record, change one store's count, save the whole record back and unlock. setPigeon must be
 * called before any other method, since storage and locking both go through that engine.
 */
package net.taltevan.isone.modules.price.impl;

import net.taltevan.isone.modules.price.IPSkuQuantityService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.resourcelock.IResourceLock;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 处理PSku<-->Quantity间的关系
 */
public class NormalPSkuQuantityService implements IPSkuQuantityService{

    IPigeonEngine pigeon;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /**
     * The lock is fetched from the engine on every call. Each writer calls this once to lock and
     * again in finally to unlock, using the same lock name both times.
     */
    public IResourceLock getLocker() {
        return pigeon.getLock();
    }

    /**
     * Returns null when the stored content is blank or absent, so callers must handle a SKU that
     * never had a quantity written.
     */
    public JSONObject getSkuAllQuantity(String skuId) throws Exception
    {
        String id = getId(skuId);
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if(StringUtils.isNotBlank(s))
        {
            return new JSONObject(s);
        }
        else
        {
            return null;
        }
    }

    /**
     * A missing record, a missing "values" object and a missing store entry all give 0. A store
     * with no stock recorded therefore reads the same as one counted at zero.
     */
    public long getSkuQuantityByStoreId(String skuId, String storeId) throws Exception
    {
        JSONObject jSkuQuantity = getSkuAllQuantity(skuId);
        if(jSkuQuantity == null)
        {
            return 0;
        }
        else
        {
            JSONObject jValues = jSkuQuantity.optJSONObject("values");
            if(jValues == null)
            {
                return 0;
            }
            else
            {
                return jValues.optLong(storeId);
            }
        }
    }

    public void increaseSkuQuantity(String skuId, String storeId, long quantity) throws Exception
    {
        // The lock is per SKU rather than per store, so writes to different stores of the same SKU
        // wait for each other because both rewrite the one shared record.
        String lockId = "SkuQuantityLock_" + skuId;
        getLocker().Lock(lockId);
        try
        {
            JSONObject jSkuQuantity = getSkuAllQuantity(skuId);
            if(jSkuQuantity == null)
            {
                jSkuQuantity = new JSONObject();
                jSkuQuantity.put("id", getId(skuId));
            }
            JSONObject jValues = jSkuQuantity.optJSONObject("values");
            if(jValues == null)
            {
                jValues = new JSONObject();
                jSkuQuantity.put("values", jValues);
            }
            // Adds a delta to the stored count, starting from 0 for an absent store. With 5 stored
            // and quantity -2, the saved value is 3.
            long curQty = jValues.optLong(storeId);
            long newQty = curQty + quantity;
            jValues.put(storeId, newQty);

            pigeon.getFlexObjectFactory().saveContent(jSkuQuantity.optString("id"), jSkuQuantity.toString());
        }
        finally
        {
            getLocker().Unlock(lockId);
        }
    }

    public void updateSkuQuantity(String skuId, String storeId, long quantity) throws Exception
    {
        String lockId = "SkuQuantityLock_" + skuId;
        getLocker().Lock(lockId);
        try
        {
            JSONObject jSkuQuantity = getSkuAllQuantity(skuId);
            if(jSkuQuantity == null)
            {
                jSkuQuantity = new JSONObject();
                jSkuQuantity.put("id", getId(skuId));
            }
            JSONObject jValues = jSkuQuantity.optJSONObject("values");
            if(jValues == null)
            {
                jValues = new JSONObject();
                jSkuQuantity.put("values", jValues);
            }
            // Overwrites the count instead of adding to it: with 5 stored and quantity 2, the
            // saved value is 2.
            jValues.put(storeId, quantity);

            pigeon.getFlexObjectFactory().saveContent(jSkuQuantity.optString("id"), jSkuQuantity.toString());
        }
        finally
        {
            getLocker().Unlock(lockId);
        }
    }

    /**
     * Reads and both writers build the record key here, so they all address the same record.
     */
    private String getId(String skuId) throws Exception
    {
        return "skuStoreQuantity_" + skuId;
    }

}
