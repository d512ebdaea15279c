/*
 * Defines the shared vocabulary and operations of the account service: account type names, two
 * owner kinds, and transaction type codes recorded with each balance change. An account is
 * addressed either by its id or by the triple of owner type, owner id and account type, which
 * getId takes. The updateAccount overloads change a balance by a long amount tagged with a
 * transaction type, order, remark and operator, optionally with extra account info and a send
 * flag. Member-account and discount methods come last.
 */
package net.taltevan.isone.modules.account;

import java.util.List;
import java.util.Map;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

/**
 * Every field below is implicitly public static final, whether or not those modifiers are written,
 * so the string values cannot be reassigned.
 */
public interface IAccountService {

    /*账户类型*/
    public static String ACCOUNT_TYPE_EWALLET_X = "eWalletX";

    //积分
    public static String ACCOUNT_TYPE_EWALLET = "eWallet";
    //货币
    public static String ACCOUNT_TYPE_MY_WALLET = "myWallet";
    //购物积分
    public static String ACCOUNT_TYPE_SHOPPINGINTEGRAL = "shoppingIntegral";

    //活动积分
    public static String ACCOUNT_TYPE_ACTIVITIESINTEGRAL = "activitiesIntegral";

    //安卓存值卡账户类型
    public static String ACCOUNT_TYPE_STOREDCARD = "storedCard";

    //大客户账户
    public static String ACCOUNT_TYPE_CASHCARD = "cashCard";

    /*账户对象类型*/
    public static String ACCOUNT_OBJTYPE_USER = "objType_user";
    /**
     * Owner kinds for the accountObjType parameters. An account is picked by pairing one of these
     * with an owner id and an account type.
     */
    public static String ACCOUNT_OBJTYPE_MERCHANT = "objType_merchant";

    /*交易类型*/
    //充值
    String TRANSATION_TYPE_RECHARGE = "transationType_recharge";
    //安卓存值卡充值
    String TRANSATION_TYPE_CARDRECHARGE = "transationType_cardRecharge";
    //订单交易
    String TRANSATION_TYPE_ORDER = "transationType_order";
    //订单佣金
    String TRANSATION_TYPE_ORDERCPSCOMMISSIONRATE = "transationType_orderCpsCommissionRate";
    //注册奖励
    String TRANSATION_TYPE_USER_REGISTER = "transationType_user_register";
    //登录奖励
    String TRANSATION_TYPE_USER_LOGIN = "transationType_user_login";
    //推荐奖励
    String TRANSATION_TYPE_USER_RECOMMEND = "transationType_user_recommend";
    //消息奖励
    String TRANSATION_TYPE_MESSAGE = "transationType_message";
    //互动
    String TRANSATION_TYPE_INTERACTION = "transationType_interaction";
    //兑换大客户(后台)
    String TRANSATION_TYPE_IMPORT = "transationType_import";
    //充值大客户(后台)
    String TRANSACTION_TYPE_TRANSFER_IN = "transactionType_transfer_in";
    /**
     * Like TRANSACTION_TYPE_TRANSFER_IN, this value starts with transactionType_, while most codes
     * here start with transationType_. The strings are compared as written, so use the constants
     * rather than building the text.
     */
    String TRANSACTION_TYPE_TRANSFER_OUT = "transactionType_transfer_out";
    //订单退款
    String TRANSATION_TYPE_ORDER_ROLLBACK = "transationType_order_rollback";
    //订单退款充值
    String TRANSATION_TYPE_ORDER_ROLLPAY = "transationType_order_rollpay";
    //大客户充值(后台)
    String TRANSATION_TYPE_MERCHANT_RECHARGE = "transationType_merchant_recharge";

    //大客户通过cpe机兑换(转入)
    String TRANSACTION_TYPE_TELECOM_IN = "transactionType_Swaptelecom_in";
    //大客户usb兑换(转出)
    String TRANSACTION_TYPE_TELECOM_OUT = "transactionType_Swaptelecom_out";

    //订单交易(转入)
    String TRANSATION_TYPE_ORDER_IN = "transationType_order_in";
    //订单交易(转出)
    String TRANSATION_TYPE_ORDER_OUT = "transationType_order_out";

    //兑换大客户(转入)(后台)
    String TRANSATION_TYPE_IMPORT_IN = "transationType_import_in";
    //兑换大客户(转出)(后台)
    String TRANSATION_TYPE_IMPORT_OUT = "transationType_import_out";

    //充值大客户(转入)(后台)
    String TRANSATION_TYPE_RECHARGE_IN = "transationType_recharge_in";
    //充值大客户(转出)(后台)
    String TRANSATION_TYPE_RECHARGE_OUT = "transationType_recharge_out";

    //开通安卓存值卡账户
    String TRANSATION_TYPE_MERCHANT_OPENSTOREDCARD = "transationType_merchant_openStoredCard";

    //大客户开通存值卡购物
    String TRANSATION_TYPE_MERCHANT_SHOPPING_RECHARGE = "transationType_merchant_shopping_recharge";
    //存值卡订单取消回退
    String TRANSATION_TYPE_MERCHANT_ROLLBACK_RECHARGE = "transationType_merchant_rollback_recharge";

    /**
     * Merchant recharge has a plain code above and these in and out variants. Each is a distinct
     * string, so code matching merchant recharges must list every variant it accepts.
     */
    String TRANSATION_TYPE_MERCHANT_RECHARGE_IN = "transationType_merchant_recharge_in";

    String TRANSATION_TYPE_MERCHANT_RECHARGE_OUT = "transationType_merchant_recharge_out";

    //充值中取电影票
    String TRANSATION_TYPE_MOBILETICKETRECHARGE = "transationType_mobileTicketRecharge";

    /**
     * These two codes also use the transactionType_ prefix rather than transationType_.
     */
    String TRANSACTION_TYPE_FIRST_ORDER_GIVE_INTEGRAL = "transactionType_first_order_give_integral";
    String TRANSACTION_TYPE_SHARE_ORDER_GIVE_INTEGRAL = "transactionType_shareOrder_give_integral";

    //添加待处理索引队列
    public void addIndexingQue(String accountId) throws Exception;

    /*获取账户id*/
    public String getId(String accountObjType, String accountObjId, String accountType) throws Exception;

    /**
     * 更新账户
     *
     * @param accountObjType -      账户对象类型
     * @param accountObjId -        账户对象id
     * @param accountType -         账户类型
     * @param amount -         变更金额
     * @param transactionType - 交易类型
     * @param orderId -         订单id
     * @param remark -          备注
     * @param operatorId -      操作人id
     * @return
     */
    boolean updateAccount(String accountObjType, String accountObjId, String accountType, long amount,
                          String transactionType, String orderId, String remark, String operatorId) throws Exception;

    /**
     * 更新账户
     */
    boolean updateAccount(String accountObjType, String accountObjId, String accountType, long amount,
                          String transactionType, String orderId, String remark, String operatorId, String accountInfo) throws Exception;

    /**
     * 更新账户
     *
     * @return
     */
    boolean updateAccount(String accountObjType, String accountObjId, String accountType, long amount,
                          String transactionType, String orderId, String remark, String operatorId, boolean is_send) throws Exception;

    /**
     * 更新账户
     *
     * @return
     */
    boolean updateAccount(String accountObjType, String accountObjId, String accountType, long amount,
                          String transactionType, String orderId, String remark, String operatorId, String accountInfo, boolean is_send) throws Exception;

    /**
     * Only this overload returns a JSONObject instead of a boolean. It adds real_amount and type
     * to the parameters of the ten-argument form.
     */
    JSONObject updateAccount(String accountObjType, String accountObjId, String accountType, long amount,
                             String transactionType, String orderId, String remark, String operatorId, String accountInfo, boolean is_send, long real_amount, String type) throws Exception;

    /**
     * 获取账户
     *
     * @param id - 账户id
     * @return
     */
    JSONObject getAccount(String id) throws Exception;

    /**
     * 获取账户
     *
     * @param accountObjType
     * @param accountObjId
     * @param accountType
     * @return
     * @throws Exception
     */
    JSONObject getAccount(String accountObjType, String accountObjId, String accountType) throws Exception;

    /**
     * Takes the account object together with the owner triple that getId uses, rather than an
     * account id.
     */
    boolean saveAccount(JSONObject account, String accountObjType, String accountObjId, String accountType) throws Exception;

    //非o2o专用方法
    boolean updateObjAccount(String objId, int amount, boolean isIncrease) throws Exception;

    /**
     * Next to updateObjAccount, which gives the change as an int with a separate direction flag,
     * these lookups return a long balance and declare no checked exception.
     */
    long getObjAccount(String objId);

    long getObjAccount(String objId, String accountType);//用户账户资金数量查询

    /**
     * Declares no checked exception, and the account types come back as one JSONObject.
     */
    public JSONObject getAccountTypes();

    ISortList getAccountList(String objId, String objType, String accountType) throws Exception;

    /**
     * Returns long totals keyed by string for one owner type and account type. How elementFlag
     * groups them is left to implementations.
     */
    Map<String, Long> summaryAccount(String objType, String accountType, String elementFlag) throws Exception;

    ISortList getAccountListByObjId(String objId) throws Exception;

    /**
     * The same signature is declared on IAccountLogsService, IAccountFreezeService and
     * IAccountServiceExt.
     */
    List<JSONObject> getListDataByIds(List<String> ids, boolean isOrdered) throws Exception;

   /*会员账户专用方法 ↓*/

    //会员账户
    boolean addMemberAccount(String objType, String objId, String objAccountTypeName, long amount, String direction, String note, String payid, String extraInfo) throws Exception;

    /**
     * Declares no checked exception. It takes a user, a long increment, an account type and a
     * transaction type, and returns a long amount.
     */
    long calculateRealTransactionAmt(String userId, long incremental, String accountType, String transactionType);

    /**
     * The rate comes back as a String, so callers parse it themselves.
     */
    String getAccountDiscountRate(String accountObjType, String accountObjId, String accountType);
}
