/*
 * Wraps a remote member service, reached through IsoneModulesEngine.angJieMemberInfoService, that
 * handles offline card members, and turns its JSON string replies into JSONObject,
 * ConcurrentHashMapExt or int results. Most methods catch every exception, print it and report
 * failure through a success or state flag or a 0 or -1 code instead of throwing. bindOffMemberOk
 * runs bindMemberInfo and then updates the local user through UserCardBindUtils. tranMemberSource
 * checks a balance, calls the remote transfer and then adjusts the local shoppingIntegral account.
 * When a remote reply is blank, the JSON-returning methods return an empty object or map with no
 * success key.
 */
package net.taltevan.thirdinterface.angjie.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.functions.account.AccountFunction;
import net.taltevan.isone.functions.user.MemberFunction;
import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.interaction.Utils.UserCardBindUtils;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.thirdinterface.angjie.service.IOperateAngJieMemberService;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class OperateAngJieMemberServiceImpl implements IOperateAngJieMemberService {
    IPigeonEngine pigeon;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /**
     * 客户绑定
     *
     * @param cCardNo  卡号
     * @param cId      完整的身份证号码
     * @param cMobile  完整的手机号码
     * @param onMemberId 线上会员ID
     */
    @SuppressWarnings("unchecked")
    @Override
    public JSONObject bindMemberInfo(String cCardNo, String cId, String cMobile, String onMemberId) throws Exception {
        JSONObject result = new JSONObject();
        try {
            JSONArray members = new JSONArray();
            JSONObject member = new JSONObject();
            member.put("cCardNo", cCardNo);
            member.put("cId", cId);
            member.put("cMobile", cMobile);
            // The online member id is sent under the key cEcId, inside a one-element array,
            // because bindingMember takes a JSONArray of members.
            member.put("cEcId", onMemberId);
            members.put(member);
            String resultStr = IsoneModulesEngine.angJieMemberInfoService.bindingMember(members);
            // A blank reply leaves result empty, so a caller reading optString("success") gets ""
            // and treats the bind as failed.
            if (StringUtils.isNotBlank(resultStr)) {
                JSONObject resultBind = new JSONObject(resultStr);
                String success = resultBind.optString("strRet");
                // The remote flag is the string strRet; a missing key gives "" from optString, so
                // it falls into the failure branch, never a NullPointerException.
                if (success.equals("true")) {
                    result.put("success", true);
                    result.put("message", resultBind.optString("message"));
                    // The result field holds an array encoded as a string, and only its first
                    // element is kept; an empty array stores "", which optJSONObject later reads
                    // as null.
                    JSONArray resultArray = new JSONArray(resultBind.optString("result"));
                    if (resultArray != null && resultArray.length() > 0) {
                        result.put("memberInfos", resultArray.optJSONObject(0));
                    } else {
                        result.put("memberInfos", "");
                    }
                    result.put("code", resultBind.optString("code"));
                } else {
                    result.put("message", resultBind.optString("message"));
                    result.put("success", false);
                    result.put("code", resultBind.optString("code"));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // The catch block sets no code, unlike both reply branches.
            result.put("success", false);
            result.put("message", ex.getMessage());
        }
        return result;
    }

    /**
     * 绑定成功
     *
     * @return 0，绑定失败 1，绑定成功 2，线上会员已绑定其他卡
     */
    @Override
    public int bindOffMemberOk(String cCardNo, String cId, String cMobile, String onMemberId
    ) throws Exception {
        // Each failure path returns 0; only the bound-elsewhere case returns 2 and only a
        // completed save returns 1.
        int returnCode = 0;
        try {
            JSONObject jUser = IsoneModulesEngine.userService.getUser(onMemberId);
            if (jUser == null) {
                return returnCode;
            }

            // The remote binding is sent only after the user lookup has returned a user.
            JSONObject offMemberInforesult = this.bindMemberInfo(cCardNo, cId, cMobile, onMemberId);
            // bindMemberInfo stores success as a boolean, which optString renders as "true".
            String success = offMemberInforesult.optString("success");
            if (success.equals("true") && jUser != null) {
                // memberInfos is "" when the remote returned no members, so this is null and the
                // method returns 0 even though the remote bind succeeded.
                JSONObject jCardInfo = offMemberInforesult.optJSONObject("memberInfos");
                if (jCardInfo != null && jCardInfo.length() >= 0) {
                    if (jUser != null && jUser.length() >= 0) {
                        //等级：与线上id对接
                        int cardTypeLevelId = 2;
                        if (cardTypeLevelId == 0) {
                            return returnCode;
                        }
                        if (jUser != null) {
                            // A false status returns 2, which the method doc describes as the
                            // online member already being bound to another card.
                            boolean status = UserCardBindUtils.getUserCardBindStatus(jUser);
                            if (!status) {
                                returnCode = 2;
                                return returnCode;
                            }
                        }

                        // "2" takes the result of updateUserGrade, "1" counts as success without a
                        // grade change, and blank or any other value leaves 0, so nothing local is
                        // saved although the remote bind has already happened.
                        String third = MerchantSysArgumentUtil.getThirdERPDocking();
                        if (StringUtils.isNotBlank(third)) {
                            if (third.equals("2")) {
                                returnCode = UserCardBindUtils.updateUserGrade(jCardInfo, jUser, cardTypeLevelId);
                            } else if (third.equals("1")) {
                                returnCode = 1;
                            }
                        }

                        if (returnCode == 1) {
                            // 更新绑定状态
                            //重新获取账号信息,更新了用户必须重新获取信息
                            String userId = jUser.optString("id");
                            jUser = MemberFunction.getUser(userId);
                            // This has to read the re-fetched user, since updateUserGrade may have
                            // changed the record.
                            int updateCode = UserCardBindUtils.updateUserCardBindStatus(jUser);
                            if (updateCode != 1) {
                                returnCode = 0;
                                return returnCode;
                            }
                            //保存线上会员ID和线下卡号信息的关键字
                            int Code = UserCardBindUtils.saveUserId2CardId(userId, jCardInfo.optString("cErpId"));
                            if (Code != 1) {
                                returnCode = 0;
                                return returnCode;
                            }
                            //绑定按捷之后，需要把场景码中的会员信息进去
                            IsoneInteractionEngine.interactionService.saveCardInfo(jCardInfo);
                        } else {
                            returnCode = 0;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            returnCode = 0;
        }
        return returnCode;
    }

    /**
     * Reads one member's offline points; on success the result carries source from cErpSource, and
     * a blank reply returns an empty object.
     */
    @Override
    public JSONObject getOffMemberSource(String offMemberId, String onMemberId, String offMemberCardNo)
            throws Exception {
        JSONObject result = new JSONObject();
        try {
            String resultStr = IsoneModulesEngine.angJieMemberInfoService.getMemberSource(offMemberId, onMemberId,
                    offMemberCardNo);
            if (StringUtils.isNotBlank(resultStr)) {
                JSONObject resultMemberInfo = new JSONObject(resultStr);
                // This reply flags success with status rather than the strRet key used by
                // bindMemberInfo.
                String success = resultMemberInfo.optString("status");
                if (success.equals("true")) {
                    result.put("success", true);
                    result.put("source", resultMemberInfo.optString("cErpSource"));
                } else {
                    result.put("success", false);
                    result.put("message", resultMemberInfo.optString("message"));
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            result.put("success", false);
            result.put("message", ex.getMessage());
        }
        return result;
    }

    /**
     * Returns one page of point records as lists (a List of JSONObject), with rowCount, page and
     * pageCount copied as strings from the reply.
     */
    @SuppressWarnings("unchecked")
    @Override
    public ConcurrentHashMapExt getMemberSourceRecords(String cErpID, String cEcID, String cCardNo,
                                                       String cStTime, String cEtTime, String cConsumerType, int page, int pageSize)
            throws Exception {
        ConcurrentHashMapExt model = new ConcurrentHashMapExt<String, Object>();
        try {
            String resultStr = IsoneModulesEngine.angJieMemberInfoService.getMemberSourceRecords(cErpID, cEcID,
                    cCardNo, cStTime, cEtTime, cConsumerType, page, pageSize);
            if (StringUtils.isNotBlank(resultStr)) {

                JSONObject result = new JSONObject(resultStr);
                String success = result.optString("status");
                if (success.equals("true")) {

                    List<JSONObject> memberSourceRecords = new ArrayList<JSONObject>();
                    // results is an array encoded as a string; if the key is missing, new
                    // JSONArray("") throws and the catch below reports failure.
                    JSONArray jMemberSourceRecords = new JSONArray(result.optString("results"));
                    if (jMemberSourceRecords != null && jMemberSourceRecords.length() > 0) {
                        for (int i = 0; i < jMemberSourceRecords.length(); i++) {
                            memberSourceRecords.add(jMemberSourceRecords.optJSONObject(i));
                        }
                    }
                    String totalCount = result.optString("totalCount");

                    model.put("success", true);
                    model.put("lists", memberSourceRecords);
                    model.put("rowCount", totalCount);
                    model.put("page", result.optString("page"));
                    model.put("pageCount", result.optString("pageCount"));
                } else {
                    model.put("success", false);
                    model.put("message", result.optString("message"));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            model.put("success", false);
            model.put("message", ex.getMessage());
        }

        return model;
    }

    /**
     * Moves points between the online shoppingIntegral account and the offline card, with
     * transfer_in going to offline and transfer_out to online.
     */
    @Override
    public JSONObject tranMemberSource(String cErpID, String cEcID, String cCardNo, String cAmount, String cRatio,
                                       String transcationType) throws Exception {
        // The original value is kept for the remote call, while transcationType is renamed to
        // to_offline or to_online to drive local accounting.
        String curtranscationType = transcationType;
        JSONObject result = new JSONObject();
        // Parsing happens outside the try, so an unparsable or null cRatio or cAmount throws to
        // the caller instead of returning a failure object.
        Double dcRatio = Double.parseDouble(cRatio);
        BigDecimal amountBig=new BigDecimal("0");
        amountBig=amountBig.add(new BigDecimal(cAmount));
        // Rejects an amount of zero or less and any ratio that is zero, negative, NaN or infinite;
        // "NaN" fails because !(NaN > 0) is true.
        if (amountBig.signum() <= 0 || !(dcRatio > 0) || dcRatio.isInfinite()) {
            result.put("success", false);
            result.put("message", "转账数量或比例错误");
            return result;
        }
        try {
            // transfer_in moves points from online to offline, so the online balance is checked
            // against the amount times the ratio, which is what is debited online.
            // transfer_out checks the offline balance instead.
            if (transcationType.equals("transfer_in")) {
                transcationType = "to_offline";
                // 获取线上积分
                JSONObject jAccount = AccountFunction.getUserAccount(cEcID, "shoppingIntegral");
                if (jAccount == null) {
                    result.put("success", false);
                    result.put("message", "线上积分余额不足，无法转账");
                    return result;
                }
                long objAmount = AccountFunction.getObjAmount(jAccount.optString("id"));
                double d_objAmount = InteractionUtils.divide100(objAmount);
                // For example, an amount of 10 at ratio 2 needs an online balance of at least 20.
                if(amountBig.doubleValue() * dcRatio>d_objAmount){
                    result.put("success", false);
                    result.put("message", "线上积分余额不足");
                    return result;
                }

            } else if (transcationType.equals("transfer_out")) {
                transcationType = "to_online";

                // 获取线下积分
                JSONObject offIntegralInfo = IsoneModulesEngine.operateAngJieMemberService.getOffMemberSource(
                        cErpID, cEcID, cCardNo);
                if (offIntegralInfo.optString("success").equals("true")) {
                    double offlineIntegral = offIntegralInfo.optDouble("source");
                    // The offline check compares the raw amount, with no ratio applied.
                    if(amountBig.doubleValue()>offlineIntegral) {
                        result.put("success", false);
                        result.put("message", "线下积分余额不足。");
                        return result;
                    }
                } else {
                    result.put("success", false);
                    result.put("message", "获取线下积分异常，异常信息为：" + offIntegralInfo.optString("message"));
                    return result;
                }

            } else {
                result.put("success", false);
                result.put("message", "操作类型错误");
                return result;
            }

            // A blank reply leaves result empty, and no local points change.
            String tranResultStr = IsoneModulesEngine.angJieMemberInfoService.tranMemberSource(cErpID, cEcID, cCardNo,
                    cAmount, cRatio, curtranscationType);

            if (StringUtils.isNotBlank(tranResultStr)) {
                JSONObject tranResult = new JSONObject(tranResultStr);
                String success = tranResult.optString("status");
                if (success.equals("true")) {
                    // 更新线上积分
                    String reason = "";
                    Date currTime = new Date();
                    double doubleAmount = amountBig.doubleValue();//  总额
                    String createTime = DateUtil.getLongDate(currTime);
                    if ("to_online".equals(transcationType)) {
                        reason = createTime + "," + "线下积分转换为线上" + cAmount + ",线上收入";
                        // score is this value scaled by multiply100 and then negated, so with
                        // amount 10 and ratio 2 to_online credits 5 online and to_offline debits
                        // 20.
                        doubleAmount = -doubleAmount / dcRatio;
                    } else if ("to_offline".equals(transcationType)) {
                        reason = createTime + "," + "线上积分转换为线下" + cAmount + ",线下收入";
                        doubleAmount = doubleAmount * dcRatio;
                    }
                    long score = InteractionUtils.multiply100(doubleAmount);
                    // 写到线上积分
                    boolean isOk =
                            IsoneModulesEngine.accountService.updateAccount(cEcID, "head_merchant",
                                    "shoppingIntegral", -score, reason, "u_0", "objType_user",
                                    "to_online".equals(transcationType) ? "transactionType_transfer_in" : "transactionType_transfer_out");

                    // The account is re-read after the update so that onSource holds the new raw
                    // amount from getObjAmount, without division by divide100.
                    JSONObject jAccount = AccountFunction.getUserAccount(cEcID, "shoppingIntegral");

                    long objAmount = AccountFunction.getObjAmount(jAccount.optString("id"));

                    // When the update returns false the remote transfer has still gone through,
                    // so the failure is reported.
                    if (isOk) {
                        result.put("success", true);
                        // The offline balance comes from the reply key cErpRource.
                        result.put("offSource", tranResult.optString("cErpRource"));
                        result.put("onSource", objAmount);
                    } else {
                        result.put("success", false);
                        result.put("message", "线下积分已转账，线上积分更新失败");
                    }

                } else {
                    result.put("success", false);
                    result.put("message", tranResult.optString("message"));
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            result.put("success", false);
            result.put("message", ex.getMessage());
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public int checkOffMemberCardNo(String cCardNo, String onMemberId) throws Exception {
        // This stays -1 if the remote call or parsing throws; otherwise it is the reply's code, or
        // 0 when the key is missing, since optInt defaults to 0.
        int code = -1;
        try {

            JSONObject offMemberInforesult = new JSONObject(IsoneModulesEngine.angJieMemberInfoService
                    .checkOffMemberCardNo(cCardNo, onMemberId));
            code = offMemberInforesult.optInt("code");
            return code;
        } catch (Exception ex) {
            ex.printStackTrace();
            return code;
        }
    }

    @Override
    public int checkOffMembePhone(String cardNO, String mobile, String onMemberId) throws Exception {
        // Same pattern as checkOffMemberCardNo, with a mobile number: -1 on an exception, the
        // reply's code otherwise.
        int code = -1;
        try {
            JSONObject offMemberInforesult = new JSONObject(
                    IsoneModulesEngine.angJieMemberInfoService.checkOffMembePhone(cardNO, mobile, onMemberId));
            code = offMemberInforesult.optInt("code");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return code;
    }

    @Override
    public int checkOffMemberCId(String cardNO, String cId, String onMemberId) throws Exception {
        // -1 on an exception, otherwise the code from the ID-number check reply.
        int code = -1;
        try {
            JSONObject offMemberInforesult = new JSONObject(
                    IsoneModulesEngine.angJieMemberInfoService.checkOffMemberCId(cardNO, cId, onMemberId));
            code = offMemberInforesult.optInt("code");

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return code;
    }

    /**
     * Reduces a stored-value card lookup to a flat object; state mirrors the remote status, and
     * only the first card is used.
     */
    @SuppressWarnings("unchecked")
    @Override
    public JSONObject getChkCardInfo(String cardNo, String sProcType, String sStoreId) throws Exception {
        JSONObject newResult = new JSONObject();

        try {

            JSONObject result = new JSONObject(IsoneModulesEngine.angJieMemberInfoService.getChkCardInfo(cardNo,
                    sProcType, sStoreId, "", "", "", "", ""));
            // optBoolean accepts a boolean true or the string "true"; anything else counts as
            // false.
            boolean status = result.optBoolean("status");
            if (status) {
                JSONArray cardInfos = new JSONArray(result.optString("result"));
                if (cardInfos != null && cardInfos.length() > 0) {
                    JSONObject cardInfo = cardInfos.optJSONObject(0);
                    newResult.put("state", status);
                    newResult.put("code", result.optString("code"));
                    // The remote keys sCardNo, sType and decDeposit are renamed to cardNO,
                    // cardType and cardAmount.
                    newResult.put("cardNO", cardInfo.optString("sCardNo"));
                    newResult.put("cardType", cardInfo.optString("sType"));
                    newResult.put("cardAmount", cardInfo.optString("decDeposit"));
                } else {
                    newResult.put("state", status);
                    newResult.put("code", result.optString("code"));
                    newResult.put("message", "获取的储值卡信息为空");
                }
            } else {
                newResult.put("state", status);
                newResult.put("code", result.optString("code"));
                newResult.put("message", result.optString("message"));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            newResult.put("state", false);
            // Here code is the int -1, while the other branches store the reply's code as a
            // string.
            newResult.put("code", -1);
            newResult.put("message", "系统异常，请检查接口");
        }
        return newResult;
    }
}
