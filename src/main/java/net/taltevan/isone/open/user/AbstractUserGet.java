/*
 * Builds trimmed JSON views of user records for the open user APIs: getReturnColumns turns a
 * comma-separated field list into a lookup object, and getSmallUser copies only the requested
 * fields out of a full user record. Subclasses such as UserGet and UserBatchGet first call
 * getReturnColumns once, then call getSmallUser per user, passing identity-type and user-source
 * lookup data that they load themselves so a batch reuses it. Most fields come from UserValueUtil
 * or UserUtil helpers. The parent user may be resolved through the member service, and the
 * integral balance is read from the account module.
 */
package net.taltevan.isone.open.user;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.account.AccountUtils;
import net.taltevan.isone.modules.user.MemberGradeUtil;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.isone.modules.user.tools.UserValueUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers; subclasses inherit them so they can call getReturnColumns and
 * getSmallUser without a class prefix.
 */
public abstract class AbstractUserGet {


    /**
     * 不设置字段，就只返回userId
     */
    static JSONObject getReturnColumns(String fields) throws Exception {
        // Each requested field becomes a key mapped to "1"; getSmallUser only checks whether the
        // key is present.
        JSONObject returnColumns = new JSONObject();
        if (StringUtils.isBlank(fields)) {
            fields = "userId";

        }
        // Splits on commas; empty pieces are skipped and names are not trimmed, so
        // "loginId,,mobile" gives keys loginId and mobile, while " mobile" keeps its leading space
        // and matches no field.
        String[] fieldList = fields.split("[,]");
        for (String field : fieldList) {
            if (!StringUtils.isBlank(field)) {
                returnColumns.put(field, "1");
            }
        }
        return returnColumns;
    }

    static JSONObject getSmallUser(String userId, JSONObject jUser, JSONObject returnColumns,
                                JSONArray jIdentityTypes, JSONObject userSourceConfig)
            throws Exception {

        JSONObject smallMerchant = new JSONObject();
        // A null user or an empty column set yields an empty object rather than null, so callers
        // can always add the result to a list.
        if (jUser == null || returnColumns == null || returnColumns.length() == 0) {
            return smallMerchant;
        }

        // isNull is true for an absent key, so every block below adds its field only when the
        // caller asked for it; unrequested fields are left out entirely rather than sent as empty
        // values.
        if (!returnColumns.isNull("userId")) {
            smallMerchant.put("userId", userId);
        }
        if (!returnColumns.isNull("loginId")) {
            smallMerchant.put("loginId", UserValueUtil.getLoginId(jUser));
        }
        if (!returnColumns.isNull("realName")) {
            smallMerchant.put("realName", UserValueUtil.getRealName(jUser));
        }
        if (!returnColumns.isNull("nickName")) {
            smallMerchant.put("nickName", UserValueUtil.getNickName(jUser));
        }
        if (!returnColumns.isNull("email")) {
            smallMerchant.put("email", UserValueUtil.getEmail(jUser));
        }
        if (!returnColumns.isNull("mobile")) {
            smallMerchant.put("mobile", UserValueUtil.getMobile(jUser));
        }
        if (!returnColumns.isNull("officePhone")) {
            smallMerchant.put("officePhone", UserValueUtil.getOfficePhone(jUser));
        }
        if (!returnColumns.isNull("logo")) {
            smallMerchant.put("logo", UserValueUtil.getLogoUrl(jUser));
        }
        if (!returnColumns.isNull("gender")) {
            smallMerchant.put("gender", UserValueUtil.getGender(jUser));
        }
        if (!returnColumns.isNull("createTime")) {
            smallMerchant.put("createTime", UserValueUtil.getFormatCreateTime(jUser));
        }
        if (!returnColumns.isNull("regionId")) {
            smallMerchant.put("regionId", UserValueUtil.getRegionId(jUser));
        }
        if (!returnColumns.isNull("regionPath")) {
            smallMerchant.put("regionPath", UserValueUtil.getRegionPath(jUser));
        }
        if (!returnColumns.isNull("dateOfBirth")) {
            smallMerchant.put("dateOfBirth", UserValueUtil.getFormatDateOfBirth(jUser));
        }
        if (!returnColumns.isNull("birthday")) {
            smallMerchant.put("birthday", UserValueUtil.getFormatBirthdayTime(jUser));
        }

        if (!returnColumns.isNull("organizationId")) {
            smallMerchant.put("organizationId", UserValueUtil.getOrganizationId(jUser));
        }
        if (!returnColumns.isNull("organizationPath")) {
            smallMerchant.put("organizationPath", UserValueUtil.getOrganizationPath(jUser));
        }
        if (!returnColumns.isNull("address")) {
            smallMerchant.put("address", UserValueUtil.getAddress(jUser));
        }
        if (!returnColumns.isNull("postalCode")) {
            smallMerchant.put("postalCode", jUser.optString("postalCode"));
        }
        if (!returnColumns.isNull("income")) {
            smallMerchant.put("income", UserUtil.getIncome(jUser.optString("income")));
        }
        if (!returnColumns.isNull("industry")) {
            smallMerchant.put("industry", UserUtil.getIndustry(jUser.optString("industry")));
        }
        if (!returnColumns.isNull("education")) {
            smallMerchant.put("education", UserUtil.getEducation(jUser.optString("education")));
        }
        if (!returnColumns.isNull("marriage")) {
            smallMerchant.put("marriage", UserUtil.getMarriageName(jUser.optString("marriage")));
        }
        if (!returnColumns.isNull("description")) {
            smallMerchant.put("description", jUser.optString("description"));
        }
        // Set only while resolving parentUserId, and read again by the parentUserName block so the
        // parent user is not fetched twice.
        JSONObject jParentUser = null;
        if (!returnColumns.isNull("parentUserId")) {
            String parentUserId = jUser.optString("parentId");//父user id


            //如果不是以u_开始的，就就按登录名去找用户的id
            if (!parentUserId.startsWith("u_")) {
                try {
                    jParentUser = IsoneModulesEngine.memberService.getUserByKey(parentUserId);
                    if (jParentUser != null) {
                        parentUserId = jParentUser.optString("id");
                    }
                } catch (Exception e) {
                    // Lookup errors are printed and swallowed, so one bad parent reference does
                    // not fail the whole response; parentUserId then keeps its unresolved value.
                    System.out.println("..............user parentId error,userId=" + jUser.optString("id") +
                            "...parentUserId=" + parentUserId);
                    e.printStackTrace();
                }
            }

            smallMerchant.put("parentUserId", parentUserId);
        }
        if (!returnColumns.isNull("parentUserName")) {
            String parentUserName = "";
            // The parent record is used only when parentUserId was also requested and the lookup
            // found a user; otherwise the name comes from the user record itself.
            if (jParentUser != null) {
                parentUserName = UserUtil.getRealName(jParentUser);

            } else {
                parentUserName = UserValueUtil.getParentUserName(jUser);
            }

            smallMerchant.put("parentUserName", parentUserName);
        }

        if (!returnColumns.isNull("memberGroups")) {
            smallMerchant.put("memberGroups", UserValueUtil.getAllMemberGroups(jUser));
        }
        if (!returnColumns.isNull("showMemberGroups")) {
            smallMerchant.put("showMemberGroups", MemberGradeUtil.getShowMemberGroups(jUser));
        }
        if (!returnColumns.isNull("currentMemberGroupId")) {
            // The top group is evaluated up to three times; an absent or empty group gives "" so
            // the key is always present when requested.
            if (UserValueUtil.getUserTopGroupByUser(jUser) != null && UserValueUtil.getUserTopGroupByUser(jUser).length() > 0) {
                smallMerchant.put("currentMemberGroupId", UserValueUtil.getUserTopGroupByUser(jUser).optString("groupId"));
            } else {
                smallMerchant.put("currentMemberGroupId", "");
            }
        }


        if (!returnColumns.isNull("identityType")) {
            smallMerchant.put("identityType", UserValueUtil.getIdentityType(jUser));
        }
        if (!returnColumns.isNull("identityTypeName")) {
            // Maps the user's identity type code to a name using the caller-supplied
            // jIdentityTypes list.
            smallMerchant.put("identityTypeName", UserUtil.getIdentityTypeName(jIdentityTypes, UserValueUtil.getIdentityType(jUser)));
        }
        if (!returnColumns.isNull("identityNumber")) {
            smallMerchant.put("identityNumber", UserValueUtil.getIdentityNumber(jUser));
        }
        if (!returnColumns.isNull("source")) {
            smallMerchant.put("source", UserValueUtil.getFormatSource(userSourceConfig, jUser));
        }
        if (!returnColumns.isNull("integralBalance")) {
            // One account lookup per user, for the shoppingIntegral account under head_merchant;
            // in a batch this runs once for every user returned.
            String integralBalance = AccountUtils.getUserBalance(userId,
                    "head_merchant",
                    "shoppingIntegral");
            smallMerchant.put("integralBalance", integralBalance);
        }
        return smallMerchant;

    }
}
