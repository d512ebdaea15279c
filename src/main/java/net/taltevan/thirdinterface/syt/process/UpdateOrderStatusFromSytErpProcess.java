/*
 * Polls the ERP order table for bills that are shipped and paid but not yet executed, and carries
 * their state into the platform's order records. A static flag, checked and set under a lock on
 * the constant key, lets only one run work at a time; overlapping calls return at once. Some
 * platform orders are unshipped with all approvals passed: for these, cash-on-delivery payment is
 * settled, the ERP bill number is copied in, the order moves to shipped, a log entry is written
 * and the bill is flagged executed. For every other bill, the platform's process status is copied
 * back and a status-history row is stored.
 */
package net.taltevan.thirdinterface.syt.process;

import java.sql.Timestamp;
import java.util.List;

import net.taltevan.isone.functions.sysargument.SysArgumentFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.merchant.bean.MerchantType;
import net.taltevan.isone.modules.order.OrderCancelHelper;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderStateType;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.thirdinterface.syt.bean.OrderBillBean;
import net.taltevan.thirdinterface.syt.bean.OrderStatusBean;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class UpdateOrderStatusFromSytErpProcess {
	/**
	 * 是否正在运行
	 */
	public static boolean isRunning = false;

	/**
	 * A string literal constant is interned, so any code that synchronizes on this same literal
	 * shares the monitor.
	 */
	public static final String LOCK_KEY =  "UpdateOrderStatusFromSytErpProcess";
	private static Log log = LogFactory.getLog(UpdateOrderStatusFromSytErpProcess.class);

	public static void run(String[] args)
		throws Exception
		{
			// The check and the set happen inside one lock, so two threads cannot both see false
			// and both start.
			synchronized( LOCK_KEY  )
			{
				if( isRunning == true )
				{
					return;
				}
				isRunning = true;
			}

			try{
				JSONObject jSysArgument = SysArgumentFunction.getAllSysArgument("head_merchant","col_sysargument");  //缓存系统参数表
				// Defaults to disabled when the argument is missing or blank; only the exact
				// trimmed text "true" enables the sync.
				String isAbutmentErp = "false";
				JSONObject jshowCardInfo = SysArgumentUtil.getValue(jSysArgument, "isAbutmentErp");
				if (jshowCardInfo != null && StringUtils.isNotBlank(jshowCardInfo.getString("value"))) {
					isAbutmentErp = jshowCardInfo.getString("value").trim();
				}
				if(isAbutmentErp.equals("true")){
					// The third filter matches the executed flag, which is set to "是" below, so
					// bills handled in an earlier run are not fetched again.
					List<OrderBillBean> listOrderBill = IsoneModulesEngine.sytErpService.getByListErpOrderInfo("已发货","已支付","否");
					// Returning here still runs the finally block, which clears the flag, but it
					// skips the completion print at the end.
					if(listOrderBill.size() == 0){
						return;
					}
					
					for(OrderBillBean orderBillBean:listOrderBill){
						if(orderBillBean == null || !StringUtils.isNotBlank(orderBillBean.getoId())){
							continue;
						}
						// The ERP oId is matched against the order's alias code; bills with no
						// matching order are skipped without any write.
						JSONObject jOldOrder = IsoneOrderEngine.orderService.getOrderByAliasCode(orderBillBean.getoId());
						if(jOldOrder != null){
							JSONObject jStates = OrderUtil.getStates(jOldOrder);
							JSONObject jProcessState = OrderUtil.getProcessState(jStates);
							// Without a process state the order counts as unshipped. p100 and p101
							// map to unshipped, p102 to shipped, p112 to signed and p111 to
							// cancelled; any other state keeps its raw enum name.
							String processStatus = "未发货";
							if (jProcessState != null && jProcessState.length() > 0) {
								processStatus = jProcessState.optString("state");
								if (processStatus.equals(OrderState.p100.name())) {
									processStatus = "未发货";
								} else if (processStatus.equals(OrderState.p101.name())) {
									processStatus = "未发货";
								} else if (processStatus.equals(OrderState.p102.name())) {
									processStatus = "已发货";
								} else if (processStatus.equals(OrderState.p112.name())) {
									processStatus = "已签收";
								}else if (processStatus.equals(OrderState.p111.name())) {
									processStatus = "已取消";
								}
							}
							//未发货且审批全部通过的订单：货到付款的先置为已支付，再设为已发货
							OrderStateType toOrderStateType = OrderStateType	.valueOf("processState");
							OrderState toOrderState = OrderState.valueOf("p102");//订单设为已发货
							JSONObject jCheckResult = OrderCancelHelper	.checkOrderApprovalInfo(jOldOrder);
							// The shipping branch below is taken only when this result is exactly
							// 1 and the mapped status is unshipped.
							int resultState = jCheckResult.optInt("result");// 订单审批状态
							if("未发货".equals(processStatus)&&toOrderStateType != OrderStateType.approvalState&&resultState==1){ 

								String paymentType = OrderUtil.getOrderPayType(jOldOrder);
								
								// Only this payment type settles unpaid records; other orders go
								// straight to the logistics and state update.
								if(paymentType.equals("301")){//货到付款,把支付状态设为已支付
									MerchantType merchantType = MerchantType.common;
									List<String> unPayRecIds = OrderHelper.getUnPayPayIdsInfo(jOldOrder);
									// With no unpaid records the order is not rewritten, but the
									// pay-state update below still runs.
									if (unPayRecIds != null && unPayRecIds.size() > 0) {
										// One timestamp is shared by every payment detail created
										// in this pass.
										String curTime = String.valueOf(System.currentTimeMillis());
										JSONObject jPayInfo = OrderUtil.getPayRecsInfo(jOldOrder);
										
										JSONObject jPayDetails = null;
										JSONObject jPayRecInfo = null;
										String paymentName = null;
										String paymentId = null;
										
										String remark = "商家已确认收款";
										for (String payRecId : unPayRecIds) {
											if (StringUtils.isBlank(payRecId)) {
												continue;
											}
											jPayRecInfo = jPayInfo.optJSONObject(payRecId);
											paymentName = jPayRecInfo.optString("paymentName");
											paymentId = jPayRecInfo.optString("paymentId");
											long moneyAmount = OrderPriceUtil .getPriceLongValue(jPayRecInfo,OrderPayPriceKey.moneyAmount);
											// 本笔应付款
											long needPayMoneyAmount = OrderPriceUtil .getPriceLongValue(jPayRecInfo,OrderPayPriceKey.needPayMoneyAmount);
											
											// For example, moneyAmount 5000 and needPayMoneyAmount
											// 5000 give payMoneyAmount 5000 and needPay 0 on the
											// record, and a detail paying 5000.
											OrderPriceUtil	.setPriceLongValue(jPayRecInfo,
												OrderPayPriceKey.payMoneyAmount, moneyAmount);
											// Zeroing has to follow the read of needPayMoneyAmount
											// above, or the detail would record 0.
											OrderPriceUtil
												.setPriceLongValue(jPayRecInfo,
													OrderPayPriceKey.needPayMoneyAmount,
													0);
											
											// 已付款
											jPayRecInfo.put("tranSerialNo", orderBillBean.getoId());
											jPayRecInfo.put("remark", remark);
											jPayRecInfo.put("state", "1");
											jPayRecInfo.put("stateName",OrderHelper.getPayRecStateName("1"));
											// 支付明细
											jPayDetails = new JSONObject();
											jPayDetails.put("payRecId",jPayRecInfo.optString("payRecId"));
											jPayDetails.put("paymentId", paymentId);
											jPayDetails.put("paymentName", paymentName);
											jPayDetails.put("tranSerialNo", orderBillBean.getoId());
											jPayDetails.put("remark", remark);
											jPayDetails.put("state", "1");
											jPayDetails.put("stateName",OrderHelper.getPayRecStateName("1"));
											jPayDetails.put("createTime", curTime);
											jPayDetails.put("payTime", curTime);
											OrderPriceUtil	.setPriceLongValue(jPayDetails,
												OrderPayPriceKey.payMoneyAmount,
												needPayMoneyAmount);
											// The detail takes the ERP oId as transaction serial
											// number and is attached as system user u_0.
											OrderUtil.setPayDetails(jPayRecInfo,jPayDetails, "u_0");
										}
										// Order totals are settled to match: with
										// totalOrderRealPrice 12000, the need-pay total becomes 0
										// and the paid total 12000.
										JSONObject jPriceInfo = OrderUtil
												.getPriceInfo(jOldOrder);
											long totalOrderRealPrice = OrderPriceUtil.getPriceLongValue(
													jPriceInfo,
													OrderPriceKey.totalOrderRealPrice);

											OrderPriceUtil.setPriceLongValue(
													jPriceInfo,
													OrderPriceKey.totalOrderNeedPayPrice,
													0);
											OrderPriceUtil.setPriceLongValue(
													jPriceInfo,
													OrderPriceKey.totalOrderPayPrice,
													totalOrderRealPrice);

											// Saves jOldOrder under its id before the pay-state
											// change below.
											IsoneOrderEngine.orderService.updateOrder(
													jOldOrder.optString("id"),
													jOldOrder, "u_0");
									}
									IsoneOrderEngine.orderService.updateOrderState(jOldOrder,
											OrderStateType.payState, OrderState.p201,
											"u_0", merchantType, null);
								}
									//记录日志OLT107
									JSONObject jUpdateStateLog = new JSONObject();
									//ip
									String ip = "127.0.0.1";
									// Fixed loopback address and system user u_0 mark this as an
									// automated change in the order log.
									jUpdateStateLog.put("ip", ip);
									//操作人名称
									JSONObject jUser = IsoneModulesEngine.userService .getUser("u_0");
									String realName = UserUtil.getRealName(jUser);
									//操作人id
									jUpdateStateLog.put("userId", "u_0");
									jUpdateStateLog.put("realName", realName);
									jUpdateStateLog.put("time", String.valueOf(System.currentTimeMillis()));
									//操作描述
									jUpdateStateLog.put("description","示例商号erp修改订单状态到已出库");
									//原值
									OrderState oldOrderState = toOrderStateType.getState(jOldOrder);
									jUpdateStateLog.put("oldValue", oldOrderState.getDesc());
									jUpdateStateLog.put("oldValueId", oldOrderState.name());
									
									//同步单号
									if(StringUtils.isNotBlank(orderBillBean.getcBillNo())){
										JSONObject jLogisticsInfo = OrderUtil.getLogisticsInfo(jOldOrder);
										jLogisticsInfo.put("billNo", orderBillBean.getcBillNo());
										OrderUtil.setLogisticsInfo(jOldOrder, jLogisticsInfo, "u_0");
									}
									
									//修改订单状态
									IsoneOrderEngine.orderService.updateOrderState(jOldOrder, toOrderStateType,
											toOrderState, "u_0", MerchantType.common, null);
									// Re-read from storage so the log's new value shows the state
									// actually saved.
									JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(jOldOrder.optString("id"));//重新获取订单获取状态描述
									//新值
									OrderState newOrderState =toOrderStateType.getState(jOrder);
									jUpdateStateLog.put("newValue", newOrderState.getDesc());
									jUpdateStateLog.put("newValueId", newOrderState.name());
									//记录日志
									IsoneOrderEngine.orderLogService.addLog(jOldOrder.optString("id"), OrderLogType.OLT107, jUpdateStateLog);
									
									//更新表的状态
									orderBillBean.setIs_zx("是");
									IsoneModulesEngine.sytErpService.updateErpOrder(orderBillBean);
								
									continue;
								}
							
							// Previous ERP values are kept for the history row written after the
							// update.
							String old_cProcessStatus = orderBillBean.getcProcessStatus(); 
							String old_payState = orderBillBean.getPayState();
							
							// For unmapped states this writes the raw enum name into the ERP bill.
							orderBillBean.setcProcessStatus(processStatus);
							boolean isOk = IsoneModulesEngine.sytErpService.updateErpOrder(orderBillBean);
				             // A history row is written only when the ERP update reports success;
				             // the pay state is not changed here, so its old and new values match.
				             if(isOk){
				            	 OrderStatusBean orderStatusBean = new OrderStatusBean();
				            	 orderStatusBean.setoId(orderBillBean.getoId());
				            	 long currtime = System.currentTimeMillis();
				            	 Timestamp rq = new Timestamp(currtime);
				            	 orderStatusBean.setRq(rq);
				            	 orderStatusBean.setOld_cProcessStatus(old_cProcessStatus);
				            	 orderStatusBean.setOld_payState(old_payState);
				            	 orderStatusBean.setNew_cProcessStatus(processStatus);
				            	 orderStatusBean.setNew_payState(orderBillBean.getPayState());
				            	 IsoneModulesEngine.sytErpService.addOrderStatus(orderStatusBean);
				             }
						}
						
					}
				}
			}catch (Exception e) {
				// An exception ends the whole batch; bills already flagged stay flagged, and the
				// rest wait for a later run.
				e.printStackTrace();
				log.error(e);
			}finally {
				try {
					// Clearing the flag in finally lets later runs start after any exit from the
					// try, including the early return.
					synchronized( LOCK_KEY  )
					{
						isRunning = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			// Reached only when the body finishes or an exception was caught; both returns above
			// skip it.
			System.out.println("net.taltevan.thirdinterface.syt.process.UpdateOrderStatusFromSytErpProcess is ok!");
	}
}
