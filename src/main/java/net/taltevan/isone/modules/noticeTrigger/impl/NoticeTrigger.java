/*
 * Builds notices from stored triggers and templates and hands them to the SMS, email, site-letter
 * and WeChat services. A public entry point loads the recipient and the trigger from
 * IsoneModulesEngine services and forces "head_merchant" when the app is not multi-merchant. It
 * then asks the static isSend* checks which channels are on and calls the private send* helper for
 * each channel. Each helper picks a merchant or head-office template through getNoticeTemplate and
 * fills it with getNoticeTemplateContent. It then queues a message built from SmsBean, Email or
 * WeiXinBean, or adds a letter. Results are returned as int codes or as JSON objects with state,
 * errorCode and msg.
 */
package net.taltevan.isone.modules.noticeTrigger.impl;

import java.util.Map;
import java.util.regex.Matcher;

import net.taltevan.isone.functions.merchant.MerchantFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.email.bean.Email;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.message.tools.MessageAddUtil;
import net.taltevan.isone.modules.noticeTrigger.INoticeTrigger;
import net.taltevan.isone.modules.noticeTrigger.NoticeTemplateUtil;
import net.taltevan.isone.modules.noticeTrigger.NoticeTriggerUtil;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.sms.bean.SmsBean;
import net.taltevan.isone.modules.weixin.bean.WeiXinBean;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no fields, so every call reads its trigger, template and switch settings fresh from the
 * engine services and the static helpers.
 */
public class NoticeTrigger implements INoticeTrigger {

	/**
	 * Fills a template by treating each key of the label object as a regular expression and
	 * replacing every match in the template's "content". Returns null when there is no template or
	 * no content.
	 */
	public String getNoticeTemplateContent(JSONObject jTemplate,
			JSONObject jTrigger) throws Exception {
		if (jTemplate == null) {
			return null;
		}
		String content = jTemplate.optString("content");
		if (content == null) {
			return null;
		}
		// Label keys are patterns, which is why callers write them with escaped brackets such as
		// "\\[user:mobile\\]". An unescaped "[user:mobile]" would be read as a character class and
		// would replace single letters instead.
		Map<String, Object> triggers = jTrigger.getObjectMap();
		for (Map.Entry<String, Object> entry : triggers.entrySet()) {
			String key = entry.getKey();
			// Concatenating with "" turns numbers and other non-string values into text before
			// they are substituted.
			String value = "" + entry.getValue();
			// quoteReplacement keeps any "$" or "\" in the value literal; without it replaceAll
			// would read them as group references and could throw. Replacements run in map order,
			// so text inserted by one key can still be matched by a later key.
			content = content.replaceAll(key, Matcher.quoteReplacement(value));
		}
		return content;
	}

	/**
	 * 发送通知
	 * 
	 * @param userId
	 * @param noticeId
	 * @param merchantId
	 * @param jLabel
	 * @return 0 发送成功，1 接收对象不存在，2 没有应用模板
	 */
	public int sendNotice(String userId, String noticeId, String merchantId,
			JSONObject jLabel) throws Exception {
		// Returns 1 for a null label, an unknown user or an unknown trigger, so these three cases
		// look the same to the caller. The checks happen before any channel is tried.
		if (jLabel == null) {
			return 1;
		}
		// 获取接收通知的用户。
		JSONObject user = IsoneModulesEngine.userService.getUser(userId);
		if (user == null) {
			return 1;
		}
		// 获取通知对象 。
		JSONObject jNotice = IsoneModulesEngine.noticeService
				.getNotice(noticeId);
		if (jNotice == null) {
			return 1;
		}

		// 同一订单的短信已经发过，不再重复发送
		if ("notice_50600".equals(noticeId)){
			JSONObject jSmsLogKey = IsoneModulesEngine.sms.getSmsLogByKey(jLabel.optString("\\[order:bill\\]"));
			if (jSmsLogKey != null){
				System.out.print("已经发过"+jLabel.optString("\\[order:bill\\]")+"\t\t\t\t\t"+user.optString("mobilPhone"));
				return 1;
			}
		}
		
		// In a single-merchant app every channel check and template lookup below runs against
		// "head_merchant", whatever merchantId the caller passed.
		boolean isMulMerchant = MerchantSysArgumentUtil.isAppMulMerchant();
		if (!isMulMerchant) {
			merchantId = "head_merchant";
		}
		
		// Only the presence of the "template" object is checked here; whether a usable template
		// exists for a channel is decided later, per channel, in getNoticeTemplate.
		JSONObject jNoticeTemplate = jNotice.optJSONObject("template");
		if (jNoticeTemplate == null) {
			return 2;
		}
		
		// A mobile or email carried in the label wins over the one stored on the user, so a notice
		// can go to an address other than the account's.
		String userMobile = jLabel.optString("\\[user:mobile\\]");
		String userEmail = jLabel.optString("\\[user:email\\]");
		// 发送短信
		if (NoticeTrigger.isSendSms(jNotice, merchantId)) {
			String mobilPhone = user.optString("mobilPhone");
			if (StringUtils.isNotBlank(userMobile)) {
				mobilPhone = userMobile;
			}
			// The JSON results of the channel helpers are dropped, so a queueing failure or a
			// missing template on any channel still ends in a return of 0.
			sendSms(jNotice, jLabel, user, mobilPhone, merchantId);
		}

		// 发送邮件
		if (NoticeTrigger.isSendEmail(jNotice, merchantId)) {
			String email = user.optString("email");
			if (StringUtils.isNotBlank(userEmail)) {
				email = userEmail;
			}
			sendEmail(jNotice, jLabel, user, email, merchantId);
		}
		// 发送站内信
		if (NoticeTrigger.isSendLetter(jNotice, merchantId)) {
			sendLetter(jNotice, jLabel, userId, merchantId);
		}

		// 微信消息
		if (NoticeTrigger.isSendWeiXin(jNotice, merchantId)) {
			sendWeiXin(jNotice, jLabel, user, merchantId);
		}

		return 0;
	}

	public int sendNotice(String userId, String sendObj, String noticeId,
			String merchantId, JSONObject jLabel) throws Exception {
		// Sends to one explicit address, sendObj, instead of the user's stored contacts. The
		// lookups and the codes 1 and 2 work as in the four-argument version, without the
		// duplicate-SMS check.
		if (jLabel == null) {
			return 1;
		}
		// 获取接收通知的用户。
		JSONObject user = IsoneModulesEngine.userService.getUser(userId);
		if (user == null) {
			return 1;
		}
		// 获取通知对象
		JSONObject jNotice = IsoneModulesEngine.noticeService.getNotice(noticeId);
		if (jNotice == null) {
			return 1;
		}
		
		boolean isMulMerchant = MerchantSysArgumentUtil.isAppMulMerchant();
		if (!isMulMerchant) {
			merchantId = "head_merchant";
		}
		
		JSONObject jNoticeTemplate = jNotice.optJSONObject("template");
		if (jNoticeTemplate == null) {
			return 2;
		}

		// A value containing "@" is treated as an email address and gets only email. Anything else
		// is used as a mobile number for SMS, and WeChat is tried with the user's openId. A blank
		// sendObj sends nothing, not even a letter, yet 0 is still returned.
		if (StringUtils.isNotBlank(sendObj)) {
			if (sendObj.contains("@")) {
				this.sendEmail(jNotice, jLabel, user, sendObj, merchantId);
			} else {
				this.sendSms(jNotice, jLabel, user, sendObj, merchantId);
				this.sendWeiXin(jNotice, jLabel, user, merchantId);
			}
			
			// sendLetter makes the same isSendLetter check again and only writes an error object
			// when it fails, so this outer test just avoids that extra call.
			if(NoticeTrigger.isSendLetter(jNotice, merchantId)) {
				sendLetter(jNotice, jLabel, userId, merchantId);
			}
		}
		return 0;
	}

	private static JSONObject getNoticeTemplate(JSONObject jNotice,
			String merchantId, String type) throws Exception {
		// Resolves the template for one channel of a trigger. It falls back to the head-office
		// template when the merchant has no template id, or when that id points to a template that
		// no longer exists.
		if (jNotice == null || StringUtils.isBlank(merchantId)
				|| StringUtils.isBlank(type)) {
			return null;
		}
		
		boolean isMulMerchant = MerchantSysArgumentUtil.isAppMulMerchant();
		if (!isMulMerchant) {
			merchantId = "head_merchant";
		}
		
		// Any type other than "sms", "letter" or "weiXin" falls to "emailTemplate", so a
		// misspelled type silently yields the email template.
		String tplType = "emailTemplate";
		if (StringUtils.equals(type, "sms")) {
			tplType = "smsTemplate";
		} else if (StringUtils.equals(type, "letter")) {
			tplType = "letterTemplate";
		} else if (StringUtils.equals(type, "weiXin")) {
			tplType = "weiXinTemplate";
		}

		JSONObject jNoticeTemplate = jNotice.optJSONObject("template");
		if (jNoticeTemplate == null) {
			return null;
		}

		// NoticeTemplateUtil builds the per-merchant key inside the trigger's "template" object,
		// so each merchant can point a channel at its own template id.
		String templateType = NoticeTemplateUtil.getMerchantTemplateType(
				tplType, merchantId);
		String templateId = jNoticeTemplate.optString(templateType);

		// 如果 根据模板ID 取不到对应的模板，则使用总部模板。
		if (StringUtils.isNotBlank(templateId)) {
			// The template found here is used only to test that it exists. When it does, the same
			// id is fetched again below and returned.
			JSONObject jTemplate = IsoneModulesEngine.noticeService
					.getTemplate(templateId);
			if (jTemplate == null) { // 取不到对应的模板。
				templateType = NoticeTemplateUtil.getMerchantTemplateType(
						tplType, "head_merchant");
				templateId = jNoticeTemplate.optString(templateType);
			}
		} else {
			// A blank merchant id in the trigger goes straight to the head-office key. If that key
			// is also empty, the final getTemplate call receives a blank id, and its result is
			// what the caller sees.
			templateType = NoticeTemplateUtil.getMerchantTemplateType(tplType,"head_merchant");
			templateId = jNoticeTemplate.optString(templateType);
		}

		// 根据模板Id 取得对应的模板。
		JSONObject jTemplate = IsoneModulesEngine.noticeService.getTemplate(templateId);

		return jTemplate;
	}

	/**
	 * Renders the order lines as an HTML table with a header row and one row per item, for use as
	 * a label value in mail bodies. Money and integral values are stored as longs and formatted
	 * with PriceUtil.getMoneyValue.
	 */
	public static String getOrderItems(JSONArray jitems) {
		StringBuffer sb = new StringBuffer();
		try {
			sb.append("<table width=\"100%\" border=\"1\" cellspacing=\"0\" cellpadding=\"0\">");
			sb.append("<tr  align=\"center\">");
			sb.append("<td style='height:20px;'>" + "商品名称" + "</td>");
			sb.append("<td>" + "获得积分" + "</td>");
			sb.append("<td>" + "价格（元）" + "</td>");
			sb.append("<td>" + "数量" + "</td>");
			sb.append("<td>" + "小计（元）" + "</td></tr>");
			for (int i = 0; i < jitems.length(); i++) {
				JSONObject jOrderItem = jitems.optJSONObject(i);
				JSONObject jOrderItemPrice = jOrderItem.optJSONObject("priceInfo");
				// Product-level integral takes precedence. The category-level value is used only
				// when "giveProductIntegral" is missing or blank, and a missing category value
				// formats from 0.
				String integral="0";
				if(StringUtils.isNotBlank(jOrderItemPrice.optString("giveProductIntegral"))){
					integral = PriceUtil.getMoneyValue(jOrderItemPrice.optLong("giveProductIntegral"));
				}else {
					integral = PriceUtil.getMoneyValue(jOrderItemPrice.optLong("giveCategoryIntegral"));
				}
				sb.append("<tr  align=\"center\">");
				sb.append("<td>" + jOrderItem.optString("name") + "</td>");
				sb.append("<td>" + integral + "</td>");
				sb.append("<td>" + PriceUtil.getMoneyValue(jOrderItemPrice
						.optLong("unitPrice")) + "</td>");
				sb.append("<td>" + jOrderItem.optString("amount") + "</td>");
				sb.append("<td>" + PriceUtil.getMoneyValue(jOrderItemPrice
						.optLong("totalPrice")) + "</td>");
				sb.append("</tr>");
			}
			sb.append("</table>");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	public String getStatus(int status) {
		// Turns the int codes returned by sendNotice and sendNoticeToMerchant into display text.
		// Any code not listed, including values other than 0, 1, 2 and -1, gets the generic
		// failure message.
		switch (status) {
		case 1:
			return "接收对象不存在";
		case 2:
			return "没有应用模板";
		case -1:
			return "通知发送过程出现故障！";
		case 0:
			return "发送成功";
		default:
			return "通知出现故障，请联系技术管理员";
		}
	}

	/**
	 * 发送短信。
	 * @param mobile
	 * @param noticeId
	 * @param merchantId
	 * @param jLabel
	 * @throws Exception
	 */
	public static JSONObject sendSms(String mobile,String noticeId,String merchantId, JSONObject jLabel)
			throws Exception {
		// Starts with success false, so every early return reports failure. errorCode gives the
		// reason: 1 for a missing argument, 2 for an unknown trigger, 3 for no "template" object,
		// 4 for SMS switched off, and 5 for no resolvable SMS template.
		JSONObject jResult = new JSONObject();
		jResult.put("success", false);
		if (jLabel == null || StringUtils.isBlank(noticeId)
				|| StringUtils.isBlank(mobile)
				|| StringUtils.isBlank(merchantId)) {
			jResult.put("msg", "参数不能为空");
			jResult.put("errorCode", "1");
			return jResult;
		}
		// 获取通知对象
		JSONObject jNotice = IsoneModulesEngine.noticeService
				.getNotice(noticeId);
		if (jNotice == null) {
			jResult.put("msg", "触发器ID错误,取不到对应的触发器");
			jResult.put("errorCode", "2");
			return jResult;
		}

		// The trigger's "type" becomes the SMS type, so queued messages can be told apart by which
		// trigger produced them.
		String noticeType = jNotice.optString("type");

		JSONObject jNoticeTemplate = jNotice.optJSONObject("template");
		if (jNoticeTemplate == null) {
			jResult.put("msg", "触发器没有应用模板");
			jResult.put("errorCode", "3");
			return jResult;
		}
		// 判断触发器是否有发短信权限
		if (!NoticeTrigger.isSendSms(jNotice, merchantId)) {
			jResult.put("msg", "该触发器没有配置发送短信");
			jResult.put("errorCode", "4");
			return jResult;
		}

		// 取得 notice 触发器, 短信 模板.
		JSONObject jTemplate = getNoticeTemplate(jNotice, merchantId,"sms");
		if (jTemplate == null) {
			jResult.put("msg", "触发器没有配置模板");
			jResult.put("errorCode", "5");
			return jResult;
		}
		// A static method cannot call the instance method getNoticeTemplateContent directly, so it
		// goes through the engine's noticeTrigger object.
		String content = IsoneModulesEngine.noticeTrigger
				.getNoticeTemplateContent(jTemplate, jLabel);
		SmsBean smsBean = new SmsBean();
		smsBean.setNoticeId(noticeId);
		smsBean.setPhone(mobile);
		smsBean.setMessage(content);
		smsBean.setLoginId("");
		smsBean.setSmsType(noticeType);
		JSONObject jSendMessage = smsBean.toJSON();
		jSendMessage.put("merchantId", merchantId);
		try {
			IsoneModulesEngine.sms.sendSmsQue(jSendMessage);
			jResult.put("success", true);
			jResult.put("msg", "发送成功");
		} catch (Exception e) {
			e.printStackTrace();
			jResult.put("msg", "发送短信出现异常：" + e.getMessage());
		}
		
		return jResult;
	}
	
	
	/**
	 * 通知发送给分销所。 发短信、email和站内信
	 * @param merchantId
	 * @param noticeId
	 * @param jLabel
	 */
	public int sendNoticeToMerchant(String merchantId, String noticeId, JSONObject jLabel)throws Exception {
		// Notifies a merchant rather than a user. Contact details come from the merchant record,
		// and templates always come from head office. Returns 1 when the label, the merchant or
		// the trigger is missing, and 2 when the trigger has no "template" object.
		if (jLabel == null) {
			return 1;
		}
		// 获取接收通知的商铺  
		JSONObject jMerchant = MerchantFunction.getMerchant(merchantId);
		if (jMerchant == null) {
			return 1;
		}
		// 获取通知触发器 。
		JSONObject jNotice = IsoneModulesEngine.noticeService.getNotice(noticeId);
		if (jNotice == null) {
			return 1;
		}

		JSONObject jNoticeTemplate = jNotice.optJSONObject("template");
		if (jNoticeTemplate == null) {
			return 2;
		}
		String noticeType = jNotice.optString("type");
		// 获取商家的账号
		String loginId = jMerchant.optString("contact");
		String sendMobile = jMerchant.optString("mobile");
		String sendEmail = jMerchant.optString("email");
		jLabel.put("\\[user:contactName\\]", loginId);
		// 发送短信彩短信模板
		if (NoticeTrigger.isSendSms(jNotice, merchantId)) {
			//分销所模板ID取 总部模板
			JSONObject jTemplate = getNoticeTemplate(jNotice,"head_merchant","sms");
			if (jTemplate != null && NoticeTemplateUtil.isApp(jTemplate)) {
				String content = getNoticeTemplateContent(jTemplate, jLabel);
				SmsBean smsBean = new SmsBean();
				smsBean.setPhone(sendMobile);
				smsBean.setMessage(content);//内容
				smsBean.setLoginId(loginId);//商家帐号
				smsBean.setSmsType(noticeType);//类型
				JSONObject jSendMessage = smsBean.toJSON();
				// The SMS and email are queued under "head_merchant", not the recipient merchant.
				// A failure on one channel is printed and the next channel is still tried.
				jSendMessage.put("merchantId", "head_merchant");
				try {
					IsoneModulesEngine.sms.sendSmsQue(jSendMessage);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		}
		// 发送邮件，用总部模板
		if (NoticeTrigger.isSendEmail(jNotice, merchantId)) {
			//分销所模板ID取 总部模板
			JSONObject jTemplate = getNoticeTemplate(jNotice,"head_merchant","email");
			if (jTemplate != null && NoticeTemplateUtil.isApp(jTemplate)) {
				String content = getNoticeTemplateContent(jTemplate, jLabel);
				Email mail = new Email();
				mail.setToEmail(sendEmail);
				mail.setSubject(jTemplate.optString("title"));
				mail.setBody(content);
				mail.setType(noticeType);
				mail.setRetry(0);
				mail.setLoginId(loginId);
				JSONObject jSendMail = mail.toJSON();
				jSendMail.put("merchantId", "head_merchant");
				try {
					IsoneModulesEngine.emailService.sendEmailQue(jSendMail);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// 发送站内信
		if (NoticeTrigger.isSendLetter(jNotice, merchantId)) {
			//分销所模板ID取 总部模板
			JSONObject jTemplate = getNoticeTemplate(jNotice,"head_merchant","letter");
			if (jTemplate != null && NoticeTemplateUtil.isApp(jTemplate)) {
				String content = getNoticeTemplateContent(jTemplate, jLabel);
				String title = jTemplate.optString("title");
				JSONObject jMessageLetter = new JSONObject();
				jMessageLetter.put("title", title);
				jMessageLetter.put("content", content);
				// The letter comes from "u_sys". Its readStatus object marks the key "userId" as
				// "1" and the target merchant as "0", keyed by the merchant id itself.
				jMessageLetter.put("userId", "u_sys");
				JSONObject readStatus = new JSONObject();
				readStatus.put("userId", "1");
				readStatus.put(merchantId, "0");
				jMessageLetter.put("readStatus", readStatus);
				jMessageLetter.put("belongTo", "0");
				jMessageLetter.put("state", "1");
				jMessageLetter.put("createTime", String.valueOf(System.currentTimeMillis()));
				jMessageLetter.put("merchantId", merchantId);
				//系统消息全部是接收方
				String messageType="type_receiverLetter";
				jMessageLetter.put("messageType", messageType);
				try {
					IsoneModulesEngine.messageService.addMessageLetter(jMessageLetter, messageType,merchantId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return 0;
	}

	/**
	 * 判断接受对象所在的商铺是否有权限发送短信提醒。
	 * 
	 * @param jNotice
	 *            , merchantId
	 * @throws Exception
	 */
	public static boolean isSendSms(JSONObject jNotice, String merchantId)throws Exception {
		// When the trigger allows per-merchant settings and the merchant has a non-empty entry in
		// the trigger's enable state, that entry's "sendSms" decides. Otherwise the trigger's own
		// "sendSms" decides. For example, merchantEnable "是" with a merchant entry of sendSms "否"
		// gives false even if the trigger itself says "是".
		if (jNotice == null)
			return false;
		
		if (isMerchantEnable(jNotice, merchantId)) {
			JSONObject enableState = NoticeTriggerUtil.getEnableState(jNotice.optString("id"));
			if (enableState != null && enableState.length() > 0) {
				JSONObject merchantState = enableState.optJSONObject(merchantId);
				if (merchantState != null && merchantState.length() > 0) {
					return StringUtils.equals(merchantState.optString("sendSms"), "是");
				}
			}
		}
		
		// Only the exact value "是" switches a channel on; a missing key, a blank value or any
		// other text counts as off.
		return StringUtils.equals(jNotice.optString("sendSms"), "是");
	}

	/**
	 * 判断接受对象所在的商铺是否有权限发送邮件。
	 * 
	 * @param jNotice
	 *            , merchantId
	 * @throws Exception
	 */
	public static boolean isSendEmail(JSONObject jNotice, String merchantId)throws Exception {
		// Same resolution as isSendSms, reading "sendEmail" from the merchant entry first and then
		// from the trigger.
		if (jNotice == null)
			return false;
		
		if (isMerchantEnable(jNotice, merchantId)) {
			JSONObject enableState = NoticeTriggerUtil.getEnableState(jNotice.optString("id"));
			if (enableState != null && enableState.length() > 0) {
				JSONObject merchantState = enableState.optJSONObject(merchantId);
				if (merchantState != null && merchantState.length() > 0) {
					return StringUtils.equals(merchantState.optString("sendEmail"), "是");
				}
			}
		}
		
		return StringUtils.equals(jNotice.optString("sendEmail"), "是");
	}

	/**
	 * 判断接受对象所在的商铺是否有权限发送站内消息。
	 * 
	 * @param jNotice, merchantId
	 * @throws Exception
	 */
	public static boolean isSendLetter(JSONObject jNotice, String merchantId) throws Exception {
		// Same resolution as isSendSms, reading "sendLetter" from the merchant entry first and
		// then from the trigger.
		if (jNotice == null)
			return false;
		
		if (isMerchantEnable(jNotice, merchantId)) {
			JSONObject enableState = NoticeTriggerUtil.getEnableState(jNotice.optString("id"));
			if (enableState != null && enableState.length() > 0) {
				JSONObject merchantState = enableState.optJSONObject(merchantId);
				if (merchantState != null && merchantState.length() > 0) {
					return StringUtils.equals(merchantState.optString("sendLetter"), "是");
				}
			}
		}
		
		return StringUtils.equals(jNotice.optString("sendLetter"), "是");
	}
	
	/**
	 * Same resolution as the other checks, reading "sendWeiXin" from the merchant entry when
	 * per-merchant settings apply and from the trigger otherwise.
	 */
	public static boolean isSendWeiXin(JSONObject jNotice, String merchantId) throws Exception {
		if (jNotice == null)
			return false;
		
		if (isMerchantEnable(jNotice, merchantId)) {
			String merchantEnable = jNotice.optString("merchantEnable");
			if(StringUtils.equals(merchantEnable, "是")){
				JSONObject enableState = NoticeTriggerUtil.getEnableState(jNotice.optString("id"));
				if (enableState != null && enableState.length() > 0) {
					JSONObject merchantState = enableState.optJSONObject(merchantId);
					if (merchantState != null && merchantState.length() > 0) {
						return StringUtils.equals(merchantState.optString("sendWeiXin"), "是");
					}
				}
			}
		}
		
		return StringUtils.equals(jNotice.optString("sendWeiXin"), "是");
	}
	
	/**
	 * A blank merchant id always disables the per-merchant override, so the trigger-level switches
	 * apply.
	 */
	private static boolean isMerchantEnable(JSONObject jNotice, String merchantId) throws Exception { 
		if (jNotice == null || StringUtils.isBlank(merchantId)) { 
			return false;
		}
		
		return StringUtils.equals(jNotice.optString("merchantEnable"), "是");
	}
	
	public JSONObject sendNoticeEx(String userId, String sendObj, String noticeId,
			String merchantId, JSONObject jLabel) throws Exception {
		// Variant of sendNotice that reports through JSON. It starts as state "err", and errorCode
		// 3, 1 or 2 mark an empty target or label, an unknown trigger, and no "template" object.
		JSONObject jResult=new JSONObject();
		jResult.put("state", "err");
		jResult.put("errorCode","");
		jResult.put("msg","");
		
		if (StringUtils.isBlank(sendObj)) {
			jResult.put("errorCode","3");
			jResult.put("msg","发送对象为空!");
			return jResult;
		}
		if (jLabel == null) {
			jResult.put("errorCode","3");
			jResult.put("msg","发送内容为空!");
			return jResult;
		}
		
		// 获取接收通知的用户。
		JSONObject user = IsoneModulesEngine.userService.getUser(userId);
		// 获取通知对象。
		JSONObject jNotice = IsoneModulesEngine.noticeService.getNotice(noticeId);
		// The user is not checked for null here. A missing user only drops the login id from SMS
		// and email, and makes the WeChat step fail with errorCode 0.
		if (jNotice == null) {
			jResult.put("errorCode","1");
			jResult.put("msg","找不到ID是"+noticeId+"的触发器");
			return jResult;
		}
		boolean isMulMerchant = MerchantSysArgumentUtil.isAppMulMerchant();
		if (!isMulMerchant) {
			merchantId = "head_merchant";
		}
		JSONObject jNoticeTemplate = jNotice.optJSONObject("template");
		if (jNoticeTemplate == null) {
			jResult.put("errorCode","2");
			jResult.put("msg","触发器没有配置模板");
			return jResult;
		}
		// An email target returns sendEmail's result unchanged. No other channel is tried.
		if(sendObj.contains("@")) {
			return this.sendEmail(jNotice, jLabel, user, sendObj, merchantId);
		} else {
			// If WeChat is on, its result replaces the SMS result, so the caller sees only the
			// WeChat outcome. If WeChat is off, the SMS result's state is kept but its errorCode
			// and msg are overwritten with 5 and "not needed".
			jResult = this.sendSms(jNotice, jLabel, user, sendObj, merchantId);
	
			if(isSendWeiXin(jNotice,merchantId)){
				jResult = this.sendWeiXin(jNotice, jLabel, user, merchantId);
			}else{
				jResult.put("errorCode","5");
				jResult.put("msg","不需要发送消息");
			}
			
		}


		return jResult;
	}
	
	private JSONObject sendSms(JSONObject jNotice,JSONObject jLabel,JSONObject jUser,String mobile,String merchantId)
		throws Exception {
		// Shared SMS path. errorCode "0" means a missing argument, "5" that SMS is off for this
		// merchant, "4" that no applied template was found, "-1" that queueing threw, and "" with
		// state "ok" means the message was queued.
		JSONObject jResult=new JSONObject();
		jResult.put("state", "err");
		
		if(jNotice==null){
			jResult.put("errorCode","0");
			jResult.put("msg","jNotice参数不能为空");
			return jResult;
		}
		if(StringUtils.isBlank(mobile)){
			jResult.put("errorCode","0");
			jResult.put("msg","mobile参数不能为空");
			return jResult;
		}
		if(StringUtils.isBlank(merchantId)){
			jResult.put("errorCode","0");
			jResult.put("msg","merchantId参数不能为空");
			return jResult;
		}
		if(jLabel==null){
			jResult.put("errorCode","0");
			jResult.put("msg","jLabel参数不能为空");
			return jResult;
		}
		if (!NoticeTrigger.isSendSms(jNotice, merchantId)) {
			jResult.put("errorCode","5");
			jResult.put("msg","不需要发送短信");
			return jResult;
		}
		JSONObject jTemplate = getNoticeTemplate(jNotice, merchantId, "sms");
		
		// A template that exists but fails NoticeTemplateUtil.isApp is treated the same as a
		// missing one.
		if (jTemplate == null || !NoticeTemplateUtil.isApp(jTemplate)) {
			jResult.put("errorCode","4");
			jResult.put("msg","没有应用模板");
			return jResult;
		}
		String content = getNoticeTemplateContent(jTemplate, jLabel);
		SmsBean smsBean = new SmsBean();
		// The number is trimmed here but was only blank-checked above, so a value with surrounding
		// spaces passes both checks.
		smsBean.setPhone(mobile.trim());
		smsBean.setMessage(content);
		smsBean.setSmsType(jNotice.optString("type"));
		smsBean.setNoticeId(jNotice.optString("id"));
		if(jUser != null) {
			smsBean.setLoginId(jUser.optString("loginId")); // 短信接收人
		}
		JSONObject jSendMessage = smsBean.toJSON();
		jSendMessage.put("merchantId", merchantId);
		try {
			
			IsoneModulesEngine.sms.sendSmsQue(jSendMessage);	//发往短信队列

		} catch (Exception e) {
			e.printStackTrace();
			// Queueing exceptions are caught and reported instead of thrown, so callers that
			// ignore the result never see them.
			jResult.put("errorCode","-1");
			jResult.put("msg", "发送出现异常：" + e.getMessage());
			return jResult;
		}
		
		jResult.put("state", "ok");
		jResult.put("errorCode","");
		jResult.put("msg","发送成功");
		return jResult;
	}
	
	private JSONObject sendEmail(JSONObject jNotice,JSONObject jLabel,JSONObject jUser, String email,String merchantId)
		throws Exception {
		// Email counterpart of the SMS helper, with the same errorCode meanings. The template's
		// "title" becomes the subject and the filled content becomes the body.
		JSONObject jResult=new JSONObject();
		jResult.put("state", "err");
		
		if(jNotice==null){
			jResult.put("errorCode","0");
			jResult.put("msg","jNotice参数不能为空");
			return jResult;
		}
		if(StringUtils.isBlank(email)){
			jResult.put("errorCode","0");
			jResult.put("msg","email参数不能为空");
			return jResult;
		}
		if(StringUtils.isBlank(merchantId)){
			jResult.put("errorCode","0");
			jResult.put("msg","merchantId参数不能为空");
			return jResult;
		}
		if(jLabel==null){
			jResult.put("errorCode","0");
			jResult.put("msg","jLabel参数不能为空");
			return jResult;
		}
		
		if (!NoticeTrigger.isSendEmail(jNotice, merchantId)) {
			jResult.put("errorCode","5");
			jResult.put("msg","不需要发送邮件");
			return jResult;
		}

		JSONObject jTemplate = getNoticeTemplate(jNotice, merchantId, "email");
		
		if (jTemplate == null || !NoticeTemplateUtil.isApp(jTemplate)) {
			jResult.put("errorCode","4");
			jResult.put("msg","没有应用模板");
			return jResult;
		}
		String content = getNoticeTemplateContent(jTemplate, jLabel);
		Email mail = new Email();
		mail.setToEmail(email);
		mail.setSubject(jTemplate.optString("title"));
		mail.setBody(content);
		mail.setType(jNotice.optString("type"));
		// Retry starts at 0 on every new mail; this code never raises it.
		mail.setRetry(0);

		if (jUser != null) {
			mail.setLoginId(jUser.optString("loginId"));// 邮件接收人
		}

		JSONObject jSendMail = mail.toJSON();
		jSendMail.put("merchantId", merchantId);

		try {
			
			IsoneModulesEngine.emailService.sendEmailQue(jSendMail);	//发往邮件队列
			
		} catch (Exception e) {
			e.printStackTrace();
			jResult.put("errorCode","-1");
			jResult.put("msg", "发送出现异常：" + e.getMessage());
			return jResult;
		}
		
		jResult.put("state", "ok");
		jResult.put("errorCode","");
		jResult.put("msg","发送成功");
		return jResult;
	}
	
	private JSONObject sendLetter(JSONObject jNotice,JSONObject jLabel, String objId, String merchantId) throws Exception {
		// Adds a site letter to the user or object objId. Argument and switch errors use errorCode
		// "0", "5" and "4" as in the other helpers.
		JSONObject jResult=new JSONObject();
		jResult.put("state", "err");
		
		if (jNotice == null) {
			jResult.put("errorCode","0");
			jResult.put("msg","jNotice参数不能为空");
			return jResult;
		}
		if (StringUtils.isBlank(merchantId)) {
			jResult.put("errorCode","0");
			jResult.put("msg","merchantId参数不能为空");
			return jResult;
		}
		if (StringUtils.isBlank(objId)) {
			jResult.put("errorCode","0");
			jResult.put("msg","objId参数不能为空");
			return jResult;
		}
		if (jLabel == null) {
			jResult.put("errorCode","0");
			jResult.put("msg","jLabel参数不能为空");
			return jResult;
		}
		if (!NoticeTrigger.isSendLetter(jNotice, merchantId)) {
			jResult.put("errorCode","5");
			jResult.put("msg","不需要发送站内信");
			return jResult;
		}
		JSONObject jTemplate = NoticeTrigger.getNoticeTemplate(jNotice,merchantId, "letter");
		if(jTemplate==null || !NoticeTemplateUtil.isApp(jTemplate)){
			jResult.put("errorCode","4");
			jResult.put("msg","没有应用模板");
			return jResult;
		}

		// 模板内容。
		String content = getNoticeTemplateContent(jTemplate, jLabel);
		String title = jTemplate.optString("title");
		JSONObject jMessage = new JSONObject();
		// Letters always come from "head_merchant", even when the template was resolved for
		// another merchant.
		jMessage.put("fromObjId", "head_merchant");
		jMessage.put("toObjId", objId);
		jMessage.put("title", title);
		jMessage.put("content", content);
		JSONObject jDoResult = MessageAddUtil.addLetterMessage(jMessage);
		// addLetterMessage reports success with state "0". Any other state becomes errorCode "-1"
		// with its msg. The success branch sets state "ok" but adds no errorCode key.
		if (!jDoResult.optString("state").equals("0")) {// 发送异常！
			jResult.put("errorCode","-1");
			jResult.put("msg", "发送出现异常：" + jDoResult.optString("msg"));
		} else {
			jResult.put("state", "ok");
			jResult.put("msg","发达成功");
		}

		return jResult;
	}
	
	private JSONObject sendWeiXin(JSONObject jNotice,JSONObject jLabel,JSONObject jUser, String merchantId)
		throws Exception {
		// WeChat helper; it needs a user because the target is the user's stored openId, and a
		// blank openId is reported with errorCode "0" after the switch check passes.
		JSONObject jResult = new JSONObject();
		jResult.put("state", "err");
		if (jNotice == null) {
			jResult.put("errorCode", "0");
			jResult.put("msg", "jNotice参数不能为空");
			return jResult;
		}
		if(jUser == null) {
			jResult.put("errorCode", "0");
			jResult.put("msg", "jUser参数不能为空");
			return jResult;
		}
		if (StringUtils.isBlank(merchantId)) {
			jResult.put("errorCode", "0");
			jResult.put("msg", "merchantId参数不能为空");
			return jResult;
		}
		if (jLabel == null) {
			jResult.put("errorCode", "0");
			jResult.put("msg", "jLabel参数不能为空");
			return jResult;
		}
		if (!isSendWeiXin(jNotice, merchantId)) {
			jResult.put("errorCode", "5");
			jResult.put("msg", "不需要发送微信");
			return jResult;
		}

		String openId = jUser.optString("openId");
		if(StringUtils.isBlank(openId)) {
			jResult.put("errorCode", "0");
			jResult.put("msg", "openId参数不能为空");
			return jResult;
		}

		String noticeType = jNotice.optString("type");
		JSONObject jTemplate = getNoticeTemplate(jNotice, merchantId, "weiXin");
		if (null == jTemplate || !NoticeTemplateUtil.isApp(jTemplate)) {
			jResult.put("errorCode", "4");
			jResult.put("msg", "没有应用模板");
			return jResult;
		}

		// Unlike SMS and email, the bean gets the raw label and template instead of filled text,
		// so no substitution happens here. Only the openId and template travel with it to the
		// WeChat queue.
		WeiXinBean weiXinBean = new WeiXinBean();
		weiXinBean.setOpenId(openId.trim());
		weiXinBean.setLabel(jLabel);
		weiXinBean.setTemplate(jTemplate);
		weiXinBean.setSmsType(noticeType);
		weiXinBean.setNoticeId(jNotice.optString("id"));
		weiXinBean.setLoginId(jUser.optString("loginId")); // 微信接收人
		JSONObject jSendMessage = weiXinBean.toJSON();
		jSendMessage.put("merchantId", merchantId);

		try {
			IsoneModulesEngine.weiXinService.sendWeiXinQue(jSendMessage); // 发往微信队列

		} catch (Exception e) {
			e.printStackTrace();
			jResult.put("errorCode", "-1");
			jResult.put("msg", "发送出现异常：" + e.getMessage());
			return jResult;
		}

		jResult.put("state", "ok");
		jResult.put("errorCode", "");
		jResult.put("msg", "发送成功");
		return jResult;
	}
}
