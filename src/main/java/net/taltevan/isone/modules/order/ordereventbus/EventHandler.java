package net.taltevan.isone.modules.order.ordereventbus;

import java.util.Map;

/**
 * A handler returns one of the codes below to say whether later handlers for the same event should
 * still run.
 */
public interface EventHandler {
    // 全部正常即可
    int EVENT_RETURN_CONTINUE = 1;
    // 有异常，但可以当作成功处理。不进行下面的EventListener
    int EVENT_RETURN_CANCEL_OTHERS = 2;

    /**
     * @param eventName
     * @param map，map为执行时所需要的context
     * @return EVENT_RETURN_CONTINUE、EVENT_RETURN_CANCEL_OTHERS
     * @throws Exception
     */
    int onEvent(String eventName, Map map) throws Exception;

    String getEventName();
}
