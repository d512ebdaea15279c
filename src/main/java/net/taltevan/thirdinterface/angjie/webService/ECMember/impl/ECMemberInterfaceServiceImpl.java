/*
 * Serves a SOAP web service that lets an outside system read and move a member's online
 * shoppingIntegral points. Each method looks up the offline card number, turns the card's cardId
 * into a user id, and goes on only if that id equals the online member id supplied; it then reads
 * the balance, pages through account records, or transfers points after checking amount, ratio and
 * available balance. Each outcome is a JSON string with status and message, and exceptions are
 * caught, written through CreateLog and reported in that JSON instead of thrown.
 */
package net.taltevan.thirdinterface.angjie.webService.ECMember.impl;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.ws.BindingType;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.functions.account.AccountFunction;
import net.taltevan.isone.functions.card.CardUtils;
import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;
import net.taltevan.thirdinterface.angjie.webService.ECMember.service.ECMemberInterfaceSercvice;
import net.taltevan.thirdinterface.taifu.CreateLog;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Publishes in RPC style over the SOAP 1.2 HTTP binding; the endpoint interface and namespace fix
 * the contract that clients are built against.
 */
@WebService(endpointInterface = "net.taltevan.thirdinterface.angjie.webService.ECMember.service.ECMemberInterfaceSercvice",
        targetNamespace = "http://ws.api.member.com/")
@SOAPBinding(style= SOAPBinding.Style.RPC)
@BindingType(value="http://www.w3.org/2003/05/soap/bindings/HTTP/")
public class ECMemberInterfaceServiceImpl implements ECMemberInterfaceSercvice {
    /**
     * Results that reach the end of a method are written here at error level, successful ones
     * included.
     */
    private Logger logger =Logger.getLogger(this.getClass().getName());
    /**
     * offMemberId appears only in messages; the balance comes from the user's shoppingIntegral
     * account and is returned only when the card's user id equals onMemberId.
     */
    @Override
    public String getOnMemberSource(String offMemberId,String onMemberId,String offMemberCardNo) {
        JSONObject result = new JSONObject();
        String message = "";
        JSONObject jCardInfo = null;
        String userId = "";
        JSONObject jAccount = null;
        long integral = 0l;
        try {
            jCardInfo = IsoneInteractionEngine.interactionService.getLocalCardInfo(offMemberCardNo);
            if (jCardInfo != null) {
                userId = CardUtils.getUserId(jCardInfo.optInt("cardId"));
                // A blank user id (card with no owner) and a different owner both fall to the
                // mismatch message.
                if (StringUtils.isNotBlank(userId) && userId.equals(onMemberId)) {
                    jAccount = AccountFunction.getUserAccount(userId, "shoppingIntegral");
                    integral = AccountFunction.getObjAmount(jAccount.optString("id"));
                    if (integral != 0) {
                        // Balances are kept in hundredths; long division drops the fraction, so
                        // 12399 is reported as 123.
                        integral = integral / 100;
                    }
                    result.put("status", true);
                    result.put("onMemberId", userId);
                    result.put("source", integral);
                    result.put("message", "");
                } else {
                    result.put("status", false);
                    result.put("message", "线下会员Id为："+offMemberId+",卡号为："+offMemberCardNo+"，该会员卡已绑定线上会员，但与线上会员Id"+onMemberId+"不匹配，请检查该线上会员Id是否正确。");
                }
            } else {
                result.put("status", false);
                result.put("message", "线下会员Id为："+offMemberId+",卡号为："+offMemberCardNo +"，该会员卡尚未绑定线上会员");
            }
        } catch (Exception ex) {
            // Failures become a status false result; the nested try keeps JSON or logging errors
            // from escaping the web method.
            ex.printStackTrace();
            try {
                result.put("status", false);
                result.put("message", "积分转入转出异常" + ex.getMessage());
                CreateLog.saveLog("tranMemberSourceError", "获取线上会员积分出错，错误原因：" + ex.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        logger.error(result.toString());
        return result.toString();
    }

    /**
     * Reads one page of the user's shoppingIntegral records, with page and pageSize passed through
     * as strings, after the same card ownership check, and reshapes each record for the caller.
     */
    @Override
    public String getMemberSourceRecords(String cErpID, String cEcID,String cCardNo, String cStTime, String cEtTime,String cConsumerType, String page, String pageSize) {
        JSONObject result = new JSONObject();
        try {
            JSONArray jRecordArray = new JSONArray();
            JSONObject jCardInfo = IsoneInteractionEngine.interactionService.getLocalCardInfo(cCardNo);
            if(jCardInfo != null){
                String userId = CardUtils.getUserId(jCardInfo.optInt("cardId"));
                if(userId.equals(cEcID)){
                    ConcurrentHashMapExt memberSourceRecords = AccountFunction.getAccountRecords(cEcID,cConsumerType, cStTime, cEtTime, "shoppingIntegral", page, pageSize);
                    // The returned map carries lists, page, pageCount and rowCount; the cast
                    // assumes lists holds JSONObject entries.
                    List<JSONObject> lists = (List<JSONObject>)memberSourceRecords.get("lists");
                    for(int i=0;i<lists.size();i++){
                        JSONObject listRecord =lists.get(i);
                        JSONObject newRecord = new JSONObject();
                        newRecord.put("onMemberId", cEcID);
                        // source repeats afterAmount, the balance after that transaction; the key
                        // spellings below, such as transcationTime, are what callers read.
                        newRecord.put("source", listRecord.optString("afterAmount"));
                        newRecord.put("transactionAmount", listRecord.optString("transactionAmount"));
                        newRecord.put("beforeAmount", listRecord.optString("beforeAmount"));
                        newRecord.put("afterAmount", listRecord.optString("afterAmount"));
                        newRecord.put("transcationTime", listRecord.optString("transactionTime"));
                        newRecord.put("transcationType", listRecord.optString("direction"));
                        newRecord.put("reason", listRecord.optString("transactionReason"));
                        newRecord.put("message", "");
                        jRecordArray.put(newRecord);
                    }
                    int curPage = (Integer)memberSourceRecords.get("page");
                    int pageCount = (Integer)memberSourceRecords.get("pageCount");
                    boolean hasNext = false;
                    // hasNext is false only when page equals pageCount: page 2 of 5 gives true,
                    // page 5 of 5 gives false.
                    if(curPage == pageCount){
                        hasNext = false;
                    }else{
                        hasNext = true;
                    }
                    result.put("status", true);
                    result.put("results", jRecordArray);
                    result.put("message", "");
                    result.put("totalCount",memberSourceRecords.get("rowCount"));
                    result.put("page",curPage);
                    result.put("pageCount",memberSourceRecords.get("pageCount"));
                    result.put("hasNext",hasNext);
                }else{
                    result.put("status", false);
                    result.put("message", "你输入的线上会员Id与线下会员卡不匹配，请检查该线上会员是否已绑定该线下会员卡");
                }
            }else{
                result.put("status", false);
                result.put("message", "商城不存在该线下会员信息，请检查该线上会员是否已绑定该线下会员卡");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                result.put("status", false);
                result.put("message", "获取线上会员积分消费记录出错" + ex.getMessage());
                CreateLog.saveLog("tranMemberSourceError", "获取线上会员积分消费记录出错" + ex.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        logger.error(result.toString());
        return result.toString();
    }

    /*
     * 积分转入(transfer_in)/转出(transfer_out)
     * */
    @Override
    public String tranMemberSource(String cErpID,String cEcID,String cCardNo,String cAmount,String cRatio,String transcationType) {
        // Validates the input, checks card ownership and the balance on the side being debited,
        // then applies one signed update to the online account and returns the new online balance;
        // early rejections return before the final logging.
        JSONObject result = new JSONObject();
        // External types are mapped to internal ones; any other value becomes empty and is
        // rejected only after the amount and card checks.
        if("transfer_in".equals(transcationType)){
            transcationType="to_online";
        }else if("transfer_out".equals(transcationType)){
            transcationType="to_offline";
        }else{
            transcationType="";
        }
        JSONObject jAccount = null;
        Double dcRatio = null;
        BigDecimal amountBig = new BigDecimal("0");
        try{
            // A non-numeric or null ratio or amount throws here and is reported by the catch
            // block.
            dcRatio = Double.parseDouble(cRatio);
            amountBig = amountBig.add(new BigDecimal(cAmount));
            // Rejected before any lookup: an amount of zero or below, and a ratio that is NaN,
            // infinite or not positive, since the ratio later divides or multiplies the amount.
            if(amountBig.signum() <= 0 || dcRatio.isNaN() || dcRatio.isInfinite() || dcRatio.doubleValue() <= 0){
                result.put("status", false);
                result.put("onMemberId",cEcID);
                result.put("source","");
                result.put("message", "积分数量或兑换比例错误，请检查积分数量和兑换比例是否大于0");
                return result.toString();
            }
            JSONObject jCardInfo = IsoneInteractionEngine.interactionService.getLocalCardInfo(cCardNo);
            // A card that is not found yields an empty user id, so it is rejected like a card
            // owned by someone else.
            String cardUserId = jCardInfo == null ? "" : CardUtils.getUserId(jCardInfo.optInt("cardId"));
            if(StringUtils.isBlank(cardUserId) || !cardUserId.equals(cEcID)){
                result.put("status", false);
                result.put("onMemberId",cEcID);
                result.put("source","");
                result.put("message", "你输入的线上会员Id与线下会员卡不匹配，请检查该线上会员是否已绑定该线下会员卡");
                return result.toString();
            }
            if("to_online".equals(transcationType)){
                // The online id is passed as the account argument; the offline side must answer
                // success true, or the transfer stops with its message.
                JSONObject offIntegralInfo = IsoneModulesEngine.operateAngJieMemberService.getOffMemberSource(cErpID, cEcID,cCardNo);
                // optString turns a boolean true and the string true into the same text, so either
                // form is accepted.
                if(offIntegralInfo.optString("success").equals("true")){
                    double offlineIntegral = offIntegralInfo.optDouble("source");
                    // The requested amount itself is compared with the offline balance, so 50
                    // against 40 is refused.
                    if(amountBig.doubleValue()>offlineIntegral){
                        result.put("status", false);
                        result.put("onMemberId",cEcID);
                        result.put("source","");
                        result.put("message", "线下积分余额不足。");
                        return result.toString();
                    }
                }else{
                    result.put("status", false);
                    result.put("onMemberId",cEcID);
                    result.put("source","");
                    result.put("message", "获取线下积分异常，异常信息为："+offIntegralInfo.optString("message"));
                    return result.toString();
                }
            }else if("to_offline".equals(transcationType)){
                jAccount = AccountFunction.getUserAccount(cEcID,"shoppingIntegral");
                if(jAccount == null){
                    result.put("status", false);
                    result.put("onMemberId",cEcID);
                    result.put("source","");
                    result.put("message", "获取线上积分异常，异常信息为：请检查线上会员Id是否正确");
                    return result.toString();
                }
                // divide100 scales the stored balance for comparison with amount times ratio;
                // amount 10 at ratio 2 is refused when that balance is under 20.
                long objAmount =  AccountFunction.getObjAmount(jAccount.optString("id"));
                double d_objAmount = InteractionUtils.divide100(objAmount);
                if(amountBig.doubleValue()*dcRatio > d_objAmount){
                    result.put("status", false);
                    result.put("onMemberId",cEcID);
                    // Integer division reports the current balance without its fraction.
                    result.put("source",objAmount/100);
                    result.put("message", "线上积分余额不足");
                    return result.toString();
                }
            }else{
                result.put("status", false);
                result.put("onMemberId",cEcID);
                result.put("source","");
                result.put("message", "操纵类型错误，请检查操作类型是否为：转入：transfer_in或转出：transfer_out");
                return result.toString();
            }
            String reason = "";
            Date currTime = new Date();
            double  doubleAmount = amountBig.doubleValue();
            String createTime =  DateUtil.getLongDate(currTime);
            if("to_online".equals(transcationType)){
                reason =createTime+",线下积分转换为线上"+cAmount+",线上收入";
                // Transfer in: 100 at ratio 2 gives -50 here, which multiply100 scales and the
                // negation in the update call turns into a credit.
                doubleAmount = -doubleAmount/dcRatio;
            }else if("to_offline".equals(transcationType)){
                reason = createTime+",线上积分转换为线下"+cAmount+",线下收入";
                // Transfer out: 10 at ratio 2 gives 20, which multiply100 scales and the negation
                // in the update call turns into a debit.
                doubleAmount = doubleAmount*dcRatio;
            }
            long score = InteractionUtils.multiply100(doubleAmount);
            // Negating score lets one call serve both directions; the transaction type tag is
            // picked from the direction, and the other arguments are fixed constants.
            boolean isOk = IsoneModulesEngine.accountService.updateAccount(cEcID, "head_merchant","shoppingIntegral", -score,reason,"u_0","objType_user","to_online".equals(transcationType) ? "transactionType_transfer_in" : "transactionType_transfer_out");
            // The balance is read again after the update whether or not it succeeded, so both
            // outcomes report the current online balance.
            jAccount = AccountFunction.getUserAccount(cEcID,"shoppingIntegral");
            long objAmount =  AccountFunction.getObjAmount(jAccount.optString("id"));
            if(objAmount != 0){
                objAmount = objAmount/100;
            }
            if(isOk){
                result.put("status", true);
                result.put("onMemberId",cEcID);
                result.put("source",objAmount);
                result.put("message", "");
            }else{
                result.put("status", false);
                result.put("onMemberId",cEcID);
                result.put("source",objAmount);
                result.put("message", "EC扣减/增加积分失败");
            }
        }catch (Exception e ){
            // Exceptions, parsing errors included, are reported as status false without onMemberId
            // or source.
            e.printStackTrace();
            try {
                result.put("status", false);
                result.put("message", "积分转入转出异常"+e.getMessage());
                CreateLog.saveLog("tranMemberSourceError", "积分转入转出异常"+e.getMessage());
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
        logger.error(result.toString());
        return result.toString();
    }

}
