/*
 * Builds a delivery ticket number as ticketTypeCode + batchCoding + a five-digit sequence + a
 * bit-digit body, retrying until isExist reports false. generateCardNumber stores objType and
 * batchCoding in fields that getCardNumber and isExist read. getRandomNumber then tries three
 * randomly drawn bands from getMixAndMax with capped retries, and finally a counter persisted
 * through deliveryTicketService. Each built candidate, whether accepted or rejected, advances the
 * sequence field, so this instance's state carries across calls. A null from getRandomNumber
 * becomes an exception.
 */
package net.taltevan.isone.modules.deliveryticket.service.impl;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.deliveryticket.service.DeliveryTicketUtils;
import net.taltevan.isone.modules.deliveryticket.service.IGenerateTicketNumberRule;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalDeliveryTicketNumberRule2 implements IGenerateTicketNumberRule {

    /**
     * Read by isExist, which only reaches the service after generateCardNumber has set it.
     */
    private String objType;

    /**
     * Overwritten from jRule by each generateCardNumber call and placed right after ticketTypeCode
     * in every number.
     */
    private String batchCoding; // 批次号

    /**
     * Incremented once per getCardNumber call and never reset. It keeps counting across
     * generateCardNumber calls on the same instance, including candidates that isExist rejects.
     */
    private long sequence = 0L;

    /**
     * Width of the sequence segment passed to getNumberString.
     */
    private int pos = 5;

    @Override
    public String generateCardNumber(String objType,String ticketTypeCode,JSONObject jRule) throws Exception {
        if(jRule == null){
            throw  new Exception(" jRule is null");
        }
        this.objType = objType;
        // 批次号
        batchCoding = jRule.optString("batchCoding");
        // 票号长度
        int bit = jRule.optInt("bit");
        // optString gives "" for a missing batchCoding, so the segment simply vanishes; optInt
        // gives 0 for a missing bit.
        String cardNumber = getRandomNumber(objType,ticketTypeCode,bit);
        if(cardNumber == null){
            throw  new Exception("cardNumber is null");
        }
        return cardNumber;
    }

    private String getRandomNumber(String objType,String ticketTypeCode,int bit) throws Exception {
        String cardNumber = null;
        boolean isExist = true;
        // A run of bit zeros, e.g. "0000" for bit 4, passed to getRandomStr with every band.
        String formatStr = getFormatStr(bit);
        long max = getMax(bit);
        JSONObject tempMinMax = getMixAndMax(max,bit);
        // 第一次生成
        long tempMin = tempMinMax.optLong("min1");
        long tempMax = tempMinMax.optLong("max1");
        // The break needs i > 10000, so this band allows up to 10002 draws; the later bands allow
        // 2002 and 1002.
        int i = 0; // 防止无限循环
        while(isExist){
            String randomNum = DeliveryTicketUtils.getRandomStr(tempMin,tempMax,formatStr);  // 生成随机数
            cardNumber = getCardNumber(ticketTypeCode,randomNum);
            isExist = this.isExist(cardNumber);
            // Breaking here leaves isExist true, which is what lets the next band's loop start.
            if(isExist && i > 10000){
                cardNumber=null;
                break;
            }
            i++;
        }
        if(StringUtils.isNotBlank(cardNumber)){
            return cardNumber;
        }
        //第二次生成
        tempMin = tempMinMax.optLong("min2");
        tempMax = tempMinMax.optLong("max2");
        i = 0;
        while(isExist){
            String randomNum = DeliveryTicketUtils.getRandomStr(tempMin,tempMax,formatStr);  // 生成随机数
            cardNumber = getCardNumber(ticketTypeCode,randomNum);
            isExist = this.isExist(cardNumber);
            if(isExist && i >2000){
                cardNumber= null;
                break;
            }
            i++;
        }
        if(StringUtils.isNotBlank(cardNumber)){
            return cardNumber;
        }
        //第三次
        tempMin = tempMinMax.optLong("min3");
        tempMax = tempMinMax.optLong("max3");
        i = 0;
        while(isExist){
            String randomNum = DeliveryTicketUtils.getRandomStr(tempMin,tempMax,formatStr);  // 生成随机数
            cardNumber = getCardNumber(ticketTypeCode,randomNum);
            isExist = this.isExist(cardNumber);
            if(isExist && i > 1000){
                cardNumber = null;
                break;
            }
            i++;
        }
        if(StringUtils.isNotBlank(cardNumber)){
            return cardNumber;
        }
        //第四次
        // 从缓存的数开始取，+1后回存，超过max结束
        String randomNum = IsoneModulesEngine.deliveryTicketService.getRandomNumber98to99(objType,"TICKETNUM98TO99");
        // With no stored value, counting starts at min4 (9900 for bit 4).
        if(StringUtils.isBlank(randomNum)){
            randomNum = tempMinMax.optString("min4");
        }
        // The value read is issued and value+1 is stored, so the last number issued is max.
        // Past that, null is returned and generateCardNumber throws. This stage never calls
        // isExist.
        long numTemp = Long.parseLong(randomNum) + 1L;
        if(numTemp > max + 1L){
            return null;
        }
        // 更新
        IsoneModulesEngine.deliveryTicketService.saveRandomNumber(objType,"TICKETNUM98TO99",String.valueOf(numTemp));
        // The counter value becomes the body unchanged, preceded by the batch code and the next
        // sequence value.
        cardNumber = getCardNumber(ticketTypeCode,randomNum);
        return  cardNumber;
    }



    private String getCardNumber(String ticketTypeCode, String randomNum) {
        // Its return value is not kept, so it plays no part in the number built below.
        DeliveryTicketUtils.genRandomNumber(ticketTypeCode.length());
        sequence += 1;
        // Sequence 42 becomes "00042" and 123456 becomes "23456", so after 99999 the segment wraps
        // to "00000".
        String sequ = getNumberString(String.valueOf(sequence),pos);

        // Example: ticketTypeCode "T1", batchCoding "B7", sequ "00042" and randomNum "0042" give
        // "T1B7000420042", with no trailing check digit.
        return ticketTypeCode + batchCoding + sequ + randomNum;
    }

    // 数字顺序号：不足digit位左补0，超过则取后digit位
    private String getNumberString(String number,int digit) {
        StringBuffer result = new StringBuffer();
        String origNumberString = String.valueOf(number);
        int len = origNumberString.length();
        // Shorter inputs are left-padded with zeros; inputs of equal or greater length keep their
        // last digit characters, and an exact fit is returned whole.
        if (len < digit) {
            for (int i = 0; i < (digit - len); i++) {
                result.append("0");
            }
        } else {
            origNumberString = origNumberString.substring(len - digit);
        }
        result.append(origNumberString);
        return result.toString();
    }

    private int getMatchNumber(String code, String random) {
        long codeNumber = Long.parseLong(code);
        long randomNumber = Long.parseLong(random);
        // Example: code "12", random "0042": (12+57)*(42%9999+61) = 7107, and 7107 % 10 = 7.
        return new Long(((codeNumber + 57) * (randomNumber % 9999 + 61)) % 10).intValue();
    }

    // 获取票号最大值
    private long getMax(int bit){
      // Returns 10^bit - 1, e.g. 9999 for bit 4.
      long max = 1;
      for(int i = 0; i < bit; i++){
          max = max * 10;
      }
      return max -1;
    }

    // 计算每个区间的最大值和最小值
    private JSONObject getMixAndMax(long max,int bit) throws Exception {
        // Worked for bit 4 (max 9999): temp1 is 1000 and temp2 is 100, giving bands 1-8999,
        // 9000-9500 and 9501-9899, plus a stage-four counter from 9900 to 9999.
        JSONObject result = new JSONObject();
        long temp1 = 1;
        for(int i = 0; i < (bit -1 ); i++){
            temp1 = temp1 * 10;
        }
        long temp2 = temp1/10;
        // 第一次尝试随机数的范围:1-(max-temp1)
        long min1 = 1;
        long max1 = max - temp1;
        result.put("min1",min1);
        result.put("max1",max1);
        // 第二次尝试随机数的范围:(max-temp1+1) - (max-temp1+1+temp1/2)
        long min2 = max1 + 1;
        long max2 = min2 +(temp1 /2);
        result.put("min2",min2);
        result.put("max2",max2);
        // 第三次尝试随机数的范围:(max2+1) - (9*temp1+9*temp2-1)
        long min3 = max2 +1;
        long max3 = 9 * temp1 +9 * temp2 -1;
        result.put("min3",min3);
        result.put("max3",max3);
        // 第四次尝试：从缓存的数开始取，+1,超过max结束
        long mix4 =  max3 +1;
        long max4 = max;
        result.put("min4",mix4);
        result.put("max4",max4);
        return result;
    }

    private String getFormatStr(int bit){
        StringBuffer s = new StringBuffer();
        for(int i = 0; i < bit; i++){
            s.append("0");
        }
        return s.toString();
    }

    // 校验是否唯一
    @Override
    public boolean isExist(String cardNumber) throws  Exception{
        // With no objType every check answers true, so all random bands run out and the stage-four
        // counter is used.
        if(StringUtils.isBlank(objType)){
            return true;
        }
        // getRandomNumber keeps drawing while this returns true and accepts the candidate on
        // false.
        return IsoneModulesEngine.deliveryTicketService.checkTicketNumberUnique(objType,cardNumber);
    }
}
