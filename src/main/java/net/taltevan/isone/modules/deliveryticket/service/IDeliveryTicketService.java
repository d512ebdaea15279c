package net.taltevan.isone.modules.deliveryticket.service;

import java.util.List;

import net.taltevan.isone.modules.deliveryticket.bean.DeliveryTicket;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.resourcelock.IResourceLock;

import org.json.JSONObject;

/**
 * Ticket service. Bulk state changes take ticket ids, an operator id and a reason, and report
 * their outcome as a JSONObject.
 */
public interface IDeliveryTicketService {

    /**
     * Key used by the random-number helpers saveRandomNumber and getRandomNumber98to99.
     */
    public static String TICKET_RANDOMNUMBER_98TO99 = "TICKETNUM98TO99";
    public static String OBJTYPE_GENERAL = "objType_general";

    /**
     * Exposes the shared resource lock. Whoever calls Lock on an id must also call Unlock on it,
     * or later callers on that id will block.
     */
    IResourceLock getLock();

    /**
     * 获取ID
     * @param redisName
     * @param prefix 前缀
     * @return
     * @throws Exception
     */
    String getId(String redisName, String prefix) throws Exception;

    /**
     * 添加
     *
     * @param deliveryTicket
     * @return
     * @throws Exception
     */
    String addDeliveryTicket(DeliveryTicket deliveryTicket) throws Exception;

    /**
     * 修改
     *
     * @param deliveryTicket
     * @throws Exception
     */
    void updateDeliveryTicket(DeliveryTicket deliveryTicket) throws Exception;

    /**
     * 查询单个 by id
     *
     * @param id
     * @return
     * @throws Exception
     */
    DeliveryTicket getDeliveryTicket(String id) throws Exception;

    /**
     * 查询多个 by 多个id
     *
     * @param ids
     * @return
     * @throws Exception
     */
    List<DeliveryTicket> getDeliveryTicketByIds(List<String> ids) throws Exception;

    /**
     * 索引
     * @param objId
     * @throws Exception
     */
    void addIndexingQue(String objId) throws Exception;

    /**
     * 查询提货券列表 by 提货券批次
     *
     * @param parentId
     * @return
     * @throws Exception
     */
    ISortList getDeliveryTicketList(String parentId) throws Exception;

    /**
     * 查询用户商品券列表 by userId
     *
     * @param userId
     * @return
     * @throws Exception
     */
    ISortList getUserDeliveryTickets(String userId, String parentId) throws Exception;

    /**
     * 冻结
     *
     * @param ids
     * @return
     * @throws Exception
     */
    JSONObject freezeDeliveryTicket(List<String> ids, String operatorId, String reason) throws Exception;

    /**
     * 取消冻结
     *
     * @param ids
     * @return
     * @throws Exception
     */
    JSONObject unFreezeDeliveryTicket(List<String> ids, String operatorId, String reason) throws Exception;

    /**
     * 设置提货券状态为（待赠送）
     * @param ids
     * @param operatorId
     * @param reason
     * @return
     * @throws Exception
     */
    JSONObject activatedDeliveryTicket(List<String> ids, String operatorId, String reason) throws Exception;

    /**
     * 作废
     *
     * @param ids
     * @return
     * @throws Exception
     */
    JSONObject invalidDeliveryTicket(List<String> ids, String operatorId, String reason) throws Exception;

    /**
     * 取消作废
     *
     * @param ids
     * @return
     * @throws Exception
     */
    JSONObject unInvalidDeliveryTicket(List<String> ids, String operatorId, String reason) throws Exception;

    /**
     * 退货
     * @param ids
     * @param operatorId
     * @param reason
     * @return
     * @throws Exception
     */
    JSONObject returnStatusDeliveryTicket(List<String> ids, String operatorId, String reason) throws Exception;

    /**
     * 取消退货
     * @param ids
     * @param operatorId
     * @param reason
     * @return
     * @throws Exception
     */
    JSONObject unReturnStatusDeliveryTicket(List<String> ids, String operatorId, String reason) throws Exception;

    /**
     * 初始化状态
     * @param ids
     * @param operatorId
     * @param reason
     * @return
     * @throws Exception
     */
    JSONObject initStatusDeliveryTicket(List<String> ids, String operatorId, String reason) throws Exception;

    /**
     * 密码重置
     * @param ids
     * @param operatorId
     * @param reason
     * @return
     * @throws Exception
     */
    String resetDeliveryTicketPwd(String pVirtualCode, List<String> ids, String operatorId, String reason) throws Exception;

    /**
     * 提货 确认发货
     * @param ids
     * @param operatorId
     * @param reason
     * @return
     * @throws Exception
     */
    JSONObject deliveryDeliveryTicket(List<String> ids, String operatorId, String reason) throws Exception;

    /**
     * 提货 取消发货
     * @param ids
     * @param operatorId
     * @param reason
     * @return
     * @throws Exception
     */
    JSONObject unDeliveryDeliveryTicket(List<String> ids, String operatorId, String reason) throws Exception;

    /**
     * 提货 确认换券
     * @param ids
     * @param operatorId
     * @param reason
     * @return
     * @throws Exception
     */
    JSONObject exchangeDeliveryTicket(List<String> ids, String operatorId, String reason, boolean isNewCoupon) throws Exception;

    /**
     * 提货 取消换券
     * @param ids
     * @param operatorId
     * @param reason
     * @return
     * @throws Exception
     */
    JSONObject unExchangeDeliveryTicket(List<String> ids, String operatorId, String reason) throws Exception;

    /**
     * 提货 配货中
     * @param ids
     * @param operatorId
     * @param reason
     * @return
     * @throws Exception
     */
    JSONObject distributionDeliveryTicket(List<String> ids, String operatorId, String reason) throws Exception;

    /**
     * 提货 取消配货状态
     * @param ids
     * @param operatorId
     * @param reason
     * @return
     * @throws Exception
     */
    JSONObject unDistributionDeliveryTicket(List<String> ids, String operatorId, String reason) throws Exception;

    /**
     * 销售券列表 by 用户
     * @param userId
     * @return
     * @throws Exception
     */
    ISortList getSalesTicketList(String userId) throws Exception;

    /**
     * 添加销售券 by 用户
     * @param userId
     * @param ticketId
     * @throws Exception
     */
    void addToSalesTicketList(String userId, String ticketId) throws Exception;


    /**
     * 修改提货券的有效期限
     * @param ids
     * @param operatorId
     * @param effectedTime
     * @param expireTime
     * @param reason
     * @return
     * @throws Exception
     */
    String modifyTicketEffectedTime(List<String> ids, String operatorId, String effectedTime, String expireTime, String reason) throws Exception;

    /**
     * Lists the tickets of one ticket type that the given user can use.
     */
    ISortList getTicketAbleUseList(String ticketTypeId, String userId) throws Exception;

    /**
     * 关联数据
     * @param id
     * @return
     * @throws Exception
     */
    JSONObject getInterObjTypeById(String id) throws Exception;

    /**
     * 提货券号码是否唯一
     * @param batchId
     * @param ticketNumber
     * @return
     */
    boolean checkTicketNumberUnique(String batchId, String ticketNumber) throws Exception;

    /**
     * 保存随机数
     * @param pBatchCoding
     * @param pTicketNumber
     * @param pRandomNumber
     * @throws Exception
     */
    void saveRandomNumber(String pBatchCoding, String pTicketNumber, String pRandomNumber) throws Exception;

    /**
     * 获取最后两位随机数
     * @param pBatchCoding
     * @param pTicketNumber
     * @return
     * @throws Exception
     */
    String getRandomNumber98to99(String pBatchCoding, String pTicketNumber) throws Exception;
}
