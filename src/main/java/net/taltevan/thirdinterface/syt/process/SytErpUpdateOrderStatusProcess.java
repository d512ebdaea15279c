/*
 * Copies local order process states into ERP order bills that are still marked "未发货", and records
 * a history entry for each change. run uses the same isRunning and LOCK_KEY guard and the same
 * isAbutmentErp switch as the product import. It then fetches the matching bills and looks up each
 * local order by the bill's oId as its alias code. It maps the order's process state to an ERP
 * status label, and when that label differs from the bill's current one, it updates the bill and
 * stores an OrderStatusBean with the old and new values.
 */
package net.taltevan.thirdinterface.syt.process;

import java.sql.Timestamp;
import java.util.List;

import net.taltevan.isone.functions.sysargument.SysArgumentFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.thirdinterface.syt.bean.OrderBillBean;
import net.taltevan.thirdinterface.syt.bean.OrderStatusBean;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class SytErpUpdateOrderStatusProcess {
	public static boolean isRunning = false;
	public static final String LOCK_KEY = "SytErpUpdateOrderStatusProcess";
	private static Log log = LogFactory.getLog(SytErpUpdateOrderStatusProcess.class);

	public static void run(String[] args) throws Exception {
		synchronized (LOCK_KEY) {
			if (isRunning) {
				return;
			}
			isRunning = true;
		}


		try {
			JSONObject jSysArgument = SysArgumentFunction.getAllSysArgument("head_merchant", "col_sysargument");
			String isAbutmentErp = "false";			
			JSONObject jshowCardInfo = SysArgumentUtil.getValue(jSysArgument,"isAbutmentErp");			
			// Only the exact trimmed value "true" enables the sync; a missing or blank argument
			// leaves it off.
			if(jshowCardInfo != null && StringUtils.isNotBlank(jshowCardInfo.getString("value"))){
				isAbutmentErp = jshowCardInfo.getString("value").trim();
			}
			if(isAbutmentErp.equals("true"))
			{
				// Only bills with status "未发货" are fetched; the two empty strings are passed as
				// they are.
				List<OrderBillBean> listOrderBill = IsoneModulesEngine.sytErpService.getByListErpOrderInfo("未发货", "","");
				if (listOrderBill.size() ==0)
				{
					// Returning here still runs the finally block, so isRunning is cleared, but
					// the completion message at the end is not printed.
					return;
				}
				for(OrderBillBean orderBillBean : listOrderBill){
					if (orderBillBean == null)
					{
						continue;
					}
					// Bills with a null or blank oId can't be matched to an order and are skipped.
					if (!StringUtils.isNotBlank(orderBillBean.getoId()))
					{
						continue;
					}
				
					JSONObject jOrder = IsoneOrderEngine.orderService.getOrderByAliasCode(orderBillBean.getoId());
					if (jOrder != null){
						boolean isOk;
						JSONObject jStates = OrderUtil.getStates(jOrder);
						JSONObject jProcessState = OrderUtil.getProcessState(jStates);
						//处理状态
						String processStatus = "未发货";	
						// The default label stays when the order has no process state; p100 and
						// p101 both map to it.
						if (jProcessState != null && jProcessState.length() > 0) {
							processStatus = jProcessState.optString("state");

							// Any state name not listed keeps its raw text, which then differs
							// from the bill's label and is written to the bill unchanged.
							if (processStatus.equals(OrderState.p100.name())) {
								processStatus = "未发货";
							} else if (processStatus.equals(OrderState.p101.name())) {
								processStatus = "未发货";
							} else if (processStatus.equals(OrderState.p102.name())) {
								processStatus = "已发货";
							} else if (processStatus.equals(OrderState.p112.name())) {
								processStatus = "已签收";
							} else if (processStatus.equals(OrderState.p111.name())) {
								processStatus = "已取消";
							}
						
						}	
						
						// Bills whose label already matches are neither updated nor logged, so
						// repeated runs write nothing for them.
						if (!processStatus.equals(orderBillBean.getcProcessStatus()))
						{
							
							// The old values are captured before setcProcessStatus changes the
							// bean, because the history entry needs both.
							String old_cProcessStatus = orderBillBean.getcProcessStatus();
							String old_payState = orderBillBean.getPayState();
							
							orderBillBean.setcProcessStatus(processStatus);						
							isOk = IsoneModulesEngine.sytErpService.updateErpOrder(orderBillBean);
							
							//状态更新到数据库才去记录状态					
							if(isOk)
							{
								OrderStatusBean orderStatusBean = new OrderStatusBean();
								orderStatusBean.setoId(orderBillBean.getoId());
								long  currtime = System.currentTimeMillis();
								Timestamp rq = new Timestamp(currtime);							
								orderStatusBean.setRq(rq);
								orderStatusBean.setOld_cProcessStatus(old_cProcessStatus);
								orderStatusBean.setOld_payState(old_payState);
								orderStatusBean.setNew_cProcessStatus(processStatus);
								// The new pay state is read from the bean, and this method never
								// sets it.
								orderStatusBean.setNew_payState(orderBillBean.getPayState());							
								IsoneModulesEngine.sytErpService.addOrderStatus(orderStatusBean);							
							}
						}									
					}
				}
			}
		} catch (Exception e) {
			// Any exception ends the whole pass, and the remaining bills wait for the next run.
			e.printStackTrace();
			log.error(e);
		} finally {
			try {
				synchronized (LOCK_KEY) {
					isRunning = false;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Reached when the try block completes or an exception is caught, but not after the early
		// return on an empty list.
		System.out.println("net.taltevan.thirdinterface.syt.process.SytErpUpdateOrderStatusProcess is ok!");
	}		
	
}
