/*
 * Orders StoredCard objects by ascending id via the id's compareTo; the raw cast makes
 * non-StoredCard elements throw ClassCastException.
 */
package net.taltevan.isone.modules.storedcard.service.utils;

import java.util.Comparator;

import net.taltevan.isone.modules.storedcard.bean.StoredCard;

public class StoredCardComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        StoredCard storedCard1 = (StoredCard) o1;
        StoredCard storedCard2 = (StoredCard) o2;
        return storedCard1.getId().compareTo(storedCard2.getId());
    }
}
