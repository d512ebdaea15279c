/*
 * Keeps account records and balances in the pigeon store: account ids are built by string
 * concatenation, and balances live in atoms under the account id plus "_objAccount". Each
 * account's discount rate decides its real amount, computed as amount × rate and rounded half up.
 * The rate is read from the account record, or from system arguments when the record has none.
 * Balance changes take the pigeon lock on the account id, and a write is applied only if the atom
 * accepts it against a minimum threshold. Lists and JSON contents are read by name from the same
 * engine.
 */
package net.taltevan.isone.modules.account.impl;

import java.math.BigDecimal;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.functions.sysargument.SysArgumentFunction;
import net.taltevan.isone.lucene.task.AccountIndexingTask;
import net.taltevan.isone.modules.account.IAccountServiceExt;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public abstract class AbstractAccountServiceExt implements IAccountServiceExt {
    /**
     * Shared storage engine used by every method below; nothing in this class assigns it, so it
     * must be set before any call.
     */
    protected IPigeonEngine pigeon;

    @Override
    public void addIndexingQue(String objId) throws Exception {
        AccountIndexingTask.addTaskQueue(objId);
    }

    @Override
    public JSONObject getAccountTypes() {
        try {
            return CommonTools.getObject("AccountTypes", pigeon.getFlexObjectFactory());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String getId(String objId, String merchantId, String accountType) throws Exception {
        boolean multi_merchant = MerchantSysArgumentUtil.isAppMulMerchant();
        boolean multi_account = MerchantSysArgumentUtil.isAppMulAccount();
        if(multi_merchant && !multi_account){
            merchantId="head_merchant";
        }
        return objId + "_" + merchantId + "_" + accountType + "_Account";
    }

    @Override
    public ISortList getAccountList(String merchantId, String accountType, String objType) throws Exception {
        // The list name joins merchant, account type and object type, and getList is called with
        // true as its second argument.
        String listName = "account_" + merchantId + "_" + accountType + "_" + objType;
        return pigeon.getListFactory().getList(listName, true);
    }

    //根据转换率实际交易更新账户余额（根据转换率）
    @Override
    public boolean updateUserAccount(String objId, String merchantId, String accountType, long amount,
                                     String transactionReason, String operateUserId, String transactionType) throws Exception {
        // Delegates with a null order id, so both overloads share one path.
        return updateUserAccount(objId, merchantId, accountType, amount, transactionReason, operateUserId, transactionType, null);
    }

    //实际交易更新账户余额（根据转换率） orderid 为扩展信息
    @Override
	public boolean updateUserAccount(String objId, String merchantId, String accountType, long amount,
                                     String transactionReason, String operateUserId, String transactionType, String orderId) throws Exception {
        // The raw amount and the rate-adjusted amount are both passed on, so the ten-argument
        // overload receives the nominal and the real value together.
        long realAmount = calculateRealTransactionAmt(objId, amount, merchantId, accountType);
        JSONObject jResult = updateUserAccount(objId, merchantId, accountType, transactionType, amount, realAmount, transactionReason, operateUserId, orderId, "");
        // optBoolean yields false when the result has no "status" field.
        return jResult.optBoolean("status");
    }

    @Override
    public JSONObject getAccount(String id) throws Exception {
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s)) {
            return null;
        }
        return new JSONObject(s);
    }

    @Override
    public JSONObject getAccount(String objId, String merchantId, String accountType) throws Exception {
        // Any blank key part returns null without building an id or touching the store.
        if (StringUtils.isBlank(objId) || StringUtils.isBlank(merchantId) || StringUtils.isBlank(accountType)) {
            return null;
        }
        String id = getId(objId, merchantId, accountType);
        return getAccount(id);
    }

    @Override
    public long getAccountBalance(String Id) throws Exception {
        // Balances are stored under a derived atom name, not under the account id itself; a
        // missing atom reads as 0.
        String atomId = getAccountAtomId(Id);
        Long atom = pigeon.getAtom().get(atomId);
        if (atom == null) {
            return 0;
        }
        return atom;
    }

    //更新用户假账户余额
    @Override
    public boolean updateAccountAmount(String Id, int transactionAmount) throws Exception {
        boolean isUpdateOk = false;
        try {
            // The lock is taken inside the try, so the finally always attempts the unlock, and an
            // unlock failure is only printed.
            pigeon.getLock().Lock(Id);
            String name = getAccountAtomId(Id);
            Long atom = pigeon.getAtom().get(name);
            if (atom == null) {
                // Seeds a missing atom at 0 so that the conditional increment below has a value to
                // test.
                createAndSetAmount(Id, 0);
            }
            //判断给谁加是否允许为负数
            boolean isAllowNegative=Boolean.TRUE;
            // Ids starting with "u_" may always go negative; other accounts follow the
            // merchant-wide setting.
            if(!Id.startsWith("u_")){//不是给用户账户加款
                isAllowNegative=MerchantSysArgumentUtil.merchantAccountIsAllowNegative();
            }
            // With negatives disallowed, a debit sets the threshold one below its size (e.g. -500
            // gives 499); credits keep 0. With negatives allowed, Integer.MIN_VALUE is used.
            int minCount=0;
            if(isAllowNegative){
                minCount=Integer.MIN_VALUE;
            }else{
                if(transactionAmount<0){
                    minCount=Math.abs(transactionAmount)-1;
                }
            }
            isUpdateOk = pigeon.getAtom().greaterAndInc(name, minCount, transactionAmount);
        } finally {
            try {
                pigeon.getLock().Unlock(Id);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return isUpdateOk;
    }

    @Override
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        // An empty id list returns at once without a store call.
        if (ids.size() == 0) {
            return result;
        }
        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
        for (String s : lists) {
            if (StringUtils.isBlank(s)) {
                // With keepNull, a null placeholder keeps results aligned with the input ids;
                // otherwise blank contents are dropped and the list can be shorter.
                if (keepNull)
                    result.add(null);
            } else {
                result.add(new JSONObject(s));
            }
        }
        return result;
    }

    @Override
    public ISortList getAccountListByObjId(String objId) throws Exception {
        String listName = "userAccount_" + objId;
        return pigeon.getListFactory().getList(listName, true);
    }

    //calulate real transactionAmt according to discountRate
    @Override
    public long calculateRealTransactionAmt(String objId, long amount, String merchantId, String accountType) {
        String discountRate = getAccountDiscountRate(objId, merchantId, accountType);
        //算出实际交易金额
        return getRealTransactionAmt(amount, discountRate);
    }

    protected String getPosKeyRevertCreateTime(long createTime) throws Exception {
        // Milliseconds are cut to whole seconds before being formatted as an 11-wide comparable
        // key.
        long time = createTime / 1000;
        String key = CommonTools.getRevertComparableString(time, 11);
        return key;
    }

    private String getAccountAtomId(String id) throws Exception {
        // Also applied to the "_real" ids, so a real-account balance lives at accountId +
        // "_real_objAccount".
        return id + "_objAccount";
    }
    //真实账户原子id
	protected String getRealAccountId(String id) throws Exception {
		return id + "_real";
	}

    protected boolean createAndSetAmount(String id, int amount) throws Exception {
        String name = getAccountAtomId(id);
        return pigeon.getAtom().createAndSet(name, amount);
    }

    @Override
    public String getAccountDiscountRate(String objId, String merchantId, String accountType) {
        // Stays "1" if an exception escapes early, so callers then charge the nominal amount.
        String discountRate = "1";
        try {
            JSONObject jAccount = this.getAccount(objId, merchantId, accountType);
            if (jAccount == null) {
                //如果accountId为空，则根据discountRate转化的方式，重新获取
                if ("shoppingIntegral".equals(accountType)) {
                    double integrationRate = InteractionUtils.getRateOfRmb2IntegralExchange();
                    discountRate = Double.toString(integrationRate);
                } else {
                    boolean multi_merchant = MerchantSysArgumentUtil.isAppMulMerchant();
                    if (multi_merchant) { //商户级参数
                        discountRate = this.getSysArgument(merchantId, "c_m_sysargument_merchantArg");
                    } else { //平台级参数
                        discountRate = this.getSysArgument("head_merchant", "col_sysargument");
                    }
                }
                if (StringUtils.isBlank(discountRate)) {
                    discountRate = "1";
                }
                return discountRate;
            }

            String accountId = jAccount.optString("id");
            try {
                // Locks the account id because the branch below may create the real-balance atom.
                pigeon.getLock().Lock(accountId);
                discountRate = jAccount.optString("discountRate");
                if (StringUtils.isBlank(discountRate)) {
                    //如果discountRate为空，则根据discountRate转化的方式，重新获取
                    if ("shoppingIntegral".equals(accountType)) {
                        double integrationRate = InteractionUtils.getRateOfRmb2IntegralExchange();
                        discountRate = Double.toString(integrationRate);
                    } else {
                        boolean multi_merchant = MerchantSysArgumentUtil.isAppMulMerchant();
                        if (multi_merchant) { //商户级参数
                            discountRate = this.getSysArgument(merchantId, "c_m_sysargument_merchantArg");
                        } else { //平台级参数
                            discountRate = this.getSysArgument("head_merchant", "col_sysargument");
                        }
                    }
                    if (StringUtils.isBlank(discountRate)) {
                        discountRate = "1";
                    }
                    // Seeds the real balance only when the account holds a nonzero balance and its
                    // real atom reads 0, e.g. balance 1000 at rate "0.5" creates a real balance of
                    // 500. A zero balance or an existing real balance is left alone.
                    boolean isHasRealAccount = false;
                    String realAmtName_m = getRealAccountId(accountId);
                    long totalRealAmt = getAccountBalance(realAmtName_m);
                    long totalAmt = getAccountBalance(accountId);
                    if (totalAmt != 0 && totalRealAmt == 0) {//账户有余额,但不存在实际账户
                        isHasRealAccount = false;
                    } else {
                        isHasRealAccount = true;
                    }
                    if (!isHasRealAccount) { //不存在实际账户，根据discountRate 全部改变总账户  新增的 real_Id 实际账户，原子id为accountId,set方式，此时是当前账户下总额
                        long realAmt = getRealTransactionAmt(totalAmt, discountRate);
                        // The real amount is cast to int, so it must fit in int.
                        createAndSetAmount(realAmtName_m, (int) realAmt);
                    }
                }
            } finally {
                try {
                    pigeon.getLock().Unlock(accountId);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // A rate already stored on the account is returned unchanged and skips the seeding
            // above.
            return discountRate;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return discountRate;
    }

    protected long getRealTransactionAmt(long amount, String discountRate) {
        long realTransactionAmt = 0;
        try {
            // Rounds half up to whole units, e.g. 333 × "0.5" = 166.5 → 167. A non-numeric or null
            // rate throws inside the try and yields 0.
            BigDecimal realAmount = (new BigDecimal(amount)).multiply(new BigDecimal(discountRate));
            realTransactionAmt = realAmount.setScale(0, BigDecimal.ROUND_HALF_UP).longValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return realTransactionAmt;
    }

    @SuppressWarnings("Duplicates")
    protected String getSysArgument(String merchantId, String columnId) {
        // Returns "" when the argument is missing or the lookup fails; callers turn blank into
        // "1".
        String value = "";
        try {
            JSONObject jValueObj = SysArgumentFunction.getSysArgument(merchantId, columnId, "discountRate");
            if (jValueObj != null) {
                value = jValueObj.optString("value");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    @Override
    public List<JSONObject> getTransactionTypeList(int start, int limit) throws Exception {
        ISortList sortList = pigeon.getListFactory().getList("transaction_type_all_list", true);

        // Ids from the requested range are resolved to contents, and blank entries are dropped, so
        // fewer than limit records may come back.
        List<String> ids = Util.getIds(sortList.getRange(start, limit));
        return getListDataByIds(ids, false);
    }
}
