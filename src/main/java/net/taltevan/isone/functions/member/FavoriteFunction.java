/*
 * Builds views of a member's favorites from favoriteService and returns them as
 * ConcurrentHashMapExt models. Paging is done by the service, and pageCount here comes from
 * ceiling division of a separately fetched total count. The product view also calls
 * getFavoriteColumnList, which turns a page of favorites into product ids, loads those products
 * and counts them per columnId. getFavoriteTagListByPage instead splits each favorite's tag text
 * on ASCII or full-width commas and counts each distinct tag.
 */
package net.taltevan.isone.functions.member;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneModulesEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class FavoriteFunction {

	/**
	 * 根据userId获取会员收藏列表
	 * @param userId    会员ID
	 * @param type      收藏类型
	 * @param page      页数
	 * @param number    条数  
	 * @return
	 */
	public static ConcurrentHashMapExt getMemberFavoriteListByPage(String userId,String type,int page,int number){

		ConcurrentHashMapExt model = new ConcurrentHashMapExt();
		try {
			// A blank userId returns null rather than an empty model; a service exception is
			// printed and swallowed, so the caller may receive an empty or partly filled model.
			if(StringUtils.isBlank(userId)){return null;}
			int count = (int) IsoneModulesEngine.favoriteService.getMemberFavoriteToTalCount(userId, type);
			List<JSONObject> list = IsoneModulesEngine.favoriteService.getMemberFavoriteListByPage(userId, type, page, number);
			// number must be nonzero; 21 favorites at 10 per page gives (21+9)/10 = 3 pages.
			int pageCount =  (count+number-1)/number;
			model.put("lists", list);
			model.put("count", count);
			model.put("page", page);
			model.put("pageCount", pageCount);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return model;
	}
	
	/**
	 * 根据objId type 获取已收藏列表长度
	 * @param objId
	 * @param type 
	 * @return  Long size
	 * @throws Exception
	 */
	public static long getFavoriteCount(String objId,String type) throws Exception{
		// The count is the size of the full favorite record list for this id and type.
		return IsoneModulesEngine.favoriteService.getFavoriteRecords(objId, type).getSize();
	}
	
	/*
	 *商品收藏列表
	 */
	public static ConcurrentHashMapExt getMemberProductFavoriteListByPage(String userId,String type,String columnId,
			String tag,int page,int number) throws Exception{
		
		// Blank userId or type returns null before any service call.
		if(StringUtils.isBlank(userId)||StringUtils.isBlank(type)){return null;}
		
		ConcurrentHashMapExt model = new ConcurrentHashMapExt();
		
		try {
			int count = (int) IsoneModulesEngine.favoriteService.getFavoriteTagToTalCount(userId, type);
			List<JSONObject> listData = IsoneModulesEngine.favoriteService.getMemberProductFavoriteListByPage(userId, columnId, tag, type, page, number);
			// The column statistics use the same page and number, so they describe only this
			// page's favorites.
			List<JSONObject> columnIdList = getFavoriteColumnList(userId,type,page,number);
			int pageCount =  (count+number-1)/number;
			model.put("lists", listData);
			model.put("count", count);
			model.put("page", page);
			model.put("pageCount", pageCount);
			model.put("columnIdList",columnIdList);
		} 
		catch (Exception e) {
			// Unlike the first list method, the exception is rethrown after printing.
			e.printStackTrace();
			throw e;
		}
		
		return model;
	}


	/**
	 * 收藏产品分类列表统计
	 */
	public static List<JSONObject> getFavoriteColumnList(String userId,String type,int page,int number) throws Exception{
		
		int columnCount = 0;
		
		List<JSONObject> tagList = new Vector<JSONObject>();
		
		try{
			
			if(StringUtils.isBlank(userId)||StringUtils.isBlank(type)){return null;}
			
			// Favorites are fetched with empty columnId and tag arguments for the requested page.
			List<JSONObject> listData = IsoneModulesEngine.favoriteService.getMemberProductFavoriteListByPage(userId, "", "", type, page, number);
			
			List<String> productIds = new Vector<String>();//收藏产品ID
			
			if (listData != null) {
				for (JSONObject jFavorite : listData) {
					
					String productId = jFavorite.optString("objId");
					productIds.add(productId);
				}
			}
			
			List<JSONObject> productListObj = null;
			
			// Products are only looked up when at least one favorite id was collected; otherwise
			// the result stays an empty list.
			if(null !=productIds&&productIds.size()>0){
				productListObj = IsoneModulesEngine.productService.getListDataByIds(productIds, true);//根据商品ID查询收藏商品详情
			}
			
			List<String>  columnIds = new Vector<String>();//收藏商品所属分类ID
			
			if (productListObj != null) {
				for(JSONObject productObj:productListObj){
					
					String productColumnId = productObj.optString("columnId");
					
					columnIds.add(productColumnId);
				}
			}
			
			JSONObject jIdMap =  new  JSONObject();
			// jIdMap works as a seen-set, so each column id yields one entry at its first
			// appearance with its total frequency: [a, b, a] gives {a, 2} then {b, 1}.
			for(String cId:columnIds){
				JSONObject jTagStr = new JSONObject();
				if(jIdMap.optBoolean(cId, false)){
					continue;
				}
				
				columnCount++;
				jIdMap.put(cId, true);
				
				jTagStr.put("cId", cId);
				jTagStr.put("columnCount",Collections.frequency(columnIds, cId));
				
				tagList.add(jTagStr);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		
		return tagList;
		
	}
	
	/**
	 * 根据objid/会员ID获取标签详情
	 * @param userId
	 * @param objId
	 * @param type
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getMemberFavoriteTag(String userId,String objId,String type) throws Exception{
		
		if(StringUtils.isBlank(userId)||StringUtils.isBlank(objId)
				||StringUtils.isBlank(type)){
			return null;
		}
		JSONObject tag = IsoneModulesEngine.favoriteService.getFavoriteTag(userId, objId, type);
		
		return tag;
	}
	/**
	 * 标签与收藏
	 */
	public static ConcurrentHashMapExt getFavoriteTagListByPage(String userId,String type,int page,int number){
		ConcurrentHashMapExt model = new ConcurrentHashMapExt();
		try {
			// Blank userId or type returns null; later exceptions are printed and the model
			// returned as filled so far.
			if(StringUtils.isBlank(userId)||StringUtils.isBlank(type)){return null;}
			
			int count = (int) IsoneModulesEngine.favoriteService.getFavoriteTagToTalCount(userId, type);
			List<JSONObject> list = IsoneModulesEngine.favoriteService.getFavoriteTagListByPage(userId, type, page, number);
			
			int tagAllCount = 0;
			JSONObject jIdMap =  new  JSONObject();
			List<String> tagAllList = new ArrayList<String>();
			List<JSONObject> tagList = new Vector<JSONObject>();
			
			for(JSONObject jTag : list){
				String tag = jTag.optString("tag");
				// Full-width commas become ASCII ones so both separators split: "a，b,a" gives a, b
				// and a, each trimmed. An empty tag text still yields one empty-string tag.
				String replaceStr = tag.replaceAll("，",",");
				String[] tagStrList = replaceStr.split(",");
				
				for(String tagStr:tagStrList){
					tagAllList.add(tagStr.trim());
				}	
			}
			
			// Same seen-set approach as the column statistics; tagAllCount ends as the number of
			// distinct tags and tagCount as each tag's total occurrences.
			for(String tag:tagAllList){
				JSONObject jTagStr = new JSONObject();
				if(jIdMap.optBoolean(tag, false)){
					continue;
				}
				
				tagAllCount++;
				jIdMap.put(tag, true);
				
				jTagStr.put("tag", tag);
				jTagStr.put("tagCount",Collections.frequency(tagAllList, tag));
				
				tagList.add(jTagStr);
			}
			
			model.put("tagAllCount", tagAllCount);
			model.put("tagList", tagList);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return model;
	}
}
