/*
 * Turns orders into spreadsheet rows for an Excel export. writeRowTitleInf fills row 0 with
 * headers, and doWriteOrderRow appends one row per order item, then merges the order-level columns
 * across those rows. Each item row comes from doWriteOneOrderRowInfo, which gathers order,
 * delivery, buyer, payment, invoice, staff and SKU data into one map from property key to text.
 * The layout comes from getExportFields when that array is non-empty, each entry giving a title, a
 * property key and an optional column width; otherwise a fixed default column list is used, with a
 * leading merchant column when isAppMulMerchant is true.
 */
package net.taltevan.isone.modules.order.export;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderCardUtil;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.price.SkuUtil;
import net.taltevan.isone.modules.user.MemberGradeUtil;
import net.taltevan.isone.modules.user.UserUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no fields of its own; both layouts are chosen on each call from the inherited
 * getExportFields and isAppMulMerchant, so the header and the data rows agree as long as those
 * don't change between calls.
 */
public class OrderAllExcelFileBuilderHelper extends OrderExcelHelper {
	/**
	 * The values of the default columns, in the order of the default title row after its merchant
	 * column, which multi-merchant mode puts first.
	 */
	static final String DEFAULT_PROPERTIES = "orderAliasCode,createTime,createDate,receiveName,receiveTel,receiveAddress,deliveryArea,"
			+ "deliveryWay,deliveryTime,receiveMobile,isDeliveryPoint,deliveryPointName,buyerLoginId,buyerRealName,orderType,orderTotalPrice,"
			+ "logisticsName,deliveryFee,deliveryProductPreferPrice,payInfo,couponPay,processState,payState,finishTime,finishDate,stateLog,"
			+ "invoiceInfo,productId,realSkuId,productName,amount,unitPrice,totalPrice,isPresent,createIP";

	/**
	 * Nothing to prepare, since the layout is read again for the header and for every row.
	 */
	@Override
	void init() {
	}

/**
 * 判断是否已经配置了动态导单格式
 */
	private boolean isConfig(){
		// True only for a non-null, non-empty field array; an empty array falls back to the
		// default layout.
		if(getExportFields()!=null && getExportFields().length()>0){
			return true;
		}
		return false;
	}

	/**
	 * Fills sheet row 0 with column titles; a null sheet gets nothing written.
	 */
	@Override
	public void writeRowTitleInf(Sheet sheet, CellStyle hssfCellStyle ){
		if (sheet == null) {
			return;
		}
		// The header always takes row 0, so data rows appended at the physical row count start
		// right below it.
		Row row = sheet.createRow(0);
		if(isConfig()){
			// Header column i is config field i, the same index doWriteOneOrderRowInfo uses for
			// the data cells, so a title and its values share a column.
			for(int i=0;i<this.getExportFields().length();i++){
				JSONObject obj = this.getExportFields().optJSONObject(i);

				Cell cell = row.createCell(i);
				cell.setCellStyle(hssfCellStyle);

				cell.setCellValue(obj.optString("title"));

				// POI column widths are in 1/256 of a character, so columnWidth 20 gives 5120
				// units; a missing columnWidth keeps the sheet's default width.
				if (obj.has("columnWidth")) {
					sheet.setColumnWidth(i, obj.optInt("columnWidth") * 256);
				}
			}
		}else{
		//默认导单
		String nameOrderStr = "";
		// The merchant title is prepended in the same case in which the orderMerchant property is
		// prepended when rows are written, keeping titles and values aligned.
		if (isAppMulMerchant()) {
			nameOrderStr = "所属商家,";
		}
		nameOrderStr = nameOrderStr + "订单号,生成订单时间,生成订单日期,收货人姓名,收货人电话,收货人地址,配送地区,配送方式,配送时间,收货人手机,是否自提,自提点名称,会员登陆号,会员真实姓名,订单类型,订单总金额,物流商,订单运费,订单优惠金额,订单支付方式,购物券支付,订单处理状态,订单支付状态,订单完成时间,订单完成日期,订单状态流转时间,发票信息,商品编码,商品ERP编码,商品名称,商品数量,商品单价,商品总价,是否赠品,创建者IP";

		// The default list gives 35 titles, or 36 with the merchant column, one cell each,
		// matching the 35 entries of DEFAULT_PROPERTIES.
		String[] nameOrderSt = nameOrderStr.split(",");

		int orderLength = nameOrderSt.length;

		for (int i = 0; i < orderLength; i++) {
			Cell cell = row.createCell(i);
			cell.setCellStyle(hssfCellStyle);
			cell.setCellValue(nameOrderSt[i]);
		}
	}
	}

	/**
	 * Writes one row per non-null item of the order, appended below the sheet's current rows, then
	 * merges the order-level columns vertically over them.
	 */
	@Override
	int doWriteOrderRow(JSONObject jOrder, Sheet sheet, CellStyle hssfCellStyle, int k) throws Exception {
		JSONArray jItems = OrderUtil.getItems(jOrder);
		if (jItems != null) {
			int length = jItems.length();
			JSONObject jItem = null;
			// Taken before any item row is written; as rows are appended at the physical row
			// count, this is the index of the order's first row.
			int startrow = sheet.getPhysicalNumberOfRows();
			// Holds the column count returned by the last item written without an exception; it
			// stays 0 if none was, and in configured mode, and then nothing is merged.
			int countRow = 0;
			for (int i = 0; i < length; i++) {

				jItem = jItems.optJSONObject(i);
				// Null items get no row, so they neither take a row index nor enter the merge
				// range.
				if (jItem != null) {
					Row row = sheet.createRow(sheet.getPhysicalNumberOfRows());
					try {
						// Passing the item index lets only item 0 carry the order-level prices,
						// payments and invoice text; the merged cells then show that first row's
						// values.
						countRow = doWriteOneOrderRowInfo(i, row, jOrder, jItem, hssfCellStyle);
					} catch (Exception e) {
						// A failing item is logged and the loop goes on; its row stays in the
						// sheet with whatever cells were made before the failure.
						e.printStackTrace();
					}
				}
			}
			// The order-level columns are merged over the order's item rows; an order of one row has none
			// to merge, as a merged region takes two cells or more.
			int endrow = sheet.getPhysicalNumberOfRows() - 1;
			// Example: three items written from row 5 fill rows 5 to 7, and with a count of 19
			// each of columns 0 to 18 becomes one merged cell over those rows.
			for (int i = 0; endrow > startrow && i < countRow; i++) {
				sheet.addMergedRegion(new CellRangeAddress(startrow, endrow, i, i));
			}
		}
		// k goes back unchanged, since the row position is tracked through the sheet itself.
		return k;
	}

	/**
	 * Builds one item row: collects every known value into a property map, writes either the
	 * configured fields or the default columns into the row, and returns how many leading columns
	 * the caller should merge. k is the item's index within the order.
	 */
	private int doWriteOneOrderRowInfo(int k, Row row, JSONObject jOrder, JSONObject jOrderItem, CellStyle hssfCellStyle) throws Exception {
		int count = 0;
		String sellerName = "";
		String aliasCode = "";
		String createTime = "";
		String createDate = "";
		String finishTime = "";
		String finishDate = "";
		String orderStateModifyTime = "";
		String userName = "";
		String phone = "";
		String address = "";
		String region = "";
		String deliveryWayName = "";
		String deliveryTime = "";
		String mobile = "";
		String isDeliveryPoint = "";
		String deliveryPointName = "";
		String userLoginId = "";
		String realName = "";
		String orderType = "";
		// Price fields default to "0", which every item row after the first keeps, since only k ==
		// 0 computes them.
		String orderRealPrice = "0";
		String categorySufRebatePreferPrice = "0";
		String orderDelPrice = "0";
		StringBuffer sbStr = new StringBuffer();
		StringBuffer couponsStr = new StringBuffer();
		String processState = "";
		String payState = "";
		StringBuffer invoiceStr = new StringBuffer();
		String productId = "";
		String realSkuId = "";
		String productName = "";
		String amount = "";
		String itemOriginalUnitPrice = "";
		String itemUnitPrice = "";
		String itemTotalPrice = "";
		String isPresent = "";
		String buyerUserId = "";
		String totalTaxPrice = "";
		String idCardFrontPic = "";
		String idCardBackPic = "";
		List<String> cellDatas = new ArrayList<String>();
		//构建值
		if (k == 0) { //只有第一个商品行需要取订单级的价格、支付和发票信息
			JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
			orderRealPrice = OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderPriceKey.totalOrderRealPrice);
			orderDelPrice = OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderPriceKey.totalDeliveryPrice);
			categorySufRebatePreferPrice = OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderPriceKey.categorySufRebatePreferPrice);
			// Unlike the other prices, totalTaxPrice stays empty rather than "0" on rows after the
			// first.
			totalTaxPrice = OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderItemPriceKey.totalTaxPrice);

			// 购物券订单支付部分(couponsStr)
			JSONArray jCouponsCard = OrderCardUtil.getCouponsCardInfo(jOrder);
			if (jCouponsCard != null && jCouponsCard.length() > 0) {
				int length = jCouponsCard.length();
				for (int i = 0; i < length; i++) {
					// Only the part after the last underscore of each card id is shown, one per
					// line; an id with no underscore is kept whole.
					String cardId = jCouponsCard.optString(i);
					String[] cardIds = cardId.split("_");
					couponsStr.append(cardIds[cardIds.length - 1]).append("\n");
				}
			}

			// 订单支付方式
			JSONArray jPayRecInfo = OrderUtil.getPayRecArrayInfo(jOrder);
			if (jPayRecInfo != null) {
				int length = jPayRecInfo.length();
				JSONObject jPayRec = null;
				for (int i = 0; i < length; i++) {
					// The newline goes before every record after the first, counted over all
					// records, including those sent to the coupon column.
					if (i > 0) {
						sbStr.append("\n");
					}
					jPayRec = jPayRecInfo.optJSONObject(i);
					//购物券支付
					if ("payi_2".equals(jPayRec.optString("payInterfaceId"))) {
						couponsStr.append("(");
						couponsStr.append(jPayRec.optString("fMoneyAmount"));
						couponsStr.append(",");
						couponsStr.append(jPayRec.optString("stateName"));
						couponsStr.append(")");
					} else {
						sbStr.append(jPayRec.optString("paymentName"));
						sbStr.append("(");
						sbStr.append(jPayRec.optString("fMoneyAmount"));
						sbStr.append(",");
						sbStr.append(jPayRec.optString("stateName"));
						sbStr.append(")");
					}
				}
			}

			//发票信息
			JSONObject jInvoiceInfo = OrderUtil.getInvoiceInfo(jOrder);
			if (jInvoiceInfo != null) {
				String needInvoice = jInvoiceInfo.optString("needInvoiceKey");
				// Invoice text is built only when needInvoiceKey is yes, in any letter case and
				// with surrounding spaces ignored; any other value leaves the column empty.
				if (StringUtils.isNotBlank(needInvoice) && needInvoice.trim().equalsIgnoreCase("yes")) {
					String invoiceType = jInvoiceInfo.optString("invoiceTypeKey");
					// Types other than vat or com add no type line, but the title and content
					// lines still start with a newline.
					if ("vat".equalsIgnoreCase(invoiceType.trim())) {
						invoiceStr.append("发票类型：增值税发票");
					} else if ("com".equalsIgnoreCase(invoiceType.trim())) {
						invoiceStr.append("发票类型：普通发票");
					}

					String invoiceTitle = jInvoiceInfo.optString("invoiceTitle");
					if (StringUtils.isNotBlank(invoiceTitle)) {
						invoiceStr.append("\n");
						invoiceStr.append("发票台头：");
						invoiceStr.append(invoiceTitle);
					}

					String invoiceContent = jInvoiceInfo.optString("invoiceContent");
					if (StringUtils.isNotBlank(invoiceContent)) {
						invoiceStr.append("\n");
						invoiceStr.append("发票内容：");
						invoiceStr.append(invoiceContent);
					}
				}
			}
			aliasCode = OrderUtil.getOrderAliasCode(jOrder);
			orderType = OrderUtil.getOrderType(jOrder).getDesc();
		}

		// From here on, values are read for every item row, so these columns repeat in each row of
		// the order.
		createTime = OrderUtil.getOrderCreateTime(jOrder);
		createDate = OrderUtil.getOrderCreateDate(jOrder);

		//delivery info 配送信息
		JSONObject jDeliveryInfo = OrderUtil.getDeliveryInfo(jOrder);
		if (jDeliveryInfo != null) {
			userName = jDeliveryInfo.optString("userName");
			phone = jDeliveryInfo.optString("phone");
			mobile = jDeliveryInfo.optString("mobile");
			address = jDeliveryInfo.optString("address");
			// The region id is resolved to a name path through the column service rather than
			// exported as the raw id.
			region = IsoneBaseEngine.columnService.getColumnNamePathWithoutFirst(jDeliveryInfo.optString("regionId"), "col_region", "");
			deliveryWayName = jDeliveryInfo.optString("deliveryWayName");
			idCardFrontPic = jDeliveryInfo.optString("idCardFrontPic");
			idCardBackPic = jDeliveryInfo.optString("idCardBackPic");
			// Stored picture paths are expanded to full paths only when present, so missing
			// pictures stay empty.
			if(StringUtils.isNotBlank(idCardFrontPic)){
				idCardFrontPic=IsoneBaseEngine.fileService.getFullPath(idCardFrontPic);
			}
			if(StringUtils.isNotBlank(idCardBackPic)){
				idCardBackPic=IsoneBaseEngine.fileService.getFullPath(idCardBackPic);
			}

		}

		//配送时间
		JSONObject deliveryInfoExt = OrderUtil.getDeliveryInfoExt(jOrder);
		deliveryTime = deliveryInfoExt.optString("deliveryTime");
		//是否自提
		isDeliveryPoint = jOrder.optString("isDeliveryPoint");
		// Only the exact string "1" marks a pickup order, which fills the pickup point name and
		// shows 是; anything else shows 否 with no point name.
		if (StringUtils.equals("1", isDeliveryPoint)) {
			JSONObject deliveryPointInfo = OrderUtil.getDeliveryPointInfo(jOrder);
			deliveryPointName = deliveryPointInfo.optString("name");
			isDeliveryPoint = "是";
		} else {
			isDeliveryPoint = "否";
		}
		//购买人信息
		JSONObject jBuyerInfo = OrderUtil.getBuyerInfo(jOrder);
		buyerUserId = jBuyerInfo.optString("userId");
		userLoginId = jBuyerInfo.optString("loginId");
		realName = jBuyerInfo.optString("realName");

		//所属群组
		String groups = "";
		// Member groups are joined with <br>, so groups A and B give "A<br>B"; with no buyer id or
		// no such user, the column stays empty.
		if (StringUtils.isNotBlank(buyerUserId)) {
			JSONObject jUser = IsoneModulesEngine.memberService.getUser(buyerUserId);
			if (jUser != null) {
				Collection<String> groupPaths = MemberGradeUtil.getShowMemberGroups(jUser);
				for (String groupPath : groupPaths) {
					if (groups.length() == 0) {
						groups += groupPath;
					} else {
						groups += "<br>" + groupPath;
					}
				}
			}
		}


		JSONObject jStatesInfo = OrderUtil.getStates(jOrder);
		//处理状态
		processState = OrderUtil.getProcessStateValue(jStatesInfo).getDesc();
		payState = OrderUtil.getPayStateValue(jStatesInfo).getDesc();
		finishTime = getFinishTime(jOrder);
		finishDate = getFinishDate(jOrder);
		orderStateModifyTime = getAllOrderStateProcessTime(jOrder);

		//商家名称
		sellerName = OrderUtil.getSellerName(jOrder);

		//构建值

		JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrderItem);
		itemOriginalUnitPrice = OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderItemPriceKey.originalUnitPrice);
		itemUnitPrice = OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderItemPriceKey.unitPrice);
		itemTotalPrice = OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderItemPriceKey.totalPrice);
		productId = jOrderItem.optString("productId");
		realSkuId=OrderItemUtil.getNewestRealSkuId(jOrderItem);
		productName = jOrderItem.optString("name");
		amount = jOrderItem.optString("amount");
		isPresent = jOrderItem.optString("isPresent").equals("1") ? "是" : "否";
		//创建者IP
		String createIP = jOrder.optString("createIP");

		//物流商
		JSONObject jLogisticsInfo = OrderUtil.getLogisticsInfo(jOrder);
		String delMerchantName = jLogisticsInfo.optString("delMerchantName", "");

		//订单来源
		String orderSourceId=jOrder.optString("orderSource");
		String orderSourceName=OrderUtil.getOrderSourceName(orderSourceId);

		//原料、前序SKUID

		String skuId=OrderItemUtil.getSkuId(jOrderItem);
		JSONObject jRatio=IsoneModulesEngine.pskuService.getSkuRatio(skuId);


		//获取业务员信息
		String receiverUserId = jOrder.optString("receiverUserId");
		String receiverUserName = "";
		String receiverUserPhone = "";
		String receiverUserLoginId = "";
		// The salesperson fields stay empty when no receiverUserId is set or the user is not
		// found.
		if (StringUtils.isNotBlank(receiverUserId)) {
			JSONObject jReceiverUser = IsoneModulesEngine.userService.getUser(receiverUserId);
			if (jReceiverUser != null) {
				receiverUserLoginId = jReceiverUser.optString("loginId");
				receiverUserPhone = UserUtil.getMobilePhone(jReceiverUser);
				receiverUserName = jReceiverUser.optString("realName");
			}
		}


		// Holds every exportable value by property key; configured fields pick from it by their
		// property, and the default layout picks by DEFAULT_PROPERTIES. A key absent from the map
		// yields null cell text.
		Map<String,String> values = new HashMap<String, String>();
		values.put("id",OrderUtil.getOrderId(jOrder));//id
		// Alias code and order type go into the map for every row, not only the first.
		values.put("orderAliasCode",OrderUtil.getOrderAliasCode(jOrder));
		values.put("orderType",OrderUtil.getOrderType(jOrder).getDesc());
		// orderMerchant exists only in multi-merchant mode, matching the extra title column.
		if(this.isAppMulMerchant() ){
			values.put("orderMerchant",sellerName);
		}
		values.put("createTime",createTime);
		values.put("createDate",createDate);
		values.put("receiveName",userName);
		values.put("receiveTel",phone);
		values.put("receiveAddress",address);
		values.put("deliveryArea",region);
		values.put("deliveryWay",deliveryWayName);
		values.put("deliveryTime",deliveryTime);
		values.put("receiveMobile",mobile);
		values.put("isDeliveryPoint",isDeliveryPoint);
		values.put("deliveryPointName",deliveryPointName);
		values.put("buyerUserId",buyerUserId);
		values.put("buyerLoginId",userLoginId);
		values.put("buyerRealName",realName);

		values.put("orderTotalPrice",orderRealPrice);

		values.put("logisticsName",delMerchantName);
		values.put("billNo", jLogisticsInfo.optString("billNo"));
		values.put("deliveryFee",orderDelPrice);
		values.put("deliveryProductPreferPrice",categorySufRebatePreferPrice);
		values.put("payInfo",sbStr.toString());
		values.put("couponPay",couponsStr.toString());
		values.put("processState",processState);
		values.put("payState",payState);
		values.put("finishTime",finishTime);
		values.put("finishDate",finishDate);
		values.put("stateLog",orderStateModifyTime);
		values.put("invoiceInfo",invoiceStr.toString());
		values.put("productId",productId);
		values.put("realSkuId",realSkuId);
		values.put("productName",productName);
		values.put("amount",amount);
		values.put("originalUnitPrice",itemOriginalUnitPrice);
		values.put("unitPrice",itemUnitPrice);
		values.put("totalPrice",itemTotalPrice);
		values.put("isPresent",isPresent);
		values.put("createIP",createIP);
		values.put("productSpec",OrderItemUtil.getItemAttrValues(jOrderItem));//商品规格
		values.put("certificate",jOrder.optString("certificate"));//客户身份证
		values.put("idCardFrontPic",idCardFrontPic);//客户身份证正面照
		values.put("idCardBackPic",idCardBackPic);//身份证反面照
		values.put("wxSellerId",jOrder.optString("wxSellerId"));// 微信订单号
		values.put("rejectState", StringUtils.equals(jOrderItem.optString("rejectState"),"1")?"是":"否");
		values.put("shortState",StringUtils.equals(jOrderItem.optString("shortState"),"1")?"是":"否");
		values.put("rejectAmount", jOrderItem.optString("rejectedAmountBak"));
		values.put("shortAmount", jOrderItem.optString("shortAmountBak"));
		values.put("totalTaxPrice", totalTaxPrice);
		values.put("isGift",jOrder.optBoolean("isGift")?"是":"否");
		values.put("receiverUserId",jOrder.optString("receiverUserId"));
		values.put("receiverUserLoginId",receiverUserLoginId);
		values.put("receiverUserName",receiverUserName);
		values.put("receiverUserPhone",receiverUserPhone);
		values.put("tag",jOrder.optString("tag"));// 标签
		values.put("refer",jOrder.optString("refer"));// 订单来源备注
		values.put("groups",groups);// 所属群组
		values.put("orderSource",orderSourceName);// 订单来源
		values.put("hrtOrderId",jOrder.optString("hrtOrderId"));

		long deliveredTime = jOrder.optLong("deliveredTime");
		// optLong gives 0 when deliveredTime is absent, so a missing or zero value gives an empty
		// cell instead of a formatted epoch date.
		if(deliveredTime!=0){
			values.put("deliveredTime",DateUtil.getLongDate(deliveredTime));
		}else{
			values.put("deliveredTime","");
		}
		String pickUserName="";
		String pickUserPhone="";
		// The picker is found in two lookups through orderService.getOrder: first a record keyed
		// by this prefix plus the alias code, then the record named by its userId. Any exception
		// is logged, and the name and phone stay empty.
		String pickUserKey="ewjEKD_packing_"+OrderUtil.getOrderAliasCode(jOrder);
		try {
			JSONObject jSoonInfoPick=IsoneOrderEngine.orderService.getOrder(pickUserKey);
			if(jSoonInfoPick!=null){
				String objId=jSoonInfoPick.optString("userId");
				JSONObject jSoonAdmin=IsoneOrderEngine.orderService.getOrder(objId);
				pickUserName=jSoonAdmin.optString("realName");
				pickUserPhone=jSoonAdmin.optString("phone");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		String deliveryUserName="";
		String deliveryUserPhone="";
		// The delivery person is looked up the same way, using the delivery prefix.
		String deliveryUserKey="ewjEKD_delivery_"+OrderUtil.getOrderAliasCode(jOrder);
		try {
			JSONObject jSoonInfoDelivery=IsoneOrderEngine.orderService.getOrder(deliveryUserKey);
			if(jSoonInfoDelivery!=null){
				String objId=jSoonInfoDelivery.optString("userId");
				JSONObject jSoonAdmin=IsoneOrderEngine.orderService.getOrder(objId);
				deliveryUserName=jSoonAdmin.optString("realName");
				deliveryUserPhone=jSoonAdmin.optString("phone");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		values.put("pickUserName",pickUserName);// 拣货员姓名
		values.put("pickUserPhone",pickUserPhone);// 拣货员电话
		values.put("deliveryUserName",deliveryUserName);// 配送员姓名
		values.put("deliveryUserPhone",deliveryUserPhone);// 配送员电话

		values.put("realPayRecId",getRealPayRecId(jOrder));// 订单支付流水号

		// With a ratio record, the base SKU columns come from the base SKU and the amount times
		// the ratio, so amount 3 with ratio 4 gives 12; otherwise the item's own real SKU id and
		// amount are used.
		if(jRatio!=null&&jRatio.length()>0){

			String baseSkuId=jRatio.optString("baseSkuId");

			List<JSONObject> skus=SkuUtil.getSkusByIds(productId,baseSkuId);

			if (skus!=null&&skus.size()>0){
				// When no base SKU is found, neither base column is put into the map.
				values.put("baseRealSkuId",skus.get(0).optString("skuId"));

				try {
					// A non-numeric amount is logged and leaves baseSkuAmount out of the map.
					int baseSkuAmount=Integer.parseInt(amount)*jRatio.optInt("ratio");
					values.put("baseSkuAmount",String.valueOf(baseSkuAmount));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}else{
			values.put("baseRealSkuId",realSkuId);//原料skuId
			values.put("baseSkuAmount",amount);//原料sku数量
		}

		int i=0;
		if(isConfig()){
			for(int j=0;j<this.getExportFields().length();j++){
				JSONObject obj = this.getExportFields().optJSONObject(j);
				Cell cell = row.createCell(j);
				// A field titled payRecs gets a cell but no value; configured cells get no cell
				// style.
				if(!StringUtils.equals("payRecs", obj.optString("title")) ){
					if(j<values.size()){
						cell.setCellValue(new XSSFRichTextString(values.get(obj.optString("property"))));
					}
				}
			}
		}else{
			// Uses the same merchant prefix as the default header, so each value lands under its
			// title.
			String properties = (this.isAppMulMerchant() ? "orderMerchant," : "") + DEFAULT_PROPERTIES;
			for (String property : properties.split(",")) {
				cellDatas.add(values.get(property));
			}
			for (String cellData : cellDatas) {
				Cell cell = row.createCell(i++);
				cell.setCellStyle(hssfCellStyle);
				cell.setCellValue(new XSSFRichTextString(cellData));
			}

			// 19 covers default columns 0 through 18, from orderAliasCode to
			// deliveryProductPreferPrice; the merchant column in front shifts this to 20.
			if (this.isAppMulMerchant()) {
				count = 20;
			} else {
				count = 19;
			}

		}
		// Stays 0 in configured mode, so the caller merges no columns then.
		return count;
	}
/**
 * 获取订单支付流水号
 */
	private String getRealPayRecId(JSONObject jOrder) {
        // Lists the realPayRecId of each record with state "1" and a non-blank id as
        // id[paymentName], each followed by a comma, so two such records give "A[x],B[y],". Any
        // exception is logged, and the text built so far is returned.
        StringBuffer realPayRecIdBuf = new StringBuffer();
		try {
			JSONArray jPayRecs = (OrderUtil.getPayRecArrayInfo(jOrder));
			for (int i=0;i<jPayRecs.length();i++) {
				JSONObject jPayRec = jPayRecs.optJSONObject(i);
				// 只取支付成功的支付记录的流水号
				if (StringUtils.equals("1", jPayRec.optString("state")) && 
						!StringUtils.isBlank(jPayRec.optString("realPayRecId"))) {
					realPayRecIdBuf.append(jPayRec.optString("realPayRecId")).append("[" + jPayRec.optString("paymentName") + "],");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return realPayRecIdBuf.toString();
	}

}
