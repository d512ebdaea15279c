package net.taltevan.isone.modules.message;

import org.json.JSONObject;

/**
 * 消息统计实体数据
 */
public interface IExMessageStateService {

    /**
     * 获取统计消息
     *
     * @param messageId 消息id
     * @return 数据
     * @throws Exception
     */
    public JSONObject getMessageState(String messageId) throws Exception;

    /**
     * 保存统计消息
     *
     * @param messageId 消息id
     * @param state     数据
     * @throws Exception
     */
    public void saveMessageState(String messageId, JSONObject state) throws Exception;


}
