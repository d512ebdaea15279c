/*
 * Links verification codes stored inside order items to separate verification-code records.
 * addVerificationCodeUtil copies each item's codes, with order, product and buyer fields added,
 * into the service as new records. updateWhetherHaveUsed marks one record used and mirrors that
 * state onto the matching code inside the order through updateOrderItem. It then sends a notice,
 * and signs the order once all its codes are used. Because the record is marked before the order
 * copy is updated, a repeat call stops with code 102 even if the order update did not succeed.
 */
package net.taltevan.isone.modules.orderVerificationCode;

import java.sql.Timestamp;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderUpdateLogHelper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.open.order.OrderUpdateToSigned;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单验证码工具方法
 *
 */
public class VerificationCodeUtil {
	/**
	 * 根据订单中的验证码增加验证码记录
	 */
	public static boolean addVerificationCodeUtil(JSONObject jOrder, JSONObject jItems){
		// Only the outer catch returns false. Failures for a single item or code are printed and
		// skipped, so true does not mean every record was added.
		try {
			if(null == jOrder || null == jItems){
				return false;
			}
			String aliasCode = jOrder.optString("aliasCode");
			String merchantId = jOrder.optString("merchantId");
			String orderType = jOrder.optString("orderType");
			JSONObject deliveryInfo = jOrder.optJSONObject("deliveryInfo");
			JSONObject buyerInfo = jOrder.optJSONObject("buyerInfo");
			// Delivery name and mobile come first. The buyer's realName fills userName only when
			// the delivery name is blank, and phone stays empty without deliveryInfo.
			String userName = "";
			String phone = "";
			String loginId = "";
			if(null != deliveryInfo){
				userName = deliveryInfo.optString("userName");
				phone = deliveryInfo.optString("mobile");
			}
			if(null != buyerInfo){
				loginId = buyerInfo.optString("loginId");
				if(StringUtils.isBlank(userName)){
					userName = buyerInfo.optString("realName");
				}
			}
			// For an empty jItems, names() returns null, keys.length() throws, and the outer catch
			// returns false.
			JSONArray keys = jItems.names();
			for(int i=0; i<keys.length(); i++){
				try {
					String key = keys.optString(i);
					JSONObject item = jItems.optJSONObject(key);
					if(null == item){
						continue;	
					}
					String productName = item.optString("name");
					String productId = item.optString("productId");
					String itemId = item.optString("itemId");
					String title = item.optString("objName");
					JSONObject validateCode = item.optJSONObject("validateCode");
					if(null == validateCode){
						continue;
					}
					JSONArray vcKeys = validateCode.names();
					if(null == vcKeys || vcKeys.length() <= 0){
						continue;	
					}
					for(int f=0; f<vcKeys.length(); f++){
						try {
							// jVC is the object stored in the item, so the fields added below also
							// change the order JSON passed in. A non-object entry leaves jVC null,
							// and the exception skips only that code.
							JSONObject jVC = validateCode.optJSONObject(vcKeys.optString(f));
							String userId = jVC.optString("createUser");
							jVC.put("aliasCode", aliasCode);
							jVC.put("merchantId",merchantId);
							jVC.put("productName",productName);
							jVC.put("productId",productId);
							jVC.put("itemId",itemId);
							jVC.put("title",title);
							jVC.put("userName", userName);
							jVC.put("phone", phone);
							jVC.put("loginId", loginId);
							IsoneModulesEngine.verificationCodeService.addVerificationCode(jVC, userId, orderType);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Walks items[itemId].validateCode["vc_" + value] in the order found by aliasCode. For
	 * example, the value 123456 is looked up under vc_123456, and any missing level returns false.
	 * productId is only checked for being non-blank and plays no part in the lookup. On a match
	 * the whole order is saved with updateOrder.
	 */
	public static boolean updateOrderItem(String aliasCode, String itemId, String productId, String validateCodeValue, 
			String whetherHaveUsed, String currentTime, String lastModifyUser) throws Exception{
		if(StringUtils.isBlank(aliasCode) || StringUtils.isBlank(itemId) || StringUtils.isBlank(productId) || StringUtils.isBlank(validateCodeValue)){
			return false;
		}
		
		JSONObject jOrder = IsoneOrderEngine.orderService.getOrderByAliasCode(aliasCode);
		if(null != jOrder){
			JSONObject items = jOrder.optJSONObject("items");
			if(null == items){
				return false;
			}
			JSONObject item = items.optJSONObject(itemId);
			if(null == item){
				return false;
			}
			JSONObject jValidateCode = item.optJSONObject("validateCode");
			if(null == jValidateCode){
				return false;
			}
			JSONObject jValidateCodeOne = jValidateCode.optJSONObject("vc_" + validateCodeValue);
			if(null == jValidateCodeOne){
				return false;
			}
			jValidateCodeOne.put("whetherHaveUsed", whetherHaveUsed);
			jValidateCodeOne.put("lastModifyUser", lastModifyUser);
			jValidateCodeOne.put("lastModifyTime", currentTime);
			String orderId = jOrder.optString("id");
			return IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, "u_0");
		}
		return false;
	}
	
	/**
	 * Result codes: 0 on success, 101 when the record is missing, 102 when it is already used, 103
	 * when marking it fails, and 110 when any exception occurs.
	 */
	public static JSONObject updateWhetherHaveUsed(String merchantId, String id, String userId, String ip) throws Exception{
		JSONObject jResult = new JSONObject();
		String validateCodeValue = "";
		try {
			JSONObject jVerificationCode = IsoneModulesEngine.verificationCodeService.getVerificationCode(id);
			if(null == jVerificationCode){
				jResult.put("code", "101");
				jResult.put("msg", "ID为【"+id+"】验证码不存在");
				return jResult;
			}
			String whetherHaveUsed = jVerificationCode.optString("whetherHaveUsed");
			validateCodeValue = jVerificationCode.optString("validateCodeValue");
			String aliasCode = jVerificationCode.optString("aliasCode");
			String itemId = jVerificationCode.optString("itemId");
			String productId = jVerificationCode.optString("productId");
			// Only the exact string "1" counts as used, so any other value lets the code be
			// consumed.
			if("1".equals(whetherHaveUsed)){
				jResult.put("code", "102");
				jResult.put("msg", "ID为【"+id+"】验证码为【"+validateCodeValue+"】的验证码已经使用");
				return jResult;
			}
			
			// One timestamp is written to both the record and the order's copy so that the two
			// stay equal.
			long currentTime = System.currentTimeMillis();
			boolean isOk = IsoneModulesEngine.verificationCodeService.updateWhetherHaveUsed(id, "1", String.valueOf(currentTime), userId);
			if(!isOk){
				jResult.put("code", "103");
				jResult.put("msg", "ID为【"+id+"】验证码为【"+validateCodeValue+"】的验证码修改使用状态失败");
				return jResult;
			}
			
			// The boolean result is ignored, so a missing code in the order does not change the
			// reply.
			updateOrderItem(aliasCode, itemId, productId, validateCodeValue, "1", String.valueOf(currentTime), userId);
			
			// Re-read after the update so that isAllValidateCodeHasUsed sees this code as used. If
			// no order is found, reading createTime below throws, and the reply is 110 although
			// the record is already used.
			JSONObject jOrder = IsoneOrderEngine.orderService.getOrderByAliasCode(aliasCode);
			String orderId = OrderUtil.getOrderId(jOrder);
			
			JSONObject jLabel = new JSONObject();
			jLabel.put("\\[order:owner\\]",jVerificationCode.optString("loginId"));
			jLabel.put("\\[order:number\\]", aliasCode);
			jLabel.put("\\[validate:code\\]",validateCodeValue);
			jLabel.put("\\[order:time\\]",DateUtil.getLongDate(new Timestamp(jOrder.optLong("createTime"))));
			jLabel.put("\\[product:name\\]", jVerificationCode.optString("productName"));
			IsoneModulesEngine.noticeTrigger.sendNotice(userId, jVerificationCode.optString("phone"),"notice_54700", merchantId, jLabel);
			
			// 对应的验证码都已经使用后订单修改为已签收
			if(OrderUtil.isAllValidateCodeHasUsed(jOrder)){
				JSONObject updateSignResult = OrderUpdateToSigned.signOrder(orderId, "");
				if(!updateSignResult.optString("code").equals("0")){
					OrderUpdateLogHelper.addErrorLog(orderId, userId, "验证码消费商品验证码使用后修改订单为已签收状态失败，失败原因："+updateSignResult.optString("msg"));
				}
			}
			
			jResult.put("code", "0");
			jResult.put("msg", "操作成功");
			return jResult;
		} catch (Exception e) {
			// Any exception, including from the notice or signing, ends here, after the record may
			// already be marked used.
			System.out.println("使用验证码触发器发送失败\n" + e.getMessage());
			jResult.put("code", "110");
			jResult.put("msg", "ID为【"+id+"】验证码为【"+validateCodeValue+"】使用验证码触发器发送失败");
		}
		
		return jResult;
	}

}
