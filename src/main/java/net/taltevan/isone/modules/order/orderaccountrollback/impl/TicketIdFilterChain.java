/*
 * Sorts the given numbers in place in natural String order and returns the same list, e.g. ["20",
 * "3", "100"] becomes ["100", "20", "3"]; null or empty input is returned unchanged.
 */
package net.taltevan.isone.modules.order.orderaccountrollback.impl;

import java.util.Collections;
import java.util.List;

import net.taltevan.isone.modules.order.orderaccountrollback.INumbersChain;

public class TicketIdFilterChain implements INumbersChain {

    @Override
    public List<String> filterChain(List<String> cardIds) throws Exception {
        if (cardIds == null || cardIds.size() == 0) {
            return cardIds;
        }
        Collections.sort(cardIds);
        return cardIds;
    }
}
