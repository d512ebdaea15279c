package net.taltevan.isone.modules.interaction.base.processevent;

import java.util.Map;

public interface EventBus {


    /**
     * 抛出事件
     * @param eventName
     * @param ctx 可利用来传递参数
     */
    public void fireEvent(String eventName, Map ctx) throws Exception;

    /**
     * A handler receives only the events named by its getEventName.
     */
    public void registerListener(EventHandler handler);

}
