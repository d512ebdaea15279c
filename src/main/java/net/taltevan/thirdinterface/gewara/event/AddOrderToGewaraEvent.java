/*
 * Event handler that locks the chosen seats for a movie order through the Gewara service and links
 * the returned Gewara trade number to the local order. It reads the order and the audit values
 * from the event context and builds one ticket-order request from all order items. On success it
 * writes the trade number into the order object and stores the mapping through code2OrderService.
 * Once an order passes the filters, an order log entry is written whether the lock succeeds or
 * fails, and failures are rethrown to the caller. condition is the rule that OrderRuleHelper
 * checks each order against.
 */
package net.taltevan.thirdinterface.gewara.event;

import java.util.Map;

import net.taltevan.isone.modules.IsoneMovieEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.movie.MovieSysArgumentUtil;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;
import net.taltevan.thirdinterface.IsoneThirdInterfacesEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单添加到格瓦拉事件
 *
 */
public class AddOrderToGewaraEvent implements EventHandler {

	/**
	 * Name returned by getEventName, set through setEventName.
	 */
	private String eventName;
	/**
	 * Rule expression checked by OrderRuleHelper.isMatch before any work is done, set through
	 * setCondition.
	 */
	private String condition;

    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {

        // Context values are read by key and cast to String, so a value of another type raises
        // ClassCastException before any filtering.
        String orderId = (String) ctx.get("order_id");

        String userId = (String) ctx.get("order_update_userId");
        String realName = (String) ctx.get("order_update_userName");
        String time = (String) ctx.get("order_update_time");
        String ip = (String) ctx.get("order_update_ip");
        Object o = ctx.get("order_object");
        // The missing-order check runs before the filters, so even an order that would be skipped
        // throws if order_object is absent.
        if(o == null){
        	throw new Exception("订单对象为空。");
        }
        JSONObject jOrder = (JSONObject) o;

        // Orders that fail the configured condition, non-movie orders and orders of the local
        // movie source return 1 without calling Gewara or writing a log.
        if(!OrderRuleHelper.isMatch(jOrder, condition)){
        	return 1;
        }
        //非电影院订单忽略
        OrderType orderType = OrderUtil.getOrderType(jOrder);
        if(!orderType.equals(OrderType.movie)){
        	return 1;
        }
        //本地电影数据来源（电影列表类型不为"1"）的订单没有格瓦拉场次，忽略
        if(!"1".equals(MovieSysArgumentUtil.getListMovieType())){
        	return 1;
        }

        // errMsg stays null on success. The catch block fills it before the finally block reads it
        // to choose the log type.
        String errMsg = null;

        //事件处理异常捕获。
        try {
        		//获取订单关键参数。
	        	String mpid = "";//场次id。
	        	String language = "";//语言
	        	String edition = "";//版本
	        	String seatLabel = "";//座位号

	        	JSONArray orderItems = OrderUtil.getItems(jOrder);
	        	if(orderItems != null){
	        		int length = orderItems.length();
	        		// mpid, language and edition are overwritten for each item, so the last item's
	        		// values are sent. Seat numbers are joined with commas, e.g. items with
	        		// seatNum 5 and 6 give "5,6". With no items, all four values stay empty.
	        		for(int i = 0; i < length; i++){
	        			JSONObject jItem = orderItems.optJSONObject(i);
	        			mpid = jItem.optString("arrangeCode");
	        			language = jItem.optString("language");
	        			edition = jItem.optString("edition");
	        			if(length-1 == i){
	        				seatLabel = seatLabel+jItem.optString("seatNum");
	        			}else{
	        				seatLabel = seatLabel+jItem.optString("seatNum")+",";
	        			}
	        		}
	        	}
	        	//获取配送信息，获取下单用户的手机号码。
	        	JSONObject jDeliveryInfo = OrderUtil.getDeliveryInfo(jOrder);

	        	JSONObject jTicketOrder = new JSONObject();
	        	jTicketOrder.put("mpid", mpid);
	        	jTicketOrder.put("language", language);
	        	jTicketOrder.put("edition", edition);
	        	jTicketOrder.put("seatLabel", seatLabel);
	        	jTicketOrder.put("ukey", userId);
	        	// ukey is the updating user's id taken from the context, not a field of the order.
	        	jTicketOrder.put("mobile", jDeliveryInfo.optString("mobile"));

	        	//调用格瓦拉接口下单锁定影院座位。
	        	JSONObject jResult = IsoneThirdInterfacesEngine.gewaraService.addTicketOrder(jTicketOrder);
	        	// Any code other than "0" is a failure, and both the code and the error text go
	        	// into the exception message.
	        	if(!"0".equals(jResult.optString("code"))){
	        		throw new Exception("下单锁定影厅座位失败失败code"+jResult.optString("code")+"，失败原因:"+jResult.optString("error"));
	        	}
	        	//判断返回的ticketOrder及其tradeno是否为空。
	        	JSONObject ticketOrder = jResult.optJSONObject("ticketOrder");
	        	if(ticketOrder == null){
	        		throw new Exception("下单锁定影厅座位失败失败，失败原因:返回为空!");
	        	}
	        	// A blank tradeno also counts as failure, since it is the value stored in the
	        	// order and in the mapping below.
	        	if(StringUtils.isBlank(ticketOrder.optString("tradeno"))){
	        		throw new Exception("下单锁定影厅座位失败失败，失败原因:返回订单号为空!");
	        	}

	        	//存放电影票的第三方订单id
	        	jOrder.put("thirdOrderCode", ticketOrder.optString("tradeno"));

	        	//保存格瓦拉订单号和系统订单id的关系
	        	String sellerId = OrderUtil.getSellerId(jOrder);
	        	// The mapping is saved per seller, using the seller id read from the order.
	        	IsoneMovieEngine.code2OrderService.saveOrderCode2OrderId(sellerId, orderId, ticketOrder.optString("tradeno"));

        } catch (Exception ex){
        	ex.printStackTrace();
        	errMsg = ExceptionUtil.getStackMsg(ex);
        	// The exception is rethrown after errMsg is set, so the log below is still written and
        	// the caller still sees the failure.
        	throw ex;
        } finally {

	        //记录操作日志
	        JSONObject jUpdateLog = new JSONObject();
	        jUpdateLog.put("ip", ip);
	        jUpdateLog.put("userId", userId);
	        jUpdateLog.put("realName", realName);
	        jUpdateLog.put("updateMid", "head_merchant");
	        jUpdateLog.put("updateMerName", "系统平台");
	        jUpdateLog.put("time", time);

	        jUpdateLog.put("description", "下单锁定影厅座位事件。");

	        jUpdateLog.put("oldValue", "");

	        // A non-blank errMsg selects log type OLT120 with the stack text. Otherwise OLT116
	        // records success.
	        if(StringUtils.isNotBlank(errMsg)){
	        	jUpdateLog.put("newValue", "下单锁定影厅座位事件，原因："+errMsg);
	        	IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
	        } else {
	        	jUpdateLog.put("newValue", "下单锁定影厅座位事件成功。");
	        	IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT116, jUpdateLog);
	        }
        }

        // The same value 1 is returned for processed and skipped orders, so failures show only
        // through the thrown exception.
        return 1;
    }

    @Override
    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }
}
