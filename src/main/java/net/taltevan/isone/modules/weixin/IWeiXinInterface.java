package net.taltevan.isone.modules.weixin;

import org.json.JSONObject;

/**
 * 微信接口
 */
public interface IWeiXinInterface {
	/**
	 * 发送微信
	 * @param send
	 * @return
	 * @throws Exception
	 */
	public JSONObject send(JSONObject send) throws Exception;

	/**
	 * 获取微信发送状态值
	 * @param sendInfo 发送的返回值
	 * @return
	 */
	public String sendStatus(JSONObject sendInfo);

	/**
	 * 初始化微信接口参数
	 * @param jparams
	 * @throws Exception
	 */
	public void initInterfaceParams(JSONObject jparams) throws Exception;

	/**
	 * 获取微信参数
	 * @param template
	 * @param data
	 * @return
	 * @throws Exception 
	 */
	public Object getWeiXinContent(JSONObject template, JSONObject data) throws Exception;
}
