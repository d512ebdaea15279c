/*
 * Does no rollback work directly: rollbackOperate forwards the record to whatever
 * IInventoryRollbackOperate was provided via the setter and returns that operation's boolean
 * result unchanged.
 */
package net.taltevan.isone.modules.interaction.rollback.impl;

import net.taltevan.isone.modules.interaction.rollback.IInventoryRollbackOperate;

import org.json.JSONObject;

/**
 * 下单添加订单异常本地锁库存异常且本地二次释放失败
 */
public class AddOrderLockFailureLocalReleaseFailure implements IInventoryRollbackOperate {
    /**
     * Must hold an operation before rollbackOperate runs; while null, the delegating call throws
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
