/*
 * Builds a reduced JSON view of an order for an open API response, copying only the fields a
 * caller asked for. The caller first turns a comma-separated field list into a returnColumns
 * object with getReturnColumns. It may then load a stored default filter and, when the filter
 * needs building names, a building-region table. It passes all of these with the order to
 * getSmallOrder. That method checks each field through isReturn and hands nested parts (consignee,
 * invoice, items, logistics, payment records) to helpers, which look up users, products,
 * logistics, cards and region names through the module engines. The class has no fields, and every
 * method is static and builds new JSON from its arguments.
 */
package net.taltevan.isone.open.order;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.card.CardHandler;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.PackOrderUtil;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.user.DeliveryAddressUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The public entry points are getOrderDefaultReturnFilter, getBuildingRegionArgs and
 * getSmallOrder. The remaining helpers are package-private or private, so only this package can
 * call them.
 */
public class AbstractOrderGet {

	/**
	 * Produces an object whose keys are the requested names, each mapped to "1", so later checks
	 * only need returnColumns.isNull(key). A blank list falls back to "orderId" alone. Pieces are
	 * not trimmed: "orderId,,items" gives {"orderId":"1","items":"1"} because the empty middle
	 * piece is skipped, but " items" with a leading space would become its own key and match
	 * nothing. Duplicate names just overwrite the same key.
	 */
	static JSONObject getReturnColumns(String fields) throws Exception {

		JSONObject returnColumns = new JSONObject();

		if (StringUtils.isBlank(fields)) {
			fields = "orderId";
		}

		String[] fieldList = fields.split("[,]");
		for (String field : fieldList) {
			if (StringUtils.isBlank(field)) {
				continue;
			}
			returnColumns.put(field, "1");
		}

		return returnColumns;
	}

	/**
	 * Reads the filter text stored under a fixed flex-object key and parses it. Missing or blank
	 * content returns null, which isReturn treats as no restriction at all. Text that is not valid
	 * JSON makes the JSONObject constructor throw.
	 */
	public static JSONObject getOrderDefaultReturnFilter() throws Exception {
		String s = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(
				"OpenAPI_OrderDefaultReturnFilter_100");
		if (StringUtils.isNotBlank(s)) {
			return new JSONObject(s);
		}
		return null;
	}

	/**
	 * Loads the building-region table only when the filter asks for consignee.buildingName, so
	 * callers that never show building names skip the lookup. When this returns null, getConsignee
	 * writes an empty buildingName.
	 */
	public static JSONObject getBuildingRegionArgs(JSONObject jReturnColumnFilter) throws Exception {

		if (!isReturnBuildingName(jReturnColumnFilter)) {
			return null;
		}

		String s = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent("hdBuildingRegion_100");
		if (StringUtils.isNotBlank(s)) {
			return new JSONObject(s);
		}
		return null;

	}

	/**
	 * Returns true only when the filter holds a "consignee" object whose "buildingName" entry is
	 * true. A null filter, a missing consignee object or a missing flag all give false.
	 */
	static boolean isReturnBuildingName(JSONObject jReturnColumnFilter) throws Exception {
		if (jReturnColumnFilter == null) {
			return false;
		}

		JSONObject jConsignee = jReturnColumnFilter.optJSONObject("consignee");
		if (jConsignee == null) {
			return false;
		}
		return jConsignee.optBoolean("buildingName");
	}

	/**
	 * Order-level gate. A key passes only if the caller listed it in returnColumns and, when the
	 * filter has an "orderReturns" object, that object also marks it true. With no filter or no
	 * orderReturns, every listed key passes. Example: fields "orderId,payState" with orderReturns
	 * {"orderId":true} returns orderId only. A key absent from orderReturns counts as false.
	 */
	static boolean isReturn(JSONObject returnColumns, JSONObject jReturnColumnFilter, String key) throws Exception {

		if (returnColumns.isNull(key)) {
			return false;
		}

		JSONObject jOrderReturns = null;
		if (jReturnColumnFilter != null) {
			jOrderReturns = jReturnColumnFilter.optJSONObject("orderReturns");
		}
		return (jOrderReturns == null || jOrderReturns.optBoolean(key));
	}

	/**
	 * Item-level gate. Only the filter's "itemReturns" object decides here, and returnColumns is
	 * ignored, so with no filter every item field passes. This is why getItems checks
	 * returnColumns on its own for the few item fields that must be requested explicitly, such as
	 * erpUnitPrice, skuOuterId and erpPromotionId.
	 */
	static boolean isReturn(JSONObject jReturnColumnFilter, String key) throws Exception {

		JSONObject jItemReturns = null;
		if (jReturnColumnFilter != null) {
			jItemReturns = jReturnColumnFilter.optJSONObject("itemReturns");
		}
		return (jItemReturns == null || jItemReturns.optBoolean(key));
	}

	public static JSONObject getSmallOrder(JSONObject jOrder, JSONObject returnColumns, JSONObject jReturnColumnFilter,
			JSONObject jBuildingRegion) throws Exception {

		JSONObject smallOrder = new JSONObject();

		// A null order, a null column set or an empty column set all yield an empty object rather
		// than an error.
		if (jOrder == null || returnColumns == null || returnColumns.length() == 0) {
			return smallOrder;
		}

		String orderId = OrderUtil.getOrderId(jOrder);
		String sellerId = OrderUtil.getSellerId(jOrder);

		// The states object is read once and shared by the payState and processState branches
		// further down.
		JSONObject jStates = OrderUtil.getStates(jOrder);

		if (isReturn(returnColumns, jReturnColumnFilter, "orderId")) {
			smallOrder.put("orderId", orderId);
		}
		if (isReturn(returnColumns, jReturnColumnFilter, "orderAliasCode")) {
			smallOrder.put("orderAliasCode", OrderUtil.getOrderAliasCode(jOrder));
		}
		if (isReturn(returnColumns, jReturnColumnFilter, "outerOrderId")) {
			// outerOrderId is filled from the same alias-code accessor as orderAliasCode, so both
			// keys carry the same value.
			smallOrder.put("outerOrderId", OrderUtil.getOrderAliasCode(jOrder));
		}
		if (isReturn(returnColumns, jReturnColumnFilter, "sellerId")) {
			smallOrder.put("sellerId", sellerId);
		}

		if (isReturn(returnColumns, jReturnColumnFilter, "orderType")) {
			smallOrder.put("orderType", OrderUtil.getOrderType(jOrder).name());
		}

		// 下单时间
		if (isReturn(returnColumns, jReturnColumnFilter, "createTime")) {
			smallOrder.put("createTime", OrderUtil.getOrderCreateTime(jOrder));
		}
		// 标记为确认的时间
		if (isReturn(returnColumns, jReturnColumnFilter, "confirmTime")) {
			smallOrder.put("confirmTime", OrderUtil.getOrderConfirmDateTime(jOrder));
		}
		// 支付完成时间
		if (isReturn(returnColumns, jReturnColumnFilter, "payTime")) {
			smallOrder.put("payTime", OrderUtil.getOrderPayTime(jOrder));
		}
		// 标记为发货的时间
		if (isReturn(returnColumns, jReturnColumnFilter, "shippedTime")) {
			smallOrder.put("shippedTime", OrderUtil.getOrderShippedTime(jOrder));
		}
		// 标记为签收的时间
		if (isReturn(returnColumns, jReturnColumnFilter, "signedTime")) {
			smallOrder.put("signedTime", OrderUtil.getOrderSignedTime(jOrder));
		}
		if (isReturn(returnColumns, jReturnColumnFilter, "lastModifyTime")) {
			// optLong returns 0 when the field is missing or not numeric, so such orders get an
			// empty string instead of a formatted date.
			long lastModifyTime = jOrder.optLong("lastModifyTime");
			if (lastModifyTime > 0) {
				smallOrder.put("lastModifyTime", DateUtil.getLongDate(lastModifyTime));
			} else {
				smallOrder.put("lastModifyTime", "");
			}
		}

		// 订单来源
		if (isReturn(returnColumns, jReturnColumnFilter, "source")) {
			// The output key "source" is read from the order's "orderSource" field.
			smallOrder.put("source", jOrder.optString("orderSource"));
		}

		// 订单说明
		if (isReturn(returnColumns, jReturnColumnFilter, "description")) {
			String description = "";
			JSONObject jDesc = OrderUtil.getOrderDescription(jOrder);
			if (jDesc != null) {
				description = jDesc.optString("info");
			}
			smallOrder.put("description", description);
		}

		JSONObject jBuyerUser = null;

		// The buyer id is read unconditionally, but the member-service lookup below runs only when
		// buyerMobile is requested.
		String buyerUserId = OrderUtil.getBuyerId(jOrder);
		if (isReturn(returnColumns, jReturnColumnFilter, "buyerUserId")) {
			smallOrder.put("buyerUserId", buyerUserId);
		}
		if (isReturn(returnColumns, jReturnColumnFilter, "buyerMobile")) {
			if (jBuyerUser == null) {
				jBuyerUser = IsoneModulesEngine.memberService.getUser(buyerUserId);
			}
			if (jBuyerUser != null) {
				// The mobile number is read from the user field spelled "mobilPhone". A user that
				// cannot be found yields an empty string.
				smallOrder.put("buyerMobile", jBuyerUser.optString("mobilPhone"));
			} else {
				smallOrder.put("buyerMobile", "");
			}
		}

		if (isReturn(returnColumns, jReturnColumnFilter, "consignee")) {
			// The filter and the building table are passed through so getConsignee can decide
			// whether to add buildingName and resolve it from the region id.
			smallOrder.put("consignee", getConsignee(jOrder, jReturnColumnFilter, jBuildingRegion));
		}

		if (isReturn(returnColumns, jReturnColumnFilter, "invoice")) {
			smallOrder.put("invoice", getInvoice(jOrder));
		}

		if (isReturn(returnColumns, jReturnColumnFilter, "items")) {
			// Items get both returnColumns and the filter because item fields use the item gate
			// for most keys and the order gate for a few, such as promotionId, weight and volume.
			smallOrder.put("items", getItems(jOrder, returnColumns, jReturnColumnFilter));
		}

		if (isReturn(returnColumns, jReturnColumnFilter, "payState")) {
			OrderState state = OrderUtil.getPayStateValue(jStates);
			// A pay state of p1 is reported as p200. Every other state is passed through by name.
			if (state.equals(OrderState.p1)) {
				state = OrderState.p200;
			}
			smallOrder.put("payState", state.name());
		}

		if (isReturn(returnColumns, jReturnColumnFilter, "processState")) {
			OrderState state = OrderUtil.getProcessStateValue(jStates);
			// For the process state, p1 is reported as p100 instead.
			if (state.equals(OrderState.p1)) {
				state = OrderState.p100;
			}
			smallOrder.put("processState", state.name());
		}

		// This value is read even when isDeliveryPoint itself is not returned, because the
		// deliveryPoint branch depends on it. optString gives "" when the field is absent, so the
		// equals call never sees null.
		String isDeliveryPoint = jOrder.optString("isDeliveryPoint"); // 1:自提

		if (isReturn(returnColumns, jReturnColumnFilter, "isDeliveryPoint")) {
			smallOrder.put("isDeliveryPoint", isDeliveryPoint);
		}

		// The delivery point is added only when the order's flag is exactly "1", even if the
		// caller requested it.
		if (isReturn(returnColumns, jReturnColumnFilter, "deliveryPoint") && (isDeliveryPoint.equals("1"))) {
			smallOrder.put("deliveryPoint", getDeliveryPoint(jOrder));
		}

		if (isReturn(returnColumns, jReturnColumnFilter, "logistics")) {
			smallOrder.put("logistics", getLogistics(jOrder));
		}

		if (isReturn(returnColumns, jReturnColumnFilter, "payType")) {
			smallOrder.put("payType", OrderUtil.getOrderPayType(jOrder));
		}

		// 订单实际支付金额以及 待支付金额
		if (isReturn(returnColumns, jReturnColumnFilter, "payRecs")) {
			// Order pay records come first, and the update pay records are appended after them in
			// their own order, producing one combined array.
			JSONArray payRecs = getPayRecs(jOrder, returnColumns);
			JSONArray updatePayRecs = getUpdatePayRecs(jOrder, returnColumns);
			for (int i = 0; i < updatePayRecs.length(); i++) {
				payRecs.put(updatePayRecs.optJSONObject(i));
			}
			smallOrder.put("payRecs", payRecs);
		}

		// The price info is fetched once and shared by all the price fields below.
		JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);

		// 商品金额
		if (isReturn(returnColumns, jReturnColumnFilter, "totalProductPrice")) {
			smallOrder.put("totalProductPrice",
					OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderPriceKey.totalProductPrice));
		}
		// 物流费
		if (isReturn(returnColumns, jReturnColumnFilter, "totalDeliveryPrice")) {
			smallOrder
					.put("totalDeliveryPrice", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderPriceKey.totalDeliveryPrice));
		}
		// 订单金额
		if (isReturn(returnColumns, jReturnColumnFilter, "totalOrderPrice")) {
			smallOrder.put("totalOrderPrice", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderPriceKey.totalOrderPrice));
		}
		// 商品优惠
		if (isReturn(returnColumns, jReturnColumnFilter, "totalProductPreferPrice")) {
			smallOrder.put("totalProductPreferPrice", getTotalProductPreferPrice(jPriceInfo));
		}
		// 物流费优惠
		if (isReturn(returnColumns, jReturnColumnFilter, "totalDeliveryPreferPrice")) {
			smallOrder.put("totalDeliveryPreferPrice", getTotalDeliveryPreferPrice(jPriceInfo));
		}
		// 订单优惠
		if (isReturn(returnColumns, jReturnColumnFilter, "totalOrderPreferPrice")) {
			smallOrder.put("totalOrderPreferPrice", getTotalOrderPreferPrice(jPriceInfo));
		}
		// 订单实付
		if (isReturn(returnColumns, jReturnColumnFilter, "totalOrderPayPrice")) {
			smallOrder.put("totalOrderPayPrice", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice));
		}
		// 待支付
		if (isReturn(returnColumns, jReturnColumnFilter, "totalOrderNeedPayPrice")) {
			smallOrder.put("totalOrderNeedPayPrice",
					OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice));
		}
		// 订单实际交易金额
		if (isReturn(returnColumns, jReturnColumnFilter, "totalOrderRealPrice")) {
			smallOrder.put("totalOrderRealPrice",
					OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderPriceKey.totalOrderRealPrice));
		}

		// 物流费支付记录
		if (isReturn(returnColumns, jReturnColumnFilter, "deliveryFeePayRecs")) {
			// The field is expected to be a map from pay interface id to amount. An absent or
			// empty map leaves the key out entirely rather than writing an empty array.
			JSONObject jDeliveryFeePayRecs = jOrder.optJSONObject("deliveryFeePayRecs");
			if (jDeliveryFeePayRecs != null && jDeliveryFeePayRecs.length() > 0) {
				smallOrder.put("deliveryFeePayRecs", getDeliveryFeePayRecs(jOrder, jDeliveryFeePayRecs, returnColumns));
			}
		}

		// isFirstOrder is added whenever the order qualifies, regardless of the requested columns
		// or the filter, and it is never written as false.
		if (OrderUtil.isFirstOrder(jOrder)) {
			smallOrder.put("isFirstOrder", true);
		}

		return smallOrder;
	}

	/**
	 * Turns the per-interface delivery-fee map into an array of records, enriching each one from
	 * the first order pay record with the same payInterfaceId. A blank or "NaN" amount becomes
	 * "0". Example: {"a":"NaN"} gives {payInterfaceId:"a", amount:"0"}, plus payRecId, paymentName
	 * and state when an order pay record for "a" exists. The caller guarantees the map is
	 * non-empty, because getNames returns null for an empty object.
	 */
	static JSONArray getDeliveryFeePayRecs(JSONObject jOrder, JSONObject jDeliveryFeePayRecs, JSONObject returnColumns)
			throws Exception {

		JSONArray jPayRecs = new JSONArray();

		JSONArray jOrderPayRecs = OrderUtil.getPayRecArrayInfo(jOrder);

		String[] names = JSONObject.getNames(jDeliveryFeePayRecs);

		for (String payInterfaceId : names) {
			String fMoneyAmount = jDeliveryFeePayRecs.optString(payInterfaceId);
			if (StringUtils.isBlank(fMoneyAmount) || fMoneyAmount.equals("NaN")) {
				fMoneyAmount = "0";
			}
			JSONObject jPayRec = getOrderPayRec(jOrderPayRecs, payInterfaceId);
			JSONObject jSmallPayRec = new JSONObject();

			jSmallPayRec.put("payInterfaceId", payInterfaceId);
			jSmallPayRec.put("amount", fMoneyAmount);
			if (jPayRec != null) {
				jSmallPayRec.put("payRecId", jPayRec.optString("payRecId"));
				jSmallPayRec.put("paymentName", jPayRec.optString("paymentName"));
				jSmallPayRec.put("state", jPayRec.optString("state"));
				// The serial number is written under "tradeNo" when tradeNo was requested and
				// under "tranSerialNo" otherwise. It is the same value either way.
				if (!returnColumns.isNull("tradeNo")) {
					jSmallPayRec.put("tradeNo", jPayRec.optString("tranSerialNo"));
				} else {
					jSmallPayRec.put("tranSerialNo", jPayRec.optString("tranSerialNo"));
				}
			}

			jPayRecs.put(jSmallPayRec);
		}

		return jPayRecs;
	}

	static JSONObject getConsignee(JSONObject jOrder, JSONObject jReturnColumnFilter, JSONObject jBuildingRegion)
			throws Exception {

		JSONObject jConsignee = new JSONObject();

		JSONObject jDeliveryInfo = OrderUtil.getDeliveryInfo(jOrder);
		JSONObject jDeliveryExtInfo = OrderUtil.getDeliveryInfoExt(jOrder);

		if (jDeliveryInfo != null) {
			String regionId = jDeliveryInfo.optString("regionId");
			// The region path is built from the region column, skipping its first level and
			// joining the names with spaces, then split back into an array.
			String regionPath = IsoneBaseEngine.columnService
					.getColumnNamePathWithoutFirst(regionId, "col_region", " ");
			String[] regions = DeliveryAddressUtil.getProvinceCityAndCounty(regionPath, " ");

			jConsignee.put("userName", jDeliveryInfo.optString("userName"));
			jConsignee.put("idCard", jDeliveryInfo.optString("identityNumber"));
			jConsignee.put("address", jDeliveryInfo.optString("address"));
			jConsignee.put("phone", jDeliveryInfo.optString("phone"));
			jConsignee.put("mobile", jDeliveryInfo.optString("mobile"));
			jConsignee.put("postcode", jDeliveryInfo.optString("postalCode"));
			jConsignee.put("regionPath", regionPath);
			jConsignee.put("regionId", regionId);

			// These blanks are set first so that region1 to region3 always exist, even when the
			// split returns null or fewer than two entries.
			jConsignee.put("region1", "");
			jConsignee.put("region2", "");
			jConsignee.put("region3", "");

			if (regions != null) {

				// Index 0 is never copied, and indexes 1 to 3 fill region1 to region3 as far as
				// the array reaches. Example: a length-3 array gives region1=regions[1],
				// region2=regions[2] and region3="".
				if (regions.length > 3) {
					jConsignee.put("region1", regions[1]);
					jConsignee.put("region2", regions[2]);
					jConsignee.put("region3", regions[3]);
				} else if (regions.length > 2) {
					jConsignee.put("region1", regions[1]);
					jConsignee.put("region2", regions[2]);
					jConsignee.put("region3", "");
				} else if (regions.length > 1) {
					jConsignee.put("region1", regions[1]);
					jConsignee.put("region2", "");
					jConsignee.put("region3", "");
				}
			}

			// 身份证
			String idCardPicUpdateTime = jDeliveryInfo.optString("idCardPicUpdateTime");
			String idCardFrontPic = jDeliveryInfo.optString("idCardFrontPic");
			String idCardBackPic = jDeliveryInfo.optString("idCardBackPic");

			if (StringUtils.isNotBlank(idCardFrontPic)) {
				jConsignee.put("idCardFrontPic", IsoneBaseEngine.fileService.getFullPath(idCardFrontPic));
			}

			if (StringUtils.isNotBlank(idCardBackPic)) {
				jConsignee.put("idCardBackPic", IsoneBaseEngine.fileService.getFullPath(idCardBackPic));
			}

			if (StringUtils.isNotBlank(idCardPicUpdateTime)) {
				// The update time is stored as a numeric string. A non-numeric value makes
				// Long.parseLong throw NumberFormatException, which aborts the whole order.
				jConsignee.put("idCardPicUpdateTime", DateUtil.getLongDate(Long.parseLong(idCardPicUpdateTime)));
			}

			if (isReturnBuildingName(jReturnColumnFilter)) {
				String buildingName = "";
				if (jBuildingRegion != null) {
					// The table's "values" object maps a region id to a pipe-separated string. A
					// name is taken only when that string has exactly two parts. "12|Tower A"
					// gives "Tower A". A missing region gives "", which splits into one part, so
					// the name stays blank, and "a|b|c" also stays blank.
					JSONObject buildingValues = jBuildingRegion.optJSONObject("values");
					if (buildingValues != null) {
						String buildingValue = buildingValues.optString(regionId);
						String[] buildingValue1 = buildingValue.split("[|]");
						if (buildingValue1.length == 2) {
							buildingName = buildingValue1[1];
						}
					}
				}

				jConsignee.put("buildingName", buildingName);
			}
		}
		// The extended delivery info is copied even when the main delivery info is null, so the
		// result can hold only deliveryTime and description.
		if (jDeliveryExtInfo != null) {
			jConsignee.put("deliveryTime", jDeliveryExtInfo.optString("deliveryTimeKey"));
			jConsignee.put("description", jDeliveryExtInfo.optString("description"));
		}
		return jConsignee;
	}

	/**
	 * With no invoice info the result is an empty object. A blank needInvoiceKey counts as "no",
	 * and any value other than exactly "yes" reports needInvoice "no" without further details.
	 */
	static JSONObject getInvoice(JSONObject jOrder) throws Exception {

		JSONObject jInvoice = new JSONObject();
		JSONObject jInvoiceInfo = OrderUtil.getInvoiceInfo(jOrder);

		if (jInvoiceInfo != null) {
			String needInvoice = jInvoiceInfo.optString("needInvoiceKey");
			if (StringUtils.isBlank(needInvoice)) {
				needInvoice = "no";
			}

			if (needInvoice.equals("yes")) {

				String invoiceTitle = jInvoiceInfo.optString("invoiceTitle");
				if (StringUtils.isBlank(invoiceTitle)) {
					// When the invoice title is blank, the invoice user name is used as the title.
					invoiceTitle = jInvoiceInfo.optString("invoiceUserName");
				}

				jInvoice.put("needInvoice", "yes");
				jInvoice.put("invoiceType", jInvoiceInfo.optString("invoiceTypeKey"));
				jInvoice.put("invoiceTitle", invoiceTitle);
				jInvoice.put("invoiceContent", jInvoiceInfo.optString("invoiceContent"));
				jInvoice.put("invoiceDescription", jInvoiceInfo.optString("invoiceDescription"));

			} else {
				jInvoice.put("needInvoice", "no");
			}

		}

		return jInvoice;
	}

	static JSONArray getItems(JSONObject jOrder, JSONObject returnColumns, JSONObject jReturnColumnFilter)
			throws Exception {

		JSONArray itemList = new JSONArray();

		JSONArray orderItems = OrderUtil.getItems(jOrder);

		String orderId = OrderUtil.getOrderId(jOrder);

		// The order's logistics are fetched once, outside the item loop, and each item then picks
		// its own entry through getItemLogistics. The rule results are likewise read once and
		// reused for every item.
		JSONObject jLogistics = IsoneOrderEngine.orderLogisticsService.getLogistics(orderId);
		
		JSONArray jRuleResults = jOrder.optJSONArray("ruleResults");

		for (int i = 0; i < orderItems.length(); i++) {

			JSONObject jItem = orderItems.optJSONObject(i);

			String productId = OrderItemUtil.getProductId(jItem);

			JSONObject jItemPriceInfo = OrderItemUtil.getItemPriceInfo(jItem);

			OrderItemUtil.checkItemIsVirtual(jItem);
			
			
			JSONObject jSmallItem = new JSONObject();

			if (isReturn(jReturnColumnFilter, "productId")) {
				jSmallItem.put("productId", productId);
			}
			if (isReturn(jReturnColumnFilter, "itemId")) {
				jSmallItem.put("itemId", OrderItemUtil.getOrderItemId(jItem));
			}
			if (isReturn(jReturnColumnFilter, "skuId")) {
				jSmallItem.put("skuId", OrderItemUtil.getSkuId(jItem));
			}

			// outerId takes the newest real SKU id, while vOuterId takes the plain real SKU id.
			if (isReturn(jReturnColumnFilter, "outerId")) {
				jSmallItem.put("outerId", OrderItemUtil.getNewestRealSkuId(jItem));
			}

			if (isReturn(jReturnColumnFilter, "vOuterId")) {
				jSmallItem.put("vOuterId", OrderItemUtil.getRealSkuId(jItem));
			}

			if (isReturn(jReturnColumnFilter, "attrsValue")) {
				jSmallItem.put("attrsValue", OrderItemUtil.getItemAttrValues(jItem));
			}

			if (isReturn(jReturnColumnFilter, "inputOnlyAttrsValue")) {
				jSmallItem.put("inputOnlyAttrsValue", OrderItemUtil.getItemInputOnlyAttrValues(jItem));
			}

			// This runs after the skuId branch, so when skuOuterId is requested it replaces skuId
			// with the real SKU id. It adds skuId even when the item filter excluded it.
			if (!returnColumns.isNull("skuOuterId")) {
				jSmallItem.put("skuId", OrderItemUtil.getRealSkuId(jItem));
			}

			if (isReturn(jReturnColumnFilter, "skuName")) {
				jSmallItem.put("skuName", OrderItemUtil.getItemName(jItem));
			}

			if (isReturn(jReturnColumnFilter, "amount")) {
				jSmallItem.put("amount", OrderItemUtil.getItemAmount(jItem));
			}

			if (isReturn(jReturnColumnFilter, "supplyPrice")) {
				jSmallItem.put("supplyPrice",
						OrderPriceUtil.getPriceFormatValue(jItemPriceInfo, OrderItemPriceKey.supplyPrice));
			}

			// 市场参考价
			if (isReturn(jReturnColumnFilter, "marketPrice")) {
				jSmallItem.put("marketPrice",
						OrderPriceUtil.getPriceFormatValue(jItemPriceInfo, OrderItemPriceKey.marketPrice));
			}

			// 原始单价
			if (isReturn(jReturnColumnFilter, "originalUnitPrice")) {
				jSmallItem.put("originalUnitPrice",
						OrderPriceUtil.getPriceFormatValue(jItemPriceInfo, OrderItemPriceKey.originalUnitPrice));
			}

			// ERP 下发的原始价格
			if (!returnColumns.isNull("erpUnitPrice")
					&& isReturn(jReturnColumnFilter, "erpUnitPrice")) {
				jSmallItem.put("erpUnitPrice",
						OrderPriceUtil.getPriceFormatValue(jItemPriceInfo, OrderItemPriceKey.erpUnitPrice));
			}

			if (isReturn(jReturnColumnFilter, "unitPrice")) {
				jSmallItem.put("unitPrice",
						OrderPriceUtil.getPriceFormatValue(jItemPriceInfo, OrderItemPriceKey.unitPrice));
			}
			if (isReturn(jReturnColumnFilter, "totalPrice")) {
				jSmallItem.put("totalPrice",
						OrderPriceUtil.getPriceFormatValue(jItemPriceInfo, OrderItemPriceKey.totalPrice));
			}

			if (isReturn(jReturnColumnFilter, "isVirtual")) {
				jSmallItem.put("isVirtual", OrderItemUtil.checkItemIsVirtual(jItem));
			}

			if (isReturn(jReturnColumnFilter, "isPresent")) {
				jSmallItem.put("isPresent", OrderItemUtil.checkItemIsPresent(jItem));
			}
			if (isReturn(jReturnColumnFilter, "isLowPrice")) {
				jSmallItem.put("isLowPrice", OrderItemUtil.checkItemIsLowPrice(jItem));
			}

			if (isReturn(jReturnColumnFilter, "categoryId")) {
				jSmallItem.put("categoryId", OrderItemUtil.getItemCategory(jItem));
			}

			if (isReturn(jReturnColumnFilter, "parentId")) {
				jSmallItem.put("parentId", OrderItemUtil.getOrderParentItemId(jItem));
			}

			// The recharge data is stored as a separate order record keyed by the raw item id plus
			// "_rechargeOrderItem". This lookup runs for every item with a non-blank id, whether
			// or not any of its fields end up being returned.
			String itemId = jItem.optString("itemId");
			if (StringUtils.isNotBlank(itemId)) {
				JSONObject rechargeOrderItemInfo = IsoneOrderEngine.orderService.getOrder(itemId
						+ "_rechargeOrderItem");
				if (rechargeOrderItemInfo != null && rechargeOrderItemInfo.length() > 0) {
					String rechargeOrderItem = rechargeOrderItemInfo.optString("rechargeOrderItem");
					if (StringUtils.isNotBlank(rechargeOrderItem)
							&& isReturn(jReturnColumnFilter, "rechargeOrderItem")) {
						jSmallItem.put("rechargeOrderItem", rechargeOrderItem);
					}

					String upgradeUserId = rechargeOrderItemInfo.optString("upgradeUserId");
					if (StringUtils.isNotBlank(upgradeUserId) && isReturn(jReturnColumnFilter, "upgradeUserId")) {
						jSmallItem.put("upgradeUserId", upgradeUserId);
					}

					String upgradeGroupId = rechargeOrderItemInfo.optString("upgradeGroupId");
					if (StringUtils.isNotBlank(upgradeGroupId) && isReturn(jReturnColumnFilter, "upgradeGroupId")) {
						jSmallItem.put("upgradeGroupId", upgradeGroupId);
					}
				}
			}

			// The ERP promotion id is computed only when explicitly requested, and it is then also
			// subject to the item gate.
			if (!returnColumns.isNull("erpPromotionId")) {
				String erpPromotionId = getErpPromotionId(jRuleResults, jItem);
				if (isReturn(jReturnColumnFilter, "erpPromotionId")) {
					jSmallItem.put("erpPromotionId", erpPromotionId);
				}
			}
			
			// promotionId, itemPayRecs, weight and volume use the order-level gate, so they must
			// be listed in returnColumns and are filtered by orderReturns, not itemReturns.
			if (isReturn(returnColumns, jReturnColumnFilter, "promotionId")) {
				String promotionId = getPromotionId(jRuleResults, jItem);
				jSmallItem.put("promotionId", promotionId);
			}

			if (isReturn(returnColumns, jReturnColumnFilter, "itemPayRecs")) {
				JSONArray itemPayRecs = getItemPayRecs(jItem, jOrder, returnColumns);
				// The field is requested as "itemPayRecs" but written under "payRecs".
				jSmallItem.put("payRecs", itemPayRecs);
			}

			JSONObject jProduct = null;
			// 商品重量
			if (isReturn(returnColumns, jReturnColumnFilter, "weight")) {
				// The product is loaded at most once per item. getProduct reuses the object loaded
				// for weight when volume is also requested.
				jProduct = getProduct(productId, null);
				jSmallItem.put("weight", jProduct.optString("weight"));
			}

			if (isReturn(returnColumns, jReturnColumnFilter, "volume")) {
				jProduct = getProduct(productId, jProduct);
				jSmallItem.put("volume", jProduct.optString("volume"));
			}
			
			// This "logistics" key is checked through the item gate. On the order level, the same
			// key selects the order-wide logistics array instead.
			if (isReturn(jReturnColumnFilter, "logistics")) {
				JSONObject jItemLogistics = getItemLogistics(jLogistics, itemId);
				jSmallItem.put("logistics", jItemLogistics);
			}

			itemList.put(jSmallItem);

		}

		return itemList;
	}
	
	/**
	 * Returns the given product when one was already loaded, and otherwise fetches it by id.
	 */
	static JSONObject getProduct(String productId, JSONObject jProduct)
			throws Exception {

		if (jProduct == null) {
			jProduct = IsoneModulesEngine.productService.getProduct(productId);
		}
		
		return jProduct;
	}
	/**
	 * Collects the ruleIds of every "pds" rule whose comma-separated itemIds contains this item's
	 * id, joined by commas in array order. Matching is exact and untrimmed, so "i1, i2" does not
	 * match "i2". Example: rules {itemIds:"i1,i2", ruleId:"r1"} and {itemIds:"i2", ruleId:"r2"}
	 * give "r1,r2" for item i2. No match, or a null input, gives "".
	 */
	static String getPromotionId(JSONArray jRuleResults, JSONObject jItem) throws Exception {
		String promotionId = "";

		if (jRuleResults == null || jItem == null) {
			return promotionId;
		}

		String itemId = OrderItemUtil.getOrderItemId(jItem);

		for (int i = 0; i < jRuleResults.length(); i++) {
			JSONObject jRuleResult = jRuleResults.optJSONObject(i);
			if (jRuleResult != null) {
				String ruleType = jRuleResult.optString("ruleType");
				if (ruleType.equals("pds")) {
					String itemIds = jRuleResult.optString("itemIds");
					if (StringUtils.isBlank(itemIds)) {
						continue;
					}
					boolean isMatch = false;
					String[] ids = itemIds.split("[,]");
					for (int j = 0; j < ids.length; j++) {
						String tempItemId = ids[j];
						if (tempItemId.equals(itemId)) {
							isMatch = true;
							break;
						}
					}

					if (isMatch) {
						String ruleId = jRuleResult.optString("ruleId");
						if (StringUtils.isNotBlank(ruleId)) {
							if (promotionId.length() > 0) {
								promotionId = promotionId + "," + ruleId;
							} else {
								promotionId = promotionId + ruleId;
							}
						}
					}
				}
			}
		}
		return promotionId;
	}

	/**
	 * Precedence is the item's own erpPromotionId, then the one in its dynamic values, and only
	 * then a scan of the rule results. The scan uses the same "pds" matching as getPromotionId but
	 * collects each matching rule's erpPromotionId. A null rule list at that point gives "".
	 */
	static String getErpPromotionId(JSONArray jRuleResults, JSONObject jItem) throws Exception {

		String erpPromotionId = jItem.optString("erpPromotionId");
		if (StringUtils.isNotBlank(erpPromotionId)) {
			return erpPromotionId;
		}

		JSONObject jItemDynaValues = OrderItemUtil.getItemDynaValues(jItem);
		if (jItemDynaValues != null) {
			erpPromotionId = jItemDynaValues.optString("erpPromotionId");
			if (StringUtils.isNotBlank(erpPromotionId)) {
				return erpPromotionId;
			}

		}

		if (jRuleResults == null) {
			return "";
		}

		String itemId = OrderItemUtil.getOrderItemId(jItem);

		for (int i = 0; i < jRuleResults.length(); i++) {
			JSONObject jRuleResult = jRuleResults.optJSONObject(i);
			if (jRuleResult != null) {
				String ruleType = jRuleResult.optString("ruleType");
				if (ruleType.equals("pds")) {
					String itemIds = jRuleResult.optString("itemIds");
					if (StringUtils.isBlank(itemIds)) {
						continue;
					}
					boolean isMatch = false;
					String[] ids = itemIds.split("[,]");
					for (int j = 0; j < ids.length; j++) {
						String tempItemId = ids[j];
						if (tempItemId.equals(itemId)) {
							isMatch = true;
							break;
						}
					}

					if (isMatch) {
						String ruleId = jRuleResult.optString("erpPromotionId");
						if (StringUtils.isNotBlank(ruleId)) {
							if (erpPromotionId.length() > 0) {
								erpPromotionId = erpPromotionId + "," + ruleId;
							} else {
								erpPromotionId = erpPromotionId + ruleId;
							}
						}
					}
				}
			}
		}
		return erpPromotionId;
	}

	/**
	 * Copies a fixed set of delivery-point fields. When the order has no delivery-point info, or
	 * it is empty, the result is an empty object.
	 */
	static JSONObject getDeliveryPoint(JSONObject jOrder) throws Exception {

		JSONObject jDeliveryPoint = new JSONObject();
		JSONObject jDeliveryPointInfo = OrderUtil.getDeliveryPointInfo(jOrder);

		if (jDeliveryPointInfo != null && jDeliveryPointInfo.length() > 0) {

			jDeliveryPoint.put("id", jDeliveryPointInfo.optString("id"));
			jDeliveryPoint.put("name", jDeliveryPointInfo.optString("name"));
			jDeliveryPoint.put("code", jDeliveryPointInfo.optString("code"));
			jDeliveryPoint.put("contact", jDeliveryPointInfo.optString("contact"));
			jDeliveryPoint.put("phone", jDeliveryPointInfo.optString("phone"));
			jDeliveryPoint.put("postcode", jDeliveryPointInfo.optString("postcode"));
			jDeliveryPoint.put("regionId", jDeliveryPointInfo.optString("regionId"));
			jDeliveryPoint.put("regionName", jDeliveryPointInfo.optString("regionName"));
			jDeliveryPoint.put("address", jDeliveryPointInfo.optString("address"));

		}

		return jDeliveryPoint;
	}

	/**
	 * Prefers pack orders, skipping cancelled or deleted packs, and emits logisticsId,
	 * logisticsCode and waybill for each remaining pack that has logistics info. Only when the
	 * order has no packs at all does it fall back to the order's own logistics, which uses
	 * different source keys and adds delivery-merchant fields. If packs exist but all are skipped,
	 * the result is an empty array with no fallback.
	 */
	static JSONArray getLogistics(JSONObject jOrder) throws Exception {

		JSONArray jLogistics = new JSONArray();
		JSONArray jPackList = PackOrderUtil.getPackOrderListByOrder(jOrder);
		if (jPackList != null && jPackList.length() > 0) {
			int length = jPackList.length();
			for (int i = 0; i < length; i++) {
				JSONObject jPack = jPackList.optJSONObject(i);

				if (PackOrderUtil.isPackOrderCancel(jPack) || PackOrderUtil.isPackOrderDelete(jPack)) {
					continue;
				}

				JSONObject jSmallLogistics = new JSONObject();
				JSONObject jLogisticsInfo = OrderUtil.getLogisticsInfo(jPack);
				if (jLogisticsInfo != null && jLogisticsInfo.length() > 0) {
					String code = jLogisticsInfo.optString("logisticsAliascode");
					if (StringUtils.isNotBlank(code)) {
					}
					jSmallLogistics.put("logisticsId", jLogisticsInfo.optString("logisticsId"));
					jSmallLogistics.put("logisticsCode", code);
					jSmallLogistics.put("waybill", jLogisticsInfo.optString("waybillID"));
				}
				if (jSmallLogistics.length() > 0) {
					jLogistics.put(jSmallLogistics);
				}
			}
		} else {
			// 没有包裹单时取订单上的物流信息
			JSONObject jSmallLogistics = new JSONObject();
			JSONObject jLogisticsInfo = OrderUtil.getLogisticsInfo(jOrder);
			if (jLogisticsInfo != null && jLogisticsInfo.length() > 0) {
				String delMerchantColumnId = jLogisticsInfo.optString("delMerchantColumnId");
				String delMerchantCode = jLogisticsInfo.optString("delMerchantERPNo");
				String delMerchantName = jLogisticsInfo.optString("delMerchantName");
				String waybill = jLogisticsInfo.optString("billNo");

				// The fallback entry is written only when a merchant column id or a bill number
				// exists, so an empty logistics block adds nothing.
				if (StringUtils.isNotBlank(delMerchantColumnId) || StringUtils.isNotBlank(waybill)) {
					jSmallLogistics.put("logisticsId", delMerchantColumnId);
					jSmallLogistics.put("delMerchantCode", delMerchantCode);
					jSmallLogistics.put("logisticsName", delMerchantName);
					jSmallLogistics.put("waybill", waybill);
				}
			}
			if (jSmallLogistics.length() > 0) {
				jLogistics.put(jSmallLogistics);
			}
		}

		return jLogistics;
	}

	static JSONArray getPayRecs(JSONObject jOrder, JSONObject returnColumns) throws Exception {

		JSONArray jPayRecs = new JSONArray();
		JSONArray jPayRecordList = OrderUtil.getPayRecArrayInfo(jOrder);

		if (jPayRecordList != null) {
			for (int i = 0; i < jPayRecordList.length(); i++) {
				JSONObject jPayRec = jPayRecordList.optJSONObject(i);
				if (jPayRec != null) {
					JSONObject jSmallPayRec = new JSONObject();
					jSmallPayRec.put("payRecId", jPayRec.optString("payRecId"));
					jSmallPayRec.put("paymentName", jPayRec.optString("paymentName"));
					jSmallPayRec.put("payInterfaceId", jPayRec.optString("payInterfaceId"));
					jSmallPayRec.put("state", jPayRec.optString("state"));
					// tradeNo is always written here. The branch below then writes it again when
					// requested, or adds the same value as tranSerialNo when it was not requested.
					jSmallPayRec.put("tradeNo", jPayRec.optString("tranSerialNo"));
					jSmallPayRec.put("amount", jPayRec.optString("fMoneyAmount"));
					jSmallPayRec.put("payedAmount", jPayRec.optString("fPayMoneyAmount"));

					if (!returnColumns.isNull("tradeNo")) {
						jSmallPayRec.put("tradeNo", jPayRec.optString("tranSerialNo"));
					} else {
						jSmallPayRec.put("tranSerialNo", jPayRec.optString("tranSerialNo"));
					}
					if (!returnColumns.isNull("realPayRecId")) {
						jSmallPayRec.put("realPayRecId", jPayRec.optString("realPayRecId"));
					}

					// For this pay interface, the serial number is treated as a comma-separated
					// list of card numbers and resolved to their batch ids.
					if (jPayRec.optString("payInterfaceId").equals("payi_2")) {
						jSmallPayRec.put("cardBatchIds", getCardBatchIds(jPayRec.optString("tranSerialNo")));
					}

					JSONArray jPayDetails = OrderUtil.getPayDetails(jPayRec);

					if (jPayDetails != null && jPayDetails.length() > 0) {
						// Only the first pay detail supplies payTime, and it is added only when
						// positive.
						JSONObject jPayDetail = jPayDetails.optJSONObject(0);
						long payTime = jPayDetail.optLong("payTime");
						if (payTime > 0) {
							jSmallPayRec.put("payTime", jPayDetail.optLong("payTime"));
						}
					}

					jPayRecs.put(jSmallPayRec);
				}
			}
		}

		return jPayRecs;

	}

	/**
	 * Resolves each comma-separated card number to its coupon batch id, keeping one position per
	 * piece. Blank or unknown cards contribute "". Example: "c1,,c3", where only c1 resolves to
	 * batch b1, gives "b1,,". String.split drops trailing empty pieces, so "c1," yields a single
	 * entry.
	 */
	static String getCardBatchIds(String cardNumbers) throws Exception {
		String result = "";
		String[] cns = cardNumbers.split("[,]");
		for (int i = 0; i < cns.length; i++) {
			String num = cns[i];
			String batchId = "";
			if (StringUtils.isNotBlank(num)) {
				JSONObject jCard = CardHandler.getCard("cardType_coupons", num);

				if (jCard != null) {
					batchId = jCard.optString("cardBatchId");
				}
			}

			if (i == 0) {
				result = batchId;
			} else {
				result = result + "," + batchId;
			}
		}

		return result;
	}

	/**
	 * Works like getDeliveryFeePayRecs but reads the item's own payRecs map from pay interface id
	 * to amount, and tags every record with the item id. An absent or empty map returns an empty
	 * array.
	 */
	static JSONArray getItemPayRecs(JSONObject jItem, JSONObject jOrder, JSONObject returnColumns) throws Exception {

		JSONArray jPayRecs = new JSONArray();

		JSONObject jPayRecords = jItem.optJSONObject("payRecs");

		if (jPayRecords != null && jPayRecords.length() > 0) {
			JSONArray jOrderPayRecs = OrderUtil.getPayRecArrayInfo(jOrder);

			String[] names = JSONObject.getNames(jPayRecords);

			for (String payInterfaceId : names) {

				String fMoneyAmount = jPayRecords.optString(payInterfaceId);
				if (StringUtils.isBlank(fMoneyAmount) || fMoneyAmount.equals("NaN")) {
					fMoneyAmount = "0";
				}
				JSONObject jPayRec = getOrderPayRec(jOrderPayRecs, payInterfaceId);

				JSONObject jSmallPayRec = new JSONObject();

				jSmallPayRec.put("itemId", OrderItemUtil.getOrderItemId(jItem));
				jSmallPayRec.put("payInterfaceId", payInterfaceId);
				jSmallPayRec.put("amount", fMoneyAmount);

				if (jPayRec != null) {
					jSmallPayRec.put("payRecId", jPayRec.optString("payRecId"));
					jSmallPayRec.put("paymentName", jPayRec.optString("paymentName"));
					jSmallPayRec.put("state", jPayRec.optString("state"));

					if (!returnColumns.isNull("tradeNo")) {
						jSmallPayRec.put("tradeNo", jPayRec.optString("tranSerialNo"));
					} else {
						jSmallPayRec.put("tranSerialNo", jPayRec.optString("tranSerialNo"));
					}
				}

				jPayRecs.put(jSmallPayRec);

			}

		}

		return jPayRecs;

	}

	/**
	 * Returns the first order pay record whose payInterfaceId equals the given id, or null when
	 * the list is null or nothing matches.
	 */
	private static JSONObject getOrderPayRec(JSONArray jOrderPayRecords, String payInterfaceId) throws Exception {
		if (jOrderPayRecords != null) {
			for (int i = 0; i < jOrderPayRecords.length(); i++) {
				JSONObject jPayRec = jOrderPayRecords.optJSONObject(i);
				if (jPayRec != null) {
					if (jPayRec.optString("payInterfaceId").equals(payInterfaceId)) {
						return jPayRec;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Produces the same record shape as getPayRecs for the order's update pay records, but without
	 * realPayRecId, cardBatchIds or payTime.
	 */
	static JSONArray getUpdatePayRecs(JSONObject jOrder, JSONObject returnColumns) throws Exception {

		JSONArray jPayRecs = new JSONArray();

		JSONArray jPayRecordList = OrderUtil.getUpdatePayRecArrayInfo(jOrder);

		if (jPayRecordList != null) {
			for (int i = 0; i < jPayRecordList.length(); i++) {
				JSONObject jPayRec = jPayRecordList.optJSONObject(i);
				if (jPayRec != null) {
					JSONObject jSmallPayRec = new JSONObject();
					jSmallPayRec.put("payRecId", jPayRec.optString("payRecId"));
					jSmallPayRec.put("paymentName", jPayRec.optString("paymentName"));
					jSmallPayRec.put("payInterfaceId", jPayRec.optString("payInterfaceId"));
					jSmallPayRec.put("state", jPayRec.optString("state"));
					jSmallPayRec.put("tradeNo", jPayRec.optString("tranSerialNo"));
					jSmallPayRec.put("amount", jPayRec.optString("fMoneyAmount"));
					jSmallPayRec.put("payedAmount", jPayRec.optString("fPayMoneyAmount"));

					if (!returnColumns.isNull("tradeNo")) {
						jSmallPayRec.put("tradeNo", jPayRec.optString("tranSerialNo"));
					} else {
						jSmallPayRec.put("tranSerialNo", jPayRec.optString("tranSerialNo"));
					}
					jPayRecs.put(jSmallPayRec);
				}
			}
		}

		return jPayRecs;

	}

	/**
	 * Copies every update pay record of the whole order, each tagged with this item's id, without
	 * filtering by item. Unlike getUpdatePayRecs, it has no payedAmount and writes tradeNo only
	 * when it was requested.
	 */
	static JSONArray getItemUpdatePayRecs(JSONObject jItem, JSONObject jOrder, JSONObject returnColumns)
			throws Exception {

		JSONArray jPayRecs = new JSONArray();

		JSONArray jPayRecordList = OrderUtil.getUpdatePayRecArrayInfo(jOrder);

		if (jPayRecordList != null) {
			for (int i = 0; i < jPayRecordList.length(); i++) {
				JSONObject jPayRec = jPayRecordList.optJSONObject(i);
				if (jPayRec != null) {
					JSONObject jSmallPayRec = new JSONObject();

					jSmallPayRec.put("itemId", OrderItemUtil.getOrderItemId(jItem));
					jSmallPayRec.put("payRecId", jPayRec.optString("payRecId"));
					jSmallPayRec.put("paymentName", jPayRec.optString("paymentName"));
					jSmallPayRec.put("payInterfaceId", jPayRec.optString("payInterfaceId"));
					jSmallPayRec.put("state", jPayRec.optString("state"));
					jSmallPayRec.put("amount", jPayRec.optString("fMoneyAmount"));

					if (!returnColumns.isNull("tradeNo")) {
						jSmallPayRec.put("tradeNo", jPayRec.optString("tranSerialNo"));
					} else {
						jSmallPayRec.put("tranSerialNo", jPayRec.optString("tranSerialNo"));
					}
					jPayRecs.put(jSmallPayRec);
				}
			}
		}

		return jPayRecs;

	}

	static String getTotalProductPreferPrice(JSONObject jPriceInfo) throws Exception {
		return "";
	}

	/**
	 * A null price info gives "". Otherwise the formatted deliveryProductPreferPrice value is
	 * returned.
	 */
	static String getTotalDeliveryPreferPrice(JSONObject jPriceInfo) throws Exception {

		if (jPriceInfo == null) {
			return "";
		}

		return OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderPriceKey.deliveryProductPreferPrice);
	}

	static String getTotalOrderPreferPrice(JSONObject jPriceInfo) throws Exception {
		return "";
	}

	/**
	 * The logistics object is keyed by item id. The result is an empty object when the service
	 * returned null or has no entry for this item.
	 */
	static JSONObject getItemLogistics(JSONObject jLogistics, String itemId) throws Exception {
		JSONObject jResult = new JSONObject();
		if (jLogistics == null) {
			return jResult;
		}
		
		JSONObject jItemLog = jLogistics.optJSONObject(itemId);

		if (jItemLog == null) {
			return jResult;
		}
		
		jResult.put("logisticsId", jItemLog.optString("logisticsId"));
		jResult.put("logisticsName", jItemLog.optString("logisticsName"));
		jResult.put("waybillId", jItemLog.optString("waybillId"));
		
		return jResult;

	}

}
