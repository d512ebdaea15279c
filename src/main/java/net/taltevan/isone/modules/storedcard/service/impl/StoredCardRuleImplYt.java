/*
 * Builds a card number from a rule by joining the rule's prefix, the range start zero-padded to
 * ten digits, and a check code computed from those two parts. Before returning, it asks the
 * stored-card service whether the number is already known. A hit gives "err_exist", and any
 * exception gives "err_exception" instead of throwing.
 */
package net.taltevan.isone.modules.storedcard.service.impl;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.storedcard.service.IGenerateStoredCardRule;
import net.taltevan.isone.modules.storedcard.service.utils.StoredCardUtils;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class StoredCardRuleImplYt implements IGenerateStoredCardRule{

    /**
     * Set by generateCardNumber and read by isExist, so isExist depends on a previous
     * generateCardNumber call on this instance.
     */
    private String objTypeId;

    @Override
    public String generateCardNumber(String objTypeId, JSONObject jRule) throws Exception {
        this.objTypeId = objTypeId;
        try{
            String prefix = jRule.optString("prefix");
            long rangeBegin = jRule.optLong("rangeBegin");
            // rangeBegin is narrowed to int and padded to ten digits, e.g. 42 becomes
            // "0000000042".
            String queueNumber = getNumberString((int)rangeBegin, 10);
            StringBuffer cardNumBuffer = new StringBuffer();
            cardNumBuffer.append(prefix).append(queueNumber);
            String checkCode = StoredCardUtils.getMatchNumber(prefix, queueNumber);
            cardNumBuffer.append(checkCode);

            // A true result from isExist, including the case of a blank objTypeId, yields
            // "err_exist".
            if (isExist(cardNumBuffer.toString())) {
                return "err_exist";
            }
            return cardNumBuffer.toString();
        }catch (Exception e){
            e.printStackTrace();
            return "err_exception";
        }
    }

    @Override
    public boolean isExist(String cardNumber) throws Exception {
        // Without an object type set, the number is treated as existing, so no number is produced.
        if (StringUtils.isBlank(objTypeId)) {
            return true;
        }
        return IsoneModulesEngine.storedCardService.checkCardNumberUnique(objTypeId, cardNumber);
    }

    /**
     * Left-pads with zeros up to digit characters and never truncates, e.g. range 1234 with digit
     * 3 returns "1234" unchanged.
     */
    private String getNumberString(int range, int digit){
        StringBuffer result = new StringBuffer();
        String origNumberString = String.valueOf(range);
        int len = origNumberString.length();
        if (len < digit) {
            for (int i = 0; i < digit - len; i++) {
                result.append("0");
            }
        }
        result.append(origNumberString);
        return result.toString();
    }

}
