/*
 * Contains no rollback logic of its own: rollbackOperate passes the record on to the
 * IInventoryRollbackOperate set through the setter and returns its result untouched.
 */
package net.taltevan.isone.modules.interaction.rollback.impl;

import net.taltevan.isone.modules.interaction.rollback.IInventoryRollbackOperate;

import org.json.JSONObject;

/**
 * 下单添加订单异常并且一次本地释放
 */
public class AddOrderLocalReleaseFailure implements IInventoryRollbackOperate {
    /**
     * Set this before calling rollbackOperate; a null value makes the forwarding call throw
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
