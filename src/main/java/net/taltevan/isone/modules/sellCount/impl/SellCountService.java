/*
 * Keeps sell counts as atomic counters in the pigeon engine, each named by joining merchant,
 * product, SKU and count type with underscores, as in "m1_p2_s3_sellableCount". Set, update and
 * read all build that name first and then call the engine's atomic counter.
 */
package net.taltevan.isone.modules.sellCount.impl;

import net.taltevan.isone.modules.sellCount.ISellCountService;
import net.taltevan.pigeon.adapter.IPigeonEngine;

public class SellCountService implements ISellCountService {
    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    @Override
    public String getSellableCountName(String merchantId, String productId, String skuId, String countType) {
        String name = merchantId + "_" + productId + "_" + skuId + "_" + countType;
        return name;
    }

    @Override
    public boolean setSellCount(String merchantId, String productId, String skuId, String countType, int count) throws Exception {
        String name = getSellableCountName(merchantId, productId, skuId, countType);
        return pigeon.getAtom().createAndSet(name, count);
    }

    @Override
    public boolean updateSellCount(String merchantId, String productId, String skuId, String countType, int count) throws Exception {
        String name = getSellableCountName(merchantId, productId, skuId, countType);
        // For a change of zero or more the threshold passed is 0; for a negative change it is one
        // less than the change's size, so count -3 passes threshold 2 together with delta -3.
        int minCount = 0;
        if (count < 0) {
            minCount = Math.abs(count) - 1;
        }
        return pigeon.getAtom().greaterAndInc(name, minCount, count);
    }

    @Override
    public long getSellCount(String merchantId, String productId, String skuId, String countType) {
        String name = getSellableCountName(merchantId, productId, skuId, countType);
        try {
            Long count = pigeon.getAtom().get(name);
            // A counter that was never created counts as 0.
            return count == null ? 0 : count;
        } catch (Exception e) {
            // This override declares no checked exception, so engine failures are rethrown wrapped
            // in a RuntimeException.
            throw new RuntimeException(e);
        }
    }
}
