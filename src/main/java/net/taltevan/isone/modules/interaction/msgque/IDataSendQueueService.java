package net.taltevan.isone.modules.interaction.msgque;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

/**
 * Queue service keyed by type name. The constants below are the values passed as objType or
 * listName.
 */
public interface IDataSendQueueService {
    /**
     * NormalDataQueueService stores each type as a list named type + "_QueueRecordList", so
     * renaming a constant points to a different stored list.
     */
    String QUEUE_TYPE_MERCHANTOPEN = "MerchantOpenQue";
    String QUEUE_TYPE_INFOPUBLISH = "InfoPublishQue";
    String QUEUE_TYPE_PROMOTIONINFOCHECKENDTIME = "PromotionInfoCheckEndTimeQue";
    String QUEUE_TYPE_PRODUCTPUBLISHEND = "ProductPublishEndQue";
    String QUEUE_TYPE_GROUPONPUBLISHEND = "GroupOnPublishEndQue";
    String QUEUE_TYPE_CREDITAPPRAISEDAILY = "CreditAppraiseDailyQue";
    String QUEUE_TYPE_ORDER_AUTOCOMPLETED = "OrderAutoCompleted";
    String QUEUE_TYPE_ORDER_AUTOCLOSE = "OrderAutoClose";
    String QUEUE_TYPE_ORDER_REFUND = "OrderRefundQue";
    String QUEUE_TYPE_COMMEND_START = "CommendStart";
     String QUEUE_TYPE_COMMEND_End = "CommendEnd";
    //通卡电影艺员之星解锁
    String QUEUE_TYPE_MOVIEARRANGE_UNLOCK = "movieArrangeUnLockQue";
    String QUEUE_TYPE_MEMBERREGISTERAUTODELETED = "MemberRegisterAutoDeleted";
    String QUEUE_TYPE_PANICBUYPUBLISHEND = "PanicBuyPublishEndQue";

    //这个专门用来紧急处理产品索引的
    String QUEUE_TYPE_SPECIAL = "specialUpdateProductIndex";

    //---------------------------------------------------------------------
    //同步er系统需要新建下列同步数据类型

    //商品，增量同步er系统，产品索引
    String SEND_TYPE_ORDER = "orderType";
    String SEND_TYPE_PRODUCT = "productType";
    String SEND_TYPE_RETURN = "returnType";
    String SEND_TYPE_CHANGE = "changeType";
    String SEND_TYPE_INTEGRAL_RECORD = "integralRecordType";
    String SEND_TYPE_REFUND = "refundDocType";
    String SEND_TYPE_CARDINFO = "cardInfoType";
    String SEND_TYPE_CARDINFOTOANGJIE = "cardInfoToAngJie";
    String SEND_TYPE_CARDINFOCONSUMETOANGJIE = "cardInfoConsumeToAngJie";
    String SEND_TYPE_CARDINFOUSER = "cardInfoUserId";

    /*
    * 添加对应类型的同步数据队列
    * @param: objType 发送的数据种类
    * @param: objId 对象id
    * */
    void addQueue(String objType, String objId) throws Exception;

    /**
     * Same as addQueue, but the record goes into a separate list kept for each merchant.
     */
    void addQueue(String objType, String objId, String merchantId) throws Exception;

    /**
     * Records the merchant for a type at most once per calendar day, not once per object.
     */
    void addMerchantQueue(String objType, String merchantId) throws Exception;

    /**
     * 通过指定队列类型获取队列对应队列链表
     * @param objType 队列类型。
     * @return 对象对应队列链表
     * @throws Exception
     */
    ISortList getList(String objType) throws Exception;
    /**
    * 通过指定队列类型获取队列对应队列链表
    * @param objType 队列类型。
    * @param create 不存在时是否创建
    * @return 对象对应队列链表
    * @throws Exception
    */
   ISortList getList(String objType,boolean create) throws Exception;
    /**
     * 通过指定队列类型获取队列对应的记录链表列表
     * @param objType 队列类型
     * @return 队列对应记录列表
     * @throws Exception
     */
    ISortList getQueueRecordList(String objType) throws Exception;

    /**
     * 通过指定队列类型查询队列，判断是否有数据。
     *
     * @param objType 队列类型
     * @return true队列中没有指定类型的数据；否则返回false
     * @throws Exception
     */
    boolean isQueEmpty(String objType) throws Exception;

    /**
     * 从记录列表中取指定数量的队列记录
     *
     * @param number  记录量
     * @param objType 队列类型
     * @return 指定数量的记录列表
     * @throws Exception
     */
    List<SortListObject> peek(int number, String objType) throws Exception;

    List<SortListObject> peek(int number, String objType, String merchantId) throws Exception;

    /**
     * 通过指定商户标识和队列类型获取队列记录列表
     * @param objType 队列类型
     * @param merchantId 商户标识
     * @return 记录列表
     * @throws Exception
     */
    ISortList getQueueRecordList(String objType, String merchantId) throws Exception;

    /**
     * Removes only an entry whose key and id both match the stored one.
     */
    void deleteQueue(SortListObject obj, String objType) throws Exception;
    /**
     * Removes the object's record from the queue of the given type.
     */
    void removeQueueRecord(String objType, String objId) throws Exception;
}
