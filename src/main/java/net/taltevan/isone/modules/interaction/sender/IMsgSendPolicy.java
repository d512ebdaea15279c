package net.taltevan.isone.modules.interaction.sender;

/**
 * 消息发送策略
 *
 *
 */
public interface IMsgSendPolicy {

     /**
      * 发送消息
      * @throws Exception
      */
    public void sendMsg() throws Exception;

    /**
     * 业务类型
     * @return
     */
    public String getObjType();

}
