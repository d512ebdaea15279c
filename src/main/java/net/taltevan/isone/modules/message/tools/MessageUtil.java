/*
 * Turns message-related ids and JSON records into display text for views: object names, target
 * labels and owners, and certification (review) details. getCompleteMessage is the main assembler;
 * it loads a message, pulls raw fields through CommonMessageValueUtil, enriches attached files and
 * replies in place, then writes readable fields back onto the same JSON object. The certification
 * helpers share one set of keys (certifyState, certifyReason, certifyUserId, certifyTime):
 * setCertifyState writes them and getCertifyInfo reads and formats them. Most lookups go through
 * the static services on IsoneModulesEngine and IsoneBaseEngine.
 */
package net.taltevan.isone.modules.message.tools;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.merchant.tools.MerchantValueUtil;
import net.taltevan.isone.modules.message.MessageStateUtil;
import net.taltevan.isone.modules.message.bean.MessageType;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.organization.tools.OrganizationValueUtil;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;
import net.taltevan.isone.modules.user.UserUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MessageUtil {
	public static String getObjectName(String objId) throws Exception {
		// A blank id returns the empty string. Otherwise the id prefix picks the service, so
		// "m_12" is looked up as a merchant and "og_3" as an organization.
		if (StringUtils.isNotBlank(objId)) {
			try {
				if (objId.equals("head_merchant") || objId.startsWith("m_")) {
					// 商家名称
					JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(objId, false);
					return MerchantValueUtil.getMerchantName_cn(jMerchant);
				} else if (objId.startsWith("u_")) {
					// 用户信息
					JSONObject jUser = IsoneModulesEngine.userService.getUser(objId, false);
					return UserUtil.getRealName(jUser);
				} else if (objId.startsWith("p_")) {
					// 商品信息
					JSONObject jProduct = IsoneModulesEngine.productService.getProduct(objId, false);
					return ProductValueUtil.getProductName(jProduct);
				} else if (objId.startsWith("og_")) {
					// 组织信息
					JSONObject jOrganization = IsoneModulesEngine.organizationService.getOrganization(objId, false);
					return OrganizationValueUtil.getName(jOrganization);
				} else if (objId.equals("user")) {
					return "平台会员";
				}else if (objId.equals("userGroup")){
					return "会员组";
				} else if (objId.equals("merchant")) {
					return "平台商家";
				}
				// An id matching no prefix or keyword is returned unchanged as its own name.
				return objId;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			return "";
		}
		// Reached only when a lookup threw; the exception is printed and a fixed "unknown" label
		// is returned.
		return "未知";
	}

	public static String getTargetTypeAlias(JSONObject jMessage) {
		String result = "";
		try {
			String targetObjId = CommonMessageValueUtil.getTargetObjId(jMessage);
			// Messages without a target get an empty alias; only complaint and product enquiry
			// types get a label, every other type also yields "".
			if (StringUtils.isBlank(targetObjId)) {
				return result;
			}

			MessageType messageType = CommonMessageValueUtil.getMessageType(jMessage);

			if (messageType.equals(MessageType.complain)) {
				result = "被投诉对象";
			} else if (messageType.equals(MessageType.productEnquiry)) {
				result = "被咨询对象";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}


	/**
	 * returnId chooses between an id and a display name from the same lookup; any failure is
	 * printed and "" is returned.
	 */
	public static String getTargetOwner(JSONObject jMessage, boolean returnId) {
		String result = "";
		try {
			String targetObjId = CommonMessageValueUtil.getTargetObjId(jMessage);
			if (StringUtils.isBlank(targetObjId)) {
				return result;
			}
			MessageType messageType = CommonMessageValueUtil.getMessageType(jMessage);
			// 投诉
			if (messageType.equals(MessageType.complain)) {
				// 根据订单的别名Id 来获取订单信息
				JSONObject jOrder = IsoneOrderEngine.orderService
						.getOrderByAliasCode(targetObjId);
				if (jOrder != null) {
					if (returnId) {
						result = OrderUtil.getSellerId(jOrder);
					} else {
						result = OrderUtil.getSellerName(jOrder);
					}
				}
				// 咨询、预定
			} else if (messageType.equals(MessageType.productEnquiry) || messageType.equals(MessageType.productBooking)) {
				JSONObject jProduct = IsoneModulesEngine.productService.getProduct(targetObjId, false);
				if (jProduct != null) {
					if (returnId) {
						result = ProductValueUtil.getProductId(jProduct);
					} else {
						result = ProductValueUtil.getProductName(jProduct);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}


	// 获取完整的消息对象
	public static JSONObject getCompleteMessage(String objId,
			String messId) throws Exception {
		// 获取消息
		JSONObject jMessage =
				IsoneModulesEngine.exMessageService
						.getMessage(messId);
		// An unknown message id yields null rather than an exception.
		if (jMessage == null) {
			return null;
		}
		// 消息类型
		MessageType messType = CommonMessageValueUtil.getMessageType(jMessage);
		// 创建时间
		String creteTime = CommonMessageValueUtil.getCreateTime(jMessage);
		// 消息发送者
		String fromObjName = CommonMessageValueUtil.getFromObjName(jMessage);
		//消息接受者
		String toObjName = CommonMessageValueUtil.getToObjName(jMessage);
		// 目标所有者信息
		String targetOwnerName = CommonMessageValueUtil.getTargetOwnerName(jMessage);
		// 关联文件
		JSONArray relFiles = CommonMessageValueUtil.getRelFiles(jMessage);
		//预定信息
		JSONObject jBookingInfo = CommonMessageValueUtil.getBookingInfo(jMessage);
		// 阅读状态(已阅 未阅)
		String readState = MessageStateUtil.getReadState(objId, jMessage);
		//审核信息
		JSONObject certifyInfo = getCertifyInfo(jMessage, true);
		// Each attached file is enriched in place with a 100X100 thumbnail URL and a full path,
		// both keyed by its fileId.
		if (relFiles != null) {
			for (int i = 0; i < relFiles.length(); i++) {
				JSONObject jFile = relFiles.optJSONObject(i);
				String fileId = jFile.optString("fileId");
				jFile.put("pic100", IsoneBaseEngine.fileService.getRelatedUrl(fileId, "100X100"));
				jFile.put("fullPath", IsoneBaseEngine.fileService.getFullPath(fileId));
			}
		}
		// 获取回复
		JSONArray jReplies = ReplyMessageUtil.getReplies(jMessage);
		// getReplies returns the message's own replies array when present, so these puts change
		// the replies stored inside jMessage.
		for (int k = 0; k < jReplies.length(); k++) {
			JSONObject jReply = jReplies.optJSONObject(k);
			// 回复创建者
			String replyCreateUserId = jReply.optString("createUserId");
			JSONObject jReplyCreateUser = IsoneModulesEngine.memberService.getUser(replyCreateUserId, false);
			String replyCreateUserName = UserUtil.getNickName(jReplyCreateUser, false);
			jReply.put("createUserName", replyCreateUserName);
			// 时间的格式化
			jReply.put("createTime", DateUtil.getLongDate(jReply.optLong("createTime")));
			//审核信息
			jReply.put("certifyInfo", getCertifyInfo(jReply, true));
		}
		jMessage.put("readState", readState);
		// 将审核信息加入到结果中
		jMessage.put("certifyInfo", certifyInfo);
		//时间的格式化
		jMessage.put("createTime", DateUtil.getLongDate(Long.parseLong(creteTime)));
		jMessage.put("fromObjName", fromObjName);
		jMessage.put("toObjName", toObjName);
		jMessage.put("targetOwnerName", targetOwnerName);
		// A message type that cannot be resolved is shown as "undefined" with a fixed "unknown
		// type" label.
		if (messType != null) {
			jMessage.put("messageType", messType.name());
			jMessage.put("messageTypeName", messType.getDesc());
		} else {
			jMessage.put("messageType", "undefined");
			jMessage.put("messageTypeName", "未知类型");
		}
		if (relFiles != null) {
			jMessage.put("relFiles", relFiles);
		}
		if (jBookingInfo != null) {
			jMessage.put("bookingInfo", jBookingInfo);
		}
		return jMessage;
	}

	// 获取审核信息(beFormat 是否对返回结果进行格式化 即获取更可读的信息)
	public static JSONObject getCertifyInfo(JSONObject jMessage, boolean beFormat) throws Exception {
		JSONObject certifyInfo = new JSONObject();
		// A null message is reported as state "0" with the not-reviewed label.
		if (jMessage == null) {
			certifyInfo.put("certifyState", "0");
			certifyInfo.put("certifyStateName", "未审核");
			return certifyInfo;
		}
		String certifyState = jMessage.optString("certifyState");
		String certifyReason = jMessage.optString("certifyReason");
		String certifyUserId = jMessage.optString("certifyUserId");
		String certifyTime = jMessage.optString("certifyTime");
		certifyInfo.put("certifyState", certifyState);
		certifyInfo.put("certifyStateName", getCertifyStateName(certifyState));
		certifyInfo.put("certifyReason", certifyReason);
		certifyInfo.put("certifyUserId", certifyUserId);
		certifyInfo.put("certifyTime", certifyTime);
		// With beFormat the reviewer id becomes a real name, or "-" when no user is found, and the
		// millisecond time gets a formatted copy; the raw fields stay in the result.
		if (beFormat) {
			if (StringUtils.isNotBlank(certifyUserId)) {
				String certifyUserName = "-";
				//审核人
				JSONObject jCreateUser = IsoneModulesEngine.memberService.getUser(certifyUserId, false);
				if (jCreateUser != null) {
					certifyUserName = UserUtil.getRealName(jCreateUser);
				}
				certifyInfo.put("certifyUserName", certifyUserName);
			}
			if (StringUtils.isNotBlank(certifyTime)) {
				certifyInfo.put("certifyTimeFormat", DateUtil.getLongDate(Long.parseLong(certifyTime)));
			}
		}
		return certifyInfo;
	}

	/**
	 * Maps "1" to the approved label and "2" to the rejected label; any other value, "" included,
	 * gives the not-reviewed label.
	 */
	public static String getCertifyStateName(String certifyState) throws Exception {
		if (certifyState.equals("1")) {
			return "审核已通过";
		} else if (certifyState.equals("2")) {
			return "审核未通过";
		}
		return "未审核";
	}
	public static void setCertifyState(JSONObject jMessage, String userId, String toCertifyState, String reason) throws Exception {
		// A blank target state leaves the message untouched.
		if (StringUtils.isBlank(toCertifyState)) {
			return;
		}
		jMessage.put("certifyState", toCertifyState);
		jMessage.put("certifyReason", reason);
		jMessage.put("certifyUserId", userId);
		// The time is stored as a millisecond string so getCertifyInfo can parse it back with
		// Long.parseLong.
		jMessage.put("certifyTime", String.valueOf(System.currentTimeMillis()));
	}
}
