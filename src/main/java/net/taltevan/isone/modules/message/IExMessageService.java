package net.taltevan.isone.modules.message;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

/**
 * Each user has an inbox list and an outbox list. A message id is added to or removed from each
 * list through its own method.
 */
public interface IExMessageService {

    /**
     * 发送消息，返回messageid
     *
     * @param messageType
     * @param sender
     * @param receiver
     * @param title
     * @param sourceId
     * @param data
     * @throws Exception
     */
    public String addMessage(String messageType, String sender, String receiver,
                             String title, String sourceId, JSONObject data) throws Exception;

    /**
     * 批量发送消息，并返回batchId（注意，失败的用户将被过滤掉）
     * 邮件标题，邮件内容
     *
     * @param messageType
     * @param senderId
     * @param receiverIds
     * @param title
     * @param data
     * @return
     * @throws Exception
     */
    public String batchAddMessage(String messageType, String senderId, List<String> receiverIds,
                                  String title, JSONObject data) throws Exception;

    /**
     * 更新消息
     *
     * @param message
     * @throws Exception
     */
    public void updateMessage(JSONObject message) throws Exception;

    /**
     * Deletion is scoped by the receiver as well as the message id.
     */
    public void deleteMessage(String messageId, String receiver) throws Exception;

    public JSONObject getMessage(String messageId) throws Exception;

    /**
     * Callers pass the message object along with its id.
     */
    public void add2InboxList(String userId, String messageId, JSONObject message) throws Exception;

    public void add2OutboxList(String userId, String messageId, JSONObject message) throws Exception;

    /**
     * Inbox and outbox removal take the message object as well as its id.
     */
    public void deleteFromInboxList(String userId, String messageId, JSONObject msgObj) throws Exception;

    public void deleteFromOutboxList(String userId, String messageId, JSONObject msgObj) throws Exception;

    /**
     * mailType selects the message type. ExMessageConstants.MESSAGE_TYPE_All is the value named
     * for all types.
     */
    public ISortList getInboxList(String userId, String mailType) throws Exception;

    public ISortList getOutboxList(String userId, String mailType) throws Exception;

    /**
     * These are two ways to load message bodies. One takes sort-list entries and the other takes
     * plain id strings.
     */
    public List<JSONObject> getListData(List<SortListObject> objlist, boolean keepids) throws Exception;

    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepids) throws Exception;

    /**
     * Queues the message id for later processing instead of handling it during the call.
     */
    public void addIndexingQue(String messageId) throws Exception;

    /**
     * 获得用户消息读取状态的key
     *
     * @param userId 用户id
     * @return
     */
    public String getReadStateKey(String userId) throws Exception;

    //返回消息收件人
    public JSONObject getBatchSendee(String batchId) throws Exception;

    /**
     * 添加消息回复检测
     *
     * @param messageId 消息id
     * @param userId    用户id
     * @param jsonData  消息回复信息
     * @return result="success";返回成功
     * @throws Exception
     */
    public JSONObject addMessageReply(String messageId, String userId, JSONObject jsonData) throws Exception;

    /**
     * 修改消息回复检测审核
     *
     * @param messageId           消息id
     * @param replyId             回复id
     * @param userId              用户id
     * @param certifyState        回复检测审核 0：未处理 1：已通过 2：未通过
     * @param waitingCertifyState 是否等待审核：0：否，1：是
     * @return
     * @throws Exception
     */
    public JSONObject updateMessageReplyCertifyState(String messageId, String replyId, String userId, String certifyState, String waitingCertifyState) throws Exception;

    /**
     * 修改消息检测审核
     *
     * @param messageId           消息id
     * @param userId              修改用户id
     * @param certifyState        检测审核 0：未处理 1：已通过 2：未通过
     * @param waitingCertifyState 是否等待审核：0：否，1：是
     * @return
     * @throws Exception
     */
    public JSONObject updateMessageCertifyState(String messageId, String userId, String certifyState, String waitingCertifyState) throws Exception;

    /**
     * 修改消息
     *
     * @param messageId 消息id
     * @param userId    用户Id
     * @param remark    备注
     * @return 修改后的消息
     * @throws Exception
     */
    public JSONObject updateMessageRemark(String messageId, String userId, String remark) throws Exception;

    /**
     * 删除消息回复
     *
     * @param messageId 消息id
     * @param replyId   消息回复id
     * @param userId
     * @return
     * @throws Exception
     */
    public JSONObject deleteMessageReply(String messageId, String replyId, String userId) throws Exception;

}
