/*
 * Declares an extended account service that repeats the id, lookup, listing, discount and type
 * methods of IAccountService. It adds user- and merchant-specific updates, a direct balance read
 * and change by account id, and a paged list of transaction types. Amounts are mostly long, though
 * one updateUserAccount takes the amount as a String and updateAccountAmount takes an int.
 */
package net.taltevan.isone.modules.account;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

/**
 * 与获取全部交易类型的接口
 */
public interface IAccountServiceExt {

    /**
     * Implicitly final like every interface field. It is not among the transaction type codes
     * declared in IAccountService.
     */
    public static String TRANSACTION_TYPE_ALL_LIST = "transaction_type_all_list";

    public void addIndexingQue(String accountId) throws Exception;

    public JSONObject getAccountTypes();

    public String getId(String accountObjType, String accountObjId, String accountType) throws Exception;

    public ISortList getAccountList(String objId, String objType, String accountType) throws Exception;

    /**
     * This and the next overload return a boolean and take the owner id first. The variant with
     * accountInfo differs only by that extra string.
     */
    public boolean updateUserAccount(String accountObjId, String accountType, String transactionType, long amount, String orderId, String remark, String operatorId) throws Exception;

    public boolean updateUserAccount(String accountObjId, String accountType, String transactionType, long amount, String orderId, String remark, String operatorId, String accountInfo) throws Exception;

    /**
     * Unlike the other overloads, amount is a String here, next to the long realTransactionAmt and
     * lifeTimeAmount, and the result is a JSONObject.
     */
    public JSONObject updateUserAccount(String accountType, String amount, String orderId, String accountObjId, long realTransactionAmt, long lifeTimeAmount, String remark, String objType, String accountInfo, String transactionType) throws Exception;

    /**
     * Merchant counterpart taking amount and realTransactionAmt as longs and returning a
     * JSONObject, with no lifeTimeAmount.
     */
    public JSONObject updateMerchantAccount(String accountObjId, String accountType, long amount, long realTransactionAmt, String transactionType, String orderId, String remark, String objType, String accountInfo) throws Exception;

    /**
     * @param accountId
     * @return
     * @throws Exception
     */
    public JSONObject getAccount(String accountId) throws Exception;

    public JSONObject getAccount(String accountObjType, String accountObjId, String accountType) throws Exception;

    public long getAccountBalance(String accountId) throws Exception;

    /**
     * amount is an int here, while the update methods above use long.
     */
    public boolean updateAccountAmount(String accountId, int amount) throws Exception;

    public List<JSONObject> getListDataByIds(List<String> ids, boolean isOrdered) throws Exception;

    public ISortList getAccountListByObjId(String objId) throws Exception;


    long calculateRealTransactionAmt(String userId, long incremental, String accountType, String transactionType);

    String getAccountDiscountRate(String accountObjType, String accountObjId, String accountType);

    /**
     * Returns transaction types one page at a time, selected by limit and offset.
     */
    List<JSONObject> getTransactionTypeList(int limit, int offset) throws Exception;
}
