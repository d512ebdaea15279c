package net.taltevan.isone.modules.deliveryticket.service;

import java.util.Comparator;

import net.taltevan.isone.modules.deliveryticket.bean.DeliveryTicket;

/**
 * Orders by id, so that locks on several records are always taken in the same order.
 */
public class DeliveryTicketComparator implements Comparator<DeliveryTicket> {
    @Override
    public int compare(DeliveryTicket o1, DeliveryTicket o2) {
        return o1.getId().compareTo(o2.getId());
    }
}
