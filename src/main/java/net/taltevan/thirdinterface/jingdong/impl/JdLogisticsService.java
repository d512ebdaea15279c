/*
 * Builds requests for the JdClient of the JD open-platform SDK and turns each response into an
 * org.json JSONObject for the rest of the program. Every method takes the same path: it gets a
 * client from JdUtils.jdclient(), fills one SDK request from plain arguments or from keys of an
 * incoming JSONObject, executes it, and copies selected response fields into a fresh result
 * object. A response code of "0" means success, and the copied data keys are then present; any
 * other code is returned with the platform message under error. Exceptions raised inside a method,
 * such as number or date parse errors on input or a null list in a response, are caught and
 * reported as code "-111" instead of being thrown. The class holds no fields, so its methods need
 * no particular call order.
 */
package net.taltevan.thirdinterface.jingdong.impl;

import com.jd.open.api.sdk.JdClient;
import com.jd.open.api.sdk.domain.delivery.OrderInfoJosService.GetResultInfoDTO;
import com.jd.open.api.sdk.domain.delivery.OrderInfoJosService.SendResultInfoDTO;
import com.jd.open.api.sdk.request.delivery.EtmsTraceGetRequest;
import com.jd.open.api.sdk.request.delivery.EtmsWaybillSendRequest;
import com.jd.open.api.sdk.request.delivery.EtmsWaybillcodeGetRequest;
import com.jd.open.api.sdk.request.wms.LogisticsCarriersListRequest;
import com.jd.open.api.sdk.request.wms.LogisticsOrderAddRequest;
import com.jd.open.api.sdk.request.wms.LogisticsOrderDeleteRequest;
import com.jd.open.api.sdk.request.wms.LogisticsOrderGetRequest;
import com.jd.open.api.sdk.request.wms.LogisticsOrderSearchRequest;
import com.jd.open.api.sdk.request.wms.LogisticsOtherInstoreAddRequest;
import com.jd.open.api.sdk.request.wms.LogisticsOtherInstoreQueryRequest;
import com.jd.open.api.sdk.request.wms.LogisticsOtherOutstoreAddRequest;
import com.jd.open.api.sdk.request.wms.LogisticsOtherOutstoreQueryRequest;
import com.jd.open.api.sdk.request.wms.LogisticsPoAddRequest;
import com.jd.open.api.sdk.request.wms.LogisticsPoGetRequest;
import com.jd.open.api.sdk.request.wms.LogisticsReturnorderAddRequest;
import com.jd.open.api.sdk.request.wms.LogisticsReturnorderCancelRequest;
import com.jd.open.api.sdk.request.wms.LogisticsReturnorderQueryRequest;
import com.jd.open.api.sdk.request.wms.LogisticsSkuAddRequest;
import com.jd.open.api.sdk.request.wms.LogisticsSkuQueryRequest;
import com.jd.open.api.sdk.request.wms.LogisticsSkuUpdateRequest;
import com.jd.open.api.sdk.request.wms.LogisticsStockSearchRequest;
import com.jd.open.api.sdk.request.wms.LogisticsWarehouseListRequest;
import com.jd.open.api.sdk.response.delivery.EtmsTraceGetResponse;
import com.jd.open.api.sdk.response.delivery.EtmsWaybillSendResponse;
import com.jd.open.api.sdk.response.delivery.EtmsWaybillcodeGetResponse;
import com.jd.open.api.sdk.response.delivery.TraceApiDto;
import com.jd.open.api.sdk.response.wms.CarriersDetail;
import com.jd.open.api.sdk.response.wms.HashMap;
import com.jd.open.api.sdk.response.wms.LogisticsCarriersListResponse;
import com.jd.open.api.sdk.response.wms.LogisticsOrderAddResponse;
import com.jd.open.api.sdk.response.wms.LogisticsOrderDeleteResponse;
import com.jd.open.api.sdk.response.wms.LogisticsOrderGetResponse;
import com.jd.open.api.sdk.response.wms.LogisticsOrderSearchResponse;
import com.jd.open.api.sdk.response.wms.LogisticsOtherInstoreAddResponse;
import com.jd.open.api.sdk.response.wms.LogisticsOtherInstoreQueryResponse;
import com.jd.open.api.sdk.response.wms.LogisticsOtherOutstoreAddResponse;
import com.jd.open.api.sdk.response.wms.LogisticsOtherOutstoreQueryResponse;
import com.jd.open.api.sdk.response.wms.LogisticsPoAddResponse;
import com.jd.open.api.sdk.response.wms.LogisticsPoGetResponse;
import com.jd.open.api.sdk.response.wms.LogisticsReturnorderAddResponse;
import com.jd.open.api.sdk.response.wms.LogisticsReturnorderCancelResponse;
import com.jd.open.api.sdk.response.wms.LogisticsReturnorderQueryResponse;
import com.jd.open.api.sdk.response.wms.LogisticsSkuAddResponse;
import com.jd.open.api.sdk.response.wms.LogisticsSkuQueryResponse;
import com.jd.open.api.sdk.response.wms.LogisticsSkuUpdateResponse;
import com.jd.open.api.sdk.response.wms.LogisticsStockSearchResponse;
import com.jd.open.api.sdk.response.wms.LogisticsWarehouseListResponse;
import com.jd.open.api.sdk.response.wms.OrderPackageDetail;
import com.jd.open.api.sdk.response.wms.OrderStatusDetail;
import com.jd.open.api.sdk.response.wms.OtherInstoreOrderDetail;
import com.jd.open.api.sdk.response.wms.ProcessResult;
import com.jd.open.api.sdk.response.wms.ReceivingTask;
import com.jd.open.api.sdk.response.wms.ResponseOrderOtherDetail;
import com.jd.open.api.sdk.response.wms.ResponseOrderStatus;
import com.jd.open.api.sdk.response.wms.ResponseReturnOrder;
import com.jd.open.api.sdk.response.wms.ResponseStock;
import com.jd.open.api.sdk.response.wms.StockDetail;
import com.jd.open.api.sdk.response.wms.WarehouseDetail;

import java.util.Date;
import java.util.List;

import net.taltevan.thirdinterface.jingdong.IJdLogisticsService;
import net.taltevan.thirdinterface.jingdong.util.JdUtils;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless implementation of IJdLogisticsService. Each method builds its own client, request and
 * result, so one instance can serve any number of callers. Failures come back inside the returned
 * JSONObject rather than as exceptions, even though every method declares throws Exception.
 */
public class JdLogisticsService implements IJdLogisticsService{
	

	/**
	 * Fetches the carriers the platform offers. On success the result holds carriersList, an array
	 * of {carriers_id, carriers_name, carriers_phone}, plus code "0". These carrier ids are the
	 * values other methods here accept as carriers_id or josl_carriers_no.
	 */
	@Override
	public JSONObject getLogisticsCarriersList() throws Exception {
		JSONObject jResult = new JSONObject();
		try {			
			// A client is obtained on every call. Nothing is cached in this class, so any reuse of
			// the client happens inside JdUtils.
			JdClient client=	JdUtils.jdclient();
			LogisticsCarriersListRequest request=new LogisticsCarriersListRequest();
			LogisticsCarriersListResponse response=client.execute(request);
			String code= response.getCode();
			// Only the literal string "0" counts as success. If getCode() returns null, the
			// comparison is false and the else branch runs. Putting a null value into an org.json
			// JSONObject removes the key, so that result has no code key at all.
			if("0".equals(code)){
				JSONArray jsonArray = new JSONArray();
				List<CarriersDetail> list= response.getCarriersDetails();	
				// If the SDK returns a null list, this for-each throws a NullPointerException. The
				// catch below turns it into code "-111" rather than an empty carriersList.
				for(CarriersDetail item:list) {
					// Null entries are skipped, so the output array can be shorter than the SDK
					// list. Two real carriers and one null entry give an array of two.
					if (item==null){
						continue;
					}
					JSONObject json = new JSONObject();
					json.put("carriers_id",item.getCarriersId());
					json.put("carriers_name",item.getCarriersName());
					json.put("carriers_phone",item.getCarriersPhone());	
					jsonArray.put(json);
				}
				jResult.put("carriersList", jsonArray);
				jResult.put("code", code);
			}else{
				// Platform-side rejections keep the platform's own code and message. Callers can
				// tell them apart from local failures, which always use "-111".
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}
		} catch (Exception e) {
			// "-111" is the local sentinel for any exception thrown in the try block. The error
			// text is a fixed Chinese prefix followed by the exception message, and the stack
			// trace goes to standard error.
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:"+e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Lists the warehouses the platform offers. On success it returns warehouseList with
	 * warehouse_no, warehouse_name, warehouse_address and warehouse_phone for each entry. The
	 * warehouse_no values are what the order, purchase-order, return and stock methods here take
	 * as warehouse_no. Null and error handling match getLogisticsCarriersList.
	 */
	@Override
	public JSONObject getLogisticsWarehouseList() throws Exception {
		JSONObject jResult = new JSONObject();
		try {			
			JdClient client=	JdUtils.jdclient();
			LogisticsWarehouseListRequest request=new LogisticsWarehouseListRequest();
			LogisticsWarehouseListResponse  response=client.execute(request);
			String code = response.getCode();
			if("0".equals(code)){				
				JSONArray jsonArray = new JSONArray();
				// A null warehouse list ends in the catch with code "-111", the same as for
				// carriers.
				List<WarehouseDetail>list = response.getWarehouseDetails();
				for(WarehouseDetail item:list) {
					if (item==null){
						continue;
					}
					JSONObject json = new JSONObject();
					json.put("warehouse_no",item.getWarehouseNo());
					json.put("warehouse_name",item.getWarehouseName());
					json.put("warehouse_address",item.getWarehouseAddress());
					json.put("warehouse_phone",item.getWarehousePhone());	
					jsonArray.put(json);
				}
				jResult.put("warehouseList", jsonArray);
				jResult.put("code", code);				
			}else{
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:"+e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}
	/**
	 * Registers a new goods item from the snake_case keys of jSku. bar_code, sku_id, name,
	 * category_id, category_name and size_definition are always sent. The other keys are sent only
	 * when they are not blank. On success the platform's process_code, process_status,
	 * error_message and result_no are returned with code "0".
	 */
	@Override
	public JSONObject logisticsSkuAdd(JSONObject jSku) throws Exception {
		JSONObject jResult = new JSONObject();
		try {
			JdClient client=	JdUtils.jdclient();
			LogisticsSkuAddRequest request=new LogisticsSkuAddRequest();		
			// optString returns "" for a missing key. The always-sent fields therefore reach the
			// request as empty strings rather than null when the caller leaves them out.
			request.setBarCode(jSku.optString("bar_code"));
			request.setSkuId(jSku.optString("sku_id"));
			request.setName(jSku.optString("name"));	
			// StringUtils.isNotBlank rejects null, "" and whitespace-only strings. For a value
			// such as "  ", the setter is never called and the request field keeps its default.
			if (StringUtils.isNotBlank(jSku.optString("goods_abbreviation"))) {
				request.setGoodsAbbreviation (jSku.optString("goods_abbreviation"));
			}
			request.setCategoryId(jSku.optString("category_id"));
			request.setCategoryName(jSku.optString("category_name"));
			if (StringUtils.isNotBlank(jSku.optString("brand_no"))) {
				request.setBrandNo(jSku.optString("brand_no"));
			}
			if (StringUtils.isNotBlank(jSku.optString("brand_name"))) {
				request.setBrandName(jSku.optString("brand_name"));
			}
			if (StringUtils.isNotBlank(jSku.optString("format"))) {
				request.setFormat(jSku.optString("format"));
			}
			if (StringUtils.isNotBlank(jSku.optString("color"))) {
				request.setColor(jSku.optString("color"));
			}
			if (StringUtils.isNotBlank(jSku.optString("size"))) {
				request.setSize(jSku.optString("size"));
			}
			// Weights and dimensions are parsed here into float. "1.25" becomes 1.25f, while
			// "1,25" or "kg" throws NumberFormatException, which ends the call with code "-111"
			// before anything is sent.
			if (StringUtils.isNotBlank(jSku.optString("gross_weight"))) {
				request.setGrossWeight(Float.parseFloat(jSku.optString("gross_weight")));
			}
			if (StringUtils.isNotBlank(jSku.optString("net_weight"))) {
				request.setNetWeight(Float.parseFloat(jSku.optString("net_weight")));
			}
			// Always sent, unlike the other descriptive fields. A missing key becomes "".
			request.setSizeDefinition(jSku.optString("size_definition"));
			if (StringUtils.isNotBlank(jSku.optString("suppliers_name"))) {
				request.setSuppliersName(jSku.optString("suppliers_name"));
			}
			if (StringUtils.isNotBlank(jSku.optString("manufacturer"))) {
				request.setManufacturer(jSku.optString("manufacturer"));;	
			}
			// The non-blank check reads suppliers_no, but the value is passed to setSuppliersName.
			// When both keys are present, this value replaces the one set from suppliers_name
			// above.
			if (StringUtils.isNotBlank(jSku.optString("suppliers_no"))) {
				request.setSuppliersName(jSku.optString("suppliers_no"));
			}
			if (StringUtils.isNotBlank(jSku.optString("product_area"))) {
				request.setProductArea(jSku.optString("product_area"));
			}
			if (StringUtils.isNotBlank(jSku.optString("length"))) {
				request.setLength(Float.parseFloat(jSku.optString("length")));
			}
			if (StringUtils.isNotBlank(jSku.optString("width"))) {
				request.setWidth(Float.parseFloat(jSku.optString("width")));
			}
			if (StringUtils.isNotBlank(jSku.optString("height"))) {
				request.setHeight(Float.parseFloat(jSku.optString("height")));
			}
			if (StringUtils.isNotBlank(jSku.optString("volume"))) {
				request.setVolume(Float.parseFloat(jSku.optString("volume")));
			}
			// The blank test looks at the string form, but the value is read with optInt. A
			// non-blank, non-numeric value such as "yes" is therefore sent as 0, and "1" is sent
			// as 1.
			if (StringUtils.isNotBlank(jSku.optString("is_safe"))) {
				request.setIsSafe(jSku.optInt("is_safe"));
			}
			if (StringUtils.isNotBlank(jSku.optString("safe_date"))) {
				request.setSafeDate(jSku.optString("safe_date"));
			}
			// The request is built in full before execute. A parse failure above prevents any
			// remote call.
			LogisticsSkuAddResponse response = client.execute(request);
			String	code = response.getCode();
			if("0".equals(code)){
				jResult.put("code", code);
				// Success fields are copied from the top level of the response. The platform may
				// still report a per-item problem through process_status and error_message while
				// code is "0".
				jResult.put("process_code", response.getProcessCode());
				jResult.put("process_status", response.getProcessStatus());
				jResult.put("error_message", response.getErrorMessage());
				jResult.put("result_no", response.getResultNo());
			}else{
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:"+e.getMessage());
			e.printStackTrace();
		}

		return jResult;
	}

	/**
	 * Updates an existing goods item identified by goods_no, which is always sent. Every other key
	 * is sent only when it is not blank, so the caller supplies just the fields to change, and
	 * blank values never overwrite stored data. The result mirrors logisticsSkuAdd except that no
	 * result_no is returned.
	 */
	@Override
	public JSONObject logisticsSkuUpdate(JSONObject jSku) throws Exception {
		JSONObject jResult = new JSONObject();
		try {			
			JdClient client=	JdUtils.jdclient();
			LogisticsSkuUpdateRequest request=new LogisticsSkuUpdateRequest();
			request.setGoodsNo(jSku.optString("goods_no"));
			if (StringUtils.isNotBlank(jSku.optString("bar_code"))) {
				request.setBarCode(jSku.optString("bar_code"));
			}
			if (StringUtils.isNotBlank(jSku.optString("sku_id"))) {
				request.setSkuId(jSku.optString("sku_id"));
			}
			if (StringUtils.isNotBlank(jSku.optString("name"))) {
				request.setName(jSku.optString("name"));
			}
			if (StringUtils.isNotBlank(jSku.optString("goods_abbreviation"))) {
				request.setGoodsAbbreviation (jSku.optString("goods_abbreviation"));
			}
			if (StringUtils.isNotBlank(jSku.optString("category_id"))) {
				request.setCategoryId(jSku.optString("category_id"));
			}
			if (StringUtils.isNotBlank(jSku.optString("category_name"))) {
				request.setCategoryName(jSku.optString("category_name"));
			}
			if (StringUtils.isNotBlank(jSku.optString("brand_no"))) {
				request.setBrandNo(jSku.optString("brand_no"));
			}
			if (StringUtils.isNotBlank(jSku.optString("brand_name"))) {
				request.setBrandName(jSku.optString("brand_name"));
			}
			if (StringUtils.isNotBlank(jSku.optString("format"))) {
				request.setFormat(jSku.optString("format"));
			}
			if (StringUtils.isNotBlank(jSku.optString("color"))) {
				request.setColor(jSku.optString("color"));
			}
			if (StringUtils.isNotBlank(jSku.optString("size"))) {
				request.setSize(jSku.optString("size"));
			}
			// Unlike logisticsSkuAdd, the weights are passed through as strings without parsing,
			// so a non-numeric value here does not fail locally.
			if (StringUtils.isNotBlank(jSku.optString("gross_weight"))) {
				request.setGrossWeight (jSku.optString("gross_weight"));
			}
			if (StringUtils.isNotBlank(jSku.optString("net_weight"))) {	
				request.setNetWeight(jSku.optString("net_weight"));
			}
			if (StringUtils.isNotBlank(jSku.optString("size_definition"))) {
				request.setSizeDefinition(jSku.optString("size_definition"));
			}
			if (StringUtils.isNotBlank(jSku.optString("suppliers_name"))) {
				request.setSuppliersName(jSku.optString("suppliers_name"));
			}
			if (StringUtils.isNotBlank(jSku.optString("manufacturer"))) {
				request.setManufacturer(jSku.optString("manufacturer"));;	
			}
			// As in logisticsSkuAdd, suppliers_no is written through setSuppliersName, and it is
			// applied after suppliers_name.
			if (StringUtils.isNotBlank(jSku.optString("suppliers_no"))) {
				request.setSuppliersName(jSku.optString("suppliers_no"));
			}
			if (StringUtils.isNotBlank(jSku.optString("product_area"))) {
				request.setProductArea(jSku.optString("product_area"));	
			}
			// Dimensions and volume are still parsed as float here. An unparsable value ends the
			// call with "-111" before the update is sent.
			if (StringUtils.isNotBlank(jSku.optString("length"))) {
				request.setLength(Float.parseFloat(jSku.optString("length")));
			}
			if (StringUtils.isNotBlank(jSku.optString("width"))) {
				request.setWidth(Float.parseFloat(jSku.optString("width")));
			}
			if (StringUtils.isNotBlank(jSku.optString("height"))) {
				request.setHeight(Float.parseFloat(jSku.optString("height")));
			}
			if (StringUtils.isNotBlank(jSku.optString("volume"))) {
				request.setVolume(Float.parseFloat(jSku.optString("volume")));
			}
			// optInt turns a non-numeric is_safe into 0, as in logisticsSkuAdd.
			if (StringUtils.isNotBlank(jSku.optString("is_safe"))) {
				request.setIsSafe(jSku.optInt("is_safe"));
			}
			if (StringUtils.isNotBlank(jSku.optString("safe_date"))) {
				request.setSafeDate(jSku.optString("safe_date"));
			}
			LogisticsSkuUpdateResponse response=client.execute(request);	
			String code = response.getCode();		
			if("0".equals(code)){
				jResult.put("code", code);
				jResult.put("process_code", response.getProcessCode());
				jResult.put("process_status", response.getProcessStatus());
				jResult.put("error_message", response.getErrorMessage());
			}else{
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:"+e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Queries stock, optionally narrowed by warehouse and goods number. A blank filter is left
	 * unset rather than sent as an empty value. Results are paged: current_page picks the page,
	 * and the returned total_page tells the caller how many pages there are.
	 */
	@Override
	public JSONObject logisticsStockSearch(String warehouse_no,String goods_no,int current_page ) throws Exception {
		JSONObject jResult = new JSONObject();
		try {
			JdClient client=	JdUtils.jdclient();
			LogisticsStockSearchRequest request=new LogisticsStockSearchRequest();
			if (StringUtils.isNotBlank(warehouse_no)) {
				request.setWarehouseNo(warehouse_no);
			}
			if (StringUtils.isNotBlank(goods_no)) {
				request.setGoodsNo(goods_no);
			}	
			// The page number is sent as given, with no range check. Any lower bound is left to
			// the platform.
			request.setCurrentPage(current_page);
			LogisticsStockSearchResponse	response = client.execute(request);
			String code= response.getCode();
			if("0".equals(code)){
				// Stock data sits in a nested object. When it is null, the result holds only code
				// "0", with no stockList and no total_page.
				ResponseStock responseStock = response.getStock();
				if(responseStock!=null) {
					JSONArray jsonArray = new JSONArray();						
					List<StockDetail> list= responseStock.getStockDetails();		
					// A null detail list inside a non-null stock object throws
					// NullPointerException and is reported as "-111".
					for(StockDetail item:list) {
						if (item==null){
							continue;
						}
						JSONObject json = new JSONObject();
						json.put("goods_status",item.getGoodsStatus());
						json.put("warehouse_no",item.getWarehouseNo());						
						json.put("goods_no",item.getGoodsNo());
						// Three quantities are copied for each line: available, preempted and
						// total stock, exactly as the platform returns them, without any
						// arithmetic here.
						json.put("available_qty",item.getAvailableQty());
						json.put("preemption_qty",item.getPreemptionQty());	
						json.put("stock_qty",item.getStockQty());	
						jsonArray.put(json);
					}
					jResult.put("stockList", jsonArray);
					jResult.put("process_code", responseStock.getProcessCode());
					jResult.put("process_status", responseStock.getProcessStatus());
					jResult.put("error_message ", responseStock.getErrorMessage());
					// total_page lets a caller loop. For example, if total_page is 3, calls with
					// current_page 1, 2 and 3 cover the full result.
					jResult.put("total_page", responseStock.getTotalPage());				
				}
				jResult.put("code", code);
			}else{
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:"+e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Looks up a goods item by the platform goods number, the seller-side goods number, or both.
	 * Blank arguments are not sent. Only the processing fields and result_no are returned, not the
	 * item's attributes.
	 */
	@Override
	public JSONObject getLogisticsSku(String josl_good_no, String isv_good_no) throws Exception {
		JSONObject jResult = new JSONObject();
		try {			
			JdClient client=	JdUtils.jdclient();	
			LogisticsSkuQueryRequest request=new LogisticsSkuQueryRequest();
			if (StringUtils.isNotBlank(josl_good_no)) {
				request.setJoslGoodNo(josl_good_no);
			}
			if (StringUtils.isNotBlank(isv_good_no)) {
				request.setIsvGoodNo(isv_good_no);
			}	
			LogisticsSkuQueryResponse   response = client.execute(request);
			String code= response.getCode();			
			if("0".equals(code)){
				jResult.put("process_code", response.getProcessCode());
				jResult.put("process_status", response.getProcessStatus());
				jResult.put("error_message ", response.getErrorMessage());
				jResult.put("result_no", response.getResultNo());
				jResult.put("code", code);
			}else{
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}			
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:"+e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Reads one purchase order by inbound_no. On success the result nests everything under task:
	 * the inbound and purchase-order numbers, the receiving status and taskList. Each taskList
	 * entry compares received qty with expected_qty and carries any difference_remark.
	 */
	@Override
	public JSONObject getLogisticsPo(String inbound_no) throws Exception {
		JSONObject jResult = new JSONObject();
		try {
			JdClient client=	JdUtils.jdclient();
			LogisticsPoGetRequest request=new LogisticsPoGetRequest();
			// inbound_no is sent even when null or blank. There is no local check before the call.
			request.setInboundNo(inbound_no);
			LogisticsPoGetResponse response=client.execute(request);
			String code = response.getCode();
			if("0".equals(code)){
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("inboundNo", response.getInboundNo());
				jsonObject.put("poNo", response.getPoNo());
				jsonObject.put("receivingStatus", response.getReceivingStatus());
				JSONArray jsonArray = new JSONArray();
				List<ReceivingTask> list= response.getTaskDetails();
				// A null task list throws and yields "-111", even though the header fields were
				// already read.
				for(ReceivingTask item:list) {
					if (item==null){
						continue;
					}
					JSONObject json = new JSONObject();
					json.put("goods_no",item.getGoodsNo());
					json.put("goods_status",item.getGoodsStatus());
					json.put("qty",item.getQty());
					json.put("expected_qty",item.getExpectedQty());
					json.put("difference_remark",item.getDifferenceRemark());
					jsonArray.put(json);
				} 
				jsonObject.put("taskList", jsonArray);
				jResult.put("task", jsonObject);
				jResult.put("code", code);
			}else{
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:"+e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Creates a purchase order for inbound stock. It uses a single goods_no, expected_qty and
	 * goods_status, all passed as strings exactly as received. Only supplier_name, supplier_no and
	 * approver are optional. On success it returns process_code, process_status, error_message and
	 * result_no.
	 */
	@Override
	public JSONObject logisticsPoAdd(String channels_seller_no, String po_no, String warehouse_no,String expect_date,
			String supplier_name, String supplier_no, String approver, String goods_no, String expected_qty,
			String goods_status) throws Exception {
		JSONObject jResult = new JSONObject();
		try {			
			JdClient client=	JdUtils.jdclient();
			LogisticsPoAddRequest request=new LogisticsPoAddRequest();
			request.setChannelsSellerNo(channels_seller_no);
			request.setPoNo(po_no);
			request.setWarehouseNo(warehouse_no);
			// expect_date is passed as a string with no local format check.
			request.setExpectDate(expect_date);
			if (StringUtils.isNotBlank(supplier_name)) {
				request.setSupplierName(supplier_name);
			}
			if (StringUtils.isNotBlank(supplier_no)) {
				request.setSupplierNo(supplier_no);
			}
			if (StringUtils.isNotBlank(approver)) {
				request.setApprover(approver);
			}			
			request.setGoodsNo(goods_no);
			request.setExpectedQty(expected_qty);
			request.setGoodsStatus(goods_status);
			LogisticsPoAddResponse  response = client.execute(request);
			String code= response.getCode();			
			if("0".equals(code)){
				jResult.put("process_code", response.getProcessCode());
				jResult.put("process_status", response.getProcessStatus());
				jResult.put("error_message ", response.getErrorMessage());
				jResult.put("result_no", response.getResultNo());	
				jResult.put("code", code);
			}else{
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:"+e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Deletes an outbound order by receipt_no. It returns only the processing fields, so a caller
	 * checks process_status to learn whether the deletion was applied.
	 */
	@Override
	public JSONObject logisticsOrderDelete(String receipt_no) throws Exception {
		JSONObject jResult = new JSONObject();
		try {			
			JdClient client=	JdUtils.jdclient();
			LogisticsOrderDeleteRequest request=new LogisticsOrderDeleteRequest();
			request.setReceiptNo(receipt_no);
			LogisticsOrderDeleteResponse response = client.execute(request);
			String code = response.getCode();
			if("0".equals(code)){
				jResult.put("process_code", response.getProcessCode());
				jResult.put("process_status", response.getProcessStatus());
				jResult.put("error_message ", response.getErrorMessage());
				jResult.put("code", code);
			}else{
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:"+e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Reads one outbound order by receipt_no. On success it returns orderPackage, which holds the
	 * receipt number and two arrays: orderPackageList, with weight, delivery number and carrier
	 * for each package, and orderStatusList, with status, status name and completion time for each
	 * step.
	 */
	@Override
	public JSONObject getLogisticsOrder(String receipt_no) throws Exception {
		JSONObject jResult = new JSONObject();
		try {			
			JdClient client=	JdUtils.jdclient();
			LogisticsOrderGetRequest request=new LogisticsOrderGetRequest();
			request.setReceiptNo(receipt_no);
			LogisticsOrderGetResponse response=client.execute(request);
			String code= response.getCode();			
			if("0".equals(code)){
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("receipt_no", response.getReceiptNo());
				JSONArray jsonArray = new JSONArray();
				// Both lists must be non-null. A null in either throws inside the try and yields
				// "-111", and any partly built orderPackage is discarded because it was never
				// added to jResult.
				List<OrderPackageDetail> listp= response.getOrderPackageDetails();	
				for(OrderPackageDetail item:listp) {
					if (item==null){
						continue;
					}
					JSONObject json = new JSONObject();
					json.put("weight",item.getWeight());
					json.put("delivery_no",item.getDeliveryNo());
					json.put("carriers_id",item.getCarriersId());
					json.put("carriers_name",item.getCarriersName());	
					jsonArray.put(json);
				} 
				jsonObject.put("orderPackageList", jsonArray);
				// The status array is built separately from the package array, so a status entry
				// is not tied to any one package.
				JSONArray jsonArrays = new JSONArray();
				List<OrderStatusDetail> lists = response.getOrderStatusDetails();
				for(OrderStatusDetail item:lists){
					if (item==null){
						continue;
					}
					JSONObject json = new JSONObject();
					json.put("status",item.getStatus());
					json.put("status_name",item.getStatusName());
					json.put("complete_time",item.getCompleteTime());
					jsonArrays.put(json);
				}
				jsonObject.put("orderStatusList", jsonArrays);
				jResult.put("orderPackage", jsonObject);
				jResult.put("code", code);
			}else{
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:"+e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Searches several outbound orders at once. receipt_nos is forwarded as a single string,
	 * unchanged, and status is added only when it is not blank. Each order in the reply is
	 * flattened into the same shape getLogisticsOrder produces, collected under orderList.
	 */
	@Override
	public JSONObject logisticsOrderSearch(String receipt_nos, String status) throws Exception {
		JSONObject jResult = new JSONObject();
		try {			
			JdClient client=	JdUtils.jdclient();
			LogisticsOrderSearchRequest request=new LogisticsOrderSearchRequest();	
			request.setReceiptNos(receipt_nos);
			if (StringUtils.isNotBlank(status)) {
				request.setStatus(status);
			}		
			LogisticsOrderSearchResponse	response = client.execute(request);
			String code= response.getCode();
			if("0".equals(code)){
				JSONArray jsonArray = new JSONArray();
				// HashMap here is the SDK's own response type imported from the wms package, not
				// java.util.HashMap. Its order list is read through getOrderList().
				HashMap hashMap = response.getOrders();
				// A null orders container leaves out orderList entirely. Callers should treat a
				// missing key as no matching orders.
				if(hashMap!=null) {		
					List<ResponseOrderStatus>list = hashMap.getOrderList();
					// A null order list, or a null package or status list inside any order, aborts
					// the whole search with "-111"; orders converted before that point are lost.
					for(ResponseOrderStatus item:list) {
						if (item==null){
							continue;
						}
						JSONObject json = new JSONObject();
						json.put("receipt_no", item.getReceiptNo());
						JSONArray jsonArrayp = new JSONArray();
						List<OrderPackageDetail> listp= item.getOrderPackageDetails();	
						for(OrderPackageDetail items:listp) {
							if (items==null){
								continue;
							}
							JSONObject jsonp = new JSONObject();
							jsonp.put("weight",items.getWeight());
							jsonp.put("delivery_no",items.getDeliveryNo());
							jsonp.put("carriers_id",items.getCarriersId());
							jsonp.put("carriers_name",items.getCarriersName());	
							jsonArrayp.put(jsonp);
						} 
						json.put("orderPackageList", jsonArrayp);
						JSONArray jsonArrays = new JSONArray();
						List<OrderStatusDetail> lists = item.getOrderStatusDetails();
						for(OrderStatusDetail items :lists){
							if (items==null){
								continue;
							}
							JSONObject jsons = new JSONObject();
							jsons.put("status",items.getStatus());
							jsons.put("status_name",items.getStatusName());
							jsons.put("complete_time",items.getCompleteTime());
							jsonArrays.put(jsons);
						}
						json.put("orderStatusList", jsonArrays);
						jsonArray.put(json);
					}							
					jResult.put("orderList", jsonArray);	
				}
					
				jResult.put("code", code);
			}else{
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:"+e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Reads one return order by receipt_no. When the nested return-order object is present, its
	 * processing fields, inbound and outbound numbers, status and completion time are returned
	 * under responseReturnOrder. Otherwise only code is returned.
	 */
	@Override
	public JSONObject getLogisticsReturnorder(String receipt_no) throws Exception {
		JSONObject jResult = new JSONObject();
		try {	
			JdClient client=	JdUtils.jdclient();
			LogisticsReturnorderQueryRequest request=new LogisticsReturnorderQueryRequest();
			request.setReceiptNo(receipt_no);
			LogisticsReturnorderQueryResponse response = client.execute(request);
			String code = response.getCode();
			if("0".equals(code)){
				ResponseReturnOrder responseReturnOrder = response.getResponseReturnOrder();
				if(responseReturnOrder!=null) {
					JSONObject json = new JSONObject();
					json.put("process_code", responseReturnOrder.getProcessCode());
					json.put("process_status", responseReturnOrder.getProcessStatus());
					json.put("error_message", responseReturnOrder.getErrorMessage());
					json.put("josl_inbound_no", responseReturnOrder.getJoslInboundNo());
					json.put("return_order_no", responseReturnOrder.getReturnOrderNo());
					json.put("josl_outbound_no", responseReturnOrder.getJoslOutboundNo());
					json.put("status", responseReturnOrder.getStatus());
					json.put("complete_time", responseReturnOrder.getCompleteTime());
					jResult.put("responseReturnOrder", json);
				}
				jResult.put("code", code);
			}else{
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:"+e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Creates a return order. seller_no and isv_source are optional. The warehouse, inbound and
	 * outbound numbers, approver, goods_no, expected_qty and stock_mark are always sent.
	 * expected_date is forwarded as the caller's Date without formatting.
	 */
	@Override
	public JSONObject logisticsReturnorderAdd(String seller_no, String warehouse_no, String inbound_no,
			String josl_outbound_no, Date expected_date, String isv_source, String approver, String goods_no,
			String expected_qty, String stock_mark) throws Exception {
		JSONObject jResult = new JSONObject();
		try {
			JdClient client=	JdUtils.jdclient();
			LogisticsReturnorderAddRequest request=new LogisticsReturnorderAddRequest();
			if (StringUtils.isNotBlank(seller_no)) {
				request.setSellerNo(seller_no);
			}
			request.setWarehouseNo(warehouse_no);
			request.setInboundNo(inbound_no);
			request.setJoslOutboundNo(josl_outbound_no);
			request.setExpectedDate(expected_date);
			if (StringUtils.isNotBlank(isv_source)) {
				request.setIsvSource(isv_source);
			}
			request.setApprover(approver);
			request.setGoodsNo(goods_no);
			request.setExpectedQty(expected_qty);
			request.setStockMark(stock_mark);
			LogisticsReturnorderAddResponse response = client.execute(request);
			String code = response.getCode();
			if("0".equals(code)){
				// The outcome is nested in a ProcessResult. If it is null, a success response
				// yields only code "0" and no result_no.
				ProcessResult processResult = response.getProcessResult();
				if(processResult!=null) {
					jResult.put("process_code", processResult.getProcessCode());
					jResult.put("process_status", processResult.getProcessStatus());
					jResult.put("error_message", processResult.getErrorMessage());
					jResult.put("result_no", processResult.getResultNo());
				}
				jResult.put("code", code);
			}else{
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:"+e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Cancels a return order by receipt_no. The result has the same shape as
	 * logisticsReturnorderAdd: processing fields from the nested ProcessResult when present, plus
	 * code.
	 */
	@Override
	public JSONObject logisticsReturnorderCancle(String receipt_no) throws Exception {
		JSONObject jResult = new JSONObject();
		try {	
			JdClient client=	JdUtils.jdclient();
			LogisticsReturnorderCancelRequest request=new LogisticsReturnorderCancelRequest();
			request.setReceiptNo(receipt_no);
			LogisticsReturnorderCancelResponse response = client.execute(request);
			String code = response.getCode();
			if("0".equals(code)){
				ProcessResult processResult = response.getProcessResult();
				if(processResult!=null) {
					jResult.put("process_code", processResult.getProcessCode());
					jResult.put("process_status", processResult.getProcessStatus());
					jResult.put("error_message", processResult.getErrorMessage());
					jResult.put("result_no", processResult.getResultNo());
				}
				jResult.put("code", code);
			}else{
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:"+e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Creates an outbound sales order from the snake_case keys of jOrder. Most consignee and
	 * address fields are always sent, with "" for missing keys. order_no, shop_no, the picker
	 * fields, pack_type, sku_id and shopGoodsNo are sent only when not blank. On success the
	 * platform's processing fields and result_no are returned.
	 */
	@Override
	public JSONObject logisticsOrderAdd(JSONObject jOrder) throws Exception {
		JSONObject jResult = new JSONObject();
		try {	
			JdClient client=	JdUtils.jdclient();
			LogisticsOrderAddRequest request = new LogisticsOrderAddRequest();
			request.setChannelsSellerNo(jOrder.optString("channels_seller_no"));
			request.setChannelsOutboundNo(jOrder.optString("channels_outbound_no"));
			request.setWarehouseNo(jOrder.optString("warehouse_no"));
			request.setCarriersId(jOrder.optString("carriers_id"));
			request.setExpectDate(jOrder.optString("expect_date"));
			if (StringUtils.isNotBlank(jOrder.optString("order_no"))) {
				request.setOrderNo(jOrder.optString("order_no"));
			}
			if (StringUtils.isNotBlank(jOrder.optString("shop_no"))) {
				request.setShopNo(jOrder.optString("shop_no"));
			}
			request.setConsigneeName(jOrder.optString("consignee_name"));
			request.setAddressProvince(jOrder.optString("address_province"));
			request.setAddressCity(jOrder.optString("address_city"));
			request.setAddressCounty(jOrder.optString("address_county"));
			request.setAddressTown(jOrder.optString("address_town"));
			request.setAddress(jOrder.optString("address"));
			request.setZipCode(jOrder.optString("zip_code"));
			request.setPhone(jOrder.optString("phone"));
			request.setMobile(jOrder.optString("mobile"));
			// receivable is parsed unconditionally, so it is effectively required. A missing key
			// gives "", Float.parseFloat("") throws, and the call ends with "-111" before sending.
			// "12.5" is sent as 12.5f.
			request.setReceivable(Float.parseFloat((jOrder.optString("receivable"))));
			request.setEmail(jOrder.optString("email"));
			request.setBuyerRemark(jOrder.optString("buyer_remark"));
			request.setVerifyRemark(jOrder.optString("verify_remark"));
			request.setReturnConsigneeAddress(jOrder.optString("return_consignee_address"));
			request.setReturnConsigneeName(jOrder.optString("return_consignee_name"));
			request.setReturnConsigneePhone(jOrder.optString("return_consignee_phone"));
			request.setStationNo(jOrder.optString("station_no"));
			request.setStationName(jOrder.optString("station_name"));
			request.setOrderMark(jOrder.optString("order_mark"));
			request.setShopOrderSource(jOrder.optString("shop_order_source"));
			// The legacy Date(String) constructor parses the text with Date.parse rules in the
			// local time zone. Text it cannot read throws IllegalArgumentException, which ends the
			// call with "-111".
			if (StringUtils.isNotBlank(jOrder.optString("shop_order_create_time"))) {
				request.setShopOrderCreateTime(new Date(jOrder.optString("shop_order_create_time")));
			}
			if (StringUtils.isNotBlank(jOrder.optString("picker"))) {
				request.setPicker(jOrder.optString("picker"));
			}
			if (StringUtils.isNotBlank(jOrder.optString("picker_call"))) {
				request.setPickerCall(jOrder.optString("picker_call"));
			}
			if (StringUtils.isNotBlank(jOrder.optString("piker_id"))) {
				request.setPikerId(jOrder.optString("piker_id"));
			}
			if (StringUtils.isNotBlank(jOrder.optString("pack_type"))) {
				request.setPackType(jOrder.optString("pack_type"));
			}
			request.setGoodsNo(jOrder.optString("goods_no"));
			if (StringUtils.isNotBlank(jOrder.optString("sku_id"))) {
				request.setSkuId(jOrder.optString("sku_id"));
			}
			// This key is read in camelCase, shopGoodsNo, while the others in this method are
			// snake_case. A caller sending shop_goods_no would have it ignored.
			if (StringUtils.isNotBlank(jOrder.optString("shopGoodsNo"))) {
				request.setShopGoodsNo(jOrder.optString("shopGoodsNo"));
			}
			// The quantity stays a string. This method neither parses nor range-checks it.
			request.setQty(jOrder.optString("qty"));
			request.setGoodsStatus(jOrder.optString("goods_status"));	
			LogisticsOrderAddResponse response = client.execute(request);
			String code = response.getCode();
			if("0".equals(code)){
				jResult.put("process_code", response.getProcessCode());
				jResult.put("process_status", response.getProcessStatus());
				jResult.put("error_message", response.getErrorMessage());
				jResult.put("result_no", response.getResultNo());
				jResult.put("code", code);
			}else{
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:"+e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Creates an other-type inbound order with one goods line. expected_date and approver are
	 * optional; every other argument is sent as given. On success it returns the processing fields
	 * and result_no.
	 */
	@Override
	public JSONObject logisticsOtherInstoreAdd(String instore_type, String po_no, String expected_date,
			String approver, String warehouse_no, String goods_no, String isv_goods_no, String expected_qty,
			String goods_status) throws Exception {
		JSONObject jResult = new JSONObject();
		try {	
			JdClient client=	JdUtils.jdclient();
			LogisticsOtherInstoreAddRequest request=new LogisticsOtherInstoreAddRequest();
			request.setInstoreType(instore_type);
			request.setPoNo(po_no);
			if (StringUtils.isNotBlank(expected_date)) {
				request.setExpectedDate(expected_date);
			}
			if (StringUtils.isNotBlank(approver)) {
				request.setApprover(approver);
			}
			request.setWarehouseNo(warehouse_no);
			request.setGoodsNo(goods_no);
			request.setIsvGoodsNo(isv_goods_no);
			request.setExpectedQty(expected_qty);
			request.setGoodsStatus(goods_status);
			LogisticsOtherInstoreAddResponse response = client.execute(request);
			String code = response.getCode();
			if("0".equals(code)){
				jResult.put("process_code", response.getProcessCode());
				jResult.put("process_status", response.getProcessStatus());
				jResult.put("error_message", response.getErrorMessage());
				jResult.put("result_no", response.getResultNo());
				jResult.put("code", code);
			}else{
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:"+e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * This overload takes only an inbound number and sends an instore query request rather than an
	 * add. On success it returns the order's processing fields, numbers, inbound_status,
	 * status_update_time and taskList under task.
	 */
	@Override
	public JSONObject logisticsOtherInstoreAdd(String in_bound_no) throws Exception {
		JSONObject jResult = new JSONObject();
		try {	
			JdClient client=	JdUtils.jdclient();
			LogisticsOtherInstoreQueryRequest request=new LogisticsOtherInstoreQueryRequest();
			request.setInBoundNo(in_bound_no);
			LogisticsOtherInstoreQueryResponse response = client.execute(request);
			String code = response.getCode();
			if("0".equals(code)){
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("process_code", response.getProcessCode());
				jsonObject.put("process_status", response.getProcessStatus());
				jsonObject.put("error_message", response.getErrorMessage());
				jsonObject.put("inbound_no", response.getInboundNo());
				jsonObject.put("po_no", response.getPoNo());
				jsonObject.put("inbound_status", response.getInboundStatus());
				jsonObject.put("status_update_time", response.getStatusUpdateTime());
				JSONArray jsonArray = new JSONArray();
				List<OtherInstoreOrderDetail> list= response.getTaskDetails();	
				// Each task entry keeps only goods number, goods status and difference remark;
				// quantities are not copied. A null list yields "-111".
				for(OtherInstoreOrderDetail item:list) {
					if (item==null){
						continue;
					}
					JSONObject json = new JSONObject();
					json.put("goods_no",item.getGoodsNo());
					json.put("difference_remark",item.getDifferenceRemark());
					json.put("goods_status",item.getGoodsStatus());
					jsonArray.put(json);
				} 
				jsonObject.put("taskList", jsonArray);
				jResult.put("task", jsonObject);
				jResult.put("code", code);
			}else{
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:"+e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}


	/**
	 * Creates an other-type outbound order from jOtherOutstore. outbound_no, the warehouse and
	 * carrier numbers, outbound_type, consignee name and address, phone, mobile, the four address
	 * levels, order_mark, josl_good_no, out_qty and good_status are always sent. Every other key
	 * is sent only when not blank. On success it returns the processing fields and result_no.
	 */
	@Override
	public JSONObject logisticsOtherOutstoreAdd(JSONObject jOtherOutstore) throws Exception {
		JSONObject jResult = new JSONObject();
		try {	
			JdClient client=	JdUtils.jdclient();
			LogisticsOtherOutstoreAddRequest request=new LogisticsOtherOutstoreAddRequest();
			request.setOutboundNo(jOtherOutstore.optString("outbound_no"));
			request.setJoslWareNo(jOtherOutstore.optString("josl_ware_no"));
			request.setJoslCarriersNo(jOtherOutstore.optString("josl_carriers_no"));
			if (StringUtils.isNotBlank(jOtherOutstore.optString("expect_date"))) {
				// expect_date goes through the legacy Date(String) parser. An unreadable value
				// ends the call with "-111", and a blank one leaves the date unset.
				request.setExpectDate(new Date(jOtherOutstore.optString("expect_date")));
			}
			if (StringUtils.isNotBlank(jOtherOutstore.optString("supplier_name"))) {
				request.setSupplierName (jOtherOutstore.optString("supplier_name"));
			}
			if (StringUtils.isNotBlank(jOtherOutstore.optString("supplier_no"))) {
				request.setSupplierNo (jOtherOutstore.optString("supplier_no"));
			}
			if (StringUtils.isNotBlank(jOtherOutstore.optString("approver"))) {
				request.setApprover (jOtherOutstore.optString("approver"));
			}
			request.setOutboundType(jOtherOutstore.optString("outbound_type"));
			if (StringUtils.isNotBlank(jOtherOutstore.optString("remark"))) {
				request.setRemark (jOtherOutstore.optString("remark"));
			}
			request.setConsigneeName(jOtherOutstore.optString("consignee_name"));
			request.setAddress(jOtherOutstore.optString("address"));
			if (StringUtils.isNotBlank(jOtherOutstore.optString("station_no"))) {	
				request.setStationNo(jOtherOutstore.optString("station_no"));
			}
			if (StringUtils.isNotBlank(jOtherOutstore.optString("station_name"))) {
				request.setStationName(jOtherOutstore.optString("station_name"));
			}
			// receivable is optional here, unlike in logisticsOrderAdd. It is parsed only when
			// supplied, but a supplied non-numeric value still fails locally.
			if (StringUtils.isNotBlank(jOtherOutstore.optString("receivable"))) {
				request.setReceivable(Float.parseFloat(jOtherOutstore.optString("receivable")));
			}
			if (StringUtils.isNotBlank(jOtherOutstore.optString("zip_code"))) {
				request.setZipCode(jOtherOutstore.optString("zip_code"));
			}
			request.setPhone(jOtherOutstore.optString("phone"));
			request.setMobile(jOtherOutstore.optString("mobile"));
			if (StringUtils.isNotBlank(jOtherOutstore.optString("email"))) {
				request.setEmail(jOtherOutstore.optString("email"));
			}
			if (StringUtils.isNotBlank(jOtherOutstore.optString("buyer_remark"))) {
				request.setBuyerRemark(jOtherOutstore.optString("buyer_remark"));
			}
			if (StringUtils.isNotBlank(jOtherOutstore.optString("verify_remark"))) {
				request.setVerifyRemark(jOtherOutstore.optString("verify_remark"));
			}
			if (StringUtils.isNotBlank(jOtherOutstore.optString("return_consignee_name"))) {
				request.setReturnConsigneeName(jOtherOutstore.optString("return_consignee_name"));
			}
			if (StringUtils.isNotBlank(jOtherOutstore.optString("return_consignee_address"))) {
				request.setReturnConsigneeAddress(jOtherOutstore.optString("return_consignee_address"));
			}
			if (StringUtils.isNotBlank(jOtherOutstore.optString("return_consignee_mobile"))) {
				request.setReturnConsigneeMobile(jOtherOutstore.optString("return_consignee_mobile"));
			}
			request.setAddressProvince(jOtherOutstore.optString("address_province"));
			request.setAddressCity(jOtherOutstore.optString("address_city"));
			request.setAddressCounty(jOtherOutstore.optString("address_county"));
			request.setAddressTown(jOtherOutstore.optString("address_town"));
			if (StringUtils.isNotBlank(jOtherOutstore.optString("picker"))) {
				request.setPicker(jOtherOutstore.optString("picker"));
			}
			if (StringUtils.isNotBlank(jOtherOutstore.optString("picker_cell"))) {
				request.setPickerCell(jOtherOutstore.optString("picker_cell"));
			}
			if (StringUtils.isNotBlank(jOtherOutstore.optString("piker_id"))) {
				request.setPikerId(jOtherOutstore.optString("piker_id"));
			}
			if (StringUtils.isNotBlank(jOtherOutstore.optString("transport_way"))) {
				request.setTransportWay(jOtherOutstore.optString("transport_way"));
			}
			// order_mark and josl_good_no are always sent, as "" when the key is absent.
			request.setOrderMark(jOtherOutstore.optString("order_mark"));
			request.setJoslGoodNo(jOtherOutstore.optString("josl_good_no"));
			if (StringUtils.isNotBlank(jOtherOutstore.optString("isv_good_no"))) {
				request.setIsvGoodNo(jOtherOutstore.optString("isv_good_no"));
			}
			request.setOutQty(jOtherOutstore.optString("out_qty"));
			request.setGoodStatus(jOtherOutstore.optString("good_status"));
			LogisticsOtherOutstoreAddResponse response =client.execute(request);
			String code = response.getCode();
			if("0".equals(code)){
				jResult.put("process_code", response.getProcessCode());
				jResult.put("process_status", response.getProcessStatus());
				jResult.put("error_message", response.getErrorMessage());
				jResult.put("result_no", response.getResultNo());
				jResult.put("code", code);
			}else{
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}	
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:"+e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Reads an other-type outbound order by its platform outbound number. It returns, under
	 * orderOther, the processing fields, numbers, status, completion time, orderList of goods
	 * lines, carrier id and name, and the delivery numbers joined into one string.
	 */
	@Override
	public JSONObject getLogisticsOtherOutstore(String josl_outbound_no) throws Exception {
		JSONObject jResult = new JSONObject();
		try {	
			JdClient client=	JdUtils.jdclient();
			LogisticsOtherOutstoreQueryRequest request =new LogisticsOtherOutstoreQueryRequest();
			request.setJoslOutboundNo(josl_outbound_no);
			LogisticsOtherOutstoreQueryResponse response = client.execute(request);
			String code = response.getCode();
			if("0".equals(code)){
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("process_code", response.getProcessCode());
				jsonObject.put("process_status", response.getProcessStatus());
				jsonObject.put("error_message", response.getErrorMessage());
				jsonObject.put("josl_outbound_no", response.getJoslOutboundNo());
				jsonObject.put("isv_outbound_no", response.getIsvOutboundNo());
				jsonObject.put("josl_status", response.getJoslStatus());
				jsonObject.put("complete_time", response.getCompleteTime());
				JSONArray jsonArrayr = new JSONArray();
				// Each goods line keeps both goods numbers, the quantity, the status and the
				// difference remark. A null list yields "-111".
				List<ResponseOrderOtherDetail>listr = response.getOrderDetails();
				for(ResponseOrderOtherDetail items:listr) {
					if (items==null){
						continue;
					}
					JSONObject json = new JSONObject();
					json.put("josl_good_no", items.getJoslGoodNo());
					json.put("isv_good_no", items.getIsvGoodNo());
					json.put("qty",items.getQty());
					json.put("goods_status", items.getGoodsStatus());
					json.put("difference_remark", items.getDifferenceRemark());
					jsonArrayr.put(json);
				}
				jsonObject.put("orderList", jsonArrayr);
				jsonObject.put("carriers_id", response.getCarriersId());
				jsonObject.put("carriers_name ", response.getCarriersName());
				// Delivery numbers are joined with a comma after each entry, so ["A1","B2"]
				// becomes "A1,B2,", with a trailing comma, and an empty list gives "". Callers
				// splitting on "," should drop the empty last piece.
				String deliveryNo = "";
				List<String> listd = response.getDeliveryNoList();
				// A null delivery list throws here, after the goods lines were converted, and the
				// whole call reports "-111".
				for(int i=0;i<listd.size();i++){
					deliveryNo += listd.get(i) + ",";
				}
				jsonObject.put("deliveryNos", deliveryNo);
				jResult.put("orderOther", jsonObject);
				jResult.put("code", code);
			}else{
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:"+e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * This overload sends a waybill-code request, not an outbound query. preNum and customerCode
	 * are forwarded unchanged. When result info is present, its own code, message and
	 * deliveryIdList are returned under resultInfo, separate from the outer platform code.
	 */
	@Override
	public JSONObject getLogisticsOtherOutstore(String preNum, String customerCode) throws Exception {
		JSONObject jResult = new JSONObject();
		try {
			JdClient client=	JdUtils.jdclient();		
			EtmsWaybillcodeGetRequest   request = new  EtmsWaybillcodeGetRequest();
			request.setPreNum(preNum);
			request.setCustomerCode(customerCode);
			EtmsWaybillcodeGetResponse response = client.execute(request);
			String code = response.getCode();
			if("0".equals(code)){
				GetResultInfoDTO getResultInfoDTO = response.getResultInfo();
				if(getResultInfoDTO!=null) {
					JSONObject jsonObject = new JSONObject();
					// The inner code belongs to the waybill service's result and is distinct from
					// jResult's code. A caller needs both to be satisfied to treat the request as
					// done.
					jsonObject.put("code", getResultInfoDTO.getCode());
					jsonObject.put("message", getResultInfoDTO.getMessage());
					jsonObject.put("deliveryIdList", getResultInfoDTO.getDeliveryIdList());
					jResult.put("resultInfo", jsonObject);
				}
				jResult.put("code", code);
			}else{
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:"+e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Submits a waybill from the camelCase keys of jWaybillSend. Identity, sender and receiver
	 * names and addresses, package count, weight, volume and collection value are always sent. The
	 * other fields are sent only when not blank. On success, the waybill service's own code,
	 * message, deliveryId and orderId are returned under resultInfo.
	 */
	@Override
	public JSONObject waybillSend(JSONObject jWaybillSend) throws Exception {
		JSONObject jResult = new JSONObject();
		try {
			JdClient client=	JdUtils.jdclient();
			EtmsWaybillSendRequest request =new EtmsWaybillSendRequest();
			request.setDeliveryId(jWaybillSend.optString("deliveryId"));
			request.setSalePlat(jWaybillSend.optString("salePlat"));
			request.setCustomerCode(jWaybillSend.optString("customerCode"));
			request.setOrderId(jWaybillSend.optString("orderId"));
			if (StringUtils.isNotBlank(jWaybillSend.optString("thrOrderId"))){
				request.setThrOrderId(jWaybillSend.optString("thrOrderId"));
			}
			// Integer flags such as this one are tested as strings, then read with optInt. A
			// non-blank, non-numeric value is sent as 0.
			if (StringUtils.isNotBlank(jWaybillSend.optString("selfPrintWayBill"))) {
				request.setSelfPrintWayBill(jWaybillSend.optInt("selfPrintWayBill"));
			}
			if (StringUtils.isNotBlank(jWaybillSend.optString("pickMethod"))) {
				request.setPickMethod(jWaybillSend.optString("pickMethod"));
			}
			if (StringUtils.isNotBlank(jWaybillSend.optString("packageRequired"))) {
				request.setPackageRequired(jWaybillSend.optString("packageRequired"));
			}
			request.setSenderName(jWaybillSend.optString("senderName"));
			request.setSenderAddress(jWaybillSend.optString("senderAddress"));
			if (StringUtils.isNotBlank(jWaybillSend.optString("senderTel"))) {
				request.setSenderTel(jWaybillSend.optString("senderTel"));
			}
			if (StringUtils.isNotBlank(jWaybillSend.optString("senderMobile"))) {
				request.setSenderMobile(jWaybillSend.optString("senderMobile"));
			}
			if (StringUtils.isNotBlank(jWaybillSend.optString("senderPostcode"))) {
				request.setSenderPostcode(jWaybillSend.optString("senderPostcode"));
			}
			request.setReceiveName(jWaybillSend.optString("receiveName"));
			request.setReceiveAddress(jWaybillSend.optString("receiveAddress"));
			if (StringUtils.isNotBlank(jWaybillSend.optString("province"))) {
				request.setProvince(jWaybillSend.optString("province"));
			}
			if (StringUtils.isNotBlank(jWaybillSend.optString("city"))) {
				request.setCity(jWaybillSend.optString("city"));
			}
			if (StringUtils.isNotBlank(jWaybillSend.optString("county"))) {
				request.setCounty(jWaybillSend.optString("county"));
			}
			if (StringUtils.isNotBlank(jWaybillSend.optString("town"))) {
				request.setTown(jWaybillSend.optString("town"));
			}
			if (StringUtils.isNotBlank(jWaybillSend.optString("receiveTel"))) {
				request.setReceiveTel(jWaybillSend.optString("receiveTel"));
			}
			if (StringUtils.isNotBlank(jWaybillSend.optString("receiveMobile"))) {
				request.setReceiveMobile(jWaybillSend.optString("receiveMobile"));
			}
			if (StringUtils.isNotBlank(jWaybillSend.optString("postcode"))) {
				request.setPostcode(jWaybillSend.optString("postcode"));
			}
			// Always sent. optInt gives 0 when the key is absent or not numeric, so a missing
			// packageCount reaches the platform as 0 packages.
			request.setPackageCount(jWaybillSend.optInt("packageCount"));
			// Always sent. optDouble gives NaN when the key is absent or not numeric, and that NaN
			// is passed to the request unchanged.
			request.setWeight(jWaybillSend.optDouble("weight"));
			if (StringUtils.isNotBlank(jWaybillSend.optString("vloumLong"))) {
				// Each dimension is sent only when present. A present but non-numeric value
				// becomes NaN through optDouble instead of failing locally.
				request.setVloumLong(jWaybillSend.optDouble("vloumLong"));
			}
			if (StringUtils.isNotBlank(jWaybillSend.optString("vloumWidth"))) {
				request.setVloumWidth(jWaybillSend.optDouble("vloumWidth"));
			}
			if (StringUtils.isNotBlank(jWaybillSend.optString("vloumHeight"))) {
				request.setVloumHeight(jWaybillSend.optDouble("vloumHeight"));
			}
			// The total volume is always sent, unlike the three dimensions above. A missing key
			// gives NaN.
			request.setVloumn(jWaybillSend.optDouble("vloumn"));
			if (StringUtils.isNotBlank(jWaybillSend.optString("description"))) {
				request.setDescription(jWaybillSend.optString("description"));
			}
			// collectionValue is always sent, with 0 when absent. collectionMoney below is sent
			// only when supplied.
			request.setCollectionValue(jWaybillSend.optInt("collectionValue"));
			if (StringUtils.isNotBlank(jWaybillSend.optString("collectionMoney"))) {
				request.setCollectionMoney(jWaybillSend.optDouble("collectionMoney"));
			}
			if (StringUtils.isNotBlank(jWaybillSend.optString("guaranteeValue"))) {
				request.setGuaranteeValue(jWaybillSend.optInt("guaranteeValue"));
			}
			if (StringUtils.isNotBlank(jWaybillSend.optString("guaranteeValueAmount"))) {
				request.setGuaranteeValueAmount(jWaybillSend.optDouble("guaranteeValueAmount"));
			}
			if (StringUtils.isNotBlank(jWaybillSend.optString("signReturn"))) {
				request.setSignReturn(jWaybillSend.optInt("signReturn"));
			}
			if (StringUtils.isNotBlank(jWaybillSend.optString("aging"))) {
				request.setAging(jWaybillSend.optInt("aging"));
			}
			if (StringUtils.isNotBlank(jWaybillSend.optString("transType"))) {
				request.setTransType(jWaybillSend.optInt("transType"));
			}
			EtmsWaybillSendResponse response =client.execute(request);
			String code = response.getCode();
			if("0".equals(code)){
				// Result info may be null even with code "0". In that case only code is returned.
				SendResultInfoDTO sendResultInfoDTO = response.getResultInfo();
				if(sendResultInfoDTO!=null){
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("code", sendResultInfoDTO.getCode());
					jsonObject.put("message", sendResultInfoDTO.getMessage());
					jsonObject.put("deliveryId", sendResultInfoDTO.getDeliveryId());
					jsonObject.put("orderId", sendResultInfoDTO.getOrderId());
					jResult.put("resultInfo", jsonObject);
				}
				jResult.put("code", code);
			}else{
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}		
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:"+e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}	

	/**
	 * Fetches tracking events for one waybill code. On success it returns traceApiDtoList, an
	 * array of {ope_title, ope_remark, ope_name, ope_time} in the order the platform supplies
	 * them.
	 */
	@Override
	public JSONObject getTrace(String waybillCode) throws Exception {
		JSONObject jResult = new JSONObject();
		try {
			JdClient client=JdUtils.jdclient();
			EtmsTraceGetRequest request = new EtmsTraceGetRequest();
			request.setWaybillCode(waybillCode);
			EtmsTraceGetResponse response = client.execute(request);
			String code= response.getCode();
			if("0".equals(code)){
				JSONArray jsonArray = new JSONArray();
				// A null event list throws and is reported as "-111", not as an empty trace; null
				// entries are skipped.
				List<TraceApiDto> list= response.getTraceApiDtos();
				for(TraceApiDto item:list) {
					if (item==null){
						continue;
					}
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("ope_title",item.getOpeTitle());
					jsonObject.put("ope_remark",item.getOpeRemark());
					jsonObject.put("ope_name",item.getOpeName());
					jsonObject.put("ope_time",item.getOpeTime());	
					jsonArray.put(jsonObject);
				}				
				// The events are copied without sorting or de-duplication, so any ordering the
				// caller relies on comes from the platform.
				jResult.put("traceApiDtoList", jsonArray);
				jResult.put("code", code);
			}else{
				jResult.put("code", code);
				jResult.put("error", response.getMsg());
			}
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:"+e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}
}
