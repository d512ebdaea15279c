/*
 * Delivers a named event to each handler in the list, in the order they were registered, passing
 * the same ctx map so handlers can share values. A handler's getEventName may hold several
 * comma-separated names, and it runs when one of them exactly equals the fired name. Delivery
 * stops early when a handler returns EVENT_RETURN_CANCEL_OTHERS. An exception thrown by onEvent
 * propagates and ends delivery.
 */
package net.taltevan.isone.modules.interaction.base.processevent.eventbusimp;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.modules.interaction.base.processevent.EventBus;
import net.taltevan.isone.modules.interaction.base.processevent.EventHandler;

public class DefaultEventBus implements EventBus {

	private boolean logEvents = true;
	
	public void registerListener(EventHandler handler) {
		eventHandlerList.add(handler);
	}

	@SuppressWarnings("unchecked")
	private List eventHandlerList = new Vector();

	@SuppressWarnings("unchecked")
	public void setEventHandlerList(List eventHandlerList) {
		this.eventHandlerList = eventHandlerList;
	}

	@SuppressWarnings("unchecked")
	public List getEventHandlerList() {
		return this.eventHandlerList;
	}

	public void fireEvent(String eventName,Map ctx)  throws Exception {
		
		if(logEvents){
			System.out.println("Event occured : "+eventName);
		}
		
		for (Iterator iter = eventHandlerList.iterator(); iter.hasNext();) {
			EventHandler handler =  (EventHandler)iter.next();
			
			int re = EventHandler.EVENT_RETURN_CONTINUE;
			
			boolean handled = false;
			// For example, "save,delete" splits into ["save","delete"], so firing "delete" matches
			// the second entry. Names are not trimmed, so " delete" with a space would never
			// match. A null from getEventName throws NullPointerException.
			String[] eventNames = handler.getEventName().split(",");
			for(String name:eventNames){
				if(name.equals(eventName)){
					handled = true;
					if(logEvents){
						System.out.println(eventName+", handler:"+handler.toString());
					}
					re = handler.onEvent(eventName, ctx);
					break;
				}
			}
			
			// A handler that did not match leaves re at CONTINUE and is skipped. Return values
			// other than the two constants also fall through and let dispatch continue.
			if(handled){
				if(re==EventHandler.EVENT_RETURN_CONTINUE){
				}else if (re==EventHandler.EVENT_RETURN_CANCEL_OTHERS){
					break;			
				}
			}
		}
	}

}
