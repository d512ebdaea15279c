/*
 * Static helpers that read review, reply and rating-dimension records through
 * IsoneModulesEngine.messageService and shape them for display. Most methods follow the same path:
 * fetch a sorted id list for an object, read its full range, turn it into ids with Util.getIds,
 * and load the JSON records with getListDataByIds. They then filter on the "state" field and page
 * or aggregate the records in memory. Paged methods return a ConcurrentHashMapExt model with
 * pageCount, rowCount and lists keys, while score methods return JSONObjects or models built from
 * star grades and per-dimension fields, rounded with div and round. Nothing is cached between
 * calls; each call reloads the records.
 */
package net.taltevan.isone.functions.message;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class MessageFunction {


	/**
	 * Returns one page of the object's reviews whose state is "1", with start and limit taken as
	 * already-parsed ints.
	 */
	public static ConcurrentHashMapExt getRemarkListByMerchantId(String merchantId,
			String messageType,int start,int limit) throws Exception {
		ConcurrentHashMapExt model = new ConcurrentHashMapExt();
		List<String> ids = null;
		ISortList SlList = IsoneModulesEngine.messageService.getList(merchantId,messageType);
		// The whole sorted list is read, so filtering and paging cost grows with every review of
		// the object, not with the page size.
		List<SortListObject> lists = SlList.getRange(0, (int)SlList.getSize());
		ids = Util.getIds(lists);

		List<JSONObject> result = IsoneModulesEngine.messageService.getListDataByIds(ids, false);
		List<JSONObject> list = new ArrayList<JSONObject>();
		for(JSONObject jMessage : result) {
			if(jMessage.optString("state").equals("1")) { //正常
				list.add(jMessage);
				
			}
		}

		int rowCount = list.size();

		// start is a 1-based page number and limit the page size; start is echoed back as
		// pageStart.
		int i_start = start;
		int i_limit =limit;
		int last = 0;
		
		// Ceiling division: 23 rows with limit 10 give (23+9)/10 = 3 pages. A limit of 0 throws
		// ArithmeticException here.
		int pageCount = (rowCount + i_limit - 1) / i_limit;

		List<JSONObject> subResult;
		if(rowCount > 0) {
			// A start of 0 is read as the first page.
			if(i_start == 0) {
				i_start = 1;
			}
			
			// curPage holds the row offset, not a page number, and clamping it to rowCount turns a
			// page past the end into an empty sublist. Example with 23 rows and limit 10: start 3
			// gives offset 20 and last 23, so rows 20 to 22; start 5 gives offset 23 and an empty
			// page.
			int curPage = Math.min((i_start - 1)*i_limit, rowCount);
			if(curPage + i_limit > rowCount) {
				last = rowCount;
			} else {
				last = curPage + i_limit;
			}
			subResult = list.subList(curPage, last);
		} else {
			// With no rows the empty list is returned as is, and pageCount is 0.
			subResult = list;
		}
		
		model.put("pageStart", start);
		model.put("pageCount", pageCount);
		model.put("rowCount", rowCount);
		model.put("lists", subResult);
		return model;
	}

	
	/**
	 * 获取用户点评的list
	 * @param objTypeId
	 * @param messageType 点评的类型 product or brand
	 * @param start
	 * @param limit
	 * @return
	 * @throws Exception
	 */
	public static ConcurrentHashMapExt getRemarkList(String objTypeId,
			String messageType,String start,String limit) throws Exception {

		// Delegates with isNeedCertify true, so like getRemarkListState it ends in the exception
		// thrown by getRemarkListByCertify.
		return getRemarkListByCertify(objTypeId, messageType, start, limit, true);
		
	}
	
	/**
	 * 获取用户点评的list
	 * @param objTypeId
	 * @param messageType 点评的类型 product or brand
	 * @param start
	 * @param limit
	 * @return
	 * @throws Exception
	 */
	public static ConcurrentHashMapExt getRemarkListState(String objTypeId,
			String messageType,String start,String limit) throws Exception {

		return getRemarkListByCertify(objTypeId, messageType, start, limit, false);
		
	}


	public static  ConcurrentHashMapExt getRemarkListByCertify(String objTypeId,
			String messageType,String start,String limit,boolean isNeedCertify) throws Exception {
		
		// Every call throws, whatever the arguments; the message names
		// AppraiseSearchUtil.getAllAppraiseSize as the method to use instead.
		throw new Exception("这个方法会害的服务器死机，不能用。请用AppraiseSearchUtil.getAllAppraiseSize(productId)");
	}

	/**
	 * 通过状态state查找相应list
	 * @param objTypeId
	 * @param state
	 * @return
	 * @throws Exception 
	 */
	public static ConcurrentHashMapExt getRemarkListByState(String objTypeId,
			String messageType,String start,String limit,String state) throws Exception {
		
		// Pages the object's reviews filtered by a review-state keyword, and also returns the
		// unfiltered records under "allInfo".
		ConcurrentHashMapExt model = new ConcurrentHashMapExt();
		ISortList isortlist = IsoneModulesEngine.messageService.getList(objTypeId,messageType);
		// lists内容是id的列表
		List<SortListObject> lists = isortlist.getRange(0, (int)isortlist.getSize());
		List<String> ids = Util.getIds(lists);
		
		List<JSONObject> result = IsoneModulesEngine.messageService.getListDataByIds(ids, false); // 获得这个商家或者产品上的所有点评
		List<JSONObject> list = new ArrayList<JSONObject>();
		ConcurrentHashMapExt hashmap = new ConcurrentHashMapExt();
		// A blank state or "all" keeps every record regardless of its own state. "nostate" keeps
		// state "0", "stated" keeps state "1" with no replies, and "replyed" keeps state "1" with
		// replies; any other keyword yields an empty list.
		if(StringUtils.isNotBlank(state)  && !state.equals("all")) {
			for(JSONObject jMessage : result) {
				String id = jMessage.optString("id");
				// The reply list is fetched for each record, even when the keyword does not depend
				// on replies, so this costs one service call per review.
				ISortList replySortList = IsoneModulesEngine.messageService.getReplyList(id,messageType);
				List<SortListObject> replies = replySortList.getRange(0, (int)isortlist.getSize());
				int replyCount = replies.size();
				if(state.equals("nostate")&& jMessage.optString("state").equals("0")) { // 未审核的
					
					list.add(jMessage);
				}
				if(state.equals("stated")&& jMessage.optString("state").equals("1") && replyCount==0) { // 已经审核，但是没有回复的
					
					list.add(jMessage);
				}
				if(state.equals("replyed")&& jMessage.optString("state").equals("1") && replyCount>0) { // 回复过的
					list.add(jMessage);
					
				}
			}
		} else {
			list = result;
		}
		
		int rowCount = list.size();

		int i_start = 0;
		int i_limit = 10;
		
		// A non-numeric or null start or limit keeps the default 0 or 10, since Integer.parseInt
		// throws NumberFormatException for both.
		try {
			i_start = Integer.parseInt(start);
		} catch (NumberFormatException e) {

		}
		try {
			i_limit = Integer.parseInt(limit);
		} catch (NumberFormatException e) {

		}
		int last = 0;
		int pageCount = (rowCount + i_limit - 1) / i_limit;

		List<JSONObject> subResult;
		if(rowCount > 0) {
			if(i_start == 0) {
				i_start = 1;
			}
			
			int curPage = Math.min((i_start - 1)*i_limit, rowCount);
			if(curPage + i_limit > rowCount) {
				last = rowCount;
			} else {
				last = curPage + i_limit;
			}
			subResult = list.subList(curPage, last);
		} else {
			subResult = list;
		}
		
		// pageStart echoes the raw start string, not the parsed number.
		model.put("pageStart", start);
		model.put("pageCount", pageCount);
		model.put("rowCount", rowCount);
		model.put("lists", subResult);
		model.put("allInfo", result);
		
		return model;
	}

	/**
	 * 商家回复点评信息的list
	 * @param objTypeId 商品点评的id或者商家点评的id
	 * @param messageType 点评的类型 product or brand
	 * @param start
	 * @param limit
	 * @return
	 * @throws Exception
	 */
	public static ConcurrentHashMapExt getReplyRemarkList(String objTypeId,
			String messageType,String start,String limit) throws Exception {
		// Applies the same filtering and paging as getRemarkListByMerchantId to the replies of one
		// review: only replies with state "1" are kept, and no pageStart key is set.
		ConcurrentHashMapExt model = new ConcurrentHashMapExt();
		ISortList isortlist = IsoneModulesEngine.messageService.getReplyList(objTypeId,messageType);
		List<SortListObject> lists = isortlist.getRange(0, (int)isortlist.getSize());
		List<String> ids = Util.getIds(lists);

		List<JSONObject> result = IsoneModulesEngine.messageService.getListDataByIds(ids, false);
		List<JSONObject> list = new ArrayList<JSONObject>();
		for(JSONObject jMessageReply : result) {
			if(jMessageReply.optString("state").equals("1")) {
				list.add(jMessageReply);
			}
		}

		int rowCount = list.size();

		int i_start = 0;
		int i_limit = 10;
		
		try {
			i_start = Integer.parseInt(start);
		} catch (NumberFormatException e) {
	
		}
		try {
			i_limit = Integer.parseInt(limit);
		} catch (NumberFormatException e) {

		}
		int last = 0;
	
		int pageCount = (rowCount + i_limit - 1) / i_limit;

		List<JSONObject> subResult;
		if(rowCount > 0) {
			if(i_start == 0) {
				i_start = 1;
			}
			
			int curPage = Math.min((i_start - 1)*i_limit, rowCount);
			if(curPage + i_limit > rowCount) {
				last = rowCount;
			} else {
				last = curPage + i_limit;
			}
			subResult = list.subList(curPage, last);
		} else {
			subResult = list;
		}
		
		model.put("pageCount", pageCount);
		model.put("rowCount", rowCount);
		model.put("lists", subResult);
		return model;
	}
	
	
	/**
	 * 用来得到点评的数量
	 * @param objId
	 * @param messageType
	 * @return
	 */
	public static JSONObject getReplyCount(String objId,String messageType) {
		try {
			// Returns null when either argument is blank or when the service call throws; the
			// exception is only printed.
			if(StringUtils.isBlank(objId)|| StringUtils.isBlank(messageType)) {
				return null;
			}
		
			JSONObject replyCount = IsoneModulesEngine.messageService.getReplyCount(objId, messageType);
			return replyCount;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 图片,文字状态的点评总数
	 * @param objId
	 * @param messageType
	 * @return
	 */
	public static JSONObject getReplyStatusCount(String objId,String messageType) {
		try {
			// Same guard and error handling as getReplyCount, applied to getReplyStatusCount.
			if(StringUtils.isBlank(objId)|| StringUtils.isBlank(messageType)) {
				return null;
			}
		
			JSONObject replyCount = IsoneModulesEngine.messageService.getReplyStatusCount(objId, messageType);
			return replyCount;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	
	

	/**
	 * 
	 * 评分
	 * @param objTypeId
	 * @param messageType
	 * @return
	 */
	public static JSONObject getScoreValue(String objTypeId, String messageType) {
		// Averages the star grades of reviews with state "1" and a non-blank starGrade; returns
		// null if anything throws.
		try{
			int personCount = 0;
			double starCount = 0;
			Map<String,String> hm = new ConcurrentHashMapExt();
			ISortList isortlist = IsoneModulesEngine.messageService.getList(objTypeId,messageType);
			List<SortListObject> lists = isortlist.getRange(0, (int)isortlist.getSize());
			List<String> ids = Util.getIds(lists);
			List<JSONObject> result = IsoneModulesEngine.messageService.getListDataByIds(ids, false);
			int usefulCount = 0;
			for(JSONObject jMessage : result) {
				if(!"1".equals(jMessage.optString("state")))continue;//状态不为1的不处理
				String starGrade = jMessage.optString("starGrade");
				if(StringUtils.isBlank(starGrade)) continue;
				// optDouble yields NaN for a non-numeric grade, which makes starCount NaN; the
				// starCount>0 test below is then false and the average stays 0.
				starCount += jMessage.optDouble("starGrade");
				String userId = jMessage.optString("userId");
				// The map serves as a set of distinct reviewers. A missing userId is read as an
				// empty string, so all such reviews count as one person.
				if(!hm.containsKey(userId)) {
					hm.put(userId, userId);
				}
				usefulCount++;
			}
			personCount = hm.size();
			double averageCount = 0;
			// div already rounds to 2 places, and round keeps that. Example: grades 5, 4 and 4 sum
			// to 13 over 3 reviews, giving 4.33.
			if(starCount>0&&usefulCount>0)averageCount = round(div(starCount,usefulCount),2);
			JSONObject jScoreValue = new JSONObject();
			jScoreValue.put("averageCount", averageCount);
			// The key is spelled toTalCount and holds the number of counted reviews, not of
			// people.
			jScoreValue.put("toTalCount", usefulCount);
			jScoreValue.put("personCount", personCount);
			return jScoreValue;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Unlike the other paged methods, start here is a row offset into the user's reply list, and
	 * only that slice is loaded. An exception before the final puts is printed and leaves the
	 * model empty.
	 */
	public static ConcurrentHashMapExt getUserReplyList(String userId, String messageType, String start,String limit) {
		ConcurrentHashMapExt model = new ConcurrentHashMapExt();
		try{

		int i_start = 0;
		try {
			i_start = Integer.parseInt(start);
		} catch (NumberFormatException e) { }
		
		int i_limit = 10;
		try {
			i_limit = Integer.parseInt(limit);
		} catch (NumberFormatException e) { }
		
		ISortList isortlist = IsoneModulesEngine.messageService.getUserReplyList(userId, messageType);
		
		long rowCount = isortlist.getSize();
		int pageCount = ((int)rowCount + i_limit - 1) / i_limit;
		
		long last = 0;
		// last ends as the number of rows to read from i_start: with 25 rows, start 20 and limit
		// 10 it is 25 - 20 = 5.
		if(i_start + i_limit > rowCount) {
			last = rowCount;
		} else {
			last = i_start + i_limit;
		}
		last -= i_start;
		
		List<SortListObject> lists = isortlist.getRange(i_start, (int)last);
		List<String> ids = Util.getIds(lists);
		List<JSONObject> result = IsoneModulesEngine.messageService.getListDataByIds(ids, false);
	
		
		model.put("pageCount", pageCount);
		model.put("rowCount", rowCount);
		model.put("lists", result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return model;
	}

	public static JSONObject getMessage(String msgId) {
		JSONObject msg = null;
		try{
			// Any failure is swallowed and null is returned.
			msg = IsoneModulesEngine.messageService.getMessage(msgId);
		} catch(Exception e) {
		}
		return msg;
	}
	
	
	//提供精确的除法运算。当发生除不尽的情况时，精确到小数点后2位，以后的数字四舍五入。
		/**
		 * 
		 * @param v1 被除数
		 * @param v2 除数 
		 * @return 
		 */
		public static double div(double v1,double v2){
			// Double.toString gives BigDecimal the short decimal form rather than the exact binary
			// value. The quotient is rounded half-up to 2 places, so div(2,3) is 0.67; a zero
			// divisor throws ArithmeticException.
			BigDecimal b1 = new BigDecimal(Double.toString(v1));
			BigDecimal b2 = new BigDecimal(Double.toString(v2));
			return b1.divide(b2,2,BigDecimal.ROUND_HALF_UP).doubleValue();
		}
		
		//四舍五入
		public static double round(double v,int scale){
			// A negative scale returns 0.0 instead of throwing.
			if(scale<0){
				return 0.0d;
			}
			BigDecimal b = new BigDecimal(Double.toString(v));
			BigDecimal one = new BigDecimal("1");
			// Dividing by one only rescales: round(4.335, 2) reads "4.335" and gives 4.34.
			return b.divide(one, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
		}
	
	
	
	
		/**
		 * 点评   这儿连商家的最新点评 一并搞定了
		 * @param objTypeId
		 * @param messageType
		 * @return
		 */
		public static JSONObject getScorePercent(String objTypeId, String messageType) {
			// Builds star-grade shares for the object's reviews, plus the newest shown review
			// under newRemark; returns null if anything throws.
			try{
				int personCount = 0;
				double starCount = 0;
				Map<String,String> hm = new ConcurrentHashMapExt();
				double vWell = 0;
				double well = 0;
				double general = 0;
				double bad = 0;
				double vBad = 0;
				JSONObject newRemark = new JSONObject();
				ISortList isortlist = IsoneModulesEngine.messageService.getList(objTypeId,messageType);
				List<SortListObject> lists = isortlist.getRange(0, (int)isortlist.getSize());
				List<String> ids = Util.getIds(lists);
				List<JSONObject> result = IsoneModulesEngine.messageService.getListDataByIds(ids, false);
				// newRemark falls back to the first record of any state, or to an empty object if
				// there are none, until a state "1" record replaces it in the loop.
				if(result.size()>0)newRemark = result.get(0);
				int usefulCount = 0;
				boolean isFrist = Boolean.FALSE;
				for(JSONObject jMessage : result) {
					if(jMessage.optString("state").equals("1")&&!isFrist) {// 找到第一个状态为1的点评
						newRemark = jMessage;
						isFrist = Boolean.TRUE;
					}
					
					if(!jMessage.optString("state").equals("1"))continue;//状态不为1的不处理
					String starGrade = jMessage.optString("starGrade");
					if(StringUtils.isBlank(starGrade)) continue;
					starCount += jMessage.optDouble("starGrade");
					String userId = jMessage.optString("userId");
					if(!hm.containsKey(userId)) {
						hm.put(userId, userId);
					}
					usefulCount++;
					// Buckets match the exact strings "5" to "1". A grade such as "4.5" is counted
					// in usefulCount and the average but in no bucket, so the shares can sum to
					// less than 100.
					if(starGrade.equals("5")) {
						vWell++;
					} else if(starGrade.equals("4")) {
						well++;
					} else if(starGrade.equals("3")) {
						general++;
					} else if(starGrade.equals("2")) {
						bad++;
					} else if(starGrade.equals("1")) {
						vBad++;
					}
				}
				double averageCount = 0;
				BigDecimal bVWell = new BigDecimal(vWell);
				BigDecimal bWell = new BigDecimal(well);
				BigDecimal bGeneral = new BigDecimal(general);
				BigDecimal bBad = new BigDecimal(bad);
				BigDecimal bVBad = new BigDecimal(vBad);
				if(starCount>0&&usefulCount>0)averageCount = round(div(starCount,usefulCount),2);
				personCount = hm.size();
				if(usefulCount > 0) {
					// Each share is rounded half-up to 2 decimal places. With no counted
					// reviews the strings stay "0".
					bVWell = new BigDecimal(vWell/usefulCount*100).setScale(2, BigDecimal.ROUND_HALF_UP);
					bWell = new BigDecimal(well/usefulCount*100).setScale(2, BigDecimal.ROUND_HALF_UP);
					bGeneral = new BigDecimal(general/usefulCount*100).setScale(2, BigDecimal.ROUND_HALF_UP);
					bBad = new BigDecimal(bad/usefulCount*100).setScale(2, BigDecimal.ROUND_HALF_UP);
					bVBad = new BigDecimal(vBad/usefulCount*100).setScale(2, BigDecimal.ROUND_HALF_UP);
				}
			
				String vWellStr = bVWell.toString();
				String wellStr = bWell.toString();
				String generalStr = bGeneral.toString();
				String badStr = bBad.toString();
				String vBadStr = bVBad.toString();
				JSONObject jScoreValue = new JSONObject();
				jScoreValue.put("vWell", vWellStr);
				jScoreValue.put("well", wellStr);
				jScoreValue.put("general", generalStr);
				jScoreValue.put("bad", badStr);
				jScoreValue.put("vBad", vBadStr);
				jScoreValue.put("averageCount", averageCount);
				jScoreValue.put("newRemark", newRemark);
				return jScoreValue;
			} catch(Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	
	
	
		/**
		 * Returns the dimensions with state "1" for the object, with rowCount as the number kept.
		 */
		public static ConcurrentHashMapExt getDimensionList(String merchantId,
				String messageType) {
			ConcurrentHashMapExt model = new ConcurrentHashMapExt();
			List<JSONObject> list = new ArrayList<JSONObject>();
			try {
				ISortList isortlist = IsoneModulesEngine.messageService.getDimensionList(merchantId,messageType);
				List<SortListObject> lists = isortlist.getRange(0, (int)isortlist.getSize());
				List<String> ids = Util.getIds(lists);
				List<JSONObject> result = IsoneModulesEngine.messageService.getListDataByIds(ids, false);
				for(JSONObject jDimension : result) {
					if("1".equals(jDimension.optString("state"))) { //激活的才展示
						list.add(jDimension);
					}
				}
				model.put("rowCount", list.size());
				model.put("lists", list);	
			} catch (Exception e) {
				e.printStackTrace();
			}
			return model;
		}
		
	
		
		

		/**
		 * 获取全部点评维度，不区分状态
		 * @param merchantId
		 * @param messageType
		 * @return
		 */
		public static ConcurrentHashMapExt getDimensionListRuslt(String merchantId,
				String messageType) {
			ConcurrentHashMapExt model = new ConcurrentHashMapExt();
			try {
				ISortList isortlist = IsoneModulesEngine.messageService.getDimensionList(merchantId,messageType);
				List<SortListObject> lists = isortlist.getRange(0, (int)isortlist.getSize());
				List<String> ids = Util.getIds(lists);
				List<JSONObject> result = IsoneModulesEngine.messageService.getListDataByIds(ids, false);
				// rowCount here is the size of the id list, not of the loaded records, and it
				// includes dimensions of every state.
				model.put("rowCount", isortlist.getSize());
				model.put("lists", result);	
			} catch (Exception e) {
				e.printStackTrace();
			}
			return model;
		}
		

			
	
	
	
		/**
		 * Averages one review's scores over the dimensions it filled in. averageCount is set only
		 * when at least one dimension had a value.
		 */
		public static ConcurrentHashMapExt getDimensionScorePercent(JSONObject jMessage, String merchantId,
				String messageType) {
			ConcurrentHashMapExt model = new ConcurrentHashMapExt();
			int GradeTotal = 0;
			int count = 0;
			double averageCount = 0;
			try {
				ISortList isortlist = IsoneModulesEngine.messageService.getDimensionList(merchantId,messageType);
				List<SortListObject> lists = isortlist.getRange(0, (int)isortlist.getSize());
				List<String> ids = Util.getIds(lists);
				List<JSONObject> result = IsoneModulesEngine.messageService.getListDataByIds(ids, false);
	
			
				// Each review field is looked up by the dimension's name_en value, so key case
				// must match, and optInt turns a non-numeric value into 0, which still counts.
				// Example: quality 4 and service 5 give 9 / 2 = 4.5.
				for(JSONObject jDimension : result) {
					//此处区分大小写
					
					if(StringUtils.isNotBlank(jMessage.optString(jDimension.optString("name_en")))) {
						GradeTotal = GradeTotal+jMessage.optInt(jDimension.optString("name_en"));
						count++;
					}
				}
				if(count!=0) {
					averageCount =round(div(GradeTotal,count),2);
					model.put("averageCount", averageCount);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return model;
		}
	
	
	
		/**
		 * Averages the per-review dimension averages over a list of reviews; "average" stays 0
		 * when no review has a dimension score.
		 */
		public static ConcurrentHashMapExt getDimensionsTotalScorePercent(List<JSONObject> jMessageList, String merchantId,
					String messageType) {
			ConcurrentHashMapExt model = new ConcurrentHashMapExt();
			double average =0;
			double averageTotal = 0;
			int scoredCount = 0;
			try {
				for(JSONObject jMessage : jMessageList) {
					int GradeTotal = 0;
					int count = 0;
					double averageCount = 0;
					// The dimension list is reloaded for each review, so service calls grow with
					// the list size.
					ISortList isortlist = IsoneModulesEngine.messageService.getDimensionList(merchantId,messageType);
					List<SortListObject> lists = isortlist.getRange(0, (int)isortlist.getSize());
					List<String> ids = Util.getIds(lists);
					List<JSONObject> result = IsoneModulesEngine.messageService.getListDataByIds(ids, false);
					for(JSONObject jDimension : result) {
						//此处区分大小写
						if(StringUtils.isNotBlank(jMessage.optString(jDimension.optString("name_en")))) {
							GradeTotal = GradeTotal+jMessage.optInt(jDimension.optString("name_en"));
							count++;
						}
					}
					if(count!=0) {
						// Each per-review average is rounded to 2 places by div before it is
						// summed.
						averageCount = div(GradeTotal,count);
						averageTotal = averageTotal + averageCount;
						scoredCount++;
					
					}
				
				}
				// This divides only by messages with at least one dimension score. For
				// example, per-message averages of 4.5 and 0 scored dimensions over 2 messages
				// give 4.5.
				if(scoredCount>0)average =round(div(averageTotal,scoredCount),2);
				model.put("average", average);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return model;
			
		}
	
		
		
		/**
		 * Averages one named field across the given reviews, skipping reviews where it is blank;
		 * average is 0 when none have it.
		 */
		public static ConcurrentHashMapExt getDimensionTotalScorePercent(List<JSONObject> jMessageList, String nameEn) {
			ConcurrentHashMapExt model = new ConcurrentHashMapExt();
			double average = 0;
			double GradeTotal = 0;
			int count = 0;
			try {
				for(JSONObject jMessage : jMessageList) {
					if(StringUtils.isNotBlank(jMessage.optString(nameEn))) {
						GradeTotal = GradeTotal+jMessage.optInt(nameEn);
						count++;
					}
				}
				if(count>0) average =round(div(GradeTotal,count),2);
				model.put("average", average);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return model;
			
		}
	
}
