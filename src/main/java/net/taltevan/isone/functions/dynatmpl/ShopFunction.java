/*
 * Static helpers that page templates call to read shop data as JSON: pages, columns, themes,
 * configuration, recommended items and product search results. Most methods pass one call through
 * to IsoneModulesEngine.shopService or IsoneBaseEngine.columnService. Most of them catch failures,
 * print them, and return an empty or partly filled result instead of throwing. The two layout
 * builders resolve comma-separated column ids against the merchant's column pool first and the
 * head pool second. getShopPageLayout also keeps its output in the pigeon flex-object store for
 * one hour. getProductList turns the JSON produced by getProductSearchArgs into a full-text
 * search, then loads the matching products and applies the merchant price policy.
 */
package net.taltevan.isone.functions.dynatmpl;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.functions.column.ColumnFunction;
import net.taltevan.isone.functions.merchant.MerchantFunction;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.product.ProductSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.dynatmpl.ShopUtil;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.merchant.MerchantUtil;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.pricepolicy.PricePolicyHelper;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与前台页面相关的函数
 */
public class ShopFunction {

	/**
	 * Parses a JSON array of objects into a Vector. Blank input gives an empty list. If parsing
	 * fails part way, the objects added so far are kept: "[{},1]" returns a list with the first
	 * object, because getJSONObject(1) throws and the catch returns the shared list.
	 */
	public static List<JSONObject> parseToList(String s) {
		List<JSONObject> result = new Vector<JSONObject>();
		if (StringUtils.isBlank(s)) {
			return result;
		}
		try {
			JSONArray jArray = new JSONArray(s);
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject jRecord = jArray.getJSONObject(i);
				result.add(jRecord);
			}
			return result;
		} catch (Exception e) {
			System.out.println("parseToList error:" + s);
			return result;
		}
	}
	
	/**
	 * Invalid or blank input gives an empty JSONObject, never null. The failing input is printed
	 * to standard output.
	 */
	public static JSONObject parseToJson(String s) {
		JSONObject result = new JSONObject();
		if (StringUtils.isBlank(s)) {
			return result;
		}
		try {
			result = new JSONObject(s);
			return result;
		} catch (Exception e) {
			System.out.println("parseToJson error:" + s);
			return result;
		}
	}
	
	/**
	 * 获取某个column
	 * @param columnId 对象id
	 * @return 对象json
	 */
	public static JSONObject getColumn(String merchantId, String columnId) {
		// Gives an empty object only when the service throws. If the service returns null, that
		// null is passed through unchanged.
		JSONObject json = new JSONObject();
		try {
			json = IsoneModulesEngine.shopService.getColumn(merchantId,columnId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * Same pattern as getColumn: an empty object on exception, and the service's own value (null
	 * included) otherwise.
	 */
	public static JSONObject getColumnRelationObject(String merchantId,String columnId) {
		JSONObject json = new JSONObject();
		try {
			json = IsoneModulesEngine.shopService.getColumnRelationObject(merchantId,columnId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	
	/**
	 * 获取某个page
	 * @param pageId 页面id
	 * @return page的json对象
	 */
	public static JSONObject getPage(String merchantId, String pageId) {
		JSONObject json = new JSONObject();		
		try {
			json = IsoneModulesEngine.shopService.getPage(merchantId,pageId);
			// Unlike getColumn, a null from the service becomes an empty object, so callers of
			// getPage always get a non-null JSONObject.
			if(json == null){
				json = new JSONObject();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}	

	
	
	/**
	 * Builds the render model for a page under the merchant's skin data. The model has three keys:
	 * "list" holds one record per layout block, "pageExColumn" holds the extra columns configured
	 * for this page type, and "layoutTypeSort" joins the block types. It returns null when either
	 * id is blank or the page has no layout. All three keys are written only at the end, so an
	 * exception midway returns an empty model rather than a partial one.
	 */
	public static ConcurrentHashMapExt getPageLayout(String merchantId, String pageId) {
		if(StringUtils.isBlank(merchantId)||StringUtils.isBlank(pageId)){
			return null;
		}
		ConcurrentHashMapExt model = new ConcurrentHashMapExt();
		List<JSONObject> result = new Vector<JSONObject>();
		List<JSONObject> jPageExColumnList = new Vector<JSONObject>();
		String layoutTypeSort = "";

		try {
			JSONObject jPage = getPage(merchantId, pageId);
			if (jPage == null) {
				return null;
			}
			// The global head pool is the fallback. Every column id is looked up in the merchant
			// pool first, then in this one.
			JSONObject hColumnPool = IsoneModulesEngine.shopService.getColumnPool();
			JSONObject mColumnPool = IsoneModulesEngine.shopService.getColumnPool(merchantId);
			JSONObject jSysGlobalConfig = IsoneModulesEngine.shopService.getSysGlobalConfig();
			//布局
			JSONArray layoutSort = IsoneModulesEngine.shopService.getPageLayout(merchantId, pageId);

			//判空
			if (layoutSort == null || layoutSort.length() == 0) {
				return null;
			}

			// Each record's "id" is the block's position in the layout array, starting at 0, not
			// an id stored in the layout.
			int layoutSum = layoutSort.length();
			for (int i = 0; i < layoutSum; i++) {
 				JSONObject jRecord = new JSONObject();
				//布局
				JSONObject jLayout = layoutSort.optJSONObject(i);
				jRecord.put("id", i);

				//是否标题
				boolean isHead = jLayout.optBoolean("isHead", false);
				// Each head, body and foot flag is copied only when true, so a template must treat
				// a missing key as false.
				if (isHead) {
					jRecord.put("isHead", true);
				}
				boolean isHeadFirst = jLayout.optBoolean("isHeadFirst", false);
				if (isHeadFirst) {
					jRecord.put("isHeadFirst", true);
				}
				boolean isHeadLast = jLayout.optBoolean("isHeadLast", false);
				if (isHeadLast) {
					jRecord.put("isHeadLast", true);
				}
				//是否正文
				boolean isBodyFirst = jLayout.optBoolean("isBodyFirst", false);
				if (isBodyFirst) {
					jRecord.put("isBodyFirst", true);
				}
				boolean isBodyLast = jLayout.optBoolean("isBodyLast", false);
				if (isBodyLast) {
					jRecord.put("isBodyLast", true);
				}

				//是否底标
				boolean isFoot = jLayout.optBoolean("isFoot", false);
				if (isFoot) {
					jRecord.put("isFoot", true);
				}
				boolean isFootFirst = jLayout.optBoolean("isFootFirst", false);
				if (isFootFirst) {
					jRecord.put("isFootFirst", true);
				}
				boolean isFootLast = jLayout.optBoolean("isFootLast", false);
				if (isFootLast) {
					jRecord.put("isFootLast", true);
				}

				//布局分类
				String layoutType = jLayout.optString("layoutType");
				jRecord.put("type", layoutType);
				// Joins the types without a trailing comma. Blocks typed "a", "b", "c" give
				// "a,b,c", and a block without layoutType adds an empty segment, such as "a,,c".
				if (i != layoutSum - 1) {
					layoutTypeSort += layoutType + ",";
				} else {
					layoutTypeSort += layoutType;
				}

				//布局内容
				JSONArray itemSort = jLayout.optJSONArray("items");
				// A block with no "items" array is still added, with only its id, type and flags.
				if (itemSort == null) {
					result.add(jRecord);
				} else {
					//布局内容分类
					for (int j = 0; j < itemSort.length(); j++) {
						JSONObject jItem = itemSort.optJSONObject(j);
						String columnsStr = jItem.optString("columns");
						// Ids are split on commas with no trimming. For "c1,c2,x" where x is in
						// neither pool, the list holds two columns. An empty "columns" string
						// yields one empty id and usually an empty list. Repeated ids appear
						// repeatedly.
						String[] columnIdSort = columnsStr.split(",");
						List<JSONObject> columnList = new Vector<JSONObject>();
						for(String columnId : columnIdSort){
							JSONObject jColumn = mColumnPool.optJSONObject(columnId);
							if(jColumn == null){
								jColumn = hColumnPool.optJSONObject(columnId);//代码层面也兼容一次imos栏目
							}
							if(jColumn != null){
								columnList.add(jColumn);
							}
						}
						// The keys are item0, item1, … in item order, and each is set even when no
						// column resolved. Templates address them by index.
						jRecord.put("item" + j, columnList);

						//置顶栏目
						String topColumnsStr = jItem.optString("fix_top_columns");
						// Pinned-top and pinned-bottom lists use the same pool lookup. Their keys
						// (top_itemN, bot_itemN) exist only when the matching string is non-blank.
						if (StringUtils.isNotBlank(topColumnsStr)) {
							String[] topColumnIdSort = topColumnsStr.split(",");
							List<JSONObject> topColumnList = new Vector<JSONObject>();
							for(String columnId : topColumnIdSort){
								JSONObject jColumn = mColumnPool.optJSONObject(columnId);
								if(jColumn == null){
									jColumn = hColumnPool.optJSONObject(columnId);//代码层面也兼容一次imos栏目
								}
								if(jColumn != null){
									topColumnList.add(jColumn);
								}
							}
							jRecord.put("top_item" + j, topColumnList);
						}

						//置底栏目
						String botColumnsStr = jItem.optString("fix_bot_columns");
						if (StringUtils.isNotBlank(botColumnsStr)) {
							String[] botColumnIdSort = botColumnsStr.split(",");
							List<JSONObject> botColumnList = new Vector<JSONObject>();
							for(String columnId : botColumnIdSort){
								JSONObject jColumn = mColumnPool.optJSONObject(columnId);
								if(jColumn == null){
									jColumn = hColumnPool.optJSONObject(columnId);//代码层面也兼容一次imos栏目
								}
								if(jColumn != null){
									botColumnList.add(jColumn);
								}
							}
							jRecord.put("bot_item" + j, botColumnList);
						}
					}
					result.add(jRecord);
				}
			}

			//页面补方法
			JSONObject jPageExColumn = jSysGlobalConfig.optJSONObject("pageExColumn");
			String pageExColumnStr = jPageExColumn.optString(ShopUtil.getPageFullType(jPage));
			if (StringUtils.isNotBlank(pageExColumnStr)) {
				String[] pageExColumnIds = pageExColumnStr.split(",");
				for (String columnId : pageExColumnIds) {
					JSONObject jColumn = mColumnPool.optJSONObject(columnId);
					if(jColumn == null){
						jColumn = hColumnPool.optJSONObject(columnId);//代码层面也兼容一次imos栏目
					}
					if(jColumn != null){
						jPageExColumnList.add(jColumn);
					}
				}
			}

			model.put("list", result);
			model.put("pageExColumn", jPageExColumnList);
			model.put("layoutTypeSort", layoutTypeSort);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return model;
	}
	
	/**
	 * 获取页面列表
	 * @param model 界面模块名称
	 */
	public static List<JSONObject> getPageList(String merchantId, String model) {
		List<JSONObject> result = new Vector<JSONObject>();

		try {
			// With no merchant id, pages come from the model-only lookup (old data). Otherwise the
			// merchant's skin pages are used. On exception the list is empty.
			if(StringUtils.isBlank(merchantId)){
				//旧数据
				result = IsoneModulesEngine.shopService.getPageList(model);
			}else{
				//换肤数据
				result = IsoneModulesEngine.shopService.getPageList(merchantId,model);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 获取页面组列表
	 * @param merchantId 商户编号
     * @param model 界面模块名称
     * @return 分组后的页面数据
     */
	public static List<JSONObject> getPageGroup(String merchantId, String model) {
		List<JSONObject> result = new Vector<JSONObject>();

		try {
			// Pass-through to the service. On exception the result is an empty Vector.
			result = IsoneModulesEngine.shopService.getPageGroup(merchantId, model);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 获取链接页面数据
	 * @param list 页面列表
	 * @return 链接页面数据json
	 */
	public static JSONObject getLinkPageData(List<JSONObject> list) {
		// Collects the pages of type "link" into three parallel comma strings, where position k in
		// each string belongs to the same page. Link pages p1 (value "/a", isBlank true) and p2
		// (value "/b", isBlank false) give "p1,p2", "/a,/b" and "true,false". An empty or null
		// list gives an empty object.
		JSONObject jResult = new JSONObject();
		if(list == null || list.size() == 0){
			return jResult;
		}
		try {
			String linkPageId = "";
			String linkPageValue = "";
			String linkPageBlank = "";

			for (JSONObject jPage : list) {
				if(jPage == null){
					continue;
				}

				String pageType = ShopUtil.getPageType(jPage);
				// Pages whose type is anything other than "link" are skipped. Null entries are
				// skipped above.
				if(StringUtils.isNotBlank(pageType) && "link".equals(pageType)){
					String pageId = jPage.optString("id");
					linkPageId += pageId + ",";

					String linkValue = jPage.optString("value");
					linkPageValue += linkValue + ",";

					boolean isBlank = jPage.optBoolean("isBlank");
					linkPageBlank += isBlank + ",";
				}
			}
			// Every non-empty string loses its trailing comma.
			if(linkPageId.length() > 0){
				linkPageId = linkPageId.substring(0, linkPageId.length() - 1);
			}
			if(linkPageValue.length() > 0){
				linkPageValue = linkPageValue.substring(0, linkPageValue.length() - 1);
			}
			if(linkPageBlank.length() > 0){
				linkPageBlank = linkPageBlank.substring(0, linkPageBlank.length() - 1);
			}
			jResult.put("linkPageId", linkPageId);
			jResult.put("linkPageValue", linkPageValue);
			jResult.put("linkPageBlank", linkPageBlank);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jResult;
	}
	
	/**
	 * 获取column列表
	 * @param columnId column id
	 * @return column子项
	 */
	public static List<JSONObject> getCatList(String merchantId, String columnId) {
		// Returns the column's children two levels deep: each child gets a "catList" with its own
		// children. The merchant id decides, at both levels, whether the merchant-scoped or the
		// global lookup is used.
		List<JSONObject> result = new Vector<JSONObject>();
		if(StringUtils.isBlank(columnId)){
			return result;
		}
		try {
			if(StringUtils.isBlank(merchantId)){
				result = IsoneBaseEngine.columnService.getAllColumnChildren(columnId);
			}else{
				result = IsoneBaseEngine.columnService.getAllColumnChildren(merchantId,columnId);
			}
			for(JSONObject json : result){
				if(StringUtils.isBlank(merchantId)){
					json.put("catList",  IsoneBaseEngine.columnService.getAllColumnChildren(json.optString("id")));
				}else{
					json.put("catList",  IsoneBaseEngine.columnService.getAllColumnChildren(merchantId,json.optString("id")));
				}
			}
		} catch (Exception ignored) {
		}
		// Any failure is swallowed without logging. The list may then hold children without
		// "catList", or be empty.
		return result;
	}

	
	
	/**
	 * 获取某个店铺的column
	 * @param columnId 对象id
	 * @return 对象json
	 */
	public static JSONObject getShopColumn(String merchantId, String columnId) {
		JSONObject json = new JSONObject();
		try {
			// Same pass-through pattern as getColumn, but against the merchant's shop columns. A
			// null from the service is returned unchanged.
			json = IsoneModulesEngine.shopService.getShopColumn(merchantId,columnId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * 获取某个店铺的page
	 * @param merchantId 商户id
	 * @param pageId 页面id
	 * @return page的json对象
	 */
	public static JSONObject getShopPage(String merchantId, String pageId) {
		// Returns null only for blank ids. Otherwise a null from the service, or an exception,
		// yields an empty object.
		if(StringUtils.isBlank(merchantId) || StringUtils.isBlank(pageId)){
			return null;
		}
		JSONObject jShopPage = new JSONObject();
		try {
			jShopPage = IsoneModulesEngine.shopService.getShopPage(merchantId,pageId);
			if(jShopPage == null){
				jShopPage = new JSONObject();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jShopPage;
	}

	
	
	/**
	 * Shop-side version of getPageLayout that works on the merchant's published shop data and
	 * caches its model. Records here carry only id, type and the item lists, without the head,
	 * body and foot flags. The null returns for blank ids and an empty layout are never cached, so
	 * they are recomputed on every call.
	 */
	public static ConcurrentHashMapExt getShopPageLayout(String merchantId, String pageId) {
		if(StringUtils.isBlank(merchantId) || StringUtils.isBlank(pageId)){
			return null;
		}
		ConcurrentHashMapExt model = new ConcurrentHashMapExt();
		List<JSONObject> result = new Vector<JSONObject>();
		List<JSONObject> jPageExColumnList = new Vector<JSONObject>();
		String layoutTypeSort = "";

		try {
			// Merchant "m1" and page "p2" give the key "m1_p2_layout_release_cache".
			String cacheId = merchantId + "_" + pageId + "_layout_release_cache";
			JSONObject jCache = CommonTools.getObject(cacheId, StaticPigeonEngine.pigeon
					.getFlexObjectFactory());
			if (jCache != null) {
				long genTime = jCache.getLong("_genTime");
				// An entry written 59 minutes ago is served. At 61 minutes it is rebuilt below and
				// overwritten by saveContent at the end. A cache hit skips the page and layout
				// lookups entirely.
				if (System.currentTimeMillis() - genTime < 60 * 60 * 1000L) { // 不超过一小时的cache
					// The cached arrays are turned back into JSONObject lists so that hit and miss
					// give the model the same shape.
					model.put("list", Util.toJSONObjectList(jCache.optJSONArray("list")));
					model.put("pageExColumn", Util.toJSONObjectList(jCache.optJSONArray("pageExColumn")));
					model.put("layoutTypeSort", jCache.optString("layoutTypeSort"));
					return model;
				}
			}

			JSONObject jPage = getShopPage(merchantId, pageId);
			if (jPage == null) {
				return null;
			}
			JSONObject hColumnPool = IsoneModulesEngine.shopService.getColumnPool();
			// The merchant's shop column pool is consulted first, and the global head pool is the
			// fallback, as in getPageLayout.
			JSONObject mColumnPool = IsoneModulesEngine.shopService.getShopColumnPool(merchantId);
			JSONObject jSysGlobalConfig = IsoneModulesEngine.shopService.getSysGlobalConfig();
			//布局
			JSONArray layoutSort = IsoneModulesEngine.shopService.getShopPageLayout(merchantId, pageId);

			//判空
			if (layoutSort == null || layoutSort.length() == 0) {
				return null;
			}

			int layoutSum = layoutSort.length();
			for (int i = 0; i < layoutSum; i++) {
 				JSONObject jRecord = new JSONObject();
				//布局
				JSONObject jLayout = layoutSort.optJSONObject(i);
				jRecord.put("id", i);

				//布局分类
				String layoutType = jLayout.optString("layoutType");
				jRecord.put("type", layoutType);
				if (i != layoutSum - 1) {
					layoutTypeSort += layoutType + ",";
				} else {
					layoutTypeSort += layoutType;
				}

				//布局内容
				JSONArray itemSort = jLayout.optJSONArray("items");
				if (itemSort == null) {
					result.add(jRecord);
				} else {
					//布局内容分类
					for (int j = 0; j < itemSort.length(); j++) {
						JSONObject jItem = itemSort.optJSONObject(j);
						String columnsStr = jItem.optString("columns");
						String[] columnIdSort = columnsStr.split(",");
						List<JSONObject> columnList = new Vector<JSONObject>();
						for(String columnId : columnIdSort){
							JSONObject jColumn = mColumnPool.optJSONObject(columnId);
							if(jColumn == null){
								jColumn = hColumnPool.optJSONObject(columnId);//代码层面也兼容一次imos栏目
							}
							if(jColumn != null){
								columnList.add(jColumn);
							}
						}
						jRecord.put("item" + j, columnList);

						//置顶栏目
						String topColumnsStr = jItem.optString("fix_top_columns");
						if (StringUtils.isNotBlank(topColumnsStr)) {
							String[] topColumnIdSort = topColumnsStr.split(",");
							List<JSONObject> topColumnList = new Vector<JSONObject>();
							for(String columnId : topColumnIdSort){
								JSONObject jColumn = mColumnPool.optJSONObject(columnId);
								if(jColumn == null){
									jColumn = hColumnPool.optJSONObject(columnId);//代码层面也兼容一次imos栏目
								}
								if(jColumn != null){
									topColumnList.add(jColumn);
								}
							}
							jRecord.put("top_item" + j, topColumnList);
						}

						//置底栏目
						String botColumnsStr = jItem.optString("fix_bot_columns");
						if (StringUtils.isNotBlank(botColumnsStr)) {
							String[] botColumnIdSort = botColumnsStr.split(",");
							List<JSONObject> botColumnList = new Vector<JSONObject>();
							for(String columnId : botColumnIdSort){
								JSONObject jColumn = mColumnPool.optJSONObject(columnId);
								if(jColumn == null){
									jColumn = hColumnPool.optJSONObject(columnId);//代码层面也兼容一次imos栏目
								}
								if(jColumn != null){
									botColumnList.add(jColumn);
								}
							}
							jRecord.put("bot_item" + j, botColumnList);
						}
					}
					result.add(jRecord);
				}
			}

			//页面补方法
			JSONObject jPageExColumn = jSysGlobalConfig.optJSONObject("pageExColumn");
			String pageExColumnStr = jPageExColumn.optString(ShopUtil.getPageFullType(jPage));
			if (StringUtils.isNotBlank(pageExColumnStr)) {
				String[] pageExColumnIds = pageExColumnStr.split(",");
				for (String columnId : pageExColumnIds) {
					JSONObject jColumn = mColumnPool.optJSONObject(columnId);
					if(jColumn == null){
						jColumn = hColumnPool.optJSONObject(columnId);//代码层面也兼容一次imos栏目
					}
					if(jColumn != null){
						jPageExColumnList.add(jColumn);
					}
				}
			}

			model.put("list", result);
			model.put("pageExColumn", jPageExColumnList);
			model.put("layoutTypeSort", layoutTypeSort);

			// save cache
			jCache = new JSONObject();
			// The cache is written only after the whole model is built. An exception before this
			// line leaves any previous entry in place and stores nothing new.
			jCache.put("list", new JSONArray(result));
			jCache.put("pageExColumn", new JSONArray(jPageExColumnList));
			jCache.put("layoutTypeSort", layoutTypeSort);
			// The creation time is stored inside the entry itself. The one-hour freshness check
			// above reads it back.
			jCache.put("_genTime", System.currentTimeMillis());
			StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(cacheId, jCache.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return model;
	}
	
	public static JSONObject getShopColumnRelationObject(String merchantId, String columnId) {
		JSONObject json = new JSONObject();
		try {
			// Pass-through returning the service value, or an empty object on exception.
			json = IsoneModulesEngine.shopService.getShopColumnRelationObject(merchantId,columnId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}
	
	public static JSONObject getShopGlobalConfig(String merchantId) {
		JSONObject json = new JSONObject();
		try {
			// Same pattern: an empty object on exception, and the service result (possibly null)
			// otherwise.
			json = IsoneModulesEngine.shopService.getShopGlobalConfig(merchantId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * 产品、栏目等标记推荐
	 * @param list 列表
	 * @param commendList 推荐列表
	 * @return 标记后列表
	 */
	public static List<JSONObject> markCommend(List<JSONObject> list, List<JSONObject> commendList) {
		// Sets "isCommend" true on each list entry whose objId also appears in commendList.
		// Entries with a blank objId, or with no match, are left untouched and get no false flag.
		// The list is changed in place and returned. If either argument is null, the list comes
		// back unchanged.
		if(list == null || commendList == null){
			return list;
		}
		try {
			for (int i = 0; i < list.size(); i++) {
				JSONObject jObj = list.get(i);
				String objId = jObj.optString("objId");
				if(!StringUtils.isBlank(objId)){
					for (int j = 0; j < commendList.size(); j++) {
						JSONObject jCommend = commendList.get(j);
						if (objId.equals(jCommend.optString("objId"))) {
							jObj.put("isCommend", true);
							// Stops at the first match, so duplicate entries in commendList have
							// no further effect.
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * 获取产品搜索参数json字符串
	 */
	public static String getProductSearchArgs(Map map) {
		// Builds the JSON string that getProductList later parses as its args. Map values must be
		// Strings or null because of the casts. Only non-blank values are written, and a null map
		// gives "{}".
		JSONObject jSearchArgs = new JSONObject();
		try {
			if(map == null){
				return jSearchArgs.toString();
			}
			String keyword = (String)(map.get("keyword"));
			String lowPrice = (String)(map.get("lowPrice"));
			String highPrice = (String)(map.get("highPrice"));
			String orderBy = (String)(map.get("orderBy"));
			if (StringUtils.isNotBlank(keyword)) {
				jSearchArgs.put("keyword", keyword);
			}
			if (StringUtils.isNotBlank(lowPrice)) {
				jSearchArgs.put("lowPrice", lowPrice);
			}
			if (StringUtils.isNotBlank(highPrice)) {
				jSearchArgs.put("highPrice", highPrice);
			}
			if (StringUtils.isNotBlank(orderBy)) {
				// Maps the page's sort choice to the search flag. orderBy "lowPrice" gives
				// priceOrder "1" (ascending) and "highPrice" gives "0" (descending). Any other
				// value adds no priceOrder.
				if ("lowPrice".equals(orderBy)) {
					jSearchArgs.put("priceOrder", "1");
				}
				if ("highPrice".equals(orderBy)) {
					jSearchArgs.put("priceOrder", "0");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jSearchArgs.toString();
	}
	
	
	/**
	 * 获取指定栏目中的产品列表
	 * @param columnId 栏目id
	 * @param page 页数
	 * @return 产品列表对象
	 */
	public static ConcurrentHashMapExt getProductList(String merchantId, String userId, String columnId, int page, int number, String args) {
		// Searches the products under a column, applies the price policy for the user, and returns
		// a page of results with count, page and pageCount. A blank user becomes "-1" and a blank
		// column becomes "c_10000". It returns null when the merchant id is blank, the merchant is
		// unknown, the merchant cannot log in to the back end, or the column is missing.
		if(StringUtils.isBlank(merchantId)){
			return null;
		}
		if(StringUtils.isBlank(userId)){
			userId = "-1";
		}
		if(StringUtils.isBlank(columnId)){
			columnId = "c_10000";
		}
		String allProductColumnId = "c_10000";
		// The root used for the column path is "c_9999" when custom categories are enabled and
		// "c_10000" otherwise. The path length decides the facet field below.
		if (MerchantSysArgumentUtil.isEnableCustomCategory()) {
			allProductColumnId = "c_9999";
		}
		ConcurrentHashMapExt model = new ConcurrentHashMapExt();
		// Pages start at 1. Page 3 with 10 per page starts at offset 20.
		int start = (page - 1) * number;
		try {
			JSONObject jMerchant = MerchantFunction.getMerchant(merchantId);
			if (jMerchant == null) {
				System.out.println("ERROR:ShopFunction.getProductList() merchant is null. merchantId:" + merchantId);
				return null;
			}
			boolean isCanLoginBackEnd = MerchantUtil.isCanLoginBackEnd(jMerchant);
			if (!isCanLoginBackEnd) {
				System.out.println("ERROR:ShopFunction.getProductList() isCanLoginBackEnd is false.");
				return null;
			}
			//TODO:等之后要加上merchantId
			JSONObject jColumn = IsoneBaseEngine.columnService.getColumn(columnId);
			if(jColumn == null){
				System.out.println("ERROR:ShopFunction.getProductList() column is null. columnId:" + columnId);
				return null;
			}
			
			JSONObject jSearchArgs;
			if(StringUtils.isNotBlank(args)){
				// args is the JSON built by getProductSearchArgs. Malformed JSON throws here and
				// is caught below, leaving an empty model.
				jSearchArgs = new JSONObject(args);
			}else{
				jSearchArgs = new JSONObject();
			}
			// Fixed price context, parsed into a map and handed to PricePolicyHelper when the
			// normal price policy is applied.
			String priceContext = "{attrs:{},factories:[{factory:UGF,isGroup:true,entityId:c_101},{factory:MF,isBasePrice:true}]}";
			Map cxt = Util.generateMapByString(priceContext);
			ProductSearchArgs productSearchArgs = new ProductSearchArgs();
			// "head_merchant" searches without a merchant filter. Every other merchant is
			// restricted to its own products.
			if (!merchantId.equals("head_merchant")) {
				productSearchArgs.setMerchantId(merchantId);
			}
			String keyword = jSearchArgs.optString("keyword");
			if (StringUtils.isNotBlank(keyword)) {
				productSearchArgs.setKeyword(keyword);
			}
			productSearchArgs.setShowState("m");
			String lowPrice = jSearchArgs.optString("lowPrice");
			if (StringUtils.isNotBlank(lowPrice)) {
				// Price bounds are entered as decimal text and converted with
				// PriceUtil.multiply100 into the long form the total-price filter takes.
				// Non-numeric text throws and is caught below.
				Double price = Double.parseDouble(lowPrice);
				long longPrice = PriceUtil.multiply100(price);
				productSearchArgs.setLowTotalPrice(longPrice);
			}
			String highPrice = jSearchArgs.optString("highPrice");
			if (StringUtils.isNotBlank(highPrice)) {
				Double price = Double.parseDouble(highPrice);
				long longPrice = PriceUtil.multiply100(price);
				productSearchArgs.setHighTotalPrice(longPrice);
			}
			String priceOrder = jSearchArgs.optString("priceOrder");
			// Each sort block replaces the previous sortFields array rather than adding to it.
			// When several are present, publishTime wins over salesCount, which wins over
			// priceOrder. The value "0" means descending.
			if (StringUtils.isNotBlank(priceOrder)) {
				boolean reverse = false;
				if (priceOrder.equals("0")) {
					reverse = true;
				}
				SortField[] sortFields = new SortField[1];
				sortFields[0] = new SortField("price", SortField.Type.LONG, reverse);
				productSearchArgs.setSortFields(sortFields);
			}
			String salesCount = jSearchArgs.optString("salesCount");
			if (StringUtils.isNotBlank(salesCount)) {
				boolean reverse = false;
				if (salesCount.equals("0")) {
					reverse = true;
				}
				SortField[] sortFields = new SortField[1];
				sortFields[0] = new SortField("salesCount", SortField.Type.LONG, reverse);
				productSearchArgs.setSortFields(sortFields);
			}
			String publishTime = jSearchArgs.optString("publishTime");
			if (StringUtils.isNotBlank(publishTime)) {
				boolean reverse = false;
				if (publishTime.equals("0")) {
					reverse = true;
				}
				SortField[] sortFields = new SortField[1];
				sortFields[0] = new SortField("lastModifyTime", SortField.Type.STRING_VAL, reverse);
				productSearchArgs.setSortFields(sortFields);
			}
			List pathList = ColumnFunction.getColumnPath(columnId, allProductColumnId, true);
			int pathCount = pathList.size();
			// The facet level comes from the column path length: 2 gives column_facetColumn4, 3 to
			// 5 give column_facetColumn5, and any other length gives column_facetColumn3.
			int facet = 3;
			if (pathCount == 2) {
				facet = 4;
			}
			if (pathCount == 3 || pathCount == 4 || pathCount == 5) {
				facet = 5;
			}
			productSearchArgs.setHightlight_keyword(keyword);
			productSearchArgs.setValueField("name_text");
			productSearchArgs.getFacetFields().add("column_facetColumn" + facet);
			productSearchArgs.setFetchCount(number);
			productSearchArgs.setFromPath(start);
			productSearchArgs.setPath(columnId);
			
			long startTime = System.currentTimeMillis();
			SearchResults result = IsoneFulltextSearchEngine.searchServices.search(
					productSearchArgs);
			long endTime = System.currentTimeMillis();
			System.out.println("shop function search took : " + (endTime - startTime) + " ms");
			List<String> lists = result.getLists();
			int count = result.getTotal();
			// Ceiling division: 25 hits at 10 per page give (25+9)/10 = 3 pages.
			int pageCount = (count + number - 1) / number;

			// Ids from the search are loaded as product objects. The price-policy step returns the
			// list that is used from here on.
			List<JSONObject> productList = IsoneModulesEngine.productService.getListDataByIds(lists, false);
			productList = PricePolicyHelper.getPriceValueList(productList,userId,merchantId,cxt,"normalPricePolicy");

			//原名称存为productName，name换成搜索返回的显示值
			int i = 0;
			// Product i is renamed with the search's i-th display value, so this relies on the
			// loaded list keeping the order and count of the search ids. The stored name is kept
			// under "productName".
			for (JSONObject json : productList) {
				String productTitle = json.optString("name");
				json.put("productName", productTitle);
				json.put("name", (Object) result.getValueLists().get(i));
		        i++;
			}

			model.put("list", productList);
			model.put("merchantId", merchantId);
			model.put("count", count);
			model.put("page", page);
			model.put("pageCount", pageCount);
			// The column object is stored as its underlying map, so templates read it as a plain
			// map.
			model.put("productColumn", jColumn.getObjectMap());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return model;
	}

	/**
	 * 获取推荐多个产品
	 * @param commendList 推荐列表
	 * @param commendSort 推荐列表排列
	 * @return 产品列表对象
	 */
	public static List<JSONObject> getCommendProductList(String commendList, String commendSort) {
		// commendList is a JSON object keyed by product objId, and commendSort is the comma list
		// of ids to load. Each loaded product gets its entry under "commendObj". With org.json, a
		// put of null removes the key, so products without an entry have no "commendObj". The
		// order is the order getListDataByIds returns.
		List<JSONObject> result = new Vector<JSONObject>();
		if(StringUtils.isBlank(commendList)||StringUtils.isBlank(commendSort)){
			return result;
		}
		try {
			JSONObject jColumnList = new JSONObject(commendList);
			String[] infoIds = commendSort.split(",");
			List<String> ids = new Vector<String>();
			ids.addAll(Arrays.asList(infoIds));
			List<JSONObject> list = IsoneModulesEngine.productService.getListDataByIds(ids, false);
			for (JSONObject jInfo:list){
				String id = jInfo.optString("objId");
				JSONObject jCommendSet = jColumnList.optJSONObject(id);
				jInfo.put("commendObj", jCommendSet);
				result.add(jInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 获取推荐多个新闻
	 * @param commendList 推荐列表
	 * @param commendSort 推荐列表排列
	 * @return 新闻列表
	 */
	public static List<JSONObject> getCommendInfoList(String commendList, String commendSort) {
		// Same as getCommendProductList, but loads news items through infoService instead of
		// products.
		List<JSONObject> result = new Vector<JSONObject>();
		if(StringUtils.isBlank(commendList)||StringUtils.isBlank(commendSort)){
			return result;
		}
		try {
			JSONObject jColumnList = new JSONObject(commendList);
			String[] infoIds = commendSort.split(",");
			List<String> ids = new Vector<String>();
			ids.addAll(Arrays.asList(infoIds));
			List<JSONObject> list = IsoneModulesEngine.infoService.getListDataByIds(ids, false);
			for (JSONObject jInfo:list){
				String id = jInfo.optString("objId");
				JSONObject jCommendSet = jColumnList.optJSONObject(id);
				jInfo.put("commendObj", jCommendSet);
				result.add(jInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 获取系统配置项
	 */
	public static JSONObject getSysGlobalConfig() {
		JSONObject json = new JSONObject();
		try {
			// Pass-through. An empty object is returned only on exception.
			json = IsoneModulesEngine.shopService.getSysGlobalConfig();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * 根据商户id获取系统配置项
	 * @param merchantId 商户id
	 * @return 系统配置json
	 */
	public static JSONObject getGlobalConfig(String merchantId) {
		JSONObject json = new JSONObject();
		try {
			// Merchant-scoped configuration, with the same exception-to-empty-object handling.
			json = IsoneModulesEngine.shopService.getGlobalConfig(merchantId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * 获取页面布局管理配置
	 */
	public static JSONObject getSysLayoutMgtConfig(JSONObject jPage) {
		// A null page gives an empty object without calling the service.
		JSONObject json = new JSONObject();
		if(jPage == null){
			return json;
		}
		try {
			json = IsoneModulesEngine.shopService.getLayoutMgtConfigByPage(jPage);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * 获取换肤主题对象
	 * @param themeId id
	 * @return 主题json
	 */
	public static JSONObject getShopTheme(String themeId) {
		JSONObject json = new JSONObject();		
		try {
			json = IsoneModulesEngine.shopService.getShopTheme(themeId);
			// As in getPage, null becomes an empty object, so callers always get a non-null value.
			if(json == null){
				json = new JSONObject();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * 获取商户的所有换肤主题列表
	 * @param merchantId 商户id
	 * @param page 页码
	 * @param number 每页数量
	 * @return Model集合
	 */
	public static ConcurrentHashMapExt getShopThemeList(String merchantId, int page, int number) {
		// The merchant id is only checked for blankness and echoed into the model. The themes come
		// from the service's full theme list, not from a merchant-filtered one.
		if(StringUtils.isBlank(merchantId)){
			return null;
		}
		ConcurrentHashMapExt model = new ConcurrentHashMapExt();
		try {
			ISortList iList = IsoneModulesEngine.shopService.getShopThemeAllList();
			// Page 2 with 8 per page asks the sorted list for 8 entries starting at 8. pageCount
			// below uses the same ceiling division as getProductList.
			int start = (page - 1) * number;
			List<SortListObject> sList = iList.getRange(start, number);
			List<JSONObject> list = IsoneModulesEngine.shopService.getShopThemeListData(sList, false);

			int count = (int) iList.getSize();
			int pageCount = (count + number - 1) / number;

			model.put("list", list);
			model.put("merchantId", merchantId);
			model.put("count", count);
			model.put("number", number);
			model.put("page", page);
			model.put("pageCount", pageCount);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return model;
	}

	/**
	 * 获取栏目列表配置
	 * @return 栏目列表配置json
	 */
	public static JSONObject getColumnListConfig() {
		JSONObject json = new JSONObject();
		try {
			// Exceptions are swallowed without logging, leaving an empty object.
			json = IsoneModulesEngine.shopService.getColumnListConfig();
		} catch (Exception e) {
		}
		return json;
	}

	/**
	 * 按页面设置栏目配置
	 * @param jColumnListConfig 栏目列表配置
	 * @param jPage 页面对象
	 * @return 系统配置json
	 */
	public static JSONObject getColumnListConfigByPage(JSONObject jColumnListConfig, JSONObject jPage) {
		// Builds the column list config for one page by taking the entry for its page type and
		// then adding every key from the shared "head" and "foot" entries. Null arguments or a
		// missing "pageType" section give an empty object.
		JSONObject json = new JSONObject();
		if(jColumnListConfig == null || jPage == null){
			return json;
		}
		try {
			JSONObject jPageTypeConfig = jColumnListConfig.optJSONObject("pageType");
			if(jPageTypeConfig == null){
				return json;
			}
			// The lookup key is the short type from ShopUtil.getPageType, not the full type used
			// for the extra page columns.
			json = jPageTypeConfig.optJSONObject(ShopUtil.getPageType(jPage));
			JSONObject jHead = jPageTypeConfig.optJSONObject("head");
			JSONObject jFoot = jPageTypeConfig.optJSONObject("foot");

			if(json == null){
				json = new JSONObject();
			}
			if(jHead != null){
				Iterator it = jHead.keys(); //获取JSONObject中所有的key
				while (it.hasNext()) {   //遍历
					String key = (String) it.next();//获得key
					// Head values are written as strings through optString, so non-string settings
					// become their string form.
					json.put(key,jHead.optString(key));
				}
			}
			if(jFoot != null){
				Iterator it = jFoot.keys(); //获取JSONObject中所有的key
				while (it.hasNext()) {   //遍历
					String key = (String) it.next();//获得key
					// Foot keys are merged after head keys, so a key present in both ends up with
					// the foot value, and either one replaces a key of the same name from the
					// page-type entry.
					json.put(key,jFoot.optString(key));
				}
			}
		} catch (Exception e) {
		}
		return json;
	}

}
