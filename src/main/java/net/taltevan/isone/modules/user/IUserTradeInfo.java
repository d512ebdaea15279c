package net.taltevan.isone.modules.user;

import org.json.JSONObject;

public interface IUserTradeInfo {
	/**
	 * 添加用户帐号与交易相关信息
	 * @param user_id
	 * @param jTradeInfo
	 * @throws Exception
	 */
	public void addUserTradeInfo(String user_id,JSONObject jTradeInfo) throws Exception;
	/**
	 * 根据用户帐号获取交易相关信息
	 * @param user_id
	 * @return
	 * @throws Exception
	 */
	public JSONObject getTradeInfoByUserId(String user_id) throws Exception; 			
}
