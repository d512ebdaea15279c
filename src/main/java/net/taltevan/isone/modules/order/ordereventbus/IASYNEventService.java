/*
 * Declares operations on stored asynchronous events, grouped by ASYNDealType: registering and
 * removing single events, listing a type's events as an ISortList, turning sort-list entries back
 * into events, pulling up to a maximum in a given round, and checking emptiness or capacity per
 * type.
 */
package net.taltevan.isone.modules.order.ordereventbus;

import java.util.List;

import net.taltevan.isone.modules.order.ordereventbus.bean.ASYNDealType;
import net.taltevan.isone.modules.order.ordereventbus.bean.ASYNEvent;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

public interface IASYNEventService {

    public void registerEvent(ASYNEvent event) throws Exception;

    public void removeEvent(ASYNEvent event) throws Exception;

    public ISortList getEventSortList(ASYNDealType type) throws Exception;

    public List<ASYNEvent> getEventList(List<SortListObject> list) throws Exception;

    public List<ASYNEvent> pullEvents(ASYNDealType type, int max, int round) throws Exception;

    public boolean emptyEvents(ASYNDealType type) throws Exception;

    public boolean compCapacity(ASYNDealType type,int round) throws Exception;
}
