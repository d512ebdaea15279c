/*
 * Fetches the logistics companies available to one shop from the JD open platform and reshapes the
 * SDK response into an org.json object. The shop object is used only to build the client through
 * JdUtils.jdclient, and the request itself carries no parameters. Every outcome comes back as a
 * JSONObject whose "code" tells the caller what happened: "0" means success, another platform code
 * comes with an "error" text, and "-111" means an exception was caught.
 */
package net.taltevan.thirdinterface.jingdong.impl;

import com.jd.open.api.sdk.JdClient;
import com.jd.open.api.sdk.domain.delivery.LogisticsCompanies;
import com.jd.open.api.sdk.domain.delivery.LogisticsCompany;
import com.jd.open.api.sdk.request.delivery.DeliveryLogisticsGetRequest;
import com.jd.open.api.sdk.response.delivery.DeliveryLogisticsGetResponse;

import java.util.List;

import net.taltevan.thirdinterface.jingdong.IJdDeliveryLogisticsService;
import net.taltevan.thirdinterface.jingdong.util.JdUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class JdDeliveryLogisticsService implements IJdDeliveryLogisticsService{

	/**
	 * 获取京东配送物流公司列表
	 * 
	 * @param jShop 店铺信息
	 * @return json 
	 * @throws Exception
	 */	
	@Override
	public JSONObject getDeliveryLogistics(JSONObject jShop) throws Exception{
		
		JSONObject json = null;
		JSONObject jResult = new JSONObject();
		try {
			// 初始化JdClient类,该类主要负责和云平台接口交互
			JdClient client = JdUtils.jdclient(jShop);
			
			DeliveryLogisticsGetRequest request = new DeliveryLogisticsGetRequest();

			DeliveryLogisticsGetResponse response = client.execute(request);
			
			String code = response.getCode();
			// Only "0" counts as success; any other code, including null, takes the error branch.
			if("0".equals(code)){
				jResult.put("code", code);
				
				LogisticsCompanies logisticsCompanies = response.getLogisticsCompanies();
				// When there is no companies block, the result holds just code "0", with no
				// vender_id and no logisticsList.
				if (logisticsCompanies != null){
					
					jResult.put("vender_id", logisticsCompanies.getVenderId());
					
					JSONArray jsonArray = new JSONArray();
					List<LogisticsCompany> list = logisticsCompanies.getLogisticsList();
					for (LogisticsCompany logisticsCompany:list) {
						
						// Null entries are skipped, so the array can be shorter than the SDK list.
						if (logisticsCompany == null){
							continue;
						}
						
						json = new JSONObject();
						
						json.put("logistics_id", logisticsCompany.getLogisticsId());	
						json.put("logistics_name", logisticsCompany.getLogisticsName());	
						json.put("logistics_remark", logisticsCompany.getLogisticsRemark());	
						json.put("sequence", logisticsCompany.getSequence());	
						
						jsonArray.put(json);	
					}
					
					
					jResult.put("logisticsList", 
							jsonArray);
					
				}
				
			}else{			
				
				jResult.put("code", code);
				jResult.put("error", response.getMsg());	
			}
			
		} catch (Exception e) {
			
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage()); 

			e.printStackTrace();
		}
		
		return jResult;
		
	}
}
