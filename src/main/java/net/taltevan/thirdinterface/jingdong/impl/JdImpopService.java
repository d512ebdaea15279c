/*
 * Wraps the JD open-platform IM queries and turns each SDK response into an org.json object. Every
 * public method follows the same path: it gets a JdClient from JdUtils, builds the matching
 * request from its arguments, executes it, and copies the response fields into a new JSONObject.
 * On success the result holds "code" "0" plus the data. When the platform returns another code,
 * the result holds that code and "error" set to the platform's message. When something throws
 * inside the try block, the result holds "-111" and an "error" text. The class has no fields and
 * no method calls another, so calls share no state and need no particular order.
 */
package net.taltevan.thirdinterface.jingdong.impl;

import com.jd.open.api.sdk.JdClient;
import com.jd.open.api.sdk.domain.im.ApiService.ChatLog;
import com.jd.open.api.sdk.domain.im.ApiService.ChatLogPage;
import com.jd.open.api.sdk.request.im.ImPopChatlogFuzzyQueryRequest;
import com.jd.open.api.sdk.request.im.ImPopChatlogGetRequest;
import com.jd.open.api.sdk.request.im.ImPopConsultAvgwaittimeGetRequest;
import com.jd.open.api.sdk.request.im.ImPopEvaluationlistGetRequest;
import com.jd.open.api.sdk.request.im.ImPopEvaluationstatGetRequest;
import com.jd.open.api.sdk.request.im.ImPopGroupinfoGetRequest;
import com.jd.open.api.sdk.request.im.ImPopPasslogGetRequest;
import com.jd.open.api.sdk.request.im.ImPopReplystatGetRequest;
import com.jd.open.api.sdk.request.im.ImPopSessionlistGetRequest;
import com.jd.open.api.sdk.request.im.ImPopUnreplystatGetRequest;
import com.jd.open.api.sdk.request.im.ImPopWaiterOnlinetimeStatGetRequest;
import com.jd.open.api.sdk.response.im.ChatSession;
import com.jd.open.api.sdk.response.im.Evaluation;
import com.jd.open.api.sdk.response.im.ImPopChatlogFuzzyQueryResponse;
import com.jd.open.api.sdk.response.im.ImPopChatlogGetResponse;
import com.jd.open.api.sdk.response.im.ImPopConsultAvgwaittimeGetResponse;
import com.jd.open.api.sdk.response.im.ImPopEvaluationlistGetResponse;
import com.jd.open.api.sdk.response.im.ImPopEvaluationstatGetResponse;
import com.jd.open.api.sdk.response.im.ImPopGroupinfoGetResponse;
import com.jd.open.api.sdk.response.im.ImPopPasslogGetResponse;
import com.jd.open.api.sdk.response.im.ImPopReplystatGetResponse;
import com.jd.open.api.sdk.response.im.ImPopSessionlistGetResponse;
import com.jd.open.api.sdk.response.im.ImPopUnreplystatGetResponse;
import com.jd.open.api.sdk.response.im.ImPopWaiterOnlinetimeStatGetResponse;
import com.jd.open.api.sdk.response.im.POPGroup;
import com.jd.open.api.sdk.response.im.PassLog;
import com.jd.open.api.sdk.response.im.Waiter;
import com.jd.open.api.sdk.response.im.WaiterDailyEvaStat;
import com.jd.open.api.sdk.response.im.WaiterDailyStat;

import java.util.Date;
import java.util.List;

import net.taltevan.thirdinterface.jingdong.IJdImpopService;
import net.taltevan.thirdinterface.jingdong.util.JdUtils;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no fields. Each method creates its own client, request and result, so an instance carries
 * nothing from one call to the next.
 */
public class JdImpopService implements IJdImpopService{
	
	/**
	 * Fetches the shop group and its waiters. A successful result looks like
	 * {"code":"0","popGroup":{"shopName","shopUrl","waiterCount","waiterList":[...]}}, and each
	 * waiterList entry holds waiter, yn, leader and level. No setter is called on the request, so
	 * it is sent with its defaults only.
	 */
	@Override
	public JSONObject getGroupinfo() throws Exception{
		
		JSONObject jResult = new JSONObject();
		try{
			// The client is obtained anew on every call rather than kept in a field.
			JdClient client=JdUtils.jdclient();
			ImPopGroupinfoGetRequest request=new ImPopGroupinfoGetRequest();
			
			ImPopGroupinfoGetResponse response = client.execute(request);
			String code = response.getCode();
			// Putting the constant first means a null code takes the else branch instead of
			// throwing.
			if("0".equals(code)){
				jResult.put("code", code);
				JSONObject json = new JSONObject();
				POPGroup popGroup = response.getPopgroup();
				json.put("shopName", popGroup.getShopName());
				json.put("shopUrl", popGroup.getShopUrl());
				json.put("waiterCount", popGroup.getWaiterCount());
				
				JSONArray jsonArray = new JSONArray();
				List<Waiter> list = popGroup.getWaiterList();
				// Null entries are skipped, so waiterList can be shorter than the SDK list. For
				// example, with five entries of which one is null, the array holds four objects,
				// while waiterCount still carries the value the platform sent.
				for(Waiter waiter : list){
					if(waiter == null){
						continue;
					}
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("waiter", waiter.getWaiter());
					jsonObject.put("yn", waiter.getYn());
					jsonObject.put("leader", waiter.getLeader());
					jsonObject.put("level", waiter.getLevel());
					jsonArray.put(jsonObject);
				}
				json.put("waiterList", jsonArray);
				jResult.put("popGroup", json);	
			}else{
				// Non-zero codes and their messages are passed through unchanged. Local failures
				// use "-111" instead, in the catch block below.
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}
		}catch (Exception e) {
			// Exceptions from getting the client, executing the call or mapping the fields all end
			// here. The method then returns normally, so exceptions from the try block do not
			// reach the caller. The stack trace is only printed to standard error. The message is
			// appended after a fixed prefix.
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * On success returns {"code":"0","avgTime":...} with the value the response reports for the
	 * given date and optional waiter.
	 */
	@Override
	public JSONObject getAvgwaittime(String waiter, Date date) throws Exception {
		JSONObject jResult = new JSONObject();
		try{
			JdClient client=JdUtils.jdclient();
			ImPopConsultAvgwaittimeGetRequest request=new ImPopConsultAvgwaittimeGetRequest();
			// A null, empty or whitespace-only waiter such as "  " leaves the waiter parameter
			// unset instead of sending a blank value. Every method below applies the same rule.
			if(StringUtils.isNotBlank(waiter)) request.setWaiter(waiter);
			// The date is set as given, including null; no check happens here.
			request.setDate(date);
			
			ImPopConsultAvgwaittimeGetResponse response = client.execute(request);
			String code = response.getCode();
			if("0".equals(code)){
				jResult.put("code", code);
				// Only avgTime is copied; no other response field reaches the result.
				jResult.put("avgTime", response.getAvgTime());	
			}else{
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}
		}catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Pages through evaluations between startTime and endTime. On success, "evaluationList" holds
	 * customer, waiter, desc, score and evaTime for each entry.
	 */
	@Override
	public JSONObject getEvaluationlist(String waiter, Date startTime,
			Date endTime, int page, int pageSize) throws Exception {
		JSONObject jResult = new JSONObject();
		try{
			JdClient client=JdUtils.jdclient();
			ImPopEvaluationlistGetRequest request=new ImPopEvaluationlistGetRequest();
			if(StringUtils.isNotBlank(waiter)) request.setWaiter(waiter);
			request.setStartTime(startTime);
			request.setEndTime(endTime);
			// page and pageSize go to the request unchecked, so zero or negative values are left
			// for the platform to handle.
			request.setPage(page);
			request.setPageSize(pageSize);
			ImPopEvaluationlistGetResponse response = client.execute(request);
			String code = response.getCode();
			if("0".equals(code)){
				jResult.put("code", code);
				
				JSONArray jsonArray = new JSONArray();
				List<Evaluation> list = response.getEvaluation();
				// Null entries are skipped as in getGroupinfo; the array keeps the SDK list's
				// order.
				for(Evaluation evaluation : list){
					if(evaluation == null){
						continue;
					}
					JSONObject json = new JSONObject();
					json.put("customer", evaluation.getCustomer());
					json.put("waiter", evaluation.getWaiter());
					json.put("desc", evaluation.getDesc());
					json.put("score", evaluation.getScore());
					json.put("evaTime", evaluation.getEvaTime());
					jsonArray.put(json);
				}
				jResult.put("evaluationList", jsonArray);
				
			}else{
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}
		}catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Reads daily evaluation statistics per waiter over the time range. This call takes no paging
	 * arguments. On success, "waiterDailyEvaStatList" holds date, waiter, score and count for each
	 * entry.
	 */
	@Override
	public JSONObject getEvaluationstat(String waiter, Date startTime,
			Date endTime) throws Exception {
		JSONObject jResult = new JSONObject();
		try{
			JdClient client=JdUtils.jdclient();
			ImPopEvaluationstatGetRequest request=new ImPopEvaluationstatGetRequest();
			if(StringUtils.isNotBlank(waiter)) request.setWaiter(waiter);
			request.setStartTime(startTime);
			request.setEndTime(endTime);
			ImPopEvaluationstatGetResponse response = client.execute(request);
			String code = response.getCode();
			if("0".equals(code)){
				jResult.put("code", code);
				
				JSONArray jsonArray = new JSONArray();
				// The list is iterated directly, so the array's length follows the SDK list minus
				// any null entries.
				List<WaiterDailyEvaStat> list = response.getWaiterDailyEvaStat();
				for(WaiterDailyEvaStat waiterDailyEvaStat  : list){
					if(waiterDailyEvaStat == null){
						continue;
					}
					JSONObject json = new JSONObject();
					json.put("date", waiterDailyEvaStat.getDate());
					json.put("waiter", waiterDailyEvaStat.getWaiter());
					json.put("score", waiterDailyEvaStat.getScore());
					json.put("count", waiterDailyEvaStat.getCount());
					jsonArray.put(json);
				}
				jResult.put("waiterDailyEvaStatList", jsonArray);
				
			}else{
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}
		}catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Reads waiter pass-log records between startTime and endTime, paged the same way as
	 * getEvaluationlist. Each "passLogList" entry holds waiter, loginTime, logoutTime, ip and
	 * loginSid.
	 */
	@Override
	public JSONObject getPasslog(String waiter, Date startTime, Date endTime,
			int page, int pageSize) throws Exception {
		JSONObject jResult = new JSONObject();
		try{
			JdClient client=JdUtils.jdclient();
			ImPopPasslogGetRequest request=new ImPopPasslogGetRequest();
			if(StringUtils.isNotBlank(waiter)) request.setWaiter(waiter);
			request.setStartTime(startTime);
			request.setEndTime(endTime);
			request.setPage(page);
			request.setPageSize(pageSize);
			ImPopPasslogGetResponse response = client.execute(request);
			String code = response.getCode();
			if("0".equals(code)){
				jResult.put("code", code);
				
				JSONArray jsonArray = new JSONArray();
				List<PassLog> list = response.getPassLog();
				// Null records are dropped before mapping, so every object in passLogList has all
				// five keys set from a real record.
				for(PassLog passLog : list){
					if(passLog == null){
						continue;
					}
					JSONObject json = new JSONObject();
					json.put("waiter", passLog.getWaiter());
					json.put("loginTime", passLog.getLoginTime());
					json.put("logoutTime", passLog.getLogoutTime());
					json.put("ip", passLog.getIp());
					json.put("loginSid", passLog.getLoginSid());
					jsonArray.put(json);
				}
				jResult.put("passLogList", jsonArray);
				
			}else{
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}
		}catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Reads daily reply statistics. The output is a "waiterDailyStatList" of {date, waiter,
	 * result} objects. getUnreplystat and getOnlinetime produce the same shape, so one caller-side
	 * reader can handle all three; only the request type differs.
	 */
	@Override
	public JSONObject getReplystat(String waiter, Date startTime, Date endTime)
			throws Exception {
		JSONObject jResult = new JSONObject();
		try{
			JdClient client=JdUtils.jdclient();
			ImPopReplystatGetRequest request=new ImPopReplystatGetRequest();
			if(StringUtils.isNotBlank(waiter)) request.setWaiter(waiter);
			request.setStartTime(startTime);
			request.setEndTime(endTime);
			ImPopReplystatGetResponse response = client.execute(request);
			String code = response.getCode();
			if("0".equals(code)){
				jResult.put("code", code);
				
				JSONArray jsonArray = new JSONArray();
				List<WaiterDailyStat> list = response.getWaiterDailyStat();
				// Only date, waiter and result are copied from each WaiterDailyStat.
				for(WaiterDailyStat waiterDailyStat : list){
					if(waiterDailyStat == null){
						continue;
					}
					JSONObject json = new JSONObject();
					json.put("date", waiterDailyStat.getDate());
					json.put("waiter", waiterDailyStat.getWaiter());
					json.put("result", waiterDailyStat.getResult());
					jsonArray.put(json);
				}
				// getUnreplystat and getOnlinetime use this same key; changing it in one method
				// alone would make the three outputs differ.
				jResult.put("waiterDailyStatList", jsonArray);
				
			}else{
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}
		}catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Reads a paged list of chat sessions. Each "chatSessionList" entry copies nine fields:
	 * customer, waiter, beginTime, replyTime, endTime, sessionType, transfer, sid and skuId.
	 */
	@Override
	public JSONObject getSessionlist(String waiter, Date startTime,
			Date endTime, int page, int pageSize) throws Exception {
		JSONObject jResult = new JSONObject();
		try{
			JdClient client=JdUtils.jdclient();
			ImPopSessionlistGetRequest request=new ImPopSessionlistGetRequest();
			if(StringUtils.isNotBlank(waiter)) request.setWaiter(waiter);
			request.setStartTime(startTime);
			request.setEndTime(endTime);
			request.setPage(page);
			request.setPageSize(pageSize);
			ImPopSessionlistGetResponse response = client.execute(request);
			String code = response.getCode();
			if("0".equals(code)){
				jResult.put("code", code);
				
				JSONArray jsonArray = new JSONArray();
				// Null sessions are skipped, so the array may hold fewer entries than pageSize
				// even on a full page.
				List<ChatSession> list = response.getChatSession();
				for(ChatSession chatSession : list){
					if(chatSession == null){
						continue;
					}
					JSONObject json = new JSONObject();
					json.put("customer", chatSession.getCustomer());
					json.put("waiter", chatSession.getWaiter());
					json.put("beginTime", chatSession.getBeginTime());
					json.put("replyTime", chatSession.getReplyTime());
					json.put("endTime", chatSession.getEndTime());
					json.put("sessionType", chatSession.getSessionType());
					json.put("transfer", chatSession.getTransfer());
					json.put("sid", chatSession.getSid());
					json.put("skuId", chatSession.getSkuId());
					jsonArray.put(json);
				}
				jResult.put("chatSessionList", jsonArray);
				
			}else{
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}
		}catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Takes the same parameters and builds the same output as getReplystat, but sends
	 * ImPopUnreplystatGetRequest.
	 */
	@Override
	public JSONObject getUnreplystat(String waiter, Date startTime, Date endTime)
			throws Exception {
		JSONObject jResult = new JSONObject();
		try{
			JdClient client=JdUtils.jdclient();
			ImPopUnreplystatGetRequest request=new ImPopUnreplystatGetRequest();
			if(StringUtils.isNotBlank(waiter)) request.setWaiter(waiter);
			request.setStartTime(startTime);
			request.setEndTime(endTime);
			ImPopUnreplystatGetResponse response = client.execute(request);
			String code = response.getCode();
			if("0".equals(code)){
				jResult.put("code", code);
				
				JSONArray jsonArray = new JSONArray();
				// The mapping is identical to getReplystat; each entry becomes {date, waiter,
				// result}.
				List<WaiterDailyStat> list = response.getWaiterDailyStat();
				for(WaiterDailyStat waiterDailyStat : list){
					if(waiterDailyStat == null){
						continue;
					}
					JSONObject json = new JSONObject();
					json.put("date", waiterDailyStat.getDate());
					json.put("waiter", waiterDailyStat.getWaiter());
					json.put("result", waiterDailyStat.getResult());
					jsonArray.put(json);
				}
				jResult.put("waiterDailyStatList", jsonArray);
				
			}else{
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}
		}catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Takes the same parameters and builds the same waiterDailyStatList output as getReplystat,
	 * but sends ImPopWaiterOnlinetimeStatGetRequest.
	 */
	@Override
	public JSONObject getOnlinetime(String waiter, Date startTime, Date endTime)
			throws Exception {
		JSONObject jResult = new JSONObject();
		try{
			JdClient client=JdUtils.jdclient();
			ImPopWaiterOnlinetimeStatGetRequest request=new ImPopWaiterOnlinetimeStatGetRequest();
			if(StringUtils.isNotBlank(waiter)) request.setWaiter(waiter);
			request.setStartTime(startTime);
			request.setEndTime(endTime);
			ImPopWaiterOnlinetimeStatGetResponse response = client.execute(request);
			String code = response.getCode();
			if("0".equals(code)){
				jResult.put("code", code);
				
				JSONArray jsonArray = new JSONArray();
				// The entries come from getWaiterDailyStat and are mapped the same way as the
				// other two daily-stat methods.
				List<WaiterDailyStat> list = response.getWaiterDailyStat();
				for(WaiterDailyStat waiterDailyStat : list){
					if(waiterDailyStat == null){
						continue;
					}
					JSONObject json = new JSONObject();
					json.put("date", waiterDailyStat.getDate());
					json.put("waiter", waiterDailyStat.getWaiter());
					json.put("result", waiterDailyStat.getResult());
					jsonArray.put(json);
				}
				jResult.put("waiterDailyStatList", jsonArray);
				
			}else{
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}
		}catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Runs a paged keyword query over chat logs in the time range. On success, "chatLogList" holds
	 * customer, waiter, content, sid, skuId, time, channel and waiterSend for each entry.
	 */
	@Override
	public JSONObject queryChatlogFuzzy(String waiter, String customer,
			String keyWord, Date startTime, Date endTime, int page, int pageSize)
			throws Exception {
		JSONObject jResult = new JSONObject();
		try{
			JdClient client=JdUtils.jdclient();
			ImPopChatlogFuzzyQueryRequest request=new ImPopChatlogFuzzyQueryRequest();
			if(StringUtils.isNotBlank(waiter)) request.setWaiter(waiter);
			// Unlike waiter, customer and keyWord are not blank-checked; null or empty values are
			// set on the request as they are.
			request.setCustomer(customer);
			request.setKeyWord(keyWord);
			request.setStartTime(startTime);
			request.setEndTime(endTime);
			request.setPage(page);
			request.setPageSize(pageSize);
			ImPopChatlogFuzzyQueryResponse response = client.execute(request);
			String code = response.getCode();
			if("0".equals(code)){
				jResult.put("code", code);
				
				JSONArray jsonArray = new JSONArray();
				ChatLogPage chatLogPage = response.getChatLog();
				// If the page is null, the result is just {"code":"0"} with no "chatLogList" key,
				// not an empty array. Callers must therefore treat a missing key as no data. The
				// list methods above add their array key on every success.
				if(chatLogPage != null){
					List<ChatLog> list = chatLogPage.getChatList();
					for(ChatLog chatLog : list){
						if(chatLog == null){
							continue;
						}
						JSONObject json = new JSONObject();
						json.put("customer", chatLog.getCustomer());
						json.put("waiter", chatLog.getWaiter());
						json.put("content", chatLog.getContent());
						json.put("sid", chatLog.getSid());
						json.put("skuId", chatLog.getSkuId());
						json.put("time", chatLog.getTime());
						json.put("channel", chatLog.getChannel());
						json.put("waiterSend", chatLog.getWaiterSend());
						jsonArray.put(json);
					}
					jResult.put("chatLogList", jsonArray);
				}
				
			}else{
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}
		}catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Reads a paged set of chat logs filtered by waiter, customer, optional skuId and time range.
	 * The output is mapped field for field like queryChatlogFuzzy.
	 */
	@Override
	public JSONObject getChatlog(String waiter, String customer, long skuId,
			Date startTime, Date endTime, int page, int pageSize)
			throws Exception {
		JSONObject jResult = new JSONObject();
		try{
			JdClient client=JdUtils.jdclient();
			ImPopChatlogGetRequest request=new ImPopChatlogGetRequest();
			if(StringUtils.isNotBlank(waiter)) request.setWaiter(waiter);
			request.setCustomer(customer);
			// skuId is a primitive long, so "no product filter" is written as zero or a negative
			// value. For example, 0 leaves the parameter unset, while 5 sends it.
			if(skuId >0) request.setSkuId(skuId);
			request.setStartTime(startTime);
			request.setEndTime(endTime);
			request.setPage(page);
			request.setPageSize(pageSize);
			ImPopChatlogGetResponse response = client.execute(request);
			String code = response.getCode();
			if("0".equals(code)){
				jResult.put("code", code);
				
				JSONArray jsonArray = new JSONArray();
				ChatLogPage chatLogPage = response.getChatLog();
				// Follows the same null-page rule as queryChatlogFuzzy: a success without a page
				// yields only the "code" key.
				if(chatLogPage != null){
					List<ChatLog> list = chatLogPage.getChatList();
					for(ChatLog chatLog : list){
						if(chatLog == null){
							continue;
						}
						JSONObject json = new JSONObject();
						json.put("customer", chatLog.getCustomer());
						json.put("waiter", chatLog.getWaiter());
						json.put("content", chatLog.getContent());
						json.put("sid", chatLog.getSid());
						json.put("skuId", chatLog.getSkuId());
						json.put("time", chatLog.getTime());
						json.put("channel", chatLog.getChannel());
						json.put("waiterSend", chatLog.getWaiterSend());
						jsonArray.put(json);
					}
					// The key is added only inside the non-null branch, after the loop, so a
					// non-null page with an empty list still yields an empty "chatLogList" array.
					jResult.put("chatLogList", jsonArray);
				}
				
			}else{
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}
		}catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}
}
