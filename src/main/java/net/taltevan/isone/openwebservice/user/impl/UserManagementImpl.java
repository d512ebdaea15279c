/*
 * Serves the SOAP user service: each operation rejects a blank phone or user id, checks an MD5
 * sign of that value joined with a key read from the head_merchant system argument, and then looks
 * up the user, the account balance, the member cards or the orders. Every reply has the shape
 * {value: [{state, message, ...}]}, where message is "-1" for a blank value, "-2" for a sign
 * mismatch, "-3" for a missing user or a failed lookup, and "0" for success. The key is read again
 * on each call and no state is kept between calls.
 */
package net.taltevan.isone.openwebservice.user.impl;

import java.util.List;

import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.ws.BindingType;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.exchangeapi.client.AccountHttpHandler;
import net.taltevan.isone.modules.exchangeapi.client.MemberCardHttpHandler;
import net.taltevan.isone.modules.order.OrderItemHelper;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;
import net.taltevan.isone.modules.order.bean.OrderStateType;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.isone.openwebservice.user.UserManagementService;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.thirdinterface.jfshare.service.MD5;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * endpointInterface ties this class to the interface's contract; the namespace and binding
 * annotations repeat the interface's so the published service matches it.
 */
@WebService(endpointInterface = "net.taltevan.isone.openwebservice.user.UserManagementService", targetNamespace = "http://ws.api.member.com/")
@SOAPBinding(style = SOAPBinding.Style.RPC)
@BindingType(value = "http://www.w3.org/2003/05/soap/bindings/HTTP/")
public class UserManagementImpl implements UserManagementService {

	/**
	 * 获取商户用户信息(通过电话号码判断是否为商户用户)
	 */
	public String getUserInfoByPhone(String phone, String sign) throws Exception {
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonObject = new JSONObject();
		JSONObject jResult = new JSONObject();
		if (StringUtils.isBlank(phone)) {
			jResult.put("state", "fail");
			jResult.put("message", "-1");// 参数为空用-1表示
			jsonArray.put(0, jResult);
			// defaultString turns a null phone into an empty key, so the reply object always gets
			// a string key.
			jsonObject.put(StringUtils.defaultString(phone), jsonArray);
			return jsonObject.toString();
		}
		
		JSONObject jArgument = IsoneModulesEngine.sysArgumentService.getSysArgument("head_merchant", "col_sysargument");
		JSONObject jArgumentValues = SysArgumentUtil.getValues(jArgument);
		// The key is read again on each call, so a change to the setting takes effect on the next
		// request.
		String userWebServiceKey = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "userWebServiceKey");
		if (StringUtils.isBlank(userWebServiceKey)) {
			// A null or whitespace value is replaced so the concatenation below never appends the
			// text null or stray spaces.
			userWebServiceKey = "";
		}
		MD5 md5 = new MD5();
		// The sign is the MD5 of the phone followed by the key, and it must match getMD5ofStr's
		// output exactly; a null sign always fails.
		String signReturn = md5.getMD5ofStr(phone + userWebServiceKey);
		if (!signReturn.equals(sign)) {
			jResult.put("state", "fail");
			jResult.put("message", "-2");// 验签失败用-2表示
			jsonArray.put(0, jResult);
			jsonObject.put(phone, jsonArray);
			return jsonObject.toString();
		}
		
		// The phone itself is the user key; a null result means no such user and gives "-3".
		JSONObject jUser = IsoneModulesEngine.userService.getUserByKey(phone);
		if (null == jUser) {
			jResult.put("state", "fail");
			jResult.put("message", "-3");// 用户不存在用-3表示
			jsonArray.put(0, jResult);
			jsonObject.put(phone, jsonArray);
			return jsonObject.toString();
		}

		JSONArray jUserArray = new JSONArray();
		// The user goes through getFilterUser and is wrapped in a one-element array under
		// userInfo.
		jUserArray.put(0, UserUtil.getFilterUser(jUser));
		jResult.put("state", "success");
		jResult.put("userInfo", jUserArray);
		jResult.put("phone", phone);
		jResult.put("message", "0");// 成功用0表示
		jsonArray.put(0, jResult);
		jsonObject.put(phone, jsonArray);
		return jsonObject.toString();
	}

	/**
	 * 获取用户积分账户余额（通过用户Id查询）
	 */
	public String getUserIntegralByUserId(String userId, String sign) throws Exception {
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonObject = new JSONObject();
		JSONObject jResult = new JSONObject();
		if (StringUtils.isBlank(userId)) {
			jResult.put("state", "fail");
			jResult.put("message", "-1");// 参数为空用-1表示
			jsonArray.put(0, jResult);
			jsonObject.put(StringUtils.defaultString(userId), jsonArray);
			return jsonObject.toString();
		}
		
		JSONObject jArgument = IsoneModulesEngine.sysArgumentService.getSysArgument("head_merchant", "col_sysargument");
		JSONObject jArgumentValues = SysArgumentUtil.getValues(jArgument);
		String userWebServiceKey = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "userWebServiceKey");
		if (StringUtils.isBlank(userWebServiceKey)) {
			userWebServiceKey = "";
		}
		MD5 md5 = new MD5();
		// Same signing rule as getUserInfoByPhone, with the user id in place of the phone.
		String signReturn = md5.getMD5ofStr(userId + userWebServiceKey);
		if (!signReturn.equals(sign)) {
			jResult.put("state", "fail");
			jResult.put("message", "-2");// 验签失败用-2表示
			jsonArray.put(0, jResult);
			jsonObject.put(userId, jsonArray);
			return jsonObject.toString();
		}
		
		// result stays 0 only on the path that returns early; on success it holds the balance,
		// which is sent as a number.
		long result=0;
		try{
			result=AccountHttpHandler.getObjAccountBalance(userId);
		}catch(Exception e){
			e.printStackTrace();
			jResult.put("state", "fail");
			// Any exception from the balance lookup becomes "-3" instead of reaching the SOAP
			// caller.
			jResult.put("message", "-3");// 系统错误返回-3
			jsonArray.put(0, jResult);
			jsonObject.put(userId, jsonArray);
			return jsonObject.toString();
		}
		
		jResult.put("state", "success");
		jResult.put("message", "0");// 成功用0表示
		jResult.put("userId", userId);
		jResult.put("result", result);
		jsonArray.put(0, jResult);
		jsonObject.put(userId, jsonArray);

		return jsonObject.toString();
	}

	/**
	 * 获取用户会员卡（通过用户Id查询）
	 */
	public String getUserCardByUserId(String userId, String sign) throws Exception {
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonObject = new JSONObject();
		JSONObject jResult = new JSONObject();
		if (StringUtils.isBlank(userId)) {
			jResult.put("state", "fail");
			jResult.put("message", "-1");// 参数为空用-1表示
			jsonArray.put(0, jResult);
			jsonObject.put(StringUtils.defaultString(userId), jsonArray);
			return jsonObject.toString();
		}
		
		JSONObject jArgument = IsoneModulesEngine.sysArgumentService.getSysArgument("head_merchant", "col_sysargument");
		JSONObject jArgumentValues = SysArgumentUtil.getValues(jArgument);
		String userWebServiceKey = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "userWebServiceKey");
		if (StringUtils.isBlank(userWebServiceKey)) {
			userWebServiceKey = "";
		}
		MD5 md5 = new MD5();
		String signReturn = md5.getMD5ofStr(userId + userWebServiceKey);
		if (!signReturn.equals(sign)) {
			jResult.put("state", "fail");
			jResult.put("message", "-2");// 验签失败用-2表示
			jsonArray.put(0, jResult);
			jsonObject.put(userId, jsonArray);
			return jsonObject.toString();
		}
		
		JSONObject jMemberCard;
		try{
			jMemberCard=MemberCardHttpHandler.getUserMemberCards(userId);
		}catch(Exception e){
			e.printStackTrace();
			jResult.put("state", "fail");
			jResult.put("message", "-3");// 系统错误返回-3
			jsonArray.put(0, jResult);
			jsonObject.put(userId, jsonArray);
			return jsonObject.toString();
		}
		
		JSONArray jMemberCardArray = new JSONArray();
		// A null card result still counts as success, with an empty memberCardInfo array.
		if(null!=jMemberCard){
			String statusStr=jMemberCard.optString("status");
			// Only a status of "0" has msg re-parsed, so a msg such as "[{...}]" nests as a JSON
			// array rather than a string; text that does not parse is put back as the plain
			// string.
			if("0".equals(statusStr)){
				String msg=jMemberCard.optString("msg");
				try{
					JSONArray jMsg=new JSONArray(msg);
					jMemberCard.put("msg", jMsg);
				}catch(Exception e){
					e.printStackTrace();
					jMemberCard.put("msg", msg);
				}
			}
			jMemberCardArray.put(0, jMemberCard);
		}
		jResult.put("state", "success");
		jResult.put("message", "0");// 成功用0表示
		jResult.put("userId", userId);
		jResult.put("memberCardInfo", jMemberCardArray);
		jsonArray.put(0, jResult);
		jsonObject.put(userId, jsonArray);

		return jsonObject.toString();
	}
	
	/**
	 * 获取用户定单信息（通过用户Id查询对应定单）
	 */
	public String getOrderByUserId(String userId,long start, long limit, String sign) throws Exception{
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonObject = new JSONObject();
		JSONObject jResult = new JSONObject();
		if (StringUtils.isBlank(userId)) {
			jResult.put("state", "fail");
			jResult.put("message", "-1");// 参数为空用-1表示
			jsonArray.put(0, jResult);
			jsonObject.put(StringUtils.defaultString(userId), jsonArray);
			return jsonObject.toString();
		}
		
		JSONObject jArgument = IsoneModulesEngine.sysArgumentService.getSysArgument("head_merchant", "col_sysargument");
		JSONObject jArgumentValues = SysArgumentUtil.getValues(jArgument);
		String userWebServiceKey = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "userWebServiceKey");
		if (StringUtils.isBlank(userWebServiceKey)) {
			userWebServiceKey = "";
		}
		MD5 md5 = new MD5();
		String signReturn = md5.getMD5ofStr(userId + userWebServiceKey);
		if (!signReturn.equals(sign)) {
			jResult.put("state", "fail");
			jResult.put("message", "-2");// 验签失败用-2表示
			jsonArray.put(0, jResult);
			jsonObject.put(userId, jsonArray);
			return jsonObject.toString();
		}
		
		try{
			if(start<0){
				// A negative start is clamped to 0 before paging.
				start=0;
			}
			// Fetches the user's full order list; getSize gives rowCount, the bound used for
			// paging.
			ISortList isList = IsoneOrderEngine.orderService.getList(userId, "c_o_u_1000", "all");
			long rowCount=isList.getSize();
			long last=0;
			// last becomes a count of rows from start: with rowCount 25, start 20 and limit 10,
			// start+limit is 30, which is over 25, so last is 25 and then 25-20=5, and
			// getRange(20, 5) is requested. With a limit of 0 or less, rowCount is passed
			// unchanged.
			if(limit<=0){
				last=rowCount;
			}else{
				if(start+limit>rowCount){
					last=rowCount;
				}else{
					last=start+limit;
				}
				// 转换为从start开始的条数
				last-=start;
			}
			List<SortListObject> list=isList.getRange((int)start, (int)last);
			// getListData turns the sort-list entries into order JSON objects that the loop below
			// reshapes.
			List<JSONObject> result = IsoneOrderEngine.orderService.getListData(list, false);
			JSONArray jrecords = new JSONArray();
			for (JSONObject jOrder : result) {
				JSONObject jItem = new JSONObject();
				String orderId = jOrder.optString("id");
				jItem.put("id", orderId);
				jItem.put("sellerId", OrderUtil.getSellerId(jOrder));
				jItem.put("aliasCode", jOrder.optString("aliasCode"));
				jItem.put("createTime", jOrder.optString("createTime"));
				String loginId = "";
				JSONObject jBuyerInfo = OrderUtil.getBuyerInfo(jOrder);
				// loginId and buyerName are set only when buyer info exists; otherwise those keys
				// are left out of the record.
				if (jBuyerInfo != null) {
					loginId = jBuyerInfo.optString("loginId");
					jItem.put("loginId", loginId);
					jItem.put("buyerName", jBuyerInfo.optString("realName"));
				}
				String fUnitPrice = "";
				String productId = "";
				JSONObject deliveryInfo = OrderUtil.getDeliveryInfo(jOrder);
				String buyerTel = "";
				String buyerMobile = "";
				String address = "";
				if (deliveryInfo != null) {
					buyerTel = deliveryInfo.optString("phone");
					buyerMobile = deliveryInfo.optString("mobile");
					// The region path is joined with spaces and put in front of the street
					// address.
					String userRegionPath = IsoneBaseEngine.columnService.getColumnNamePathWithoutFirst(deliveryInfo.optString("regionId"), "col_region", " ");
					address = userRegionPath + " " + deliveryInfo.optString("address");
				}
				jItem.put("buyerTel", buyerTel);
				jItem.put("buyerMobile", buyerMobile);
				jItem.put("address", address);
				JSONArray itemsResult = new JSONArray();
				JSONArray items = OrderUtil.getItems(jOrder);
				for (int j = 0; j < items.length(); j++) {
					JSONObject item = items.optJSONObject(j);
					// Each item is replaced by getItemObject's result, and then unitPrice, url,
					// count (from amount) and attr (from attrsValue) are added; name is put again
					// through optString, so a missing name becomes an empty string.
					item = OrderItemHelper.getItemObject(item);
					JSONObject jPriceInfo = OrderItemUtil.getItemPriceInfo(item);
					fUnitPrice = OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderItemPriceKey.unitPrice);
					productId = item.optString("productId");
					StringBuffer url = new StringBuffer("/shop/product.jsp?id=").append(productId);
					item.put("unitPrice", fUnitPrice);
					item.put("url", url.toString());
					item.put("count", item.optString("amount"));
					item.put("name", item.optString("name"));
					item.put("attr", item.optString("attrsValue"));
					itemsResult.put(item);
				}
				jItem.put("product", itemsResult);
				String currentStateName = "";
				// Only the process and pay states are collected, and their names are joined with
				// commas.
				OrderStateType[] orderStateTypes = { OrderStateType.processState, OrderStateType.payState };
				JSONArray jCurrentState = OrderUtil.getOrderCurrentStates(jOrder, orderStateTypes);
				if (jCurrentState != null) {
					for (int i = 0; i < jCurrentState.length(); i++) {
						JSONObject orderState = jCurrentState.optJSONObject(i);
						currentStateName += (orderState.optString("name") + ",");
					}
				}
				if (currentStateName.length() > 0) {
					// 去掉末尾的逗号
					currentStateName = currentStateName.substring(0, currentStateName.length() - 1);
				}
				jItem.put("states", currentStateName);
				JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
				long totalPrice = 0;
				long totalDeliveryPrice = 0;
				if (jPriceInfo != null) {
					totalPrice = jPriceInfo.optLong("totalOrderPayPrice");
					totalDeliveryPrice = jPriceInfo.optLong("totalDeliveryPrice");
				}
				// Both prices default to 0 when the order has no price info, and are formatted
				// through getMoneyValue.
				jItem.put("totalPrice", PriceUtil.getMoneyValue(totalPrice));
				jItem.put("deliveryPrice", PriceUtil.getMoneyValue(totalDeliveryPrice));
				// Money types are fetched again for each order inside the loop.
				JSONObject moneyTypes = IsoneModulesEngine.priceService.getMoneyTypes();
				String moneyTypeName = PriceUtil.getMoneyTypeName(moneyTypes, jOrder.optString("moneyTypeId"), "code");
				jItem.put("moneyTypeName", moneyTypeName);
				// The label 未知 stays when the order has no pay record.
				String paymentName = "未知";
				JSONObject jPayInfo = OrderUtil.getPayRecsInfo(jOrder);
				if (jPayInfo != null) {
					paymentName = jPayInfo.optString("paymentName");
				}
				jItem.put("paymentName", paymentName);
				String deliveryRuleName = "未知";
				// Reads the same delivery info as at the start of the loop, now for the delivery
				// rule name.
				JSONObject jDeliveryInfo_result = OrderUtil.getDeliveryInfo(jOrder);
				if (jDeliveryInfo_result != null) {
					deliveryRuleName = jDeliveryInfo_result.optString("deliveryRuleName");
				}
				jItem.put("deliveryMode", deliveryRuleName);
				jrecords.put(jItem);
			} 
			jResult.put("state", "success");
			jResult.put("message", "0");// 成功用0表示
			jResult.put("userId", userId);
			jResult.put("start", start);
			jResult.put("limit", limit);
			// total is the number of records in this page, not rowCount: with 25 orders, start 20
			// and limit 10, total is 5.
			jResult.put("total", jrecords.length());
			jResult.put("recordsInfo", jrecords);
			jsonArray.put(0, jResult);
			jsonObject.put(userId, jsonArray);
			
		}catch(Exception e){
			e.printStackTrace();
			jResult.put("state", "fail");
			jResult.put("message", "-3");// 系统错误返回-3
			jsonArray.put(0, jResult);
			jsonObject.put(userId, jsonArray);
			return jsonObject.toString();
		}

		return jsonObject.toString();
	}
}
