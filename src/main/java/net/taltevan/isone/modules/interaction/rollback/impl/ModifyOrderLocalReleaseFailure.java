/*
 * Contains no rollback logic: rollbackOperate passes the record to the IInventoryRollbackOperate
 * set through the setter and returns that operation's result unchanged.
 */
package net.taltevan.isone.modules.interaction.rollback.impl;

import net.taltevan.isone.modules.interaction.rollback.IInventoryRollbackOperate;

import org.json.JSONObject;

/**
 * 修改订单，本地释放库存失败
 */
public class ModifyOrderLocalReleaseFailure implements IInventoryRollbackOperate {
    /**
     * Must be set before rollbackOperate runs; if it is null, the forwarding call throws
     * NullPointerException.
     */
    IInventoryRollbackOperate inventoryRollbackOperate;

    @Override
    public boolean rollbackOperate(JSONObject jRollback) throws Exception {
        return inventoryRollbackOperate.rollbackOperate(jRollback);
    }

    public IInventoryRollbackOperate getInventoryRollbackOperate() {
        return inventoryRollbackOperate;
    }

    public void setInventoryRollbackOperate(IInventoryRollbackOperate inventoryRollbackOperate) {
        this.inventoryRollbackOperate = inventoryRollbackOperate;
    }
}
