/*
 * Holds no rollback logic itself: rollbackOperate hands the record to the
 * IInventoryRollbackOperate set through the setter and returns exactly that operation's result.
 */
package net.taltevan.isone.modules.interaction.rollback.impl;

import net.taltevan.isone.modules.interaction.rollback.IInventoryRollbackOperate;

import org.json.JSONObject;

/**
 * 取消订单时ERP释放库存超时
 */
public class CancelOrderERPReleaseTimeout implements IInventoryRollbackOperate {
    /**
     * Must be set before rollbackOperate is invoked; if it is null, the forwarding call throws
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
