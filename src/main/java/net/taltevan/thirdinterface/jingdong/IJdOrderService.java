package net.taltevan.thirdinterface.jingdong;

import org.json.JSONObject;

/**
 * Every method takes a JSONObject request first and then its own arguments. Most of those
 * arguments are Strings, so the compiler does not check their order. The order id type is not the
 * same everywhere. getOrderVenderRemark, orderDeleteApply and orderDeleteCancelApply take a long
 * orderId, while orderVenderRemarkUpdate and the waybill and outstorage methods take the id as a
 * String. A caller must convert the id to match each signature. The three outstorage variants
 * split by store mode, Sop, Lbp and Sopl, and each has its own field set. OrderLbpOutstorage takes
 * pickTime and empName. OrderSoplOutstorage takes both pickTime and outStockTime. The Sop, Sopl
 * and Lbp waybill updates likewise name their carrier and number fields differently.
 */
public interface IJdOrderService {
    /**
     * popV2:用于订单信息比较完整时的下单实现
     * 
     * @param request
     *            必传参数：
     *            <p>
     *            order 订单详细信息对象
     *            </p>
     * 
     * @return 下单结果对象
     * @throws Exception
     */
    public JSONObject orderSearch(JSONObject request, JSONObject jsonReq) throws Exception;

    /**
     * POP:下单接口
     * 
     * @param request
     * @return
     * @throws Exception
     */
    public JSONObject getOrder(JSONObject request, String optionalFields, String top_order_id, String salePlatform) throws Exception;

    /**
     * POP:京邦达拉取订单
     * 
     * @param request
     * @return
     * @throws Exception
     */
    public JSONObject fbpOrderSearch(JSONObject request, String optionalParams, String jingdong_order_id, String order_date, String jdStatus, String vendorStatus) throws Exception;

    /**
     * POP售后:京邦达单个出库单查询
     * 
     * @param request
     * @return
     * @throws Exception
     */
    public JSONObject getFbpOrder(JSONObject request, String jd_order_id, String vendor_order_id) throws Exception;

    /**
     * POP打印清单:导出打印清单
     * 
     * @param request
     * @return
     * @throws Exception
     */
    public JSONObject orderPrint(JSONObject request, String jd_order_id, String type) throws Exception;

    /**
     * POP打印清单:获取打印清单
     * 
     * @param request
     * @return
     * @throws Exception
     */
    public JSONObject getOrderPrintData(JSONObject request, String outboundId) throws Exception;

    /**
     * POP打印清单:现货店铺订单打印清单
     * 
     * @param request
     * @return
     * @throws Exception
     */
    public JSONObject getOrderSopPrintData(JSONObject request, String orderId) throws Exception;

    /**
     * POP打印清单:控货店铺订单打印清单
     * 
     * @param request
     * @return
     * @throws Exception
     */
    public JSONObject getOrderLbpPrintData(JSONObject request, String id) throws Exception;

    /**
     * POP打印清单:货对货店铺订单打印清单
     * 
     * @param request
     * @return
     * @throws Exception
     */
    public JSONObject getOrderSoplPrintData(JSONObject request, String stockDoId) throws Exception;

    /**
     * POP出库:现货订单上传京东配货出库信息（出库并上传运单号接口）
     * 
     * @param request
     * @return
     * @throws Exception
     */
    public JSONObject OrderSopOutstorage(JSONObject request, String jdOrderId, String operator, String expWaybill, String expCode) throws Exception;

    /**
     * POP出库:控货订单上传京东配货出库信息
     * 
     * @param oid
     * @param waybillCode
     * @param pickTime
     * @param empName
     * @param logistictCode
     * @return
     * @throws Exception
     */
    public JSONObject OrderLbpOutstorage(JSONObject request, String oid, String waybillCode, String pickTime, String empName, String logistictCode) throws Exception;

    /**
     * POP出库:货对货订单上传京东配货出库信息
     * 
     * @param oid
     * @param expCode
     * @param expWaybill
     * @param operator
     * @param pickTime
     * @param outStockTime
     * @return
     * @throws Exception
     */
    public JSONObject OrderSoplOutstorage(JSONObject request, String oid, String expCode, String expWaybill, String operator, String pickTime, String outStockTime) throws Exception;

    
    /**
     * This overload of OrderSopOutstorage takes only oid and expWaybill. The five-argument form
     * also takes operator and expCode. The two forms differ in arity, so a call is never ambiguous
     * between them, even when null literals are passed.
     */
    public JSONObject OrderSopOutstorage(JSONObject request, String oid, String expWaybill) throws Exception;

    
    
    /**
     * POP出库:现货订单京东平台完成配货通知
     * 
     * @param request
     * @return
     * @throws Exception
     */
    public JSONObject OrderSopDelivery(JSONObject request, String jd_order_id, String expressCode, String expressWaybill, String delivery_Date) throws Exception;

    /**
     * POP运单生成:回写传递物流信息<仅全国配送商家(不包含LBP渠道)的现货、在库订单需要回传wordId><<<SOP>>>
     * 
     * @param wordId
     * @param thirdCode
     * @param jringBagAddr
     * @return
     * @throws Exception
     */
    public JSONObject OrderSopWaybillUpdate(JSONObject request, String orderId, String wordId, String thirdCode, String jringBagAddr) throws Exception;

    /**
     * POP运单生成:回写传递物流信息<<<<SOP)LSBP>>>>
     * 
     * @param orderId
     * @param wordId
     * @param expNo
     * @param providerCode
     * @return
     * @throws Exception
     */
    public JSONObject OrderSoplWaybillUpdate(JSONObject request, String orderId, String wordId, String expNo, String providerCode) throws Exception;

    /**
     * POP运单生成:回写传递物流信息<<<<<<LBP>>>>>>>
     * 
     * @param orderId
     * @return
     * @throws Exception
     */
    public JSONObject OrderLbpWaybillUpdate(JSONObject request, String orderId, String ts, String expressNo, String carrier) throws Exception;

    /**
     * POP订单：查询订单商家备注
     * 
     * @param request
     * @param orderId
     * @return
     * @throws Exception
     */
    public JSONObject getOrderVenderRemark(JSONObject request, long orderId) throws Exception;

    /**
     * POP订单：添加/修改商家备注
     * 
     * @param request
     * @param orderId
     * @param flag
     * @param sign
     * @param remark
     * @return
     * @throws Exception
     */
    public JSONObject orderVenderRemarkUpdate(JSONObject request, String orderId, String flag, String sign, String remark) throws Exception;

    /**
     * POP订单：港澳台模式发送订单取消<接口说明>
     * 
     * @param request
     * @param orderId
     * @param cancelType
     * @param venderId
     * @return
     * @throws Exception
     */
    public JSONObject orderDeleteApply(JSONObject request, long orderId, int cancelType, String venderId) throws Exception;

    /**
     * POP订单：查看订单表中订单编号等于参数的SQL
     * 
     * @param request
     * @param orderId
     * @return
     * @throws Exception
     */
    public JSONObject orderDeleteCancelApply(JSONObject request, long orderId) throws Exception;
}
