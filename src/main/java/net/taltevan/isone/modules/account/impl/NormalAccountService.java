/*
 * Keeps member and merchant account balances, either by forwarding to a remote user-center through
 * AccountHttpHandler (enabled user-center, object id not starting with "m_") or by storing them in
 * the pigeon engine. Locally each account is a JSON record saved under the id built by getId,
 * while its balance and its discounted "real" balance live in two atomic counters named id +
 * "_objAccount" and id + "_real_objAccount". updateAccount is the main path: under a lock on the
 * account id it creates the account through addAccount or changes it through saveAccount, writes a
 * log entry, and in multi-merchant mode books the opposite amount into the merchant's own account
 * under head_merchant. The discount rate links the two balances: it is read from the record or
 * from system arguments, and recomputed after each change as total real balance over total
 * balance.
 */
package net.taltevan.isone.modules.account.impl;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.functions.sysargument.SysArgumentFunction;
import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.account.IAccountService;
import net.taltevan.isone.modules.exchangeapi.client.AccountHttpHandler;
import net.taltevan.isone.modules.interaction.Utils.UserCardBindUtils;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

@Deprecated
public class NormalAccountService implements IAccountService {
    /**
     * Supplies the locks, atomic counters, flex object storage and sorted lists used by every
     * local path; it starts null, so setPigeon must run before any local call.
     */
    IPigeonEngine pigeon = null;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /**
     * Optional; when it is never set, addIndexingQue does nothing.
     */
    IQueueService queueService;

    public void setQueueService(IQueueService queueService) {
        this.queueService = queueService;
    }


    /**
     * Queues an account id for indexing; addAccount and saveAccount call it only after the record
     * and counters are written.
     */
    @Override
    public void addIndexingQue(String objId) throws Exception {
        if (queueService != null) {
            queueService.addQueue(objId);
        }
    }


    /**
     * Builds the account id, or asks the remote user-center for it when that is enabled and objId
     * lacks the "m_" prefix. objId must be non-null because startsWith is called on it. Example:
     * objId "u_1", merchant "s2", type "cash" gives "u_1_s2_cash_Account".
     */
    @Override
    public String getId(String objId, String merchantId, String accountType) throws Exception {
        if(MerchantSysArgumentUtil.isEnableUCenterSys() && (!objId.startsWith("m_"))) {
            return AccountHttpHandler.getAccountId(objId, merchantId, accountType);
        } else {
            boolean multi_merchant = MerchantSysArgumentUtil.isAppMulMerchant();
            boolean multi_account = MerchantSysArgumentUtil.isAppMulAccount();
            // With multiple merchants but not multiple accounts, every merchant shares one account
            // per object: the example above becomes "u_1_head_merchant_cash_Account".
            if (multi_merchant && (!multi_account)) {
                merchantId = "head_merchant";
            }
            return objId + "_" + merchantId + "_" + accountType + "_Account";
        }
    }

 /*========================实例数据库服务===========================*/

    private boolean addAccount(JSONObject jAccount, String objId, String merchantId, String accountType, String objType) throws Exception {
        // Creates only: if a record already exists under the same id, nothing is written and false
        // is returned, so callers use this to tell new from existing accounts.
        JSONObject oldAccount = this.getAccount(objId, merchantId, accountType);
        if (oldAccount != null)
            return false;

        String id = this.getId(objId, merchantId, accountType); //用户账户原始id
        // The opening balance comes from the transient transactionAmount field; optInt yields 0
        // when it is missing, as for records built by addMemberAccount without a real amount.
        int transactionAmount = jAccount.optInt("transactionAmount");

        //更新用户账户金额
        boolean setOk = this.setObjAccount(id, transactionAmount);
        if (!setOk) {
            return false;
        }
        //更新实际用户账户折后金额
        jAccount.remove("transactionAmount");

        int realTransactionAmt = jAccount.optInt("realTransactionAmt");//折后金额
        // The discounted balance gets its own counter, named from the account id plus "_real".
        String realAmtName = id + "_real";
        boolean isOk = this.setObjAccount(realAmtName, realTransactionAmt);
        // Failure of the real counter does not stop the creation; the field then stays in the
        // stored record.
        if (isOk) {
            jAccount.remove("realTransactionAmt");//不持久存储realTransactionAmt
        }

        long createTime = System.currentTimeMillis();
        jAccount.put("id", id);
        jAccount.put("createTime", String.valueOf(createTime));
        pigeon.getFlexObjectFactory().saveContent(id, jAccount.toString());

        // The sort key combines the fixed position 100 with the creation time in whole seconds, so
        // every account created in the same second gets the same key.
        String key = this.getPosKeyRevertCreateTime(createTime, 100);

        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        sobj.setKey(key);

        // Each new account is listed under its merchant, type and object type, so summaryAccount
        // can find it.
        this.getAccountList(merchantId, accountType, objType).add(sobj);

        // Non-head merchants' accounts are also listed under head_merchant; head_merchant accounts
        // of "m_" objects are additionally listed under that object as if it were a merchant.
        if (!StringUtils.equals(merchantId, "head_merchant")) {
            this.getAccountList("head_merchant", accountType, objType).add(sobj);
        } else {
            if (objId.startsWith("m_")) {
                this.getAccountList(objId, accountType, objType).add(sobj);
            }
        }

        // The per-object list lets all accounts of one member or merchant be found regardless of
        // merchant.
        this.getAccountListByObjId(objId).add(sobj);  //加入用户账户列表

        this.addIndexingQue(id);
        return true;
    }

    /**
     * Defaults: no order id and negative balances allowed.
     */
    @Override
    public boolean updateAccount(String objId, String merchantId, String accountType, long amount, String transactionReason, String operateUserId, String objTypeId, String transactionType) throws Exception {
        return this.updateAccount(objId, merchantId, accountType, amount, transactionReason, operateUserId, objTypeId, transactionType, (String)null, Boolean.TRUE.booleanValue());
    }

    @Override
    public boolean updateAccount(String objId, String merchantId, String accountType, long amount, String transactionReason, String operateUserId, String objTypeId, String transactionType, boolean allowNegative) throws Exception {
        return this.updateAccount(objId, merchantId, accountType, amount, transactionReason, operateUserId, objTypeId, transactionType, (String)null, allowNegative);
    }

    @Override
    public boolean updateAccount(String objId, String merchantId, String accountType, long amount, String transactionReason, String operateUserId, String objTypeId, String transactionType, String orderId) throws Exception {
        return this.updateAccount(objId, merchantId, accountType, amount, transactionReason, operateUserId, objTypeId, transactionType, orderId, Boolean.TRUE.booleanValue());
    }

    /**
     * The real amount is derived from the account's current discount rate before delegating, and
     * only the status flag of the detailed result is returned.
     */
    @Override
    public boolean updateAccount(String objId, String merchantId, String accountType, long amount, String transactionReason, String operateUserId, String objTypeId, String transactionType, String orderId, boolean allowNegative) throws Exception {
        long realAmount = this.calculateRealTransactionAmt(objId, amount, merchantId, accountType);
        JSONObject jResult = this.updateAccount(objId, merchantId, accountType, amount, transactionReason, operateUserId, objTypeId, transactionType, orderId, allowNegative, realAmount, "");
        return jResult.optBoolean("status");
    }

    /**
     * 商家/商城 给会员账户充值或消费
     *
     * @param objId             修改账户的 会员Id
     * @param merchantId        商家Id
     * @param amount            充值的金额
     * @param transactionReason
     * @param operateUserId     操作人Id
     * @param objTypeId
     * @param transactionType   加款或者消费 即充值或减款
     * @return
     * @throws Exception
     */
    @Override
    public JSONObject updateAccount(String objId, String merchantId, String accountType, long amount, String transactionReason, String operateUserId, String objTypeId, String transactionType, String orderId, boolean allowNegative, long realAmount, String discountRate) throws Exception {
        // The remote path skips the local lock, the records, the logs and the merchant mirror
        // entirely.
        if(MerchantSysArgumentUtil.isEnableUCenterSys() && (!objId.startsWith("m_"))) {
            return AccountHttpHandler.updateAccountBalance(objId, merchantId, accountType, transactionType, amount, realAmount, transactionReason, operateUserId, orderId, discountRate);
        }
        // The lock serializes the read, rate computation and write for this account; the finally
        // block below releases it on every return, including the early return for a missing
        // member.
        String lock_accountId = this.getId(objId, merchantId, accountType);
        JSONObject jResult = new JSONObject();
        try {
            this.pigeon.getLock().Lock(lock_accountId);
            String currDiscountRate = "1";
            long currRealAmount = 0;
            JSONObject jAccount = this.getAccount(objId, merchantId, accountType);
            String loginId = "";
            String operateRealName = "";
            // Ids starting with "u_" are looked up as members; the login shown in logs falls back
            // from loginId to mobilPhone to the record id.
            if (objId.startsWith("u_")) {
                JSONObject jUser = IsoneModulesEngine.memberService.getUser(objId);
                if (jUser == null) {
                    // An unknown member returns status false before any balance changes.
                    jResult.put("status", false);
                    jResult.put("msg", "会员不存在");
                    return jResult;
                }
                loginId = jUser.optString("loginId");
                if (StringUtils.isBlank(loginId)) {
                    loginId = jUser.optString("mobilPhone");
                }
                if (StringUtils.isBlank(loginId)) {
                    loginId = jUser.optString("id");
                }
                operateRealName = UserUtil.getRealName(jUser);
            } else {//objId为商家id
                // Any other id is treated as a merchant: its name_cn is used as login, or the raw
                // id when the merchant record is missing, and the operator name is fixed.
                JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(objId);
                if (jMerchant == null) {
                    loginId = objId;
                } else {
                    loginId = jMerchant.optString("name_cn");
                }
                operateRealName = "管理员";
            }
            // When someone other than the account owner operates, the log shows that operator's
            // real name instead.
            if (!objId.equals(operateUserId)) {
                JSONObject jOperateUser = IsoneModulesEngine.memberService.getUser(operateUserId);
                operateRealName = UserUtil.getRealName(jOperateUser);
            }

            if (jAccount != null) {
                long beforeAmount = getObjAccount(jAccount.optString("id"));

                String realAmtName = jAccount.optString("id") + "_real";
                long beforeRealAmount = getObjAccount(realAmtName);

                // The new rate is total real balance over total balance, four decimals, half-up,
                // made positive. Example: balance 1000, real 800, amount 500, realAmount 400 gives
                // 1200 / 1500 = 0.8, stored as "0.8".
                BigDecimal orgTotalAmount = new BigDecimal(beforeAmount).add(new BigDecimal(amount));
                BigDecimal orgTotalRealAmount = new BigDecimal(beforeRealAmount).add(new BigDecimal(realAmount));
                // When the balance returns to zero the real amount is overridden to cancel the
                // real balance. Example: balance 500, real 400, amount -500 gives realAmount -400
                // and rate "1".
                if (orgTotalAmount.longValue() == 0) {
                    currDiscountRate = "1";
                    realAmount = 0 - beforeRealAmount;
                } else {
                    BigDecimal rate = orgTotalRealAmount.divide(orgTotalAmount, 4, BigDecimal.ROUND_HALF_UP).abs();
                    currDiscountRate = String.valueOf(rate.doubleValue());
                }
                // Captured here so that later reassignments of realAmount in the merchant mirror
                // do not change the value returned to the caller.
                currRealAmount = realAmount;
                // These fields are transient: saveAccount reads them to move the counters and
                // removes them before persisting.
                jAccount.put("allowNegative", allowNegative);
                jAccount.put("transactionAmount", String.valueOf(amount));
                jAccount.put("realTransactionAmt", String.valueOf(realAmount));//涉及更新用户账户真实交易金额
                jAccount.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
                jAccount.put("discountRate", currDiscountRate);//利率
                // An explicit discountRate argument is used only in the logs; the stored account
                // keeps the computed rate.
                String dRate = StringUtils.isBlank(discountRate) ? currDiscountRate : discountRate;
                //更新用户账户金额log
                JSONObject jAccountLog = this.getAccountLog(objId, loginId, objTypeId, accountType, beforeAmount, amount, realAmount, dRate, transactionReason, transactionType, operateRealName, orderId, merchantId);
                // A false result, for example when the non-negative rule refuses a debit, skips
                // the log and falls through to the "操作异常" response.
                boolean isOk = this.saveAccount(jAccount, objId, merchantId, accountType);
                if (isOk) {
                    // The log is written only after the counters have moved; its id is returned to
                    // the caller.
                    IsoneModulesEngine.accountLogsService.addAccountLog(jAccountLog, merchantId, objTypeId);
                    jResult.put("logId", jAccountLog.optString("id"));
                    boolean multi_merchant = MerchantSysArgumentUtil.isAppMulMerchant();
                    // In multi-merchant mode a non-head merchant's own account, kept under
                    // head_merchant, receives the opposite amount: a member top-up debits the
                    // merchant, a member spend credits it.
                    if (!"head_merchant".equals(merchantId)&&multi_merchant) {  //目标商家的用户金额更新定位为构造关系账户信息
                        try{
                            JSONObject jMerchantAccount = this.getAccount(merchantId, "head_merchant", accountType);
                            JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
                            // Missing merchant account: it is created with the negated amounts and
                            // its rate taken as realAmount over amount, or "1" for a zero amount.
                            if (jMerchantAccount == null) {
                                if(amount!=0){
                                    BigDecimal rate = new BigDecimal(realAmount).divide(new BigDecimal(amount), 4, BigDecimal.ROUND_HALF_UP).abs();
                                    currDiscountRate = String.valueOf(rate.doubleValue());
                                }else{
                                    currDiscountRate = "1";
                                }
                                jMerchantAccount = getAccount(merchantId, jMerchant.optString("name_cn"), "objType_merchant", accountType, transactionType, -amount, -realAmount, "head_merchant", currDiscountRate);
                                boolean addOk = addAccount(jMerchantAccount, merchantId, "head_merchant", accountType, "objType_merchant");
                                if (addOk) {
                                    // addAccount seeded the counters with the negated amounts;
                                    // resetting both to 0 makes the increments below apply the
                                    // change exactly once.
                                    this.setObjAccount(jMerchantAccount.optString("id"), 0);
                                    String realAmtName_m = jMerchantAccount.optString("id") + "_real";
                                    this.setObjAccount(realAmtName_m, 0);
                                }
                            }
                            String id = jMerchantAccount.optString("id");
                            long beforeAmt = getObjAccount(id);

                            String realAmtName_m = id + "_real";
                            long beforeRealAmt = getObjAccount(realAmtName_m);

                            // Same rate rule as the member side with negated amounts; when the
                            // merchant's balance reaches zero, realAmount becomes the old real
                            // balance so the real counter is brought to zero. Example: balance
                            // 300, real 240, amount 300 gives realAmount 240 and 240 - 240 = 0.
                            BigDecimal orgTotalAmt = new BigDecimal(beforeAmt).add(new BigDecimal(-amount));
                            BigDecimal orgTotalRealAmt = new BigDecimal(beforeRealAmt).add(new BigDecimal(-realAmount));
                            if (orgTotalAmt.longValue() == 0) {
                                currDiscountRate = "1";
                                realAmount = beforeRealAmt;
                            } else {
                                BigDecimal rate = orgTotalRealAmt.divide(orgTotalAmt, 4, BigDecimal.ROUND_HALF_UP).abs()  ;
                                currDiscountRate = String.valueOf(rate.doubleValue());
                            }
                            jMerchantAccount.put("discountRate",currDiscountRate);
                            // The balance moves first; the log, the real counter and the record
                            // are written only when that succeeds, and the amount is narrowed to
                            // int for the counter.
                            boolean updateOk = updateObjAccount(id, -(int) amount, allowNegative);//设置目标商家账户金额
                            if (updateOk) {
                                long lAmount = -amount;
                                long lRealAmount = -realAmount;
                                String mReason = "";
                                // The reason text follows the sign: positive means the merchant
                                // paid for a member top-up, otherwise the merchant received a
                                // member's purchase; both are logged as merchant recharge.
                                if (amount > 0) {
                                    mReason = "商家给会员(" + loginId + ")充值，扣除商家充值金额！";
                                } else {
                                    mReason = "会员(" + loginId + ")购物消费，商家获取金额！";
                                }
                                JSONObject accountLog = this.getAccountLog(merchantId, jMerchant.optString("name_cn"), "objType_merchant", accountType, beforeAmt, lAmount, lRealAmount, dRate, mReason, "transationType_merchant_recharge", operateRealName, orderId, "head_merchant");

                                //更新商家账户金额
                                updateObjAccount(realAmtName_m, -(int) realAmount, allowNegative);
                                this.pigeon.getFlexObjectFactory().saveContent(id, jMerchantAccount.toString());
                                IsoneModulesEngine.accountLogsService.addAccountLog(accountLog, "head_merchant", "objType_merchant");
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            System.out.println("扣除/增加商家的金额失败！(deduct merchant amount is Failure)");
                        }

                    }
                    jResult.put("status", true);
                    jResult.put("realAmount", currRealAmount);
                    jResult.put("msg", "操作成功");
                    return jResult;
                }
            }else {

                // New-account branch: the rate is realAmount over amount, e.g. 400 / 500 = "0.8",
                // or "1" for a zero amount, where dividing is avoided.
                if(amount != 0){
                    BigDecimal rate = new BigDecimal(realAmount).divide(new BigDecimal(amount), 4, BigDecimal.ROUND_HALF_UP).abs();
                    currDiscountRate = String.valueOf(rate.doubleValue());
                }else {
                    currDiscountRate = "1";
                }

                jAccount = this.getAccount(objId, loginId, objTypeId, accountType, transactionType, amount, realAmount, merchantId, currDiscountRate);
                String dRate = StringUtils.isBlank(discountRate) ? currDiscountRate : discountRate;
                // A new account has no prior balance, so the log starts from 0.
                JSONObject jAccountLog = this.getAccountLog(objId, loginId, objTypeId, accountType, 0, amount, realAmount, dRate, transactionReason, transactionType, operateRealName, orderId, merchantId);
                // A negative opening amount is refused unless negatives are allowed; the
                // short-circuit means no account is created in that case.
                boolean isOk = (allowNegative || amount >= 0) && this.addAccount(jAccount, objId, merchantId, accountType, objTypeId);
                if (isOk) {
                    IsoneModulesEngine.accountLogsService.addAccountLog(jAccountLog, merchantId, objTypeId);
                    jResult.put("logId", jAccountLog.optString("id"));
                    boolean multi_merchant = MerchantSysArgumentUtil.isAppMulMerchant();
                    // Mirrors the opposite amount into the merchant's account exactly as the
                    // existing-account branch does.
                    if (!"head_merchant".equals(merchantId)&&multi_merchant) {  //目标商家的用户金额更新定位为构造关系账户信息
                        try{
                            JSONObject jMerchantAccount = this.getAccount(merchantId, "head_merchant", accountType);
                            JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
                            if (jMerchantAccount == null) {
                                if(amount!=0){
                                    BigDecimal rate = new BigDecimal(realAmount).divide(new BigDecimal(amount), 4, BigDecimal.ROUND_HALF_UP).abs();
                                    currDiscountRate = String.valueOf(rate.doubleValue());
                                }else{
                                    currDiscountRate = "1";
                                }
                                jMerchantAccount = getAccount(merchantId, jMerchant.optString("name_cn"), "objType_merchant", accountType, transactionType, -amount, -realAmount, "head_merchant", currDiscountRate);
                                boolean addOk = addAccount(jMerchantAccount, merchantId, "head_merchant", accountType, "objType_merchant");
                                if (addOk) {
                                    this.setObjAccount(jMerchantAccount.optString("id"), 0);
                                    String realAmtName_m = jMerchantAccount.optString("id") + "_real";
                                    this.setObjAccount(realAmtName_m, 0);
                                }
                            }
                            String id = jMerchantAccount.optString("id");

                            long beforeAmt = getObjAccount(id);

                            String realAmtName_m = id + "_real";
                            long beforeRealAmt = getObjAccount(realAmtName_m);
                            BigDecimal orgTotalAmt = new BigDecimal(beforeAmt).add(new BigDecimal(-amount));
                            BigDecimal orgTotalRealAmt = new BigDecimal(beforeRealAmt).add(new BigDecimal(-realAmount));
                            if (orgTotalAmt.longValue() == 0) {
                                currDiscountRate = "1";
                                realAmount = beforeRealAmt;
                            } else {
                                BigDecimal rate = orgTotalRealAmt.divide(orgTotalAmt, 4, BigDecimal.ROUND_HALF_UP).abs()  ;
                                currDiscountRate = String.valueOf(rate.doubleValue());
                            }
                            jMerchantAccount.put("discountRate",currDiscountRate);
                            boolean updateOk = updateObjAccount(id, -(int) amount, allowNegative);//设置目标商家账户金额
                            if (updateOk) {
                                long lAmount = -amount;
                                long lRealAmount = -realAmount;
                                String mReason = "";
                                if (amount > 0) {
                                    mReason = "商家给会员(" + loginId + ")充值，扣除商家充值金额！";
                                } else {
                                    mReason = "会员(" + loginId + ")购物消费，商家获取金额！";
                                }
                                JSONObject accountLog = this.getAccountLog(merchantId, jMerchant.optString("name_cn"), "objType_merchant", accountType, beforeAmt, lAmount, lRealAmount,dRate, mReason, "transationType_merchant_recharge", operateRealName, orderId, "head_merchant");

                                //更新商家账户金额
                                updateObjAccount(realAmtName_m, -(int) realAmount, allowNegative);
                                this.pigeon.getFlexObjectFactory().saveContent(id, jMerchantAccount.toString());
                                IsoneModulesEngine.accountLogsService.addAccountLog(accountLog, "head_merchant", "objType_merchant");
                            }

                        }catch (Exception e){
                            e.printStackTrace();
                            System.out.println("扣除或增加商家的金额失败！(deduct merchant amount is Failure)");
                        }
                    }
                    jResult.put("status", true);
                    jResult.put("realAmount", currRealAmount);
                    jResult.put("msg", "操作成功");
                    return jResult;
                }
            }
        } finally {
            try {
                // Unlock errors are printed only, so they never replace the result or an exception
                // thrown above.
                this.pigeon.getLock().Unlock(lock_accountId);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Reached only when saving or creating the account returned false.
        jResult.put("status", false);
        jResult.put("msg", "操作异常");
        return jResult;
    }

    /**
     * Builds an unsaved record for a new account; the amount fields are transient inputs that
     * addAccount turns into counters.
     */
    private JSONObject getAccount(String objId, String loginId, String objTypeId, String accountType, String transactionType, long amount, long realAmount, String merchantId, String currDiscountRate) throws Exception {
        JSONObject jAccount = new JSONObject();
        jAccount.put("objId", objId);
        jAccount.put("loginId", loginId);
        jAccount.put("objTypeId", objTypeId);
        jAccount.put("accountTypeId", accountType);
        jAccount.put("transactionType", transactionType);
        jAccount.put("transactionAmount", String.valueOf(amount));
        jAccount.put("realTransactionAmt", String.valueOf(realAmount));//涉及更新用户账户真实交易金额
        String currTime = String.valueOf(System.currentTimeMillis());
        jAccount.put("createTime", currTime);
        jAccount.put("lastModifyTime", currTime);
        jAccount.put("merchantId", merchantId);
        jAccount.put("discountRate",currDiscountRate);//记录利率
        return jAccount;
    }

    /**
     * afterAmount is beforeAmount plus amount, e.g. 1000 and -300 give 700. Order details are
     * added only with a non-blank order id, and a zero amount is logged as "reduce".
     */
    private JSONObject getAccountLog(String objId, String loginId, String objTypeId, String accountType, long beforeAmount, long amount, long realAmount, String discountRate, String transactionReason, String transactionType, String operateRealName, String orderId, String merchantId) throws Exception {
        JSONObject jAccountLog = new JSONObject();
        jAccountLog.put("objId", objId);
        jAccountLog.put("loginId", loginId);
        jAccountLog.put("objTypeId", objTypeId);
        jAccountLog.put("accountTypeId", accountType);
        jAccountLog.put("beforeAmount", String.valueOf(beforeAmount));
        jAccountLog.put("transactionAmount", String.valueOf(amount));
        jAccountLog.put("realTransactionAmt", String.valueOf(realAmount));//涉及更新用户账户真实交易金额
        jAccountLog.put("afterAmount", String.valueOf(beforeAmount + amount));
        jAccountLog.put("discountRate", discountRate);//利率
        jAccountLog.put("transactionReason", transactionReason);
        jAccountLog.put("transactionType", transactionType);
        jAccountLog.put("transactionTime", String.valueOf(System.currentTimeMillis()));
        jAccountLog.put("transactionUser", operateRealName);
        if (StringUtils.isNotBlank(orderId)) {
            JSONObject otherInfo = new JSONObject();
            otherInfo.put("orderId", orderId);
            if (transactionType.contains("transactionType_Swap")) {
                otherInfo.put("isSwap", "1");
            }
            jAccountLog.put("otherInfo", otherInfo);
        }
        jAccountLog.put("merchantId", merchantId);
        if (amount > 0) {
            jAccountLog.put("direction", "increase");
        } else {
            jAccountLog.put("direction", "reduce");
        }
        return jAccountLog;
    }

    private String getPosKeyRevertCreateTime(long createTime, int pos) throws Exception {
        // Milliseconds are cut to seconds before the time is padded to 11 characters; the position
        // is padded to 5.
        long time = createTime / 1000;
        return CommonTools.getComparableString(pos, 5) + "_" + CommonTools.getRevertComparableString(time, 11);
    }


    @Override
    public JSONObject getAccount(String id) throws Exception {
        // Returns null when nothing, or only blank content, is stored under the id.
        String s = this.pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s)) {
            return null;
        }
        return new JSONObject(s);
    }

    @Override
    public JSONObject getAccount(String objId, String merchantId, String accountType) throws Exception {
        // Blank parts yield null instead of building an id from them.
        if (StringUtils.isBlank(objId) || StringUtils.isBlank(merchantId) || StringUtils.isBlank(accountType)) {
            return null;
        }

        String id = this.getId(objId, merchantId, accountType);
        return this.getAccount(id);
    }

    @Override
    public boolean saveAccount(JSONObject jAccount, String objId, String merchantId, String accountType) throws Exception {
        String id = this.getId(objId, merchantId, accountType);
        try {
            // Locks the same id that updateAccount locks while holding its own lock, then releases
            // it in the finally block.
            this.pigeon.getLock().Lock(id);

            String tempId = jAccount.optString("id");
            String tempObjId = jAccount.optString("objId");
            String tempMerchantId = jAccount.optString("merchantId");
            String tempAccountType = jAccount.optString("accountTypeId");

            // A record whose id, objId or type does not match is refused only in multi-merchant
            // mode and only when merchantId also does not match; in single-merchant mode this
            // check never refuses.
            if (!id.endsWith(tempId) || !objId.endsWith(tempObjId) || !accountType.endsWith(tempAccountType)) {
                boolean multi_merchant = MerchantSysArgumentUtil.isAppMulMerchant();
                if (multi_merchant && !merchantId.endsWith(tempMerchantId)) {
                    return false;
                }
            }

            int transactionAmount = jAccount.optInt("transactionAmount");//用户账户交易金额
            // optBoolean defaults to false, so a record without allowNegative, as in the
            // addMemberAccount reversal, is held to the non-negative rule.
            boolean allowNegative = jAccount.optBoolean("allowNegative");
            boolean updateOk = this.updateObjAccount(id, transactionAmount, allowNegative);//更新用户账户金额
            if (!updateOk) {
                // A refused balance change leaves the record and the real counter untouched.
                return false;
            }
            // Transient fields are removed so the stored record holds only descriptive data; the
            // balances stay in the counters.
            jAccount.remove("transactionAmount");//不持久存储transactionAmount
            jAccount.remove("allowNegative");
            int realTransactionAmt = jAccount.optInt("realTransactionAmt");//用户账户真实交易金额
            String realAmtName = id + "_real";
            // The real counter moves by realTransactionAmt, or by 0 when that field is missing.
            boolean isOk = this.updateObjAccount(realAmtName, realTransactionAmt, allowNegative);//更新用户账户真实交易金额
            if (isOk) {
                jAccount.remove("realTransactionAmt");//不持久存储realTransactionAmt
            }

            this.pigeon.getFlexObjectFactory().saveContent(id, jAccount.toString());
            this.addIndexingQue(id);
        } finally {
            try {
                this.pigeon.getLock().Unlock(id);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Returns true once the balance moved, even if the real counter update failed.
        return true;
    }

    /*========================原子实例数据库服务===========================*/

    public String getObjAccountName(String id) throws Exception {
        // Example: "u_1_s2_cash_Account" becomes "u_1_s2_cash_Account_objAccount", and its real
        // counter "u_1_s2_cash_Account_real_objAccount".
        return id + "_objAccount";
    }

    private boolean setObjAccount(String id, int amount) throws Exception {
        String name = this.getObjAccountName(id);
        // Sets the counter to an absolute value, unlike updateObjAccount, which adds to it.
        return this.pigeon.getAtom().createAndSet(name, amount);
    }

    @Override
    public boolean updateObjAccount(String id, int amount, boolean allowNegative) throws Exception {
        boolean isUpdateOk = false;
        try {
            this.pigeon.getLock().Lock(id);

            String name = this.getObjAccountName(id);
            // With negatives allowed the floor passed is Integer.MIN_VALUE, so the balance is not
            // checked against zero.
            if (allowNegative) {
                isUpdateOk = this.pigeon.getAtom().greaterAndInc(name, Integer.MIN_VALUE, amount);
            } else {
                int minCount = 0;//只允许大于0的数出现
                if (amount < 0) {
                    // Example: amount -300 gives minCount 299, so per the note below the balance
                    // must exceed 299 for the debit, leaving at least 0.
                    minCount = Math.abs(amount) - 1;//被减数必须大于minCount，且结果大于等于0
                }
                isUpdateOk = this.pigeon.getAtom().greaterAndInc(name, minCount, amount);
            }
        } finally {
            try {
                this.pigeon.getLock().Unlock(id);//调用pigeon时保证统一加锁解锁单位
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return isUpdateOk;
    }


    @Override
    public long getObjAccount(String id) {
        // The remote balance is used for non-"m_" ids when the user-center is enabled; a remote
        // failure reads as 0.
        if(MerchantSysArgumentUtil.isEnableUCenterSys() && (!id.startsWith("m_"))) {
            try {
                return AccountHttpHandler.getObjAccountBalance(id);
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        } else {
            String name = "";
            try {
                name = this.getObjAccountName(id);
                return this.pigeon.getAtom().get(name);
            } catch (Exception e) {
                // A failed local read creates the counter at 0 and returns 0, so an absent counter
                // reads as an empty balance.
                try {
                    this.pigeon.getAtom().createAndSet(name, 0);
                } catch (Exception e1) {
                }
                return 0;
            }
        }
    }

    @Override
    public long getObjAccount(String id, String userId) {
        // userId is not used; any exception reads as 0.
        try {
            return this.getObjAccount(id);
        } catch (Exception e) {
            return 0;
        }
    }

    /*========================系统账户种类数据配置===========================*/

    @Override
    public JSONObject getAccountTypes() {
        try {
            // Account types are read from the stored object "AccountTypes"; a failure is printed
            // and null is returned.
            return CommonTools.getObject("AccountTypes", this.pigeon.getFlexObjectFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public ISortList getAccountList(String merchantId, String accountType, String objType) throws Exception {
        // Example list name: "account_s2_cash_objType_user".
        String listName = "account_" + merchantId + "_" + accountType + "_" + objType;//用户账户列表
        return this.pigeon.getListFactory().getList(listName, true);
    }

    @Override
    public Map<String, Long> summaryAccount(String merchantId, String accountType, String objType) throws Exception {

        ISortList iSortList = this.getAccountList(merchantId, accountType, objType);
        // Loads the records of all listed accounts; ids whose records are missing are dropped
        // because keepNull is false.
        List<SortListObject> lists = iSortList.getRange(0, -1);
        List<String> ids = Util.getIds(lists);
        List<JSONObject> accountList = this.getListDataByIds(ids, false);
        Map<String, Long> accountMap = new ConcurrentHashMapExt<String, Long>();
        for (int i = 0; i < accountList.size(); i++) {
            JSONObject jAccount = accountList.get(i);
            if (jAccount != null) {
                String objId = jAccount.optString("objId");
                long amount = this.getObjAccount(jAccount.optString("id"), objId);
                // Balances of one object are added together, e.g. two accounts of "u_1" holding
                // 100 and 50 give 150.
                if (accountMap.containsKey(objId)) {
                    long tempCount = accountMap.get(objId);
                    amount += tempCount;
                    accountMap.put(objId, amount);
                } else {
                    accountMap.put(objId, amount);
                }
            }
        }
        return accountMap;
    }

    @Override
    public ISortList getAccountListByObjId(String objId) throws Exception {
        // Per-object list filled by addAccount for every account the object owns.
        String listName = "userAccount_" + objId;//用户账户列表
        return this.pigeon.getListFactory().getList(listName, true);
    }

    @Override
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();

        // An empty id list returns at once without a storage call.
        if (ids.size() == 0) {
            return result;
        }
        List<String> lists = this.pigeon.getFlexObjectFactory().getContents(ids);
        for (String s: lists) {
            // Blank contents are dropped, or kept as null entries when keepNull is set.
            if (StringUtils.isBlank(s)) {
                if (keepNull) {
                    result.add(null);
                }
                continue;
            }
            result.add(new JSONObject(s));
        }
        return result;
    }

    /**
     * 商城用户类型树中用户添加到默认账户内，不和商家交互
     * @param objId
     * @param merchantId
     * @param accountType
     * @param amount
     * @param transactionReason
     * @param operateUserId
     * @param objTypeId
     * @param transactionType
     * @return
     * @throws Exception
     */
    @Override
    public boolean addMemberAccount(String objId, String merchantId, String accountType, long amount, String transactionReason, String operateUserId, String objTypeId, String transactionType) throws Exception {

        // Only creates: it returns false if the account already exists, sets no real amount or
        // rate, and has no check on negative amounts.
        JSONObject jUser = null;
        String loginId = "";
        String operateRealName = "";
        // Only "u_" ids are looked up; others are created with an empty loginId.
        if (objId.startsWith("u_")) {
            jUser = IsoneModulesEngine.memberService.getUser(objId);
            if (jUser == null) {
                return false;
            }
            loginId = jUser.optString("loginId");
            if (StringUtils.isBlank(loginId)) {
                loginId = jUser.optString("mobilPhone");
            }
            if (StringUtils.isBlank(loginId)) {
                loginId = jUser.optString("id");
            }
            operateRealName = UserUtil.getRealName(jUser);
        }

        JSONObject jAccount = new JSONObject();
        jAccount.put("objId", objId);
        jAccount.put("loginId", loginId);
        jAccount.put("objTypeId", objTypeId);
        jAccount.put("accountTypeId", accountType);
        jAccount.put("transactionType", transactionType);
        jAccount.put("transactionAmount", String.valueOf(amount));
        String currTime = String.valueOf(System.currentTimeMillis());
        jAccount.put("createTime", currTime);
        jAccount.put("lastModifyTime", currTime);
        jAccount.put("merchantId", merchantId);
        boolean isOk = this.addAccount(jAccount, objId, merchantId, accountType, objTypeId);

        if (isOk) {
            // With the CRM flag on, a member whose card is not bound gets the amount posted as
            // card score, except for interaction transactions, which would otherwise be posted
            // back to the card.
            if (InteractionUtils.getBoolSysArgument("head_merchant", "col_sysargument_interaction", InteractionUtils.IS_CRM)) {
                if (objId.startsWith("u_") && jUser != null) {
                    if (!UserCardBindUtils.getUserCardBindStatus(jUser) && !transactionType.equalsIgnoreCase("transationType_interaction")) {
                        JSONObject jCardInfo = IsoneInteractionEngine.interactionService.getCardInfoByUserId(objId);
                        if (jCardInfo != null) {
                            // The score is derived from the amount and divided by 100 before
                            // posting.
                            double cardScore = InteractionUtils.getCardScore("head_merchant", objId, amount);
                            try {
                                IsoneInteractionEngine.interactionService.addExchangeScoreLog(jCardInfo.optInt("cardId"), InteractionUtils.getCurrentTimestamp(), transactionReason, InteractionUtils.divide100(cardScore));
                            } catch (Exception e) {
                                e.printStackTrace();
                                try {
                                    // The balance credited by addAccount is reversed before
                                    // returning false.
                                    jAccount.put("transactionAmount", String.valueOf(-amount));
                                    jAccount.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
                                    // saveAccount subtracts the credited amount; the record has no
                                    // allowNegative, so the reversal is refused if it would leave
                                    // a negative balance.
                                    this.saveAccount(jAccount, objId, merchantId, accountType);
                                    return false;
                                } catch (Exception ex) {
                                    e.printStackTrace();
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
            // True once the account exists, whether or not the score was posted.
            return true;
        }
        return false;
    }

    /*========================计算真实账户类型交易金额===========================*/
    /**
     * 计算真实交易金额
     * @param objId
     * @param amount
     * @param merchantId
     * @param accountType
     * @return
     */
    @Override
    public long calculateRealTransactionAmt(String objId, long amount, String merchantId, String accountType){
        // Multiplies the amount by the current rate and rounds half up, e.g. 1000 at "0.85" gives
        // 850, and 333 at "0.5" gives 166.5, rounded to 167.
        String discountRate = this.getAccountDiscountRate(objId, merchantId, accountType);
        return this.getRealTransactionAmt(amount, discountRate);
    }

    @Override
    public String getAccountDiscountRate(String objId, String merchantId, String accountType){
        // The rate comes from the stored record first; otherwise "shoppingIntegral" uses the
        // exchange rate and other types use the merchant's or head_merchant's system argument,
        // with "1" when that is blank.
        String discountRate = "1";
        try{
            JSONObject jAccount = this.getAccount(objId, merchantId, accountType);
            if(jAccount == null){
                if("shoppingIntegral".equals(accountType)){
                    double integrationRate =InteractionUtils.getRateOfRmb2IntegralExchange();
                    discountRate = Double.toString(integrationRate);
                }else{
                    boolean multi_merchant = MerchantSysArgumentUtil.isAppMulMerchant();
                    if(multi_merchant){
                        discountRate = getSysArgument(merchantId, "c_m_sysargument_merchantArg");
                    }else {
                        discountRate = getSysArgument("head_merchant", "col_sysargument");
                    }
                }
                if(StringUtils.isBlank(discountRate)){
                    discountRate = "1";
                }
            }else{
                String accountId = jAccount.optString("id");
                try{
                    // The lock covers reading the rate and filling in the real balance so
                    // concurrent updates do not interleave with it.
                    this.pigeon.getLock().Lock(accountId);
                    discountRate = jAccount.optString("discountRate");
                    if(StringUtils.isBlank(discountRate)){
                        if("shoppingIntegral".equals(accountType)){
                            double integrationRate = InteractionUtils.getRateOfRmb2IntegralExchange();
                            discountRate = Double.toString(integrationRate);
                        }else{
                            boolean multi_merchant = MerchantSysArgumentUtil.isAppMulMerchant();
                            if(multi_merchant){
                                discountRate = getSysArgument(merchantId, "c_m_sysargument_merchantArg");
                            }else {
                                discountRate = getSysArgument("head_merchant", "col_sysargument");
                            }
                        }
                        if(StringUtils.isBlank(discountRate)){
                            discountRate = "1";
                        }
                        String realAmtName_m = jAccount.optString("id") + "_real";
                        //历史记录处理：有交易金额但没有真实金额时，按折扣率补算真实金额
                        long totalRealAmt = this.getObjAccount(realAmtName_m);
                        long totalAmt = this.getObjAccount(jAccount.optString("id"));
                        // Records without a rate that have a balance but no real balance get one
                        // derived from the rate, e.g. balance 1000 at "0.9" sets the real counter
                        // to 900.
                        if(totalAmt !=0 && totalRealAmt == 0){
                            long realAmt = this.getRealTransactionAmt(totalAmt, discountRate);
                            this.setObjAccount(realAmtName_m, (int)realAmt);
                        }
                    }
                }finally{
                    try{
                        this.pigeon.getLock().Unlock(accountId);
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            }
        }catch (Exception e){
            // Any failure returns the rate reached so far, which is "1" if it failed early.
            e.printStackTrace();
        }
        return discountRate;
    }

    private long getRealTransactionAmt(long amount, String discountRate){
        long realTransactionAmt = 0;
        try{
            // A rate string that is not a number makes BigDecimal throw, and 0 is returned;
            // negative amounts round the same way, e.g. -250 at "0.8" gives -200.
            BigDecimal realAmount = new BigDecimal(amount).multiply(new BigDecimal(discountRate));
            realTransactionAmt = realAmount.setScale(0, BigDecimal.ROUND_HALF_UP).longValue();
        }catch (Exception e){
            e.printStackTrace();
        }
        return realTransactionAmt;
    }

    /**
     * 获取系统参数
     * @param merchantId
     * @param columnId
     * @return
     */
    private String getSysArgument(String merchantId, String columnId) {
        String value = "";
        try {
            // Reads the "discountRate" entry of the given merchant and column; a missing entry or
            // an error gives "", which callers turn into "1".
            JSONObject jValueObj = SysArgumentFunction.getSysArgument(merchantId, columnId, "discountRate");
            if (jValueObj != null) {
                value = jValueObj.optString("value");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }
}
