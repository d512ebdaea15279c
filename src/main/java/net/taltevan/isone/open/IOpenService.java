package net.taltevan.isone.open;

import org.json.JSONObject;

/**
 * 定义API服务时的执行方法
 * 
 * @返回code：0 代表成功 非0 代表失败（服务｜错误信息，错误码）
 * 
 *         {"code":0,"result":{}}
 * 
 *         {"code":"错误码"}
 * 
 *
 */
public interface IOpenService {

	/**
	 * Receives parsed param_json plus appMerchantId; a "code" of "0" counts as success.
	 */
	public JSONObject exec(JSONObject jParamsInfo) throws Exception;

}
