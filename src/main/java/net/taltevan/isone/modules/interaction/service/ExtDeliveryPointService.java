/*
 * Serves delivery point data from the engine's sorted lists. One method pages through a column's
 * list for a merchant and returns that page with its counts. Another filters a list down to points
 * whose merchantId matches. Two more write log entries into lists held by the pigeon engine.
 * setPigeon must be called before either log method runs, and both log methods print and swallow
 * their own failures.
 */
package net.taltevan.isone.modules.interaction.service;

import java.util.List;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ExtDeliveryPointService {
	IPigeonEngine pigeon;

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}
	
	public ConcurrentHashMapExt getDeliveryPointList(String columnId,
			String merchantId, int page, int number) throws Exception {
		ConcurrentHashMapExt model = new ConcurrentHashMapExt();

		try {
			// A null or empty merchant falls back to head_merchant, and that value is also what
			// the model returns.
			if(StringUtils.isEmpty(merchantId)){
				merchantId = "head_merchant";
			}
			ISortList isortList = IsoneModulesEngine.deliveryPointService.getDeliveryPointList(columnId, merchantId);
			
			int count = (int) isortList.getSize();
			// Ceiling division, so number must be above 0. For count 23 and number 10, pageCount
			// is (23+9)/10 = 3, and page 3 gives start 20.
			int pageCount = (count + number - 1) / number;
			int start = (page - 1) * number;

			long last;

			// Clips the last page. With start 20, number 10 and count 23, start+number is 30,
			// which is above 23, so last becomes 23.
			if (start + number > count) {
				last = count;
			} else {
				last = start + number;
			}

			// last now holds the number of items on the page, not an end index. In the example,
			// 23-20 = 3 items are requested from getRange.
			last = last - start;
			
			List<SortListObject> list = isortList.getRange(start, (int) last);
			
			List<JSONObject> result = IsoneModulesEngine.deliveryPointService
					.getListData(list, false);

			model.put("lists", result);
			model.put("merchantId", merchantId);
			model.put("count", count);
			model.put("page", page);
			model.put("pageCount", pageCount);
		} catch (Exception e) {
			// Any failure is printed and passed on to the caller.
			e.printStackTrace();
			throw e;
		}
		return model;
	}
	
	public JSONArray getDeliveryPoints(List<SortListObject> lists,String merchantId) throws Exception{
		JSONArray jDeliveryPoints = new JSONArray();
		
		// A null list or a blank merchant returns an empty array.
		if(lists!=null && StringUtils.isNotBlank(merchantId)){
			List<String> ids = Util.getIds(lists);
			
			if(ids!=null && ids.size()>0){
				for (int i = 0; i < ids.size(); i++) {
					try{
						// Each point is fetched separately. A failure for one id is printed and
						// skipped, so the remaining ids are still checked.
						JSONObject jDeliveryPoint = IsoneModulesEngine.deliveryPointService.getDeliveryPoint(ids.get(i));
						
						if(jDeliveryPoint!=null && jDeliveryPoint!=null){
							
							String mid = jDeliveryPoint.optString("merchantId");
							
							// Only exact merchantId matches are kept. A point without that field
							// yields an empty string from optString and is dropped.
							if(mid.equals(merchantId)){
								jDeliveryPoints.put(jDeliveryPoint);
							}
						}
					}catch(Exception e){e.printStackTrace();}
				}
			}
		}
		return jDeliveryPoints;
	}
	
	public void recordExchangeDeliveryPointDataLog(String id) throws Exception{
		if(StringUtils.isNotBlank(id)){
			try{
				ISortList list = pigeon.getListFactory().getList("exchangeDeliveryPointDataLog_List", true);
				ISortList list_readOnly = pigeon.getListFactory().getList("exchangeDeliveryPointDataLog_List_readOnly", true);
				
				// Reads the whole list to see whether the id is already recorded, one pass over
				// every entry.
				List<SortListObject> lt = list.getRange(0, (int)list.getSize());
				List<String> ids = Util.getIds(lt);
				
				// already recorded
				for (int i = 0; i < ids.size(); i++) {
					if(ids.get(i).equals(id)){
						return;
					}
				}
				
				// The same entry, keyed by the current time in milliseconds, goes into both the
				// main and the read-only list.
				SortListObject sort = new SortListObject();
				sort.setKey(String.valueOf(System.currentTimeMillis()));
				sort.setObjid(id);
				list.add(sort);
				list_readOnly.add(sort);
			}catch(Exception e){e.printStackTrace();}
		}
	}
	
	public void saveExchangeDeliveryPointDataErrorLog(String error) throws Exception{
		try{
			// A new id from the engine's generator names both the list entry and the stored
			// content, which links the two.
			String id = "exchangeDeliveryPointDataError_"+pigeon.getIdGenerator().getId("exchangeDeliveryPointDataError");
			ISortList list = pigeon.getListFactory().getList("exchangeDeliveryPointDataErrorLog", true);
			
			SortListObject sort = new SortListObject();
			sort.setKey(String.valueOf(System.currentTimeMillis()));
			sort.setObjid(id);
			
			list.add(sort);
			
			// The error text is saved under the generated id after the list entry is added. A
			// failure anywhere is printed and not rethrown.
			pigeon.getFlexObjectFactory().saveContent(id, error);
		}catch(Exception e){e.printStackTrace();}
	}

}
