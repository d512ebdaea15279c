package net.taltevan.isone.modules.deliveryticket.service;

import java.util.List;

import net.taltevan.isone.modules.deliveryticket.bean.DeliveryTicketType;
import net.taltevan.pigeon.list.ISortList;

/**
 * Ticket type service. checkTicketTypeCodingUnique returns true when the coding is already taken,
 * as its own doc states. The batch service's checkTicketBatchCodingUnique follows the same
 * convention.
 */
public interface IDeliveryTicketTypeService {

    /**
     * 添加
     *
     * @param deliveryTicketType
     * @param pOwnerID
     * @param pParentID
     * @return new deliveryTicketTypeId
     */
    String addDeliveryTicketType(DeliveryTicketType deliveryTicketType, String pOwnerID, String pParentID) throws Exception;

    /**
     * 修改
     *
     * @param deliveryTicketType
     * @throws Exception
     */
    void updateDeliveryTicketType(DeliveryTicketType deliveryTicketType) throws Exception;

    /**
     * 查询单个 by id
     * @param id
     * @return
     * @throws Exception
     */
    DeliveryTicketType getDeliveryTicketType(String id) throws Exception;

    /**
     * 查询多个 by 多个id
     * @param ids
     * @return
     * @throws Exception
     */
    List<DeliveryTicketType> getDeliveryTicketTypeByIds(List<String> ids) throws Exception;

    /**
     * 索引
     * @param objId
     * @throws Exception
     */
    void addIndexingQue(String objId) throws Exception;

    /**
     * 提货券Coding 是否唯一
     * @param parentId
     * @param deliveryTicketCoding
     * @return true-不唯一，false-唯一
     * @throws Exception
     */
    boolean checkTicketTypeCodingUnique(String parentId, String deliveryTicketCoding, String oldDeliveryTicketCoding) throws Exception;

    /**
     *  parentIds对应的所有提货券类型列表 by 提货券parentId
     * @param parentId
     * @return
     * @throws Exception
     */
    ISortList getDeliveryTicketTypeList(String parentId, String ownerId) throws Exception;

}
