/*
 * Validates a JSON description of a new member against flags read from jConfig, converts its
 * fields into a stored user record, saves it through memberService and then binds its login id,
 * email and mobile to the new user id as lookup keys. addUser is the entry point: it takes
 * distributed locks built by getLockIds before any uniqueness check and releases them in reverse
 * order in its finally block. The other private helpers convert source text, identity type names
 * and the starting integral for addUser. Each validation failure returns early with a
 * MessageHelper code and message, before memberService.addUser is reached.
 */
package net.taltevan.isone.modules.user.tools;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.DigestUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.region.RegionUtil;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 添加用户的方法集合
 */
public class UserAddUtil extends AbstractUserUtil {

    /**
     * 校验用户信息并添加用户，成功时返回code为"0"的结果（含userId和user），失败时返回错误代码和错误信息
     */
    public static JSONObject addUser(JSONObject jUserInfo, String operatorUserId, JSONObject jConfig) throws Exception {
        // jResult is only filled on success; every failure path returns a MessageHelper object
        // instead.
        JSONObject jResult = new JSONObject();
        if (jUserInfo == null) {
            // Only jUserInfo is null-checked; jConfig is dereferenced right after without a check,
            // so callers must pass a non-null config.
            return MessageHelper.getMessage("101", "用户信息对象为空");
        }

        String defaultEnableState = "";//1，可以直接登录，0，不能直接登录
        // optBoolean yields false for an absent key, so each of these checks is off by default,
        // except hasValidateMobile and isRelevanceMobile, which pass an explicit default of true.
        boolean isEnableNullLoginId = jConfig.optBoolean("isEnableNullLoginId"); //是否允许loginId、email、mobile同时为空
        boolean isCheckLoginId = jConfig.optBoolean("isCheckLoginId"); //是否loginId不能为空
        boolean isCheckEmail = jConfig.optBoolean("isCheckEmail"); //是否email不能为空
        boolean isCheckMobile = jConfig.optBoolean("isCheckMobile"); //是否mobile不能为空并校验格式
        boolean hasValidateMobile = jConfig.optBoolean("hasValidateMobile", true); //默认给已验证
        boolean isImportCreateTime = jConfig.optBoolean("isImportCreateTime"); //是否要支持导入创建时间
        boolean isRelevanceMobile = jConfig.optBoolean("isRelevanceMobile", true); //是否按手机号对应绑定关系
        // Kept true unless the config holds a non-blank isRelevanceEmail value, because optBoolean
        // on a missing key would return false instead of the wanted true default.
        boolean isRelevanceEmail = true;  //是否按邮箱对应绑定关系

        //默认可直接登录
        defaultEnableState = jConfig.optString("defaultEnableState");
        if (StringUtils.isBlank(defaultEnableState)) {
            defaultEnableState = "1";
        }
        if (StringUtils.isBlank(operatorUserId)) {
            operatorUserId = "u_sys";
        }
        if (StringUtils.isNotBlank(jConfig.optString("isRelevanceEmail"))) {
            isRelevanceEmail = jConfig.optBoolean("isRelevanceEmail");//可空，默认true
        }

        // optString returns an empty string for missing keys, so trim() cannot hit null here; the
        // trimmed values are also what the lock keys and stored fields use.
        String loginId = jUserInfo.optString("loginId").trim();
        String email = jUserInfo.optString("email").trim();
        String mobile = jUserInfo.optString("mobile").trim();
        // Example: loginId, email and mobile all empty with isEnableNullLoginId false gives code
        // 130; any one non-blank value lets the add continue.
        if (!isEnableNullLoginId && StringUtils.isBlank(loginId) && StringUtils.isBlank(email) && StringUtils.isBlank(mobile)) {
            return MessageHelper.getMessage("130", "LoginId、Email、手机号码不能同时为空");
        }

        // Holds only the locks actually acquired, so the finally block releases exactly those even
        // if a Lock call throws partway through the loop.
        List<String> lockedIds = new ArrayList<String>();
        try {
            // getLockIds returns a sorted TreeSet, so two concurrent adds that share keys acquire
            // them in the same order rather than each holding one the other waits for.
            for (String lockId : getLockIds(loginId, mobile, email)) {
                StaticPigeonEngine.pigeon.getLock().Lock(lockId);
                lockedIds.add(lockId);
            }
            //--------------------------loginID校验-----------------------------------------------
            Matcher m;
            String checkUserId;
            if (StringUtils.isNotBlank(loginId)) {
                // The login id must fully match the pLogId pattern before any lookup is made.
                m = pLogId.matcher(loginId);
                if (!m.matches()) {
                    return MessageHelper.getMessage("102", "LoginId为【" + loginId + "】格式错误(必须是以英文字母开头的4-20个字母、数字、下划线的组合，不支持中文)");
                }
                // judgeMemberField returns the user id already bound to this key; a blank result
                // or the literal text "null" means the key is free. The check runs while the lock
                // is held, so no other add using the same key can bind it between this check and
                // addMemberField at the end.
                checkUserId = IsoneModulesEngine.memberService.judgeMemberField(loginId);
                if (StringUtils.isNotBlank(checkUserId) && !"null".equals(checkUserId)) {
                    return MessageHelper.getMessage("103", "LoginId为【" + loginId + "】的用户已经存在");
                }
            } else {
                if (isCheckLoginId) {
                    // Code 103 is shared by the duplicate-loginId error and all three
                    // required-field errors.
                    return MessageHelper.getMessage("103", "在LoginId不允许为空的情况下，LoginId为空");
                }
            }
            //--------------------------email校验-----------------------------------------------
            if (StringUtils.isNotBlank(email)) {
                m = pEmail.matcher(email);
                if (!m.matches()) {
                    return MessageHelper.getMessage("104", "Email为【" + email + "】格式错误");
                }
                checkUserId = IsoneModulesEngine.memberService.judgeMemberField(email);
                if (StringUtils.isNotBlank(checkUserId) && !"null".equals(checkUserId)) {
                    return MessageHelper.getMessage("105", "Email为【" + email + "】的用户已经存在");
                }
            } else {
                if (isCheckEmail) {
                    return MessageHelper.getMessage("103", "在Email不允许为空的情况下，Email为空");
                }
            }
            //------------------------手机号码校验-----------------------------------------------
            if (StringUtils.isNotBlank(mobile)) {
                // A bad format only rejects when isCheckMobile is true; otherwise an unrecognised
                // number still goes on to the duplicate check and is stored as given.
                if (!Util.checkMobile(mobile) && isCheckMobile) {
                    return MessageHelper.getMessage("106", "手机号码为【" + mobile + "】格式错误");
                }
                checkUserId = IsoneModulesEngine.memberService.judgeMemberField(mobile);
                if (StringUtils.isNotBlank(checkUserId) && !"null".equals(checkUserId)) {
                    return MessageHelper.getMessage("107", "手机号码为【" + mobile + "】的用户已经存在");
                }
            } else {
                if (isCheckMobile) {
                    return MessageHelper.getMessage("103", "在手机号码不允许为空的情况下，手机号码为空");
                } else {
                    // Without a mobile number there is nothing to mark validated, so the phone
                    // status flags end up "0" even when hasValidateMobile was configured true.
                    hasValidateMobile = false;
                }
            }

            //-----------------------性别校验-------------------------------------------
            String gender = jUserInfo.optString("gender");
            if (StringUtils.isBlank(gender)) {
                gender = "2";//默认保密
            } else {
                if (!checkGender(gender)) {
                    return MessageHelper.getMessage("108", "性别为【" + gender + "】验证失败");
                }
            }
            //-----------------------出生日期校验-------------------------------------------
            String formatBirthday = jUserInfo.optString("birthday");
            long birthday = 0;
            if (StringUtils.isNotBlank(formatBirthday)) {
                try {
                    // The date-only input gets midnight appended before parsing; when no birthday
                    // is given the value stays 0 and the birthday field is left out of the record.
                    birthday = DateUtil.getLongTime(formatBirthday + " 00:00:00");
                } catch (Exception e) {
                    return MessageHelper.getMessage("109", "生日【" + formatBirthday + "】格式不正确，格式应为：1988-08-08");
                }
            }
            //-----------------------学历校验-------------------------------------------
            String education = jUserInfo.optString("education");
            if (StringUtils.isNotBlank(education)) {
                // In "name" mode the display name is turned into its id and the id is stored; in
                // any other mode, including a missing key, the input is treated as an id and only
                // checked for existence before being stored unchanged.
                String educationMode = jConfig.optString("educationMode");
                JSONObject jEducations = IsoneModulesEngine.memberService.getEducations();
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
            }
            //-----------------------收入校验-------------------------------------------
            String income = jUserInfo.optString("income");
            if (StringUtils.isNotBlank(income)) {
                // Same two-mode handling as education, against the income table.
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
            }
            //-----------------------行业校验-------------------------------------------
            String industry = jUserInfo.optString("industry");
            if (StringUtils.isNotBlank(industry)) {
                // Same two-mode handling as education, against the industry table.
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
            }
            //-----------------------婚姻校验-------------------------------------------
            String marriage = jUserInfo.optString("marriage");
            if (StringUtils.isBlank(marriage)) {
                // Marriage defaults to "0" when blank; given values must pass checkMarry.
                marriage = "0";//默认未婚
            } else {
                if (!checkMarry(marriage)) {
                    return MessageHelper.getMessage("116", "婚姻状况为【" + marriage + "】验证失败");
                }
            }

            //-----------------------所属小区、渠道校验-------------------------------------------
            String organizationId = jUserInfo.optString("organizationId");
            // A blank organization falls back to col_merchant_all without a lookup; only an
            // explicitly given id must exist.
            if (StringUtils.isBlank(organizationId)) {
                //注册的会员默认为总商家的会员
                organizationId = "col_merchant_all";
            } else {
                JSONObject jOrganization = IsoneModulesEngine.organizationService.getOrganization(organizationId);
                if (jOrganization == null) {
                    return MessageHelper.getMessage("117", "小区ID为【" + organizationId + "】不存在");
                }
            }
            //-----------------------地区校验-------------------------------------------
            String regionId = "";//地区ID，默认为空
            String region = jUserInfo.optString("region");
            if (StringUtils.isNotBlank(region)) {
                String regionMode = jConfig.optString("regionMode");
                // "fullPath" mode resolves the text through RegionUtil; any other mode treats the
                // input as a column id and stores the column's own id field rather than the raw
                // input.
                if (regionMode.equals("fullPath")) {
                    regionId = RegionUtil.getRegionIdByFullPath(region);
                    if (StringUtils.isBlank(regionId)) {
                        return MessageHelper.getMessage("112", "地区【" + region + "】不存在，获取重建地区索引再试");
                    }
                } else {
                    JSONObject jRegion = IsoneBaseEngine.columnService.getColumn(region );
                    if (jRegion == null) {
                        return MessageHelper.getMessage("118", "地区ID为【" + region + "】不存在");
                    }
                    regionId = jRegion.optString("id");
                }
            }
            //-----------------------办公电话校验-------------------------------------------
            String officePhone = jUserInfo.optString("officePhone");
            if (StringUtils.isNotBlank(officePhone)) {
                if (!Util.checkTelPhone(officePhone)) {
                    return MessageHelper.getMessage("119", "办公电话为【" + officePhone + "】格式错误，格式应为：020-12345678或0752-1234567");
                }
            }
            //------------------------推荐人校验(可能是字符串ID也是可能openId)---------------------------------------------
            JSONObject jParentUser;
            String parentId = jUserInfo.optString("parentId");
            if (StringUtils.isNotBlank(parentId)) {
                // The referrer is held to the same pLogId pattern as loginId before it is looked
                // up.
                m = pLogId.matcher(parentId);
                if (!m.matches()) {
                    return MessageHelper.getMessage("123", "推荐人为【" + parentId + "】格式错误(必须是以英文字母头的4-20个字母、数字、下划线的组合，不支持中文)");
                }
                // Values starting with "u_" are read as internal user ids; anything else is
                // resolved through getUserByKey, so both forms end up as the referrer's real id.
                if (parentId.startsWith("u_")) {
                    jParentUser = IsoneModulesEngine.memberService.getUser(parentId);
                } else {
                    jParentUser = IsoneModulesEngine.memberService.getUserByKey(parentId);
                }
                if (jParentUser == null) {
                    return MessageHelper.getMessage("123", "推荐人为【" + parentId + "】对应的用户不存在");
                }
                parentId = jParentUser.optString("id");//要使用真的ID，而不只是openId之类的东西
            }
            //-------------------------------------------------------------------------------
            String createIp = jUserInfo.optString("ip");
            String address = jUserInfo.optString("address");
            String description = jUserInfo.optString("description");
            String formatCreateTime = jUserInfo.optString("createTime");
            String integral = jUserInfo.optString("integral");
            String password = jUserInfo.optString("password");
            String securityLevel = jUserInfo.optString("securityLevel");
            String realName = jUserInfo.optString("realName");  // 真实姓名
            String nickName = jUserInfo.optString("nickName"); // 昵称
            String postalCode = jUserInfo.optString("postalCode");
            String identityTypeName = jUserInfo.optString("identityType");//证件类型名称：身份证、军官证、驾驶证
            String identityNumber = jUserInfo.optString("identityNumber");//证件号码，
            String identityRemark = jUserInfo.optString("identityRemark");//证件备注
            String userType = jUserInfo.optString("userType"); //会员类型
            String memberCardNum = jUserInfo.optString("memberCardNum"); //会员卡号

            // identityType stays empty when no type name is given, and then the identity fields
            // are not written at all, so an identityNumber sent without a type is dropped.
            String identityType = "";
            if (StringUtils.isNotBlank(identityTypeName)) {
                identityType = getIdentityType(identityTypeName);
                if (StringUtils.isBlank(identityType)) {
                    return MessageHelper.getMessage("120", "证件类型【" + identityTypeName + "】不存在，只能是：身份证、军官证、驾驶证");
                }
            }
            //如果没有输入密码，直接不设置密码
            String passwordsha = "";
            String ran = "";
            if (StringUtils.isNotBlank(password)) {
                // Accepted lengths are 6 to 16 inclusive, so a 5-character password returns 120.
                // The salt is the decimal string of a SecureRandom double, stored as "random", and
                // the hash is SHA of password plus salt; a blank password stores an empty hash and
                // salt.
                if (password.length() >= 6 && password.length() <= 16) {
                    ran = String.valueOf(new SecureRandom().nextDouble());
                    passwordsha = DigestUtil.digestString(password + ran, "SHA");//密码连接随机数然后加密
                } else {
                    return MessageHelper.getMessage("120", "密码的长度必须在6-16位之间");
                }
            }
            long createTime;
            // With isImportCreateTime on, the supplied "yyyy-MM-dd HH:mm:ss" text is parsed and a
            // parse exception gives 121; otherwise the current time is used.
            if (isImportCreateTime) {
                try {
                    createTime = DateUtil.getStringTime(formatCreateTime); //"2008-08-08 08:08:08"
                } catch (Exception e) {
                    return MessageHelper.getMessage("121", "创建时间【" + formatCreateTime + "】格式不正确，格式应为：2008-08-08 08:08:08");
                }
            } else {
                createTime = System.currentTimeMillis();
            }
            //-----------------------会员来源校验-------------------------------------------
            String source_isOnline = "";
            String source = "";
            String source_entrance = "";

            //会员来源，名称模式下格式为：线上或线下|来源名称
            String sourceMode = jConfig.optString("sourceMode");
            // Example in "name" mode: "线下|门店" gives source_isOnline "0", source becomes the key of
            // the offline config entry named "门店", and source_entrance is forced to "default".
            if (sourceMode.equals("name")) {
                String tempSource = jUserInfo.optString("source");
                source_isOnline = getSourceType(tempSource);  //0为离线，1为在线
                source = getSourceValue(source_isOnline, tempSource); //获取配置好的
                if (StringUtils.isBlank(source)) {
                    return MessageHelper.getMessage("121", "会员来源【" + tempSource + "】不存在，请先配置会员来源");
                }
                source_entrance = "default";
            } else {
                // In raw mode the three source fields are stored as given, with only
                // source_isOnline defaulted to "1".
                source_isOnline = jUserInfo.optString("source_isOnline"); //0为离线，1为在线
                source = jUserInfo.optString("source");
                source_entrance = jUserInfo.optString("source_entrance");
                if (StringUtils.isBlank(source_isOnline)) {
                    source_isOnline = "1"; //默认在线
                }
            }
            //-------------------------------------------------------------------------------

            //默认手机验证状态
            String checkedPhoneStatus = "0";
            // hasValidateMobile is read after the mobile block, where an empty mobile has already
            // forced it to false.
            if (hasValidateMobile) {
                checkedPhoneStatus = "1";
            }
            String openId = jUserInfo.optString("openId");

            JSONObject jUser = new JSONObject();
            //--------------------------基本控制信息---------------------------------------
            jUser.put("loginId", loginId);
            jUser.put("passwordhash", passwordsha);
            jUser.put("random", ran);
            jUser.put("email", email);
            jUser.put("gender", gender);
            // The mobile number is stored under the key "mobilPhone", not "mobile".
            jUser.put("mobilPhone", mobile);
            jUser.put("realName", realName);
            jUser.put("nickName", nickName);
            if (birthday != 0) {
                jUser.put("birthday", birthday);
            }
            jUser.put("officePhone", officePhone); //办公电话
            jUser.put("region", regionId); //地区ID
            jUser.put("organizationId", organizationId);//所属小区
            jUser.put("education", education);
            jUser.put("postalCode", postalCode); //邮政编码
            jUser.put("income", income); //收入
            jUser.put("industry", industry); //行业
            jUser.put("marriage", marriage); //婚姻
            jUser.put("address", address); //联系地址
            jUser.put("description", description); //说明
            jUser.put("createTime", createTime);

            //--------------------------其他控制信息---------------------------------------
            jUser.put("isAdmin", "0");
            jUser.put("isEnable", defaultEnableState);//是否可以登录
            jUser.put("checkedemailStatus", "0");
            jUser.put("userCardBindStatus", "0");
            jUser.put("checkedMobilePhoneStatus", checkedPhoneStatus);
            // The same status value is written under two keys.
            jUser.put("checkedphoneStatus", checkedPhoneStatus);
            jUser.put("validateEmailTime", "");
            jUser.put("parentId", parentId); //增加推荐人

            //--------------------------OpenId、会员来源、会员等级、证件类型、用户类型---------------------------------------
            jUser.put("openId", openId);//openId
            jUser.put("source_isOnline", source_isOnline);
            jUser.put("source", source);
            jUser.put("source_entrance", source_entrance);
            jUser.put("userType", userType); //会员类型
            jUser.put("memberCardNum", memberCardNum); //会员卡号
            jUser.put("ip", createIp); //会员注册ip
            jUser.put("grade", securityLevel);
            if (StringUtils.isNotBlank(identityType)) {
                jUser.put("identityType", identityType);
                jUser.put("identityNumber", identityNumber);
                jUser.put("identityRemark", identityRemark);
            }

            //--------------------------logo---------------------------------------
            //logo可以直接上传pigeonFileId也可以上传logo的Url地址
            String logoImage = jUserInfo.optString("logo");
            if (StringUtils.isNotBlank(logoImage)) {
                String imageMode = jConfig.optString("imageMode");
                // "fileId" stores the value directly and "url" hands it to uploadLogoByUrl, which
                // fills jUser and reports success; any other imageMode ignores the given logo and
                // sets no logo field. A blank logo gets the default image path instead.
                if (imageMode.equals("fileId")) {
                    //如果logoImage存的是FILE ID则直接使用该ID
                    jUser.put("pigeonFileId", logoImage);
                } else if (imageMode.equals("url")) {
                    //如果logoImage存的是Url地址，则需要根据这个地址下载下来
                    boolean isUploaded = uploadLogoByUrl(jUser, logoImage, jConfig);
                    if (!isUploaded) {
                        return MessageHelper.getMessage("122", "用户Logo上传失败，请检查格式规范是否正确");
                    }
                }
            } else {
                jUser.put("logo", "/upload/user_none_100.gif");
            }
            //---------------------------------------------------------------------------------------------------------------------
            String newUserId = IsoneModulesEngine.memberService.addUser(jUser, operatorUserId);
            if (StringUtils.isNotBlank(loginId)) {
                IsoneModulesEngine.memberService.addMemberField(loginId, newUserId);
            }
            if (isRelevanceEmail && StringUtils.isNotBlank(email)) {
                IsoneModulesEngine.memberService.addMemberField(email, newUserId);
            }
            if (isRelevanceMobile && StringUtils.isNotBlank(mobile)) {
                IsoneModulesEngine.memberService.addMemberField(mobile, newUserId);
            }
            // Runs after the save, with the same jUser map that was passed to addUser.
            IsoneModulesEngine.memberService.updateMemberGroup(jUser, "c_101", "c_101");
            // Integral is credited after the user exists; its own errors are caught inside
            // doInitIntegral, so they do not undo the add.
            doInitIntegral(newUserId, integral);
            jResult.put("code", "0");
            jResult.put("msg", "添加成功");
            jResult.put("userId", newUserId);
            jResult.put("user", jUser); //同时返回用户对象
            return jResult;
        } finally {
            // Locks are released in the reverse of acquisition order.
            for (int i = lockedIds.size() - 1; i >= 0; i--) {
                StaticPigeonEngine.pigeon.getLock().Unlock(lockedIds.get(i));
            }
        }
    }

    /**
     * Direct pass-through to memberService.
     */
    public static List<String> getAllUserIds() throws Exception {
        return IsoneModulesEngine.memberService.getAllUserIds();
    }

    /**
     * Example: integral "5" credits 500 units of shoppingIntegral to the new user; blank, "0" and
     * negative values credit nothing. A non-numeric value makes Long.parseLong throw, which is
     * caught and printed, so the user record stays saved without an opening balance.
     */
    private static void doInitIntegral(String userId, String integral) {
        if (StringUtils.isNotBlank(integral) && !integral.equals("0")) {
            try {
                long inAccount = Long.parseLong(integral) * 100;
                if (inAccount > 0) {
                    IsoneModulesEngine.accountService.addMemberAccount(userId, "head_merchant", "shoppingIntegral", inAccount,
                            "后台导入线下会员充值", userId, "objType_user", "transationType_recharge");
                }
            } catch (Exception e) {//为了保存积分转换错误时不影响会员存入
                e.printStackTrace();
            }
        }
    }

    /**
     * Splits on a literal "|" (the character class avoids regex alternation); only a first segment
     * exactly equal to "线下" gives "0", and anything else, including blank input or text with no
     * "|", gives "1".
     */
    private static String getSourceType(String tempSource) throws Exception {
        if (StringUtils.isNotBlank(tempSource)) {
            String[] sourceSplit = tempSource.split("[|]");
            String sourceType = sourceSplit[0];
            if ("线下".equals(sourceType)) {
                return "0"; //0为离线
            }
        }
        return "1";//1为在线
    }

    /**
     * Needs at least two segments and a non-blank second one, so "线上" alone yields "". It then
     * searches the "offline" section when sourceType is "0" and "online" otherwise, and returns
     * the key of the first entry, in map iteration order, whose name equals the second segment. It
     * returns "" when the config, the section or a match is absent.
     */
    private static String getSourceValue(String sourceType, String tempSource) throws Exception {
        if (StringUtils.isNotBlank(tempSource)) {
            String[] sourceSplit = tempSource.split("[|]");
            if (sourceSplit.length < 2) {
                return "";
            }
            String sourceValue = sourceSplit[1];
            if (StringUtils.isBlank(sourceValue)) {
                return "";
            }
            JSONObject jSourceConfig = IsoneModulesEngine.memberService.getUserSourceConfig();
            if (jSourceConfig != null) {
                JSONObject jSource;
                if (sourceType.equals("0")) {
                    jSource = jSourceConfig.optJSONObject("offline");
                } else {
                    jSource = jSourceConfig.optJSONObject("online");
                }
                if (jSource != null) {
                    JSONObject jValues = jSource.optJSONObject("values");
                    Map valueMap = jValues.getObjectMap();
                    Iterator it = valueMap.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry entry = (Map.Entry) it.next();
                        String key = (String) entry.getKey();
                        JSONObject value = (JSONObject) entry.getValue();
                        if (value.optString("name").equals(sourceValue)) {
                            return key;
                        }
                    }
                }
            }
        }
        return "";
    }

    /**
     * 转换证件类型
     */
    private static String getIdentityType(String typeName) throws Exception {
        // Exact text match only; any other name returns "", which addUser rejects with code 120.
        if (typeName.equals("身份证")) {
            return "0";
        }
        if (typeName.equals("军官证")) {
            return "1";
        }
        if (typeName.equals("驾驶证")) {
            return "2";
        }
        return ""; //0为身份证，1为军官证，2为驾驶证
    }


    /**
     * Falls back from mobile to loginId to email, but getLockIds calls it only when all three are
     * blank, so there it always returns the constant.
     */
    private static String getLockId(String loginId, String mobile, String email) throws Exception {
        if (StringUtils.isNotBlank(mobile)) {
            return mobile;
        }
        if (StringUtils.isNotBlank(loginId)) {
            return loginId;
        }
        if (StringUtils.isNotBlank(email)) {
            return email;
        }
        return "userAddUtilId";
    }

    /**
     * Each non-blank value becomes a prefixed key, and the TreeSet removes duplicates and sorts
     * them. Example: loginId "amy01" and mobile "13800000000" give the mobile key first, since
     * digits sort before letters. With all three blank, every such add shares the single fallback
     * lock, so those adds run one at a time.
     */
    private static TreeSet<String> getLockIds(String loginId, String mobile, String email) throws Exception {
        TreeSet<String> lockIds = new TreeSet<String>();
        for (String key : new String[]{loginId, mobile, email}) {
            if (StringUtils.isNotBlank(key)) {
                lockIds.add("UserAddUtilLoginId_" + key);
            }
        }
        if (lockIds.isEmpty()) {
            lockIds.add("UserAddUtilLoginId_" + getLockId(loginId, mobile, email));
        }
        return lockIds;
    }

}
