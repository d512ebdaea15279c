package net.taltevan.isone.modules.deliveryticket.service;

import java.util.Comparator;

import net.taltevan.isone.modules.deliveryticket.bean.DeliveryTicketBatch;

/**
 * Orders by id, so that locks on several records are always taken in the same order.
 */
public class DeliveryTicketBatchComparator implements Comparator<DeliveryTicketBatch> {
    @Override
    public int compare(DeliveryTicketBatch o1, DeliveryTicketBatch o2) {
        return o1.getId().compareTo(o2.getId());
    }
}
