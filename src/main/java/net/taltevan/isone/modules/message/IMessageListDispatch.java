/*
 * Declares how messages are routed, by message type, into users' inbox and outbox lists and out of
 * them, both for one message by id and for a batch send with its receiver ids.
 */
package net.taltevan.isone.modules.message;

import java.util.List;

public interface IMessageListDispatch {
    /**
     * 根据邮件种类确认向哪个用户的邮件列表中添加
     *
     * @param messageId 要发送的邮件对象的id
     * @throws Exception
     */
    public void doAdd2ListByMessageType(String messageId) throws Exception;

    /**
     * 为批量发送邮件时执行“add2List”
     */
    public void doAdd2ListForBatchAddMessage(String messageType, String senderId, List<String> receiverIds) throws Exception;

    /**
     * 根据邮件类型确定从哪个用户的哪个邮件列表中删除
     *
     * @param userId      使用者id
     * @param messageType 消息类别
     */
    public void doDeleteFromInboxListByMessageType(String userId, String messageType) throws Exception;

    /**
     * Outbox counterpart of the inbox removal above, taking the same user id and message type.
     */
    public void doDeleteFromOutboxListByMessageType(String userId, String messageType) throws Exception;
}
