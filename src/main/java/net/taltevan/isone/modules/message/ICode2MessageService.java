package net.taltevan.isone.modules.message;

/***
 * 其他对象 -> 消息 的关联。如：订单id -> 消息id
 */
public interface ICode2MessageService {

    /**
     * Value for objType. getMessageIdByObjId returns null when this type and id have no mapping.
     * resetObjId2MessageId overwrites any existing mapping.
     */
    public static final String OBJ_TYPE_ORDER = "order";//其他对象类型：订单

    /**
     * 保存其他对象id 到 消息id 的映射。此映射放到 ICode2IdMapService 中保存
     *
     * @param objType
     * @param objId
     * @param messageId
     */
    public void saveObjId2MessageId(String objType, String objId, String messageId) throws Exception;

    /**
     * 重置对象id 到消息id的映射，不管原来有没有，都重新设置
     *
     * @param objType
     * @param objId
     * @param messageId
     * @throws Exception
     */
    public void resetObjId2MessageId(String objType, String objId, String messageId) throws Exception;

    /**
     * 不存在，返回null
     *
     * @param objType
     * @param objId
     * @return
     * @throws Exception
     */
    public String getMessageIdByObjId(String objType, String objId) throws Exception;

}
