/*
 * Defines the contract for date-partitioned queues. Each constant names a queue type. An
 * implementation keeps one list per type and day, plus a per-type record of which days have lists.
 * Callers add object ids with addQueue under a type and a yyyymmdd day, and read one day's list
 * with getList. They walk the recorded days through getQueueRecordList and drop a day from that
 * record with removeQueueRecord.
 */
package net.taltevan.isone.modules.queue;

import net.taltevan.pigeon.list.ISortList;

public interface IDateQueueService {
    /**
     * NormalDateQueueService builds stored list names from these values (type + "_" + day, and
     * type + "_QueueRecordList"), so renaming a value leaves earlier lists under the old name.
     */
    public final static String QUEUE_TYPE_MERCHANTOPEN =  "MerchantOpenQue";                      //商户管理

    public final static String QUEUE_TYPE_INFOPUBLISH =  "InfoPublishQue";                      //定时发布资讯
    public final static String QUEUE_TYPE_PROMOTIONINFOCHECKENDTIME = "PromotionInfoCheckEndTimeQue";//为营销添加的定时置commonInfo.checkFlag状态的队列

    public final static String QUEUE_TYPE_PRODUCTPUBLISHEND =  "ProductPublishEndQue";            //定时下架商品
    public final static String QUEUE_TYPE_GROUPONPUBLISHEND =  "GroupOnPublishEndQue";            //定时下架团购
    public final static String QUEUE_TYPE_TRIALONPUBLISHEND =  "TrialOnPublishEndQue";            //定时下架试用
    public final static String QUEUE_TYPE_CREDITAPPRAISEDAILY =  "CreditAppraiseDailyQue";        //商家每天信誉评价计算队列
    public final static String QUEUE_TYPE_AUCTIONPUBLISHEND =  "AuctionPublishEndQue";            //定时结束拍卖
    public final static String QUEUE_TYPE_CREDITAPPRAISE_ONDAILY =  "CreditAppraiseOnDailyQue";
    public final static String QUEUE_TYPE_AUTOPOSITIVECOMMENT_ONHOUR = "AutoPositiveCommentOnHourQue";//自动默认好评到期

    public final static String QUEUE_TYPE_ORDER_AUTOCOMPLETED = "OrderAutoCompleted";
    public final static String QUEUE_TYPE_ORDER_SENDTOLOGISTICS = "OrderSendToLogistics";//订单自动送货状态更新为物流
    public final static String QUEUE_TYPE_ORDER_AUTOCLOSE = "OrderAutoClose";
    public final static String QUEUE_TYPE_ADD_ORDER_CLOSE_INFO = "OrderAddCloseInfo";

    public final static String QUEUE_TYPE_ORDER_REFUND = "OrderRefundQue";//订单退款队列
    public final static String QUEUE_TYPE_ORDER_GIVE_INTEGRAL = "OrderGiveIntegralQue";//订单获得积分队列
    public final static String QUEUE_TYPE_AFTERORDER_ROLLBACK_INTEGRAL = "OrderRollBackIntegralQue";//订单回退积分队列
    public final static String QUEUE_TYPE_AFTERORDER_ROLLPAY_INTEGRAL = "OrderRollPayIntegralQue";//返还充值卡钱额度

    public final static String QUEUE_TYPE_ORDER_GIVE_CARD = "OrderGiveCardQue";                //订单送卡队列
	
	/*CPS*/
    public final static String QUEUE_TYPE_ORDER_GIVE_CPSCOMMISSIONRATE = "OrderGiveCpsCommissionRateQue";//CPS返佣队列

    public final static String QUEUE_TYPE_COMMEND_START = "CommendStart";                //定时开启头条
    public final static String QUEUE_TYPE_COMMEND_End = "CommendEnd";                    //定时结束头条

    /**
     * ------------------------------------------------------------------------
     * 电影 开始
     */
    public final static String QUEUE_TYPE_MOVIEARRANGE_UNLOCK =
            "movieArrangeUnLockQue";                //电影排期座位列表
    /**
     * 电影 结束
     * ------------------------------------------------------------------------
     */
    public final static String QUEUE_TYPE_MEMBERREGISTERAUTODELETED = "MemberRegisterAutoDeleted";

    //自动归类会员分组
    public final static String QUEUE_TYPE_MemberGroup_AutoUpdateByRule = "MemberGroup_AutoUpdateByRule";

    //自动下架抢购
    public final static String QUEUE_TYPE_PANICBUYPUBLISHEND = "PanicBuyPublishEndQue";

    public final static String QUEUE_TYPE_SPECIAL = "specialUpdateProductIndex";

    /**
     * 短信发送队列
     */
    public final static String QUEUE_TYPE_SMSTASK = "smsTask";
    /**
     * 邮件发送队列
     */
    public final static String QUEUE_TYPE_EMAILTASK = "emailTask";

    /**
     * 同步微信定制化模块的队列
     */
    public final static String QUEUE_TYPE_SYN_MERCHANT_GENERAL_TASK = "synMerGeneralTask";
    /**
     * 赠送会员积分失败时，将任务记录到此队列，等待定时处理此队列任务
     */
    public final static String QUEUE_TYPE_GIVEUSERINTEGRAL_FAIL_TASK = "giveUserIntegralFailTask";

    /**
     * In NormalDateQueueService this is the three-argument form with create set to false.
     */
    public ISortList getList(String queueType, String yyyymmdd) throws Exception;

    /**
     * yyyymmdd is only concatenated into the list name, so any string is accepted, and each
     * distinct value gives a separate list.
     */
    public ISortList getList(String queueType, String yyyymmdd, boolean create) throws Exception;

    /**
     * In NormalDateQueueService this appends objId to the day's list and also registers the day in
     * the type's record list.
     */
    public void addQueue(String queueType, String yyyymmdd, String objId) throws Exception;

    /**
     * In NormalDateQueueService the entries are the day strings that addQueue registered, each
     * used as both key and id.
     */
    public ISortList getQueueRecordList(String queueType) throws Exception;

    /**
     * The second argument is matched against record entries, which addQueue stores as the bare day
     * string rather than the full type_day name.
     */
    public void removeQueueRecord(String queueType, String listName) throws Exception;

}
