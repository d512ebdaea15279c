/*
 * Serves a member's DIY entries from diyService: a paged list optionally narrowed by a title
 * substring, the detail of one entry, batch deletion of the logged-in user's entries, and a paged
 * list of one entry's photos. The filtered list and the photo list page in memory over everything
 * loaded, while the unfiltered list asks the sort list for just the page's range. Models carry
 * lists, count, page and pageCount keys.
 */
package net.taltevan.isone.functions.member;

import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.user.LoginSessionUtils;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

public class MyDiyFunction {
	
	/**
	 * 获取我的DIY列表数据，title不为空时按标题筛选
	 * @param title
	 * @param userId
	 * @param page
	 * @param number
	 * @return
	 */
	public static ConcurrentHashMapExt getMyDiyList(String title,String userId,int page, int number){
		ConcurrentHashMapExt model = new ConcurrentHashMapExt();
		try {
			List varItems = new Vector();
			ISortList isortList = null;
			isortList = IsoneModulesEngine.diyService.getDiyList(null, userId);
			if(isortList!=null){
				// title must not be null. A non-empty title loads every entry's detail and keeps
				// the matching SortListObject itself, not its JSON.
				if(!title.equals("")){
					List<SortListObject> list = isortList.getRange(0, (int) isortList.getSize());
					List varItem = new Vector();
					for(SortListObject sortListObject:list){ 
						if( sortListObject!=null){
							JSONObject json = getMyDiyDetail(sortListObject.getObjid());
							// Matching is a case-sensitive substring test on the Title field.
							if(json.optString("Title").indexOf(title) != -1){
								varItem.add(sortListObject);
							}
						}
					}
					int count = varItem.size();
					int pageCount = (count+number-1)/number;
					// page is expected to start at 1; 12 matches, 5 per page, page 3 gives start
					// 10 and last 12, so items 10 and 11.
					int start = (page-1)*number;
					long last;
					if (start + number > count)
						last = count;
					else
						last = start + number;
					for (int i = start; i < last; i++)
						varItems.add(varItem.get(i));
					model.put("lists", varItems);
					model.put("count", count);
					model.put("page", page);
					model.put("pageCount", pageCount);
				}else{
					int count = (int) isortList.getSize();
					int pageCount = (count+number-1)/number;
					int start = (page-1)*number;
					long last;
					if (start + number > count)
						last = count;
					else
						last = start + number;
					// last becomes a length from start and is passed as getRange's second
					// argument: 12 entries, page 3 of 5 gives start 10 and length 2.
					last = last-start;
					List list = isortList.getRange(start, (int) last);
					model.put("lists", list);
					model.put("count", count);
					model.put("page", page);
					model.put("pageCount", pageCount);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return model;
	}
	
	
	public static JSONObject getMyDiyDetail(String objId) throws Exception{
		return IsoneModulesEngine.diyService.getDiyTravel(objId);
	}
	
	public static ConcurrentHashMapExt deteleDiys(HttpServletRequest request){
		ConcurrentHashMapExt model = new ConcurrentHashMapExt();
		// objids may repeat in the request; when absent nothing is deleted and the model is empty.
		String[] objids = request.getParameterValues("objids");
		String userId = LoginSessionUtils.getFrontendLoginUserId(request);
		try {
			if(objids != null){
				List failed = new Vector();
				for (int i = 0; i < objids.length; i++) {
					String objid = objids[i].toString();
					try {
						// Only the logged-in user's own entries are deleted.
						JSONObject jDiy = IsoneModulesEngine.diyService.getDiyTravel(objid);
						// An entry owned by another user is reported as failed; a null lookup
						// still goes on to deletion.
						if (jDiy != null && !jDiy.optString("UserId").equals(userId)) {
							failed.add(objid);
							continue;
						}
						IsoneModulesEngine.diyService.deleteDiyTravel(objid);
					} catch (Exception e) {
						e.printStackTrace();
						failed.add(objid);
					}
				}
				// The failed key is only present when at least one id failed.
				if(!failed.isEmpty()){
					model.put("failed", failed);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return model;
	}
	
	public static ConcurrentHashMapExt DiyListPics(String objid,int page, int number) throws Exception{
		ConcurrentHashMapExt model = new ConcurrentHashMapExt();
		List list = new Vector();
		// objid must not be null; the Photo field is comma-separated and an empty one leaves the
		// model empty.
		if(!objid.equals("")){
			JSONObject JSon = IsoneModulesEngine.diyService.getDiyTravel(objid);
			String[] Photo = null;
			if(!JSon.optString("Photo").equals("")){
				Photo = JSon.optString("Photo").split(",");
			}
			if(Photo!=null){
				int count = Photo.length;
				int  pageCount = (count+number-1)/number;
				int start = (page-1)*number;
				long last;
				if (start + number > count)
					last = count;
				else
					last = start + number;
				// Same in-memory paging as the filtered DIY list.
				for (int i = start; i < last; i++)
					list.add(Photo[i]);
				model.put("lists", list);
				model.put("count", count);
				model.put("page", page);
				model.put("pageCount", pageCount);
			}
		}
		return model;
	}
}
