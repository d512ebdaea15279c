/*
 * Defines notice ids as public String constants, each "notice_" followed by five digits. All 42
 * values are distinct. Because they are compile-time constants, classes that reference them get
 * the literal copied in at compile time, so changing a value also requires recompiling those
 * classes.
 */
package net.taltevan.isone.modules.noticeTrigger;

/**
 * Holds only static constants and no state, so every value is read through the class name without
 * an instance.
 */
public class NoticeConstants {

    /**
     * 通知的id。
     */

    public static final String VALIDATE_CODE_SEND_NOTICE = "notice_50100";
    /**
     * 注册手机号验证验证码通知
     */
    public static final String REGISTER_PHONE_SEND_VALIDATE_CODE_NOTICE = "notice_50101";
    public static final String ORDER_SUBMIT_SUCCESS_NOTICE = "notice_50200";
    public static final String ORDER_CONFIRM_NOTICE = "notice_50300";
    public static final String ORDER_PAY_SUCCESS_NOTICE = "notice_50400";
    /**
     * 提交注册
     */
    public static final String REGISTER_SUCCESS_NOTICE = "notice_50500";
    /**
     * 待评价
     */
    public static final String ORDER_DELIVERY_NOTICE = "notice_50600";
    /**
     * 自提点订单待评价 参数：page(1=评价，2=评价详情)
     */
    public static final String DELIVERY_POINT_ORDER_DELIVERY_NOTICE = "notice_50601";
    /**
     * 待付款（提交订单[便捷模式]、生鲜类、预售订单发货）
     */
    public static final String ORDER_NO_PAY_NOTICE = "notice_50700";
    /**
     * 已取消（商家取消）
     */
    public static final String ORDER_CANCEL_NOTICE = "notice_50800";
    public static final String ORDER_UPDATE_ACCEPT_NAME_NOTICE = "notice_50900";
    public static final String ORDER_FINISH_NOTICE = "notice_51000";
    /**
     * 配送
     */
    public static final String ARRIVAL_NOTICE = "notice_51100";
    public static final String INVITE_FRIEND_NOTICE = "notice_51200";
    /**
     * 优惠券消息提醒
     */
    public static final String USE_COUPON_NOTICE = "notice_51300";
    public static final String ACCOUNT_CHANGE_NOTICE = "notice_51400";
    /**
     * 退款审批同意（微信申请、微信审核、人工审核通过同意）
     */
    public static final String REFUND_APPROVE_NOTICE = "notice_51500";
    /**
     * 退货审批同意
     */
    public static final String RETURN_APPROVE_NOTICE = "notice_51501";
    public static final String FIND_PASSWORD_NOTICE = "notice_51600";
    public static final String ORDER_NO_PAY_CANCEL_NOTICE = "notice_51700";
    public static final String BIND_MEMBER_CARD_NOTICE = "notice_51800";
    /**
     * 券订单退货退款成功
     */
    public static final String ORDER_CANCEL_RETURN_CARD_NOTICE = "notice_51900";
    /**
     * 拣货员分拣券订单菜品异常、送货员送券订单菜品赠送
     */
    public static final String DELIVERY_CARD_EXCHANGE_NOTICE = "notice_52000";
    /**
     * The values jump here from 52000 to 52300, and later to 53000 and 54000. The ids are not a
     * continuous sequence, so a new id cannot be found by adding one step to the previous value.
     */
    public static final String GAIN_COUPON_NOTICE = "notice_52300";

    public static final String MERCHANT_ACCOUNT_BALANCE_NOT_ENOUGH__NOTICE = "notice_53000";
    /**
     * 团购成功发放验证码模板
     */
    public static final String GROUP_ORDER_VALIDATE_CODE_NOTICE = "notice_54000";

    public static final String PANIC_ORDER_NOTICE = "notice_54100";

    /**
     * 成功使用券码模板
     */
    public static final String MEMBER_CARD_VALIDATE_CODE_NOTICE = "notice_54200";
    /**
     * 结算通知
     */
    public static final String SETTLE_NOTICE = "notice_54300";
    /**
     * 物流配送通知
     */
    public static final String LOGISTICS_DELIVERY_NOTICE = "notice_54400";
    /**
     * (有序基础服务)商品库存垂直购买达到上限时通知属性为平台代购、认购的商家
     */
    public static final String MERCHANT_STOCK_NOTICE = "notice_54500";
    /**
     * 某商家有新订单信息
     */
    public static final String ORDER_MERCHANT_NOTICE = "notice_54600";
    /**
     * 用户手动重使用券码模板
     */
    public static final String VALIDATE_CODE_FAIL_NOTICE = "notice_54700";
    /**
     * 预售尾款余额充足提醒
     */
    public static final String PRE_SALE_ORDER_BALANCE_NOTICE = "notice_54800";
    /**
     * 提货码
     */
    public static final String SIGN_CODE_NOTICE = "notice_54900";
    /**
     * 自提点给用户下发带有自提码的短信/自提点营业员扫码后微信消息/自提点更改了带取状态后微信消息
     */
    public static final String DELIVERY_POINT_ORDER_SIGN_CODE_NOTICE = "notice_54901";
    /**
     * 交叉营销后手机号已注册的参数通知
     */
    public static final String INTER_MEMBER_REGISTER_NOTICE = "notice_55000";
    /**
     * 已登录状态的修改密码/设置密码
     */
    public static final String FIND_PASSWORD2_NOTICE = "notice_55100";
    /**
     * 提交审批申请时，上级主管收到通知
     */
    public static final String DELIVERY_ORDER_NOTICE = "notice_55200";
    /**
     * 积分账户超过阀值
     */
    public static final String INTEGRAL_ACCOUNT_ADD_NOTICE = "notice_55300";
    /**
     * 积分账户低于阀值
     */
    public static final String INTEGRAL_ACCOUNT_REDUCE_NOTICE = "notice_55400";

    /**
     * This is the highest value in the class. Any new constant needs a value not already used
     * above, to keep every id distinct.
     */
    public static final String CARD_EXPIRE_NOTICE = "notice_55500";
}
