package net.taltevan.isone.modules.storedcard.service.utils;

import net.taltevan.isone.modules.card.CardUtils;
import net.taltevan.isone.modules.storedcard.service.IGenerateStoredCardRule;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Card number helpers for stored cards: random digits as for cards, the check digit, and the
 * number rule named by a stored card type.
 */
public class StoredCardUtils {

    public static String getRandomStr(long min, long max, String formatStr) {
        return CardUtils.getRandomStr(min, max, formatStr);
    }

    public static String genRandomNum(int length) {
        return CardUtils.genRandomNum(length);
    }

    /**
     * The check digit ((code+57)*(random%9999+61)%10); both strings must be decimal digits.
     */
    public static String getMatchNumber(String code, String random) {
        long codeValue = Long.parseLong(code);
        long randomValue = Long.parseLong(random);
        return String.valueOf((codeValue + 57) * (randomValue % 9999 + 61) % 10);
    }

    /**
     * A new instance of the class named by the rule's "ruleService", or null when there is none.
     */
    public static IGenerateStoredCardRule getRuleService(JSONObject jRule) throws Exception {
        if (jRule == null) {
            return null;
        }
        String rs = jRule.optString("ruleService");
        if (StringUtils.isBlank(rs)) {
            return null;
        }
        return (IGenerateStoredCardRule) Class.forName(rs).newInstance();
    }
}
