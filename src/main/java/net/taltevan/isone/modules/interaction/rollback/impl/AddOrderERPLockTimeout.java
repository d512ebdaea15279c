/*
 * Carries no rollback logic of its own: rollbackOperate passes the record straight to whichever
 * IInventoryRollbackOperate was set through the setter and returns that operation's result
 * unchanged.
 */
package net.taltevan.isone.modules.interaction.rollback.impl;

import net.taltevan.isone.modules.interaction.rollback.IInventoryRollbackOperate;

import org.json.JSONObject;

/**
 * 下单添加订单异常并且ERP库存超时
 */
public class AddOrderERPLockTimeout implements IInventoryRollbackOperate {
    /**
     * Must be set before rollbackOperate runs; while it is null the delegating call throws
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
