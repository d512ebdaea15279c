/*
 * Wraps two JD open-platform after-sales calls, one that pages through return service orders and
 * one that updates a service order's state, and turns each SDK response into an org.json
 * JSONObject. Both methods follow the same path: get a client from JdUtils.jdclient(), fill a
 * request, execute it, then copy fields out of the response. A response code of "0" is success.
 * Any other code yields code plus the response message under error. An exception inside the try
 * yields code "-111" with its message. No state is kept between calls.
 */
package net.taltevan.thirdinterface.jingdong.impl;

import com.jd.open.api.sdk.JdClient;
import com.jd.open.api.sdk.domain.after.ReturnGoods;
import com.jd.open.api.sdk.domain.after.ReturnInfo;
import com.jd.open.api.sdk.domain.after.ReturnItem;
import com.jd.open.api.sdk.request.after.AfterSearchRequest;
import com.jd.open.api.sdk.request.after.AfterStateUpdateRequest;
import com.jd.open.api.sdk.response.after.AfterSearchResponse;
import com.jd.open.api.sdk.response.after.AfterStateUpdateResponse;

import java.util.Collections;
import java.util.List;

import net.taltevan.thirdinterface.jingdong.IJdAfterService;
import net.taltevan.thirdinterface.jingdong.util.JdUtils;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 售后服务
 */
public class JdAfterService implements IJdAfterService{

   /**
    * 查询服务单
    * @param query_fields 查询字段
    * @param select_fields  选择的字段
    * @param page  页码
    * @param page_size  每页大小
    */
	@Override
	public JSONObject afterSearch(List query_fields,
			String select_fields, String page, String page_size)
			throws Exception {
		// Created before the try so that the catch block can write the -111 error into the same
		// object that is returned.
		JSONObject jResult = new JSONObject();
		try {
			JdClient client = JdUtils.jdclient();
			AfterSearchRequest request = new AfterSearchRequest();
			// A null filter list leaves the request's query fields unset instead of passing null
			// on.
			if(query_fields!=null){
				request.setQueryFields(query_fields);
			}
			// Blank or null select_fields is likewise left unset, so the request goes out without
			// a field selection.
			if (StringUtils.isNotBlank(select_fields)) {
				request.setSelectFields(select_fields);
			}
			// Page and page size are passed through as given, even when null or blank; this method
			// checks neither.
			request.setPage(page);
			request.setPageSize(page_size);
			AfterSearchResponse response = client.execute(request);
			// 获取返回代码
			String code = response.getCode();
			// 0：调用成功
			if ("0".equals(code)) {
				// Comparing against the literal keeps a null code out of this branch. It falls to
				// the else branch, where org.json drops a null value, so the result then holds at
				// most the error entry.
				jResult.put("code", code);
				JSONArray jsonArray = new JSONArray();
				ReturnGoods returnGoods = response.getReturnGoods();
				// When returnGoods is absent, the success result carries only code, with neither
				// total_num nor the returns list.
				if(returnGoods!=null){
					jResult.put("total_num", returnGoods.getTotalNum());
					List<ReturnInfo> list = returnGoods.getReturnInfos();
					// Null lists become empty and null entries are skipped, so a partial response
					// still yields a well-formed, possibly empty, array.
					if (list == null) { list = Collections.emptyList(); }
					for (ReturnInfo returnInfo : list) {
						if (returnInfo == null) {
							continue;
						}
						JSONObject json = new JSONObject();
						// org.json removes a key whose value is null, so a field missing from the
						// SDK object is absent from the JSON rather than present as null.
						json.put("return_id", returnInfo.getReturnId());
						json.put("vender_id", returnInfo.getVenderId());
						json.put("send_type", returnInfo.getSendType());
						json.put("receive_state", returnInfo.getReceiveState());
						json.put("linkman", returnInfo.getLinkman());
						json.put("phone", returnInfo.getPhone());
						json.put("return_address", returnInfo.getReturnAddress());
						json.put("consignee", returnInfo.getConsignee());
						json.put("consignor", returnInfo.getConsignor());
						json.put("send_time", returnInfo.getSendTime());
						json.put("receive_time", returnInfo.getReceiveTime());
						json.put("modifid_time", returnInfo.getModifidTime());
						// Items nest under each return as return_item_list, guarded against null
						// in the same way as the outer list.
						JSONArray jsonArrayItem = new JSONArray();
						List<ReturnItem> itemlist =  returnInfo.getReturnItemList();
						if (itemlist == null) { itemlist = Collections.emptyList(); }
						for (ReturnItem returnItem : itemlist) {
							if (returnItem == null) {
								continue;
							}
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("return_item_id", returnItem.getReturnItemId());
							jsonObject.put("attachment_code", returnItem.getAttachmentCode());
							jsonObject.put("sku_id", returnItem.getSkuId());
							jsonObject.put("sku_name", returnItem.getSkuName());
							jsonObject.put("order_id", returnItem.getOrderId());
							jsonObject.put("price", returnItem.getPrice());
							jsonObject.put("return_type", returnItem.getReturnType());
							jsonObject.put("return_reason", returnItem.getReturnReason());
							jsonObject.put("modifid_time", returnItem.getModifidTime());
							jsonArrayItem.put(jsonObject);
						}
						json.put("return_item_list",jsonArrayItem);
						jsonArray.put(json);
					}
					// The returns array is stored under the key categoryList, and callers read it
					// by that key.
					jResult.put("categoryList", jsonArray);
				}
			} // end if
			else {
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			} // end else
		} catch (Exception e) {
			// Reached for any exception thrown by the client, by execute or by the mapping. If the
			// exception has a null message, the error text ends in "null".
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * @param return_id
	 *            服务单id
	 * @param trade_no
	 *            外部订单号
	 */
	@Override
	public JSONObject afterStateUpdate(String return_id, String trade_no)
			throws Exception {
		JSONObject jResult = new JSONObject();
		try {
			JdClient client = JdUtils.jdclient();
			AfterStateUpdateRequest request = new AfterStateUpdateRequest();
			// Both ids are sent unchecked, even when null or blank.
			request.setReturnId(return_id);
			request.setTradeNo(trade_no);
			AfterStateUpdateResponse response = client.execute(request);
			String code = response.getCode();
			if ("0".equals(code)) {
				jResult.put("code", code);
				// On success the result echoes return_id, vender_id and modified from the
				// response, each dropped if null.
				jResult.put("return_id", response.getReturnId());
				jResult.put("vender_id", response.getVenderId());
				jResult.put("modified", response.getModified());
			} else {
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
