/*
 * Pushes cancelled orders to the AngJie ERP in pages, working through a two-level queue. run first
 * makes sure only one run is active, using the static isRunning flag under LOCK_KEY. It stops
 * unless the third-party ERP setting is "2". It then pages through the merchant-id list
 * "cancel_exchangeOrderDataLog_midList" and opens each merchant's
 * "<mid>_cancel_exchangeOrderDataLog_list". sendOrder2ERP pages through that list, fetches the
 * order JSON, sends it and deletes the entries the ERP accepted. setLimitInfo must run before
 * paging starts, because it sets both page sizes.
 */
package net.taltevan.thirdinterface.angjie.process;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.interaction.bean.InteractionLogAction;
import net.taltevan.isone.modules.interaction.bean.InteractionLogType;
import net.taltevan.isone.modules.interaction.bean.InteractionObjectType;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.thirdinterface.angjie.common.AngJieInterfaceUtil;
import net.taltevan.thirdinterface.angjie.common.CreateLog;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class ExchangeCancelOrderDataToAngJieProcess {
	/**
	 * Set and cleared by run only inside blocks synchronized on LOCK_KEY. A call made while it is
	 * true returns at once and does no work.
	 */
	public static boolean isRunning = false;
	public static final String LOCK_KEY = "ExchangeCancelOrderDataToAngJieProcess";
	private static Log log = LogFactory.getLog(ExchangeCancelOrderDataToAngJieProcess.class);
	/**
	 * Page sizes for the merchant-id list and for each merchant's order list. They are static, so
	 * a value set by setLimitInfo carries into later runs that pass no arguments.
	 */
	private static int parentListLimit = 10;
	private static int subListLimit = 10;

	public static void run(String[] args) throws Exception {

		// The check and the set must happen under one lock, or two callers could both see false
		// and run at the same time.
		synchronized (LOCK_KEY) {
			if (isRunning) {
				return;
			} else {
				isRunning = true;
			}
		}
		setLimitInfo(args);
		//仅在对接的第三方ERP为安捷("2")时执行
		String third = MerchantSysArgumentUtil.getThirdERPDocking();			
		// These early returns lie outside the try/finally below, so each one clears isRunning
		// itself. If one did not, every later run would return at once.
		if(StringUtils.isNotBlank(third)){
			if(!third.equals("2")){
				synchronized (LOCK_KEY) {
					isRunning = false;
				}
				return;
			}
		}else{//没有设置是哪家ERP
			synchronized (LOCK_KEY) {
				isRunning = false;
			}
			return;
		}
		try {
			ISortList isortlist = IsoneInteractionEngine.interactionService.getList("cancel_exchangeOrderDataLog_midList"); //第一级取出所有商户的Id
			long allMerSize = isortlist.getSize();
			// Returning inside the try still clears isRunning, through the finally block.
			if(allMerSize==0){
				return;
			}
			int start = 0;
			int midListSize = 0;
			// The loop really ends through the return on an empty page, since midListSize is never
			// zero when the while condition is checked.
			do {
				List<SortListObject> midList = isortlist.getRange(start, parentListLimit);	
				midListSize = midList.size();
				if(midListSize==0){
					return;
				}
				start += midListSize;
				String mid = null;
				for(SortListObject sortListObject : midList){ //取消订单的每个商家id集合中			
					mid = sortListObject.getObjid();
					ISortList sortList = IsoneInteractionEngine.interactionService.getList(mid + "_cancel_exchangeOrderDataLog_list");
					if(sortList == null || sortList.getSize() == 0){
						isortlist.delete(sortListObject);//删除无用商家		
						// Deleting a merchant moves the later entries down one position, so start
						// is pulled back to keep the next getRange from skipping one. For example,
						// a page 0..9 with two deletions ends with start = 10 - 2 = 8.
						start--;
					}else{
						sendOrder2ERP(sortList , mid);
					}
				}				
			} while (midListSize > 0);			
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
		}finally{
			try {
				synchronized (LOCK_KEY) {
					isRunning = false;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Pages through one merchant's order entries subListLimit at a time. Entries the ERP rejects
	 * stay in the list, and midExgStart moves past them, so a later run retries them. Exceptions
	 * are printed and swallowed, so run always goes on to the next merchant.
	 */
	private static void sendOrder2ERP(ISortList sortList , String mid){
		try {
			long midExgSize = sortList.getSize(); 
			int midExgStart = 0;
			
			String acId=AngJieInterfaceUtil.getAcId(mid);
			// Returns without deleting anything, so this merchant's entries wait until acId is
			// set.
			if(StringUtils.isBlank(acId)){
				System.out.println("商家 "+mid+" 的系统参数acId未设置....");
				return;
			}
			
			int orderListSize = 0;
			do {				
				List<SortListObject> lists = sortList.getRange(midExgStart, subListLimit);	
				orderListSize = lists.size();
				if(orderListSize==0){
					return;
				}
				midExgStart += orderListSize;
				
				JSONObject jOrderInfos=null;
				
				try {
					
					// If fetching fails, jOrderInfos stays null, this page is skipped and its
					// entries stay queued.
					jOrderInfos= IsoneInteractionEngine.interactionService.getOrdersWithAngJieERP(lists, mid);
					
				} catch (Exception e) {
					e.printStackTrace();
					log.error(e);
				}
		
				if (jOrderInfos != null) {
					try{
						String strResponse = IsoneModulesEngine.angJieOrderInfoService.sendOrderInfoToAngjieERP(jOrderInfos.optString("mainOrders"), jOrderInfos.optString("sideOrders"), jOrderInfos.optString("payOrders"), "CancelOrderBill");
						JSONObject jsonObject = new JSONObject(strResponse);
						// Failure path. It builds a comma list of each main order's "oId" (for
						// example "A1,A2") and records it in CreateLog and in a daily
						// interaction-log sub-list named by yyyyMMdd.
						if(jsonObject.getString("strRet").equals("false")){//发送ERP失败
							int length = jOrderInfos.optJSONArray("mainOrders").length();
							StringBuilder sb = new StringBuilder(length*22);
							JSONObject jObj = null;
							for(int i = 0; i < length; i ++){
								jObj = jOrderInfos.optJSONArray("mainOrders").optJSONObject(i);
								if(jObj == null){
									continue;
								}
								sb.append(jObj.optString("oId"));
								sb.append(",");
							}
							if(sb.length() > 0){
								// Removes the trailing comma left by the loop.
								sb.delete(sb.length() - 1, sb.length()); 
							}
							CreateLog.saveLog("sendOrderToERP", "取消订单(失败)：" + jsonObject.toString() + "，相关订单号：" + sb.toString());
							JSONObject content = IsoneInteractionEngine.interactionService.getInteractionLogContent("0", InteractionObjectType.saleOrderType.name(),InteractionLogType.order.name(), InteractionLogAction.o_data_send.name(), DateUtil.getNowTime(),
									jsonObject.toString(), sb.toString(), "0" , "系统","");
							IsoneInteractionEngine.interactionService.addInteractionLog("interactionLog", IsoneInteractionEngine.interactionService.getSubListName("interactionLog", "yyyyMMdd"), content.toString());
						}else{
							
							// Success path. List entries are matched by objid against the main
							// orders' "id" values, not "oId". Only matched entries are deleted,
							// and each deletion pulls midExgStart back one. For example, a page of
							// 10 from 0 with 7 deleted leaves midExgStart at 3.
							List<String> orderIdList = new Vector<String>();
							JSONObject jOrder = null;
							int length = jOrderInfos.optJSONArray("mainOrders").length();
							for(int i = 0; i < length; i ++){
								jOrder = jOrderInfos.optJSONArray("mainOrders").optJSONObject(i);
								if(jOrder == null){
									continue;
								}
								orderIdList.add(jOrder.optString("id"));
								CreateLog.saveLog("sendOrderToERP", "取消订单：" + jsonObject.toString() + "，相关订单号：" + jOrder.optString("id"));
							}
							for(SortListObject list : lists){
								if(orderIdList.contains(list.getObjid())){
									sortList.delete(list);
									midExgStart--;
								}
							}
						}
					}catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			} while (orderListSize > 0);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * The first argument sets parentListLimit, and a second sets subListLimit. A non-number
	 * is printed and the previous value is kept.
	 */
	private static void setLimitInfo(String[] args){
		try{
			if(args == null || args.length == 0){
				return;
			}
			if(args.length >= 1 && StringUtils.isNotBlank(args[0])){
				parentListLimit = Integer.valueOf(args[0]);
			}
			// The second value is used only when exactly two arguments are given, so with three or
			// more subListLimit keeps its old value. A bad first argument throws before this line,
			// so ["x","5"] also leaves subListLimit unchanged.
			if(args.length == 2 && StringUtils.isNotBlank(args[1])){
				subListLimit = Integer.valueOf(args[1]);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
