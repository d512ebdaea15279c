/*
 * Manages frozen balances per object and account type. Each balance sits in a pigeon atom named
 * objId_accountType_balanceAtom. Every successful change appends a JSON log record to a sorted
 * list named after that atom plus "_logList". Updates hold the pigeon lock on the atom id, read
 * the balance before the change for the log, and apply the change only if the atom accepts it
 * against a minimum threshold. The class also checks a head-merchant account's balance, minus its
 * frozen part, against a configured alert level and sends a merchant notice when the balance is at
 * or below it.
 */
package net.taltevan.isone.modules.account.impl;

import java.math.BigDecimal;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.account.IAccountFreezeService;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class AccountFreezeServiceImpl implements IAccountFreezeService {
    /**
     * Injected through setPigeon; every storage call here depends on it.
     */
    IPigeonEngine pigeon;

    @Override
    public String getId(String objId, String accountType) throws Exception {
        return objId + "_" + accountType + "_balanceAtom";
    }

    @Override
    public String getOrderAtomId(String orderId) throws Exception {
        // Builds the order atom id by appending "_integral" to the order id.
        return orderId + "_integral";
    }

    @Override
    public boolean createAndSetBalance(String Id, int amount) throws Exception {
        return pigeon.getAtom().createAndSet(Id, amount);
    }

    //更新冻结账户类型余额
    @Override
    public boolean updateAccountBalance(String objId, String accountType, long transactionAmount,
                                        String transactionReason, String operateUserId) throws Exception {
        boolean isOk=false;
        String id=getId(objId,accountType);
        // Locked before the try, so the finally unlocks only after the lock succeeded.
        pigeon.getLock().Lock(id);
        try {
            long balance = 0;
            Long atom = pigeon.getAtom().get(id);
            // A missing atom is created at 0, and the logged "before" value stays 0.
            if (atom == null) {
                createAndSetBalance(id, 0);
            } else {
                balance = atom;
            }
            //判断是否允许为负数
            boolean isAllowNegative=MerchantSysArgumentUtil.merchantAccountIsAllowNegative();
            int minCount=0;
            if(isAllowNegative){
                minCount=Integer.MIN_VALUE;
            }else{
                if(transactionAmount<0){
                    // A debit of 300 with negatives disallowed passes 299 as the threshold.
                    minCount=(int)Math.abs(transactionAmount)-1;
                }
            }
            // Amounts are narrowed to int here, so they must fit in int.
            isOk = pigeon.getAtom().greaterAndInc(id, minCount, (int) transactionAmount);
            if (isOk) {
                // Logged only on success, so rejected debits leave no trail.
                addToLogList(objId, accountType, balance, transactionAmount, transactionReason, operateUserId);
            }
        } finally {
            pigeon.getLock().Unlock(id);
        }
        return isOk;
    }

    private String getNewLogId() throws Exception {
        return "acFreezeLog_" + pigeon.getIdGenerator().getId("accountFreezeLog");
    }

    void addToLogList(String objId, String accountType, long transBefore, long transAmount, String transactionReason,
                      String operateUserId) {
        try {
            // Errors are printed and swallowed, so a failed log never undoes the balance change it
            // records.
            long currTime = System.currentTimeMillis();
            String id = getNewLogId();
            JSONObject jLog = new JSONObject();
            jLog.put("id", id);
            jLog.put("objId", objId);
            jLog.put("accountType", accountType);
            jLog.put("transBefore", PriceUtil.getMoneyValue(transBefore));
            jLog.put("transAmount", PriceUtil.getMoneyValue(transAmount));
            // "transAfter" is computed from the pre-read balance, not reread from the atom.
            jLog.put("transAfter", PriceUtil.getMoneyValue(transBefore + transAmount));
            jLog.put("transReason", transactionReason);
            jLog.put("transUserId", operateUserId);
            jLog.put("transTime", DateUtil.getLongDate(currTime));
            pigeon.getFlexObjectFactory().saveContent(id, jLog.toString());
            SortListObject sObj = new SortListObject();
            sObj.setObjid(id);
            // Keys by creation second in a 10-wide comparable string, so entries in the log list
            // are ordered by time.
            sObj.setKey(CommonTools.getRevertComparableString(currTime / 1000, 10));
            // The log list shares the balance atom's id as its base name.
            String listName = getId(objId, accountType);
            getAccountLogs(listName).add(sObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public long getAccountBalance(String Id) throws Exception {
        Long atom = pigeon.getAtom().get(Id);
        if (atom == null) {
            return 0;
        }
        return atom;
    }

    @Override
    public ISortList getAccountLogs(String Id) throws Exception {
        String listName = Id + "_logList";
        return pigeon.getListFactory().getList(listName, true);
    }

    @Override
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (ids.size() == 0) {
            return result;
        }
        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
        for (String s : lists) {
            if (StringUtils.isBlank(s)) {
                // A null placeholder keeps positions aligned with ids only when keepNull is set.
                if (keepNull)
                    result.add(null);
            } else {
                result.add(new JSONObject(s));
            }
        }
        return result;
    }

    @SuppressWarnings("Duplicates")
    private long getIntegralNoticeValue(String merchant) throws Exception {
        long integralValue = 0;
        try {
            String argValue = SysArgumentUtil.getSysArgumentStringValue(merchant, "c_m_commonSysargument", "merchantIntegralNotice");
            // isNumeric accepts digits only, so "50.5" or "-5" leaves the value at 0; "50" becomes
            // 5000 after the ×100 scaling.
            if (StringUtils.isNotBlank(argValue) && StringUtils.isNumeric(argValue)) {
                BigDecimal bigDecValue = new BigDecimal(argValue).multiply(BigDecimal.valueOf(100));
                integralValue = bigDecValue.setScale(0, java.math.BigDecimal.ROUND_HALF_UP).longValue();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return integralValue;
    }

    //提现账户类型余额检测总部账户是否超过提醒值
    @Override
    public String checkBalanceAndSendNotice(String merchantId, String accountType) throws Exception {
        String result = "0";
        //需要更新的总部账户
        String accountId = IsoneModulesEngine.accountService.getId(merchantId, "head_merchant", accountType);
        //获取总部账户当前余额
        long accountBalance = IsoneModulesEngine.accountService.getObjAccount(accountId);
        //获取冻结账户余额
        String accountAtomId = IsoneModulesEngine.accountFreezeService.getId(merchantId, accountType);
        long freezeAccountBalance = IsoneModulesEngine.accountFreezeService.getAccountBalance(accountAtomId);
        // Only a positive frozen balance is subtracted, so a negative freeze never raises the
        // available figure.
        if (freezeAccountBalance > 0) {
            //需要减去冻结部分
            accountBalance = accountBalance - freezeAccountBalance;
        }
        //获取需要提示预警的值
        long noticeValue = this.getIntegralNoticeValue(merchantId);
        // Equality alerts too: balance 8000 minus frozen 3000 equals the 5000 alert level and
        // returns "1". With the argument unset (0), the alert fires only at or below zero.
        if (accountBalance <= noticeValue) {
            result = "1";
            //发送站内消息，供运营人员知道
            try {
                JSONObject jInfo = new JSONObject();
                jInfo.put("\\[user:balance\\]", PriceUtil.getMoneyValue(accountBalance));
                // A failed notice is printed only, and "1" is still returned.
                IsoneModulesEngine.noticeTrigger.sendNoticeToMerchant(merchantId, "notice_53000", jInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }
}
