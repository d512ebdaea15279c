/*
 * Orders StoredCardBatch objects by ascending id, using the id's own compareTo; the raw cast means
 * any other element type throws ClassCastException.
 */
package net.taltevan.isone.modules.storedcard.service.utils;

import java.util.Comparator;

import net.taltevan.isone.modules.storedcard.bean.StoredCardBatch;

public class StoredCardBatchComparator  implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        StoredCardBatch storedCardBatch1 = (StoredCardBatch) o1;
        StoredCardBatch storedCardBatch2 = (StoredCardBatch) o2;
        return storedCardBatch1.getId().compareTo(storedCardBatch2.getId());
    }
}
