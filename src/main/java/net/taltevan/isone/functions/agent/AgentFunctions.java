/*
 * Builds view models for an agent's screens from services in IsoneModulesEngine. Most methods read
 * a sorted list of message ids for the agent, load each message JSON through messageService, look
 * up its merchantId through merchantService, and keep only entries whose merchant exists.
 * getTotalAmount counts three lists (merchants of the agent, received applies, sent applies) with
 * the same filters that getAgentMgtCoorMerchants, getInvitationFromMer and getInvitationFromAgent
 * use to list them page by page, so the counts and the listed items agree. getAgentMgtComMerchants
 * reads head_merchant's commend list instead. Results go into a ConcurrentHashMapExt under fixed
 * keys, and exceptions are printed rather than thrown.
 */
package net.taltevan.isone.functions.agent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.merchant.MerchantUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

public class AgentFunctions {
	/**
	 * The three counts are computed in order. An exception stops work at the list being read, so
	 * that total and any later ones stay 0 while earlier totals keep their values; no error key is
	 * added here.
	 */
	public static ConcurrentHashMapExt getTotalAmount(String userId){
		ConcurrentHashMapExt model = new ConcurrentHashMapExt();

		int totalED = 0;
		int totalApply = 0;
		int totalApplyTo = 0;
		int counter = 0;
		List<JSONObject> list = new ArrayList<JSONObject>();
		List<SortListObject> slist = null;
		try {
			ISortList islist = IsoneModulesEngine.agentService
					.getMerchantOfAgent(userId);
			// The whole list is read, from 0 to its size, because an entry can only be counted
			// after its message and merchant are loaded and found.
			slist = islist.getRange(0, (int) islist.getSize());


			if(islist != null){
				for (SortListObject sobj : slist) {
					if (sobj != null) {
						// iterate the every object in the list
						String objId = sobj.getObjid();

						JSONObject jMsg = IsoneModulesEngine.messageService
								.getJSONObject(objId);

						if (jMsg != null && IsoneModulesEngine.merchantService.getMerchant(jMsg.optString("merchantId")) != null) {
							counter = counter+1;
						}
					}
				}
				totalED = counter;

				// The counter is reset so the next list starts from 0.
				counter = 0;
				list = new ArrayList<JSONObject>();
			}


			islist = IsoneModulesEngine.agentService.getReceivedApply(userId);
			slist = islist.getRange(0, (int) islist.getSize());

			if(islist != null){
				for (SortListObject sobj : slist) {
					if(sobj != null){
						String objId = sobj.getObjid();

						JSONObject jobj = IsoneModulesEngine.messageService
								.getJSONObject(objId);

						// Applies whose certifyState is "1" and applies naming head_merchant are
						// not counted, which is the same filter getInvitationFromMer uses.
						if(jobj != null && !jobj.optString("certifyState").equals("1") && !jobj.optString("merchantId").equals("head_merchant")){
							JSONObject  jMer = IsoneModulesEngine.merchantService.getMerchant(jobj.optString("merchantId"));
							if(jMer != null){
								counter = counter+1;
							}
						}
					}
				}
				totalApply = counter;

				counter = 0;
				list = new ArrayList<JSONObject>();
			}

			islist = IsoneModulesEngine.agentService.getSentApplies(userId);
			slist = islist.getRange(0, (int) islist.getSize());

			if(islist != null){
				for (SortListObject sobj : slist) {
					if(sobj != null){
						String objId = sobj.getObjid();

						JSONObject jobj = IsoneModulesEngine.messageService
								.getJSONObject(objId);

						// Only head_merchant is excluded here and certifyState is not checked, the
						// same as in getInvitationFromAgent.
						if(jobj != null && !jobj.optString("merchantId").equals("head_merchant")){
							JSONObject  jMer = IsoneModulesEngine.merchantService.getMerchant(jobj.optString("merchantId"));
							if(jMer != null){
								counter = counter+1;
							}
						}
					}
				}
				totalApplyTo = counter;

				counter = 0;

			}



		} catch (Exception e) {
			e.printStackTrace();
		}

		String resultED = String.valueOf(totalED);
		String resultApply = String.valueOf(totalApply);
		String resultApplyTo = String.valueOf(totalApplyTo);

		// A count greater than 100 is replaced by the text 99+, so every value put in the model is
		// a string.
		if(totalED > 100){
			resultED = "99+";
		}
		if(totalApply > 100){
			resultApply = "99+";
		}
		if(totalApplyTo > 100){
			resultApplyTo = "99+";
		}

		model.put("totalED", resultED);
		model.put("totalApply", resultApply);
		model.put("totalApplyTo",resultApplyTo);


		return model;
	}

	/**
	 * Returns at most amount entries from the head of head_merchant's commend list for columnID
	 * with type "m", each turned into merchant JSON. An entry is dropped when its commend object
	 * or merchant is missing or MerchantUtil.isCanBeShow rejects the merchant, so the list can be
	 * shorter than amount. On exception the merchants gathered so far are still returned next to
	 * an error entry.
	 */
	public static ConcurrentHashMapExt getAgentMgtComMerchants(String columnID , int amount){
		ConcurrentHashMapExt model = new ConcurrentHashMapExt();
		List<JSONObject> list = new ArrayList<JSONObject>();
		List<SortListObject> slist = null;

		try {
			ISortList islist = IsoneModulesEngine.commendService.getList("head_merchant", columnID, "m");
			slist = islist.getRange(0,amount);

			for (SortListObject sobj : slist) {
				// iterate the every object in the list
				String objId = sobj.getObjid();

				JSONObject jCommend = IsoneModulesEngine.commendService.getCommend(objId);

				if (jCommend != null) {


					// The commend object's objId field holds the merchant id to look up.
					JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(jCommend.optString("objId"));
					if(jMerchant != null && MerchantUtil.isCanBeShow(jMerchant)){
						list.add(jMerchant);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			model.put("error","exception: "+e.toString());
		}

		model.put("list", list);

		return model;
	}


	/**
	 * All merchants of the agent are loaded and filtered first and the page is cut afterwards, so
	 * totalPages counts only merchants that were found.
	 */
	public static ConcurrentHashMapExt getAgentMgtCoorMerchants(String userId,int curPage, int amount) {
		ConcurrentHashMapExt model = new ConcurrentHashMapExt();

		List<SortListObject> slist = null;
		List<JSONObject> list = null;

		int totalPages = 0;
		//定义一个sdf格式化时间
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		int counter = 0;

		if(curPage<=0)
			curPage = 1;

		// Example: curPage 3 and amount 10 give startIndex 20 and endIndex 30, so list positions
		// 20 to 29 are returned. A curPage of 0 or less has already been turned into page 1.
		int startIndex = (curPage-1)*amount;
		int endIndex = startIndex+amount;

		try {
			ISortList isList = IsoneModulesEngine.agentService.getMerchantOfAgent(userId);				//消息列表

			slist = isList.getRange(0, (int)isList.getSize());

			list = new ArrayList<JSONObject>();
			for (SortListObject sobj : slist) {
				if(sobj != null){
					String objId = sobj.getObjid();
					SimpleDateFormat sdf1=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					JSONObject jApply = IsoneModulesEngine.messageService.getJSONObject(objId);

					if(jApply != null){
						// The counter goes up only after the merchant is found, so totalPages
						// matches the items that can be listed.
						JSONObject jMer = IsoneModulesEngine.merchantService.getMerchant(jApply.optString("merchantId"));
						if(jMer != null){
							counter = counter+1;
							// The merchant JSON gains the apply's agree time, formatted in the
							// default time zone, and its enableState. A missing merAgreeTime reads
							// as 0 and formats as the epoch.
							jMer.put("merAgreeTime", sdf1.format(new Date(jApply.optLong("merAgreeTime"))));
							jMer.put("enableState", jApply.optString("enableState"));

							list.add(jMer);
						}
					}
				}
			}

            List<JSONObject> templist = new ArrayList<JSONObject>();
            for(int i=0;i<list.size();i++){
                // Positions past the end of the filtered list are never reached, so the last page
                // can be short and a page beyond the end is empty.
                if(i>=startIndex && i<endIndex){
                    JSONObject jTemp = list.get(i);
                    templist.add(jTemp);
                }
            }
            list = templist;

            // Ceiling division: 25 merchants with amount 10 give 2 full pages plus 1, so
            // totalPages is 3. With amount 0 the modulo throws ArithmeticException, which the
            // catch turns into an empty list and an error entry.
            totalPages = (counter%amount==0)?counter/amount:(counter/amount+1);

		} catch (Exception e) {
			e.printStackTrace();
			list = new ArrayList<JSONObject>();
			model.put("error","exception: "+e.toString());
		}
        // An empty result still reports one page. Amount 0 then forces totalPages to 0, whatever
        // happened above.
        if(totalPages<1)
            totalPages = 1;

		if(amount == 0)
			totalPages = 0;

        model.put("list", list);
        model.put("totalPages", totalPages);

		return model;
	}


	/**
	 * Uses the same loading, paging and totalPages rules as getAgentMgtCoorMerchants, but over
	 * received applies. Each merchant is tagged with the apply's certifyState, its formatted
	 * createTime and the apply id as applyId, which callers can use to refer back to the apply.
	 */
	public static ConcurrentHashMapExt getInvitationFromMer(String userId,int curPage, int amount){
		ConcurrentHashMapExt model = new ConcurrentHashMapExt();

		List<SortListObject> slist = null;
		List<JSONObject> list = null;

		int totalPages = 0;
		//定义一个sdf格式化时间
		SimpleDateFormat sf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		int counter = 0;
		if(curPage<=0)
			curPage = 1;

		int startIndex = (curPage-1)*amount;
		int endIndex = startIndex+amount;

		try {
			ISortList isList = IsoneModulesEngine.agentService.getReceivedApply(userId);				//消息列表

			slist = isList.getRange(0,(int)isList.getSize());

			list = new ArrayList<JSONObject>();
			for(SortListObject sobj : slist)
			{
				if(sobj != null){

					String objId = sobj.getObjid();

					JSONObject jobj = IsoneModulesEngine.messageService.getJSONObject(objId);

					// The same filter as the totalApply count in getTotalAmount.
					if(jobj != null && !jobj.optString("certifyState").equals("1") && !jobj.optString("merchantId").equals("head_merchant")){
						JSONObject jMer = IsoneModulesEngine.merchantService.getMerchant(jobj.optString("merchantId"));
						if(jMer != null){
							counter = counter+1;

							jMer.put("certifyState", jobj.optString("certifyState"));
							jMer.put("createTime", sf.format(new Date(jobj.optLong("createTime"))));
							jMer.put("applyId", objId);

							list.add(jMer);
						}
					}
				}
			}

            List<JSONObject> templist = new ArrayList<JSONObject>();
            for(int i=0;i<list.size();i++){
                if(i>=startIndex && i<endIndex){
                    JSONObject jTemp = list.get(i);

                    templist.add(jTemp);
                }
            }
            list = templist;

            totalPages = (counter%amount==0)?counter/amount:(counter/amount+1);
        } catch (Exception e) {
            e.printStackTrace();
            list = new ArrayList<JSONObject>();
            model.put("error","exception: "+e.toString());
        }
        if(totalPages<1)
            totalPages = 1;

		if(amount == 0)
			totalPages = 0;

		model.put("list", list);
        model.put("totalPages", totalPages);

		return model;
	}


	/**
	 * Uses the same paging as the other list methods, over sent applies that do not name
	 * head_merchant. Each merchant carries the apply's certifyState, enableState and formatted
	 * createTime.
	 */
	public static ConcurrentHashMapExt getInvitationFromAgent(String userId,int curPage, int amount){
		ConcurrentHashMapExt model = new ConcurrentHashMapExt();


		List<SortListObject> slist = null;
		List<JSONObject> list = null;

		int totalPages = 0;
		//定义一个sdf格式化时间
		SimpleDateFormat sf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		int counter = 0;
		if(curPage<=0)
			curPage = 1;

		int startIndex = (curPage-1)*amount;
		int endIndex = startIndex+amount;

		try {
			ISortList isList = IsoneModulesEngine.agentService.getSentApplies(userId);				//消息列表

			slist = isList.getRange(0,(int)isList.getSize());

			list = new ArrayList<JSONObject>();

			for(SortListObject sobj : slist)
			{
				if(sobj != null){

					String objId = sobj.getObjid();

					JSONObject jobj = IsoneModulesEngine.messageService.getJSONObject(objId);

					if(jobj != null && !jobj.optString("merchantId").equals("head_merchant")){
						JSONObject  jMer = IsoneModulesEngine.merchantService.getMerchant(jobj.optString("merchantId"));

						if(jMer != null){
							counter = counter+1;

							jMer.put("certifyState", jobj.optString("certifyState"));
							jMer.put("enableState", jobj.optString("enableState"));
							jMer.put("createTime", sf.format(new Date(jobj.optLong("createTime"))));

							list.add(jMer);
						}

					}
				}
			}

            List<JSONObject> templist = new ArrayList<JSONObject>();
            for(int i=0;i<list.size();i++){
                if(i>=startIndex && i<endIndex){
                    JSONObject jTemp = list.get(i);

                    templist.add(jTemp);
                }
            }
            list = templist;

            totalPages = (counter%amount==0)?counter/amount:(counter/amount+1);

        } catch (Exception e) {
            e.printStackTrace();
            list = new ArrayList<JSONObject>();
            model.put("error","exception: "+e.toString());
        }

        if(totalPages<1)
            totalPages = 1;

		if(amount == 0)
			totalPages = 0;

        model.put("list", list);
        model.put("totalPages", totalPages);
		return model;
	}
}
