package net.taltevan.isone.modules.deliveryticket.service;

import net.taltevan.isone.modules.card.CardUtils;

/**
 * Random digits for delivery ticket numbers, drawn as for cards.
 */
public class DeliveryTicketUtils {

    public static String getRandomStr(long min, long max, String formatStr) {
        return CardUtils.getRandomStr(min, max, formatStr);
    }

    public static String genRandomNumber(int length) {
        return CardUtils.genRandomNum(length);
    }
}
