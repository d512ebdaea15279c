package net.taltevan.isone.modules.weixin.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiXinBean {
	private String openId;
	
	private JSONObject label;
	
	private String noticeId;
	
	private String smsType;
	
	private String loginId;
	
	private String priority;
	
	private String merchantId;
	
	private JSONObject template;
	
	/**
	 * Missing values get defaults: a null noticeId becomes "", and a null or empty priority
	 * becomes "0". With org.json, putting null for the other fields removes the key, so they are
	 * simply absent.
	 */
	public JSONObject toJSON(){
		JSONObject json = new JSONObject();
		try {
			json.put("noticeId", noticeId == null ? "" : noticeId );
			json.put("label", label);
			json.put("openId", openId);
			json.put("loginId", loginId);
			json.put("smsType", smsType);
			json.put("priority", priority==null || "".equals(priority) ? "0" : priority);
			json.put("merchantId", merchantId);
			json.put("template",template);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	/**
	 * @return the openId
	 */
	public String getOpenId() {
		return openId;
	}
	/**
	 * @param openId the openId to set
	 */
	public void setOpenId(String openId) {
		this.openId = openId;
	}
	/**
	 * @return the noticeId
	 */
	public String getNoticeId() {
		return noticeId;
	}
	/**
	 * @param noticeId the noticeId to set
	 */
	public void setNoticeId(String noticeId) {
		this.noticeId = noticeId;
	}
	/**
	 * @return the smsType
	 */
	public String getSmsType() {
		return smsType;
	}
	/**
	 * @param smsType the smsType to set
	 */
	public void setSmsType(String smsType) {
		this.smsType = smsType;
	}
	/**
	 * @return the loginId
	 */
	public String getLoginId() {
		return loginId;
	}
	/**
	 * @param loginId the loginId to set
	 */
	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}
	/**
	 * @return the priority
	 */
	public String getPriority() {
		return priority;
	}
	/**
	 * @param priority the priority to set
	 */
	public void setPriority(String priority) {
		this.priority = priority;
	}
	/**
	 * @return the merchantId
	 */
	public String getMerchantId() {
		return merchantId;
	}
	/**
	 * @param merchantId the merchantId to set
	 */
	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}
	/**
	 * @return the label
	 */
	public JSONObject getLabel() {
		return label;
	}
	/**
	 * @param label the label to set
	 */
	public void setLabel(JSONObject label) {
		this.label = label;
	}
	/**
	 * @return the template
	 */
	public JSONObject getTemplate() {
		return template;
	}
	/**
	 * @param template the template to set
	 */
	public void setTemplate(JSONObject template) {
		this.template = template;
	}
}
