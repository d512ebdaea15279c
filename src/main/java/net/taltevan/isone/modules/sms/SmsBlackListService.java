/*
 * Caches the SMS blacklist as a map from mobile phone to true, loaded lazily from the sms
 * service's blacklist sort list, with loading and reads held under MUTEX.
 */
package net.taltevan.isone.modules.sms;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

public class SmsBlackListService {
	public static final Object MUTEX = new Object();
	static Map blackList;
	
	public static Map getBlackList() throws Exception{
		synchronized (MUTEX) {
			// The map is built locally and published only after the whole loop, so an exception
			// leaves the cache null and the next call loads again; once set, later calls return
			// the same map.
			if(blackList == null){
				Map loaded=new HashMap();
				ISortList sortList = IsoneModulesEngine.sms.getSmsBlackListPigeonList();
				List<SortListObject> slo = sortList.getRange(0, -1);
				for(SortListObject obj : slo){
					final String listId = obj.getObjid();
					final JSONObject jBlackList = IsoneModulesEngine.sms.getSmsBlackList(listId);
					if (jBlackList==null){
						continue;
					}
					final String phone=jBlackList.optString("mobilePhone");
					loaded.put(phone,true);
				}
				blackList=loaded;
			}
			return blackList;
		}
	}
	
	/**
	 * A load error is printed and the number is treated as not blacklisted.
	 */
	public static boolean isBlackList(final String mobilePhone ){
		try{
			if(getBlackList().get(mobilePhone)==null){
				
				return false;
			}else{
				
				return true;
			}
		}catch(final Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	
}
