package net.taltevan.isone.modules.deliveryticket.service;

import java.util.List;

import net.taltevan.isone.modules.deliveryticket.bean.DeliveryTicketBatch;
import net.taltevan.pigeon.list.ISortList;

/**
 * Batch service. The status-change methods take a list of batch ids plus an operator and reason,
 * and return a string result code.
 */
public interface IDeliveryTicketBatchService {

    /**
     * 添加
     *
     * @param deliveryTicketBatch
     * @return
     * @throws Exception
     */
    String addDeliveryTicketBatch(DeliveryTicketBatch deliveryTicketBatch) throws Exception;

    /**
     * 修改
     *
     * @param deliveryTicketBatch
     * @throws Exception
     */
    void updateDeliveryTicketBatch(DeliveryTicketBatch deliveryTicketBatch) throws Exception;

    /**
     * 查询单个 by id
     *
     * @param id
     * @return
     * @throws Exception
     */
    DeliveryTicketBatch getDeliveryTicketBatch(String id) throws Exception;

    /**
     * 查询多个 by 多个id
     *
     * @param ids
     * @return
     * @throws Exception
     */
    List<DeliveryTicketBatch> getDeliveryTicketBatchByIds(List<String> ids) throws Exception;

    void addIndexingQue(String objId) throws Exception;

    /**
     * 提货券批次编码是否唯一
     *
     * @param ticketTypeId
     * @param batchCoding
     * @return
     * @throws Exception
     */
    boolean checkTicketBatchCodingUnique(String ticketTypeId, String batchCoding) throws Exception;

    /**
     * In the shown implementation the argument is a ticket type id. The list holds one entry per
     * batch of that type, keyed by creation time.
     */
    ISortList getDeliveryTicketBatchList(String parentId) throws Exception;

    /**
     * 冻结提货券批次
     *
     * @param ids
     * @return
     * @throws Exception
     */
    String freezeDeliveryTicketBatch(List<String> ids, String operatorId, String reason) throws Exception;

    /**
     * The shown implementation returns "0" on success, "-1" for null or empty ids, "-2" when the
     * state check fails, and "-3" on an exception.
     */
    String unFreezeDeliveryTicketBatch(List<String> ids, String operatorId, String reason) throws Exception;

    String invalidDeliveryTicketBatch(List<String> ids, String operatorId, String reason) throws Exception;

    String unInvalidDeliveryTicketBatch(List<String> ids, String operatorId, String reason) throws Exception;

}
