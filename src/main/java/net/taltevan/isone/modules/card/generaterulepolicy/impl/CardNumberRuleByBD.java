/*
 * Picks a free card number with a fixed digit count for a card type and writes it as both the
 * number and the barcode. generateCardNumber stores the card's inner type id in a field.
 * getRandomNumber then draws random values from three successive ranges and checks each one with
 * isExist against the card service. If all three give up, it falls back to a per-type counter kept
 * by the card service. isExist reads the stored field, so it only gives real answers once
 * generateCardNumber has set it.
 */
package net.taltevan.isone.modules.card.generaterulepolicy.impl;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.card.CardUtils;
import net.taltevan.isone.modules.card.generaterulepolicy.IGenerateCardNumberRule;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class CardNumberRuleByBD implements IGenerateCardNumberRule {

    /**
     * Inner type id of the card being numbered; set on each generateCardNumber call and read by
     * isExist.
     */
    private String cardTypeId;

    public void generateCardNumber(JSONObject jCard, JSONObject jRule) throws Exception {
        if (jCard == null || jRule==null) {
            throw new Exception("jCard or jRule is null");
        }
        String innerTypeId = jCard.optString("innerTypeId");
        cardTypeId = innerTypeId;
        // optInt yields 0 when "bit" is missing or not numeric, and getMax then returns 0.
        int bit = jRule.optInt("bit");
        String cardNumber = getRandomNumber(cardTypeId, bit);
        if (cardNumber == null) {
            throw new Exception("cardNumber is null");
        }
        jCard.put("cardNumber", cardNumber);
        jCard.put("cardBarcode", cardNumber);
    }

    /**
     * Returns true, meaning taken, when the type id is blank or the lookup throws. A failing
     * service therefore makes every random candidate fail and pushes generation on to the counter
     * fallback.
     */
    public boolean isExist(String cardNumber) throws Exception {
        try {
            if (StringUtils.isBlank(cardTypeId)) {
                return true;
            }
            return IsoneModulesEngine.cardService.isExistCardNumber(cardTypeId, cardNumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Each phase loops while the last candidate was taken. After its retry limit it nulls
     * cardNumber and leaves isExist true, so the next loop starts. For example, phase one checks i
     * > 100000 after each try, so it makes up to 100002 draws before giving up.
     */
    private String getRandomNumber(String innerTypeId, int bit) throws Exception {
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
            cardNumber = randomNum;
            isExist = isExist(cardNumber);
            if (isExist && i > 100000) {
                cardNumber = null;
                break;
            }
        }
        if (StringUtils.isNotBlank(cardNumber)) {
            return cardNumber;
        }

        // Reached only when phase one gave up; isExist is still true, so this loop runs at least
        // once.
        tempMin = tempMinMax.optLong("min2");
        tempMax = tempMinMax.optLong("max2");
//        再扩大一个范围
        for(int i = 0;isExist ; i++){
            String randomNum = CardUtils.getRandomStr(tempMin, tempMax,formatStr);
            cardNumber = randomNum;
            isExist = isExist(cardNumber);
            if (isExist && i > 20000) {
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
            cardNumber = randomNum;
            isExist = isExist(cardNumber);
            if (isExist && i > 10000) {
                cardNumber = null;
                break;
            }
        }
        if (StringUtils.isNotBlank(cardNumber)) {
            return cardNumber;
        }

//        如果三个大范围都没有找到，那么按顺序找
        String randomNum = IsoneModulesEngine.cardService.getCardRandomNumber(innerTypeId, "CARDNUM98TO99");
        // Sequential fallback: the stored counter for this type is the number handed out, and one
        // higher is saved back. With nothing stored it starts at min4, so for bit 4 the first
        // fallback number is 9900 and 9901 is saved.
        if(StringUtils.isBlank(randomNum)){
            randomNum = tempMinMax.optString("min4");
        }
        long numTemp = Long.parseLong(randomNum);
        numTemp = numTemp + 1;
        // numTemp - 1 is the number about to be returned. Once it passes max (9999 for bit 4) the
        // range is used up, and null makes generateCardNumber throw.
        if(numTemp - 1 > max){
            return null;
        }
        IsoneModulesEngine.cardService.saveCardRandomNumber(innerTypeId, "CARDNUM98TO99", String.valueOf(numTemp));
        cardNumber = randomNum;

        return cardNumber;
    }

    private int getMatchNumber(String code, String random) {
        long codeValue = Long.parseLong(code);
        long randomValue = Long.parseLong(random);
        return new Long((codeValue+57)*(randomValue%9999+61)%10).intValue();
    }

    /**
     * Returns 10^bit - 1, the largest value with bit digits: 9999 for bit 4, 0 for bit 0.
     */
    private long getMax(int bit) {
        long max = 1;
        for (int i = 0; i < bit; i++) {
            max = max * 10;
        }
        return max - 1;
    }

    /**
     * For bit 4: topPlaceValue is 1000 and secondPlaceValue is 100, giving ranges 1-8999, 9000-9500, 9501-9899 and
     * 9900-9999. The keys must match those read in getRandomNumber.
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
     * Builds bit zeros, "0000" for bit 4, which is handed to CardUtils.getRandomStr as its format.
     */
    private String getFormatStr(int bit){
        StringBuffer s = new StringBuffer();
        for(int i =0;i<bit;i++){
            s.append("0");
        }
        return s.toString();
    }

}
