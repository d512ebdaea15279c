/*
 * Stores access-token records as JSON content in the pigeon object store and indexes each one in
 * two sorted lists, one per app and one named "all", both keyed by creation time. addAccessToken
 * assigns the id and timestamps, then writes the record before adding the list entries.
 * deleteAccessToken reads the record back to rebuild the same list key, removes both entries and
 * then clears the content. Lookup by the raw token string goes through the engine's code-to-app
 * service, which maps the token to the record id.
 */
package net.taltevan.isone.openapi.app.impl;

import net.taltevan.isone.openapi.IsoneOpenApiEngine;
import net.taltevan.isone.openapi.app.IAccessTokenService;
import net.taltevan.isone.openapi.app.ICode2AuthAppService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalAccessTokenService implements IAccessTokenService {

	IPigeonEngine pigeon;

	ICode2AuthAppService code2AuthAppService;

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}

	public void setCode2AuthAppService(ICode2AuthAppService code2AuthAppService) {
		this.code2AuthAppService = code2AuthAppService;
	}

	public String getTokenId() throws Exception {
		// Ids come from the id generator sequence "AppAccessToken" and carry the "accessToken_"
		// prefix that updateAccessToken checks for.
		return "accessToken_" + pigeon.getIdGenerator().getId("AppAccessToken");
	}

	/**
	 * 逆序的日期字符串，用作List的Key
	 *
	 * @param dateTime 日期的毫秒值
	 * @return 用作List的Key
	 * @throws Exception
	 */
	private String getKeyRevertTime(long dateTime) throws Exception {
		// Milliseconds are cut to whole seconds before formatting, e.g. 12345678 becomes 12345, so
		// tokens created within the same second get the same key.
		return CommonTools.getRevertComparableString(dateTime / 1000, 11);// 逆序的日期字符串
	}

	@Override
	public String addAccessToken(JSONObject jAccessToken, String userId) throws Exception {
		
		String appId = jAccessToken.optString("appId");
		String access_token = jAccessToken.optString("access_token");
		// Both fields are required; if either is blank the method returns null and nothing is
		// written.
		if (StringUtils.isBlank(appId) || StringUtils.isBlank(access_token)) {
			return null;
		}

		String id = getTokenId();
		// The caller's object is modified in place, and createTime is stored as a string that
		// deleteAccessToken later reads back with optLong.
		jAccessToken.put("id", id);
		long createTime = System.currentTimeMillis();
		jAccessToken.put("createUserId", userId);
		jAccessToken.put("createTime", String.valueOf(createTime));

		pigeon.getFlexObjectFactory().saveContent(id, jAccessToken.toString());
		SortListObject sObj = new SortListObject();
		sObj.setObjid(id);
		sObj.setKey(getKeyRevertTime(createTime));
		// The same entry object goes into the per-app list and the "all" list, so both entries
		// share the id and the time key.
		getAppList(appId).add(sObj);
		getAppList("all").add(sObj);

		return id;
	}

	@Override
	public void updateAccessToken(JSONObject jAccessToken) throws Exception {
		String accessTokenId = jAccessToken.optString("id");
		// Only ids with the prefix from getTokenId are written, and the whole stored record is
		// replaced, so callers must pass the full object.
		if (StringUtils.isBlank(accessTokenId) || !accessTokenId.startsWith("accessToken_")) {
			return;
		}
		pigeon.getFlexObjectFactory().saveContent(accessTokenId, jAccessToken.toString());
	}

	@Override
	public JSONObject getAccessToken(String accessTokenId) throws Exception {
		if (StringUtils.isBlank(accessTokenId)) {
			return null;
		}
		String s = pigeon.getFlexObjectFactory().getContent(accessTokenId);
		if (StringUtils.isNotBlank(s)) {
			return new JSONObject(s);
		} else {
			return null;
		}
	}

    @Override
    public JSONObject getAccessTokenByAccessToken(String access_token) throws Exception {
        if(StringUtils.isBlank(access_token)){
            return null;
        }
        String id = IsoneOpenApiEngine.code2AuthAppService.getAccessTokenIdByAccessToken( access_token );
        return getAccessToken( id );
    }

    @Override
    public boolean deleteAccessToken(String accessTokenId) throws Exception {
        JSONObject jAccessToken = getAccessToken(accessTokenId);
        if(jAccessToken==null){
            return false;
        }

        String id = jAccessToken.optString( "id" );
        // The stored id must equal the argument, so content saved under some other key is not
        // treated as a token.
        if(StringUtils.isBlank(id) || !id.equals(accessTokenId) ){
            return false;
        }

        String appId = jAccessToken.optString( "appId" );
        long createTime = jAccessToken.optLong( "createTime" );

        SortListObject sObj = new SortListObject();
        sObj.setObjid(id);
        // The key is rebuilt from the stored createTime exactly as addAccessToken built it, so the
        // delete targets the entry that was added.
        sObj.setKey(getKeyRevertTime(createTime));
        getAppList(appId).delete(sObj);
        getAppList("all").delete(sObj);

        // The record content is overwritten with null as the last step.
        pigeon.getFlexObjectFactory().saveContent( id, null );

        return true;
    }

    @Override
	public ISortList getAppList(String appId) throws Exception {
		// For example appId "authApp_3" gives the list "AppAccessToken_authApp_3"; every list here
		// is requested with the second argument true.
		String listName = "AppAccessToken_" + appId;
		return pigeon.getListFactory().getList(listName, true);
	}
}
