package net.taltevan.isone.modules.interaction.rollback.bean;

/*
 * 异常商城列表（库存列表）类型
 */
public enum InventoryRollbackMerIdListType {
    // ERP异常库存商城列表
    _erp_invRB_merId_list,

    // 本地异常库存商城列表
    _local_invRB_merId_list;
}
