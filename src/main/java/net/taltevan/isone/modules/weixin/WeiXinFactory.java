/*
 * Picks the active WeiXin sending implementation from the stored interface records.
 * getWeiXinService rebuilds it on every call by scanning the WeiXinInterface list and loading each
 * record. For each record whose isApp is 1, it instantiates the class named in interfaceAPI and
 * configures that instance with the record's flattened parameters.
 */
package net.taltevan.isone.modules.weixin;

import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 微信接口工厂类
 */
public class WeiXinFactory {
	/**
	 * Keeps its previous value when a scan throws, because it is only assigned after the loop
	 * finishes.
	 */
	static IWeiXinInterface service=null;

	public static void initWeiXinInterface() throws Exception {
		IWeiXinInterface found = null;
		//从微信接口列表中读取
		ISortList isLists = IsoneModulesEngine.weiXinService.getWeiXinInterfacePigeonList();
		List<SortListObject> lst = isLists.getRange(0, -1);

		for (SortListObject sobj: lst){
			String interfaceId = sobj.getObjid();
			JSONObject jObj = IsoneModulesEngine.weiXinService.getWeiXinInterface(interfaceId);

			String isApp = jObj.optString("isApp");

			// When several records qualify, the last one in list order wins, since found is
			// overwritten; a non-numeric isApp throws NumberFormatException and ends the scan.
			if(StringUtils.isNotBlank(isApp) && Integer.parseInt(isApp)==1){
				String interfaceApi = jObj.optString("interfaceAPI");
				if(StringUtils.isNotBlank(interfaceApi)){
					Class t = Class.forName(interfaceApi.trim());
					found = (IWeiXinInterface)t.newInstance();
					//初始化Params参数
					JSONObject jparams = WeiXinInterfaceUtil.getInterfaceParamesValue(jObj);
					found.initInterfaceParams(jparams);
				}
			}
		}
		service = found;
	}

	public static IWeiXinInterface getWeiXinService() {
		try {
			initWeiXinInterface();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return service;
	}

}
