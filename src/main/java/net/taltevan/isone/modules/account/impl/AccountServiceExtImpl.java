/*
 * Applies balance changes to user and merchant accounts and records each change as a transaction
 * log. Both public entry points build the account id and hold the pigeon lock on it for the whole
 * change. While locked they resolve the login id and operator name, then either update the stored
 * account or create a new one. Each change adjusts two counters through updateAccountAmount: the
 * account itself and its "real" counterpart from getRealAccountId. A discount rate of real over
 * nominal amount is kept on the account, and on success the account JSON is saved and a log is
 * handed to accountLogsService.
 */
package net.taltevan.isone.modules.account.impl;

import java.math.BigDecimal;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 用户账户操作相关的类<br>
 * 所有需要改变账户的操作全部用这两个接口操作：
 * {@link #updateUserAccount(String, String, String, String, long, long, String, String, String, String)}、
 * {@link #updateMerchantAccount(String, String, long, long, String, String, String, String, String)}。
 */
public class AccountServiceExtImpl extends AbstractAccountServiceExt {

    /**
     * 修改用户账户额
     *
     * @param objId             用户id
     * @param merchantId        商家id
     * @param accountType       账户类型
     * @param transactionType   操作（统计）类型
     * @param amount            修改量
     * @param realAmount        真实修改量
     * @param transactionReason 修改原因
     * @param operateUserId     操作人
     * @param orderId           账户变动的订单id
     * @param discountRate      记入流水的折扣率，为空时使用计算出的折扣率
     * @return 操作结果，成功时包含流水id
     * @throws Exception
     */
    @Override
    public JSONObject updateUserAccount(String objId, String merchantId, String accountType, String transactionType,
            long amount, long realAmount, String transactionReason, String operateUserId, String orderId,
            String discountRate) throws Exception {
        JSONObject jResult = new JSONObject();
        // The id comes from the inherited getId over owner, merchant and account type, and the
        // lock below is taken on exactly this id.
        String accountId = getId(objId, merchantId, accountType);
        try {
            // Lock sits inside the try, so Unlock in finally runs even when Lock or any later step
            // throws; an unlock failure is only printed, so it never replaces the method's result
            // or exception.
            pigeon.getLock().Lock(accountId);
            JSONObject jOperate = getUserName(objId, operateUserId);
            // Null is returned only for ids starting with "u_" whose member is not found; other
            // ids always yield an operator object.
            if (jOperate == null) {
                jResult.put("status", false);
                jResult.put("msg", "会员不存在");
                return jResult;
            }
            String loginId = jOperate.optString("loginId");
            String operateRealName = jOperate.optString("operateRealName");

            JSONObject jAccount = getAccount(accountId);
            if (jAccount != null) { //更新现有的账户
                jResult = updateAccountHandler(jAccount, amount, realAmount, loginId, discountRate, merchantId,
                        transactionReason, transactionType, operateRealName, orderId);
                return jResult;
            }
            //如果给定的id在账户不存在，则创建
            jResult = createAccountHandler(accountId, amount, realAmount, objId, loginId, "objType_user", accountType,
                    transactionType, transactionReason, merchantId, discountRate, operateRealName, orderId);
            return jResult;
        } finally {
            try {
                pigeon.getLock().Unlock(accountId);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * 修改账户操作处理方法
     */
    private JSONObject updateAccountHandler(JSONObject jAccount, long amount, long realAmount, String loginId,
            String discountRate, String merchantId, String transactionReason, String transactionType,
            String operateRealName, String orderId) throws Exception {
        JSONObject jResult = new JSONObject();
        String accountId = jAccount.optString("id");
        // 计算出当前的折扣率
        JSONObject jCurrDiscountRate = calculateUserDiscountRate(accountId, amount, realAmount);
        String currDiscountRate = jCurrDiscountRate.optString("currDiscountRate");
        // This can differ from realAmount: when the nominal total reaches zero it is the negated
        // real balance, so the real counter is cleared too.
        long currRealAmount = jCurrDiscountRate.optLong("currRealAmount");
        long beforeAmount = jCurrDiscountRate.optLong("beforeAmount");

        // These edits stay in memory and are saved only after both counters succeed.
        jAccount.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
        jAccount.put("discountRate", currDiscountRate);

        String objId = jAccount.optString("objId");
        String objTypeId = jAccount.optString("objTypeId");
        String accountType = jAccount.optString("accountTypeId");

        // A caller-supplied rate is written only to the log; the account always stores the
        // computed rate.
        String dRate = StringUtils.isBlank(discountRate) ? currDiscountRate : discountRate;
        JSONObject jAccountLog = createAccountLog(objId, loginId, objTypeId, accountType, beforeAmount, amount,
                realAmount, dRate, transactionReason, transactionType, operateRealName, orderId, merchantId);

        // Amounts are cast to int, so values outside the int range lose their high bits before
        // reaching the counter.
        boolean isOk = updateAccountAmount(accountId, (int) amount);
        // The real counter gets currRealAmount, not the caller's realAmount.
        boolean realIsOk = updateAccountAmount(getRealAccountId(accountId), (int) currRealAmount);
        if (isOk && realIsOk) {
            pigeon.getFlexObjectFactory().saveContent(accountId, jAccount.toString());
            // The update path only re-queues indexing; list membership was set up when the account
            // was created.
            addIndexingQue(accountId);
            // 保存交易记录
            IsoneModulesEngine.accountLogsService.addAccountLog(jAccountLog, merchantId, objTypeId);
            // The id is read after addAccountLog because that call writes the generated id into
            // this same log object.
            jResult.put("logId", jAccountLog.optString("id"));
            jResult.put("status", true);
            jResult.put("realAmount", currRealAmount);
            jResult.put("msg", "操作成功");
            return jResult;
        } else {
            // isAllowNegative stays true for ids not starting with "m_", so for those a failed
            // update is not reversed.
            boolean isAllowNegative = Boolean.TRUE;// 是否允许账户为负
            if (accountId.startsWith("m_")) {
                isAllowNegative = MerchantSysArgumentUtil.merchantAccountIsAllowNegative();
            }
            if (!isAllowNegative) {
                // Applies the negated amounts to both counters, including any counter whose update
                // reported success.
                updateAccountAmount(accountId, -(int) amount);
                updateAccountAmount(getRealAccountId(accountId), -(int) currRealAmount);
            }
            System.out.println("++++++++++++++++++++++++++++++++++++++++++++++++++++保存帐户金额失败");
            jResult.put("status", false);
            jResult.put("msg", "操作异常");
            return jResult;
        }
    }

    /**
     * 创建新的账户操作处理方法
     */
    private JSONObject createAccountHandler(String accountId, long amount, long realAmount, String objId,
            String loginId, String objTypeId, String accountType, String transactionType, String transactionReason,
            String merchantId, String discountRate, String operateRealName, String orderId) throws Exception {
        JSONObject jResult = new JSONObject();
        String currDiscountRate = "1";
        // With a zero amount no ratio exists, so the rate stays "1".
        if (amount != 0) {
            // Example: realAmount 80, amount 100 gives 0.8000 and "0.8"; realAmount 80, amount
            // -100 also gives "0.8" because of abs; 1 over 3 rounds half-up to 0.3333.
            BigDecimal rate = new BigDecimal(realAmount).divide(new BigDecimal(amount), 4, BigDecimal.ROUND_HALF_UP)
                    .abs();
            currDiscountRate = String.valueOf(rate.doubleValue());
        } else {
            currDiscountRate = "1";
        }
        JSONObject jAccount = createAccount(accountId, objId, loginId, objTypeId, accountType, transactionType,
                merchantId, currDiscountRate);
        String dRate = StringUtils.isBlank(discountRate) ? currDiscountRate : discountRate;
        // A new account has no prior balance, so beforeAmount is 0 and the log's afterAmount
        // equals amount.
        JSONObject jAccountLog = createAccountLog(objId, loginId, objTypeId, accountType, 0, amount, realAmount, dRate,
                transactionReason, transactionType, operateRealName, orderId, merchantId);

        boolean setOk = updateAccountAmount(accountId, (int) amount);
        // Unlike the update path, the real counter receives realAmount unchanged.
        boolean setRealOk = updateAccountAmount(getRealAccountId(accountId), (int) realAmount);
        if (setOk && setRealOk) {
            // The account must be saved before addAccountLog, which looks the account up to link
            // the log to its per-account list.
            pigeon.getFlexObjectFactory().saveContent(accountId, jAccount.toString());
            addToAccountList(jAccount, merchantId);
            IsoneModulesEngine.accountLogsService.addAccountLog(jAccountLog, merchantId, objTypeId);
            jResult.put("logId", jAccountLog.optString("id"));
            jResult.put("status", true);
            jResult.put("realAmount", realAmount);
            jResult.put("msg", "操作成功");
            return jResult;
        }
        // 判断失败回退的情况
        else {
            boolean isAllowNegative = Boolean.TRUE;// 是否允许账户为负
            if (accountId.startsWith("m_")) {
                isAllowNegative = MerchantSysArgumentUtil.merchantAccountIsAllowNegative();
            }
            // Same rollback rule as in updateAccountHandler: only "m_" ids with negatives
            // disallowed are reversed.
            if (!isAllowNegative) {
                updateAccountAmount(accountId, -(int) amount);
                updateAccountAmount(getRealAccountId(accountId), -(int) realAmount);
            }
            System.out.println("++++++++++++++++++++++++++++++++++++++++++++++++++++保存帐户金额失败");
            jResult.put("status", false);
            jResult.put("msg", "操作异常");
            return jResult;
        }
    }

    /**
     * 修改商家账户额
     */
    @Override
    public JSONObject updateMerchantAccount(String mId, String accountType, long amount, long realAmount,
            String transactionType, String transactionReason, String operateUserId, String orderId, String discountRate)
            throws Exception {
        // In single-merchant mode every merchant account is filed under head_merchant.
        boolean multi_merchant = MerchantSysArgumentUtil.isAppMulMerchant();
        // 非多商家模式时，账户归属总商家
        String merchantId = multi_merchant ? mId : "head_merchant";
        JSONObject jResult = new JSONObject();
        // mId stays the owner part of the id while merchantId may be head_merchant, so the
        // merchant is resolved the same way on every call.
        String accountId = getId(mId, merchantId, accountType);
        try {
            pigeon.getLock().Lock(accountId);
            // Unless mId starts with "u_", getUserName never returns null, so this branch only
            // guards that case.
            JSONObject jOperate = getUserName(mId, operateUserId);
            if (jOperate == null) {
                jResult.put("status", false);
                jResult.put("msg", "会员不存在");
                return jResult;
            }
            String loginId = jOperate.optString("loginId");
            String operateRealName = jOperate.optString("operateRealName");

            JSONObject jAccount = getAccount(accountId);
            if (jAccount != null) { //更新现有的账户
                jResult = updateAccountHandler(jAccount, amount, realAmount, loginId, discountRate, merchantId,
                        transactionReason, transactionType, operateRealName, orderId);
                return jResult;
            }
            //如果给定的id在账户不存在，则创建
            jResult = createAccountHandler(accountId, amount, realAmount, mId, loginId, "objType_merchant", accountType,
                    transactionType, transactionReason, merchantId, discountRate, operateRealName, orderId);
            return jResult;
        } finally {
            try {
                pigeon.getLock().Unlock(accountId);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * 加入到正常会员账户列表
     */
    private void addToAccountList(JSONObject jAccount, String merchantId) throws Exception {

        String accountType = jAccount.optString("accountTypeId");
        String objType = jAccount.optString("objTypeId");

        // createTime is stored as a string; optLong parses it back to the epoch millis used for
        // the sort key.
        String key = getPosKeyRevertCreateTime(jAccount.optLong("createTime"));
        SortListObject sobj = new SortListObject();
        sobj.setObjid(jAccount.optString("id"));
        sobj.setKey(key);
        // The same entry goes into the merchant's list, into the head_merchant list when the
        // merchant differs, and into the owner's own list, so the head_merchant list gathers
        // accounts from all merchants.
        getAccountList(merchantId, accountType, objType).add(sobj);
        if (!StringUtils.equals(merchantId, "head_merchant")) {
            getAccountList("head_merchant", accountType, objType).add(sobj);
        }
        getAccountListByObjId(jAccount.optString("objId")).add(sobj);
    }

    /**
     * 创建账户
     *
     * @throws Exception
     */
    private JSONObject createAccount(String accountId, String objId, String loginId, String objTypeId,
            String accountType, String transactionType, String merchantId, String currDiscountRate) throws Exception {
        JSONObject jAccount = new JSONObject();

        jAccount.put("id", accountId);

        jAccount.put("objId", objId);
        jAccount.put("loginId", loginId);
        jAccount.put("objTypeId", objTypeId);
        jAccount.put("accountTypeId", accountType);
        jAccount.put("transactionType", transactionType);
        // One timestamp is used for both fields, so a new account's create and last-modify times
        // are equal.
        String currTime = String.valueOf(System.currentTimeMillis());
        jAccount.put("createTime", currTime);
        jAccount.put("lastModifyTime", currTime);
        jAccount.put("merchantId", merchantId);
        jAccount.put("discountRate", currDiscountRate);
        return jAccount;
    }

    /**
     * 创建会员用户账户操作记录
     */
    private JSONObject createAccountLog(String objId, String loginId, String objTypeId, String accountType, long beforeAmount, long amount, long realAmount,
                                        String discountRate, String transactionReason, String transactionType, String operateRealName, String orderId,
                                        String merchantId) throws Exception {
        JSONObject jAccountLog = new JSONObject();
        jAccountLog.put("objId", objId);
        jAccountLog.put("loginId", loginId);
        jAccountLog.put("objTypeId", objTypeId);
        jAccountLog.put("accountTypeId", accountType);
        // Amounts are stored as decimal strings.
        jAccountLog.put("beforeAmount", String.valueOf(beforeAmount));
        jAccountLog.put("transactionAmount", String.valueOf(amount));
        jAccountLog.put("realTransactionAmt", String.valueOf(realAmount));
        // afterAmount is computed from the requested amount, not read back from the counter; for
        // example, before 500 and amount -200 give "300".
        jAccountLog.put("afterAmount", String.valueOf(beforeAmount + amount));
        jAccountLog.put("discountRate", discountRate);
        jAccountLog.put("transactionReason", transactionReason);
        jAccountLog.put("transactionType", transactionType);
        // The time is set here, so addAccountLog's blank-time fallback does not apply to logs
        // built by this class.
        jAccountLog.put("transactionTime", String.valueOf(System.currentTimeMillis()));
        jAccountLog.put("transactionUser", operateRealName);
        // otherInfo exists only when an order id is given; isSwap is added when the transaction
        // type contains transactionType_Swap.
        if (StringUtils.isNotBlank(orderId)) {
            JSONObject otherInfo = new JSONObject();
            otherInfo.put("orderId", orderId);
            if (transactionType.contains("transactionType_Swap")) {
                otherInfo.put("isSwap", "1");
            }
            jAccountLog.put("otherInfo", otherInfo);
        }
        jAccountLog.put("merchantId", merchantId);
        // A zero amount is recorded as "reduce".
        if (amount > 0) {
            jAccountLog.put("direction", "increase");
        } else {
            jAccountLog.put("direction", "reduce");
        }
        return jAccountLog;
    }

    /**
     * 计算新增(减)的金额的实际价值
     *
     * @throws Exception
     */
    private JSONObject calculateUserDiscountRate(String accountId, long transAmount, long realAmount) throws Exception {
        long currRealAmount;
        String currDiscountRate = "1";
        JSONObject jResult = new JSONObject();
        // 账户的总额
        long beforeAmount = getAccountBalance(accountId);
        // 真实账户的额总额
        String realAmtName = getRealAccountId(accountId);
        long beforeRealAmount = getAccountBalance(realAmtName);
        // 计算账户总额
        BigDecimal orgTotalAmount = new BigDecimal(beforeAmount).add(new BigDecimal(transAmount));
        BigDecimal orgTotalRealAmount = new BigDecimal(beforeRealAmount).add(new BigDecimal(realAmount));
        // 当总数为0的时候，实际价值字段也清为0
        if (orgTotalAmount.longValue() == 0) {
            currDiscountRate = "1";
            realAmount = 0 - beforeRealAmount;
        } else {
            // Example: balance 100 with real 80, plus change 100 with real 100, gives 180 over
            // 200, rate "0.9".
            BigDecimal rate = orgTotalRealAmount.divide(orgTotalAmount, 4, BigDecimal.ROUND_HALF_UP).abs();
            currDiscountRate = String.valueOf(rate.doubleValue());
        }
        // When the total is non-zero the caller's realAmount passes through unchanged.
        currRealAmount = realAmount;
        jResult.put("currDiscountRate", currDiscountRate);
        jResult.put("currRealAmount", currRealAmount);
        jResult.put("beforeAmount", beforeAmount);
        return jResult;
    }

    /**
     * 获取会员登陆名
     *
     * @param objId
     * @param operateUserId
     * @return
     * @throws Exception
     */
    private JSONObject getUserName(String objId, String operateUserId) throws Exception {
        String loginId = "";
        String operateRealName = "";
        // A "u_" prefix means a member; any other id is looked up as a merchant.
        if (objId.startsWith("u_")) {
            JSONObject jUser = IsoneModulesEngine.memberService.getUser(objId);
            if (jUser == null) {
                return null;
            }
            // 如果登录id、手机号不存在采用userId
            loginId = jUser.optString("loginId");
            // Fallback order is loginId, then mobilPhone, then the member id, so a found member
            // always has a login id.
            if (StringUtils.isBlank(loginId)) {
                loginId = jUser.optString("mobilPhone");
            }
            if (StringUtils.isBlank(loginId)) {
                loginId = jUser.optString("id");
            }
            operateRealName = UserUtil.getRealName(jUser);
        } else {
            JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(objId);
            if (jMerchant == null) {
                // An unknown merchant falls back to its own id, which is why the non-member path
                // never returns null.
                loginId = objId;
            } else {
                loginId = jMerchant.optString("name_cn");
            }
            operateRealName = "管理员";
        }

        // When someone other than the owner performs the change, the operator's real name replaces
        // the owner's.
        if (!objId.equals(operateUserId)) {
            JSONObject jOperateUser = IsoneModulesEngine.memberService.getUser(operateUserId);
            operateRealName = UserUtil.getRealName(jOperateUser);
        }
        JSONObject jOperate = new JSONObject();
        jOperate.put("loginId", loginId);
        jOperate.put("operateRealName", operateRealName);
        return jOperate;
    }

    /**
     * Injects the engine used for locks, counters, storage and lists; the field itself is not
     * declared in this class.
     */
    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }
}
