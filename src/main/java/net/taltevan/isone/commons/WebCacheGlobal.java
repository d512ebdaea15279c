package net.taltevan.isone.commons;

//webcache 全局的值
public enum WebCacheGlobal {
    /**
     * Adding or reordering constants changes their ordinal values.
     */
    httpRequest_ip,
    workWithERP,  //标志保存表单，更新产品到erp是否要同步
    workWithThirdERP //标志保存表单，更新产品到第三方erp是否要同步

}
