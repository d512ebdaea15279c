/*
 * Stores account transaction logs in pigeon's object store and files each one into sorted lists
 * keyed by merchant, account type and owner type, plus the head_merchant aggregate and a
 * per-account list. Adding a log also queues it for indexing and, depending on settings, for ERP
 * sending. Besides logs it keeps a refund list and a mapping from transaction serial number to log
 * id, used to check whether a transaction was already logged. AccountServiceExtImpl calls
 * addAccountLog after both account counters have been updated.
 */
package net.taltevan.isone.modules.account.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.lucene.task.AccountLogsIndexingTask;
import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.account.IAccountLogsService;
import net.taltevan.isone.modules.interaction.service.InteractionSysArgumentUtils;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 本类可以用来保存帐户的修改日志
 */
public class NormalAccountLogsService implements IAccountLogsService {

    /**
     * Package-private and set only through setPigeon; every storage and list call goes through it.
     */
    IPigeonEngine pigeon;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /**
     * 添加数据到索引队列
     */
    @Override
    public void addIndexingQue(String objId) throws Exception {
        AccountLogsIndexingTask.addTaskQueue(objId);
    }

    /**
     * 返回新的交易Id
     */
    public String getNewLogId() throws Exception {
        // Ids come from the generator's "accountLog" sequence with an "accountLog_" prefix.
        return "accountLog_" + pigeon.getIdGenerator().getId("accountLog");

    }

    /**
     * 按照创建时间逆序
     */
    private String getPosKeyRevertCreateTime(long createTime, int pos) throws Exception {

        // The key is pos padded to 5 digits, an underscore, then the reverted 13-digit createTime;
        // addAccountLog always passes pos 100.
        String key = CommonTools.getComparableString(pos, 5) + "_" + CommonTools.getRevertComparableString(createTime, 13);
        return key;
    }


    /**
     * 保存账户交易记录
     */
    @Override
    public void addAccountLog(JSONObject jAccountLog, String merchantId, String objType) throws Exception {
        // Logs from AccountServiceExtImpl carry no id, so they always get a generated one, written
        // back into the caller's object.
        String id = jAccountLog.optString("id");
        if (StringUtils.isBlank(id)) {
            id = getNewLogId();
        }
        jAccountLog.put("id", id);

        // A log without a transaction time is stored with the time it is added.
        if (StringUtils.isBlank(jAccountLog.optString("transactionTime"))) {
            jAccountLog.put("transactionTime", String.valueOf(System.currentTimeMillis()));
        }
        // Content is saved before the adjustment below, so the stored log keeps its original
        // transactionTime while the in-memory object and the sort key use the later value.
        pigeon.getFlexObjectFactory().saveContent(id, jAccountLog.toString());
        long createTime = System.currentTimeMillis();
        // After the fallback above this test always passes, so the list time is transactionTime
        // plus 1000 ms; a non-numeric time parses to 0 and gives 1000.
        if (StringUtils.isNotBlank(jAccountLog.optString("transactionTime"))) {
            createTime = jAccountLog.optLong("transactionTime") + 1000;
        }
        jAccountLog.put("transactionTime", (createTime + ""));

        String key = getPosKeyRevertCreateTime(createTime, 100);
        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        sobj.setKey(key);

        String objId = jAccountLog.optString("objId");
        String accountTypeId = jAccountLog.optString("accountTypeId");
        String sendErp = jAccountLog.optString("sendErp"); //为no时不发送到Erp

        // Each log goes into its merchant's list; non-head merchants also feed the head_merchant
        // list, while head_merchant logs owned by an "m_" id also go into a list keyed by that
        // owner id.
        getAccountLogsList(merchantId, accountTypeId, objType).add(sobj);
        if (!StringUtils.equals(merchantId, "head_merchant")) {
            getAccountLogsList("head_merchant", accountTypeId, objType).add(sobj);
        } else if (objId.startsWith("m_")) {
            getAccountLogsList(objId, accountTypeId, objType).add(sobj);
        }
        // The account must already be stored for the log to reach the per-account list, which is
        // why creation saves the account first.
        JSONObject jAccount = IsoneModulesEngine.accountService.getAccount(objId, merchantId, accountTypeId);
        if (jAccount != null && jAccount.length() > 0) {
            getAccountLogsByObjId(jAccount.optString("id")).add(sobj);
        }
        //记录添加到lucene中
        addIndexingQue(id);
        boolean isErp = InteractionSysArgumentUtils.getWorkWithERP(merchantId);
        // Only member-owned ("u_") logs are sent to the ERP, and a sendErp value of "no"
        // suppresses sending.
        if (isErp && objId.startsWith("u_") && !"no".equals(sendErp)) {  //Erp用户交易记录的发送
            IsoneInteractionEngine.dataSendQueueService.addMerchantQueue("integralRecordType", merchantId);
            IsoneInteractionEngine.dataSendQueueService.addQueue("integralRecordType", id);
        }
        //第三方ERP对接
        if ("eWallet".equals(accountTypeId) && "objType_user".equals(objType)) {
            // Only the setting value "2" queues the extra sends, and only for eWallet logs of
            // user-owned accounts.
            String third = MerchantSysArgumentUtil.getThirdERPDocking();
            if (third.equals("2")) {
                IsoneInteractionEngine.dataSendQueueService.addQueue("cardInfoConsumeToAngJie", id);
                IsoneInteractionEngine.dataSendQueueService.addQueue("cardInfoUserId", objId);
            }
        }
    }

    /**
     * 根据id获取交易记录对象
     */
    @Override
    public JSONObject getAccountLog(String id) throws Exception {
        String s = pigeon.getFlexObjectFactory().getContent(id);
        // A missing or blank stored value is reported as null rather than an empty object.
        if (StringUtils.isBlank(s)) {
            return null;
        }
        return new JSONObject(s);
    }

    /**
     * 获取帐户交易记录列表 accountLogs_${merchantId}_${accountType}_${objType}
     */
    @Override
    public ISortList getAccountLogsList(String merchantId, String accountType, String objType) throws Exception {
        String listName = "accountLogs_" + merchantId + "_" + accountType + "_" + objType;
        return pigeon.getListFactory().getList(listName, true);
    }

    /**
     * 根据帐户id获取帐户交易记录列表
     */
    @Override
    public ISortList getAccountLogsByObjId(String accountId) throws Exception {
        String listName = accountId + "_logs";
        return pigeon.getListFactory().getList(listName, true);
    }

    /**
     * 重写获取详细数据列表方法
     */
    @Override
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        // An empty id list returns at once without touching the store.
        if (ids.size() == 0)
            return result;

        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
        for (String s : lists) {
            if (StringUtils.isBlank(s)) {
                // With keepNull each blank entry yields a null, so the result has one element per
                // returned content; without it blanks are dropped.
                if (keepNull)
                    result.add(null);
                continue;
            }
            result.add(new JSONObject(s));
        }
        return result;
    }

    /**
     * 退单帐户交易记录
     */
    @Override
    public void refundAccountLogRecord(String userId, String orderId) throws Exception {
        // Both the id and the sort key are "userId_orderId".
        String objId = userId + "_" + orderId;
        SortListObject sobj = new SortListObject();
        sobj.setObjid(objId);
        sobj.setKey(objId);
        refundAccountList().add(sobj);
    }

    /**
     * 退单列表
     */
    @Override
    public ISortList refundAccountList() throws Exception {
        String listName = "refundAccount_account";
        return pigeon.getListFactory().getList(listName, true);
    }

    /**
     * 保存交易流水号与日志id的对应关系
     */
    @Override
    public void addAccountLogField(String tranSerialNo, String logId) throws Exception {
        // The serial number is lower-cased, so numbers differing only in case share one mapping.
        String key = "serialNo2LogId_" + tranSerialNo.toLowerCase();
        JSONObject jResult = new JSONObject();
        jResult.put("id", logId);
        pigeon.getFlexObjectFactory().saveContent(key, jResult.toString());
    }

    /**
     * 判断账户交易是否已存在日志记录
     */
    @Override
    public String judgeAccountLogField(String tranSerialNo) throws Exception {
        String result = "";
        String key = "serialNo2LogId_" + tranSerialNo.toLowerCase();
        String s = pigeon.getFlexObjectFactory().getContent(key);
        // A blank mapping means the serial was never recorded, reported as an empty string.
        if (!StringUtils.isNotBlank(s)) {
            return result;
        }
        JSONObject obj = new JSONObject(s);
        String logId = obj.optString("id");
        JSONObject jLogs = getAccountLog(logId);
        // The mapping counts only while its log still exists; otherwise the empty string is
        // returned as if unrecorded.
        if (jLogs != null) {
            result = logId;
        }
        return result;
    }
}
