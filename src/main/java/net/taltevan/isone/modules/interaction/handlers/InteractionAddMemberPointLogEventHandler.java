/*
 * Event handler whose onEvent does no work and always returns EVENT_RETURN_CONTINUE. getEventName
 * returns the name injected through setEventName, or null if none was set.
 */
package net.taltevan.isone.modules.interaction.handlers;

import java.util.Map;

import net.taltevan.isone.modules.interaction.base.processevent.EventHandler;

/**
 * 会员添加积分的消息处理器.
 */
public class InteractionAddMemberPointLogEventHandler implements EventHandler {
    private String eventName;


    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {
        return EVENT_RETURN_CONTINUE;
    }

    @Override
    public String getEventName() {
        return eventName;

    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

}
