/*
 * Holds no rollback logic of its own: rollbackOperate forwards the record to the
 * IInventoryRollbackOperate given through the setter and returns exactly what that operation
 * returns.
 */
package net.taltevan.isone.modules.interaction.rollback.impl;

import net.taltevan.isone.modules.interaction.rollback.IInventoryRollbackOperate;

import org.json.JSONObject;

/**
 * 下单添加订单异常且ERP释放库存失败
 */
public class AddOrderFailureERPReleaseFailure implements IInventoryRollbackOperate {
    /**
     * Has to be set before rollbackOperate is called; left null, the forwarding call throws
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
