/*
 * Checks whether a user's favorite list for an object type contains a given object id by scanning
 * every entry of that list.
 */
package net.taltevan.isone.modules.user;

import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

/**
 * 用于检查指定商品是否已经加入收藏列表
 */
public class FavoriteUtil {

    public static boolean isExistFavorite(String userId, String objType, String objId) throws Exception {
    	ISortList isl = IsoneModulesEngine.favoriteService.getMemberFavoriteList(userId,objType);
		// Fetches the whole list from 0 to its size, so the cost grows with the number of
		// favorites.
		List<SortListObject> slo = isl.getRange(0, (int)isl.getSize());           //用户收藏列表的全部记录
		for( SortListObject obj : slo){
			if(objId.equals( obj.getObjid())){
				return true;//如果SortList中的某个收藏商品id 与参数 objectId相同，则返回true，反之为false
			}
		}
		return Boolean.FALSE;
	}
	
}
