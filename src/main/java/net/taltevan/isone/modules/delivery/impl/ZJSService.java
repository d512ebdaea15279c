/*
 * Fetches ZJS tracking for one waybill. After checking the inputs, it builds query data from the
 * waybill and client flag, signs it with the seed and constant into verify data, requests tracking
 * and parses the reply with ZJSHelper.getInfo. The first parsed entry's allProcess array is
 * returned, and that entry's orderStatus may update the order's processState.
 */
package net.taltevan.isone.modules.delivery.impl;

import net.taltevan.isone.modules.delivery.DeliveryDetail;
import net.taltevan.isone.modules.delivery.impl.zjs.ZJSHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ZJSService implements DeliveryDetail {

	@Override
	public JSONArray getDeliveryDetail(JSONObject jDeliveryInfo)
			throws Exception {
		JSONArray jsonArray = new JSONArray();
		JSONObject jObj = new JSONObject();
				

		String value = null;
		String waybillId = jDeliveryInfo.optString("bill");
		String orderId = jDeliveryInfo.optString("orderId");
		
		//客户标识
		String clientFlag = jDeliveryInfo.optString("clientFlag");

		//客户密钥
		String strSeed= jDeliveryInfo.optString("strSeed");
		//常量
		String strConst= jDeliveryInfo.optString("strConst");
		
		// Checks run in the order waybill, client flag, seed, constant; the first blank one
		// returns a one-element array with the message in bill and process set to NULL.
		if (StringUtils.isBlank(waybillId)) {
			jObj.put("bill", "运单号为空！");
			jObj.put("process", "NULL");
			jsonArray.put(jObj);
			return jsonArray;
		}
		if(StringUtils.isBlank(clientFlag)){
			jObj.put("bill", "客户标识为空！");
			jObj.put("process", "NULL");
			jsonArray.put(jObj);
			return jsonArray;
		}
		if(StringUtils.isBlank(strSeed)){
			jObj.put("bill", "客户密钥为空！");
			jObj.put("process", "NULL");
			jsonArray.put(jObj);
			return jsonArray;
		}

		if(StringUtils.isBlank(strConst)){
			jObj.put("bill", "常量为空！");
			jObj.put("process", "NULL");
			jsonArray.put(jObj);
			return jsonArray;
		}

		waybillId = waybillId.trim();
		
		String queryData = ZJSHelper.getQureyData(waybillId,clientFlag);
		String varifyData = ZJSHelper.getVerifyData(clientFlag, queryData, strSeed, strConst);

		value = ZJSHelper.getZJSTracking(clientFlag, queryData, varifyData);

		JSONArray jDeliveryInfoArray = ZJSHelper.getInfo(waybillId, value);
		JSONObject  jDelInfo =null;
		// With no parsed entries, the initial empty array is returned; if the first entry lacks
		// allProcess, optJSONArray yields null and that null is returned.
		if(jDeliveryInfoArray.length()>0){
			jDelInfo = (JSONObject)jDeliveryInfoArray.get(0);
		 if(jDelInfo!=null){
			 String orderState = jDelInfo.optString("orderStatus");
			 jsonArray = jDelInfo.optJSONArray("allProcess");
			 try {
					// GOT maps to p102 and SIGNED to p112; any other status leaves the order
					// untouched, and update failures are printed without affecting the returned
					// array.
					if(orderState.equals("GOT")){
							ZJSHelper.updateOrderState(  orderId,  "processState",  "p102",  "true");

					}
					if(orderState.equals("SIGNED")){
						ZJSHelper.updateOrderState(  orderId,  "processState",   "p112",  "true");
					}	
				} catch (Exception e) {
					e.printStackTrace();
				}
		 }
		}

		return jsonArray;
	}

}
