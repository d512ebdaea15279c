/*
 * Declares operations on a frozen-points account: resolving ids, creating an account with a
 * starting balance, changing it with a logged amount tied to an order, reading balance and logs,
 * and checking balances for notices. Only the contract is given here, and storage is left to
 * implementations.
 */
package net.taltevan.isone.modules.account;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

/**
 * 积分冻结账户的接口
 */
public interface IAccountFreezeService {
    public String getId(String merchantId, String vecName) throws Exception;

    //添加原子操作id
    public String getOrderAtomId(String orderId) throws Exception;

    //添加账户，及初始化余额
    public boolean createAndSetBalance(String accountId, int balance) throws Exception;

    /**
     * 更新账户的余额，产生一条记录
     *
     * @param accountId       账户id
     * @param transactionType 交易类型
     * @param amount          变更的金额
     * @param orderId
     * @param remark
     * @return
     */
    public boolean updateAccountBalance(String accountId,
                                        String transactionType,
                                        long amount,
                                        String orderId, String remark) throws Exception;

    /**
     * The starting balance given to createAndSetBalance is an int, while this balance and the
     * amounts given to updateAccountBalance are long.
     */
    public long getAccountBalance(String merchantId) throws Exception;

    public ISortList getAccountLogs(String merchantId) throws Exception;

    public List<JSONObject> getListDataByIds(List<String> ids, boolean isOrdered) throws Exception;

    /**
     * 检查对应的账户的余额和冻结余额的关系，根据一定的规则
     * 发出提醒
     *
     * @param merchantVecName
     */
    public String checkBalanceAndSendNotice(String merchantVecName, String merchantId) throws Exception;
}
