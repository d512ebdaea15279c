package net.taltevan.isone.modules.sms;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 短信接口发布类
 */
public interface ISmsInterface {
	/**
	 * 初始化接口参数配置
	 * @param jParams
	 */
	void initInterfaceParams(JSONObject jParams) throws Exception;
	
	/**
	 * 发送短息
	 * @param smsObj
	 * @return 返回0表示发送失败，大于1大的数字，连接短信服务提供商之后返回
	 * @throws Exception
	 */
	int send(JSONObject smsObj) throws Exception;
	
	/**
	 * 短信 组发的情况
	 * @param smsMobile
	 * @throws Exception
	 */
	boolean sendGroup(JSONArray smsMobile) throws Exception;
	
	/**
	 * 短信帐户余额
	 * @throws Exception
	 */
	long money()throws Exception;
	
	/**
	 * 得到短信发送状态
	 * @param status
	 */
	String sendStatus(int status);

	/**
	 * Implementations are built by SmsInterfaceFactory from a class name, so they need a public
	 * no-argument constructor. initInterfaceParams also receives "splitMsg" and "msgLimit".
	 */
	List<Map> getSms();
}
