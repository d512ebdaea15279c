/*
 * Collects every order for a shop from the order search service page by page. It also supplies the
 * state list, field list, logistics catalogue and import filter that callers use around that
 * search. getJingdongOrders requests page one at 100 per page and reads the reported total. It
 * then fetches pages 2 onward and appends only orders whose order_id is not yet in the result. The
 * caller's search-argument object is shared and changed, since its page and page_size keys are
 * overwritten on each request. The logistics list and the import filter are read as JSON text from
 * the flex-object content store under fixed keys.
 */
package net.taltevan.isone.modules.openapi.jingdong;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.commons.Util;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.thirdinterface.IsoneThirdInterfacesEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @ClassName: JingdongOrderUtils
 * @Description: 京东订单工具类
 */
public class JingdongOrderUtils {

    public static final String WAIT_SELLER_STOCK_OUT = "WAIT_SELLER_STOCK_OUT"; // 等待出库
    public static final String SEND_TO_DISTRIBUTION_CENER = "SEND_TO_DISTRIBUTION_CENER"; // 出库
    public static final String DISTRIBUTION_CENTER_RECEIVED = "DISTRIBUTION_CENTER_RECEIVED"; // 分拣中心收货
    public static final String WAIT_GOODS_RECEIVE_CONFIRM = "WAIT_GOODS_RECEIVE_CONFIRM"; // 等待用户确认

    public static final String RECEIPTS_CONFIRM = "RECEIPTS_CONFIRM"; // 完成状态
    public static final String WAIT_SELLER_DELIVERY = "WAIT_SELLER_DELIVERY"; // 待发货
    public static final String FINISHED_L = "FINISHED_L"; // 完成
    public static final String TRADE_CANCELED = "TRADE_CANCELED"; // 取消
    public static final String LOCKED = "LOCKED"; //  已锁定
    public static final String PAY_TYPE_1 = "1";
    public static final String PAY_TYPE_2 = "2-邮局汇款"; // 邮局汇款
    public static final String PAY_TYPE_3 = "3-自提"; // 自提
    public static final String PAY_TYPE_4 = "4-在线支付"; // 在线支付
    public static final String PAY_TYPE_5 = "5-公司转帐"; // 公司转帐
    public static final String PAY_TYPE_6 = "6-银行转帐"; // 银行转帐

    /**
     * 获取京东订单
     * @param jShop
     * @param jSearchArgs
     * @return
     */
    public static JSONArray getJingdongOrders(JSONObject jShop, JSONObject jSearchArgs){
        JSONArray jResult = new JSONArray();
        try {
            int total = 0;
            int limit = 100;
            // These keys are written into the caller's own argument object, so the caller sees
            // page and page_size changed after the method returns.
            jSearchArgs.put("page","1");
            jSearchArgs.put("page_size",String.valueOf(limit));
            JSONObject jingdongResponse = IsoneThirdInterfacesEngine.jdOrderService.orderSearch(jShop,jSearchArgs);
            // Only code "0" counts as success. Any other code leaves total at 0, so no further
            // pages are requested and the initial empty array is returned.
            if(jingdongResponse.optString("code").equals("0")){
                total=jingdongResponse.optInt("total");
                jResult = jingdongResponse.optJSONArray("orderList");
            }
            // 第一页查询完成后，判断是否有多页
            if(total>0){
                // Ceiling division: a total of 250 with limit 100 gives (250+99)/100 = 3, so pages
                // 2 and 3 are fetched. A total of 100 gives 1 and the loop is skipped.
                int pageCount = (total+limit-1)/limit;
                for (int i = 2; i <=pageCount; i++) {
                    // Each call appends into the same array and returns it, so the reassignment
                    // keeps the accumulated list.
                    jResult = getJingdongOnePageOrders(jResult,jShop,jSearchArgs,String.valueOf(i));
                }
            }
        } catch (Exception e) {
            // Any exception stops paging, and whatever has been gathered so far is returned.
            e.printStackTrace();
        }
        return jResult;
    }

    /**
     * 获取一页京东订单
     * @param jResult
     * @param jShop
     * @param jSearchArgs
     * @param page
     * @return
     * @throws Exception
     */
    private static JSONArray getJingdongOnePageOrders(JSONArray jResult, JSONObject jShop, JSONObject jSearchArgs,String page)throws Exception{
        // Overwrites the shared page key before searching. A response with a non-zero code or no
        // orderList adds nothing, and that page is skipped without notice.
        jSearchArgs.put("page",page);
        JSONObject jingdongResponse = IsoneThirdInterfacesEngine.jdOrderService.orderSearch(jShop,jSearchArgs);
        if(jingdongResponse.optString("code").equals("0")){
            JSONArray jOrderList = jingdongResponse.optJSONArray("orderList");
            if(jOrderList!=null){
                for (int i = 0; i < jOrderList.length(); i++) {
                    JSONObject jOrder = jOrderList.optJSONObject(i);
                    // Skips orders whose order_id is already present, so an order returned on two
                    // pages appears once.
                    if(isNotExist(jResult,jOrder)){
                        jResult.put(jOrder);
                    }
                }
            }
        }
        return jResult;
    }

    /**
     * 是否未存在
     * @param jOrderList
     * @param jOrder
     * @return
     * @throws Exception
     */
    private static boolean isNotExist(JSONArray jOrderList,JSONObject jOrder)throws Exception{
        // Linear scan of the whole result for each candidate, so merging n orders costs about n
        // squared comparisons. A missing order_id on both sides compares as two equal empty
        // strings and counts as a duplicate.
        for (int i = 0; i < jOrderList.length(); i++) {
            JSONObject jTempOrder = jOrderList.optJSONObject(i);
            String tempOrderId = jTempOrder.optString("order_id");
            String orderId = jOrder.optString("order_id");
            if(orderId.equals(tempOrderId)){
                return false;
            }
        }
        return true;
    }


    /**
     * 获取订单状态列表（逗号分隔）
     * @return
     */
    public static String getOrderState(){
        // Produces the nine state codes comma-separated in a fixed order, starting
        // "WAIT_SELLER_STOCK_OUT,SEND_TO_DISTRIBUTION_CENER,...".
        StringBuilder order_state= new StringBuilder();
        order_state.append("WAIT_SELLER_STOCK_OUT");
        order_state.append(",").append(SEND_TO_DISTRIBUTION_CENER);
        order_state.append(",").append(DISTRIBUTION_CENTER_RECEIVED);
        order_state.append(",").append(WAIT_GOODS_RECEIVE_CONFIRM);
        order_state.append(",").append(RECEIPTS_CONFIRM);
        order_state.append(",").append(WAIT_SELLER_DELIVERY);
        order_state.append(",").append(FINISHED_L);
        order_state.append(",").append(TRADE_CANCELED);
        order_state.append(",").append(LOCKED);
        return order_state.toString();
    }

    /**
     * 获取可选字段
     * @return
     */
    public static String getOrderOptionalFields()throws Exception {
        // A fixed comma-separated list of field names to request from the search.
        String s ="order_id,vender_id,pay_type,order_total_price,order_payment,order_seller_price," +
                "freight_price,seller_discount,order_state,order_state_remark," +
                "delivery_type,invoice_info,order_remark,order_start_time,order_end_time,consignee_info," +
                "item_info_list,coupon_detail_list,return_order,vender_remark,pin,balance_used,modified," +
                "payment_confirm_time,logistics_id,waybill,vat_invoice_info,parent_order_id,order_type";
        return s;
    }


    /**
     * 获取所有京东物流信息
     * @return
     */
    public static List<JSONObject> getJingdongLogistics(){
        try {
            // The content is read as a JSON object whose "values" array holds the logistics
            // entries. A blank value, a missing array or a parse error falls through to the empty
            // list.
            String s = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent("Jingdong_Logistics_All");
            if(StringUtils.isNotBlank(s)){
                JSONObject jLogistics = new JSONObject(s);
                JSONArray jLogisticsList = jLogistics.optJSONArray("values");
                if(jLogisticsList!=null){
                    return Util.toJSONObjectList(jLogisticsList);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 如果不存在这个key则返回一个空的列表
        return new ArrayList<>();
    }


    /**
     * 判断是否可以导入
     * @param jImportFilter
     * @param jingdongOrderId
     * @return
     * @throws Exception
     */
    public static boolean isCanImport(JSONObject jImportFilter,String jingdongOrderId)throws Exception {
        // A null filter, or one without a non-blank orderIds entry, lets every order through.
        if(jImportFilter==null){
            return true;
        }
        String orderIds = jImportFilter.optString("orderIds");
        if(StringUtils.isBlank(orderIds)){
            return true;
        }
        boolean isMatch = false;
        // Each comma-separated id is matched exactly, with no trimming. For "101, 102" the second
        // piece is " 102", so order "102" does not match and the method returns false.
        String[] ids = orderIds.split(",");
        for (int i = 0; i < ids.length; i++) {
            if(jingdongOrderId.equals(ids[i])){
                isMatch = true;
                break;
            }
        }
        return isMatch;
    }

    /**
     * 订单导入时过滤器
     * @return
     */
    public static JSONObject getImportFilter()throws Exception{
        // Blank content gives null, which isCanImport treats as no filter. Malformed JSON throws
        // to the caller.
        String s = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent("JingDongOrderImport_OnlyFilter_100");
        if(StringUtils.isBlank(s)){
            return null;
        }
        return new JSONObject(s);
    }
}
