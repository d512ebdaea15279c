/*
 * Applies a partial profile update to an existing user after checking each supplied field. It
 * loads the stored user, then checks each non-blank field of jUserInfo in a fixed order and
 * overlays it on that record. It returns an error message from MessageHelper at the first failure,
 * before updateUser is called. Only when every field passes is memberService.updateUser called
 * once, followed by a code "0" result. Format checks, gender and marriage checks and URL logo
 * upload are inherited. jConfig decides whether education, income, industry and logo values are
 * names or ids, file ids or URLs.
 */
package net.taltevan.isone.modules.user.tools;

import java.util.regex.Matcher;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.isone.open.tools.MessageHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class UserUpdateUtil extends AbstractUserUtil {

    /**
     * Blank or missing fields leave stored values as they are, so this method cannot clear a
     * field. jConfig is dereferenced only when education, income, industry or logo is supplied, so
     * a null jConfig fails only in those cases.
     */
    public static JSONObject updateUser(String userId, JSONObject jUserInfo, String operatorUserId, JSONObject jConfig) throws Exception {
        JSONObject jResult = new JSONObject();

        if (jUserInfo == null) {
            return MessageHelper.getMessage("101", "用户信息对象为空");
        }

        if (StringUtils.isBlank(userId)) {
            return MessageHelper.getMessage("102", "用户ID为空");
        }
        JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);
        if (jUser == null) {
            return MessageHelper.getMessage("103", "ID为【" + userId + "】的用户不存在");
        }

        String realName = jUserInfo.optString("realName");
        if (StringUtils.isNotBlank(realName)) {
            jUser.put("realName", realName);
        }

        String nickName = jUserInfo.optString("nickName");
        if (StringUtils.isNotBlank(nickName)) {
            jUser.put("nickName", nickName);
        }

        String officePhone = jUserInfo.optString("officePhone");
        if (StringUtils.isNotBlank(officePhone)) {
            // matches() requires the whole string to fit pPhone, not just a substring.
            Matcher m = pPhone.matcher(officePhone);
            if (!m.matches()) {
                return MessageHelper.getMessage("104", "办公电话为【" + officePhone + "】格式错误，格式应为：020-12345678或0752-1234567");
            }
            jUser.put("officePhone", officePhone);
        }

        String gender = jUserInfo.optString("gender");
        if (StringUtils.isNotBlank(gender)) {
            if (!checkGender(gender)) {
                return MessageHelper.getMessage("105", "性别为【" + gender + "】验证失败");
            }
            jUser.put("gender", gender);
        }

        String region = jUserInfo.optString("region");
        if (StringUtils.isNotBlank(region)) {
            JSONObject jRegion = IsoneBaseEngine.columnService.getColumn(region);
            if (jRegion == null) {
                return MessageHelper.getMessage("118", "地区ID为【" + region + "】不存在");
            }
            jUser.put("region", region);
        }

        String formatBirthday = jUserInfo.optString("birthday");
        if (StringUtils.isNotBlank(formatBirthday)) {
            long birthday = 0;
            try {
                // Only a date is expected, and midnight is appended, so "1988-08-08" is parsed as
                // "1988-08-08 00:00:00". Any parse exception becomes error 109.
                birthday = DateUtil.getStringTime(formatBirthday + " 00:00:00");
            } catch (Exception e) {
                return MessageHelper.getMessage("109", "生日【" + formatBirthday + "】格式不正确，格式应为：1988-08-08");
            }
            // A result of zero is not stored, and no error is returned.
            if (birthday != 0) {
                jUser.put("birthday", birthday);
            }
        }

        String education = jUserInfo.optString("education");
        if (StringUtils.isNotBlank(education)) {
            // optString gives "" for a missing mode, so the equals check cannot fail on null and
            // falls through to the id branch.
            String educationMode = jConfig.optString("educationMode");
            JSONObject jEducations = IsoneModulesEngine.memberService.getEducations();
            // In "name" mode the input is a name and is replaced by its id before storing. In any
            // other mode the input is treated as an id, checked to resolve to a name, and stored
            // as given.
            if (educationMode.equals("name")) {
                String educationId = UserUtil.getEducationId(jEducations, education);
                if (StringUtils.isBlank(educationId)) {
                    return MessageHelper.getMessage("110", "教育程度名称【" + education + "】未知");
                }
                education = educationId;
            } else {
                String educationName = UserUtil.getEducation(jEducations, education);
                if (StringUtils.isBlank(educationName)) {
                    return MessageHelper.getMessage("111", "教育程度ID为【" + education + "】未知");
                }
            }
            jUser.put("education", education);
        }

        String income = jUserInfo.optString("income");
        if (StringUtils.isNotBlank(income)) {
            // Income and industry below follow the same name-or-id rule as education, each with
            // its own pair of error codes.
            String incomeMode = jConfig.optString("incomeMode");
            JSONObject jIncomes = IsoneModulesEngine.memberService.getIncomes();
            if (incomeMode.equals("name")) {
                String incomeId = UserUtil.getIncomeId(jIncomes, income);
                if (StringUtils.isBlank(incomeId)) {
                    return MessageHelper.getMessage("112", "收入名称【" + income + "】未知");
                }
                income = incomeId;
            } else {
                String incomeName = UserUtil.getIncome(jIncomes, income);
                if (StringUtils.isBlank(incomeName)) {
                    return MessageHelper.getMessage("113", "收入ID为【" + income + "】未知");
                }
            }
            jUser.put("income", income);
        }

        String industry = jUserInfo.optString("industry");
        if (StringUtils.isNotBlank(industry)) {
            String industryMode = jConfig.optString("industryMode");
            JSONObject jIndustrys = IsoneModulesEngine.memberService.getIndustrys();
            if (industryMode.equals("name")) {
                String industryId = UserUtil.getIndustryId(jIndustrys, industry);
                if (StringUtils.isBlank(industryId)) {
                    return MessageHelper.getMessage("114", "行业名称【" + industry + "】未知");
                }
                industry = industryId;
            } else {
                String industryName = UserUtil.getIndustry(jIndustrys, industry);
                if (StringUtils.isBlank(industryName)) {
                    return MessageHelper.getMessage("115", "行业ID为【" + industry + "】未知");
                }
            }
            jUser.put("industry", industry);
        }

        String marriage = jUserInfo.optString("marriage");
        if (StringUtils.isNotBlank(marriage)) {
            if (!checkMarry(marriage)) {
                return MessageHelper.getMessage("116", "婚姻状况为【" + marriage + "】验证失败");
            }
            jUser.put("marriage", marriage);
        }

        String postalCode = jUserInfo.optString("postalCode");
        if (StringUtils.isNotBlank(postalCode)) {
            jUser.put("postalCode", postalCode);
        }

        String address = jUserInfo.optString("address");
        if (StringUtils.isNotBlank(address)) {
            jUser.put("address", address);
        }

        String description = jUserInfo.optString("description");
        if (StringUtils.isNotBlank(description)) {
            jUser.put("description", description);
        }

        String openId = jUserInfo.optString("openId");
        if (StringUtils.isNotBlank(openId)) {
            jUser.put("openId", openId);
        }

        String logoImage = jUserInfo.optString("logo");
        if (StringUtils.isNotBlank(logoImage)) {
            String imageMode = jConfig.optString("imageMode");
            // In "fileId" mode the value is stored as pigeonFileId. In "url" mode uploadLogoByUrl
            // receives jUser, and a false return gives error 122. Any other mode ignores the logo
            // without an error.
            if (imageMode.equals("fileId")) {
                jUser.put("pigeonFileId", logoImage);
            } else if (imageMode.equals("url")) {
                boolean isUploaded = uploadLogoByUrl(jUser, logoImage, jConfig);
                if (!isUploaded) {
                    return MessageHelper.getMessage("122", "用户Logo上传失败，请检查格式规范是否正确");
                }
            }
        }

        // The only write happens here, after every check has passed, so a failure earlier never
        // reaches updateUser.
        IsoneModulesEngine.memberService.updateUser(jUser, operatorUserId);

        // Success is reported with code "0" as a string, while error codes come from
        // MessageHelper.
        jResult.put("code", "0");
        jResult.put("msg", "修改成功");
        jResult.put("userId", userId);
        return jResult;
    }
}
