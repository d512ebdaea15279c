/*
 * Queues members for export and, when the job runs, turns each user into a JSON record with
 * readable labels that is sent in one batch. sendUsers only queues work when the head merchant's
 * interaction setting for the DSS flag is true, and the task keeps the comma-separated id string
 * through init and getParams. exec first loads the user source config into a field, then builds
 * one record per id with getSendDataJsonObject, which reads that field, so records must be built
 * inside exec after the config is loaded. Users whose record cannot be built are left out and the
 * rest are still sent.
 */
package net.taltevan.isone.tasks.dss;

import net.taltevan.discovery.search.client.util.MidThreadLocal;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.DssUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.order.process.SendDataUtil;
import net.taltevan.isone.modules.user.UserUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SendUserToDssTask implements ITask {
    String userIds;
    public static final String FORMAT_DATETIME = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    /**
     * Filled at the start of each exec; while it is null, records carry no userSource entry.
     */
    JSONObject userSourceConfig = null;

    @Override
    public void init(String params) throws Exception {
        this.userIds = params;
    }

    @Override
    public String getParams() throws Exception {
        return userIds;
    }

    public static void sendUsers(String userIds) throws Exception {
        if (!InteractionUtils.getBoolSysArgument("head_merchant", "col_sysargument_interaction", InteractionUtils.IS_DSS)) {
            return;
        }
        SendUserToDssTask user = new SendUserToDssTask();
        user.init(userIds);
        IsoneJobsEngine.verySlowTaskRunner.submit(user, 0L);
    }

    @Override
    public void exec() throws Exception {
        new SendDataUtil("user", 100);
        userSourceConfig = IsoneModulesEngine.memberService.getUserSourceConfig();
        // Ids are split on commas with no trimming.
        String[] ids = userIds.split(",");
        JSONArray jarr = new JSONArray();
        for (String id : ids) {
            JSONObject userData = getSendDataJsonObject(id);
            if (userData != null)
                jarr.put(userData);
        }
        // sendToDss is called even when no user could be loaded.
        DssUtil.sendToDss(jarr);
    }

    private JSONObject getSendDataJsonObject(String objId) {
        // Any exception while building this user is caught below and turns into null, so one bad
        // user does not stop the batch.
        try {
            JSONObject jUser = IsoneModulesEngine.memberService.getUser(objId);
            if (jUser == null) return null;
            JSONObject postUser = new JSONObject();
            String id = jUser.optString("id");
            id.split("_");
            postUser.put("id", id);
            postUser.put("loginId", jUser.optString("loginId"));
            postUser.put("nickName", jUser.optString("nickName"));
            String sex = jUser.optString("gender");
            // "0" and "1" map to two fixed labels; any other value, including a missing gender,
            // gets a third label.
            if (sex.equals("0")) {
                sex = "男";
            } else if (sex.equals("1")) {
                sex = "女";
            } else {
                sex = "保密";
            }
            postUser.put("gender", sex);

            String industry = jUser.optString("industry");
            String industryValue = "";
            // industry, income and education hold ids of stored content whose JSON "value" field
            // is sent; a blank id or empty content gives "", and content that is not JSON throws
            // and drops the user.
            if (StringUtils.isNotBlank(industry)) {
                String str_industry = IsoneModulesEngine.memberService.getPigeon().getFlexObjectFactory().getContent(industry);
                if (StringUtils.isNotBlank(str_industry)) {
                    JSONObject jIndustry = new JSONObject(str_industry);
                    industryValue = jIndustry.optString("value");
                }
            }
            postUser.put("industry", industryValue);


            String income = jUser.optString("income");
            String incomeValue = "";
            if (StringUtils.isNotBlank(income)) {
                String str_income = IsoneModulesEngine.memberService.getPigeon().getFlexObjectFactory().getContent(income);
                if (StringUtils.isNotBlank(str_income)) {
                    JSONObject jIncome = new JSONObject(str_income);
                    incomeValue = jIncome.optString("value");
                }
            }
            postUser.put("income", incomeValue);

            String education = jUser.optString("education");
            String educationValue = "";
            if (StringUtils.isNotBlank(education)) {
                String str_education = IsoneModulesEngine.memberService.getPigeon().getFlexObjectFactory().getContent(education);
                if (StringUtils.isNotBlank(str_education)) {
                    JSONObject jEducation = new JSONObject(str_education);
                    educationValue = jEducation.optString("value");
                }
            }
            postUser.put("education", educationValue);

            String marriage = jUser.optString("marriage");
            // Only "0" maps to the first label; any other value, including a missing one, maps to
            // the second.
            if ("0".equals(marriage)) {
                marriage = "已婚";
            } else {
                marriage = "未婚";
            }
            postUser.put("marriage", marriage);
            postUser.put("officePhone", jUser.optString("officePhone"));
            postUser.put("address", jUser.optString("address"));
            postUser.put("email", jUser.optString("email"));
            postUser.put("mobilPhone", jUser.optString("mobilPhone"));
            // optLong gives 0 for missing times, so an unset date is still formatted, as the value
            // for 0 ms.
            postUser.put("lastModified-time", DateUtil.getStringDate(jUser.optLong("lastModifiedTime"), FORMAT_DATETIME));
            postUser.put("create-time", DateUtil.getStringDate(jUser.optLong("createTime"), FORMAT_DATETIME));
            postUser.put("birthday-time", DateUtil.getStringDate(jUser.optLong("birthday"), FORMAT_DATETIME));
            String isEnable = jUser.optString("isEnable");
            // Only "1" counts as activated; anything else, including missing, is not activated.
            if ("1".equals(isEnable)) {
                isEnable = "已激活";
            } else {
                isEnable = "未激活";
            }
            postUser.put("isEnable", isEnable);
            postUser.put("postalCode", jUser.optString("postalCode"));
            postUser.put("description", jUser.optString("description"));

            // The editor and creator ids are replaced by their loginId, or "none" when the user is
            // missing or has no loginId.
            JSONObject lastUser = IsoneModulesEngine.memberService.getUser(jUser.optString("lastModifiedUserId"));
            if (null != lastUser && StringUtils.isNotBlank(lastUser.optString("loginId"))) {
                postUser.put("lastModifiedUserId", lastUser.optString("loginId"));
            } else {
                postUser.put("lastModifiedUserId", "none");
            }

            JSONObject createUser = IsoneModulesEngine.memberService.getUser(jUser.optString("createUserId"));
            if (createUser != null && StringUtils.isNotBlank(createUser.optString("loginId"))) {
                postUser.put("createUserId", createUser.optString("loginId"));
            } else {
                postUser.put("createUserId", "none");
            }
            postUser.put("logo", jUser.optString("logo"));
            postUser.put("realName", jUser.optString("realName"));
            String isAdmin = jUser.optString("isAdmin");
            // Only "0" is replaced with a label; any other isAdmin value is sent as stored.
            if ("0".equals(isAdmin)) {
                isAdmin = "是";
            }
            postUser.put("isAdmin", isAdmin);
            postUser.put("recommendedUserId", jUser.optString("recommendedUserId"));
            String checkedphoneStatus = jUser.optString("checkedphoneStatus");
            // For the three status flags only "0" maps to "否"; every other value, including a
            // missing one, maps to "是".
            if ("0".equals(checkedphoneStatus)) {
                checkedphoneStatus = "否";
            } else {
                checkedphoneStatus = "是";
            }
            postUser.put("checkedphoneStatus", checkedphoneStatus);

            String checkedemailStatus = jUser.optString("checkedemailStatus");
            if ("0".equals(checkedemailStatus)) {
                checkedemailStatus = "否";
            } else {
                checkedemailStatus = "是";
            }
            postUser.put("checkedemailStatus", checkedemailStatus);
            String userCardBindStatus = jUser.optString("userCardBindStatus");
            if ("0".equals(userCardBindStatus)) {
                userCardBindStatus = "否";
            } else {
                userCardBindStatus = "是";
            }
            postUser.put("userCardBindStatus", userCardBindStatus);

            if (null != userSourceConfig) {
                // getUserSource returns an array whose first element is sent as sourceType and the
                // second as source.
                String[] sourceData = UserUtil.getUserSource(userSourceConfig, jUser);
                JSONObject jSource = new JSONObject();
                jSource.put("sourceType", sourceData[0]);
                jSource.put("source", sourceData[1]);
                postUser.put("userSource", jSource);
            }

            String regionId = jUser.optString("region");
            // Region is only added when set; its column path drops the first segment and joins the
            // rest with "-".
            if (StringUtils.isNotBlank(regionId)) {
                String regionPath = IsoneBaseEngine.columnService.getColumnNamePathWithoutFirst(regionId, "col_region", "-");
                postUser.put("region", regionPath);
            }
            JSONObject postMemberGroups = new JSONObject();

            // Empty placeholders keep the c_101_group shape the same even when the user has no
            // group data.
            JSONObject typeGroup = new JSONObject();
            typeGroup.put("createTime", "");
            typeGroup.put("groupName", "");
            typeGroup.put("allGroupName", "");
            JSONObject memberGroups = jUser.optJSONObject("memberGroups");
            if (null != memberGroups) {
                // Errors inside group lookup are only logged; whatever was filled before the error
                // is kept and the user is still sent.
                try {
                    String key = "c_101_group";
                    JSONObject jMemberGroup = memberGroups.optJSONObject(key);
                    if (null != jMemberGroup) {
                        typeGroup.put("createTime", DateUtil.getStringDate(jMemberGroup.optLong("createTime"), FORMAT_DATETIME));
                        String groupId = jMemberGroup.optString("groupId");
                        JSONObject jGroup = IsoneBaseEngine.columnService.getColumn(groupId);
                        if (null != jGroup) {
                            typeGroup.put("groupName", jGroup.optString("name"));
                        }
                        String allGroupId = jMemberGroup.optString("allGroupId");
                        String groupNames = "";
                        String[] groupIds = allGroupId.split(";");
                        // Each id in the ";"-separated list is resolved to its name with a
                        // trailing ";", e.g. "g1;g2" with both found gives "N1;N2;"; ids that
                        // resolve to nothing are skipped.
                        for (int i = 0; i < groupIds.length; i++) {
                            jGroup = IsoneBaseEngine.columnService.getColumn(groupIds[i]);
                            if (jGroup != null) {
                                groupNames += jGroup.optString("name");
                                groupNames += ";";
                            }
                        }
                        typeGroup.put("allGroupName", groupNames);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            postMemberGroups.put("c_101_group", typeGroup);
            postUser.put("memberGroups", postMemberGroups);
            String saasMid = MidThreadLocal.get();
            // Blank merchant ids become "nobody"; all.in.one.id uses the requested objId, e.g.
            // merchant "m1" and id "u7" give "m1_u7".
            if (StringUtils.isBlank(saasMid)) saasMid = "nobody";
            postUser.put("insighttype", "user");
            postUser.put("all.in.one.id", saasMid + "_" + objId);
            postUser.put("insight_merchant", saasMid);
            return postUser;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
