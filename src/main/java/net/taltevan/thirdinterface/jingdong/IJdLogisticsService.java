package net.taltevan.thirdinterface.jingdong;

import java.util.Date;

import org.json.JSONObject;

/**
 * 京东物流相关服务
 * 
 * 
 */
public interface IJdLogisticsService {
    /**
     * POP:查询签约物流公司
     * 
     * @return
     * @throws Exception
     */
    public JSONObject getLogisticsCarriersList() throws Exception;

    /**
     * POP:查询仓库列表
     * 
     * @return
     * @throws Exception
     */
    public JSONObject getLogisticsWarehouseList() throws Exception;

    /**
     * POP:商品导入:NEW V2(新增)
     * 
     * @param jsonreq
     * @return
     * @throws Exception
     */
    public JSONObject logisticsSkuAdd(JSONObject jsonreq) throws Exception;

    /**
     * POP:商品导入:UPDATE V2(更新)
     * 
     * @param jsonreq
     * @return
     * @throws Exception
     */
    public JSONObject logisticsSkuUpdate(JSONObject jsonreq) throws Exception;

    /**
     * POP:库存查询:
     * 
     * @param warehouseId
     * @param outerSkuCodeSet
     * @param page
     * @return
     * @throws Exception
     */
    public JSONObject logisticsStockSearch(String warehouseId, String outerSkuCodeSet, int page) throws Exception;

    /**
     * POP:查询单一商品
     * 
     * @param warehouseId
     * @param outerSkuCode
     * @return
     * @throws Exception
     */
    public JSONObject getLogisticsSku(String warehouseId, String outerSkuCode) throws Exception;

    /**
     * POP入库:查询入库单
     * 
     * @param outerOrderCode
     * @return
     * @throws Exception
     */
    public JSONObject getLogisticsPo(String outerOrderCode) throws Exception;

    /**
     * POP入库:新增入库单
     * 
     * @param outerOrderCode
     * @param warehouseId
     * @param logisticsId
     * @param vendorId
     * @param expectTime
     * @param linkMan
     * @param contactWay
     * @param remark
     * @param outerSkuCodeNumSet
     * @param skuPrice
     * @return
     * @throws Exception
     */
    public JSONObject logisticsPoAdd(String outerOrderCode, String warehouseId, String logisticsId, String vendorId, String expectTime, String linkMan, String contactWay, String remark,
            String outerSkuCodeNumSet, String skuPrice) throws Exception;

    /**
     * POP出库:取消出库单
     * 
     * @param outerOrderCode
     * @return
     * @throws Exception
     */
    public JSONObject logisticsOrderDelete(String outerOrderCode) throws Exception;

    /**
     * POP出库:查询出库单
     * 
     * @param outerOrderCode
     * @return
     * @throws Exception
     */
    public JSONObject getLogisticsOrder(String outerOrderCode) throws Exception;

    /**
     * POP出库:查询出库单是否生成
     * 
     * @param outerOrderCodeSet
     * @param warehouseId
     * @return
     * @throws Exception
     */
    public JSONObject logisticsOrderSearch(String outerOrderCodeSet, String warehouseId) throws Exception;

    /**
     * POP售后:查询返厂申请单
     * 
     * @param returnOrder
     * @return
     * @throws Exception
     */
    public JSONObject getLogisticsReturnorder(String returnOrder) throws Exception;

    /**
     * POP售后:订单的反选过程
     * 
     * @param returnOrder
     * @param linkMan
     * @param phone
     * @param outerOrderId
     * @param appointmentTime
     * @param backDDType
     * @param backDZType
     * @param storageId
     * @param remark
     * @param address
     * @return
     * @throws Exception
     */
    public JSONObject logisticsReturnorderAdd(String returnOrder, String linkMan, String phone, String outerOrderId, Date appointmentTime, String backDDType, String backDZType, String storageId,
            String remark, String address) throws Exception;

    /**
     * POP售后:取消返厂申请单
     * 
     * @param returnOrder
     * @return
     * @throws Exception
     */
    public JSONObject logisticsReturnorderCancle(String returnOrder) throws Exception;

    /**
     * POP出库:新增出库单V2
     * 
     * @param jsonreq
     * @return
     * @throws Exception
     */
    public JSONObject logisticsOrderAdd(JSONObject jsonreq) throws Exception;

    /**
     * POP入库:新增入库单V2
     * 
     * @param pid
     * @param warehouseId
     * @param vendorId
     * @param logisticsId
     * @param expectTime
     * @param linkMan
     * @param contactWay
     * @param remark
     * @param skuDataSet
     * @return
     * @throws Exception
     */
    public JSONObject logisticsOtherInstoreAdd(String pid, String warehouseId, String vendorId, String logisticsId, String expectTime, String linkMan, String contactWay, String remark,
            String skuDataSet) throws Exception;

    /**
     * POP入库:新增入库单V2
     * 
     * @param jsonData
     * @return
     * @throws Exception
     */
     public JSONObject logisticsOtherInstoreAdd(String jsonData) throws Exception;
     
    /**
     * POP出库:新增其他出库单
     * 
     * @param request
     * @return
     * @throws Exception
     */
     public JSONObject logisticsOtherOutstoreAdd(JSONObject request) throws Exception;
    /**
     * POP出库:查询其他出库单
     * 
     * @param pid
     * @return
     * @throws Exception
     */
     public JSONObject getLogisticsOtherOutstore(String pid) throws Exception;

    /**
     * POP出库:查询其他出库单
     * 
     * @param operate_user
     * @param order_id
     * @return
     * @throws Exception
     */
     public JSONObject getLogisticsOtherOutstore(String operate_user, String order_id) throws Exception;
     
    /**
     * POP运单生成:商家订单推送物流系统接口
     * 
     * @param order
     * @return
     * @throws Exception
     */
     public JSONObject waybillSend(JSONObject order) throws Exception;    
    /**
     * POP物流跟踪:订单物流跟踪接口
     * 
     * @param waybill
     * @return
     * @throws Exception
     */
     public JSONObject getTrace(String waybill) throws Exception; 
}
