/*
 * Builds route entries from content stored under a KuaiDi100 data id derived from the company code
 * and waybill. When stored content exists, its lastResult.data entries become
 * process/data/time/bill objects. When it doesn't, KuaiDi100Util.send is called with the order id,
 * waybill and merchant id, and an empty array is returned.
 */
package net.taltevan.isone.modules.delivery.impl;

import net.taltevan.isone.modules.delivery.DeliveryDetail;
import net.taltevan.isone.modules.delivery.impl.kuaiDi100.KuaiDi100Util;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class VipKuaiDi100Service implements DeliveryDetail {

	@Override
	public JSONArray getDeliveryDetail(JSONObject jDeliveryInfo)
			throws Exception {

		String com = jDeliveryInfo.optString("companyCode");
		String nu = jDeliveryInfo.optString("bill");

		String vipDataInfoStr = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(
				KuaiDi100Util.getKuaiDi100DataId(com, nu));

		JSONArray vipData = new JSONArray();
		if (StringUtils.isNotBlank(vipDataInfoStr)) {
			JSONObject vipDataInfo = new JSONObject(vipDataInfoStr);
			JSONObject lastResult = vipDataInfo.optJSONObject("lastResult");
			if (lastResult != null) {

				JSONArray data = lastResult.optJSONArray("data");
				for (int i = 0; i < data.length(); i++) {
					JSONObject jsonObj = new JSONObject();
					JSONObject obj = (JSONObject) data.get(i);
					String context = obj.getString("context");
					String time = obj.getString("time");
					String timeTemp = time.trim();
					String dataStr = "";
					String timeStr = "";
					if (!timeTemp.equals("")) {
						// A value longer than 11 characters is split on a space, e.g. "yyyy-MM-dd
						// HH:mm:ss" (19 characters) gives date "yyyy-MM-dd" and time "HH:mm:ss"; a
						// shorter value goes wholly into the date.
						if (timeTemp.length() > 11) {
							String[] arr = time.split(" ");
							dataStr = arr[0];
							timeStr = arr[1];
						} else {
							dataStr = timeTemp;
						}
					}
					jsonObj.put("process", context);
					jsonObj.put("data", dataStr);
					jsonObj.put("time", timeStr);
					jsonObj.put("bill", nu);

					vipData.put(jsonObj);
				}
			}
		} else {
			try {

				KuaiDi100Util.send(jDeliveryInfo.optString("orderId"), nu,
						jDeliveryInfo.optString("delMerchantId"));

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return vipData;
	}

}
