package net.taltevan.isone.modules.product.process;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.functions.product.ProductFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public class ObjectRelationProcess {
	
	/**
	 * Base service address, set by run; toBought and toViewed append their endpoint paths to it.
	 */
	static String url;
	/**
	 * One client is shared by every request the job makes.
	 */
	static HttpClient httpClient = new HttpClient();
	/**
	 * Product ids of manually added recommendations for the product being processed. It is
	 * replaced at the start of toBought and toViewed and read by addObjectRelation to skip those
	 * products.
	 */
	static Map exsitMap = null;
	
	/**
	 * Set for the length of one run so that overlapping calls to run return at once instead of
	 * repeating the work.
	 */
	public static boolean isRunning = false;

	public static final String LOCK_KEY = "ObjectRelationProcess";
	private static Log log = LogFactory.getLog(ObjectRelationProcess.class);

	public static void run(String args[])
			throws Exception {

		// The check and the set happen under one lock, so only one caller can move the flag from
		// false to true.
		synchronized (LOCK_KEY) {
			if (isRunning) {
				return;
			}
			isRunning = true;
		}
		try {
			url = SysArgumentUtil.getSysArgumentStringValue("head_merchant", "col_sysargument", "Dss_Url");
			List<String> ids = new Vector<String>();
			String columnId = "col_merchant_all";
			ISortList sortLists = IsoneModulesEngine.merchantService.getList(columnId);
			long merNum = sortLists.getSize();
			// The whole merchant list is read, using its size as the upper bound.
			List<SortListObject> list = sortLists.getRange(0, (int) merNum);
			ids = Util.getIds(list);
			List<JSONObject> result = IsoneModulesEngine.merchantService.getCheckoutOrHeadCopies(ids);
			for (int i = 0; i < result.size(); i++) {
				JSONObject jMerchant = result.get(i);
				// Null merchant entries are skipped.
				if (jMerchant != null) {
					String mId = jMerchant.optString("objId");
					String listName = IsoneModulesEngine.productService
							.getListName("c_9951", mId);
					ISortList slist = IsoneModulesEngine.productService
							.getList(listName);
					long proNum = slist.getSize();
					List<SortListObject> proList = slist.getRange(0, (int) proNum);
					List<JSONObject> proResult = IsoneModulesEngine.productService
							.getListData(proList, false);
					for (int j = 0; j < proResult.size(); j++) {
						JSONObject jProduct = proResult.get(j);
						String srcObjid = jProduct.optString("objId");
						// Bought is processed before viewed; each call resets exsitMap, so the two
						// kinds never share skip entries.
						toBought(mId, srcObjid);
						toViewed(mId, srcObjid);
					}
				}
			}
			System.out.println("net.taltevan.isone.modules.product.process.ProductToBoughtProcess is ok!");

		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
		} finally {
			// The flag is cleared even after a failure, so later runs are not blocked.
			synchronized (LOCK_KEY) {
				isRunning = false;
			}
		}
	}

	/**
	 * 单个商品关联计算 同购表更新
	 */
	public static void toBought(String merchantId, String srcObjeId) {
		List<JSONObject> lists = null;
		try {
			// A fresh map per call keeps one product's manual entries from hiding recommendations
			// for another product.
			exsitMap = new HashMap<String, Boolean>();// 存储人工编辑的商品，防止重复添加。
			ISortList isList = IsoneModulesEngine.commendService.getList(
					merchantId, srcObjeId, "historyBuy");
			long rowsCount = isList.getSize();
			// With no existing rows the cleanup is skipped, but new recommendations are still
			// requested.
			if ((int) rowsCount != 0) {
				try {
					List<SortListObject> lst = isList.getRange(0, (int) rowsCount);
					lists = IsoneModulesEngine.commendService.getListData(lst, true);
					for (int k = 0; k < lists.size(); k++) {
						JSONObject jCommend = lists.get(k);
						if (jCommend != null) {
							// Entries marked "自动" are deleted so that they can be regenerated. Any
							// other entry is kept, and its objId is recorded so it will not be
							// added again.
							if (jCommend.optString("auto").equals("自动")) {// 判断是否自动产生，自动的则删除，人工的则存储到map中
								String cmdId = jCommend.optString("id");
								IsoneModulesEngine.commendService
										.deleteCommend(cmdId, merchantId, srcObjeId, "historyBuy");
							} else {
								exsitMap.put(jCommend.optString("objId"), true);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			String toBoughtUrl = url + "/dss/product/toBought";
			doPost(merchantId, srcObjeId, "historyBuy", toBoughtUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 单个商品关联计算 浏览记录表更新
	 */
	public static void toViewed(String merchantId, String srcObjeId){
		try {
			exsitMap = new HashMap<String, Boolean>();// 存储人工编辑的商品，防止重复添加。
			ISortList isList = IsoneModulesEngine.commendService.getList(
					merchantId, srcObjeId, "historyView");
			long rowsCount = isList.getSize();
			if ((int) rowsCount != 0) {
				try {
					List<SortListObject> lst = isList.getRange(0, (int) rowsCount);
					List<JSONObject> lists = IsoneModulesEngine.commendService
							.getListData(lst, true);
					for (int k = 0; k < lists.size(); k++) {
						JSONObject jCommend = lists.get(k);
						if (jCommend != null) {
							if (jCommend.optString("auto").equals("自动")) {// 判断是否自动产生，自动的则删除，人工的则存储到map中
								String cmdId = jCommend.optString("id");
								IsoneModulesEngine.commendService
										.deleteCommend(cmdId, merchantId, srcObjeId, "historyView");
							} else {
								exsitMap.put(jCommend.optString("objId"), true);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			String toBoughtUrl = url + "/dss/product/toVisited";
			doPost(merchantId, srcObjeId, "historyView", toBoughtUrl);
	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 服务器请求方法
	 */
	public static void doPost(String merchantId, String productId, String objType, String url) {
		// Sends merchantId, productId and a limit of 10 as form fields.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		NameValuePair pair = new NameValuePair();
		pair.setName("merchantId");
		pair.setValue(merchantId);
		params.add(pair);
		pair = new NameValuePair();
		pair.setName("productId");
		pair.setValue(productId);
		params.add(pair);
		pair = new NameValuePair();
		pair.setName("limit");
		pair.setValue("10");
		params.add(pair);
		PostMethod post = new PostMethod(url);
		String res = "";
		try {
			NameValuePair[] p = new NameValuePair[0];
			post.setRequestBody(params.toArray(p));
			httpClient.executeMethod(post);
			res = post.getResponseBodyAsString();
			// The raw response body is passed on, so a non-JSON reply only fails inside
			// addObjectRelation.
			addObjectRelation(merchantId, productId, objType, res);

		} catch (Exception e) {
			System.out.print(e.getMessage());
			e.printStackTrace();
		} finally {
			// The connection is released whether or not the request or the insert succeeded.
			post.releaseConnection();
		}
	}

	/**
	 * 添加算法计算的商品
	 */
	public static void addObjectRelation(String merchantId, String srcProductId, String objType, String res){
		try {
			// The reply is read as an array of objects, each mapping a product id to an integer
			// value.
			JSONArray jArrs = new JSONArray(res);
			if (jArrs != null && jArrs.length() > 0) {
				for (int i = 0; i < jArrs.length(); i++) {
					JSONObject jCommend = jArrs.optJSONObject(i);
					Map<String, Integer> productMap = jCommend.getObjectMap();
					for (Map.Entry<String, Integer> entry : productMap.entrySet()) {
						String proId = entry.getKey();
						int val = entry.getValue().intValue();
						JSONObject jReProduct = ProductFunction.getProduct(proId);
						if (jReProduct != null && jReProduct.length() > 0) {
							JSONObject jNoVersion = jReProduct.optJSONObject("noversion");
							if (jNoVersion != null && jNoVersion.length() > 0) {
								JSONObject jPublishLog = jNoVersion.optJSONObject("publishLog");
								// A candidate is added only if it is published (publishState "1")
								// and not already recorded as a manual entry.
								if (jPublishLog != null
										&& jPublishLog.optString("publishState").equals("1")
										&& exsitMap.get(proId) == null) {
									JSONObject jProductCommend = new JSONObject();
									jProductCommend.put("objId", proId);
									jProductCommend.put("val", val);
									jProductCommend.put("objType", objType);
									jProductCommend.put("columnId", srcProductId);
									jProductCommend.put("merchantId", merchantId);
									jProductCommend.put("logo", "");
									jProductCommend.put("title", "");
									jProductCommend.put("reason", "");
									jProductCommend.put("description", "");
									jProductCommend.put("pos", "100");
									// Marking the entry "自动" lets the next run delete and rebuild
									// it.
									jProductCommend.put("auto", "自动");
									IsoneModulesEngine.commendService.addCommend(jProductCommend, merchantId, srcProductId, objType);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Parse or insert errors are printed and the rest of the job carries on.
			e.printStackTrace();
		}
	}

}
