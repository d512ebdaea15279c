/*
 * Turns SMS interface records from the sms service's sorted list into ISmsInterface objects: for
 * each record whose isApp is 1 it instantiates the class named in interfaceAPI by reflection and
 * passes it the record's parameters plus splitMsg and msgLimit. initGetSmsInterface fills a plain
 * list, initSmsInterface fills maps by interfaceType and by channel ("1" quick, "2" batch), and
 * getSmsInterface builds fresh instances on every call instead of reading those maps. getNumMap
 * caches a number-to-group-code map under MUTEX until updateNumMap clears it.
 */
package net.taltevan.isone.modules.sms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class SmsInterfaceFactory {
	public static final Object MUTEX = new Object();
	/**
	 * Keyed by each record's interfaceType; a later record with the same type replaces the earlier
	 * instance.
	 */
	static Map<String,ISmsInterface> interfaceMap;
	
	/**
	 * Channel map keyed by quickPassT or batchPassT, cleared and refilled by initSmsInterface.
	 */
	static Map<String,ISmsInterface> interfaceMapType=new HashMap<String,ISmsInterface>(); 
	//获取另外的服务商接口
	static List<ISmsInterface> interfaceGetList;
	/**
	 * Number-to-code cache, read and reset only while holding MUTEX.
	 */
	static Map<String,String> numMap;
	public static String quickPassT="1";
	public static String batchPassT="2";
	/**
	 * 另外一种配置的初始化
	 */
	public static void initGetSmsInterface(){
		// A new list is assigned before loading, so an exception such as a non-numeric isApp or a
		// missing record ends the loop and leaves only the services built so far.
		interfaceGetList=new ArrayList<ISmsInterface>();
		
		try {
			final ISortList isLists = IsoneModulesEngine.sms.getSmsInterfacePigeonList();		//取得短信接口的集合
			final List<SortListObject> lst = isLists.getRange(0, -1);
			for (final SortListObject sobj : lst) {
				final String smsInterfaceId = sobj.getObjid();
				JSONObject jObj = IsoneModulesEngine.sms.getSmsInterface(smsInterfaceId);
				String isApp = jObj.optString("isApp");
				if(StringUtils.isNotBlank(isApp)&&Integer.parseInt(isApp)==1){
					final String interfaceApi = jObj.optString("interfaceAPI");
					final String interfaceType = jObj.optString("interfaceType");
					String isSplitMsg = jObj.optString("isSplitMsg");
					int msgLimit = jObj.optInt("msgLimit");
					if(StringUtils.isNotBlank(interfaceApi)){
						Class t = Class.forName(interfaceApi.trim());
						ISmsInterface service = (ISmsInterface) t.newInstance();
						final JSONObject jparams = SmsInterfaceUtil.getInterfaceParamesValue(jObj);
						jparams.put("splitMsg", isSplitMsg);
						jparams.put("msgLimit", msgLimit);
						service.initInterfaceParams(jparams);
						interfaceGetList.add(service);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null until initGetSmsInterface has run.
	 */
	public static List<ISmsInterface> getInterfaceGetList(){
		return interfaceGetList;
	}

	
	/**
	 * Synchronized on the class, so two rebuilds cannot run at once; interfaceMap is replaced and
	 * interfaceMapType cleared before the records are read.
	 */
	public static synchronized  void initSmsInterface(){
		
		try {
			interfaceMap=new HashMap<String,ISmsInterface>();
			interfaceMapType.clear();
			final ISortList isLists = IsoneModulesEngine.sms.getSmsInterfacePigeonList();		//取得短信接口的集合
			final List<SortListObject> lst = isLists.getRange(0, -1);
			for (final SortListObject sobj : lst) {
				final String smsInterfaceId = sobj.getObjid();
				JSONObject jObj = IsoneModulesEngine.sms.getSmsInterface(smsInterfaceId);
				String isApp = jObj.optString("isApp");
				if(StringUtils.isNotBlank(isApp)&&Integer.parseInt(isApp)==1){
					final String interfaceApi = jObj.optString("interfaceAPI");
					final String interfaceType = jObj.optString("interfaceType");
					final String quickT = jObj.optString("quickType");
					final String batchT = jObj.optString("batchType");
					final String isSplitMsg = jObj.optString("isSplitMsg");
					final int msgLimit = jObj.optInt("msgLimit");
					if(StringUtils.isNotBlank(interfaceApi)){
						Class t = Class.forName(interfaceApi.trim());
						ISmsInterface service = (ISmsInterface) t.newInstance();
						final JSONObject jparams = SmsInterfaceUtil.getInterfaceParamesValue(jObj);
						jparams.put("splitMsg", isSplitMsg);
						jparams.put("msgLimit", msgLimit);
						service.initInterfaceParams(jparams);
						interfaceMap.put(interfaceType, service);
						// A channel already held by an instance of the same class keeps it, while
						// a different class takes over: with enabled records A, B the quick
						// channel ends on B, and with A, B, A it ends on the last A.
						if(quickT.equals("true")){
							ISmsInterface smsInterfaceType=interfaceMapType.get(quickPassT);
							if(smsInterfaceType!=null){
								String classname=smsInterfaceType.getClass().getName();
								if(!classname.equals(interfaceApi.trim())){
									interfaceMapType.put(quickPassT,service);
								}
							}else{
								interfaceMapType.put(quickPassT, service);
							}
							
						}
						if(batchT.equals("true")){
							ISmsInterface smsInterfaceType=interfaceMapType.get(batchPassT);
							if(smsInterfaceType!=null){
								String classname=smsInterfaceType.getClass().getName();
								if(!classname.equals(interfaceApi.trim())){
									interfaceMapType.put(batchPassT,service);
								}		
							}else{
								interfaceMapType.put(batchPassT, service);
							}
						}
					}
				}else{
					// 未启用的接口从快速/批量通道中移除
					String interfaceApi = jObj.optString("interfaceAPI");
					// Because interfaceMapType was cleared at the start, only channels filled
					// earlier in this pass can be removed, so list order decides whether a
					// disabled record drops an enabled one of the same class.
					ISmsInterface smsInterfaceTypeQ=interfaceMapType.get(quickPassT);
					ISmsInterface   smsInterfaceTypeB=interfaceMapType.get(batchPassT);
					if(smsInterfaceTypeQ!=null){
						String classname=smsInterfaceTypeQ.getClass().getName();
						if(classname.equals(interfaceApi.trim())){
							interfaceMapType.remove(quickPassT);
						}
					}
					if(smsInterfaceTypeB!=null){
						String classname=smsInterfaceTypeB.getClass().getName();
						if(classname.equals(interfaceApi.trim())){
							interfaceMapType.remove(batchPassT);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 
	 * @param passTye quickPassT 表示快速通道，其他表示批量通道
	 * @param phone
	 * @return
	 */
	public static ISmsInterface getSmsInterface(String passTye,String phone){
		try {
			ISortList isLists = IsoneModulesEngine.sms.getSmsInterfacePigeonList();		//取得短信接口的集合
			final List<SortListObject> lst = isLists.getRange(0, -1);
			for (final SortListObject sobj : lst) {
				final String smsInterfaceId = sobj.getObjid();
				final JSONObject jObj = IsoneModulesEngine.sms.getSmsInterface(smsInterfaceId);
				final String isApp = jObj.optString("isApp");
				if(StringUtils.isNotBlank(isApp)&&Integer.parseInt(isApp)==1){
					final String interfaceApi = jObj.optString("interfaceAPI");
					final String interfaceType = jObj.optString("interfaceType");
					final String quickT = jObj.optString("quickType");
					final String batchT = jObj.optString("batchType");
					final String isSplitMsg = jObj.optString("isSplitMsg");
					final int msgLimit = jObj.optInt("msgLimit");
					if(StringUtils.isNotBlank(interfaceApi)){
						ISmsInterface service =null;
							Class t = Class.forName(interfaceApi.trim());
							 service = (ISmsInterface) t.newInstance();
							JSONObject jparams = SmsInterfaceUtil.getInterfaceParamesValue(jObj);
							// Unlike the two init methods, this instance also receives the record
							// id and interfaceId.
							jparams.put("id", jObj.optString("id"));
							jparams.put("splitMsg", isSplitMsg);
							jparams.put("msgLimit", msgLimit);
							jparams.put("interfaceId", smsInterfaceId);
							service.initInterfaceParams(jparams);
						// Any passTye other than "1" selects the batch channel. Every enabled
						// record before the match is instantiated and initialized too, since
						// construction comes before the flag test; the first record flagged for
						// the channel is returned.
						if(passTye.equals(quickPassT)){
							if(quickT.equals("true")){
								return service;
							}
						}else{
							if(batchT.equals("true")){
								return service;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// No matching record, or any exception while scanning, gives null.
		return null;
	}
	
	public static void updateNumMap(){
		synchronized (MUTEX) {
			// Clearing the cache makes the next getNumMap call reload from the store.
			numMap=null;
		}
	}
	
	public static Map<String,String> getNumMap(){
		 synchronized (MUTEX) {
				try {
					if(numMap==null){
						 ISortList  numList= IsoneModulesEngine.sms.getSmsNumPigeonList();
						 List<SortListObject> objs= numList.getRange(0, -1);
						 for(SortListObject obj:objs){
							 JSONObject jSmsNum=IsoneModulesEngine.sms.getSmsNum(obj.getObjid());
							 // A missing record aborts the whole load with null, even if earlier
							 // records were already added.
							 if(jSmsNum==null)
								{ numMap=null; return null; }
							 String mobile2G=jSmsNum.optString("mobile2G");
							 String mobile3G=jSmsNum.optString("mobile3G");
							
							 String unicom2G=jSmsNum.optString("unicom2G");
							 String unicom3G=jSmsNum.optString("unicom3G");
							 
							 String telecom2G=jSmsNum.optString("telecom2G");
							 String telecom3G=jSmsNum.optString("telecom3G");
							 
							 // Each group joins its 2G and 3G strings with a comma before
							 // splitting, e.g. mobile2G "a,b" and mobile3G "c" map a, b and c to
							 // "1".
							 String mobileNum=mobile2G+","+mobile3G;
							 String unicomNum=unicom2G+","+unicom3G;
							 String telecomNum=telecom2G+","+telecom3G;
							 // The map is created once, so numbers from every record are kept.
							 // A number listed under several groups ends with
							 // the last code written, telecom's "3".
							 if(numMap==null) numMap=new HashMap<String, String>();
							 String[] mobileNums=mobileNum.split(",");
							 for(String n:mobileNums){
								 numMap.put(n, "1");
							 }
							 String [] unicomNums=unicomNum.split(",");
							 for(String n:unicomNums){
								 numMap.put(n, "2");
							 }
							 String [] telecomNums=telecomNum.split(",");
							 for(String n:telecomNums){
								 numMap.put(n, "3");
							 }
						 }
					}
				} catch (Exception e) {
					// After an error null is returned and the next call retries the load.
					numMap=null;
					e.printStackTrace();
				}
				return numMap;
			}
	}
	
	


}
