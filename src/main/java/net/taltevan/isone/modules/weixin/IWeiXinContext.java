/*
 * Contract for sending one WeiXin message, given as a JSONObject, reporting success.
 */
package net.taltevan.isone.modules.weixin;

import org.json.JSONObject;

/**
 * 微信发送接口
 */
public interface IWeiXinContext {
	public boolean sendWeiXin(JSONObject jMsg);
}
