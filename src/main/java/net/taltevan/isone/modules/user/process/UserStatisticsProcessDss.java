/*
 * Converts member records into the flat profile format of the data-analysis system and posts them
 * in batches. run is guarded by the isRunning flag under LOCK_KEY and stops at once unless the
 * IS_DSS interaction argument is on. With a queue, it loads the user-source config and the new/old
 * system flag into static fields. It then repeatedly peeks up to 100 queued ids, deletes them,
 * drops duplicates, builds one JSON record per id with getSendDataJsonObject, and posts the batch
 * through SendDataUtil. getSendDataJsonObject reads those static fields, so it depends on run
 * having set them first.
 */
package net.taltevan.isone.modules.user.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 用户信息搜集处理类,已废弃
 * 
 */
@Deprecated
public class UserStatisticsProcessDss {
    public static boolean isRunning = false;

    public static final String LOCK_KEY = "UserStatisticsProcessDss";

    private static Log log = LogFactory.getLog(UserStatisticsProcessDss.class);

    /**
     * Date pattern used for the new system's timestamps. The quoted T and Z are written as literal
     * characters.
     */
    public static final String FORMAT_DATETIME = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * Set by run before any record is built. While it is null, records carry no userSource.
     */
    private static JSONObject userSourceConfig = null;

    /**
     * Written on each run and read while building records, where it chooses the date keys and
     * formats and whether order data is added.
     */
    public static boolean isNewDssSys = false;

    public static void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            }
            isRunning = true;
        }
        IQueueService queueService = null;
        try {
            // 是否使用数据分析系统
            if (!InteractionUtils.getBoolSysArgument("head_merchant", "col_sysargument_interaction",
                    InteractionUtils.IS_DSS)) {
                return;
            }
            // All sending happens inside this block. Without a queue, run only checks the IS_DSS
            // argument and resets the flag.
            if (queueService != null) {
                if (queueService.isQueEmpty()) {
                    return;
                }
                userSourceConfig = IsoneModulesEngine.memberService.getUserSourceConfig();
                // true 表示新的统计系统 false 表示旧统计系统
                isNewDssSys = MerchantSysArgumentUtil.isEnableNewDssSystem();
                // The batch size of 100 matches peek(100) below. Each batch is sent with post
                // directly, bypassing the add buffer, so no flush is needed.
                SendDataUtil sendDataUtil = new SendDataUtil(100,isNewDssSys);
                while (!queueService.isQueEmpty()) {
                    List<SortListObject> ques = queueService.peek(100);
                    // 从queue表里面取统计出来的用户objid
                    Collection<String> ids = new ArrayList<String>();
                    // Tracks ids already taken in this peek, so a user queued several times is
                    // sent once per batch. For example, entries u1, u2, u1 give ids u1 and u2, yet
                    // all three entries are deleted.
                    Map multi = new HashMap();
                    for (SortListObject que : ques) {
                        String objId = que.getObjid();
                        if (multi.get(objId) == null) {
                            multi.put(objId, true);
                            ids.add(objId);
                        }
                        queueService.deleteQueue(que);
                    }
                    JSONArray jarr = new JSONArray();
                    for (String id : ids) {
                        JSONObject jUser = getSendDataJsonObject(id);
                        // Users that are missing or fail to convert come back null and are left
                        // out. An all-null batch is empty, so post returns without sending.
                        if (jUser != null) {
                            jarr.put(jUser);
                        }
                    }
                    sendDataUtil.post(jarr);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);// 打印日志
        } finally {
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
        }
    }

/**
 * Builds the outgoing record for one member, or returns null when the member is missing or any
 * step throws; the whole record is then dropped rather than sent in part. Coded fields become
 * display labels, flex-object ids become their stored value text, and creator and modifier ids
 * become login names. Dates are formatted according to the system flag.
 */
private static JSONObject getSendDataJsonObject(String objId) {
    try {
        JSONObject jUser = IsoneModulesEngine.memberService.getUser(objId);
        if (jUser == null) {
            return null;
        }
        JSONObject postUser = new JSONObject();
        String id = jUser.optString("id");
        // id只取_号后面的那部分即可
        String[] ids = id.split("_");
        postUser.put("id", ids[ids.length - 1]);
        postUser.put("loginId", jUser.optString("loginId"));
        postUser.put("nickName", jUser.optString("nickName"));

        String sex = jUser.optString("gender");
        // 0 maps to 男 and 1 to 女. Anything else, including a missing field (which optString gives
        // as an empty string), maps to 保密.
        if (sex.equals("0")) {
            sex = "男";
        } else if (sex.equals("1")) {
            sex = "女";
        } else {
            sex = "保密";
        }
        postUser.put("gender", sex);

        String industry = jUser.optString("industry");
        // The field holds a flex-object id whose stored content is JSON text, and its value field
        // is what gets sent. Blank content sends an empty string. Income and education below use
        // the same lookup.
        String str_industry = IsoneModulesEngine.memberService.getPigeon().getFlexObjectFactory().getContent(industry);
        if (StringUtils.isNotBlank(str_industry)) {
            // Content that is not valid JSON throws here and drops the whole record through the
            // catch.
            JSONObject jIndustry = new JSONObject(str_industry);
            postUser.put("industry", jIndustry.optString("value"));
        } else {
            postUser.put("industry", "");
        }
        String income = jUser.optString("income");
        String str_income = IsoneModulesEngine.memberService.getPigeon().getFlexObjectFactory().getContent(income);
        if (StringUtils.isNotBlank(str_income)) {
            JSONObject jIncome = new JSONObject(str_income);

            postUser.put("income", jIncome.optString("value"));
        } else {
            postUser.put("income", "");
        }
        String education = jUser.optString("education");
        String str_education = IsoneModulesEngine.memberService.getPigeon().getFlexObjectFactory().getContent(education);
        if (StringUtils.isNotBlank(str_education)) {
            JSONObject jEducation = new JSONObject(str_education);
            postUser.put("education", jEducation.optString("value"));
        } else {
            postUser.put("education", "");
        }

        String marriage = jUser.optString("marriage");
        // Only 0 is sent as married. Any other value, a missing one included, is sent as
        // unmarried.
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
        // The new system gets formatted strings under hyphenated keys, and the old one gets
        // DateUtil's long and short forms under the original keys. A missing time reads as 0
        // through optLong.
        if (isNewDssSys) {
            postUser.put("lastModified-time", DateUtil.getStringDate(jUser.optLong("lastModifiedTime"),
                    FORMAT_DATETIME));
            postUser.put("create-time", DateUtil.getStringDate(jUser.optLong("createTime"), FORMAT_DATETIME));
            postUser.put("birthday-time", DateUtil.getStringDate(jUser.optLong("birthday"), FORMAT_DATETIME));
        } else {
            postUser.put("lastModifiedTime", DateUtil.getLongDate(jUser.optLong("lastModifiedTime")));
            postUser.put("createTime", DateUtil.getLongDate(jUser.optLong("createTime")));
            postUser.put("birthday", DateUtil.getShortDate(jUser.optLong("birthday")));
        }
        String isEnable = jUser.optString("isEnable");
        if ("1".equals(isEnable)) {
            isEnable = "已激活";
        } else {
            isEnable = "未激活";
        }
        postUser.put("isEnable", isEnable);
        postUser.put("postalCode", jUser.optString("postalCode"));
        postUser.put("description", jUser.optString("description"));
        // 该字段传的是登录名而不是用户id
        JSONObject lastUser = IsoneModulesEngine.memberService.getUser(jUser.optString("lastModifiedUserId"));
        // A referenced user that cannot be found is sent as an empty string. createUserId below is
        // handled the same way.
        postUser.put("lastModifiedUserId", lastUser == null ? "" : lastUser.optString("loginId"));
        JSONObject createUser = IsoneModulesEngine.memberService.getUser(jUser.optString("createUserId"));
        postUser.put("createUserId", createUser == null ? "" : createUser.optString("loginId"));
        postUser.put("logo", jUser.optString("logo"));
        postUser.put("realName", jUser.optString("realName"));
        String isAdmin = jUser.optString("isAdmin");
        // Only 0 is relabelled as 是. Every other value is sent unchanged.
        if ("0".equals(isAdmin)) {
            isAdmin = "是";
        }
        postUser.put("isAdmin", isAdmin);
        postUser.put("recommendedUserId", jUser.optString("recommendedUserId"));
        String checkedphoneStatus = jUser.optString("checkedphoneStatus");
        // For this flag and the two below, only 0 means 否. Any other value, a missing one
        // included, is sent as 是.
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
        if (userSourceConfig != null) {
            String[] sourceData = UserUtil.getUserSource(userSourceConfig, jUser);
            // 只传一个用户来源
            JSONObject jSource = new JSONObject();
            // Indexes 0 and 1 are taken as the type and the source. A shorter array throws and
            // drops the record.
            jSource.put("sourceType", sourceData[0]);
            jSource.put("source", sourceData[1]);
            postUser.put("userSource", jSource);
        }
        String regionId = jUser.optString("region");
        if (StringUtils.isNotBlank(regionId)) {
            // 根据region找到地区的路径。
            String regionPath = IsoneBaseEngine.columnService.getColumnNamePathWithoutFirst(regionId, "col_region", "-");
            // The region key is left out entirely when the member has no region, whereas most
            // other fields are sent as empty strings.
            postUser.put("region", regionPath);
        }
        JSONObject postMemberGroups = new JSONObject();
        // The defaults keep all three keys present, with empty values, when the member has no
        // c_101_group entry.
        JSONObject typeGroup = new JSONObject();
        typeGroup.put("createTime", "");
        typeGroup.put("groupName", "");
        typeGroup.put("allGroupName", "");
        JSONObject memberGroups = jUser.optJSONObject("memberGroups");

        // 只取 c_101_group 对应的群组
        if (memberGroups != null) {
            String key = "c_101_group";
            JSONObject jMemberGroup = memberGroups.optJSONObject(key);
            if (jMemberGroup != null) {
                // 新老dss 系统会员注册的时间各不相同
                if (isNewDssSys) {
                    typeGroup.put("createTime", DateUtil.getStringDate(jMemberGroup.optLong("createTime"),
                            FORMAT_DATETIME));
                } else {
                    // The old system uses the member's own createTime. The new system uses the
                    // group entry's createTime.
                    typeGroup.put("createTime", DateUtil.getLongDate(jUser.optLong("createTime")));
                }
                String groupId = jMemberGroup.optString("groupId");
                JSONObject jGroup = IsoneBaseEngine.columnService.getColumn(groupId);
                if (jGroup != null) {
                    typeGroup.put("groupName", jGroup.optString("name"));
                }
                // 取出所有的群组的名字
                String allGroupId = jMemberGroup.optString("allGroupId");
                String groupNames = "";
                // For example, an allGroupId of g1;g2 where only g1 resolves gives g1's name
                // followed by a semicolon. A missing allGroupId splits into one empty id.
                String[] groupIds = allGroupId.split(";");
                for (int i = 0; i < groupIds.length; i++) {
                    jGroup = IsoneBaseEngine.columnService.getColumn(groupIds[i]);
                    if (jGroup != null) {
                        groupNames += jGroup.optString("name");
                        groupNames += ";";
                    }
                }
                typeGroup.put("allGroupName", groupNames);
            }
        }
        postMemberGroups.put("c_101_group", typeGroup);
        postUser.put("memberGroups", postMemberGroups);
        if (isNewDssSys) {
            // 取该用户所有的订单,这个的用户id为String 类型
            ISortList isList = IsoneOrderEngine.orderService.getList(id, "c_o_u_1000", "112");
            // A null list from getList throws here and drops the record.
            List<SortListObject> list = isList.getRange(0, -1);
            // 订单数
            if (list.size() > 1) {
                postUser.put("userPurchaseType", "老会员");
            } else {
                postUser.put("userPurchaseType", "新会员");
            }
            postUser.put("metric_orderCount", list.size() + "");
        }
        return postUser;
     } catch (Exception e) {
            e.printStackTrace();
            return null;
     }
   }
}
