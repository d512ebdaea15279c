/*
 * Wraps JD category and brand queries: the category list, the attributes of a category, attribute
 * values, and brands filtered by name. Each method sets the optional request fields only when they
 * hold non-blank text, executes the request through a client from JdUtils.jdclient(), and maps
 * each non-null list entry to a flat JSONObject. Code "0" gives code plus a list under a key
 * specific to each method. Other codes give code and error. An exception inside the try, including
 * a null list reaching a loop, gives code "-111" and its message.
 */
package net.taltevan.thirdinterface.jingdong.impl;

import com.jd.open.api.sdk.JdClient;
import com.jd.open.api.sdk.domain.category.AttValue;
import com.jd.open.api.sdk.domain.category.Category;
import com.jd.open.api.sdk.request.category.CategoryAttributeSearchRequest;
import com.jd.open.api.sdk.request.category.CategoryAttributeValueSearchRequest;
import com.jd.open.api.sdk.request.category.CategorySearchRequest;
import com.jd.open.api.sdk.request.seller.PopVenderCenerVenderBrandQueryRequest;
import com.jd.open.api.sdk.response.category.CategoryAttributeSearchResponse;
import com.jd.open.api.sdk.response.category.CategoryAttributeValueSearchResponse;
import com.jd.open.api.sdk.response.category.CategorySearchResponse;
import com.jd.open.api.sdk.response.seller.PopVenderCenerVenderBrandQueryResponse;
import com.jd.open.api.sdk.response.seller.VenderBrandPubInfo;

import java.util.List;

import net.taltevan.thirdinterface.jingdong.IJdCategoryService;
import net.taltevan.thirdinterface.jingdong.util.JdUtils;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 分类服务
 */
public class JdCategoryService implements IJdCategoryService{
	/**
	 * 分类查询
	 * @param fields  返回字段
	 */
    @Override
    public JSONObject getCategoryList(String fields) throws Exception{
    	// Created before the try so the catch block can record the -111 error in the object that
    	// is returned.
    	JSONObject jResult = new JSONObject();
    	try {
			JdClient client=JdUtils.jdclient();
			CategorySearchRequest request=new CategorySearchRequest();
			// Null or blank fields leave the request's field selection unset.
			if (StringUtils.isNotBlank(fields)) {
				request.setFields(fields);
			}
			CategorySearchResponse response = client.execute(request);
			// 获取返回代码
			String code = response.getCode();
			// 0：调用成功
			if ("0".equals(code)) {
				jResult.put("code", code);
				JSONArray jsonArray = new JSONArray();
				// The list is iterated without a null check. A null list throws inside the try and
				// ends in the -111 result, while null entries inside the list are skipped.
				List<Category> list = response.getCategory();
				for (Category category : list) {
					if (category == null) {
						continue;
					}
					JSONObject json = new JSONObject();
					// Each category keeps name, id, status, lev and fid, and org.json drops any of
					// them that is null.
					json.put("name", category.getName());
					json.put("id", category.getId());
					json.put("status", category.getStatus());
					json.put("lev", category.getLev());
					json.put("fid", category.getFid());
					jsonArray.put(json);
				}
				// An empty category list still yields code "0" with an empty categoryList array.
				jResult.put("categoryList", jsonArray);
			} // end if
			else {
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			} // end else
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
    	return jResult;
    }
	
	/**
	 * 分类属性查询
	 * @param fields 返回字段
	 * @param cid 分类id
	 * @param is_key_prop 关键属性
	 * @param is_sale_prop 销售属性
	 * @param aid 属性id
	 */
    @Override
    public JSONObject getCategorAttributeList(String fields,String cid,String is_key_prop,String is_sale_prop,String aid) throws Exception{
    	JSONObject jResult = new JSONObject();
    	try {
			JdClient client=JdUtils.jdclient();
			CategoryAttributeSearchRequest request=new CategoryAttributeSearchRequest();
			if (StringUtils.isNotBlank(fields)) {
				request.setFields(fields);
			}
			// cid is always set, even when null or blank. fields, is_key_prop, is_sale_prop and
			// aid are set only with non-blank text, so a blank aid sends the request with no aid
			// at all.
			request.setCid(cid);
			if (StringUtils.isNotBlank(is_key_prop)) {
				request.setKeyProp(is_key_prop);
			}
			if (StringUtils.isNotBlank(is_sale_prop)) {
				request.setSaleProp(is_sale_prop);
			}
			if (StringUtils.isNotBlank(aid)) {
				request.setAid(aid);
			}
			CategoryAttributeSearchResponse response = client.execute(request);
			// 获取返回代码
			String code = response.getCode();
			// 0：调用成功
			if ("0".equals(code)) {
				jResult.put("code", code);
				JSONArray jsonArray = new JSONArray();
				// As with categories, a null attribute list ends in the -111 result through the
				// catch.
				List<CategoryAttributeSearchResponse.Attribute> list = response.getAttributes();
				for (CategoryAttributeSearchResponse.Attribute attribute : list) {
					if (attribute == null) {
						continue;
					}
					JSONObject json = new JSONObject();
					json.put("name", attribute.getName());
					json.put("status", attribute.getStatus());
					json.put("input_type", attribute.getInputType());
					json.put("cid", attribute.getCid());
					json.put("index_id", attribute.getIndexId());
					json.put("aid", attribute.getAid());
					json.put("att_type", attribute.getAttType());
					// The output keys add an is_ prefix to the values of getReq, getFet and
					// getNav, so callers must read is_req, is_fet and is_nav.
					json.put("is_req", attribute.getReq());
					json.put("is_fet", attribute.getFet());
					json.put("is_nav", attribute.getNav());
					jsonArray.put(json);
				}
				// The attribute array is stored under categoryAttributeList.
				jResult.put("categoryAttributeList", jsonArray);
			} // end if
			else {
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			} // end else
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
    	return jResult;
    }
    
    
    /**
     * 分类属性值查询
     * @param fields  返回字段
     * @param avs 属性及属性值
     */
	@Override
	public JSONObject getCategoryAttvalueList(String fields,String avs) throws Exception{
		 JSONObject jResult = new JSONObject();
		 try {
			    JdClient client=JdUtils.jdclient();
			    CategoryAttributeValueSearchRequest request=new CategoryAttributeValueSearchRequest();
			    if (StringUtils.isNotBlank(fields)) {
					request.setFields(fields);
				}
			    // avs is sent unchecked, even when null or blank; only fields is guarded by the
			    // blank test.
			    request.setAvs(avs);
			    CategoryAttributeValueSearchResponse response = client.execute(request);
			    // 获取返回代码
			    String code = response.getCode();
			    // 0：调用成功
			    if ("0".equals(code)) {
				    jResult.put("code", code);
				    JSONArray jsonArray = new JSONArray();
				    // A null value list throws in the loop and is reported as code -111.
				    List<AttValue> list = response.getAttValues();
				    for (AttValue attvalue : list) {
							if (attvalue == null) {
								continue;
							}
							JSONObject json = new JSONObject();
							// Each value keeps name, status, index_id, aid and vid.
							json.put("name", attvalue.getName());
							json.put("status", attvalue.getStatus());
							json.put("index_id", attvalue.getIndexId());
							json.put("aid", attvalue.getAid());
							json.put("vid", attvalue.getVid());
							jsonArray.put(json);
						}
				// Written only on the success path, so an error result never carries
				// categoryAttValueList.
				jResult.put("categoryAttValueList", jsonArray);
			    } // end if
			    else {
				    jResult.put("code", code);
				    jResult.put("error", response.getMsg());
			    } // end else
			} catch (Exception e) {
				jResult.put("code", "-111");
				jResult.put("error", "出现异常信息:" + e.getMessage());
				e.printStackTrace();
			}
		 	return jResult;
	 }
	
	/**
	 * 品牌基础信息查询
	 */
	@Override
	public JSONObject getVenderBrandList(String name) throws Exception{
		JSONObject jResult = new JSONObject();
		try {
			JdClient client = JdUtils.jdclient();
			PopVenderCenerVenderBrandQueryRequest request = new PopVenderCenerVenderBrandQueryRequest();
			// A blank or null name leaves the name filter unset, so the query goes out with no
			// name.
			if (StringUtils.isNotBlank(name)) {
				request.setName(name);
			}
			PopVenderCenerVenderBrandQueryResponse response = client
					.execute(request);
			// 获取返回代码
			String code = response.getCode();
			// 0：调用成功
			if ("0".equals(code)) {
				jResult.put("code", code);
				JSONArray jsonArray = new JSONArray();
				// A null brand list throws in the loop, and the catch turns it into the -111
				// result.
				List<VenderBrandPubInfo> list = response.getBrandList();
				for (VenderBrandPubInfo venderBrandPubInfo : list) {
					if (venderBrandPubInfo == null) {
						continue;
					}
					JSONObject json = new JSONObject();
					// Only erpBrandId and brandName are kept for each brand.
					json.put("erpBrandId", venderBrandPubInfo.getErpBrandId());
					json.put("brandName", venderBrandPubInfo.getBrandName());
					jsonArray.put(json);
				}
				jResult.put("brandList", jsonArray);
			} // end if
			else {
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			} // end else
		} catch (Exception e) {
			// Any exception, from execute or from the loop, becomes code "-111" with the prefixed
			// message, and the stack trace is printed.
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}
}
