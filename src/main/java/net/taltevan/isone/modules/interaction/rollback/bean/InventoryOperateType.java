package net.taltevan.isone.modules.interaction.rollback.bean;

/*
 * 异常类型
 */
public enum InventoryOperateType {
    // ERP库存锁定超时
    AddOrderERPLockTimeout,

    // 添加订单异常并且ERP库存释放超时
    AddOrderFailureERPReleaseTimeout,

    // 添加订单异常并且ERP库存释放失败
    AddOrderFailureERPReleaseFailure,

    // ERP修改订单库存锁定超时
    UpdateOrderERPLockTimeout,

    // 取消订单时ERP库存释放超时
    CancelOrderERPReleaseTimeout,

    // 添加订单库存锁定异常并本地释放回滚失败
    AddOrderLockFailureLocalReleaseFailure,

    // 修改订单本地释放回滚失败
    ModifyOrderLocalReleaseFailure,

    // 添加订单并本地一次锁库存回滚失败
    AddOrderLocalReleaseFailure;
}
