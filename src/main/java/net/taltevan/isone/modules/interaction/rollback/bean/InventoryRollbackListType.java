package net.taltevan.isone.modules.interaction.rollback.bean;

/*
 * 异常列表类型
 */
public enum InventoryRollbackListType {
    // 回滚任务列表
    doingList,

    // 回滚失败列表
    failureList,

    // 所有回滚任务列表
    allList;
}
