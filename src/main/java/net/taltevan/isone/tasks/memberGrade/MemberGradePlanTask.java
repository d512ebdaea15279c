/*
 * Persists a member-grade plan job as a JSON string holding userId and merchantId. init restores
 * both fields from that string, and exec passes them to the business rule engine's grade plan
 * executor.
 */
package net.taltevan.isone.tasks.memberGrade;

import net.taltevan.isone.modules.businessruleEx.IsoneBusinessRuleEngineEx;
import net.taltevan.isone.modules.jobs.ITask;

import org.json.JSONObject;

public class MemberGradePlanTask implements ITask {



    String userId;

    String merchantId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    /**
     * Missing keys become empty strings, because optString is used. exec can therefore run with
     * empty ids rather than nulls.
     */
    public void init(String params) throws Exception {

        JSONObject jParams = new JSONObject(params);
        userId = jParams.optString("userId");
        merchantId = jParams.optString("merchantId");
    }

    public String getParams() throws Exception {

        JSONObject jParams = new JSONObject();
        jParams.put("userId", userId);
        jParams.put("merchantId", merchantId);

        return jParams.toString();
    }

    /**
     * 等级定时执行任务
     *
     * @throws Exception
     */
    @Override
    public void exec() throws Exception {

        IsoneBusinessRuleEngineEx.userUpOrDownGradePlanExecutor.executePlan(merchantId, userId);
    }


}
