/*
 * Contract for keeping financial cache data in step with order financial records. Cache entries
 * can be built or removed per record, or built quickly from a cache condition that yields a long.
 * Three queue services are exposed, one each for build work, remove work and failed cache work.
 */
package net.taltevan.isone.modules.orderfinancial;

import net.taltevan.isone.modules.orderfinancial.bean.FinancialCacheCondition;
import net.taltevan.isone.modules.orderfinancial.bean.FinancialRecord;
import net.taltevan.isone.modules.queue.IQueueService;

/**
 * 通过订单财务记录来构建缓存
 */
public interface ICacheDataBuilder {

    /**
     * 根据订单财务记录来更新缓存数据
     */
    public void buildCacheData(FinancialRecord orderFinancial) throws Exception;


    /**
     * 根据订单财务记录将对应缓存数据移除
     */
    public void removeCacheData(FinancialRecord orderFinancial) throws Exception;


    public long buildCacheData_quick(FinancialCacheCondition cacheCondition) throws Exception;

    public IQueueService getAddToBuildCacheQueueService();

    public IQueueService getAddToRemoveCacheQueueService();

    public IQueueService getFailureCacheQueueService();

}
