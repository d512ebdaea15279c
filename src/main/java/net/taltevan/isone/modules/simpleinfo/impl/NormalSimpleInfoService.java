/*
 * Stores one JSON info object per merchant and column in the pigeon flex object store under a key
 * built by getId. Reads return null for blank ids or missing content; saves stamp the modification
 * time and user before writing.
 */
package net.taltevan.isone.modules.simpleinfo.impl;

import net.taltevan.isone.modules.simpleinfo.ISimpleInfoService;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalSimpleInfoService implements ISimpleInfoService{

	IPigeonEngine pigeon;

	public void setPigeon(final IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}

	/**
	 * Merchant comes first, then column: "m1" and "c2" give "m1_c2_SimpleInfo"; callers of the
	 * interface methods pass column before merchant.
	 */
	public String getId(final String merchantId,final String columnId) throws Exception {

		final String id= merchantId+"_"+columnId+"_SimpleInfo";
		return id;
	}


	@Override
	public JSONObject getSimpleInfo(final String columnId,final String merchantId) throws Exception{

		if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(columnId)){
			return null;
		}
		final String id =this.getId(merchantId, columnId);
		final String s = pigeon.getFlexObjectFactory().getContent(id);
		if (StringUtils.isBlank(s)){
			return null;
		}
		return new JSONObject(s);
	}

	@Override
	public void saveSimpleInfo(final JSONObject jSimpleInfo, final String columnId,final String merchantId ,final String userId) throws Exception{
		// The derived key always wins over an id already on the object, matching what
		// getSimpleInfo reads.
		final String id = this.getId(merchantId, columnId);
		if (!id.equals(jSimpleInfo.optString("id"))){
			jSimpleInfo.put("id", id);
		}
		// The time is stored as a millisecond string; unlike getSimpleInfo, blank ids are not
		// rejected here.
		jSimpleInfo.put("lastModifiedTime", String.valueOf(System.currentTimeMillis()));
		jSimpleInfo.put("lastModifiedUserId", userId);
		 pigeon.getFlexObjectFactory().saveContent(id,jSimpleInfo.toString());
		return ;
	}
}
