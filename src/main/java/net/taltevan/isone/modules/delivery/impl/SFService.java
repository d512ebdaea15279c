/*
 * Looks up a waybill's route through a SOAP client. It reads the credentials and the waybill from
 * the input JSON, builds the request XML with SFUtils.sendSF and calls logisticQueryStandard. Each
 * parsed map becomes a JSON object with bill, data, time and process keys. The query type and
 * language live in instance fields, so calls on the same object share them.
 */
package net.taltevan.isone.modules.delivery.impl;

import java.util.List;
import java.util.Map;

import javax.xml.rpc.ServiceException;

import net.taltevan.isone.modules.delivery.DeliveryDetail;
import net.taltevan.isone.modules.delivery.impl.sf.CustomerServiceServiceLocator;
import net.taltevan.isone.modules.delivery.impl.sf.CustomerServiceServiceSoapBindingStub;
import net.taltevan.isone.modules.delivery.impl.sf.SFUtils;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SFService  implements DeliveryDetail {
	
	/**
	 * tracking_type 查询类型，默认为 1，可由 trackingType 覆盖。
	 */
	String tracking_type = "1";
	/**
	 * language 返回路由信息的语言，默认为 1，可由 language 覆盖。
	 */
	String language = "1";
	
	@Override
	public JSONArray getDeliveryDetail(JSONObject jDeliveryInfo)
			throws Exception {
		jDeliveryInfo.optString("url");
		String userid = jDeliveryInfo.optString("userid");
		String password = jDeliveryInfo.optString("password");
		String bill = jDeliveryInfo.optString("bill");
		// The override is written to the instance, so it stays in effect for later calls on the
		// same object that leave trackingType blank; language below behaves the same way.
		if(StringUtils.isNotBlank(jDeliveryInfo.optString("trackingType"))){
		  this.tracking_type =   jDeliveryInfo.optString("trackingType");
		}
		
		if(StringUtils.isNotBlank(jDeliveryInfo.optString("language"))){
			  this.language =   jDeliveryInfo.optString("language");
			}
		
		
		
		// A null return, not an empty array, signals that userid, password or bill is blank.
		if (StringUtils.isBlank(userid) || StringUtils.isBlank(password)
				|| StringUtils.isBlank(bill)) {
			return null;
		}


		CustomerServiceServiceSoapBindingStub binding = null;
		try {
			binding = (CustomerServiceServiceSoapBindingStub)new CustomerServiceServiceLocator()
					.getCustomerServicePort();
		} catch (ServiceException jre) {
			if (jre.getLinkedCause() != null)
				jre.getLinkedCause().printStackTrace();
			throw jre;
		}
		String sendXml = SFUtils.sendSF(tracking_type,userid,language, password, bill); 
		// 调用接口方法
		String value = binding.logisticQueryStandard(sendXml); 
		
		List<Map> list = SFUtils.getInfoSF(value);
		JSONArray jsonArray = new JSONArray();
		// Keys are renamed on the way out: cdate becomes data, ctime becomes time, and Process
		// becomes lower-case process.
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

}
