/*
 * Releases locally locked inventory for a rollback record. It passes the record's "items" array to
 * the product service's local-ledger release call, then writes success or failure back onto the
 * record with that array and one timestamp. No failure message is recorded.
 */
package net.taltevan.isone.modules.interaction.rollback.impl;

import net.taltevan.isone.modules.interaction.rollback.IInventoryRollbackOperate;
import net.taltevan.isone.modules.interaction.rollback.InventoryRollbackUtils;
import net.taltevan.isone.modules.interaction.service.ExtProductService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 普通本地释放锁定库存操作
 */
public class NormalInventoryLocalReleaseOperate implements IInventoryRollbackOperate {

    /**
     * Set through the setter; every rollbackOperate call depends on it.
     */
    ExtProductService extProductService;

    /**
     * 异常库存释放操作
     */
    @Override
    public boolean rollbackOperate(JSONObject jRollback) throws Exception {
        // Captured before the release, so the stored time reflects the start of the attempt.
        String modifyTime = String.valueOf(System.currentTimeMillis());
        // A missing or non-array "items" value yields null, which reaches the service and the
        // stored result unchanged.
        JSONArray jReleaseFailureArray = jRollback.optJSONArray("items");
        JSONObject jReleaseResult = extProductService.releaseLocalLedgerForRollback(jReleaseFailureArray);
        // optBoolean treats an absent "success" as false, so such a reply counts as a failed
        // release.
        boolean releaseResult = jReleaseResult.optBoolean("success");
        if (releaseResult) {
            InventoryRollbackUtils.setRollbackResult(jRollback, jReleaseFailureArray, Boolean.TRUE, modifyTime);
        } else {
            // The failure branch stores only the false flag; no message text is taken from the
            // service reply.
            InventoryRollbackUtils.setRollbackResult(jRollback, jReleaseFailureArray, Boolean.FALSE, modifyTime);
        }
        return releaseResult;
    }

    public ExtProductService getExtProductService() {
        return extProductService;
    }

    public void setExtProductService(ExtProductService extProductService) {
        this.extProductService = extProductService;
    }

}
