/*
 * Cancels a list of cards for an open-platform request, one card at a time, and reports a per-card
 * outcome alongside overall counts. exec takes the calling app's merchant id from the request and
 * hands it to batchUpdateToCancel. That method validates the shared parameters, builds a small
 * request for each card number and calls updateToCancel. updateToCancel looks the card up, checks
 * the app's rights over the card's merchant, marks the card canceled and then writes an operation
 * log entry.
 */
package net.taltevan.isone.open.card;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.card.PlatformCardAuthUtil;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.isone.openapi.app.tools.AuthAppPrivilegeHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 该接口用于开放平台API调用，作废卡
 *
 */
public class CardBatchUpdateToCancel implements IOpenService {

    @Override
    public JSONObject exec(JSONObject jParamInfo) throws Exception {
        // optString yields an empty string rather than null, so requests that come through exec
        // always go through the privilege check in updateToCancel.
        String appMerchantId = jParamInfo.optString("appMerchantId");
        return batchUpdateToCancel(appMerchantId, jParamInfo);
    }

    /**
     * Passing a null app merchant id skips the privilege check in updateToCancel entirely.
     */
    public static JSONObject batchUpdateToCancel(JSONObject jParamInfo) throws Exception {
        return batchUpdateToCancel(null, jParamInfo);
    }

    /**
     * 对一批卡作废
     *
     * @param appMerchantId
     * @param jParamInfo
     * @return
     * @throws Exception
     */
    public static JSONObject batchUpdateToCancel(String appMerchantId, JSONObject jParamInfo) throws Exception {

        String innerTypeId = jParamInfo.optString("innerTypeId");
        JSONArray cardNumbers = jParamInfo.optJSONArray("cardNumbers");
        String modifyReason = jParamInfo.optString("modifyReason");
        String operatorName = jParamInfo.optString("operatorName");

        // Required parameters are checked in this order, so a request missing several of them
        // reports only the first, with code 11, 12 or 13.
        if (cardNumbers == null || cardNumbers.length() == 0) {
            return MessageHelper.getMessage("11", "必要的cardNumbers参数为空");
        }

        if (StringUtils.isBlank(modifyReason)) {
            return MessageHelper.getMessage("12", "必要的modifyReason参数为空");
        }

        if (StringUtils.isBlank(operatorName)) {
            return MessageHelper.getMessage("13", "必要的operatorName参数为空");
        }

        // Card numbers are resolved within this inner type, which defaults to the coupon type when
        // none is given.
        if (StringUtils.isBlank(innerTypeId)) {
            innerTypeId = "cardType_coupons";
        }

        JSONArray jExecResult = new JSONArray();

        int totalSuccess = 0;
        int totalFailed = 0;
        StringBuilder successIds = new StringBuilder();
        StringBuilder errorIds = new StringBuilder();

        for (int i = 0; i < cardNumbers.length(); i++) {
            String cardNumber = cardNumbers.optString(i);

            // A blank entry counts as a failure but is not added to the failed card number list.
            if (StringUtils.isBlank(cardNumber)) {
                totalFailed++;
                jExecResult.put(MessageHelper.getMessage("14", "卡号为空"));
                continue;
            }

            JSONObject jCardInfo = new JSONObject();
            jCardInfo.put("innerTypeId", innerTypeId);
            jCardInfo.put("cardNumber", cardNumber);
            jCardInfo.put("modifyReason", modifyReason);
            jCardInfo.put("operatorName", operatorName);

            try {

                // A non-"0" code from updateToCancel is re-wrapped under code 100 with its
                // original message; only failures add entries to the result array, so its
                // positions do not line up with cardNumbers.
                JSONObject updateResult = updateToCancel(appMerchantId, jCardInfo);

                if (!updateResult.optString("code").equals("0")) {
                    totalFailed++;
                    appendString(errorIds, cardNumber);
                    jExecResult.put(MessageHelper.getMessage("100", updateResult.optString("msg")));
                } else {
                    totalSuccess++;
                    appendString(successIds, cardNumber);
                }

            } catch (Exception e) {
                // An exception for one card is counted and reported under code 199 without
                // stopping the rest of the batch; like a blank entry, that card is left out of the
                // failed card number list.
                e.printStackTrace();
                totalFailed++;
                jExecResult.put(MessageHelper.getMessage("199", e.getMessage()));
            }

        }

        JSONObject jResult = new JSONObject();
        // Code stays "0" once validation passes, even when every card failed. For example,
        // ["A","","B"] with A cancelable and B unknown gives total_success 1, total_failed 2,
        // total_successCardNumbers "A" and total_failedCardNumbers "B".
        jResult.put("code", "0");
        jResult.put("msg", "批量作废卡执行完毕，请查看result中对应的返回结果");
        jResult.put("total_success", totalSuccess);
        jResult.put("total_failed", totalFailed);
        jResult.put("total_successCardNumbers", successIds.toString());
        jResult.put("total_failedCardNumbers", errorIds.toString());
        jResult.put("result", jExecResult);

        return jResult;
    }

    public static JSONObject updateToCancel(String appMerchantId, JSONObject jCardInfo) throws Exception {

        String innerTypeId = jCardInfo.optString("innerTypeId");
        String cardNumber = jCardInfo.optString("cardNumber");
        String modifyReason = jCardInfo.optString("modifyReason");
        String operatorName = jCardInfo.optString("operatorName");

        // The card id is resolved from inner type plus card number, and the full record is then
        // fetched by that id.
        String cardId = IsoneModulesEngine.cardService.getCardId(innerTypeId, cardNumber);
        JSONObject jCard = IsoneModulesEngine.cardService.getCard(cardId);

        if (jCard == null) {
            return MessageHelper.getMessage("101", "卡号为【" + cardNumber + "】的卡不存在");
        }
        
        String merchantId = jCard.optString("merchantId");

        // Without direct privilege over the card's merchant, access is still granted for cards
        // owned by head_merchant if PlatformCardAuthUtil allows it for the card's batch; every
        // other case returns code 102.
        if (appMerchantId != null && !AuthAppPrivilegeHelper.checkPrivilege(appMerchantId, merchantId)) {
        	if(!merchantId.equals("head_merchant")) {
        		return MessageHelper.getMessage("102", "当前应用无权操作该卡【" + cardNumber + "】");
        	}
        	if(!PlatformCardAuthUtil.checkPlatformCardAuth(appMerchantId, merchantId, jCard.optString("cardBatchId"))) {
        		return MessageHelper.getMessage("102", "当前应用无权操作该卡【" + cardNumber + "】");
        	}
        }

        String canceled = jCard.optString("canceled");

        // Re-canceling is refused with code 103, so a number repeated within one batch succeeds
        // once and fails on later occurrences.
        if (canceled.equals("1")) {
            return MessageHelper.getMessage("103", "卡号为【" + cardNumber + "】的卡已经是作废状态");
        }

        // One timestamp is shared by the card's modifyTime and the log's operateTime.
        String curTime = String.valueOf(System.currentTimeMillis());

        jCard.put("canceled", "1");
        jCard.put("modifyTime", curTime);
        // The card is saved before the log is written, so if addOperateLogs throws, the card stays
        // canceled while the batch loop counts it as a failure.
        IsoneModulesEngine.cardService.updateCard(jCard);

        JSONObject jCardOperaLog = new JSONObject();
        jCardOperaLog.put("operateType", "作废");
        jCardOperaLog.put("operateReason", modifyReason);
        jCardOperaLog.put("operateContent", "开放平台API作废卡，卡号为:" + jCard.optString("cardNumber"));
        jCardOperaLog.put("operateUser", operatorName);
        jCardOperaLog.put("operateTime", curTime);
        IsoneModulesEngine.cardService.addOperateLogs(jCardOperaLog, cardId);

        return MessageHelper.getMessage("0", "操作成功");
    }

    /**
     * Builds a comma-separated list with no leading comma: appending "A" then "B" gives "A,B".
     */
    private static void appendString(StringBuilder idString, String id) throws Exception {

        if (idString.length() == 0) {
            idString.append(id);
        } else {
            idString.append(",").append(id);
        }
    }

}
