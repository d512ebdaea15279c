/*
 * Stores one trade-info JSON document per user in the pigeon flex object store under
 * "<userId>_userTradeInfo". The pigeon engine must be set through setPigeon before any call.
 */
package net.taltevan.isone.modules.user.impl;

import net.taltevan.isone.modules.user.IUserTradeInfo;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalUserTradeInfoService implements IUserTradeInfo {
    IPigeonEngine pigeon;

	@Override
	public void addUserTradeInfo(String userId , JSONObject jTradeInfo)throws Exception{		
		// The document id is written into the JSON, so stored content carries its own key.
		jTradeInfo.put("id", userId + "_userTradeInfo");
		pigeon.getFlexObjectFactory().saveContent(userId + "_userTradeInfo", jTradeInfo.toString());
	}

    /**
     * 通过用户id获取用户资料记录，null表示无记录
     * @param userId
     * @return
     */
	@Override
	public JSONObject getTradeInfoByUserId(String userId)throws Exception{		     
        String s = pigeon.getFlexObjectFactory().getContent(userId + "_userTradeInfo");
        // A blank or missing stored value returns null rather than an empty object.
        if(StringUtils.isBlank(s)){
            return null;
        }else {
		    return new JSONObject(s);
        }
	}

	public IPigeonEngine getPigeon() {
		return pigeon;
	}

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}

}
