/*
 * Performs no rollback work itself: rollbackOperate hands the record to the
 * IInventoryRollbackOperate supplied via the setter and returns that operation's boolean as is.
 */
package net.taltevan.isone.modules.interaction.rollback.impl;

import net.taltevan.isone.modules.interaction.rollback.IInventoryRollbackOperate;

import org.json.JSONObject;

/**
 * 下单添加订单异常且ERP释放库存超时
 */
public class AddOrderFailureERPReleaseTimeout implements IInventoryRollbackOperate {
    /**
     * Needs a value before rollbackOperate is used; if it is still null, the delegating call
     * throws NullPointerException.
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
