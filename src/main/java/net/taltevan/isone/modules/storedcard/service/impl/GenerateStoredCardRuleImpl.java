/*
 * Produces a new stored card number of the rule's digit count by drawing random values from three
 * successive numeric ranges, then falling back to a saved sequential counter in the top range.
 * generateCardNumber stores the object type id in a field that isExist reads, so the instance
 * holds per-call state. Each draw is checked through the stored card service, and the fallback
 * counter is saved through that same service under a fixed key.
 */
package net.taltevan.isone.modules.storedcard.service.impl;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.storedcard.service.IGenerateStoredCardRule;
import net.taltevan.isone.modules.storedcard.service.utils.StoredCardUtils;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class GenerateStoredCardRuleImpl implements IGenerateStoredCardRule {

	/**
	 * Key under which the next number of the fourth, sequential range is saved for each object
	 * type.
	 */
	public static String STOREDCARDNUMBER_RANDOMNUMBER_98TO99 = "STOREDCARDNUM98TO99";
	private String objTypeId;

	/**
	 * 按规则中的位数产生卡号
	 *
	 * @return
	 */
	@Override
	public String generateCardNumber(String objTypeId, JSONObject jRule) throws Exception {

		// Must be set first: isExist reads this field, and with a blank id it reports every number
		// as taken.
		this.objTypeId=objTypeId;

		int bit = jRule.optInt("bit");
		String cardNumber = getRandomNumber(objTypeId, bit);

		// Null means every stage failed, including the sequential range running past max.
		if (cardNumber == null) {
			throw new Exception("cardNumber is null");
		}

		return cardNumber;
	}


	private String getRandomNumber(String objType, int bit) throws Exception {

		String cardNumber = null;
		boolean isExist = true;
		String formatStr = getFormatStr(bit);
		long max = getMax(bit);

		JSONObject tempMinMax = getMixAndMax(max, bit);

		// 获取第一段数字1
		long tempMin = tempMinMax.optLong("min1");
		long tempMax = tempMinMax.optLong("max1");
		int i = 0;
		// Draws until the service reports the number free; the counter is checked before it is
		// incremented, so this stage tries up to 10002 numbers.
		while (isExist) {
			String randomNum = StoredCardUtils.getRandomStr(tempMin, tempMax, formatStr);
			cardNumber = getCardNumber(randomNum);
			isExist = isExist(cardNumber);

			//最多循环10000次
			if (isExist && i > 10000) {
				cardNumber = null;
				break;
			} else {
				i++;
			}
		}
		// A failed stage leaves isExist true, which is what lets the next while loop start; a
		// success returns here.
		if(StringUtils.isNotBlank(cardNumber)){
			return cardNumber;
		}

		// 获取第二段数字1
		tempMin = tempMinMax.optLong("min2");
		tempMax = tempMinMax.optLong("max2");
		i = 0;
		while (isExist) {
			String randomNum = StoredCardUtils.getRandomStr(tempMin, tempMax, formatStr);
			cardNumber = getCardNumber(randomNum);
			isExist = isExist(cardNumber);

			//最多循环2000次
			if (isExist && i > 2000) {
				cardNumber = null;
				break;
			} else {
				i++;
			}
		}
		if(StringUtils.isNotBlank(cardNumber)){
			return cardNumber;
		}

		// 获取第三段数字
		tempMin = tempMinMax.optLong("min3");
		tempMax = tempMinMax.optLong("max3");
		i = 0;
		while (isExist) {
			String randomNum = StoredCardUtils.getRandomStr(tempMin, tempMax, formatStr);
			cardNumber = getCardNumber(randomNum);
			isExist = isExist(cardNumber);

			//最多循环1000次
			if (isExist && i > 1000) {
				cardNumber = null;
				break;
			} else {
				i++;
			}
		}
		if(StringUtils.isNotBlank(cardNumber)){
			return cardNumber;
		}


		// 获取第四段数字
		String randomNum = IsoneModulesEngine.storedCardService.getRandomNumber98to99(objType,STOREDCARDNUMBER_RANDOMNUMBER_98TO99);
		if(StringUtils.isBlank(randomNum)){
			// 获取起始随机数
			randomNum = tempMinMax.optString("min4");
		}

		// The saved value is one past the number returned, so the next call resumes there.
		long numTemp = Long.parseLong(randomNum) + 1;

		// 最大值判断
		if (numTemp > max + 1) {
			return null;
		}

		// 保存随机数
		IsoneModulesEngine.storedCardService.saveRandomNumber(objType,STOREDCARDNUMBER_RANDOMNUMBER_98TO99,String.valueOf(numTemp));
		// Returns the value read before the increment, not numTemp.
		cardNumber = getCardNumber(randomNum);
		
		return cardNumber;
	}


	private String getCardNumber(String randomNum) {
		return randomNum;
	}

	/**
	 * 根据储值卡编号获取对应的随机数。 ((code+57)*(random%9999+61)%10=匹配数)
	 * 
	 * @param code
	 * @param random
	 * @return
	 */
	private int getMatchNumber(String code, String random) {
		long codeValue = Long.parseLong(code);
		long randomValue = Long.parseLong(random);

		return new Long(((codeValue + 57) * (randomValue % 9999 + 61) % 10)).intValue();
	}

	/**
	 * Returns 10^bit - 1, e.g. 9999 for bit 4; a bit above 18 exceeds the long range.
	 */
	private long getMax(int bit) {
		long max = 1;
		for (int i = 0; i < bit; i++) {
			max = max * 10;
		}

		return max-1;
	}

	/**
	 * Worked for bit 4 (max 9999, topPlaceValue 1000, secondPlaceValue 100): range 1 is 1..8999, range 2 is
	 * 9000..9500, range 3 is 9501..9899, range 4 is 9900..9999.
	 */
	private JSONObject getMixAndMax(long max, int bit) throws Exception {

		JSONObject result = new JSONObject();

		long topPlaceValue = 1;
		for (int i = 0; i < bit-1; i++) {
			topPlaceValue = topPlaceValue * 10;
		}
		long secondPlaceValue = topPlaceValue / 10;

		// 第一段数字
		long min1 = 1;
		long max1 = max - topPlaceValue;
		result.put("min1", min1);
		result.put("max1", max1);

		// 第二段数字
		long min2 = max1 + 1;
		long max2 = min2 + topPlaceValue / 2;
		result.put("min2", min2);
		result.put("max2", max2);

		// 第三段数字
		long min3 = max2 + 1;
		long max3 = 9 * topPlaceValue + 9 * secondPlaceValue - 1;
		result.put("min3", min3);
		result.put("max3", max3);

		// 第四段数字
		long mix4 = max3 + 1;
		long max4=max;

		result.put("min4", mix4);
		result.put("max4", max4);

		return result;

	}

	/**
	 * Builds a pattern of bit zeros, e.g. "0000" for bit 4, which is passed to getRandomStr with
	 * each range.
	 */
	private String getFormatStr(int bit) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < bit; i++) {
			s.append("0");
		}
		return s.toString();
	}

	@Override
	public boolean isExist(String cardNumber) throws Exception {

		// A blank type id counts as existing, which makes every random stage run out and hands
		// control to the sequential stage.
		if(StringUtils.isBlank(objTypeId)){
			return true;
		}

		boolean isExist = IsoneModulesEngine.storedCardService.checkCardNumberUnique(objTypeId,cardNumber);

		return isExist;
	}

}
