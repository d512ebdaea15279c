/*
 * Schedules and runs the automatic closing of unpaid online orders. addTaskQueue checks an order
 * and submits a task to slowTaskRunner at the order's next auto-close time, computed from its
 * creation time. When the task runs, exec reads "orderId,times", locks the order, checks it again
 * and calls doUpdate to move the process state to p111. On success it records the order and sends
 * notices. On failure it submits a new task with times + 1 after 5, 10 or 30 minutes, so there are
 * at most three retries.
 */
package net.taltevan.isone.modules.order.task;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.merchant.bean.MerchantType;
import net.taltevan.isone.modules.noticeTrigger.NoticeTemplateUtil;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderUpdateLogHelper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderStateType;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.price.PreSalePriceUtil;
import net.taltevan.isone.modules.user.UserUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class OrderAutoCloseTask implements ITask {

	private String params;
	/**
	 * Set from the count in params when exec runs. It stays 1 when params hold only the order id,
	 * as they do for tasks queued by addTaskQueue.
	 */
	private int times = 1;//默认执行到第1次

	@Override
	public void init(String params) throws Exception {
		// orderId,次数
		this.params = params;
	}

	@Override
	public String getParams() throws Exception {
		return params;
	}

	/**
	 * Nothing is queued for a blank id or an order that fails checkOrderInfo. The check writes its
	 * own log entry except when the order is null.
	 */
	public static void addTaskQueue(String orderId) throws Exception {
		if (StringUtils.isBlank(orderId)) {
			return;
		}
		JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
		if (!checkOrderInfo(orderId, jOrder, "订单未加入到自动取消队列"))
		{
			return ;
		}
		long endPayTime = OrderUtil.getNextAutoCloseTime(jOrder, OrderUtil.getOrderCreateTimeMilli(jOrder));

		OrderAutoCloseTask task = new OrderAutoCloseTask();
		task.init(orderId);
		// The task's params are just the order id, so its first run counts as attempt 1.
		IsoneJobsEngine.slowTaskRunner.submit(task, endPayTime);
		OrderUpdateLogHelper.addErrorLog(orderId, "u_sys", "订单加入到自动取消队列成功");
	}

	@Override
	public void exec() throws Exception
	{
		//params由orderId,次数 构成
		String[] args = params.split(",");
		// Params have the form "orderId" or "orderId,n". A count that is not a number makes
		// parseInt throw before the lock is taken.
		if (args.length > 1)
		{
			times = Integer.parseInt(args[1]);
		}
		String orderId = args[0];


		if (StringUtils.isBlank(orderId))
		{
			return;
		}
		orderId = orderId.trim();
		// The lock covers the recheck, the update, the notices and any re-queue. The finally block
		// releases it even after an early return.
		IsoneOrderEngine.orderService.getLocker().Lock(orderId);
		try
		{
			//检查订单信息
			JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
			// The order may have been paid or changed since it was queued, so it is checked again
			// while the lock is held.
			if (!checkOrderInfo(orderId, jOrder, "订单未执行自动取消"))
			{
				return ;
			}
			long now = System.currentTimeMillis();
			long endPayTime = OrderUtil.getEndPayTime(OrderUtil.getStates(jOrder));
			// The end pay time is capped at now. For example, with creation at 1,000,000, end pay
			// at 2,800,000 and now at 3,000,000, time is 1,800,000 ms. It is used only in the log
			// description.
			if (endPayTime > now)
			{
				endPayTime = now;
			}
			long time = endPayTime - OrderUtil.getOrderCreateTimeMilli(jOrder);

			boolean updateOk = doUpdate(jOrder, time, times);
			//判断是否成功
			if (updateOk)
			{
				 //更新索引
		        OrderUtil.orderRecord(orderId);
		        //发送短信 添加触发器
				doNoticeTrigger(jOrder);
			}
			else
			{
				//将订单重新加入队列
				addToTaskList(orderId);
			}
			// Written on both the success path and the retry path.
			OrderUpdateLogHelper.addErrorLog(orderId, "u_sys", "订单自动取消执行完毕");
		} finally {
			IsoneOrderEngine.orderService.getLocker().Unlock(orderId);
		}
	}

	//添加到队列
	public void addToTaskList(String orderId) throws Exception
	{
		//参数
		String newParam = orderId + "," + (times + 1);
		//新建task
		OrderAutoCloseTask task = new OrderAutoCloseTask();
		// The new task carries the next attempt number.
		task.init(newParam);
		//队列
		long now = System.currentTimeMillis();
		//5分钟 10分钟 30分钟
		if (times == 1)
		{
			// 5 * 60 * 1000 = 300,000 ms.
			long when = now + (5 * 60 * 1000);
			IsoneJobsEngine.slowTaskRunner.submit(task, when);
		}
		else if (times == 2)
		{
			long when = now + (10 * 60 * 1000);
			IsoneJobsEngine.slowTaskRunner.submit(task, when);
		}
		else if (times == 3)
		{
			long when = now + (30 * 60 * 1000);
			// For times of 4 or more no branch matches, so the retry chain stops here.
			IsoneJobsEngine.slowTaskRunner.submit(task, when);
		}
	}

	/**
	 * Returns false for a null order, pay type "301", a presale order with a paid deposit before
	 * the presale ends, an order with cash payment, or any state other than pay p200 with process
	 * p100. Every refusal except the null order is logged with loginInfo as the prefix.
	 */
	private static boolean checkOrderInfo(String orderId, JSONObject jOrder,String loginInfo) throws Exception
	{
		if (jOrder == null)
		{
			return Boolean.FALSE;
		}
		String sPayType = jOrder.optString("payType");
		// optString returns an empty string for a missing key, so equals cannot throw here.
		if(sPayType.equals("301"))//非在线支付订单
		{
			OrderUpdateLogHelper.addErrorLog(orderId, "u_sys", loginInfo + "，原因是：" +
					"当前订单非在线支付订单");
			return Boolean.FALSE;
		}

		OrderType orderType = OrderUtil.getOrderType(jOrder);

		if (OrderType.preSale.equals(orderType)) {

			boolean isPayDeposit = PreSalePriceUtil.isPayDeposit(OrderUtil.getOrderAliasCode(jOrder));
			String preSaleRuleId = jOrder.optString("preSaleRuleId");
			JSONObject jPreSaleRule = null;
			// Without a rule id, the rule is looked up by the first item's productId. An empty
			// item list passes an empty id.
			if (StringUtils.isBlank(preSaleRuleId)) {
				//没有预售规则id时，按第一个商品查找预售规则
				JSONArray items = OrderUtil.getItems(jOrder);
				String productId = "";
				if (items.length() > 0) {
					JSONObject jItem = items.optJSONObject(0);
					productId = jItem.optString("productId");
				}
				jPreSaleRule = PreSalePriceUtil.getPreSaleRule(productId);
			} else {
				jPreSaleRule = PreSalePriceUtil.getPreSaleRuleById(preSaleRuleId);
			}
			// When no rule is found, the deposit check is skipped and the state checks below
			// decide.
			if (jPreSaleRule != null) {
				long endLongTime = PreSalePriceUtil.getEndLongTime(jPreSaleRule);
				long now = System.currentTimeMillis();
				//已支付定金且预售未结束
				if (isPayDeposit && now < endLongTime) {
					OrderUpdateLogHelper.addErrorLog(orderId, "u_sys", loginInfo + "，原因是：" +
							"当前订单为已支付定金订单,并且还没有到预售结束时间");
					return Boolean.FALSE;
				}
			}
        }

		JSONObject states = OrderUtil.getStates(jOrder);
		OrderState processState = OrderUtil.getProcessStateValue(states);
		OrderState payState = OrderUtil.getPayStateValue(states);
		//处理状态为待审核，支付状态为待支付
		if ((payState == OrderState.p200)
			&& (processState == OrderState.p100))
		{
			//是否包含现金支付
			if (OrderUtil.checkHasCashPayBySysArgs(jOrder))
			{
				OrderUpdateLogHelper.addErrorLog(orderId, "u_sys", loginInfo + "，原因是：" +
						"当前订单存在现金支付");
				return Boolean.FALSE;
			}
			else
			{
				return Boolean.TRUE;
			}
		}
		OrderUpdateLogHelper.addErrorLog(orderId, "u_sys", loginInfo + "，原因是：" +
				"当前订单为非待支付待审核订单");
		return Boolean.FALSE;
	}

	/**
	 * Returns false when the order has been modified, is awaiting approval (a101), or the update
	 * throws. The finally block writes a state log on every path: OLT107 when errMsg is blank,
	 * OLT120 with the reason otherwise.
	 */
	private static boolean doUpdate(JSONObject jOrder, long outTime, int times)
	{
		String errMsg = "";
		String orderId = null;
		// The change is made as user "u_0".
		String userId = "u_0";
		String realName = "";
		String LOCAL_IP = OrderHelper.getLocalIP();
		OrderState oldState = null;
		boolean isOk = Boolean.TRUE;
		String currentTime = String.valueOf(System.currentTimeMillis());
		try
		{
			orderId = OrderUtil.getOrderId(jOrder);

			if (StringUtils.isBlank(LOCAL_IP))
			{
				LOCAL_IP = OrderHelper.getLocalIP();
			}
			OrderStateType toStateType = OrderStateType.processState;
			//获取当前状态
			oldState = toStateType.getState(jOrder);


			//订单有变更，执行错误处理
			if (OrderUtil.hasModify(jOrder))
			{
				//写入错误日志
				errMsg = "订单信息有变更，系统放弃此次超时自动取消订单操作,当前次数:" + times;
				// This return still passes through the finally block, which logs errMsg under
				// OLT120.
				return false;
			}
			//订单审批处于修改待审批，放弃本次操作
			OrderStateType toApprovalStateType = OrderStateType.approvalState;
			OrderState appState = toApprovalStateType.getState(jOrder);
			if (null != appState && appState == OrderState.a101)
			{
				errMsg = "订单处于修改待审批状态，系统放弃此次超时自动取消订单操作,当前次数:" + times;
				return false;
			}

			//设置操作人信息
			JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);
			realName = UserUtil.getRealName(jUser);
			//修改订单状态
			IsoneOrderEngine.orderService.updateOrderState(jOrder, toStateType, OrderState.p111, userId, MerchantType.common, null);

		}
		catch (Exception e)
		{
			// An exception sets isOk to false. On the early-return paths isOk stays true, but the
			// return statement itself gives false.
			errMsg = ExceptionUtil.getStackMsg(e);
			isOk = Boolean.FALSE;
			e.printStackTrace();
		}
		finally
		{
			// A failure while logging is only printed, so it cannot change the value returned by
			// doUpdate.
			try
			{
				JSONObject jUpdateStateLog = new JSONObject();

				jUpdateStateLog.put("ip", LOCAL_IP);
				jUpdateStateLog.put("userId", userId);
				jUpdateStateLog.put("userId", userId);
				jUpdateStateLog.put("realName", realName);

				jUpdateStateLog.put("time", currentTime);
				jUpdateStateLog.put("oldValue", oldState == null ? "" : oldState.getDesc());
				jUpdateStateLog.put("oldValueId", oldState == null ? "" : oldState.name());

				jUpdateStateLog.put("newValue", OrderState.p111.getDesc());
				jUpdateStateLog.put("newValueId", OrderState.p111.name());
				// A blank errMsg is only possible after the state update succeeded.
				if (StringUtils.isBlank(errMsg))
				{
					jUpdateStateLog.put("description", "超出最后支付时间 " + DateUtil.getTimeByMillisecond(outTime) + " ，系统自动关闭订单");
					IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT107, jUpdateStateLog);
				}
				else
				{
					jUpdateStateLog.put("description", "自动取消订单失败,失败信息为 :" + errMsg);
					IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateStateLog);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return isOk;
	}


	//发送消息 ，执行触发器函数
	private static void doNoticeTrigger(JSONObject jOrder)
	{
		// All exceptions are caught here, so a notice failure never triggers a re-queue after the
		// order has already closed.
		try
		{
	        String userId = OrderUtil.getBuyerInfo(jOrder).optString("userId");
	        String merchantId = OrderUtil.getSellerId(jOrder);

	        JSONObject  jUser = IsoneModulesEngine.memberService.getUser(userId);


	        JSONObject jDelivery = OrderUtil.getDeliveryInfo(jOrder);
	        String deliveryMobile = jDelivery.optString("mobile").trim();

	        String userMobile = jUser.optString("mobilPhone").trim();
	        //订单label
	        JSONObject jLabel = NoticeTemplateUtil.getOrderLabel(jOrder);

	        //发送不同的手机
	        if (StringUtils.isNotBlank(deliveryMobile) && !deliveryMobile.equalsIgnoreCase(userMobile)){
	            // An extra notice goes to the delivery mobile when it is non-blank and differs
	            // from the account mobile, ignoring case.
	            IsoneModulesEngine.noticeTrigger.sendNotice(userId, deliveryMobile, "notice_51700", merchantId, jLabel);
	        }
	        // This notice is sent on every call that reaches it.
	        IsoneModulesEngine.noticeTrigger.sendNotice(userId, "notice_51700", merchantId, jLabel);


		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


}
