/*
 * Reads fields from a user held as a JSONObject and turns some of them into display strings. The
 * plain getters return "" (or 0 for times) when the user is null, and otherwise return whatever
 * optString or optLong gives for the key. The derived getters build on those plain getters. The
 * logo URL comes from the file service, dates from DateUtil, and region and organization paths
 * from the column service. The inviter's id and name come from the member service, and group ids
 * come from column paths under "c_100". The class keeps no state; every lookup goes through the
 * static engine services.
 */
package net.taltevan.isone.modules.user.tools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.user.UserUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class UserValueUtil {

    /**
     * 获取用户id
     *
     * @param jUser
     * @return
     * @throws Exception
     */
    public static String getUserId(JSONObject jUser) throws Exception {
        // A null user gives an empty string instead of an exception; the getters below follow the
        // same rule.
        if (jUser != null) {
            return jUser.optString("id");
        }
        return "";
    }


    /**
     * 获取用户登录id
     *
     * @param jUser
     * @return
     * @throws Exception
     */
    public static String getLoginId(JSONObject jUser) throws Exception {
        if (jUser != null) {
            return jUser.optString("loginId");
        }
        return "";
    }


    public static String getRealName(JSONObject jUser) throws Exception {
        if (jUser != null) {
            return jUser.optString("realName");
        }
        return "";
    }

    public static String getNickName(JSONObject jUser) throws Exception {
        if (jUser != null) {
            return jUser.optString("nickName");
        }
        return "";
    }


    public static String getEmail(JSONObject jUser) throws Exception {
        if (jUser != null) {
            return jUser.optString("email");
        }
        return "";

    }


    public static String getMobile(JSONObject jUser) throws Exception {
        if (jUser != null) {
            // The value is read from the "mobilPhone" key, which is the key the stored user uses
            // here.
            return jUser.optString("mobilPhone");
        }
        return "";

    }

    public static String getOfficePhone(JSONObject jUser) throws Exception {
        if (jUser != null) {
            return jUser.optString("officePhone");
        }
        return "";

    }

    public static String getIdentityType(JSONObject jUser) throws Exception {


        if (jUser != null) {
            return jUser.optString("identityType");
        }
        return "";
    }

    public static String getIdentityNumber(JSONObject jUser) throws Exception {
        if (jUser != null) {
            return jUser.optString("identityNumber");
        }
        return "";

    }


    public static String getGender(JSONObject jUser) throws Exception {
        if (jUser != null) {
            return jUser.optString("gender");
        }
        return "";

    }


    /**
     * 获取logo文件ID
     *
     * @param jUser
     * @return
     * @throws Exception
     */
    public static String getLogoFileId(JSONObject jUser) throws Exception {

        if (jUser == null) return "";
        String fileId = jUser.optString("pigeonFileId");
        return fileId;
    }


    /**
     * 获取logo地址
     * @param jUser
     * @return
     * @throws Exception
     */
    public static String getLogoUrl(JSONObject jUser) throws Exception {

        String fileId = getLogoFileId(jUser);
        // A blank id (null user, missing key or whitespace only) skips the file service and yields
        // "".
        if (StringUtils.isNotBlank(fileId)) {
            return IsoneBaseEngine.fileService.getFullPath(fileId);
        } else {
            return "";
        }

    }


    public static long getCreateTime(JSONObject jUser) throws Exception {
        // A null user gives 0, which getFormatCreateTime treats as "no time".
        if (jUser != null) {
            return  jUser.optLong("createTime");
        }

        return 0;
    }

    /**
     * 用户注册时间
     *
     * @param jUser
     * @return
     * @throws Exception
     */
    public static String getFormatCreateTime(JSONObject jUser) throws Exception {

        long createTime = getCreateTime(jUser);
        String createTimeStr = "";
        // Only positive values are formatted, so a missing or zero createTime gives "" instead of
        // a date at the epoch.
        if (createTime > 0) {
            createTimeStr = DateUtil.getLongDate(createTime);
        }
        return createTimeStr;
    }


    public static long getDateOfBirthTime(JSONObject jUser) throws Exception {
        if (jUser != null) {
            return jUser.optLong("birthday");
        }
        return 0;
    }



    public static String getFormatDateOfBirth(JSONObject jUser) throws Exception {
        long birthdayTime = getDateOfBirthTime(jUser);
        String dob = "";
        // Unlike createTime, any non-zero value is formatted here, including negative ones; only 0
        // (missing or null user) gives "".
        if (birthdayTime != 0) {
            dob = DateUtil.getLongDate(birthdayTime);
        }
        return dob;
    }

    public static String getFormatBirthdayTime(JSONObject jUser) throws Exception {
        long birthdayTime = getDateOfBirthTime(jUser);
        String dob = "";
        if (birthdayTime != 0) {
            // Only month and day are kept, so a birthday on 7 March formats as "03-07" with no
            // year.
            dob = DateUtil.getStringDate(birthdayTime, "MM-dd");
        }
        return dob;
    }


    /**
     * 获取地址对应的 ID
     *
     * @param jUser
     * @return
     * @throws Exception
     */
    public static String getRegionId(JSONObject jUser) throws Exception {
        if (jUser == null) return "";
        String regionId = jUser.optString("region");
        return regionId;
    }

    /**
     * 获取省市各个地址的名字
     *
     * @param jUser
     * @return
     * @throws Exception
     */
    public static String getRegionPath(JSONObject jUser) throws Exception {
        String regionId = getRegionId(jUser);
        if (StringUtils.isNotBlank(regionId)) {

            // The region id is turned into a name path in the "c_region_1602" column tree, with
            // the names joined by "/".
            return IsoneBaseEngine.columnService.getColumnNamePathWithoutFirst(regionId, "c_region_1602", "/");
        }
        return "";
    }


    /**
     * 获取所属组织 ID
     *
     * @param jUser
     * @return
     * @throws Exception
     */
    public static String getOrganizationId(JSONObject jUser) throws Exception {
        if (jUser == null) return "";
        String organizationId = jUser.optString("organizationId");
        return organizationId;
    }

    /**
     * 获取所属组织的路径名称
     *
     * @param jUser
     * @return
     * @throws Exception
     */
    public static String getOrganizationPath(JSONObject jUser) throws Exception {
        String organizationId = getOrganizationId(jUser);
        if (StringUtils.isNotBlank(organizationId)) {
            // This is the same path lookup as for the region, but against the "col_merchant_all"
            // tree.
            return IsoneBaseEngine.columnService.getColumnNamePathWithoutFirst(organizationId, "col_merchant_all", "/");
        }
        return "";
    }


    /**
     * 获取住址
     *
     * @param jUser
     * @return
     * @throws Exception
     */
    public static String getAddress(JSONObject jUser) throws Exception {
        if (jUser == null) return "";
        String address = jUser.optString("address");
        return address;
    }

    /**
     * 用户邀请人
     *
     * @param jUser
     * @return
     * @throws Exception
     */
    public static String getParentUserId(JSONObject jUser) throws Exception {
        if (jUser == null) return "";
        String parentUserId = jUser.optString("parentId");
        // A parentId without the "u_" prefix, including an empty one, is treated as a key for
        // getUserByKey and mapped to that user's id. A null result gives "" through getUserId, and
        // a lookup failure is printed and also gives "".
        if (!parentUserId.startsWith("u_")) {
            try {
                JSONObject jParentUser = IsoneModulesEngine.memberService.getUserByKey(parentUserId);
                return getUserId(jParentUser);
            } catch (Exception ex) {
                System.out.println("..............user parentId error,userId=" + jUser.optString("id") + "...parentId=" + parentUserId);
                ex.printStackTrace();
                return "";
            }
        }
        // Reached when parentId already has the "u_" prefix; the raw value is
        // returned as is.
        return parentUserId;
    }

    public static String getParentUserName(JSONObject jUser) throws Exception {
        // The id is first resolved by getParentUserId, so a key-style parentId is already mapped
        // to a user id here; a blank result skips the lookup.
        String parentUserId = getParentUserId(jUser);
        if (StringUtils.isNotBlank(parentUserId)) {
            try {
                JSONObject jUser1 = IsoneModulesEngine.memberService.getUser(parentUserId);
                // The name is read through UserUtil.getRealName, not through this class's
                // getRealName.
                return UserUtil.getRealName(jUser1);
            }
            catch (Exception ex) {
                // Lookup or name errors are printed with both ids and swallowed, so the caller
                // gets "" instead of an exception.
                System.out.println("..............user parentId error,userId=" + jUser.optString("id") + "...parentUserId=" + parentUserId);
                ex.printStackTrace();
            }
        }
        return "";
    }

    /**
     * 用户组
     *
     * @param jUser 用户
     * @return
     */
    public static String getAllMemberGroups(JSONObject jUser) throws Exception {

        if (jUser == null) return "";

        // A set is used because several groups can share columns on their paths, and each id must
        // appear once in the joined result.
        Set<String> result = new HashSet<>();

        JSONObject jMemberGroups = jUser.optJSONObject("memberGroups");

        // A user with no memberGroups object gets "c_101" alone.
        if (jMemberGroups == null) {
            // 默认注册用户
            result.add("c_101");
        } else {
            Map groupMap = jMemberGroups.getObjectMap();
            Iterator it = groupMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                // Each value in memberGroups is cast to JSONObject; any other value type throws
                // ClassCastException out of this method.
                JSONObject jGroupItem = (JSONObject) entry.getValue();
                String groupId = jGroupItem.optString("groupId");

                // Each column that getColumnPath returns for the group under "c_100" is added, not
                // just the group itself.
                List<JSONObject> entityColumns = IsoneBaseEngine.columnService.getColumnPath(groupId, "c_100");
                for (JSONObject jCol : entityColumns) {
                    result.add(jCol.optString("id"));
                }
            }
        }

        // The ids are joined with commas and no trailing separator. HashSet iteration order is not
        // defined, so {"c_100","c_101"} can come out as "c_100,c_101" or "c_101,c_100".
        StringBuilder ids = new StringBuilder();

        for (String groupId : result) {
            if (ids.length() == 0) {
                ids.append(groupId);
            } else {
                ids.append(",").append(groupId);
            }
        }
        return ids.toString();
    }


    /**
     * 用户最高级别的用户组
     *
     * @param jUser
     * @return
     */

    public static JSONObject getUserTopGroupByUser(JSONObject jUser) {
        // The result is null for a null or empty user, for missing or empty memberGroups, and when
        // any step in the try block throws (the exception is printed).
        JSONObject result = null;
        if (jUser == null || jUser.length() == 0) {
            return result;
        }
        JSONObject jMemberGroups = jUser.optJSONObject("memberGroups");
        if (jMemberGroups == null || jMemberGroups.length() == 0) {
            return result;
        }
        try {
            Map groupMap = jMemberGroups.getObjectMap();

            //将用户的所有用户组列出来
            Iterator it = groupMap.entrySet().iterator();
            List<JSONObject> groups = new ArrayList<>();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                JSONObject jGroupItem = (JSONObject) entry.getValue();
                String groupId = jGroupItem.optString("groupId");
                // Entries with a blank groupId are skipped, so no level is computed for them.
                if (StringUtils.isBlank(groupId)) continue;
                // The level counts the non-blank path segments before groupId. For
                // "/c_100/c_102/c_105" and group "c_105", the split gives "", "c_100", "c_102",
                // "c_105". The empty segment is skipped, two are counted, and the loop stops at
                // "c_105", so the level is 2. If groupId never appears in the path, every
                // non-blank segment is counted.
                int level = 0;
                String columnPathStr = IsoneBaseEngine.columnService.getColumnIdPath(groupId, "c_100", "/");
                String[] columnPaths = columnPathStr.split("/");
                for (int i = 0; i < columnPaths.length; i++) {

                    String columnId = columnPaths[i];
                    if (StringUtils.isBlank(columnId)) continue;
                    if (StringUtils.equals(columnId, groupId)) break;//相等时停止
                    level++;
                }
                JSONObject group = new JSONObject();
                // The level is stored as a string, not a number.
                group.put("level", "" + level);
                group.put("groupId", groupId);
                groups.add(group);
            }

            if (groups.size() > 0) {
                // The chosen group is the first element of the list that Util.sortList returns.
                groups = Util.sortList(groups);
                result = groups.get(0);
            }

        } catch (
                Exception ex

                )
        {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * 来源： 邀请注册->微信  微信->关注时间
     *
     * @param jUser
     * @return
     */
    public static String getFormatSource(JSONObject jUser) throws Exception {

        // The source config is loaded on every call; the two-argument overload lets a caller reuse
        // one config for many users.
        JSONObject userSourceConfig = IsoneModulesEngine.memberService.getUserSourceConfig();
        return getFormatSource(userSourceConfig, jUser);
    }

    public static String getFormatSource(JSONObject userSourceConfig, JSONObject jUser) throws Exception {

        if (userSourceConfig != null) {
            String[] sourceData = UserUtil.getUserSource(userSourceConfig, jUser);

            // The result joins the first two entries of the array from UserUtil.getUserSource with
            // ":". A null config gives "" without calling it.
            return sourceData[0] + ":" + sourceData[1];
        }
        return "";
    }

}
