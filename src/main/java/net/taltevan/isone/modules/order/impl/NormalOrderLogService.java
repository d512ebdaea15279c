/*
 * Stores order logs and order update error logs in the pigeon engine as JSON text under generated
 * ids, and indexes them in named sorted lists. addLog writes the log text, then adds a list entry
 * keyed by a time-derived string; getLogs reads a range of that list and loads each entry's text
 * back as JSON. updateOrderStateAndAddLog checks an order, changes one of its states, logs the
 * change and starts the automatic follow-up. When any of those steps throws, it writes an OLT120
 * log with the error and stack trace. An older layout, one object per order holding one array per
 * log type, is read by getOrderLog and getOldLogs.
 */
package net.taltevan.isone.modules.order.impl;

import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.jobs.impl.JavascriptTask;
import net.taltevan.isone.modules.merchant.bean.MerchantType;
import net.taltevan.isone.modules.order.IOrderLogService;
import net.taltevan.isone.modules.order.OrderAddHelper;
import net.taltevan.isone.modules.order.OrderCancelHelper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderStateType;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.order.orderrule.OrderStateAutoDealHelper;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NormalOrderLogService implements IOrderLogService {
    /**
     * Set through setPigeon and used by every list, content and id call, so it must be set before
     * those methods run.
     */
    IPigeonEngine pigeon;

    /**
     * Example: order "O1" with type OLT120 gives "O1_OLT120_OrderLog", so each pair of order and
     * log type has its own list.
     */
    public String buildListName(String orderId, OrderLogType orderLogType) throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append(orderId);
        sb.append("_");
        sb.append(orderLogType.name());
        sb.append("_OrderLog");
        return sb.toString();
    }

    public ISortList getSortList(String listName) throws Exception {
        return pigeon.getListFactory().getList(listName, Boolean.TRUE);
    }

    public String buildLogId() throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append("OrderLog_");
        sb.append(pigeon.getIdGenerator().getId("OrderLog"));
        return sb.toString();
    }

    @Override
    public void addLog(String orderId, OrderLogType orderLogType, JSONObject jLog) throws Exception {
        String orderLogListName = buildListName(orderId, orderLogType);
        // The key comes from the time in whole seconds formatted to width 11, so logs written in
        // the same second share a key; it is stored both as the list key and as the log's "pos".
        String time = getKey(System.currentTimeMillis());
        String orderLogId = buildLogId();
        jLog.put("id", orderLogId);
        jLog.put("pos", time);

        SortListObject sortListObject = new SortListObject();
        sortListObject.setKey(time);
        sortListObject.setObjid(orderLogId);

        // The content is saved before the list entry is added, so an entry found in the list
        // already points at stored text.
        pigeon.getFlexObjectFactory().saveContent(orderLogId, jLog.toString());
        //自定义列表
        getSortList(orderLogListName).add(sortListObject);

    }

    private String getKey(long useDateTime){
    	long time = useDateTime/1000;
    	return CommonTools.getRevertComparableString(time, 11);
    }

    @Override
    public JSONArray getLogs(String orderId, OrderLogType orderLogType) throws Exception {
        // Passes start 0 and limit -1 straight to getRange.
        return getLogs(orderId, orderLogType, 0, -1);
    }

    @Override
    public JSONArray getLogs(String orderId, OrderLogType orderLogType, int start, int limit) throws Exception {
        String orderLogListName = buildListName(orderId, orderLogType);
        ISortList sortList = getSortList(orderLogListName);
        if(sortList == null) {
            return new JSONArray();
        }
        List<SortListObject> sortListObjectList = sortList.getRange(start, limit);
        if(sortListObjectList == null || sortListObjectList.size() == 0) {
            return new JSONArray();
        }
        // keepNull is false here, so entries whose stored text is blank are dropped and the array
        // may hold fewer items than the range.
        List<JSONObject> orderLogList = getListData(sortListObjectList, Boolean.FALSE);
        return new JSONArray(orderLogList);
    }

    @Override
    public ISortList getLogList(String orderId, OrderLogType orderLogType) throws Exception{
    	String orderLogListName = buildListName(orderId, orderLogType);
        return getSortList(orderLogListName);
    }


    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception {
        if (sortList == null || sortList.size() == 0) {
            return new Vector<JSONObject>();
        }
        List<String> objIds = new Vector<String>();
        for (SortListObject sobj : sortList) {
            String objId = sobj.getObjid();
            objIds.add(objId);
        }
        return getListDataByIds(objIds, keepNull);
    }

    @Override
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (ids == null || ids.size() == 0) {
            return result;
        }
        // With keepNull true, each blank content adds a null so the result keeps one slot per
        // returned string; with false, blanks are skipped.
        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
        for (String s : lists) {
            if (StringUtils.isBlank(s)) {
                if (keepNull) {
                    result.add(null);
                }
                continue;
            }
            result.add(new JSONObject(s));
        }
        return result;
    }

    //为单个订单日志拼接id
    public String getId(String orderId) throws Exception{
    	return orderId + "_OrderLog";
    }

    //为某一订单的多个日志拼接logId
    public String getLogId(OrderLogType orderLogType) throws Exception{
    	return "logType_" + orderLogType;
    }

    //获取对应订单的日志
    public JSONObject getOrderLog(String orderId) throws Exception{
    	String id = getId(orderId);
    	String s = pigeon.getFlexObjectFactory().getContent(id);
    	// With nothing stored, a fresh object holding only its id is returned, so getOldLogs can
    	// read from it without a null check.
    	if(StringUtils.isBlank(s)){
    		JSONObject jOrderLog = new JSONObject();
    		jOrderLog.put("id", id);
    		return jOrderLog;
    	}else{
    		return new JSONObject(s);
    	}

    }

    @Override
    public JSONArray getOldLogs(String orderId , OrderLogType orderLogType) throws Exception{
    	JSONObject jOrderLog = getOrderLog(orderId);
    	String logId = getLogId(orderLogType);
    	// optJSONArray returns null when the order object has no array under "logType_" plus the
    	// type.
    	return jOrderLog.optJSONArray(logId);
    }





	@Override
	public void updateOrderStateAndAddLog(HttpServletRequest request ,
			String userId, String orderId, OrderStateType type,
			OrderState toState, OrderLogType orderLogType,
			String logDescription , MerchantType merchantType) throws Exception {
		JSONObject jUpdateStateLog = new JSONObject();
		JSONObject jOldOrder;
		JSONObject jStates;
		StackTraceElement[] stackTraceElements = null;
		OrderState processState;
		boolean isErr = Boolean.FALSE;
		String errMsg = "";
		String realName = "";
		String ip = "";
		try{
			//取出对应orderId的订单
			jOldOrder = IsoneOrderEngine.orderService.getOrder(orderId);
            // The cancel and approval checks are skipped when the approval state itself is being
            // changed, or when the order is a pack order.
            if(!(type == OrderStateType.approvalState || OrderUtil.getOrderType(jOldOrder) == OrderType.pack)){
    			//获得订单states
    			jStates = OrderUtil.getStates(jOldOrder);
    			//获得订单processState
    			processState = OrderUtil.getProcessStateValue(jStates);
    			switch (processState) {
    				// 该订单已取消
    				case p111:
    	                // A cancelled order is left unchanged; this return leaves isErr false, so
    	                // no failure log is written.
    	                System.out.print("当前订单已取消，不允许修改。");
    	                return;
    	         	default:
    	         		JSONObject jCheckResult = OrderCancelHelper.checkOrderApprovalInfo(jOldOrder);
	                    int resultState = jCheckResult.optInt("result");
	                    // A result of 0, or a missing result, which optInt also reads as 0, stops
	                    // the change after printing the info text.
	                    if (resultState == 0) {
	                        System.out.print(jCheckResult.optString("info"));
	                        return ;
	                    }

    			}
            }
			//获取IP地址
			if(request != null){
				ip = OrderAddHelper.getRequestIP(request);
		    }else{
		    	// Without a request, the log records a fixed text in place of a client IP.
		    	ip = "系统IP";
		    }
			//获取当前用户真实姓名
			if (StringUtils.isNotBlank(userId)) {
	            JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);
	            if (jUser != null) {
	            	realName = UserUtil.getRealName(jUser);
	            }
	        }

			jUpdateStateLog.put("ip", ip);
			jUpdateStateLog.put("userId", userId);
			jUpdateStateLog.put("realName", realName);
			jUpdateStateLog.put("time", String.valueOf(System.currentTimeMillis()));

			jUpdateStateLog.put("description", logDescription);

			// The old state is read before updateOrderState runs, so the log keeps both the before
			// and after values.
			OrderState oldOrderState = type.getState(jOldOrder);
			jUpdateStateLog.put("oldValueId", oldOrderState.name());
	        jUpdateStateLog.put("oldValue", oldOrderState.getDesc());

			jUpdateStateLog.put("newValueId", toState.name());
			jUpdateStateLog.put("newValue", toState.getDesc());
			// 商户类型 可以为null，则默认为普通商户
			if(merchantType == null){
				merchantType = MerchantType.common;
			}
			 //更新订单状态
            IsoneOrderEngine.orderService.updateOrderState(jOldOrder, type, toState, userId, merchantType, request);
            //添加日志
            IsoneOrderEngine.orderLogService.addLog(orderId, orderLogType, jUpdateStateLog);
            //doOrderStateAutoDeal方法,是对订单状态改变的自动对接
            OrderStateAutoDealHelper.doOrderStateAutoDeal(request, jOldOrder, userId, "对接日志记录");
		}catch(Exception ex){
			isErr = Boolean.TRUE;
			errMsg = ex.getMessage();
			stackTraceElements = ex.getStackTrace();
			System.out.println("改变订单状态失败，方法为：NormalOrderLogService.updateOrderStateAndAddLog，异常信息为："+errMsg);
			// The exception is rethrown after its message and stack frames are kept for the
			// finally block.
			throw ex;
		}
		finally{
				//记录失败日志
				if(isErr){

					// The failure log reuses jUpdateStateLog, so it holds whatever fields were
					// filled before the throw, with the description replaced.
					StringBuffer sb = new StringBuffer(StringUtils.defaultString(logDescription));
					StringBuffer sb2 = new StringBuffer();
					try{
						sb.append("<BR/>");
						sb.append(errMsg);
						if(stackTraceElements != null){
							for (StackTraceElement steTemp : stackTraceElements) {
								sb2.append(steTemp.toString());
								sb2.append("<BR/>");
							}
							if(sb2.length() > 0){
								int sb2Length = sb2.length();
								// Each frame is followed by "<BR/>", which is five characters, so
								// deleting the last five removes only the trailing separator.
								sb2.delete(sb2Length - 5, sb2Length);
							}
						}
						jUpdateStateLog.put("description", sb.toString());

						jUpdateStateLog.put("descriptionDetail", sb2.toString());
						IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateStateLog);
					}catch(Exception ex){
						// A failure while writing the failure log is printed and swallowed, so it
						// does not replace the original exception.
						System.out.println("记录订单失败日志失败，方法为：NormalOrderLogService.updateOrderStateAndAddLog，异常信息为："+ex.getMessage());
						ex.printStackTrace();
					}
				}
		}
	}

    @Override
    public void saveErrorLog(JSONObject jLog) throws Exception {
        String id = getOrderUpdateLogId();
        long curTime = System.currentTimeMillis();
        String key = getKey(curTime);
        jLog.put("id", id);
        // createTime holds raw milliseconds, while the list key is built from seconds by getKey.
        jLog.put("createTime", curTime);

        SortListObject sortListObject = new SortListObject();
        sortListObject.setKey(key);
        sortListObject.setObjid(id);

        pigeon.getFlexObjectFactory().saveContent(id, jLog.toString());
        //自定义列表
        getOrderErrorLogList("head_merchant").add(sortListObject);

        //异常日志提交队列
        JSONObject params = new JSONObject();
        params.put("ids", id);
        JSONObject jParams = new JSONObject();
        jParams.put("appId", "orderUpdateExceptionLog");
        jParams.put("pageId", "services/OrderUpdateLogBuildIndex.jsx");
        jParams.put("params", params);

        JavascriptTask task = new JavascriptTask();
        task.init(jParams.toString());
        // The saved log id is passed to a JavascriptTask in its "ids" parameter, and the task is
        // submitted to the order task runner with 0 as the second argument.
        IsoneJobsEngine.orderTaskRunner.submit(task, 0);
    }

    //生成订单更新异常日志id
    public String getOrderUpdateLogId() throws Exception {
        return "orderUpdateExceptionLogObj_log_" + pigeon.getIdGenerator().getId("orderUpdateExceptionLog");
    }
    //获取订单更新异常日志对应的list
    @Override
    public ISortList getOrderErrorLogList(String merchantId) throws Exception {
        String listName = "orderUpdateExceptionLogList_all_" + merchantId;
        return getSortList(listName);
    }

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

}
