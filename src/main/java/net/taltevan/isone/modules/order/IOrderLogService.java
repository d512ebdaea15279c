/*
 * Declares the order-log operations, keyed by order id and OrderLogType: writing a JSON log
 * record, and reading logs back as a JSONArray, a paged JSONArray, an ISortList or an older
 * "&"-separated form. It also declares a call that updates the order state and adds a log in one
 * step, a batch fetch by ids, and storage and listing of error logs. No implementation is given
 * here, so each behaviour beyond the signatures rests with the implementing class.
 */
package net.taltevan.isone.modules.order;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.modules.merchant.bean.MerchantType;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderStateType;
import net.taltevan.pigeon.list.ISortList;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IOrderLogService {

    /**
     * Files one JSON log record under the given order id and log type.
     */
    public void addLog(String orderId, OrderLogType orderLogType,
                       JSONObject jLog) throws Exception;

    /**
     * 描述:根据日志类型，获取订单日志
     *
     * @param orderId
     * @param orderLogType
     * @return
     * @throws Exception
     */
    public JSONArray getLogs(String orderId, OrderLogType orderLogType)
            throws Exception;

    /**
     * Paged form of getLogs that takes a start position and a count alongside the order id and log
     * type.
     */
    public JSONArray getLogs(String orderId, OrderLogType orderLogType, int start, int count)
            throws Exception;

    /**
     * 获取订单某类日志的列表
     *
     * @param orderId
     * @param orderLogType
     * @return
     * @throws Exception
     */
    public ISortList getLogList(String orderId, OrderLogType orderLogType)
            throws Exception;

    /**
     * 描述: 获取旧式的订单日志
     *
     * @brief: 旧式的订单日志用"&"分割
     */
    public JSONArray getOldLogs(String orderId, OrderLogType orderLogType)
            throws Exception;

    /**
     * 供外部(非模块)调用，支持多订单状态和附加信息,更新某类日志并修改订单状态
     *
     * @param oState
     * @throws Exception
     */
    public void updateOrderStateAndAddLog(HttpServletRequest req, String orderId, String updateKey,
                                          OrderStateType orderState, OrderState oState, OrderLogType olt, String moreInfo,
                                          MerchantType mt) throws Exception;

    /**
     * Fetches JSON records for a list of ids; the deleteNotFound flag is passed through to the
     * implementation.
     */
    public List<JSONObject> getListDataByIds(List<String> ids, boolean deleteNotFound)
            throws Exception;

    /**
     * Stores one error log given as a JSON object; getOrderErrorLogList reads such logs back as a
     * list.
     */
    public void saveErrorLog(JSONObject jErrorLog)
            throws Exception;

    /**
     * Returns the error-log list named by listId as an ISortList.
     */
    public ISortList getOrderErrorLogList(String listId)
            throws Exception;
}
