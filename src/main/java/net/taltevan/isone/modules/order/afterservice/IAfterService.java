/*
 * Contract of the after-sales order service together with the string codes stored in after-sales
 * records. The codes fall into groups for sort lists, item fields and order fields. Values such as
 * "0" and "1" recur across groups, so a stored value has meaning only together with the field it
 * came from. The methods cover adding and updating return, exchange and refund orders and loading
 * them by id or alias code. They also cover listing through ISortList, issuing numbers and ids,
 * and boolean exec checks on an order, an item or a refund order.
 */
package net.taltevan.isone.modules.order.afterservice;

import java.util.List;

import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IAfterService {
    // for sort list;
    public static final String PROTOCOL_WAIT_SELLERCONFIRM = "protocol_wait_sellerconfirm";
    public static final String REFUND_DEAL = "refund_deal";
    public static final String REFUND_SUCCESS = "refund_success";
    public static final String REFUND_FAILURE = "refund_failure";
    public static final String REFUND_1 = "refund_1";
    public static final String REFUND_2 = "refund_2";
    /**
     * Same strings as the two return-order source constants in AfterServiceConstant, so either set
     * of names matches the same stored value.
     */
    public static final String REFUND_ORDER = "order";
    public static final String REFUND_AFTERSERVICE = "afterService";
    public static final String RETURNPRODUCTORDER = "returnProduct";
    public static final String BARTERPRODUCTORDER = "barterProduct";
    public static final String REJECTPRODUCTORDER = "rejectProduct";


    // for items
    public static final String APPROVE_STATE_N = "0";
    public static final String APPROVE_STATE_Y = "1";
    /**
     * Sales order states are the strings "-1" through "4"; being strings, they have no numeric
     * order unless parsed.
     */
    public static final String SALES_ORDER_STATE_C = "-1";
    public static final String SALES_ORDER_STATE_N = "0";
    public static final String SALES_ORDER_STATE_P = "1";
    public static final String SALES_ORDER_STATE_NP = "2";
    public static final String SALES_ORDER_STATE_D = "3";
    public static final String SALES_ORDER_STATE_Y = "4";
    public static final String REFUND_STATUS_YN = "-1";
    public static final String REFUND_STATUS_N = "0";
    public static final String REFUND_STATUS_Y = "1";
    public static final String REFUND_STATUS_P = "2";
    public static final String REFUND_STATUS_I = "3";//入库
    public static final String RETURN_STATUS_N = "0";
    public static final String RETURN_STATUS_Y = "1";
    public static final String CHANGE_STATUS_N = "0";
    public static final String CHANGE_STATUS_D = "1";
    public static final String CHANGE_STATUS_Y = "2";
    public static final String APPROVAL_STATUS_N = "0";
    public static final String APPROVAL_STATUS_Y = "1";
    public static final String APPROVAL_STATUS_NOT = "2";

    // for order
    public static final String DELIVERY_STATE_N = "0";
    public static final String DELIVERY_STATE_Y = "1";
    public static final String WAREHOUSING_STATE_N = "0";
    public static final String WAREHOUSING_STATE_Y = "1";
    public static final String CANCEL_STATE_N = "0";
    public static final String CANCEL_STATE_Y = "1";
    public static final String APPLYAFTERSERVICE_N = "0";
    public static final String APPLYAFTERSERVICE_Y = "1";
    /**
     * AfterReturnOrderHelper writes only W and U into confirmState.value, each with a label from
     * getCusConfirmStateDesc; that lookup gives the rejection label for N and for any unknown
     * code.
     */
    public static final String CUS_CONFIRM_W = "0";//等待客户确认
    public static final String CUS_CONFIRM_Y = "1";//客户确认通过
    public static final String CUS_CONFIRM_N = "2";//客户确认不通过
    public static final String CUS_CONFIRM_U = "3";//客户无需确认

    public IPigeonEngine getPigeon();

    /**
     * 添加换货或退货订单
     *
     * @param jOrder        换货或退货订单信息
     * @param sOrderType    订单类型
     * @param sTargetUserId 操作用户id
     * @param sOrderEntry   前端或后端
     * @param content       操作内容
     */
    public String addOrder(JSONObject jOrder, String sOrderType, String sTargetUserId, String sOrderEntry, String content) throws Exception;

    public void updateOrder(String sOrderId, JSONObject jOrder) throws Exception;

    public void addIndexingQue(String sOrderId) throws Exception;

    public void updateRefundOrder(JSONObject jRefundOrder, String sOrderId) throws Exception;

    public boolean checkBarter2NewOrderNotGiveIntegral(JSONObject jBarterOrder) throws Exception;

    public JSONObject getOrder(String sOrderId) throws Exception;

    public JSONObject getOrderByAliasCode(String sAliasCode) throws Exception;

    public JSONObject getOrderByAliasCode(String sAliasCode, boolean bIgnoreLowerCase) throws Exception;

    public ISortList getList(String sUserId, String sListType) throws Exception;

    public ISortList getListAll(String sListType) throws Exception;

    public boolean execAfterSales(JSONObject jOrder) throws Exception;

    public boolean execAfterSales4Item(JSONObject jItem) throws Exception;

    public boolean execRefund(JSONObject jRefundOrder) throws Exception;

    public String setNewItemId(String sTradeCode) throws Exception;

    public String getRefundNumber() throws Exception;

    public String getAliasCode() throws Exception;

    public String getDeductionId(String number) throws Exception;

    public boolean updateAfterSalesItems(String sOrderId, JSONObject jOrder) throws Exception;

    public boolean updateBarterOrderNewItems(String barerOrderId, JSONArray jSnapshots) throws Exception;

    public List<JSONObject> getListData(List<SortListObject> lList, boolean errorLogLevel) throws Exception;

    public List<JSONObject> getListDataByIds(List<String> lIds, boolean blog) throws Exception;

    public void updateToInStorage(String id, JSONObject jOrder) throws Exception;

    public void updateToCancel(String id, JSONObject jOrder) throws Exception;
}
