/*
 * Gives buyers shopping-integral points for finished orders queued in a sort list, once a delay
 * set per order type and seller has passed since the order finished. doSubList pages through the
 * queue, loads the orders in bulk with getOrderId2ObjMap, and filters each one with
 * checkOrderCanGiveOfOrderState, the finish info and getLeftTime. It then calls doGiveIntegral,
 * whose result decides whether the entry leaves the queue. In multi-merchant mode, doGiveIntegral
 * releases the merchant's frozen integral through checkMerchantAccountBalance, re-freezes it
 * through redoFreezeIntegral when giving fails, and records the order in a per-merchant failure
 * queue. parentListLimit and subListLimit are shared static batch sizes that setLimitInfo can
 * override.
 */
package net.taltevan.isone.modules.order.process;

import java.util.List;
import java.util.Map;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.account.AccountTypeUtil;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.noticeTrigger.NoticeTemplateUtil;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderSignUtil;
import net.taltevan.isone.modules.order.OrderSystemArgusUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.orderrefund.RefundHelper;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * 订单完成整理 任务
 */
@Deprecated
public class OrderAutoGiveUserIntegralProcess
{
	public static boolean isRunning = false;									//标记整理程序是否在进行中
	public static final String LOCK_KEY = "OrderAutoGiveUserIntegralProcess";	//定时任务执行加锁KEY 

	private static Log log = LogFactory.getLog(OrderAutoGiveUserIntegralProcess.class);

	//每个Merchant队列每批次获取的记录数量
	private static int parentListLimit = 10;
	
	//下级队列每批次获取的记录数量
	private static int subListLimit = 10;

	/**
	 * 订单完成整理 执行整理（空实现）
	 * @param args
	 * @throws Exception
	 */
	public static void run(String[]args) throws Exception
	{
	}
 
	/**
	 * 设置分页标记
	 * @param args
	 */
	private static void setLimitInfo(String[] args)
	{
		try{
			// With exactly one argument only parentListLimit changes, and with exactly two only
			// subListLimit changes (from args[1]). Three or more arguments change neither. A
			// non-numeric value throws NumberFormatException, which is caught, so the old limit
			// stays.
			if(args==null || args.length==0)return;
			if (args != null && args.length == 1 && StringUtils.isNotBlank(args[0]))
				parentListLimit = Integer.valueOf(args[0]);
			if (args != null && args.length == 2 && StringUtils.isNotBlank(args[1]))
				subListLimit = Integer.valueOf(args[1]);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

 
	/*************************************************************************
	 * 处理下级队列 ，　整理自动超时订单
	 * @param sortList
	 * @param curTime
	 * @param orderType_merId2leftTime 事务附加参数
	 ************************************************************************/
	private static void doSubList(ISortList sortList,long curTime,Map<String,Long> orderType_merId2leftTime)
	{
		try{  
			// The batch size is the smaller of subListLimit and the queue size, so a queue of 4
			// with limit 10 reads 4 entries per range.
			long allSize = sortList.getSize();
			int start = 0; 
			int limit = subListLimit;
			if(allSize < limit)
				limit = (int)allSize;  
			
			String integralTypeName = AccountTypeUtil.getAccountTypeName("shoppingIntegral");
			
			Map<String,JSONObject> orderId2ObjMap = null;
			
			String orderId = null;	//任务订单ID
			int lstSize = 0;		//每批集合的实际长度,所有数据处理完毕后,数组长度会小于集合长度
			// Every deleted entry shifts later entries one place left, so start is decremented
			// once per delete to keep the next getRange aligned. Example: start 0, a batch of 10,
			// 3 entries deleted: start becomes 10 - 3 = 7, which is where the old index 10 now
			// sits. Deferred entries stay in place and are stepped over. The loop ends when a
			// batch comes back empty.
			do{   
				List<SortListObject> sortObjects = sortList.getRange(start, limit);
				lstSize = sortObjects.size();
				start += lstSize;
				
				int giveIntegral = 2;
				
				//=========begin 任务订单ID关联订单数据 =================================
				orderId2ObjMap = getOrderId2ObjMap(sortObjects);
				//=========end 任务订单ID关联订单数据 ==================================
				
				/**=========begin 赠送积分==================================*/
				JSONObject jOrder = null;
				for ( SortListObject sortObj : sortObjects )
				{ 
					try
					{
						orderId = sortObj.getObjid();
						// Ids that the bulk load returned no order for are absent from the map, so
						// their queue entries are dropped.
						jOrder = orderId2ObjMap.get(orderId);
						if ( jOrder == null )
						{
							sortList.delete(sortObj);
							start--;  
							continue;
						}
						
						//订单状态不允许赠送时，从队列中移除
						if ( !checkOrderCanGiveOfOrderState(jOrder) )
						{
							sortList.delete(sortObj);
							start--; 
							continue;
						}
						
						JSONObject jFinishInfo = OrderUtil.getOrderFinishInfo(jOrder);
						// An order without finish info is left in the queue and checked again on a
						// later pass.
						if ( jFinishInfo == null )
						{
							continue;
						}
						
						//挂起的固定时间
						long orderTypeLeftTime = getLeftTime(jOrder,orderType_merId2leftTime);
						
						long queTime = jFinishInfo.optLong("finishTime");
						// getLeftTime returns milliseconds, and finishTime is compared in the same
						// unit as curTime. Example: finishTime 1,000,000 with a delay of
						// 86,400,000 stays queued while curTime is below 87,400,000.
						if ( queTime + orderTypeLeftTime > curTime )
						{
							continue;
						}
						
						/** 开始进行积分赠送 */
						giveIntegral = doGiveIntegral(jOrder,integralTypeName);  
						// Only results 0, 1 and -1 remove the entry. A result of 2 (blank buyer or
						// a failed credit) keeps it for another attempt.
						if ( giveIntegral < 2 )
						{
							sortList.delete(sortObj);
							start--;
						} 
					}catch (Exception ex)
					{
						// An exception leaves the entry queued and start unchanged, so processing
						// moves on to the next entry in the batch.
						ex.printStackTrace();
					}
				} 
				/**=========end 赠送积分==================================*/
			}while(lstSize>0);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	 
	/**
	 * 确认订单状态是否可以赠送积分
	 * @param jOrder
	 * @return
	 * @throws Exception
	 */
	private static boolean checkOrderCanGiveOfOrderState(JSONObject jOrder) throws Exception
	{
		// The checks run in a fixed order. Refund states p302 and p303 exclude an order even if it
		// is paid, then process state p111 excludes it. Only after that does pay state p201 or
		// process state p112 allow it.
		JSONObject jStates = OrderUtil.getStates(jOrder);
		
		/**订单流程状态*/
		OrderState processState = OrderUtil.getProcessStateValue(jStates);
		
		/**支付状态*/
		OrderState payState = OrderUtil.getPayStateValue(jStates);
		
		/**退款状态*/
		OrderState refundState = OrderUtil.getRefundStateValue(jStates);
		
		//排除退款状态为 p302 或 p303 的订单
		if(refundState == OrderState.p302 || refundState == OrderState.p303)
		{
			return Boolean.FALSE;
		}
		
		//排除流程状态为 p111 的订单
		if(processState == OrderState.p111)
		{
			return Boolean.FALSE;
		}
		
		//确认订单是 已付款 || 已完成订单
		if(payState==OrderState.p201|| processState == OrderState.p112)
		{
			return Boolean.TRUE ;
		}
		
		return Boolean.FALSE ;
	}
	
	/**
	 * 获取以订单ID为KEY的订单信息集合Map
	 * @param sortObjects
	 * @return
	 * @throws Exception
	 */
	private static Map<String,JSONObject> getOrderId2ObjMap(List<SortListObject> sortObjects) throws Exception
	{
		// Returns one JSONObject per order found. When the same id appears twice, the later order
		// overwrites the earlier one in the map.
		List<JSONObject> orderList = IsoneOrderEngine.orderService.getListData(sortObjects,Boolean.FALSE);
		
		//订单ID 关联 订单信息Map
		Map<String,JSONObject> orderId2ObjMap = new ConcurrentHashMapExt<String,JSONObject>();
		
		String orderId = null;
		for ( JSONObject jOrder : orderList )
		{
			orderId = OrderUtil.getOrderId(jOrder);
			orderId2ObjMap.put(orderId,jOrder);
		}
		
		return orderId2ObjMap ;
	}
	
	/**
	 * 确定订单完成到要赠送积分需要延迟的毫秒数，
	 * 按 订单类型_商家ID 缓存在 orderType_merId2leftTime 中
	 * @param jOrder
	 * @param orderType_merId2leftTime
	 * @return
	 * @throws Exception
	 */
	private static long getLeftTime(JSONObject jOrder,Map<String,Long> orderType_merId2leftTime) throws Exception
	{
		// The cache map belongs to the caller and lives for one doSubList call. The configured
		// delay is therefore read once per order-type and seller pair, then reused.
		String key = OrderUtil.getOrderType(jOrder).name()+"_"+OrderUtil.getSellerId(jOrder) ;
		if(!orderType_merId2leftTime.containsKey(key))
		{
			long orderTypeLeftTime = OrderSystemArgusUtil.getOrderGiveIntegralTime(jOrder);
			// The setting is in seconds and is stored as milliseconds, so 7 becomes 7000.
			orderTypeLeftTime *= 1000L;
			orderType_merId2leftTime.put(key, orderTypeLeftTime);
		}
		
		return orderType_merId2leftTime.get(key);
	}
 
	/**
	 * 给订单买家赠送积分，并记录订单日志
	 * 返回：0--成功；1--失败或不符合要求；2--暂不处理；-1--扣减后无需赠送
	 * @param jOrder				订单信息
	 * @param integralTypeName      账户类型名称
	 * @return
	 * @throws Exception
	 */
	private static int doGiveIntegral(JSONObject jOrder,String integralTypeName) throws Exception
	{
		String integralGivePrice = null;
		String orderId = OrderUtil.getOrderId(jOrder);

		String errMsg = null;
		// result starts at 2 (defer). The blank-buyer return below keeps that value, so such an
		// order stays queued while finally logs the failure message.
		int result = 2;

		/** 需要从赠送金额中扣减的积分*/
		long needReduceIntegral = 0L;
		
		try
		{
			/**积分赠送总额*/

			JSONObject jOrderPriceInfo = OrderUtil.getPriceInfo(jOrder);
			long lIntegralGivePrice = OrderPriceUtil.getPriceLongValue(jOrderPriceInfo, OrderPriceKey.integralGivePrice);
			integralGivePrice = OrderPriceUtil.getPriceFormatValue(jOrderPriceInfo, OrderPriceKey.integralGivePrice);
			
			/* 进行积分赠送约束判断
			 * 1.赠送积分总额大于0
			 */
			if( lIntegralGivePrice>0L )
			{
				// This reads the mark that doGiveUserIntegralOfOrder sets after a successful
				// credit, which prevents a second gift on a later pass.
				boolean isGive = OrderSignUtil.isGiveUserIntegralOfOrder(jOrder);
				if(isGive)
				{
					errMsg = "订单"+integralTypeName+"已赠送过，不能重复赠送"+integralTypeName;
					result = 1;
					return result;
				}
			
				/**订单买家信息*/
				JSONObject jBuyerInfo = OrderUtil.getBuyerInfo(jOrder);
				String buyerId = jBuyerInfo.optString("userId");
				if(StringUtils.isBlank(buyerId))
				{
					errMsg = "找不到购买者信息。";
					return result;
				}
						
				/**商家信息*/
				JSONObject jSellerInfo = OrderUtil.getSellerInfo(jOrder);
				String merchantId = jSellerInfo.optString("merId");
				if(StringUtils.isBlank(merchantId))
				{
					merchantId = "head_merchant";
				}
				
				//确认需要扣减的积分
				needReduceIntegral = RefundHelper.getNoDeductAccount(OrderUtil.getOrderAliasCode(jOrder),merchantId);
				
				//需要赠送的部分
				lIntegralGivePrice -= needReduceIntegral;
				
				if(lIntegralGivePrice<=0L )
				{
					result = -1;
					return result;
				}
				
				boolean multi_merchant = MerchantSysArgumentUtil.isAppMulMerchant();

				
				// 单商家 ，赠送在平台名义下进行
				if(!multi_merchant)
				{
					merchantId="head_merchant";
				}
				//多商家需要判断在商家名义下是否有足够的积分进行赠送
				if(multi_merchant)
				{
					
					//商户积分是否足够
					int checkVal = checkMerchantAccountBalance(jOrder,lIntegralGivePrice,integralTypeName);
					// Both failure branches return 1 directly while the local result is still 2.
					// finally therefore logs them as OLT120 failures with errMsg, and the caller
					// removes them from the main queue after they are put in the merchant's
					// failure queue.
					if(checkVal ==-1 )
					{	
						errMsg = "检查商家"+integralTypeName+"帐户可用余额失败。";
						
						//还原资产
						redoFreezeIntegral(jOrder,integralTypeName);
						
						//加入累加失败的队列
						addToGiveIntegralFailTask(merchantId,orderId);
						
						return 1;
					}else if(checkVal == 1){
						//商家可用不足,累计加入不足队列
						errMsg="商家"+integralTypeName+"帐户可用余额不足,请及时充值。";
						
						//还原资产
						redoFreezeIntegral(jOrder,integralTypeName);

						//加入累加失败的队列
						addToGiveIntegralFailTask(merchantId,orderId);
						
						return 1;
					}
				}
				
				// Credits the buyer's shoppingIntegral account under merchantId, which is
				// head_merchant in single-merchant mode or when the seller id is blank.
				boolean isOk = IsoneModulesEngine.accountService.updateAccount(buyerId, merchantId, "shoppingIntegral", lIntegralGivePrice, OrderUtil.getOrderAliasCode(jOrder)+"订单完成赠送"+integralTypeName,  "u_0", "objType_user", "transationType_order", orderId);
				// On a failed credit, result is still 2, so the order stays in the main queue. In
				// multi-merchant mode the released integral is frozen again first.
				if(!isOk)
				{
					errMsg = integralTypeName+"赠送，修改"+integralTypeName+"失败。";
					if(multi_merchant)
					{
						//给商家积分退回去
						//需要将其还原
						int _val = redoFreezeIntegral(jOrder,integralTypeName);
						if(_val == 0)
						{
							errMsg += "重新冻结赠送"+integralTypeName+"成功。";
						}else{
							errMsg += "重新冻结赠送"+integralTypeName+"失败。";
						}
					}
					
					//推送通知,告诉用户积分的变化
	    	    	JSONObject jLabel = NoticeTemplateUtil.getAccountLabel(jOrder, lIntegralGivePrice,  "下单扣减", OrderUtil.getOrderAliasCode(jOrder)+"订单完成赠送"+integralTypeName);
	    	    	if(jLabel!=null) {
	        	    	IsoneModulesEngine.noticeTrigger.sendNotice(OrderUtil.getBuyerId(jOrder),"notice_55300",OrderUtil.getSellerId(jOrder),jLabel);
	        	    }
			 
					return result;
				}else{
					if(isOk)
					{
						// The credit has already been applied when marking fails, so result 1
						// removes the order even though the "already given" mark was not stored.
						boolean doSign = OrderSignUtil.doGiveUserIntegralOfOrder(jOrder);
						if(doSign)
						{
							result = 0;
						}else{
							errMsg = "已进行订单赠送，但订单标识为已赠送标识失败。";
							result = 1;
						}
					}
				}
			}else {
				// A give amount of zero or less never reaches the buyer or merchant checks.
				errMsg = "订单赠送"+integralTypeName+"不符合要求，赠送的"+integralTypeName+"额不大于0。";
				result = 1;
			}
			
			return result;
		}catch(Exception ex)
		{
			ex.printStackTrace();
			errMsg = ExceptionUtil.getStackMsg(ex);
			throw ex;
		}finally
		{
			// finally runs after every return and after an exception. integralGivePrice is still
			// null if an exception happens before it is formatted.
			JSONObject jUpdateLog = new JSONObject();
			jUpdateLog.put("ip", "");
			jUpdateLog.put("userId","u_0");
			jUpdateLog.put("realName", "系统");
			jUpdateLog.put("updateMid", "head_merchant");
			jUpdateLog.put("updateMerName","系统平台");

			jUpdateLog.put("time", String.valueOf(System.currentTimeMillis()));
			jUpdateLog.put("description", "完成订单赠送" + integralTypeName + "给会员。");

			jUpdateLog.put("oldValue", "");
			
			//赠送成功, 且未发生异常的时候，变可保存成功的日志数据
			if(!StringUtils.isNotBlank(errMsg) && result==0)
			{
				jUpdateLog.put("newValue", "完成订单赠送" + integralTypeName + "给会员成功，赠送" + integralTypeName + "额为：" + integralGivePrice);
				IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT118, jUpdateLog);
			}else if(result<0){
				jUpdateLog.put("newValue", "完成订单赠送" + integralTypeName + "给会员失败，原因是无需赠送，赠送" + integralTypeName + "额为：" + integralGivePrice);
				IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT118, jUpdateLog);
			}else{
				jUpdateLog.put("newValue", "完成订单赠送" + integralTypeName + "给会员失败，原因：" + errMsg);
				IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
			}
		}
	}
	
	/**
	 * 检查商家积分是否足够赠送，返回结果：<br>
	 *  0--足够 <br>
	 * -1--检查失败<br>
	 *  1--积分不足<br>
	 *  
	 * @param jOrder
	 * @param lIntegralGivePrice
	 * @param integralTypeName
	 * @return
	 */
	private static int checkMerchantAccountBalance(JSONObject jOrder,long lIntegralGivePrice,String integralTypeName)
	{
		try{
			
			String accountType = "shoppingIntegral";
			String orderId = OrderUtil.getOrderId(jOrder);
			
			// 1 确认该积分是否进过平台的冻结账户 （账户解冻）-- 如果已经进行过解冻，也不会有任何事情
			String merchantId = OrderUtil.getSellerId(jOrder);
			String aliasCode = OrderUtil.getOrderAliasCode(jOrder);
			// Step 1 releases the amount frozen for this order from the merchant's frozen balance,
			// so it is no longer subtracted in step 4. redoFreezeIntegral reverses this release
			// when giving fails.
			String orderAtomId = IsoneModulesEngine.accountFreezeService.getOrderAtomId(orderId);
			long integralPrice = IsoneModulesEngine.accountFreezeService.getAccountBalance(orderAtomId);
			if(integralPrice>0L)
			{
				String reason = "完成订单("+aliasCode+")赠送"+integralTypeName+"给会员，解冻商家赠送的"+integralTypeName;
				IsoneModulesEngine.accountFreezeService.updateAccountBalance(merchantId, accountType, -integralPrice, reason, "u_sys");
			}
			
			// 2 商家账户允许欠款时，直接视为足够
			boolean isAllowNegative = MerchantSysArgumentUtil.merchantAccountIsAllowNegative();
			// When merchant accounts may go negative, the balance is not read at all and the check
			// always passes.
			if(isAllowNegative) return 0;
			
			//3 商家账户余额
			String accountId = IsoneModulesEngine.accountService.getId(merchantId, "head_merchant", accountType);
			long accountBalance = IsoneModulesEngine.accountService.getObjAccount(accountId);
			
			// 4 减去冻结的资产
			String accountAtomId = IsoneModulesEngine.accountFreezeService.getId(merchantId, accountType);
			long freezeAccountBalance = IsoneModulesEngine.accountFreezeService.getAccountBalance(accountAtomId);
			// A frozen balance of zero or less leaves the account balance unchanged.
			if(freezeAccountBalance>0L){accountBalance -= freezeAccountBalance;}
			
			// 5 商家积分是否比需要支付的积分多？
			if( accountBalance - lIntegralGivePrice >= 0L )
				return 0;
			else
				return 1;
		}catch(Exception e){
			// Any exception in the steps above, including one after the release in step 1, returns
			// -1.
			e.printStackTrace();
			return -1;
		}
	}
  	
	/**
	 * 需要将其还原
	 * 重新冻结赠送积分成功,返回:0
	 * 重新冻结赠送积分失败,返回:-1
	 * 
	 * @param jOrder
	 * @param integralTypeName
	 * @return
	 */
	private static int redoFreezeIntegral(JSONObject jOrder,String integralTypeName)
	{
		/* 1 确认该积分是否进行解冻，进行了就重新冻结**/
		int result = 0;
		try{
			String accountType = "shoppingIntegral";
			String orderId = OrderUtil.getOrderId(jOrder);
			String merchantId = OrderUtil.getSellerId(jOrder);
			String aliasCode = OrderUtil.getOrderAliasCode(jOrder);
			String orderAtomId = IsoneModulesEngine.accountFreezeService.getOrderAtomId(orderId);
			// Reads the order's frozen amount again and adds it back to the merchant with a
			// positive delta, mirroring the negative delta in checkMerchantAccountBalance.
			long integralPrice = IsoneModulesEngine.accountFreezeService.getAccountBalance(orderAtomId);
			if(integralPrice>0L)
			{
				String reason = "完成订单("+aliasCode+")赠送"+integralTypeName+"失败，重新冻结商家赠送的"+integralTypeName;
				IsoneModulesEngine.accountFreezeService.updateAccountBalance(merchantId, accountType, integralPrice, reason, "u_sys");
				try{
					// A failure while sending the balance notice is caught here, so it does not
					// change the 0 result.
					IsoneModulesEngine.accountFreezeService.checkBalanceAndSendNotice(merchantId, accountType);
				}catch(Exception ee){ee.printStackTrace();}
			}
			
		}catch(Exception e){
			e.printStackTrace();
			result = -1;
		}
		return result;
	} 
	 
	/**
	 * 添加到赠送积分失败的队列中
	 * @param merchantId
	 * @param orderId
	 */
	private static void addToGiveIntegralFailTask(String merchantId,String orderId)
	{
		try{
			// Each merchant has its own failure queue, keyed by order id. An order already in the
			// queue is not added again. Errors are swallowed, so doGiveIntegral still returns 1.
			String listName = "giveUserIntegralFailTask_"+merchantId;
			ISortList iSortList = IsoneModulesEngine.dateQueueService.getQueueRecordList(listName);
			SortListObject sortObj = iSortList.getSortListObject(orderId);
			if(sortObj==null)
			{
				sortObj = new SortListObject();
				sortObj.setObjid(orderId);
				sortObj.setKey(orderId);//订单ID
				iSortList.add(sortObj);
			} 
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	 
}
