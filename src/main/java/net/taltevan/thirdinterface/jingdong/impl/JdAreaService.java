/*
 * Wraps the JD address calls: four fetch the child areas under a given parent id (or all
 * provinces), and one looks up a location for an IP address. Each method gets a client from
 * JdUtils.jdclient(), executes one request and copies the response into a fresh JSONObject. For
 * the area lists, code "0" gives a success flag and a list, but no code key. Any other code gives
 * code and error, and an exception gives code "-111" with its message. The four list methods map
 * every area entry to the same four keys. Nothing is kept between calls.
 */
package net.taltevan.thirdinterface.jingdong.impl;

import com.jd.open.api.sdk.JdClient;
import com.jd.open.api.sdk.request.address.AreaCityGetRequest;
import com.jd.open.api.sdk.request.address.AreaCountyGetRequest;
import com.jd.open.api.sdk.request.address.AreaIpQueryRequest;
import com.jd.open.api.sdk.request.address.AreaProvinceGetRequest;
import com.jd.open.api.sdk.request.address.AreaTownGetRequest;
import com.jd.open.api.sdk.response.address.AreaCityGetResponse;
import com.jd.open.api.sdk.response.address.AreaCountyGetResponse;
import com.jd.open.api.sdk.response.address.AreaIpQueryResponse;
import com.jd.open.api.sdk.response.address.AreaListBeanVO;
import com.jd.open.api.sdk.response.address.AreaProvinceGetResponse;
import com.jd.open.api.sdk.response.address.AreaTownGetResponse;
import com.jd.open.api.sdk.response.address.IpLookupResponse;
import com.jd.open.api.sdk.response.address.Location;

import net.taltevan.thirdinterface.jingdong.IJdAreaService;
import net.taltevan.thirdinterface.jingdong.util.JdUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 地址服务
 */
public class JdAreaService implements IJdAreaService{
  
	/**
	 * 获取所有省级行政区划
	 */
	@Override
	public JSONObject getAreaProvinceList() throws Exception{
		// Created outside the try so the catch block can fill in the same object that is returned.
		JSONObject jResult = new JSONObject();
		try {
			JdClient client=JdUtils.jdclient();
			AreaProvinceGetRequest request=new AreaProvinceGetRequest();
			AreaProvinceGetResponse response=client.execute(request);
			
			//获取返回代码
	        String code = response.getCode();
	        //0：调用成功
            if("0".equals(code)){
                // Unlike the failure branches, success writes no code key. Callers therefore have
                // to detect success by the success flag or by the presence of the list key.
                jResult.put("success", response.getSuccess());
                JSONArray jsonArray = new JSONArray();
                AreaListBeanVO[] areaListBeanVO = response.getProvinceAreas();
                // A null array leaves provinceList out entirely, while an array holding only null
                // entries gives an empty provinceList.
                if(areaListBeanVO!=null){
                	for(int i=0;i<areaListBeanVO.length;i++){
                		if(areaListBeanVO[i]==null){
                			continue;
                		}
                		JSONObject json = new JSONObject();
                		// Each area maps to id, cod, name and is3cod. The city, county and town
                		// lists use the same four keys, so one parser reads all four lists.
                		json.put("id", areaListBeanVO[i].getId());
                		json.put("cod", areaListBeanVO[i].getCod());
                		json.put("name", areaListBeanVO[i].getName());
                		json.put("is3cod", areaListBeanVO[i].getIs3cod());
                		jsonArray.put(json);
                	}
                	jResult.put("provinceList", jsonArray);
                }
            }//end if
            else{
                // A null code also lands here. Putting null makes org.json drop the key, so the
                // result may hold only error, or nothing if the message is null too.
                jResult.put("code",code);
                jResult.put("error",response.getMsg());
            }//end else
		} catch (Exception e) {
			// Any exception from the client, from execute or from the JSON puts is reported with
			// code "-111", and its message is prefixed with the fixed text.
			jResult.put("code","-111");
			jResult.put("error","出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}
	
	/**
	 * 根据上级id获得下一级 城市
	 * @param parent_id  地址id
	 */
	@Override
	public JSONObject getAreaCityList(long parent_id) throws Exception{
		JSONObject jResult = new JSONObject();
		try {
			JdClient client=JdUtils.jdclient();
			AreaCityGetRequest request=new AreaCityGetRequest();
			// parent_id is a primitive long, so it cannot be null; any value, including 0 or a
			// negative number, is sent as is.
			request.setParentId(parent_id);
			AreaCityGetResponse response=client.execute(request);
			
			//获取返回代码
	        String code = response.getCode();
	        //0：调用成功
            if("0".equals(code)){
                // Same mapping as the province list, including no code key on success, but read
                // from getCityAreas and stored under cityList.
                jResult.put("success", response.getSuccess());
                JSONArray jsonArray = new JSONArray();
                AreaListBeanVO[] areaListBeanVO = response.getCityAreas();
                // A null city array omits cityList, which lets a caller tell a missing array apart
                // from an empty one.
                if(areaListBeanVO!=null){
                	for(int i=0;i<areaListBeanVO.length;i++){
                		if(areaListBeanVO[i]==null){
                			continue;
                		}
                		JSONObject json = new JSONObject();
                		json.put("id", areaListBeanVO[i].getId());
                		json.put("cod", areaListBeanVO[i].getCod());
                		json.put("name", areaListBeanVO[i].getName());
                		json.put("is3cod", areaListBeanVO[i].getIs3cod());
                		jsonArray.put(json);
                	}
                	jResult.put("cityList", jsonArray);
                }
            }//end if
            else{
                jResult.put("code",code);
                jResult.put("error",response.getMsg());
            }//end else
		} catch (Exception e) {
			jResult.put("code","-111");
			jResult.put("error","出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}
	
	/**
	 * 根据上级id获得下一级 县/县级市/区
	 * @param parent_id  地址id
	 */
	@Override
	public JSONObject getAreaCountyList(long parent_id) throws Exception{
		JSONObject jResult = new JSONObject();
		try {
			JdClient client=JdUtils.jdclient();
			AreaCountyGetRequest request=new AreaCountyGetRequest();
			// Differs from the city method only in the request type, in getCountyAreas, and in the
			// countyList key.
			request.setParentId(parent_id);
			AreaCountyGetResponse response=client.execute(request);
			
			//获取返回代码
	        String code = response.getCode();
	        //0：调用成功
            if("0".equals(code)){
                jResult.put("success", response.getSuccess());
                JSONArray jsonArray = new JSONArray();
                AreaListBeanVO[] areaListBeanVO = response.getCountyAreas();
                if(areaListBeanVO!=null){
                	for(int i=0;i<areaListBeanVO.length;i++){
                		if(areaListBeanVO[i]==null){
                			continue;
                		}
                		JSONObject json = new JSONObject();
                		json.put("id", areaListBeanVO[i].getId());
                		json.put("cod", areaListBeanVO[i].getCod());
                		json.put("name", areaListBeanVO[i].getName());
                		json.put("is3cod", areaListBeanVO[i].getIs3cod());
                		jsonArray.put(json);
                	}
                	// The county array is stored only when the response carried one; otherwise the
                	// result holds just success.
                	jResult.put("countyList", jsonArray);
                }
            }//end if
            else{
                jResult.put("code",code);
                jResult.put("error",response.getMsg());
            }//end else
		} catch (Exception e) {
			jResult.put("code","-111");
			jResult.put("error","出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}
	
	/**
	 * 根据上级id获得下一级 乡镇/街道
	 * @param parent_id  地址id
	 */
	@Override
	public JSONObject getAreaTownList(long parent_id) throws Exception{
		JSONObject jResult = new JSONObject();
		try {
			JdClient client=JdUtils.jdclient();
			AreaTownGetRequest request=new AreaTownGetRequest();
			// Same pattern again, with the town request, getTownAreas and the townList key.
			request.setParentId(parent_id);
			AreaTownGetResponse response=client.execute(request);
			
			//获取返回代码
	        String code = response.getCode();
	        //0：调用成功
            if("0".equals(code)){
                jResult.put("success", response.getSuccess());
                JSONArray jsonArray = new JSONArray();
                AreaListBeanVO[] areaListBeanVO = response.getTownAreas();
                if(areaListBeanVO!=null){
                	for(int i=0;i<areaListBeanVO.length;i++){
                		if(areaListBeanVO[i]==null){
                			continue;
                		}
                		JSONObject json = new JSONObject();
                		json.put("id", areaListBeanVO[i].getId());
                		json.put("cod", areaListBeanVO[i].getCod());
                		json.put("name", areaListBeanVO[i].getName());
                		json.put("is3cod", areaListBeanVO[i].getIs3cod());
                		jsonArray.put(json);
                	}
                	// As with the other levels, a null town array leaves townList out of the
                	// result.
                	jResult.put("townList", jsonArray);
                }
            }//end if
            else{
                jResult.put("code",code);
                jResult.put("error",response.getMsg());
            }//end else
		} catch (Exception e) {
			jResult.put("code","-111");
			jResult.put("error","出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}
	
	/**
	 * 根据IP地址获取对应的区域信息
	 * @param ip  ip地址
	 */
	@Override
	public JSONObject getAreaIpList(String ip) throws Exception{
		JSONObject jResult = new JSONObject();
		try {
			JdClient client=JdUtils.jdclient();
			AreaIpQueryRequest request=new AreaIpQueryRequest();
			// The ip string is sent as given; no format or null check happens here.
			request.setIp(ip);
			AreaIpQueryResponse response=client.execute(request);
			
			//获取返回代码
	        String code = response.getCode();
	        //0：调用成功
            if("0".equals(code)){
                // Success here writes neither code nor success, only the ip object. If
                // getJipResponse returns null, the success result is an empty JSONObject.
                IpLookupResponse ipLookupResponse = response.getJipResponse();
                if(ipLookupResponse!=null){
                   JSONObject jsonObject = new JSONObject();
                   // The inner lookup's message and status are copied as they come; nothing here
                   // checks them.
                   jsonObject.put("message",ipLookupResponse.getMessage());
                   jsonObject.put("status",ipLookupResponse.getStatus());
                   Location location = ipLookupResponse.getData();
                   // Without location data, the ip object holds only message and status, with no
                   // location key.
                   if(location!=null){
                	   // Eight location parts are copied one to one, and any null part is dropped
                	   // by org.json.
                	   JSONObject json = new JSONObject();
                	   json.put("country",location.getCountry());
                	   json.put("province",location.getProvince());
                	   json.put("city",location.getCity());
                	   json.put("district",location.getDistrict());
                	   json.put("subdistrict",location.getSubdistrict());
                	   json.put("community",location.getCommunity());
                	   json.put("road",location.getRoad());
                	   json.put("desc",location.getDesc());
                	   jsonObject.put("location",json);
                   }
                   jResult.put("ip",jsonObject);
                }
            }//end if
            else{
                jResult.put("code",code);
                jResult.put("error",response.getMsg());
            }//end else
		} catch (Exception e) {
			// As in the list methods, any exception becomes code "-111" with the prefixed message,
			// and the stack trace is printed.
			jResult.put("code","-111");
			jResult.put("error","出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}
}
