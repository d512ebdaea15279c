/*
 * Implements the account service by sending each operation to one of several backends: a remote
 * user-centre service over HTTP when that system is on and the id starts with "u_", a CRV
 * member-card system for some user ids, or else the local account service held by
 * IsoneModulesEngine. Most lookup methods simply delegate. The update path first computes a real
 * transaction amount, then applies the change. It books user top-ups at sub-merchants onto the
 * merchant's own account and then publishes an account-update event. Balance reads catch errors
 * and return zero, so a failed read adds nothing to the per-owner totals in summaryAccount.
 */
package net.taltevan.isone.modules.account.impl;

import java.util.List;
import java.util.Map;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.account.AccountEventName;
import net.taltevan.isone.modules.account.AccountUpdateEventBusUtils;
import net.taltevan.isone.modules.account.IAccountService;
import net.taltevan.isone.modules.exchangeapi.client.AccountHttpHandler;
import net.taltevan.isone.modules.interaction.Utils.UserCardBindUtils;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.thirdinterface.crv.account.CRVAccountUtil;
import net.taltevan.thirdinterface.crv.account.CRVHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalAccountServiceExt implements IAccountService {

    @Override
    public void addIndexingQue(String objId) throws Exception {
        IsoneModulesEngine.accountServiceExt.addIndexingQue(objId);
    }

    @Override
    public String getId(String objId, String merchantId, String accountType) throws Exception {
        // The remote lookup is used only when the user-centre system is on and the id has the "u_"
        // user prefix; every other id, merchant ids included, resolves locally.
        if (MerchantSysArgumentUtil.isEnableUCenterSys() && objId.startsWith("u_")) {
            return AccountHttpHandler.getAccountId(objId, merchantId, accountType);
        } else {
            return IsoneModulesEngine.accountServiceExt.getId(objId, merchantId, accountType);
        }
    }

    @Override
    public boolean updateAccount(String objId, String merchantId, String accountType, long amount, String transactionReason,
                                 String operateUserId, String objTypeId, String transactionType) throws Exception {
        // The shorter overloads all lead to the ten-argument form, which defaults orderId to null
        // and allowNegative to true.
        return updateAccount(objId, merchantId, accountType, amount, transactionReason, operateUserId, objTypeId, transactionType, null, true);
    }

    @Override
    public boolean updateAccount(String objId, String merchantId, String accountType, long amount, String transactionReason, String operateUserId, String objTypeId, String transactionType, String orderId) throws Exception {
        return updateAccount(objId, merchantId, accountType, amount, transactionReason, operateUserId, objTypeId, transactionType, orderId, true);
    }

    @Override
    public boolean updateAccount(String objId, String merchantId, String accountType, long amount, String transactionReason, String operateUserId, String objTypeId,
                                 String transactionType, boolean allowNegative) throws Exception {
        return updateAccount(objId, merchantId, accountType, amount, transactionReason, operateUserId, objTypeId, transactionType, null, allowNegative);
    }

    @Override
    public boolean updateAccount(String objId, String merchantId, String accountType, long amount, String transactionReason, String operateUserId,
                                 String objTypeId, String transactionType, String orderId, boolean allowNegative) throws Exception {
        // The real amount is computed first through calculateRealTransactionAmt, so for "u_" ids
        // it comes from the remote service when the user centre is on. It is passed along with the
        // nominal amount, with an empty discount rate.
        long realAmount = calculateRealTransactionAmt(objId, amount, merchantId, accountType);

        JSONObject jResult = updateAccount(objId, merchantId, accountType, amount, transactionReason,
                operateUserId, objTypeId, transactionType, orderId, allowNegative, realAmount, "");
        // Only the "status" flag of the backend result reaches the caller; optBoolean gives false
        // when the key is absent.
        return jResult.optBoolean("status");
    }

    @Override
    public JSONObject updateAccount(String objId, String merchantId, String accountType, long amount, String transactionReason, String operateUserId,
                                    String objTypeId, String transactionType, String orderId, boolean allowNegative, long realAmount, String discountRate) throws Exception {

        // A change counts as a user-account change only when the id has the "u_" prefix and the
        // object type is "objType_user". Anything else, including a "u_" id with another type,
        // goes to the merchant-account branch.
        if (objId.startsWith("u_") && "objType_user".equals(objTypeId)) {
            JSONObject jResult = null;
            // The user centre is tried before CRV, and the local store is the fallback. The CRV
            // call gets only the id, amount and order id, so account type, real amount and reason
            // do not reach it.
            if (MerchantSysArgumentUtil.isEnableUCenterSys() && objId.startsWith("u_")) {
                jResult = AccountHttpHandler.updateAccountBalance(objId, merchantId, accountType, transactionType, amount,
                        realAmount, transactionReason, operateUserId, orderId, discountRate);
            } else if (CRVHelper.isEnableCRVMemberSys(objId)) {
                jResult = CRVAccountUtil.updateCRVMemberCard(objId, amount, orderId);
            } else {
                jResult = IsoneModulesEngine.accountServiceExt.updateUserAccount(objId, merchantId, accountType,
                        transactionType, amount, realAmount, transactionReason, operateUserId, orderId, discountRate);
            }
            // Merchant follow-up runs only on a non-null result whose "status" is true.
            if (jResult != null && jResult.optBoolean("status")) {
                boolean multi_merchant = MerchantSysArgumentUtil.isAppMulMerchant();
                // In multi-merchant mode, a successful top-up at any merchant other than
                // "head_merchant" is also posted to that merchant's account with the sign flipped.
                // For example, a user top-up of 100 at merchant m1 posts -100 to m1 with type
                // "transationType_merchant_recharge".
                if (!"head_merchant".equals(merchantId) && multi_merchant) {//充值分账到总账户
                    String logId = jResult.optString("logId");
                    // The result's "logId" is added to the reason so the merchant entry can be
                    // matched to the user entry; optString gives an empty string if it is missing.
                    transactionReason = transactionReason + ("(流水号：" + logId + ")");
                    // This real amount is computed with the merchant id as owner and
                    // "head_merchant" as the merchant argument, from the positive amount, although
                    // -amount is what gets posted.
                    long realAmountMer = IsoneModulesEngine.accountServiceExt.calculateRealTransactionAmt(merchantId, amount, "head_merchant", accountType);
                    IsoneModulesEngine.accountServiceExt.updateMerchantAccount(merchantId, accountType, -amount, realAmountMer,
                            "transationType_merchant_recharge", transactionReason, operateUserId, orderId, "");
                }
            }
            // The event is published whether or not the update succeeded; listeners read the
            // outcome from "state", which holds the backend result as returned.
            Map accountEventMaps = new ConcurrentHashMapExt<>();
            accountEventMaps.put("objId", objId);
            accountEventMaps.put("merchantId", merchantId);
            accountEventMaps.put("accountType", accountType);
            accountEventMaps.put("amount", amount);
            accountEventMaps.put("objTypeId", objTypeId);
            accountEventMaps.put("transactionType", transactionType);
            accountEventMaps.put("state", jResult);
            accountEventMaps.put("orderId", orderId);

            AccountUpdateEventBusUtils.doAccountUpdateEvents(AccountEventName.accountUpdate_event.name(), accountEventMaps);

            return jResult;
        } else {
            JSONObject jResult = IsoneModulesEngine.accountServiceExt.updateMerchantAccount(objId, accountType, amount,
                    realAmount, transactionType, transactionReason, operateUserId, orderId, discountRate);
            boolean multi_merchant = MerchantSysArgumentUtil.isAppMulMerchant();
            // For positive amounts in multi-merchant mode, the id is queued on
            // autoGiveUserIntegralFailQue, with the id passed as both arguments.
            if (amount > 0 && multi_merchant) {
                IsoneModulesEngine.autoGiveUserIntegralFailQue.addQueue(objId, objId);
            }
            Map accountEventMaps = new ConcurrentHashMapExt<>();
            accountEventMaps.put("objId", objId);
            accountEventMaps.put("merchantId", merchantId);
            accountEventMaps.put("accountType", accountType);
            accountEventMaps.put("amount", amount);
            accountEventMaps.put("objTypeId", objTypeId);
            accountEventMaps.put("transactionType", transactionType);
            accountEventMaps.put("state", jResult);
            accountEventMaps.put("orderId", orderId);
            AccountUpdateEventBusUtils.doAccountUpdateEvents(AccountEventName.accountUpdate_event.name(), accountEventMaps);
            return jResult;
        }
    }

    @Override
    public JSONObject getAccount(String id) throws Exception {
        return IsoneModulesEngine.accountServiceExt.getAccount(id);
    }

    @Override
    public JSONObject getAccount(String objId, String merchantId, String accountType) throws Exception {
        return IsoneModulesEngine.accountServiceExt.getAccount(objId, merchantId, accountType);
    }

    @Override
    @Deprecated
    public boolean saveAccount(JSONObject jAccount, String userId, String merchantId, String accountType) throws Exception {
        // Always returns false and saves nothing.
        return false;
    }


    @Override
    public boolean updateObjAccount(String id, int amount, boolean allowNegative) throws Exception {
        // The balance check runs only when negatives are not allowed and the change is a debit.
        // For example, a balance of 50 with amount -80 gives -30, so false is returned and no
        // write is made.
        if (!allowNegative && amount < 0 && IsoneModulesEngine.accountServiceExt.getAccountBalance(id) + amount < 0) {
            return false;
        }
        return IsoneModulesEngine.accountServiceExt.updateAccountAmount(id, amount);
    }

    @Override
    public long getObjAccount(String id) {
        long amount = 0;
        try {
            if (StringUtils.isBlank(id)) {
                return amount;
            }
            // StringUtils.split treats its second argument as a set of separator characters, so
            // the id is split on backslashes and underscores: "u_123" gives ["u","123"] and
            // rebuilds "u_123". An id with no separator makes fields[1] throw, and the catch turns
            // that into a balance of 0.
            String[] fields = StringUtils.split(id, "\\_");
            String userId = "u_" + fields[1];

            if (MerchantSysArgumentUtil.isEnableUCenterSys() && id.startsWith("u_")) {
                return AccountHttpHandler.getObjAccountBalance(id);
            }

            // The CRV check is given the rebuilt user id, while the user-centre check above uses
            // the raw id.
            if (CRVHelper.isEnableCRVMemberSys(userId) && id.startsWith("u_")) {
                return CRVAccountUtil.getMemberCardBalance(userId);
            }

            amount = IsoneModulesEngine.accountServiceExt.getAccountBalance(id);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&" + id);
        }
        return amount;
    }

    @Override
    public long getObjAccount(String id, String userId) {

        // The userId argument is not used.
        return getObjAccount(id);
    }

    @Override
    public JSONObject getAccountTypes() {
        return IsoneModulesEngine.accountServiceExt.getAccountTypes();
    }

    @Override
    public ISortList getAccountList(String merchantId, String accountType, String objType) throws Exception {
        return IsoneModulesEngine.accountServiceExt.getAccountList(merchantId, accountType, objType);
    }

    @Override
    public Map<String, Long> summaryAccount(String merchantId, String accountType, String objType) throws Exception {
        ISortList iSortList = getAccountList(merchantId, accountType, objType);
        // Reads every account id from the list, loads the records without keeping nulls, and then
        // sums balances by owner.
        List<SortListObject> lists = iSortList.getRange(0, -1);
        List<String> ids = Util.getIds(lists);
        List<JSONObject> accountList = getListDataByIds(ids, false);
        Map<String, Long> accountMap = new ConcurrentHashMapExt<String, Long>();
        for (int i = 0; i < accountList.size(); i++) {
            JSONObject jAccount = accountList.get(i);
            if (jAccount != null) {
                String objId = jAccount.optString("objId");
                // Example: two accounts owned by "u_1" with balances 30 and 20 leave 50 under
                // "u_1".
                long amount = getObjAccount(jAccount.optString("id"), objId);
                if (accountMap.containsKey(objId)) {
                    long tempCount = accountMap.get(objId);
                    amount = amount + tempCount;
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
        return IsoneModulesEngine.accountServiceExt.getAccountListByObjId(objId);
    }


    @Override
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        return IsoneModulesEngine.accountServiceExt.getListDataByIds(ids, keepNull);
    }

    @Override
    public boolean addMemberAccount(String objId, String merchantId, String accountType, long amount, String transactionReason,
                                    String operateUserId, String objTypeId, String transactionType) throws Exception {

        JSONObject jUser = null;
        // Only "u_" ids are checked against the member service. For other ids jUser stays null,
        // and the CRM step below runs only for "u_" ids, so it never reads that null.
        if (objId.startsWith("u_")) {
            jUser = IsoneModulesEngine.memberService.getUser(objId);
            if (jUser == null) {
                return false;
            }
        }
        // Unlike updateAccount, this writes straight to the local store, with no user-centre or
        // CRV routing and no account-update event.
        boolean isOk = IsoneModulesEngine.accountServiceExt.updateUserAccount(objId, merchantId, accountType, amount,
                transactionReason, operateUserId, transactionType);
        if (isOk) {
            // Card score is logged only when the head merchant's interaction settings turn CRM on,
            // the user's card bind status is false, and the transaction is not itself of type
            // "transationType_interaction".
            if (InteractionUtils.getBoolSysArgument("head_merchant", "col_sysargument_interaction", InteractionUtils.IS_CRM) &&
                    objId.startsWith("u_") && (!UserCardBindUtils.getUserCardBindStatus(jUser)) && (!transactionType.equalsIgnoreCase("transationType_interaction"))) {
                JSONObject jCardInfo = IsoneInteractionEngine.interactionService.getCardInfoByUserId(objId);
                if (jCardInfo != null) {
                    // The score is derived from the amount under the head merchant's rules and
                    // passed through divide100 before it is logged.
                    double cardScore = InteractionUtils.getCardScore("head_merchant", objId, amount);
                    try {
                        IsoneInteractionEngine.interactionService.addExchangeScoreLog(jCardInfo.optInt("cardId"), InteractionUtils
                                .getCurrentTimestamp(), transactionReason, InteractionUtils.divide100(cardScore));
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The account has already been updated at this point, so success is
                        // still reported.
                        return true;
                    }
                }
            }
            return true;
        }
        return isOk;
    }

    @Override
    public long calculateRealTransactionAmt(String objId, long amount, String merchantId, String accountType) {
        // Uses the same routing rule as getId: remote only for "u_" ids when the user centre is
        // on.
        if (MerchantSysArgumentUtil.isEnableUCenterSys() && objId.startsWith("u_")) {
            return AccountHttpHandler.remoteCalculateRealTransactionAmt(objId, amount, merchantId, accountType);
        }
        return IsoneModulesEngine.accountServiceExt.calculateRealTransactionAmt(objId, amount, merchantId, accountType);
    }

    @Override
    public String getAccountDiscountRate(String objId, String merchantId, String accountType) {
        if (MerchantSysArgumentUtil.isEnableUCenterSys() && objId.startsWith("u_")) {
            return AccountHttpHandler.remoteGetAccountDiscountRate(objId, merchantId, accountType);
        }
        return IsoneModulesEngine.accountServiceExt.getAccountDiscountRate(objId, merchantId, accountType);
    }
}
