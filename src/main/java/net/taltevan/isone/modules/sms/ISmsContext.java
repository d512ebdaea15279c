package net.taltevan.isone.modules.sms;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * quickSendSms may throw; sendSms reports failure only through its return value.
 */
public interface ISmsContext {
	/**
	 * 快速发送短信
	 * @param jSms
	 */
	boolean quickSendSms(JSONObject jSms) throws Exception;

	/**
	 * 实时发送短信
	 * @param jSms 发送短信
	 */
	boolean sendSms(JSONObject jSms);

	List<Map> getSms();

}
