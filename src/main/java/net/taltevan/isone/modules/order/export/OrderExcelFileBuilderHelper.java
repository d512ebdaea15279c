/*
 * Writes orders into a POI sheet: one title row, then one row per order. The title row comes from
 * the configured export-field list when one is set. Otherwise it uses a fixed Chinese title set
 * followed by one column per payment interface. Writing the title fills paymentIds and paymentMap
 * from the payment-interface service, and order rows read those shared collections to place
 * per-interface paid amounts, so payment columns only appear once the title has been written. Each
 * order row gathers its data into a map keyed by property name, then lays cells out in the same
 * column order the title used.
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
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.user.MemberGradeUtil;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.isone.modules.user.tools.UserValueUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.json.JSONArray;
import org.json.JSONObject;

public class OrderExcelFileBuilderHelper extends OrderExcelHelper{
	
	/**
	 * Maps each payment interface's position in title order to its id; row writing only checks
	 * whether it is empty.
	 */
	Map<Integer,String> paymentMap = new HashMap<>(); 
	/**
	 * Payment interface ids in title-column order. Each addPaymentTitle call appends to it, and
	 * each order row emits one amount per entry in this order.
	 */
	List<String> paymentIds = new ArrayList<>(); 
	/**
	 * The values of the default columns, in the order of the default title row after its merchant
	 * column, which multi-merchant mode puts first.
	 */
	static final String DEFAULT_PROPERTIES = "orderAliasCode,createTime,createDate,receiveName,receiveTel,receiveAddress,deliveryArea,"
			+ "deliveryWay,deliveryTime,receiveMobile,isDeliveryPoint,deliveryPointName,buyerLoginId,buyerRealName,promotionUserId,promotionLoginId,"
			+ "promotionRealName,orderType,orderTotalPrice,logisticsName,deliveryFee,categorySufRebatePreferPrice,deliveryProductPreferPrice,payInfo,couponPay,processState,"
			+ "payState,finishTime,finishDate,invoiceInfo,desc,customerMessage,createIP,orderSource,confirmTime,payTime,shippedTime,cancelTime,lastModifyTime";
	
	/**
	 * Nothing to prepare; the payment collections are filled while the title row is written.
	 */
	@Override
	void init() {
		
	}
	
	/**
	 * True when export fields are configured and non-empty; picks the configured or the default
	 * layout for both the title and the order rows.
	 */
	private boolean isConfig(){
		if(getExportFields() !=null && getExportFields().length() >0){
			return true;
		}
		return false;
	}
	
	/**
	 * Builds row 0; a null sheet gets nothing. Only the configured layout applies the cell style
	 * and column widths.
	 */
	@Override
	void writeRowTitleInf(Sheet sheet, CellStyle hssfCellStyle) {
		if(sheet == null){
			return;
		}
		Row row = sheet.createRow(0);
		Cell cell = null;
		if(isConfig()){
			int col = 0;
			for(int i=0;i<getExportFields().length();i++){
				JSONObject obj = getExportFields().optJSONObject(i);
				// A "payRecs" entry expands into one title cell per payment interface, starting at
				// its own column; later fields follow those cells.
				if(StringUtils.equals("payRecs", obj.optString("property"))){
					int before = paymentIds.size();
					addPaymentTitle(row, col);
					col += paymentIds.size() - before;
				}else{
					cell = row.createCell(col);
					cell.setCellStyle(hssfCellStyle);
					cell.setCellValue(obj.optString("title"));
					// POI column width is in 1/256 of a character width, so a columnWidth of 20
					// becomes 5120; a missing columnWidth keeps the sheet's default width.
					if (obj.has("columnWidth")) {
						sheet.setColumnWidth(col, obj.optInt("columnWidth")*256);
					}
					col++;
				}
			}
		}else{
			// Titles are joined with commas and split afterwards. Each piece, including each
			// payment name appended by addPaymentTitle, ends in a comma, and split drops the
			// trailing empty string.
			StringBuilder nameOrderStr = new StringBuilder();
			if(isAppMulMerchant()){
				nameOrderStr.append("所属商家,");
			}
			nameOrderStr.append("订单号,生成订单时间,生成订单日期,收货人姓名,收货人电话,收货人地址,配送地区,")
			 .append("配送方式,配送时间,收货人手机,是否自提,自提点名称,会员登陆号,会员真实姓名,推荐人内部ID,推荐人登录帐号,")
			 .append("推荐人真实姓名,订单类型,订单总金额,物流商,订单运费,订单优惠金额,运费优惠金额,订单支付方式,购物券支付,订单处理状态,")
			 .append("订单支付状态,订单完成时间,订单完成日期,发票信息,订单备注,客户留言,创建者IP,订单来源,订单确认时间,订单支付时间,订单出库时间,订单取消时间,最后修改时间,");
			addPaymentTitle(nameOrderStr);
			// With multi-merchant mode and three payment interfaces, this yields 1 + 39 + 3 = 43
			// title cells.
			String[] nameOrderSt = nameOrderStr.toString().split(",");
			int orderLength = nameOrderSt.length;
			for (int i=0;i<orderLength;i++) {
				cell= row.createCell(i);
				cell.setCellValue(nameOrderSt[i]);
			}
		}
		
	}

	
	/**
	 * Appends the order at the next physical row, so with the title at row 0 the first order lands
	 * on row 1. Errors while filling are printed and the partly filled row stays; k is returned
	 * unchanged.
	 */
	@Override
	int doWriteOrderRow(JSONObject jOrder, Sheet sheet, CellStyle hssfCellStyle, int k) throws Exception {
		
		Row row= sheet.createRow(sheet.getPhysicalNumberOfRows());
		try {
			doWriteOneOrderRowInfo(row, jOrder);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return k;
	}
	
	
	
	
	/**
	 * Reads every field the export can show, turns it into text and stores it under a property
	 * name in values, then writes cells in the layout isConfig selects. Empty strings stand for
	 * missing data.
	 */
	private void doWriteOneOrderRowInfo(Row row , JSONObject jOrder) throws Exception{
		//获取订单信息
		//配送信息
		String isDeliveryPoint = "";
		String deliveryPointName = "";
		String idCardFrontPic = "";
		String idCardBackPic = "";
		
		String userName = "";
		String phone = "";
		String mobile = "";
		String address = "";
		String region = "";
		String deliveryWayName = "";
		// Receiver fields stay blank when the order has no delivery info. The region id becomes a
		// column name path, and ID card picture paths become full paths.
		JSONObject jDeliveryInfo = OrderUtil.getDeliveryInfo(jOrder);
		if (jDeliveryInfo != null) {
			userName = jDeliveryInfo.optString("userName");
			phone = jDeliveryInfo.optString("phone");
			mobile = jDeliveryInfo.optString("mobile");
			address = jDeliveryInfo.optString("address");
			region = IsoneBaseEngine.columnService.getColumnNamePathWithoutFirst(
					jDeliveryInfo.optString("regionId"), "col_region", "");
			deliveryWayName = jDeliveryInfo.optString("deliveryWayName");
			idCardFrontPic = jDeliveryInfo.optString("idCardFrontPic");
			idCardBackPic = jDeliveryInfo.optString("idCardBackPic");
			if(StringUtils.isNotBlank(idCardFrontPic)){
				idCardFrontPic = IsoneBaseEngine.fileService.getFullPath(idCardFrontPic);
			}
			if(StringUtils.isNotBlank(idCardBackPic)){
				idCardBackPic = IsoneBaseEngine.fileService.getFullPath(idCardBackPic);
			}
		}
		isDeliveryPoint = jOrder.optString("isDeliveryPoint");
		// Only the value 1 counts as self pickup: the pickup point name is read and the flag
		// becomes 是; any other value becomes 否.
		if (StringUtils.equals("1", isDeliveryPoint)) {
			JSONObject deliveryPointInfo = OrderUtil.getDeliveryPointInfo(jOrder);
			deliveryPointName = deliveryPointInfo.optString("name");
			isDeliveryPoint = "是";
		} else {
			isDeliveryPoint = "否";
		}
		// 会员信息
		JSONObject jBuyerInfo = OrderUtil.getBuyerInfo(jOrder);
		String buyerUserId = jBuyerInfo.optString("userId");
		String userLoginId = jBuyerInfo.optString("loginId");
		String realName = jBuyerInfo.optString("realName");
		String parentUserId = "";
		String parentLoginId = "";
		String parentUserName = "";
		String groups = "";
		// The buyer's member record supplies the groups and the promoter (parent); a blank login
		// id skips both lookups.
		if (StringUtils.isNotBlank(userLoginId)) {
			JSONObject jUser = IsoneModulesEngine.memberService.getUserByKey(StringUtils.trim(userLoginId));
			if (null != jUser) {
				
				//设置会员分组信息
				Collection<String> groupPaths = MemberGradeUtil.getShowMemberGroups(jUser);
				// Group paths are joined with <br>, so two paths A and B give A<br>B.
				for (String groupPath : groupPaths) {
					if (groups.length() == 0) {
						groups += groupPath;
					} else {
						groups += "<br>" + groupPath;
					}
				}

				String parentId = jUser.optString("parentId");
				if (StringUtils.isNotBlank(parentId)) {
					try {
						JSONObject jParentUser;
						// A parentId starting with u_ is looked up as a user id, anything else as
						// a user key. A failed lookup is printed and leaves the promoter fields
						// blank.
						if (parentId.startsWith("u_")) {
							jParentUser = IsoneModulesEngine.memberService.getUser(parentId);
						} else {
							jParentUser = IsoneModulesEngine.memberService.getUserByKey(parentId);
						}
						if (null != jParentUser) {
							parentUserId = UserValueUtil.getUserId(jParentUser);
							parentLoginId = UserValueUtil.getLoginId(jParentUser);
							parentUserName = UserValueUtil.getRealName(jParentUser);
						}
					} catch (Exception e) {
						e.printStackTrace();
						System.out.println(userLoginId + "----------------->parentId is execption :" + parentId);
					}
				}
			}

		}
		// Each price is read from the order's price info and formatted to text by OrderPriceUtil.
		JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
		String orderRealPrice = OrderPriceUtil.getPriceFormatValue(jPriceInfo,
				OrderPriceKey.totalOrderRealPrice);
		String orderDelPrice = OrderPriceUtil.getPriceFormatValue(jPriceInfo,
				OrderPriceKey.totalDeliveryPrice);
		String categorySufRebatePreferPrice = OrderPriceUtil.getPriceFormatValue(jPriceInfo,
				OrderPriceKey.categorySufRebatePreferPrice);
		String deliveryProductPreferPrice = OrderPriceUtil.getPriceFormatValue(jPriceInfo,
				OrderPriceKey.deliveryProductPreferPrice);
		String totalTaxPrice = OrderPriceUtil.getPriceFormatValue(jPriceInfo,
				OrderPriceKey.totalTaxPrice);
		
		//购物券信息
		StringBuffer couponsStr = new StringBuffer();
		// Coupon cards follow 券号:, one per line, each shown as the part after the last underscore
		// of its id; a card id a_b_123 gives 123.
		JSONArray jCouponsCard = OrderCardUtil.getCouponsCardInfo(jOrder);
		if (jCouponsCard != null && jCouponsCard.length() > 0) {
			couponsStr.append("券号:");
			int length = jCouponsCard.length();
			for (int i = 0; i < length; i++) {
				String cardId = jCouponsCard.optString(i);
				String[] cardIds = cardId.split("_");
				couponsStr.append(cardIds[cardIds.length - 1]).append("\n");
			}
		}
		// 支付信息
		JSONArray jPayRecInfo = OrderUtil.getPayRecArrayInfo(jOrder);
		StringBuffer sbStr = new StringBuffer();
		if (jPayRecInfo != null) {
			int length = jPayRecInfo.length();
			JSONObject jPayRec = null;
			for (int i = 0; i < length; i++) {
				jPayRec = jPayRecInfo.optJSONObject(i);
				// Pay records of interface payi_2 go into the coupon text as (amount,state) rather
				// than into payInfo, so that text can hold them even with no coupon cards. Other
				// records form newline-separated paymentName(amount,state) lines.
				if ("payi_2".equals(jPayRec.optString("payInterfaceId"))) {
					couponsStr.append("(");
					couponsStr.append(jPayRec.optString("fMoneyAmount"));
					couponsStr.append(",");
					couponsStr.append(jPayRec.optString("stateName"));
					couponsStr.append(")");
				}else{
					if (sbStr.length() > 0) {
						sbStr.append("\n");
					}
					sbStr.append(jPayRec.optString("paymentName"));
					sbStr.append("(");
					sbStr.append(jPayRec.optString("fMoneyAmount"));
					sbStr.append(",");
					sbStr.append(jPayRec.optString("stateName"));
					sbStr.append(")");
				}
			}
		}
		
		// 订单状态
		JSONObject jStatesInfo = OrderUtil.getStates(jOrder);
		OrderState processState = OrderUtil.getProcessStateValue(jStatesInfo);
		OrderState payState = OrderUtil.getPayStateValue(jStatesInfo);

		//发票信息
		JSONObject jInvoiceInfo = OrderUtil.getInvoiceInfo(jOrder);
		StringBuffer invoiceStr = new StringBuffer();
		if (jInvoiceInfo != null) {
			String needInvoice = jInvoiceInfo.optString("needInvoiceKey");
			// Invoice text is built only when needInvoiceKey is yes, ignoring case and surrounding
			// spaces. Type vat or com adds a type line, and title and content each follow on their
			// own line when present.
			if (StringUtils.isNotBlank(needInvoice) && needInvoice.trim().equalsIgnoreCase("yes")) {
				String invoiceType = jInvoiceInfo.optString("invoiceTypeKey");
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

		// Delivery time and customer message come from the extended delivery info, not from the
		// delivery info read above.
		JSONObject deliveryInfoExt = OrderUtil.getDeliveryInfoExt(jOrder);
		String deliveryTime = deliveryInfoExt.optString("deliveryTime");
		String customerMessage = deliveryInfoExt.optString("description");
		String createIP = jOrder.optString("createIP");
		
		//物流商
		JSONObject jLogisticsInfo = OrderUtil.getLogisticsInfo(jOrder);
		String delMerchantName = jLogisticsInfo.optString("delMerchantName", "");
		
		//订单来源
		String orderSourceId = jOrder.optString("orderSource");
		String orderSourceName = OrderUtil.getOrderSourceName(orderSourceId);
		
		//最后一次修改时间
		long lastModifyTime = jOrder.optLong("lastModifyTime");
		//代收货人信息
		String receiverUserId = jOrder.optString("receiverUserId");
		String receiverUserName = "";
		String receiverUserPhone = "";
		String receiverUserLoginId = "";
		// Proxy receiver details are looked up only when a receiver user id is set; an unknown id
		// leaves them blank.
		if (StringUtils.isNotBlank(receiverUserId)) {
			JSONObject jReceiverUser = IsoneModulesEngine.userService.getUser(receiverUserId);
			if (jReceiverUser != null) {
				receiverUserLoginId = jReceiverUser.optString("loginId");
				receiverUserPhone = UserUtil.getMobilePhone(jReceiverUser);
				receiverUserName = jReceiverUser.optString("realName");
			}
		}
		// cellDatas holds the default-layout cells. values maps property names, and later payment
		// interface ids, to cell text.
		List<String> cellDatas = new ArrayList<String>();
		Map<String,String> values = new HashMap<>();
		values.put("id", OrderUtil.getOrderId(jOrder));
		values.put("orderAliasCode", OrderUtil.getOrderAliasCode(jOrder));
		values.put("orderType", OrderUtil.getOrderType(jOrder).getDesc());
		// The merchant value exists only in multi-merchant mode, matching the extra first title
		// column.
		if(isAppMulMerchant()){
			values.put("orderMerchant", OrderUtil.getSellerName(jOrder));
		}
		values.put("createTime", OrderUtil.getOrderCreateTime(jOrder));
		values.put("createDate", OrderUtil.getOrderCreateDate(jOrder));
		values.put("receiveName", userName);
		values.put("receiveTel", phone);
		values.put("receiveAddress", address);
		values.put("deliveryArea", region);
		values.put("deliveryWay", deliveryWayName);
		values.put("deliveryTime", deliveryTime);
		values.put("receiveMobile", mobile);
		values.put("isDeliveryPoint", isDeliveryPoint);
		values.put("deliveryPointName", deliveryPointName);
		values.put("buyerUserId", buyerUserId);
		values.put("buyerLoginId", userLoginId);
		values.put("buyerRealName", realName);
		values.put("promotionUserId", parentUserId);
		values.put("promotionLoginId", parentLoginId);
		values.put("promotionRealName", parentUserName);
		values.put("logisticsName", delMerchantName);
		values.put("billNo",jLogisticsInfo.optString("billNo"));
		values.put("orderTotalPrice", orderRealPrice);
		values.put("deliveryFee", orderDelPrice);
		values.put("categorySufRebatePreferPrice", categorySufRebatePreferPrice);
		values.put("deliveryProductPreferPrice", deliveryProductPreferPrice);
		values.put("payInfo", sbStr.toString());
		values.put("couponPay", couponsStr.toString());
		values.put("processState", processState.getDesc());
		values.put("payState", payState.getDesc());
		values.put("finishTime",getFinishTime(jOrder));
		values.put("finishDate",getFinishDate(jOrder));
		values.put("invoiceInfo",invoiceStr.toString());
		values.put("desc", OrderUtil.getOrderDescription(jOrder).optString("info"));
		values.put("customerMessage", customerMessage);
		values.put("createIP",createIP);
		values.put("orderSource",orderSourceName);
		values.put("confirmTime",OrderUtil.getOrderConfirmDateTime(jOrder));
		values.put("payTime",OrderUtil.getOrderPayTime(jOrder));
		values.put("shippedTime",OrderUtil.getOrderShippedTime(jOrder));
		values.put("cancelTime",OrderUtil.getOrderCancelDateTime(jOrder));
		values.put("lastModifyTime",DateUtil.getLongDate(lastModifyTime));
		values.put("customizeName",jOrder.optString("customizeName"));
		values.put("customizeTitle",jOrder.optString("customizeTitle"));
		values.put("certificate",jOrder.optString("certificate"));
		values.put("idCardFrontPic",idCardFrontPic);
		values.put("idCardBackPic",idCardBackPic);
		values.put("wxSellerId", jOrder.optString("wxSellerId"));
		// Flags become 是 for 1 (or true for isGift) and 否 otherwise.
		values.put("rejectState",StringUtils.equals(jOrder.optString("rejectState"), "1")?"是":"否");
		values.put("shortState", StringUtils.equals(jOrder.optString("shortState"), "1")?"是":"否");
		values.put("totalTaxPrice", totalTaxPrice);
		values.put("isGift", jOrder.optBoolean("isGift")?"是":"否");
		values.put("receiverUserId", jOrder.optString("receiverUserId"));
		values.put("receiverUserLoginId", receiverUserLoginId);
		values.put("receiverUserName", receiverUserName);
		values.put("receiverUserPhone", receiverUserPhone);
		values.put("tag",jOrder.optString("tag"));
		values.put("refer",jOrder.optString("refer"));
		values.put("groups",groups);
		values.put("hrtOrderId", jOrder.optString("hrtOrderId"));
		
		// A zero deliveredTime means no delivery time is recorded and exports as an empty string.
		long deliveredTime = jOrder.optLong("deliveredTime");
		if(deliveredTime != 0){
			values.put("deliveredTime", DateUtil.getLongDate(deliveredTime));
		}else{
			values.put("deliveredTime", "");
		}
		//拣货人信息
		String pickUserName = "";
		String pickUserPhone = "";
		// The picker is found by reading the record keyed ewjEKD_packing_ plus the alias code,
		// then the record named by its userId. Any exception leaves name and phone blank.
		String pickUserKey = "ewjEKD_packing_"+OrderUtil.getOrderAliasCode(jOrder);
		try {
			JSONObject jSoonInfoPick = IsoneOrderEngine.orderService.getOrder(pickUserKey);
			if(jSoonInfoPick != null){
				String objId = jSoonInfoPick.optString("userId");
				JSONObject jSoonAdmin = IsoneOrderEngine.orderService.getOrder(objId);
				pickUserName = jSoonAdmin.optString("realName");
				pickUserPhone = jSoonAdmin.optString("phone");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		//配送人信息
		String deliveryUserName = "";
		String deliveryUserPhone = "";
		// Same two-step lookup as for the picker, with the ewjEKD_delivery_ key.
		String deliveryUserKey = "ewjEKD_delivery_"+OrderUtil.getOrderAliasCode(jOrder);
		try {
			JSONObject jSoonInfoDelivery = IsoneOrderEngine.orderService.getOrder(deliveryUserKey);
			if(jSoonInfoDelivery != null){
				String objId = jSoonInfoDelivery.optString("userId");
				JSONObject jSoonAdmin = IsoneOrderEngine.orderService.getOrder(objId);
				deliveryUserName = jSoonAdmin.optString("realName");
				deliveryUserPhone = jSoonAdmin.optString("phone");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		values.put("pickUserName", pickUserName);
		values.put("pickUserPhone", pickUserPhone);
		values.put("deliveryUserName", deliveryUserName);
		values.put("deliveryUserPhone", deliveryUserPhone);
		values.put("realPayRecId", getRealPayRecId(jOrder));
		//获取此时cellDatas中的值数量
		int paymentIndex = cellDatas.size();
		// Adds one paid amount per payment interface, both to cellDatas and to values under the
		// interface id.
		doWritePayInfo(jPayRecInfo, cellDatas,values);
		
		int i = 0;
		
		// Cells follow the configured field order, and index is the output column. A payRecs entry
		// fills paymentIds.size() columns, the same count the title row gave it.
		if(isConfig()){
			int index = 0 ;
			//有自定义导出字段
			for(int j=0;j<getExportFields().length();j++){
				JSONObject obj = getExportFields().optJSONObject(j);
				if(StringUtils.equals("payRecs", obj.optString("property"))){
					//处理支付方式的字段
					for (int p=0;p<paymentIds.size();p++) {
						Cell cell = row.createCell(index++);
						// A payment cell gets text only while p is below the number of entries in
						// values; otherwise it stays empty.
						if(p+paymentIndex < values.size()){
							cell.setCellValue(new XSSFRichTextString(values.get(paymentIds.get(p))));
						}
					}
				}else{
					// A field cell is created only when its position j is below the number of
					// entries in values. index moves on either way, so later columns keep their
					// places.
					if(j < values.size()){
						Cell cell = row.createCell(index);
						cell.setCellValue(new XSSFRichTextString(values.get(obj.optString("property"))));
					}
					index ++;
				}
			}
		}else{
			//默认
			// The default values go before the payment amounts that doWritePayInfo added.
			String properties = (isAppMulMerchant() ? "orderMerchant," : "") + DEFAULT_PROPERTIES;
			// Inserting at rising positions from 0 keeps the property order and pushes the payment
			// amounts behind it. For example, 40 values and 3 amounts give 43 cells, matching the
			// default title row.
			int position = 0;
			for (String property : properties.split(",")) {
				cellDatas.add(position++, values.get(property));
			}
			for (String cellData : cellDatas) {
				Cell cell = row.createCell(i++);
				// A value POI rejects is printed, and its cell is left without text.
				try {
					cell.setCellValue(new XSSFRichTextString(cellData));
				} catch (Exception e) {
					System.out.println("......................................dirty cellData = "+cellData);
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Appends each payment interface name plus a comma and records its id in both shared
	 * collections. On a service error, the interfaces read so far remain.
	 */
	private void addPaymentTitle(StringBuilder sb){
		try {
			List<JSONObject> payments = IsoneModulesEngine.payInterfaceService.getAllPayInterfaces();
			int index = 0;
			for (JSONObject jPayment : payments) {
				sb.append(jPayment.optString("payInterfaceName")).append(",");
				paymentMap.put(index++, jPayment.optString("id"));
				paymentIds.add(jPayment.optString("id"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the interface names into consecutive cells starting at cellNumber, with no style or
	 * width, and records the ids as the other overload does.
	 */
	private void addPaymentTitle(Row row ,int cellNumber ){
		try {
			List<JSONObject> payments = IsoneModulesEngine.payInterfaceService.getAllPayInterfaces();
			int index = 0;
			for (JSONObject jPayment : payments) {
				Cell cell = row.createCell(cellNumber ++);
				cell.setCellValue(jPayment.optString("payInterfaceName"));
				paymentIds.add(jPayment.optString("id"));
				paymentMap.put(index++,jPayment.optString("id"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sums payMoneyAmount per payInterfaceId over records in state 1, then emits one amount per id
	 * in paymentIds order, blank for an interface with no such record. For example, records of
	 * 1500 and 250 for one interface sum to 1750, which is passed through PriceUtil.divide100.
	 */
	private void doWritePayInfo(JSONArray jPayRecs, List<String> cellDatas,Map<String,String> values) throws Exception {
		Map<String, Long> payAmountMap = new HashMap<>();
		if (jPayRecs != null && jPayRecs.length() > 0) {
			for (int i = 0; i < jPayRecs.length(); i++) {
				JSONObject jPayRec = jPayRecs.optJSONObject(i);

				if (StringUtils.equals("1", jPayRec.optString("state"))) {
					String payInterfaceId = jPayRec.optString("payInterfaceId");
					long payMoneyAmount = jPayRec.optLong("payMoneyAmount");
					if (payAmountMap.containsKey(payInterfaceId)) {
						payMoneyAmount += payAmountMap.get(payInterfaceId);
					}
					payAmountMap.put(payInterfaceId, payMoneyAmount);
				}
			}
		}
		
		// When no payment interfaces were loaded (no title written yet, or the service failed), no
		// amounts are added.
		if(paymentMap!=null && paymentMap.size() > 0){
			
			for (String payInterfaceId : paymentIds) {
				String  amount = payAmountMap.get(payInterfaceId) == null ? "" : PriceUtil.divide100(payAmountMap.get(payInterfaceId));
				cellDatas.add(amount);
				values.put(payInterfaceId,amount);
			}
		}
	}
	
	/**
	 * Lists realPayRecId[paymentName] for each state-1 record with a non-blank realPayRecId, each
	 * entry ending in a comma. If reading the records fails, the text gathered so far is returned,
	 * which is empty when nothing was read.
	 */
	private String getRealPayRecId(JSONObject jOrder){
		StringBuffer realPayRecIdBuf = new StringBuffer();
		try {
			JSONArray jPayRecs = OrderUtil.getPayRecArrayInfo(jOrder);
			for(int i = 0;i<jPayRecs.length(); i++){
				JSONObject jPayRec=jPayRecs.optJSONObject(i);
				if(StringUtils.equals("1", jPayRec.optString("state")) && !StringUtils.isBlank(jPayRec.optString("realPayRecId"))){
					realPayRecIdBuf.append(jPayRec.optString("realPayRecId"));
					realPayRecIdBuf.append("["+jPayRec.optString("paymentName")+"],");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return realPayRecIdBuf.toString();
	}
}
