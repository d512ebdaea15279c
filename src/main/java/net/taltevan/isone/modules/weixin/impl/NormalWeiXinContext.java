/*
 * Sends one WeiXin message through the implementation WeiXinFactory selects, after checking the
 * recipient, and logs each attempt. sendWeiXin fetches the implementation afresh, runs
 * checkWeiXin, then calls send and sendStatus, and stores the message plus status through sendLog.
 */
package net.taltevan.isone.modules.weixin.impl;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.weixin.IWeiXinContext;
import net.taltevan.isone.modules.weixin.IWeiXinInterface;
import net.taltevan.isone.modules.weixin.WeiXinFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * 微信发送接口实现类
 */
public class NormalWeiXinContext implements IWeiXinContext {
	private static Log log = LogFactory.getLog(NormalWeiXinContext.class);

	/**
	 * Overwritten by each sendWeiXin call, so it holds the implementation used for the latest
	 * send.
	 */
	public IWeiXinInterface weiXinService;

	/* (non-Javadoc)
	 * @see net.taltevan.isone.modules.weixin.IWeiXinContext#sendWeiXin(org.json.JSONObject)
	 */
	@Override
	public boolean sendWeiXin(JSONObject jMsg) {
		weiXinService = WeiXinFactory.getWeiXinService();
		if(weiXinService==null){
			log.error("没有可用的微信接口");
			return false;
		}
		//判断openId是否存在
		if(!checkWeiXin(jMsg)){
			return false;
		}

		try {
			JSONObject jStatus = weiXinService.send(jMsg);
			String status = weiXinService.sendStatus(jStatus);
			//发送记录
			sendLog(jMsg.toString(), status);

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// Reached even when logging failed, because sendLog catches its own errors.
		return true;
	}

	/**
	 * 发送日志记录
	 * @param jWeiXin
	 * @param status
	 */
	public void sendLog(String jWeiXin,String status){
		try {
			// Parsing the string yields a copy, so the status key is not added to the caller's
			// message.
			JSONObject jSendWeiXin = new JSONObject(jWeiXin);
			jSendWeiXin.put("status", status);
			IsoneModulesEngine.weiXinService.sendWeiXinLog(jSendWeiXin);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * 判断openId是否存在
	 * @param jMsg
	 * @return
	 */
	public boolean checkWeiXin(JSONObject jMsg){
		try {
			String openId = jMsg.optString("openId");

			if(StringUtils.isBlank(openId)){
				sendLog(jMsg.toString(),"openId为空");
				return false;
			}
			String userId = IsoneModulesEngine.userService.judgeMemberField(openId, "weixin");

			// An unmatched openId fails without a log entry, unlike the blank case above.
			if (StringUtils.equals(userId, "null")||StringUtils.isBlank(userId)) {
				return false;
			}
		} catch (Exception e) {
			// A failed lookup is only printed; control falls through and the message counts as
			// valid.
			e.printStackTrace();

		}
		return true;
	}
}
