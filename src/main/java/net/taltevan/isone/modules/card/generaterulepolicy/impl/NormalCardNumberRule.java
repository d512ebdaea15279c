/*
 * Builds card numbers from the card type code, a bit-digit body and one check digit, and writes
 * the result as both the number and the barcode. generateCardNumber stores the type id and code in
 * fields. getRandomNumber then tries random bodies from three ranges and finally a per-type
 * counter from the card service. Each body is wrapped by getCardNumber and the full candidate is
 * checked through isExist. isExist needs both fields to be non-blank, so it reports every number
 * as taken until generateCardNumber has set them.
 */
package net.taltevan.isone.modules.card.generaterulepolicy.impl;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.card.CardUtils;
import net.taltevan.isone.modules.card.generaterulepolicy.IGenerateCardNumberRule;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalCardNumberRule implements IGenerateCardNumberRule {

    /**
     * Both fields are reset on each generateCardNumber call and read by isExist.
     */
    private String cardTypeId;
    private String cardTypeCode;

    public void generateCardNumber(JSONObject jCard, JSONObject jRule) throws Exception {
        if (jCard == null || jRule==null) {
            throw new Exception("jCard or jRule is null");
        }
        String innerTypeId = jCard.optString("innerTypeId");
        cardTypeId = innerTypeId;
        cardTypeCode = jCard.optString("cardTypeCode");
        int bit = jRule.optInt("bit");
        String cardNumber = getRandomNumber(cardTypeId,cardTypeCode, bit);
        if (cardNumber == null) {
            throw new Exception("cardNumber is null");
        }
        jCard.put("cardNumber", cardNumber);
        jCard.put("cardBarcode", cardNumber);
    }

    /**
     * A blank type id or code, or a failing lookup, counts as taken. The random phases then run
     * out and generation falls through to the counter.
     */
    public boolean isExist(String cardNumber) throws Exception {
        try {
            if (StringUtils.isBlank(cardTypeId) || StringUtils.isBlank(cardTypeCode)) {
                return true;
            }
            return IsoneModulesEngine.cardService.isExistCardNumber(cardTypeId, cardNumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Retry limits here are smaller than in CardNumberRuleByBD: just over 10000, 2000 and 1000
     * tries. A phase that gives up nulls cardNumber and leaves isExist true, so the next loop
     * runs. isExist checks the full number, prefix and check digit included, not just the body.
     */
    private String getRandomNumber(String innerTypeId, String cardTypeCode, int bit) throws Exception {
        String cardNumber = null;
        boolean isExist = true;
        String formatStr = getFormatStr(bit);
        long max = getMax(bit);
        JSONObject tempMinMax = getMixAndMax(max, bit);

//          先进行大范围的查找
        long tempMin = tempMinMax.optLong("min1");
        long tempMax = tempMinMax.optLong("max1");
        for(int i = 0;isExist ; i++){
            String randomNum = CardUtils.getRandomStr(tempMin, tempMax, formatStr);
            cardNumber = getCardNumber(cardTypeCode,randomNum);
            isExist = isExist(cardNumber);
            if (isExist && i > 10000) {
                cardNumber = null;
                break;
            }
        }
        if (StringUtils.isNotBlank(cardNumber)) {
            return cardNumber;
        }

        tempMin = tempMinMax.optLong("min2");
        tempMax = tempMinMax.optLong("max2");
//        再扩大一个范围
        for(int i = 0;isExist ; i++){
            String randomNum = CardUtils.getRandomStr(tempMin, tempMax,formatStr);
            cardNumber = getCardNumber(cardTypeCode,randomNum);
            isExist = isExist(cardNumber);
            if (isExist && i > 2000) {
                cardNumber = null;
                break;
            }
        }
        if (StringUtils.isNotBlank(cardNumber)) {
            return cardNumber;
        }

        tempMin = tempMinMax.optLong("min3");
        tempMax = tempMinMax.optLong("max3");
//        再扩大一个范围
        for(int i = 0;isExist ; i++){
            String randomNum = CardUtils.getRandomStr(tempMin, tempMax,formatStr);
            cardNumber = getCardNumber(cardTypeCode,randomNum);
            isExist = isExist(cardNumber);
            if (isExist && i > 1000) {
                cardNumber = null;
                break;
            }
        }
        if (StringUtils.isNotBlank(cardNumber)) {
            return cardNumber;
        }

//        如果三个大范围都没有找到，那么按顺序找
        String randomNum = IsoneModulesEngine.cardService.getCardRandomNumber(innerTypeId, "CARDNUM98TO99");
        // Uses the same counter key as CardNumberRuleByBD. The stored value becomes the body, and
        // that value plus one is saved back.
        if(StringUtils.isBlank(randomNum)){
            randomNum = tempMinMax.optString("min4");
        }
        long numTemp = Long.parseLong(randomNum);
        numTemp = numTemp + 1;
        // numTemp > max + 1 means the body about to be used is above max, for example 10000 when
        // bit is 4, so the range is exhausted and null is returned.
        if(numTemp>max+1){
            return null;
        }
        IsoneModulesEngine.cardService.saveCardRandomNumber(innerTypeId, "CARDNUM98TO99", String.valueOf(numTemp));
        // The counter body gets the same prefix and check digit as the random bodies.
        cardNumber = getCardNumber(cardTypeCode,randomNum);

        return cardNumber;
    }

    /**
     * The check digit comes from getMatchNumber, applied to a value from CardUtils.genRandomNum
     * (sized by the code's length) and to the body. For example, code "88", body "0345" and check
     * digit 4 give "8803454".
     */
    private String getCardNumber(String cardTypeCode, String randomNum) {
        String random = CardUtils.genRandomNum(cardTypeCode.length());
        int matchNumber = getMatchNumber(random,randomNum);
        return cardTypeCode + randomNum+ matchNumber;
    }

    /**
     * (code+57)*(random%9999+61)%10. For example, code 12, random 345: 69*406 = 28014, so the digit is 4.
     */
    private int getMatchNumber(String code, String random) {
        long codeValue = Long.parseLong(code);
        long randomValue = Long.parseLong(random);
        return new Long((codeValue+57)*(randomValue%9999+61)%10).intValue();
    }

    /**
     * Returns 10^bit - 1, for example 999 when bit is 3.
     */
    private long getMax(int bit) {
        long max = 1;
        for (int i = 0; i < bit; i++) {
            max = max * 10;
        }
        return max - 1;
    }

    /**
     * Splits 1..max into four ranges under the keys min1..max4. For bit 3, topPlaceValue is 100
     * and secondPlaceValue is 10, giving 1-899, 900-950, 951-989 and 990-999. getRandomNumber
     * reads exactly these keys.
     */
    private JSONObject getMixAndMax(long max, int bit) throws Exception {
        JSONObject result = new JSONObject();

//        划分4组号码区间
        long topPlaceValue = 1;
        for (int i = 0; i < bit - 1; i++) {
            topPlaceValue = topPlaceValue * 10;
        }
        long secondPlaceValue = topPlaceValue/10;

        long min1 = 1;
        long max1;
        max1 = max - topPlaceValue ;
        result.put("min1", min1);
        result.put("max1", max1);

        long min2 = max1 + 1;
        long max2;
        max2 = min2 + topPlaceValue/2 ;
        result.put("min2", min2);
        result.put("max2", max2);

        long min3 = max2 + 1;
        long max3;
        max3 = 9 * topPlaceValue + 9*secondPlaceValue -1;
        result.put("min3", min3);
        result.put("max3", max3);

        long mix4 = max3 + 1;
        long max4 = max;
        result.put("min4", mix4);
        result.put("max4", max4);

        return result;
    }
    /**
     * Returns bit zeros, "000" for bit 3, which is passed to CardUtils.getRandomStr as the format.
     */
    private String getFormatStr(int bit){
        StringBuffer s = new StringBuffer();
        for(int i =0;i<bit;i++){
            s.append("0");
        }
        return s.toString();
    }

}
