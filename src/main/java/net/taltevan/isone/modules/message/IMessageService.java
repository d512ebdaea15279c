package net.taltevan.isone.modules.message;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

/**
 * Covers typed messages, their replies, letters and dimensions. The MESSAGETYPE_ constants are the
 * values for the messageType parameters.
 */
public interface IMessageService {

    /**
     * 系统消息对应类型
     * type_information 资讯新闻
     * type_sendLetter 发信
     * type_receiverLetter 收信（不能删除）
     * type_inventory 库存盘点
     * type_suggestion 建议
     * type_infoComment 资讯留言 资讯评论
     * type_productComment 商品评论
     * type_productServiceComment 商品售后评论
     * type_medicationRecord 用药咨询
     * type_productConsulting 商品咨询
     * type_deliveryConsulting 快递咨询
     * type_payConsulting 支付咨询
     * type_saleConsulting 售后咨询
     * type_trialComment 试用评论
     */
    public static final String MESSAGETYPE_INFORMATION = "type_information";//资讯新闻消息
    public static final String MESSAGETYPE_SENDLETTER = "type_sendLetter";//发信消息
    /**
     * Sending and receiving a letter are separate types. The javadoc above says the receiving type
     * cannot be deleted.
     */
    public static final String MESSAGETYPE_RECEIVERLETTER = "type_receiverLetter";//收信消息
    public static final String MESSAGETYPE_INVENTORY = "type_inventory";//库存盘点消息
    public static final String MESSAGETYPE_SUGGESTION = "type_suggestion";//建议消息
    /**
     * This one type covers both info messages and info comments.
     */
    public static final String MESSAGETYPE_INFOCOMMENT = "type_infoComment";//资讯留言
    public static final String MESSAGETYPE_PRODUCTCOMMENT = "type_productComment";//商品评论消息
    /**
     * This is after-sale comments on products, separate from plain product comments.
     */
    public static final String MESSAGETYPE_PRODUCTSERVICECOMMENT = "type_productServiceComment";//商品售后评论消息
    public static final String MESSAGETYPE_MEDICATIONRECORD = "type_medicationRecord";//用药咨询消息
    /**
     * The four consulting types (product, delivery, payment, after-sale) are distinct values and
     * do not share a parent type.
     */
    public static final String MESSAGETYPE_PRODUCTCONSULTING = "type_productConsulting";//商品咨询消息
    public static final String MESSAGETYPE_DELIVERYCONSULTING = "type_deliveryConsulting";//快递咨询消息
    public static final String MESSAGETYPE_PAYCONSULTING = "type_payConsulting";//支付咨询消息
    public static final String MESSAGETYPE_SALECONSULTING = "type_saleConsulting";//售后咨询消息
    /**
     * Trial comments are separate from product comments.
     */
    public static final String MESSAGETYPE_TRIALCOMMENT = "type_trialComment";//试用品评论

    /**
     * 将要处理的消息id加入到转发队列
     *
     * @param messageId 消息id
     */
    public void addIndexingQue(String messageId) throws Exception;

    /**
     * 保存消息（消息按类型查询 消息排序 消息转发）
     *
     * @param message  传入的消息体
     * @param sendId   发送者
     * @param userId   收信者
     * @return 系统消息表示这个消息成功保存后的messageId返回,
     * @throws Exception
     */
    public String addMessage(JSONObject message, String sendId, String userId) throws Exception;

    /**
     * 更新消息（更新消息内容时间）
     *
     * @param message 各字段必须存在
     * @throws Exception
     */
    public void updateMessage(JSONObject message) throws Exception;

    /**
     * 删除消息（消息按类型查询 更新消息排序 删除列表中这个消息id）
     *
     * @param messageId 消息id
     * @param userId    要删除消息的用户id
     * @throws Exception
     */
    public void deleteMessage(String messageId, String userId) throws Exception;

    /**
     * 获取消息
     *
     * @param messageId 消息id
     * @return 获取到的消息体，为null表示未获取到
     * @throws Exception
     */
    public JSONObject getMessage(String messageId) throws Exception;

    /**
     * 根据消息类型分页查询消息列表 时间排序
     *
     * @param userId      用户id
     * @param messageType 消息类型
     * @return
     */
    public ISortList getList(String userId, String messageType) throws Exception;

    /**
     * 添加回复消息（消息回复，创建人id，创建时间，回复内容）
     *
     * @param reply     回复内容
     * @param messageId 消息id
     * @param userId    回复时使用的用户id
     * @throws Exception
     */
    public void addReplyMessage(JSONObject reply, String messageId, String userId) throws Exception;

    /**
     * 更新回复消息内容（只能更新回复内容）
     *
     * @param reply 回复内容  修改时获取到原本的那条数据，修改内容  再上传修改，必须存在reply json中的replyId。
     * @throws Exception
     */
    public void updateReplyMessage(JSONObject reply) throws Exception;

    /**
     * 删除回复消息
     *
     * @param replyId 回复消息的id
     * @throws Exception
     */
    public void deleteReplyMessage(String replyId) throws Exception;

    /**
     * 查询消息回复列表
     *
     * @param messageId 消息id
     * @param userId    查询的用户id
     * @return 列表
     * @throws Exception
     */
    public ISortList getReplyList(String messageId, String userId) throws Exception;

    /**
     * 根据回复消息查询调查表的用户id获取用户发送过的消息的所有回复列表
     *
     * @param userId      用户id
     * @param messageType 消息类型
     * @return
     * @throws Exception
     */
    public ISortList getUserReplyList(String userId, String messageType) throws Exception;

    /**
     * 统计回复消息没有被查看的数目
     *
     * @param messageId 消息id
     * @param objType   消息类型
     * @return value字段为数字（int），没有就显示0
     * @throws Exception
     */
    public JSONObject getReplyCount(String messageId, String objType) throws Exception;

    /**
     * Takes the same messageId and objType as getReplyCount above and also returns a JSON object.
     */
    public JSONObject getReplyStatusCount(String messageId, String objType) throws Exception;

    /**
     * 添加发信
     *
     * @param data       bulletinBoard：公告,          groupSend用户群发,     numberSend：编号发送,        Merchant消息群发
     * @param userId     群发用户id 测试用批量发邮件给编号用户的用户id
     * @param merchantId // 店铺id 测试用户批量发邮件给店铺
     * @throws
     */
    public void addMessageLetter(JSONObject data, String userId, String merchantId) throws Exception;


    /**
     * 更新发信(id和内容)  单个发送。
     *
     * @param letter
     * @throws
     */
    public void updateMessageLetter(JSONObject letter) throws Exception;

    /**
     * 删除发信
     *
     * @param letterId 发信的id
     * @param sendId   发件人
     * @throws
     */
    public void deleteMessageLetter(String letterId, String sendId) throws Exception;

    /**
     * 获得发信表单的发信对象
     *
     * @param letterId
     * @return
     * @throws Exception
     */
    public ISortList getLetterReceiver(String letterId) throws Exception;

    /**
     * 消息，消息回复 获取数据的方法
     * 传进来一个消息id  list的形式，返回数据列表就这个list的形式。
     * keepids 将id  传入json中。key就是 id
     *
     * @param ids
     * @param keepids
     * @return
     * @throws Exception
     */
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepids) throws Exception;

    /**
     * 根据key获取json数据
     *
     * @throws Exception
     */
    public JSONObject getJSONObject(String key) throws Exception;

    /******************************* 维度 ****************************************************/

    /**
     * 添加维度
     *
     * @param dimension  名字 等
     * @param merchantId 店铺id
     * @param userId     用户id
     * @throws Exception
     */
    public void addDimension(JSONObject dimension, String merchantId, String userId) throws Exception;

    /**
     * 更新维度
     *
     * @param dimension
     * @throws Exception
     */
    public void updateDimension(JSONObject dimension) throws Exception;

    /**
     * 删除维度
     *
     * @param dimensionId 维度id
     * @param merchantId  店铺id
     * @throws Exception
     */
    public void deleteDimension(String dimensionId, String merchantId) throws Exception;

    /**
     * 获取维度
     *
     * @param dimensionId 维度id
     * @return
     * @throws Exception
     */
    public JSONObject getDimension(String dimensionId) throws Exception;

    /**
     * 检测维度名字是否存在
     *
     * @param dimension
     * @param merchantId
     * @param name
     * @return
     */
    public String checkDimensionName(JSONObject dimension, String merchantId, String name) throws Exception;

    /**
     * 获取维度列表
     *
     * @param merchantId
     * @param userId
     * @return
     * @throws Exception
     */
    public ISortList getDimensionList(String merchantId, String userId) throws Exception;
}
