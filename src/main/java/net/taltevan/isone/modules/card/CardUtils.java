package net.taltevan.isone.modules.card;

import java.security.SecureRandom;
import java.text.DecimalFormat;

/**
 * Random digits for card numbers, check digits and card passwords.
 */
public class CardUtils {

    private static final SecureRandom random = new SecureRandom();

    /**
     * A random number from min to max (both included), written with formatStr, e.g. "0000" gives
     * "0042".
     */
    public static String getRandomStr(long min, long max, String formatStr) {
        long n = min + (long) (random.nextDouble() * (max - min + 1));
        if (n > max) {
            n = max;
        }
        return new DecimalFormat(formatStr).format(n);
    }

    /**
     * A string of length random decimal digits.
     */
    public static String genRandomNum(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }
}
