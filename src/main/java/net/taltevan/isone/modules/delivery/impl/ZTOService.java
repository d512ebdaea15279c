/*
 * Queries ZTO tracking through a SOAP 1.2 stub. The search call takes userid, password and bill,
 * and the second element of its any-content is parsed by ZTOUtils.getInfoZTO. Each resulting map
 * becomes a JSON object with bill, data, time and process keys. A blank input field makes the
 * method return null.
 */
package net.taltevan.isone.modules.delivery.impl;

import java.util.List;
import java.util.Map;

import javax.xml.rpc.ServiceException;

import net.taltevan.isone.modules.delivery.DeliveryDetail;
import net.taltevan.isone.modules.delivery.impl.zto.SearchResponseSearchResult;
import net.taltevan.isone.modules.delivery.impl.zto.WebServiceLocator;
import net.taltevan.isone.modules.delivery.impl.zto.WebServiceSoap12Stub;
import net.taltevan.isone.modules.delivery.impl.zto.ZTOUtils;

import org.apache.axis.message.MessageElement;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ZTOService  implements DeliveryDetail {
	
	@Override
	public JSONArray getDeliveryDetail(JSONObject jDeliveryInfo)
			throws Exception {
		String url = jDeliveryInfo.optString("url");
		String userid = jDeliveryInfo.optString("userid");
		String password = jDeliveryInfo.optString("password");
		String bill = jDeliveryInfo.optString("bill");
		
		// All four fields, url included, must be non-blank, or the method returns null instead of
		// an array.
		if (StringUtils.isBlank(url) || StringUtils.isBlank(userid)
				|| StringUtils.isBlank(password)
				|| StringUtils.isBlank(bill)) {
			return null;
		}

		// 初始化 webserviec
		WebServiceSoap12Stub binding = null;
		try {
			binding = (WebServiceSoap12Stub)new WebServiceLocator()
					.getWebServiceSoap12();
		} catch (ServiceException jre) {
			if (jre.getLinkedCause() != null)
				jre.getLinkedCause().printStackTrace();
			throw jre;
		}

		// 处理 调用方法
		SearchResponseSearchResult value = null;
		value = binding.search(userid, password, bill);
		
		// The reply's any-content must hold at least two elements; index 1 carries the string that
		// getInfoZTO parses, and fewer elements throw ArrayIndexOutOfBoundsException.
		MessageElement[] messageElement = value.get_any();
		
		
		List<Map> list = ZTOUtils.getInfoZTO(messageElement[1].getAsString());
		JSONArray jsonArray = new JSONArray();
		// Map keys are renamed: cdate becomes data, ctime becomes time, and Process becomes
		// process.
		for (Map map : list) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("bill", map.get("bill"));
			jsonObject.put("data", map.get("cdate"));
			jsonObject.put("time", map.get("ctime"));
			jsonObject.put("process", map.get("Process"));
			jsonArray.put(jsonObject);
		}

		return jsonArray;
	}
	
	/**
	 * Runs one lookup with fixed input values and prints the result, which is null if any field is
	 * blank.
	 */
	public static void main(String[] args) throws Exception{
		ZTOService ztoService = new ZTOService();
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("userid", "demo-user");
		jsonObject.put("password", "PASSWORD");
		jsonObject.put("bill", "717019961260");
		jsonObject.put("url", "111");
		JSONArray jsonArray = ztoService.getDeliveryDetail(jsonObject);
		System.out.println(jsonArray);
	}

}
