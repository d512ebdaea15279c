/*
 * Wraps the order calls of the platform SDK for one shop and turns each response into an org.json
 * object, so callers never handle SDK types. Every method follows the same path: build a JdClient
 * from the jShop settings through JdUtils.jdclient, fill one SDK request from the arguments,
 * execute it, then map the response. Optional values are copied only when they are not blank. A
 * response code of "0" yields "code" plus method-specific data keys, and any other code yields
 * "code" and "error" from the response message. Any exception yields code "-111" with the
 * exception message, and the class keeps no state between calls.
 */
package net.taltevan.thirdinterface.jingdong.impl;

import com.jd.open.api.sdk.JdClient;
import com.jd.open.api.sdk.domain.order.CouponDetail;
import com.jd.open.api.sdk.domain.order.ItemInfo;
import com.jd.open.api.sdk.domain.order.OrderDetailInfo;
import com.jd.open.api.sdk.domain.order.OrderInfo;
import com.jd.open.api.sdk.domain.order.OrderPrintData;
import com.jd.open.api.sdk.domain.order.OrderPrintDataConsignee;
import com.jd.open.api.sdk.domain.order.OrderPrintDataWare;
import com.jd.open.api.sdk.domain.order.OrderResult;
import com.jd.open.api.sdk.domain.order.OrderSearchInfo;
import com.jd.open.api.sdk.domain.order.PrintResult;
import com.jd.open.api.sdk.domain.order.UserInfo;
import com.jd.open.api.sdk.domain.order.VatInvoiceInfo;
import com.jd.open.api.sdk.request.order.OrderFbpGetRequest;
import com.jd.open.api.sdk.request.order.OrderFbpSearchRequest;
import com.jd.open.api.sdk.request.order.OrderGetRequest;
import com.jd.open.api.sdk.request.order.OrderLbpOutstorageRequest;
import com.jd.open.api.sdk.request.order.OrderLbpPrintDataGetRequest;
import com.jd.open.api.sdk.request.order.OrderLbpWaybillUpdateRequest;
import com.jd.open.api.sdk.request.order.OrderPrintDataGetRequest;
import com.jd.open.api.sdk.request.order.OrderPrintRequest;
import com.jd.open.api.sdk.request.order.OrderSearchRequest;
import com.jd.open.api.sdk.request.order.OrderSopOutstorageRequest;
import com.jd.open.api.sdk.request.order.OrderSopPrintDataGetRequest;
import com.jd.open.api.sdk.request.order.OrderSopWaybillUpdateRequest;
import com.jd.open.api.sdk.request.order.OrderSoplOutstorageRequest;
import com.jd.open.api.sdk.request.order.OrderSoplPrintDataGetRequest;
import com.jd.open.api.sdk.request.order.OrderSoplWaybillUpdateRequest;
import com.jd.open.api.sdk.request.order.OrderVenderRemarkUpdateRequest;
import com.jd.open.api.sdk.request.order.OverseasOrderSopDeliveryRequest;
import com.jd.open.api.sdk.request.order.OverseasOrderSopOutstorageRequest;
import com.jd.open.api.sdk.request.sku.OrderOrderDeleteApplyRequest;
import com.jd.open.api.sdk.request.sku.OrderOrderDeleteCancelApplyRequest;
import com.jd.open.api.sdk.request.sku.OrderVenderRemarkQueryByOrderIdRequest;
import com.jd.open.api.sdk.response.order.OrderFbpGetResponse;
import com.jd.open.api.sdk.response.order.OrderFbpSearchResponse;
import com.jd.open.api.sdk.response.order.OrderGetResponse;
import com.jd.open.api.sdk.response.order.OrderLbpOutstorageResponse;
import com.jd.open.api.sdk.response.order.OrderLbpPrintDataGetResponse;
import com.jd.open.api.sdk.response.order.OrderLbpWaybillUpdateResponse;
import com.jd.open.api.sdk.response.order.OrderPrintDataGetResponse;
import com.jd.open.api.sdk.response.order.OrderPrintResponse;
import com.jd.open.api.sdk.response.order.OrderSearchResponse;
import com.jd.open.api.sdk.response.order.OrderSopOutstorageResponse;
import com.jd.open.api.sdk.response.order.OrderSopPrintDataGetResponse;
import com.jd.open.api.sdk.response.order.OrderSopWaybillUpdateResponse;
import com.jd.open.api.sdk.response.order.OrderSoplOutstorageResponse;
import com.jd.open.api.sdk.response.order.OrderSoplPrintDataGetResponse;
import com.jd.open.api.sdk.response.order.OrderSoplWaybillUpdateResponse;
import com.jd.open.api.sdk.response.order.OrderVenderRemarkUpdateResponse;
import com.jd.open.api.sdk.response.order.OverseasOrderSopDeliveryResponse;
import com.jd.open.api.sdk.response.order.OverseasOrderSopOutstorageResponse;
import com.jd.open.api.sdk.response.sku.ApiJosResult;
import com.jd.open.api.sdk.response.sku.OrderOrderDeleteApplyResponse;
import com.jd.open.api.sdk.response.sku.OrderOrderDeleteCancelApplyResponse;
import com.jd.open.api.sdk.response.sku.OrderVenderRemarkQueryByOrderIdResponse;
import com.jd.open.api.sdk.response.sku.VenderRemark;
import com.jd.open.api.sdk.response.sku.VenderRemarkQueryResult;

import java.util.List;

import net.taltevan.thirdinterface.jingdong.IJdOrderService;
import net.taltevan.thirdinterface.jingdong.util.JdUtils;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no fields, and each method creates its own client and request, so nothing in this class is
 * shared from one call to the next.
 */
public class JdOrderService implements IJdOrderService {

	/**
	 * Searches orders with filters from jSearchArgs and returns {"code","orderList","total"} on
	 * success. Each filter key is copied only when present and not blank. For example,
	 * {"page":"1","page_size":"  "} sets the page alone and leaves page size unset on the request.
	 */
	@Override
	/**
	 * 查询订单列表
	 */
	public JSONObject orderSearch(JSONObject jShop, JSONObject jSearchArgs) throws Exception {

		// Created before the try so the catch can still write the failure code into the same
		// object that is returned.
		JSONObject jResult = new JSONObject();
		try {
			//1.初始化client
			JdClient client =  JdUtils.jdclient(jShop);

			//2.初始化request, 调用API
			OrderSearchRequest request = new OrderSearchRequest();

			// optString gives an empty string for a missing key, which isNotBlank rejects, so
			// absent and whitespace-only arguments are treated the same way.
			if(StringUtils.isNotBlank(jSearchArgs.optString("start_date"))){
				request.setStartDate(jSearchArgs.optString("start_date"));
			}

			if(StringUtils.isNotBlank(jSearchArgs.optString("end_date"))){
				request.setEndDate(jSearchArgs.optString(("end_date")));
			}

			if(StringUtils.isNotBlank(jSearchArgs.optString("dateType"))){
				request.setDateType(jSearchArgs.optString("dateType"));
			}

			if(StringUtils.isNotBlank(jSearchArgs.optString("order_state"))){
				request.setOrderState(jSearchArgs.optString("order_state"));
			}

			// Paging values pass through as strings with no parsing or range check here, so a
			// value such as "abc" reaches the request unchanged.
			if(StringUtils.isNotBlank(jSearchArgs.optString("page"))){
				request.setPage(jSearchArgs.optString("page"));
			}

			if(StringUtils.isNotBlank(jSearchArgs.optString("page_size"))){
				request.setPageSize(jSearchArgs.optString("page_size"));
			}

			if(StringUtils.isNotBlank(jSearchArgs.optString("optional_fields"))){
				request.setOptionalFields(jSearchArgs.optString("optional_fields"));
			}

			if(StringUtils.isNotBlank(jSearchArgs.optString("sortType"))){
				request.setSortType(jSearchArgs.optString("sortType"));
			}

			//将返回封装到OrderResult
			OrderSearchResponse response = client.execute(request);
			// The execute call above is the only remote step. Code "0" means success, and any
			// other value is reported back with the response message instead of data.
			String code = response.getCode();
			// Comparing from the literal side keeps a null code from throwing; a null code simply
			// goes to the error branch.
			if("0".equals(code)){
				jResult.put("code",code);
				// Orders are collected here and attached only after the loop finishes, so an
				// exception part way through leaves no partial orderList in the result.
				JSONArray jOrderLists = new JSONArray();

				OrderResult orderResult = response.getOrderInfoResult();
				// A successful response without an order result still returns {"code":"0"} with no
				// orderList or total, so those keys can be absent even on success.
				if(orderResult != null){
					List<OrderSearchInfo> list = orderResult.getOrderInfoList();
					// A null order list makes this loop throw. The catch then replaces the "0"
					// code with "-111" and the whole search result is lost.
					for (OrderSearchInfo orderSearchInfo : list) {
						// Null entries are skipped, so orderList can be shorter than the list the
						// API returned.
						if(orderSearchInfo == null){ continue;}
						JSONObject jOrder = new JSONObject();
						// org.json's put removes a key whose value is null, so any field the API
						// leaves empty is missing from jOrder rather than present as null.
						jOrder.put("order_id",orderSearchInfo.getOrderId());
						jOrder.put("vender_id",orderSearchInfo.getVenderId());
						jOrder.put("pay_type",orderSearchInfo.getPayType());
						jOrder.put("order_total_price",orderSearchInfo.getOrderTotalPrice());
						jOrder.put("order_payment",orderSearchInfo.getOrderPayment());
						jOrder.put("freight_price",orderSearchInfo.getFreightPrice());
						jOrder.put("seller_discount",orderSearchInfo.getSellerDiscount());
						jOrder.put("order_state",orderSearchInfo.getOrderState());
						jOrder.put("order_state_remark",orderSearchInfo.getOrderStateRemark());
						jOrder.put("delivery_type",orderSearchInfo.getDeliveryType());
						jOrder.put("invoice_info",orderSearchInfo.getInvoiceInfo());
						jOrder.put("order_remark",orderSearchInfo.getOrderRemark());
						jOrder.put("order_start_time",orderSearchInfo.getOrderStartTime());
						jOrder.put("order_end_time",orderSearchInfo.getOrderEndTime());
						jOrder.put("payment_confirm_time",orderSearchInfo.getPaymentConfirmTime());
						jOrder.put("pin",orderSearchInfo.getPin());
						jOrder.put("return_order",orderSearchInfo.getReturnOrder());
						jOrder.put("vender_remark",orderSearchInfo.getVenderRemark());
						jOrder.put("balance_used",orderSearchInfo.getBalanceUsed());
						jOrder.put("waybill",orderSearchInfo.getWaybill());
						jOrder.put("parent_order_id",orderSearchInfo.getParentOrderId());

						// Each order gets its own item array, attached even when empty. A null
						// item list throws in the loop below and ends the whole call in code
						// "-111".
						JSONArray jItems = new JSONArray();
						List<ItemInfo> itemlist = orderSearchInfo.getItemInfoList();
						for (ItemInfo itemInfo : itemlist) {
							if(itemInfo == null){ continue; }
							JSONObject jItem = new JSONObject();
							jItem.put("sku_id",itemInfo.getSkuId());
							jItem.put("outer_sku_id",itemInfo.getOuterSkuId());
							jItem.put("sku_name",itemInfo.getSkuName());
							jItem.put("jd_price",itemInfo.getJdPrice());
							jItem.put("gift_point",itemInfo.getGiftPoint());
							jItem.put("ware_id",itemInfo.getWareId());
							jItem.put("item_total",itemInfo.getItemTotal());

							jItems.put(jItem);
						}

						jOrder.put("item_info_list", jItems);

						// Consignee data goes under "userInfo" only when present. An order without
						// it has no userInfo key, whereas item_info_list and coupon_detail_list
						// are always set.
						UserInfo consigneeInfo = orderSearchInfo.getConsigneeInfo();
						if( consigneeInfo != null ){
							JSONObject jUserInfo = new JSONObject();
							jUserInfo.put("fullname",consigneeInfo.getFullname());
							jUserInfo.put("full_address",consigneeInfo.getFullAddress());
							jUserInfo.put("telephone",consigneeInfo.getTelephone());
							jUserInfo.put("mobile",consigneeInfo.getMobile());
							jUserInfo.put("province",consigneeInfo.getProvince());
							jUserInfo.put("city",consigneeInfo.getCity());
							jUserInfo.put("county",consigneeInfo.getCounty());
							jOrder.put("userInfo", jUserInfo);
						}
						// Each coupon row keeps its own sku_id and order_id, so a discount can be
						// matched to an item line. A null coupon list aborts the call through the
						// catch, as with items.
						JSONArray jCouponInfoList = new JSONArray();
						List<CouponDetail> couponlist = orderSearchInfo.getCouponDetailList();
						for (CouponDetail coupon : couponlist) {
							if(coupon == null){ continue; }
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("sku_id", coupon.getSkuId());
							jsonObject.put("order_id", coupon.getOrderId());
							jsonObject.put("coupon_price", coupon.getCouponPrice());
							jsonObject.put("coupon_type", coupon.getCouponType());
							jCouponInfoList.put(jsonObject);
						}
						jOrder.put("coupon_detail_list", jCouponInfoList);

						// Of the methods here, only this search copies the VAT invoice block and
						// the pin, payment_confirm_time, return_order, vender_remark,
						// balance_used, waybill and parent_order_id fields.
						VatInvoiceInfo vatInvoiceInfo = orderSearchInfo.getVatInvoiceInfo();
						if(vatInvoiceInfo != null){
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("taxpayer_ident",vatInvoiceInfo.getTaxpayerIdent());
							jsonObject.put("registered_address",vatInvoiceInfo.getRegisteredAddress());
							jsonObject.put("registered_phone",vatInvoiceInfo.getRegisteredPhone());
							jsonObject.put("deposit_bank",vatInvoiceInfo.getDepositBank());
							jsonObject.put("bank_account",vatInvoiceInfo.getBankAccount());
							jOrder.put("vatInvoiceInfo", jsonObject);
						}
						jOrderLists.put(jOrder);
					}
					// total is the API's own order total, not the array length, so the two need
					// not match; skipped null entries alone can make them differ.
					jResult.put("orderList", jOrderLists);
					jResult.put("total", orderResult.getOrderTotal());
				}
			}else{
				// The code is passed back unchanged. "error" holds the response message and is
				// dropped by put when that message is null.
				jResult.put("code",code);
				jResult.put("error",response.getMsg());
			}
		} catch (Exception e) {
			// "-111" is this class's own code for a local exception, kept apart from codes the API
			// returns, and it overwrites any "0" already written in the try.
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			// The stack trace goes only to standard error. The caller sees just the message text,
			// which reads "出现异常信息:null" for an exception without a message.
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Fetches one order by order_id and returns {"code","orderInfo"} on success. order_id is
	 * always set, even when blank or null, while order_state and optional_fields are set only when
	 * not blank.
	 */
	@Override
	/**
	 * 获取单个订单信息
	 */
	public JSONObject getOrder(JSONObject jShop, String order_id, String order_state, String optional_fields)
			throws Exception {

		JSONObject jResult = new JSONObject();
		try {
			//1.初始化client
			JdClient client =  JdUtils.jdclient(jShop);

			//2.初始化request, 调用API
			OrderGetRequest request = new OrderGetRequest();

			// Set unconditionally with no check of the id here. A rejected id comes back through
			// the non-"0" error branch.
			request.setOrderId(order_id);

			if(StringUtils.isNotBlank(order_state)){
				request.setOrderState(order_state);
			}

			if(StringUtils.isNotBlank(optional_fields)){
				request.setOptionalFields(optional_fields);
			}

			OrderGetResponse response = client.execute(request);
			String code = response.getCode();
			if("0".equals(code)){
				jResult.put("code",code);
				OrderDetailInfo orderDetailInfo = response.getOrderDetailInfo();
				// A missing detail object and a missing order info both give {"code":"0"} without
				// orderInfo, and the caller cannot tell the two cases apart.
				if(orderDetailInfo != null){
					OrderInfo orderInfo = orderDetailInfo.getOrderInfo();
					if(orderInfo != null){
						JSONObject json = new JSONObject();
						// These are the same fourteen basic keys, order_id through order_end_time,
						// that orderSearch writes first, so one reader can handle both shapes for
						// these fields.
						json.put("order_id", orderInfo.getOrderId());
						json.put("vender_id", orderInfo.getVenderId());
						json.put("pay_type", orderInfo.getPayType());
						json.put("order_total_price", orderInfo.getOrderTotalPrice());
						json.put("order_payment", orderInfo.getOrderPayment());
						json.put("freight_price", orderInfo.getFreightPrice());
						json.put("seller_discount", orderInfo.getSellerDiscount());
						json.put("order_state", orderInfo.getOrderState());
						json.put("order_state_remark", orderInfo.getOrderStateRemark());
						json.put("delivery_type", orderInfo.getDeliveryType());
						json.put("invoice_info", orderInfo.getInvoiceInfo());
						json.put("order_remark", orderInfo.getOrderRemark());
						json.put("order_start_time", orderInfo.getOrderStartTime());
						json.put("order_end_time", orderInfo.getOrderEndTime());

						JSONArray jsonArrayItem = new JSONArray();
						List<ItemInfo> itemlist = orderInfo.getItemInfoList();
						// Null items are skipped, but a null item list throws here and turns the
						// result into code "-111" with no orderInfo.
						for (ItemInfo itemInfo : itemlist) {
							if(itemInfo == null){ continue; }
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("sku_id", itemInfo.getSkuId());
							jsonObject.put("outer_sku_id", itemInfo.getOuterSkuId());
							jsonObject.put("sku_name", itemInfo.getSkuName());
							jsonObject.put("jd_price", itemInfo.getJdPrice());
							jsonObject.put("gift_point", itemInfo.getGiftPoint());
							jsonObject.put("ware_id", itemInfo.getWareId());
							jsonObject.put("item_total", itemInfo.getItemTotal());
							jsonArrayItem.put(jsonObject);
						}
						json.put("item_info_list", jsonArrayItem);

						// userInfo is added only when the consignee is present; item_info_list and
						// coupon_detail_list are always added, possibly empty.
						UserInfo userInfo = orderInfo.getConsigneeInfo();
						if(userInfo != null){
							JSONObject juseInfo = new JSONObject();
							juseInfo.put("fullname", userInfo.getFullname());
							juseInfo.put("full_address", userInfo.getFullAddress());
							juseInfo.put("telephone", userInfo.getTelephone());
							juseInfo.put("mobile", userInfo.getMobile());
							juseInfo.put("province", userInfo.getProvince());
							juseInfo.put("city", userInfo.getCity());
							juseInfo.put("county", userInfo.getCounty());
							json.put("userInfo", juseInfo);
						}

						// Coupon mapping uses the same four keys as in the search methods. A null
						// coupon list aborts the call through the catch.
						JSONArray jsonArrayCoupon = new JSONArray();
						List<CouponDetail> couponlist = orderInfo.getCouponDetailList();
						for (CouponDetail coupon : couponlist) {
							if(coupon == null){ continue; }
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("sku_id", coupon.getSkuId());
							jsonObject.put("order_id", coupon.getOrderId());
							jsonObject.put("coupon_price", coupon.getCouponPrice());
							jsonObject.put("coupon_type", coupon.getCouponType());
							jsonArrayCoupon.put(jsonObject);
						}
						json.put("coupon_detail_list", jsonArrayCoupon);
						// orderInfo is attached only after every nested part is built, so a
						// failure while mapping never leaves a half-filled orderInfo in the
						// result.
						jResult.put("orderInfo", json);
					}
				}
			}else{
				jResult.put("code",code);
				jResult.put("error",response.getMsg());
			}
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Searches FBP orders by date range and page, returning {"code","order_total","categoryList"}
	 * on success. Unlike orderSearch, the four range and paging arguments are set even when blank
	 * or null; only optional_fields is filtered.
	 */
	@Override
	/**
	 *FBP查询订单列表
	 */
	public JSONObject fbpOrderSearch(JSONObject jShop, String start_date, String end_date, String page,
			String page_size, String optional_fields) throws Exception {

		JSONObject jResult = new JSONObject();
		try {
			//1.初始化client
			JdClient client =  JdUtils.jdclient(jShop);

			//2.初始化request, 调用API
			OrderFbpSearchRequest request = new OrderFbpSearchRequest();
			// Passed straight to the setters without isNotBlank, so a null or empty date is handed
			// to the request as given.
			request.setStartDate(start_date);
			request.setEndDate(end_date);
			request.setPage(page);
			request.setPageSize(page_size);

			if(StringUtils.isNotBlank(optional_fields)){
				request.setOptionalFields(optional_fields);
			}

			OrderFbpSearchResponse response = client.execute(request);
			String code = response.getCode();
			if("0".equals(code)){
				jResult.put("code", code);
				JSONArray jsonArray = new JSONArray();
				// As in orderSearch, a "0" response without an order result returns only the code,
				// with neither order_total nor categoryList.
				OrderResult orderResult = response.getOrderInfoResult();
				if(null != orderResult){
					// order_total is written before the loop. If mapping an order then throws, the
					// "-111" result still carries this total next to the error.
					jResult.put("order_total", orderResult.getOrderTotal());
					List<OrderSearchInfo> list = orderResult.getOrderInfoList();
					for (OrderSearchInfo orderSearchInfo : list) {
						// Null orders are skipped, so categoryList can hold fewer entries than
						// order_total suggests.
						if(orderSearchInfo == null){ continue; }
						JSONObject json = new JSONObject();
						json.put("order_id", orderSearchInfo.getOrderId());
						json.put("vender_id", orderSearchInfo.getVenderId());
						json.put("pay_type", orderSearchInfo.getPayType());
						json.put("order_total_price", orderSearchInfo.getOrderTotalPrice());
						json.put("order_payment", orderSearchInfo.getOrderPayment());
						json.put("freight_price", orderSearchInfo.getFreightPrice());
						json.put("seller_discount", orderSearchInfo.getSellerDiscount());
						json.put("order_state", orderSearchInfo.getOrderState());
						json.put("order_state_remark", orderSearchInfo.getOrderStateRemark());
						json.put("delivery_type", orderSearchInfo.getDeliveryType());
						json.put("invoice_info", orderSearchInfo.getInvoiceInfo());
						json.put("order_remark", orderSearchInfo.getOrderRemark());
						json.put("order_start_time", orderSearchInfo.getOrderStartTime());
						json.put("order_end_time", orderSearchInfo.getOrderEndTime());
						// Item and coupon mapping matches orderSearch, but none of the extra order
						// fields (VAT, pin, waybill and the rest) are copied here.
						JSONArray jsonArrayItem = new JSONArray();
						List<ItemInfo> itemlist = orderSearchInfo.getItemInfoList();
						for (ItemInfo itemInfo : itemlist) {
							if(itemInfo == null){ continue; }
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("sku_id", itemInfo.getSkuId());
							jsonObject.put("outer_sku_id", itemInfo.getOuterSkuId());
							jsonObject.put("sku_name", itemInfo.getSkuName());
							jsonObject.put("jd_price", itemInfo.getJdPrice());
							jsonObject.put("gift_point", itemInfo.getGiftPoint());
							jsonObject.put("ware_id", itemInfo.getWareId());
							jsonObject.put("item_total", itemInfo.getItemTotal());
							jsonArrayItem.put(jsonObject);
						}
						json.put("item_info_list", jsonArrayItem);
						UserInfo userInfo = orderSearchInfo.getConsigneeInfo();
						if(userInfo != null){
							JSONObject juseInfo = new JSONObject();
							juseInfo.put("fullname", userInfo.getFullname());
							juseInfo.put("full_address", userInfo.getFullAddress());
							juseInfo.put("telephone", userInfo.getTelephone());
							juseInfo.put("mobile", userInfo.getMobile());
							juseInfo.put("province", userInfo.getProvince());
							juseInfo.put("city", userInfo.getCity());
							juseInfo.put("county", userInfo.getCounty());
							json.put("userInfo", juseInfo);
						}

						JSONArray jsonArrayCoupon = new JSONArray();
						List<CouponDetail> couponlist = orderSearchInfo.getCouponDetailList();
						for (CouponDetail coupon : couponlist) {
							if(coupon == null){ continue; }
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("sku_id", coupon.getSkuId());
							jsonObject.put("order_id", coupon.getOrderId());
							jsonObject.put("coupon_price", coupon.getCouponPrice());
							jsonObject.put("coupon_type", coupon.getCouponType());
							jsonArrayCoupon.put(jsonObject);
						}
						json.put("coupon_detail_list", jsonArrayCoupon);
						jsonArray.put(json);
					}
					// The order array goes under "categoryList" rather than "orderList", and the
					// total under "order_total" rather than "total", so readers of the two
					// searches must use different keys.
					jResult.put("categoryList", jsonArray);
				}
			}else{
				jResult.put("code",code);
				jResult.put("error",response.getMsg());
			}
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Fetches one FBP order by id and returns the same {"code","orderInfo"} shape as getOrder. It
	 * differs only in the request type and in having no order_state filter.
	 */
	@Override
	/**
	 * FBP获取单个订单信息
	 */
	public JSONObject getFbpOrder(JSONObject jShop, String order_id, String optional_fields) throws Exception {

		JSONObject jResult = new JSONObject();
		try {
			//1.初始化client
			JdClient client =  JdUtils.jdclient(jShop);

			//2.初始化request, 调用API
			OrderFbpGetRequest request = new OrderFbpGetRequest();
			// Set unconditionally, as in getOrder; only optional_fields is filtered for blanks.
			request.setOrderId(order_id);

			if(StringUtils.isNotBlank(optional_fields)){
				request.setOptionalFields(optional_fields);
			}

			OrderFbpGetResponse response = client.execute(request);
			String code = response.getCode();
			if("0".equals(code)){
				jResult.put("code", code);
				OrderDetailInfo orderDetailInfo = response.getOrderDetailInfo();
				// Either a missing detail or a missing order info leaves the result as
				// {"code":"0"} alone.
				if(orderDetailInfo != null){
					OrderInfo orderInfo = orderDetailInfo.getOrderInfo();
					if(orderInfo != null){
						JSONObject json = new JSONObject();
						json.put("order_id", orderInfo.getOrderId());
						json.put("vender_id", orderInfo.getVenderId());
						json.put("pay_type", orderInfo.getPayType());
						json.put("order_total_price", orderInfo.getOrderTotalPrice());
						json.put("order_payment", orderInfo.getOrderPayment());
						json.put("freight_price", orderInfo.getFreightPrice());
						json.put("seller_discount", orderInfo.getSellerDiscount());
						json.put("order_state", orderInfo.getOrderState());
						json.put("order_state_remark", orderInfo.getOrderStateRemark());
						json.put("delivery_type", orderInfo.getDeliveryType());
						json.put("invoice_info", orderInfo.getInvoiceInfo());
						json.put("order_remark", orderInfo.getOrderRemark());
						json.put("order_start_time", orderInfo.getOrderStartTime());
						json.put("order_end_time", orderInfo.getOrderEndTime());

						JSONArray jsonArrayItem = new JSONArray();
						List<ItemInfo> itemlist = orderInfo.getItemInfoList();
						// Null items and coupons are skipped, while a null list of either throws
						// and ends the call in code "-111".
						for (ItemInfo itemInfo : itemlist) {
							if(itemInfo == null){ continue; }
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("sku_id", itemInfo.getSkuId());
							jsonObject.put("outer_sku_id", itemInfo.getOuterSkuId());
							jsonObject.put("sku_name", itemInfo.getSkuName());
							jsonObject.put("jd_price", itemInfo.getJdPrice());
							jsonObject.put("gift_point", itemInfo.getGiftPoint());
							jsonObject.put("ware_id", itemInfo.getWareId());
							jsonObject.put("item_total", itemInfo.getItemTotal());
							jsonArrayItem.put(jsonObject);
						}
						json.put("item_info_list", jsonArrayItem);

						UserInfo userInfo = orderInfo.getConsigneeInfo();
						if(userInfo != null){
							JSONObject juseInfo = new JSONObject();
							juseInfo.put("fullname", userInfo.getFullname());
							juseInfo.put("full_address", userInfo.getFullAddress());
							juseInfo.put("telephone", userInfo.getTelephone());
							juseInfo.put("mobile", userInfo.getMobile());
							juseInfo.put("province", userInfo.getProvince());
							juseInfo.put("city", userInfo.getCity());
							juseInfo.put("county", userInfo.getCounty());
							json.put("userInfo", juseInfo);
						}

						JSONArray jsonArrayCoupon = new JSONArray();
						List<CouponDetail> couponlist = orderInfo.getCouponDetailList();
						for (CouponDetail coupon : couponlist) {
							if(coupon == null){ continue; }
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("sku_id", coupon.getSkuId());
							jsonObject.put("order_id", coupon.getOrderId());
							jsonObject.put("coupon_price", coupon.getCouponPrice());
							jsonObject.put("coupon_type", coupon.getCouponType());
							jsonArrayCoupon.put(jsonObject);
						}
						json.put("coupon_detail_list", jsonArrayCoupon);
						// Attached last, after the item, consignee and coupon parts are all built.
						jResult.put("orderInfo", json);
					}
				}
			}else{
				jResult.put("code",code);
				jResult.put("error",response.getMsg());
			}
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Requests print output for one order and returns {"code","printInfo"} with html_content and
	 * image_data when the API supplies a print result.
	 */
	@Override
	/**
	 * 获取订单打印信息
	 */
	public JSONObject orderPrint(JSONObject jShop, String order_id, String optional_fields) throws Exception {

		JSONObject jResult = new JSONObject();
		try {
			//1.初始化client
			JdClient client =  JdUtils.jdclient(jShop);

			//2.初始化request, 调用API
			OrderPrintRequest request = new OrderPrintRequest();
			// The order id is always set; optional_fields is sent only when not blank.
			request.setOrderId(order_id);

			if(StringUtils.isNotBlank(optional_fields)){
				request.setOptionalFields(optional_fields);
			}

			OrderPrintResponse response = client.execute(request);
			String code = response.getCode();
			if("0".equals(code)){
				jResult.put("code", code);
				PrintResult printResult = response.getPrintResult();
				// A "0" response without a print result returns only the code.
				if(printResult != null){
					JSONObject json = new JSONObject();
					// Both values are copied as returned. A null one is dropped by put, so
					// printInfo may hold one key, both, or none.
					json.put("html_content", printResult.getHtmlContent());
					json.put("image_data", printResult.getImageData());
					jResult.put("printInfo", json);
				}
			}else{
				jResult.put("code",code);
				jResult.put("error",response.getMsg());
			}
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Fetches pick-list data for one order and maps it to {"code","orderPrintData"}. The SOP, LBP
	 * and SOPL methods below use the same field mapping and differ only in request type and result
	 * key, so a change to the field list must be repeated in all four.
	 */
	@Override
	/**
	 * 获取订单配货单信息
	 *
	 */
	public JSONObject getOrderPrintData(JSONObject jShop, String order_id) throws Exception {

		JSONObject jResult = new JSONObject();
		try {
			//1.初始化client
			JdClient client =  JdUtils.jdclient(jShop);

			//2.初始化request, 调用API
			OrderPrintDataGetRequest request = new OrderPrintDataGetRequest();
			// Set without a blank check; the API's error code comes back if the id is rejected.
			request.setOrderId(order_id);

			OrderPrintDataGetResponse response = client.execute(request);

			String code = response.getCode();
			if("0".equals(code)){
				jResult.put("code", code);
				// A "0" response with no print data returns only the code, with no orderPrintData
				// key.
				OrderPrintData orderPrintData = response.getApiOrderPrintData();
				if(orderPrintData != null){
					JSONObject json = new JSONObject();
					// Keys keep the exact spellings used here, including bf_deli_good_glag,
					// payment_typeStr, pickUpSign_type and orderLevel_Type, and callers must match
					// them character for character.
					json.put("id", orderPrintData.getId());
					json.put("cod_time_name", orderPrintData.getCodTimeName());
					json.put("should_pay", orderPrintData.getShouldPay());
					json.put("remark", orderPrintData.getRemark());
					json.put("create_date", orderPrintData.getCreateDate());
					json.put("out_bound_date", orderPrintData.getOutBoundDate());
					json.put("bf_deli_good_glag", orderPrintData.getBfDeliGoodGlag());
					json.put("cky2_name", orderPrintData.getCky2Name());
					json.put("sorting_code", orderPrintData.getSortingCode());
					json.put("payment_typeStr", orderPrintData.getPaymentTypeStr());
					json.put("partner", orderPrintData.getPartner());
					json.put("generade", orderPrintData.getGenerade());
					json.put("items_count", orderPrintData.getItemsCount());
					json.put("freight", orderPrintData.getFreight());
					json.put("invoice_title", orderPrintData.getInvoiceTitle());
					json.put("invoice_type", orderPrintData.getInvoiceType());
					json.put("invoice_content", orderPrintData.getInvoiceContent());
					json.put("pickUpSign_type", orderPrintData.getPickUpSignType());
					json.put("orderLevel_Type", orderPrintData.getOrderLevelType());
					// Consignee fields go under "consignee" only when present, while orderItemList
					// is always set.
					OrderPrintDataConsignee orderPrintDataConsignee = orderPrintData.getCsnee();
					if(orderPrintDataConsignee != null){
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("cons_name", orderPrintDataConsignee.getConsName());
						jsonObject.put("cons_phone", orderPrintDataConsignee.getConsPhone());
						jsonObject.put("cons_address", orderPrintDataConsignee.getConsAddress());
						jsonObject.put("cons_handset", orderPrintDataConsignee.getConsHandset());
						json.put("consignee", jsonObject);
					}
					JSONArray jsonArrayItem = new JSONArray();
					// A null ware list makes this loop throw. Because orderPrintData is attached
					// last, the result then holds only code "-111" and the error.
					List<OrderPrintDataWare> orderPrintDataWares = orderPrintData.getwList();
					for (OrderPrintDataWare orderPrintDataWare : orderPrintDataWares) {
						if(orderPrintDataWare == null){ continue; }
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("ware_id", orderPrintDataWare.getWareId());
						jsonObject.put("ware_name", orderPrintDataWare.getWareName());
						jsonObject.put("num", orderPrintDataWare.getNum());
						jsonObject.put("jd_price", orderPrintDataWare.getJdPrice());
						jsonObject.put("price", orderPrintDataWare.getPrice());
						jsonObject.put("produce_no", orderPrintDataWare.getProduceNo());
						jsonArrayItem.put(jsonObject);
					}
					// Always present once print data exists, possibly as an empty array after null
					// wares are skipped.
					json.put("orderItemList", jsonArrayItem);

					jResult.put("orderPrintData", json);
				}
			}else{
				jResult.put("code",code);
				jResult.put("error",response.getMsg());
			}
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Same mapping as getOrderPrintData, but it sends the SOP print-data request and places the
	 * data under "orderSopPrintData".
	 */
	@Override
	/**
	 * 获取订单配货单信息(SOP)
	 */
	public JSONObject getOrderSopPrintData(JSONObject jShop, String order_id) throws Exception {

		JSONObject jResult = new JSONObject();
		try {
			//1.初始化client
			JdClient client =  JdUtils.jdclient(jShop);

			//2.初始化request, 调用API
			OrderSopPrintDataGetRequest request = new OrderSopPrintDataGetRequest();
			// The id is set without a blank check, as in the other print-data methods.
			request.setOrderId(order_id);

			OrderSopPrintDataGetResponse response = client.execute(request);
			String code = response.getCode();
			if("0".equals(code)){
				jResult.put("code", code);
				OrderPrintData orderPrintData = response.getApiOrderPrintData();
				if(orderPrintData != null){
					JSONObject json = new JSONObject();
					json.put("id", orderPrintData.getId());
					json.put("cod_time_name", orderPrintData.getCodTimeName());
					json.put("should_pay", orderPrintData.getShouldPay());
					json.put("remark", orderPrintData.getRemark());
					json.put("create_date", orderPrintData.getCreateDate());
					json.put("out_bound_date", orderPrintData.getOutBoundDate());
					json.put("bf_deli_good_glag", orderPrintData.getBfDeliGoodGlag());
					json.put("cky2_name", orderPrintData.getCky2Name());
					json.put("sorting_code", orderPrintData.getSortingCode());
					json.put("payment_typeStr", orderPrintData.getPaymentTypeStr());
					json.put("partner", orderPrintData.getPartner());
					json.put("generade", orderPrintData.getGenerade());
					json.put("items_count", orderPrintData.getItemsCount());
					json.put("freight", orderPrintData.getFreight());
					json.put("invoice_title", orderPrintData.getInvoiceTitle());
					json.put("invoice_type", orderPrintData.getInvoiceType());
					json.put("invoice_content", orderPrintData.getInvoiceContent());
					json.put("pickUpSign_type", orderPrintData.getPickUpSignType());
					json.put("orderLevel_Type", orderPrintData.getOrderLevelType());
					// Consignee and ware handling is identical to getOrderPrintData, including the
					// abort on a null ware list.
					OrderPrintDataConsignee orderPrintDataConsignee = orderPrintData.getCsnee();
					if(orderPrintDataConsignee != null){
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("cons_name", orderPrintDataConsignee.getConsName());
						jsonObject.put("cons_phone", orderPrintDataConsignee.getConsPhone());
						jsonObject.put("cons_address", orderPrintDataConsignee.getConsAddress());
						jsonObject.put("cons_handset", orderPrintDataConsignee.getConsHandset());
						json.put("consignee", jsonObject);
					}
					JSONArray jsonArrayItem = new JSONArray();
					List<OrderPrintDataWare> orderPrintDataWares = orderPrintData.getwList();
					for (OrderPrintDataWare orderPrintDataWare : orderPrintDataWares) {
						if(orderPrintDataWare == null){ continue; }
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("ware_id", orderPrintDataWare.getWareId());
						jsonObject.put("ware_name", orderPrintDataWare.getWareName());
						jsonObject.put("num", orderPrintDataWare.getNum());
						jsonObject.put("jd_price", orderPrintDataWare.getJdPrice());
						jsonObject.put("price", orderPrintDataWare.getPrice());
						jsonObject.put("produce_no", orderPrintDataWare.getProduceNo());
						jsonArrayItem.put(jsonObject);
					}
					json.put("orderItemList", jsonArrayItem);

					// The result key is the only difference a caller sees from the other
					// print-data methods.
					jResult.put("orderSopPrintData", json);
				}
			}else{
				jResult.put("code",code);
				jResult.put("error",response.getMsg());
			}
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Same mapping as getOrderPrintData, but it sends the LBP print-data request and places the
	 * data under "orderLbpPrintData".
	 */
	@Override
	/**
	 * 获取订单配货单信息(LBP)
	 */
	public JSONObject getOrderLbpPrintData(JSONObject jShop, String order_id) throws Exception {

		JSONObject jResult = new JSONObject();
		try {
			//1.初始化client
			JdClient client =  JdUtils.jdclient(jShop);

			//2.初始化request, 调用API
			OrderLbpPrintDataGetRequest request = new OrderLbpPrintDataGetRequest();
			request.setOrderId(order_id);

			OrderLbpPrintDataGetResponse response = client.execute(request);

			String code = response.getCode();
			if ("0".equals(code)) {
				jResult.put("code", code);

				// No print data in a "0" response leaves only the code in the result.
				OrderPrintData orderPrintData = response.getApiOrderPrintData();
				if(orderPrintData != null){
					JSONObject json = new JSONObject();
					json.put("id", orderPrintData.getId());
					json.put("cod_time_name", orderPrintData.getCodTimeName());
					json.put("should_pay", orderPrintData.getShouldPay());
					json.put("remark", orderPrintData.getRemark());
					json.put("create_date", orderPrintData.getCreateDate());
					json.put("out_bound_date", orderPrintData.getOutBoundDate());
					json.put("bf_deli_good_glag", orderPrintData.getBfDeliGoodGlag());
					json.put("cky2_name", orderPrintData.getCky2Name());
					json.put("sorting_code", orderPrintData.getSortingCode());
					json.put("payment_typeStr", orderPrintData.getPaymentTypeStr());
					json.put("partner", orderPrintData.getPartner());
					json.put("generade", orderPrintData.getGenerade());
					json.put("items_count", orderPrintData.getItemsCount());
					json.put("freight", orderPrintData.getFreight());
					json.put("invoice_title", orderPrintData.getInvoiceTitle());
					json.put("invoice_type", orderPrintData.getInvoiceType());
					json.put("invoice_content", orderPrintData.getInvoiceContent());
					json.put("pickUpSign_type", orderPrintData.getPickUpSignType());
					json.put("orderLevel_Type", orderPrintData.getOrderLevelType());
					OrderPrintDataConsignee orderPrintDataConsignee = orderPrintData.getCsnee();
					if(orderPrintDataConsignee != null){
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("cons_name", orderPrintDataConsignee.getConsName());
						jsonObject.put("cons_phone", orderPrintDataConsignee.getConsPhone());
						jsonObject.put("cons_address", orderPrintDataConsignee.getConsAddress());
						jsonObject.put("cons_handset", orderPrintDataConsignee.getConsHandset());
						json.put("consignee", jsonObject);
					}
					JSONArray jsonArrayItem = new JSONArray();
					List<OrderPrintDataWare> orderPrintDataWares = orderPrintData.getwList();
					for (OrderPrintDataWare orderPrintDataWare : orderPrintDataWares) {
						if(orderPrintDataWare == null){ continue; }
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("ware_id", orderPrintDataWare.getWareId());
						jsonObject.put("ware_name", orderPrintDataWare.getWareName());
						jsonObject.put("num", orderPrintDataWare.getNum());
						jsonObject.put("jd_price", orderPrintDataWare.getJdPrice());
						jsonObject.put("price", orderPrintDataWare.getPrice());
						jsonObject.put("produce_no", orderPrintDataWare.getProduceNo());
						jsonArrayItem.put(jsonObject);
					}
					json.put("orderItemList", jsonArrayItem);

					// The LBP key lets a caller tell which request produced the data when results
					// from several variants are merged.
					jResult.put("orderLbpPrintData", json);
				}
			}else{
				jResult.put("code",code);
				jResult.put("error",response.getMsg());
			}
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Same mapping as getOrderPrintData, but it sends the SOPL print-data request and places the
	 * data under "orderSoplPrintData".
	 */
	@Override
	/**
	 * 获取订单配货单信息(SOPL)
	 */
	public JSONObject getOrderSoplPrintData(JSONObject jShop, String order_id) throws Exception {

		JSONObject jResult = new JSONObject();
		try {
			//1.初始化client
			JdClient client =  JdUtils.jdclient(jShop);

			//2.初始化request, 调用API
			OrderSoplPrintDataGetRequest request = new OrderSoplPrintDataGetRequest();
			request.setOrderId(order_id);

			OrderSoplPrintDataGetResponse response = client.execute(request);

			String code = response.getCode();
			if("0".equals(code)){
				jResult.put("code", code);
				OrderPrintData orderPrintData = response.getApiOrderPrintData();
				if(orderPrintData != null){
					JSONObject json = new JSONObject();
					json.put("id", orderPrintData.getId());
					json.put("cod_time_name", orderPrintData.getCodTimeName());
					json.put("should_pay", orderPrintData.getShouldPay());
					json.put("remark", orderPrintData.getRemark());
					json.put("create_date", orderPrintData.getCreateDate());
					json.put("out_bound_date", orderPrintData.getOutBoundDate());
					json.put("bf_deli_good_glag", orderPrintData.getBfDeliGoodGlag());
					json.put("cky2_name", orderPrintData.getCky2Name());
					json.put("sorting_code", orderPrintData.getSortingCode());
					json.put("payment_typeStr", orderPrintData.getPaymentTypeStr());
					json.put("partner", orderPrintData.getPartner());
					json.put("generade", orderPrintData.getGenerade());
					json.put("items_count", orderPrintData.getItemsCount());
					json.put("freight", orderPrintData.getFreight());
					json.put("invoice_title", orderPrintData.getInvoiceTitle());
					json.put("invoice_type", orderPrintData.getInvoiceType());
					json.put("invoice_content", orderPrintData.getInvoiceContent());
					json.put("pickUpSign_type", orderPrintData.getPickUpSignType());
					json.put("orderLevel_Type", orderPrintData.getOrderLevelType());
					OrderPrintDataConsignee orderPrintDataConsignee = orderPrintData.getCsnee();
					if(orderPrintDataConsignee != null){
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("cons_name", orderPrintDataConsignee.getConsName());
						jsonObject.put("cons_phone", orderPrintDataConsignee.getConsPhone());
						jsonObject.put("cons_address", orderPrintDataConsignee.getConsAddress());
						jsonObject.put("cons_handset", orderPrintDataConsignee.getConsHandset());
						json.put("consignee", jsonObject);
					}
					JSONArray jsonArrayItem = new JSONArray();
					// Null wares are skipped; a null list throws and ends the call in code "-111".
					List<OrderPrintDataWare> orderPrintDataWares = orderPrintData.getwList();
					for (OrderPrintDataWare orderPrintDataWare : orderPrintDataWares) {
						if(orderPrintDataWare == null){ continue; }
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("ware_id", orderPrintDataWare.getWareId());
						jsonObject.put("ware_name", orderPrintDataWare.getWareName());
						jsonObject.put("num", orderPrintDataWare.getNum());
						jsonObject.put("jd_price", orderPrintDataWare.getJdPrice());
						jsonObject.put("price", orderPrintDataWare.getPrice());
						jsonObject.put("produce_no", orderPrintDataWare.getProduceNo());
						jsonArrayItem.put(jsonObject);
					}
					json.put("orderItemList", jsonArrayItem);

					// Attached only after all fields and the ware array are built.
					jResult.put("orderSoplPrintData", json);
				}
			}else{
				jResult.put("code",code);
				jResult.put("error",response.getMsg());
			}
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Marks an SOP order as shipped out and returns {"code","order_id","vender_id","modified"}
	 * taken from the response. order_id and logistics_id are always set; waybill and trade_no only
	 * when not blank.
	 */
	@Override
	/**
	 * 设置订单出库(SOP)
	 */
	public JSONObject OrderSopOutstorage(JSONObject jShop, String order_id, String logistics_id, String waybill,
			String trade_no) throws Exception {

		JSONObject jResult = new JSONObject();
		try {
			//1.初始化client
			JdClient client =  JdUtils.jdclient(jShop);

			//2.初始化request, 调用API
			OrderSopOutstorageRequest request = new OrderSopOutstorageRequest();
			request.setOrderId(order_id);
			request.setLogisticsId(logistics_id);

			// A blank waybill is left out of the request rather than sent as an empty string.
			if(StringUtils.isNotBlank(waybill)){
				request.setWaybill(waybill);
			}

			if(StringUtils.isNotBlank(trade_no)){
				request.setTradeNo(trade_no);
			}

			OrderSopOutstorageResponse response = client.execute(request);
			String code = response.getCode();
			if("0".equals(code)){
				jResult.put("code", code);
				// These values come from the response, not from the arguments, so they reflect
				// what the API returned for the order.
				jResult.put("order_id", response.getOrderId());
				jResult.put("vender_id", response.getVenderId());
				jResult.put("modified", response.getModified());
			}else{
				jResult.put("code",code);
				jResult.put("error",response.getMsg());
			}
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Same flow and result shape as the SOP outstorage call, but for LBP orders, with package_num
	 * as an extra argument that is always set.
	 */
	@Override
	/**
	 * 设置订单出库(LBP)
	 */
	public JSONObject OrderLbpOutstorage(JSONObject jShop, String order_id, String package_num, String logistics_id,
			String waybill, String trade_no) throws Exception {

		JSONObject jResult = new JSONObject();
		try {
			//1.初始化client
			JdClient client =  JdUtils.jdclient(jShop);

			//2.初始化request, 调用API
			OrderLbpOutstorageRequest request = new OrderLbpOutstorageRequest();
			request.setOrderId(order_id);
			// package_num is a string and passes through without parsing, so no count check
			// happens here.
			request.setPackageNum(package_num);
			request.setLogisticsId(logistics_id);

			if(StringUtils.isNotBlank(waybill)){
				request.setWaybill(waybill);
			}

			if(StringUtils.isNotBlank(trade_no)){
				request.setTradeNo(trade_no);
			}

			// The result maps order_id, vender_id and modified from the response, the same as the
			// other outstorage calls.
			OrderLbpOutstorageResponse response =  client.execute(request);
			String code = response.getCode();
			if("0".equals(code)){
				jResult.put("code",code);
				jResult.put("order_id",response.getOrderId());
				jResult.put("vender_id",response.getVenderId());
				jResult.put("modified",response.getModified());
			}else{
				jResult.put("code",code);
				jResult.put("error",response.getMsg());
			}
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * SOPL outstorage sets order_id, package_num and logistics_id always, and address_id, waybill
	 * and trade_no only when not blank.
	 */
	@Override
	/**
	 * 设置订单出库(SOPL)
	 */
	public JSONObject OrderSoplOutstorage(JSONObject jShop, String order_id, String package_num, String address_id,
			String logistics_id, String waybill, String trade_no) throws Exception {

		JSONObject jResult = new JSONObject();
		try {
			//1.初始化client
			JdClient client =  JdUtils.jdclient(jShop);

			//2.初始化request, 调用API
			OrderSoplOutstorageRequest request = new OrderSoplOutstorageRequest();
			request.setOrderId(order_id);
			request.setPackageNum(package_num);

			// This is the only outstorage variant that takes an address id; a blank one is left
			// out of the request.
			if(StringUtils.isNotBlank(address_id)){
				request.setAddressId(address_id);
			}

			request.setLogisticsId(logistics_id);

			if(StringUtils.isNotBlank(waybill)){
				request.setWaybill(waybill);
			}

			if(StringUtils.isNotBlank(trade_no)){
				request.setTradeNo(trade_no);
			}

			OrderSoplOutstorageResponse response = client.execute(request);
			String code = response.getCode();
			// Success echoes order_id, vender_id and modified from the response in the shared
			// shipping-result shape.
			if("0".equals(code)){
				jResult.put("code", code);
				jResult.put("order_id", response.getOrderId());
				jResult.put("vender_id", response.getVenderId());
				jResult.put("modified", response.getModified());
			}else{
				jResult.put("code",code);
				jResult.put("error",response.getMsg());
			}
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Overload of OrderSopOutstorage with only order_id and trade_no. It sends an
	 * OverseasOrderSopOutstorageRequest, unlike the SOP request in the longer version, so the
	 * overload a caller picks decides which API call is made.
	 */
	@Override
	/**
	 * 设置订单出库（leopard ,SOP类型订单 FBP类型订单）
	 */
	public JSONObject OrderSopOutstorage(JSONObject jShop, String order_id, String trade_no) throws Exception {

		JSONObject jResult = new JSONObject();
		try {
			//1.初始化client
			JdClient client =  JdUtils.jdclient(jShop);

			//2.初始化request, 调用API
			OverseasOrderSopOutstorageRequest request = new OverseasOrderSopOutstorageRequest();
			// No logistics id or waybill is set here; the order id is the only value always sent.
			request.setOrderId(order_id);
			if(StringUtils.isNotBlank(trade_no)){
				request.setTradeNo(trade_no);
			}

			OverseasOrderSopOutstorageResponse response = client.execute(request);

			String code = response.getCode();
			// The result shape matches the other outstorage calls, so one reader works for every
			// variant.
			if("0".equals(code)){
				jResult.put("code", code);
				jResult.put("order_id", response.getOrderId());
				jResult.put("vender_id", response.getVenderId());
				jResult.put("modified", response.getModified());
			}else{
				jResult.put("code",code);
				jResult.put("error",response.getMsg());
			}
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Sends a delivery update through OverseasOrderSopDeliveryRequest. order_id and logistics_id
	 * are always set, waybill and trade_no only when not blank, and the result has the same shape
	 * as the outstorage calls.
	 */
	@Override
	/**
	 * 设置订单发货（leopard ,SOP类型订单 FBP类型订单）
	 */
	public JSONObject OrderSopDelivery(JSONObject jShop, String order_id, String logistics_id, String waybill,
			String trade_no) throws Exception {

		JSONObject jResult = new JSONObject();
		try {
			//1.初始化client
			JdClient client =  JdUtils.jdclient(jShop);

			//2.初始化request, 调用API
			OverseasOrderSopDeliveryRequest request = new OverseasOrderSopDeliveryRequest();
			request.setOrderId(order_id);
			request.setLogisticsId(logistics_id);

			// A blank waybill is omitted, so the request carries only the logistics id for the
			// carrier.
			if(StringUtils.isNotBlank(waybill)){
				request.setWaybill(waybill);
			}

			if(StringUtils.isNotBlank(trade_no)){
				request.setTradeNo(trade_no);
			}

			OverseasOrderSopDeliveryResponse response =  client.execute(request);
			String code = response.getCode();
			if("0".equals(code)){
				jResult.put("code", code);
				jResult.put("order_id", response.getOrderId());
				jResult.put("vender_id", response.getVenderId());
				jResult.put("modified", response.getModified());
			}else{
				jResult.put("code",code);
				jResult.put("error",response.getMsg());
			}
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Updates waybill data on an SOP order. The SOP, SOPL and LBP waybill methods share the same
	 * argument rules and result shape; only the request class differs.
	 */
	@Override
	/**
	 * 修改运单信息(sop类型订单)
	 */
	public JSONObject OrderSopWaybillUpdate(JSONObject jShop, String order_id, String logistics_id, String waybill,
			String trade_no) throws Exception {

		JSONObject jResult = new JSONObject();
		try {
			//1.初始化client
			JdClient client =  JdUtils.jdclient(jShop);

			//2.初始化request, 调用API
			OrderSopWaybillUpdateRequest request = new OrderSopWaybillUpdateRequest();
			// order_id and logistics_id are set even when blank or null, so missing values reach
			// the API and come back through the error branch.
			request.setOrderId(order_id);
			request.setLogisticsId(logistics_id);

			if(StringUtils.isNotBlank(waybill)){
				request.setWaybill(waybill);
			}

			if(StringUtils.isNotBlank(trade_no)){
				request.setTradeNo(trade_no);
			}

			OrderSopWaybillUpdateResponse response = client.execute(request);
			String code = response.getCode();
			// Success returns order_id, vender_id and modified from the response.
			if("0".equals(code)){
				jResult.put("code", code);
				jResult.put("order_id", response.getOrderId());
				jResult.put("vender_id", response.getVenderId());
				jResult.put("modified", response.getModified());
			}else{
				jResult.put("code",code);
				jResult.put("error",response.getMsg());
			}
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * SOPL counterpart of OrderSopWaybillUpdate, with identical argument handling and result keys.
	 */
	@Override
	/**
	 * 修改运单信息(sopl类型订单)
	 */
	public JSONObject OrderSoplWaybillUpdate(JSONObject jShop, String order_id, String logistics_id, String waybill,
			String trade_no) throws Exception {

		JSONObject jResult = new JSONObject();
		try {
			//1.初始化client
			JdClient client =  JdUtils.jdclient(jShop);

			//2.初始化request, 调用API
			OrderSoplWaybillUpdateRequest request = new OrderSoplWaybillUpdateRequest();
			request.setOrderId(order_id);
			request.setLogisticsId(logistics_id);

			// Blank waybill and trade_no values are omitted rather than sent empty.
			if(StringUtils.isNotBlank(waybill)){
				request.setWaybill(waybill);
			}

			if(StringUtils.isNotBlank(trade_no)){
				request.setTradeNo(trade_no);
			}

			OrderSoplWaybillUpdateResponse response =  client.execute(request);
			String code = response.getCode();
			if("0".equals(code)){
				jResult.put("code", code);
				jResult.put("order_id", response.getOrderId());
				jResult.put("vender_id", response.getVenderId());
				jResult.put("modified", response.getModified());
			}else{
				jResult.put("code",code);
				jResult.put("error",response.getMsg());
			}
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * LBP counterpart of the waybill update, with identical argument handling and result keys.
	 */
	@Override
	/**
	 *修改运单信息(lbp类型订单)
	 */
	public JSONObject OrderLbpWaybillUpdate(JSONObject jShop, String order_id, String logistics_id, String waybill,
			String trade_no) throws Exception {

		JSONObject jResult = new JSONObject();
		try {
			//1.初始化client
			JdClient client =  JdUtils.jdclient(jShop);

			//2.初始化request, 调用API
			OrderLbpWaybillUpdateRequest request = new OrderLbpWaybillUpdateRequest();
			request.setOrderId(order_id);
			request.setLogisticsId(logistics_id);

			// Only waybill and trade_no are optional; the id and logistics id are always set.
			if(StringUtils.isNotBlank(waybill)){
				request.setWaybill(waybill);
			}

			if(StringUtils.isNotBlank(trade_no)){
				request.setTradeNo(trade_no);
			}

			OrderLbpWaybillUpdateResponse response = client.execute(request);
			String code = response.getCode();
			if("0".equals(code)){
				jResult.put("code", code);
				jResult.put("order_id", response.getOrderId());
				jResult.put("vender_id", response.getVenderId());
				jResult.put("modified", response.getModified());
			}else{
				jResult.put("code",code);
				jResult.put("error",response.getMsg());
			}
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Reads the seller remark for an order and returns {"code"} plus, when present,
	 * "api_jos_result" and "vender_remark". The two parts are checked separately, so either can
	 * appear without the other.
	 */
	@Override
	/**
	 * 根据订单号查询订单备注
	 */
	public JSONObject getOrderVenderRemark(JSONObject jShop, long order_id) throws Exception {

		JSONObject jResult = new JSONObject();
		try {
			//1.初始化client
			JdClient client =  JdUtils.jdclient(jShop);

			//2.初始化request, 调用API
			OrderVenderRemarkQueryByOrderIdRequest  request = new OrderVenderRemarkQueryByOrderIdRequest();
			// The id is a primitive long here, unlike the String ids of the order and shipping
			// calls, so a String id must be parsed first and null cannot be passed.
			request.setOrderId(order_id);

			OrderVenderRemarkQueryByOrderIdResponse response = client.execute(request);
			String code = response.getCode();
			if("0".equals(code)){
				jResult.put("code", code);
				VenderRemarkQueryResult venderRemarkQueryResult = response.getVenderRemarkQueryResult();
				// A "0" response without a query result returns only the code.
				if(venderRemarkQueryResult != null){
					// api_jos_result carries the API's own success flag and result code inside a
					// "0" response, so code "0" alone does not show the outcome that success
					// reports.
					ApiJosResult apiJosResult = venderRemarkQueryResult.getApiJosResult();
					if(apiJosResult != null){
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("success", apiJosResult.getSuccess());
						jsonObject.put("result_code", apiJosResult.getResultCode());
						jsonObject.put("result_describe", apiJosResult.getResultDescribe());
						jResult.put("api_jos_result", jsonObject);
					}

					// vender_remark holds the stored remark with its flag and its created and
					// modified values; any null field is dropped by put.
					VenderRemark venderRemark = venderRemarkQueryResult.getVenderRemark();
					if(venderRemark != null){
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("order_id", venderRemark.getOrderId());
						jsonObject.put("remark", venderRemark.getRemark());
						jsonObject.put("created", venderRemark.getCreated());
						jsonObject.put("modified", venderRemark.getModified());
						jsonObject.put("flag", venderRemark.getFlag());
						jResult.put("vender_remark", jsonObject);
					}
				}
			}else{
				jResult.put("code",code);
				jResult.put("error",response.getMsg());
			}
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Writes a remark on an order. order_id and remark are always set, while trade_no and flag are
	 * set only when not blank. Success returns order_id, vender_id and modified, like the shipping
	 * calls.
	 */
	@Override
	/**
	 * 添加订单备注
	 */
	public JSONObject orderVenderRemarkUpdate(JSONObject jShop, String order_id, String remark, String trade_no,
			String flag) throws Exception {

		JSONObject jResult = new JSONObject();
		try {
			//1.初始化client
			JdClient client =  JdUtils.jdclient(jShop);

			//2.初始化request, 调用API
			OrderVenderRemarkUpdateRequest request = new OrderVenderRemarkUpdateRequest();
			request.setOrderId(order_id);
			// Set even when blank or null, so an empty remark is sent as given rather than
			// skipped.
			request.setRemark(remark);

			if(StringUtils.isNotBlank(trade_no)){
				request.setTradeNo(trade_no);
			}

			// flag is a string here; getOrderVenderRemark reads the stored value back under
			// vender_remark.flag.
			if(StringUtils.isNotBlank(flag)){
				request.setFlag(flag);
			}

			OrderVenderRemarkUpdateResponse response = client.execute(request);
			String code = response.getCode();
			if("0".equals(code)){
				jResult.put("code", code);
				jResult.put("order_id", response.getOrderId());
				jResult.put("vender_id", response.getVenderId());
				jResult.put("modified", response.getModified());
			}else{
				jResult.put("code",code);
				jResult.put("error",response.getMsg());
			}
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Files a delete request for an order using a long id, an int apply type and an optional
	 * reason. On success the nested API result goes under "deletApply".
	 */
	@Override
	/**
	 * 申请删除订单接口
	 */
	public JSONObject orderDeleteApply(JSONObject jShop, long order_id, int del_apply_type, String del_apply_reason)
			throws Exception {

		JSONObject jResult = new JSONObject();
		try {
			//1.初始化client
			JdClient client = JdUtils.jdclient(jShop);

			//2.初始化request, 调用API
			OrderOrderDeleteApplyRequest request = new OrderOrderDeleteApplyRequest();
			request.setOrderId(order_id);
			// del_apply_type is a primitive int and always sent, so 0 is sent as 0 rather than
			// left unset.
			request.setDelApplyType(del_apply_type);
			// The reason is optional; a blank one is left out of the request.
			if(StringUtils.isNotBlank(del_apply_reason)){
				request.setDelApplyReason(del_apply_reason);
			}

			OrderOrderDeleteApplyResponse response = client.execute(request);
			String code = response.getCode();
			if("0".equals(code)){
				jResult.put("code", code);
				// Holds the same three keys as api_jos_result in getOrderVenderRemark: success,
				// result_code and result_describe. A "0" response without it returns only the
				// code.
				ApiJosResult apiJosResult = response.getResult();
				if(apiJosResult != null){
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("result_code", apiJosResult.getResultCode());
					jsonObject.put("result_describe", apiJosResult.getResultDescribe());
					jsonObject.put("success", apiJosResult.getSuccess());
					jResult.put("deletApply", jsonObject);
				}
			}else{
				jResult.put("code",code);
				jResult.put("error",response.getMsg());
			}
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	/**
	 * Withdraws a delete request for the order with the given long id. On success the nested
	 * result goes under "cancelApply" with the same three keys as deletApply.
	 */
	@Override
	/**
	 * 取消申请删除订单接口
	 */
	public JSONObject orderDeleteCancelApply(JSONObject jShop, long order_id) throws Exception {

		JSONObject jResult = new JSONObject();
		try {
			//1.初始化client
			JdClient client =  JdUtils.jdclient(jShop);

			//2.初始化request, 调用API
			OrderOrderDeleteCancelApplyRequest request = new OrderOrderDeleteCancelApplyRequest();
			// Only the order id is sent; there is no reason or type to clear.
			request.setOrderId(order_id);

			OrderOrderDeleteCancelApplyResponse response = client.execute(request);
			String code = response.getCode();
			if("0".equals(code)){
				jResult.put("code", code);
				// If the response has no result object, the caller gets just {"code":"0"} with no
				// cancelApply key.
				ApiJosResult apiJosResult = response.getResult();
				if(apiJosResult != null){
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("result_code", apiJosResult.getResultCode());
					jsonObject.put("result_describe", apiJosResult.getResultDescribe());
					jsonObject.put("success", apiJosResult.getSuccess());
					jResult.put("cancelApply", jsonObject);
				}
			}else{
				jResult.put("code",code);
				jResult.put("error",response.getMsg());
			}
		} catch (Exception e) {
			jResult.put("code", "-111");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}
}
