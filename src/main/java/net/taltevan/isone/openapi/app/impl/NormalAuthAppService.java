/*
 * Manages authorized apps and their side data in the pigeon object store: app records, one temp
 * code per app, and per-day access statistics. Adding an app generates its key and secret through
 * the key generator, saves the JSON record, files it in a creation-time sorted list, and registers
 * the appKey-to-id mapping in the code-to-app service. resetAppKey and deleteApp keep that mapping
 * in step by clearing the old key. Batch reads turn sorted-list entries back into JSON records
 * through getListData and getListDataByIds.
 */
package net.taltevan.isone.openapi.app.impl;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.openapi.IsoneOpenApiEngine;
import net.taltevan.isone.openapi.app.IAuthAppKeyGenerator;
import net.taltevan.isone.openapi.app.IAuthAppService;
import net.taltevan.isone.openapi.app.ICode2AuthAppService;
import net.taltevan.isone.openapi.app.tools.AuthAppValueUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalAuthAppService implements IAuthAppService {

	IPigeonEngine pigeon;

	IAuthAppKeyGenerator authAppKeyGenerator;

    ICode2AuthAppService code2AuthAppService;

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}

	public void setAuthAppKeyGenerator(IAuthAppKeyGenerator authAppKeyGenerator) {
		this.authAppKeyGenerator = authAppKeyGenerator;
	}

    public void setCode2AuthAppService(ICode2AuthAppService code2AuthAppService) {
        this.code2AuthAppService = code2AuthAppService;
    }

    @Override
	public IAuthAppKeyGenerator getAuthAppKeyGenerator() {
		return authAppKeyGenerator;
	}

	public String getAppId() throws Exception {
		// App ids come from the generator sequence "AuthApp" and carry the "authApp_" prefix that
		// updateApp requires.
		return "authApp_" + pigeon.getIdGenerator().getId("AuthApp");
	}

	public String getTempCodeId(String appId) throws Exception {
		// The key depends only on the app id, so each app holds a single temp code and
		// saveTempCode overwrites it.
		return appId + "_AuthAppTempCode";
	}

	public String getAccessStatId(String appKey, String date) throws Exception {
		// For example key "k1" and date "d" give "k1_d_AuthAppAccessStat", so there is one
		// statistics record per key and date string.
		return appKey + "_" + date + "_AuthAppAccessStat";
	}

	/**
	 * 逆序的日期字符串，用作List的Key
	 *
	 * @param dateTime 日期的毫秒值
	 * @return 用作List的Key
	 * @throws Exception
	 */
	private String getKeyRevertTime(long dateTime) throws Exception {
		// Milliseconds are cut to whole seconds, e.g. 12345678 becomes 12345, before being
		// formatted into the list key.
		return CommonTools.getRevertComparableString(dateTime / 1000, 11);// 逆序的日期字符串
	}

	@Override
	public String addApp(String authAppType, JSONObject jApp, String userId) throws Exception {
		// Key and secret are produced per app type before anything is stored, so a generator
		// exception leaves no record behind.
		String appKey = authAppKeyGenerator.getAppKey(authAppType);
		String appSecret = authAppKeyGenerator.getAppSecret(authAppType);

		String id = getAppId();
		jApp.put("id", id);
		jApp.put("appKey", appKey);
		jApp.put("appSecret", appSecret);
		long createTime = System.currentTimeMillis();
		jApp.put("createUserId", userId);
		jApp.put("createTime", String.valueOf(createTime));

		String merchantId = jApp.optString("merchantId");

		pigeon.getFlexObjectFactory().saveContent(id, jApp.toString());
		SortListObject sObj = new SortListObject();
		sObj.setObjid(id);
		sObj.setKey(getKeyRevertTime(createTime));
		// The list name uses the fixed merchant "head_merchant" plus the given type, giving
		// "AuthApps_head_merchant_" followed by the type; deleteApp must rebuild the same name to
		// find the entry.
		getAppList("head_merchant", authAppType).add(sObj);

        // The mapping is written after the record, so by the time getAppByKey can resolve the key
        // the app content exists.
        code2AuthAppService.saveAppKey2AppId(id,appKey);

		return id;
	}

	@Override
	public void updateApp(JSONObject jApp) throws Exception {
		String appId = jApp.optString("id");
		// Only ids with the prefix from getAppId are written, and the whole record is replaced, so
		// callers must pass the full object.
		if (StringUtils.isBlank(appId) || !appId.startsWith("authApp_")) {
			return;
		}
		pigeon.getFlexObjectFactory().saveContent(appId, jApp.toString());
	}

	@Override
	public JSONObject resetAppKey(String appId) throws Exception {
		JSONObject jApp = getAppById(appId);
		if (jApp == null) {
			return null;
		}

        String oldAppKey=AuthAppValueUtil.getAppKey(jApp);
        // The old key's mapping is cleared first, and only if it still names this app, so the old
        // key stops resolving through getAppByKey.
        code2AuthAppService.resetAppKey2AppId(appId,oldAppKey);

		String authAppType = AuthAppValueUtil.getAuthAppType(jApp);

		String appKey = authAppKeyGenerator.getAppKey(authAppType);
		String appSecret = authAppKeyGenerator.getAppSecret(authAppType);
		jApp.put("appKey", appKey);
		jApp.put("appSecret", appSecret);

		pigeon.getFlexObjectFactory().saveContent(appId, jApp.toString());

        // The new key is mapped only after the record holding it is saved; the returned object
        // carries the new key and secret.
        code2AuthAppService.saveAppKey2AppId(appId, appKey);
		return jApp;
	}

    @Override
    public JSONObject getAppByKey(String appKey) throws Exception {
        if(StringUtils.isBlank(appKey)){
            return null;
        }

        // The key is resolved through the engine's static code-to-app service; an unmapped key
        // yields a null id, which getAppById turns into null.
        String id = IsoneOpenApiEngine.code2AuthAppService.getAppIdByAppKey(appKey);
        return getAppById( id );
    }

    @Override
	public JSONObject getAppById(String appId) throws Exception {
		if (StringUtils.isBlank(appId)) {
			return null;
		}
		String s = pigeon.getFlexObjectFactory().getContent(appId);
		if (StringUtils.isNotBlank(s)) {
			return new JSONObject(s);
		} else {
			return null;
		}
	}

    @Override
    public boolean deleteApp(String appId) throws Exception {
        JSONObject jApp = getAppById( appId );
        if(jApp==null){
            return false;
        }

        String id = jApp.optString( "id" );
        if(StringUtils.isBlank(id) || !id.equals(appId) ){
            return false;
        }

        String appKey = jApp.optString("appKey");
        // The list name is rebuilt from the record's authAppType field, so removal finds the entry
        // only if that field holds the type that was used in addApp.
        String authAppType = jApp.optString("authAppType");
        long createTime = jApp.optLong("createTime");
        String merchantId = jApp.optString("merchantId");

        SortListObject sObj = new SortListObject();
        sObj.setObjid(id);
        // The key is rebuilt from the stored createTime exactly as addApp built it, so the delete
        // targets the same list entry.
        sObj.setKey(getKeyRevertTime(createTime));
        getAppList("head_merchant",authAppType).delete(sObj);

        // The key mapping is cleared only while it still names this app, and after that the record
        // content is overwritten with null.
        code2AuthAppService.resetAppKey2AppId(id,appKey);

        pigeon.getFlexObjectFactory().saveContent( id, null );

        return true;
    }

    @Override
	public ISortList getAppList(String merchantId, String authAppType) throws Exception {
		String listName = "AuthApps_" + merchantId + "_" + authAppType;
		return pigeon.getListFactory().getList(listName, true);
	}

	@Override
	public JSONObject getTempCode(String appId) throws Exception {

		if (StringUtils.isBlank(appId)) {
			return null;
		}
		String id = getTempCodeId(appId);
		String s = pigeon.getFlexObjectFactory().getContent(id);
		if (StringUtils.isNotBlank(s)) {
			return new JSONObject(s);
		} else {
			return null;
		}
	}

	@Override
	public void saveTempCode(String appId, JSONObject jTempCode) throws Exception {
		if (StringUtils.isBlank(appId)) {
			return;
		}
		String id = getTempCodeId(appId);
		// jTempCode must be non-null because toString is called on it directly.
		pigeon.getFlexObjectFactory().saveContent(id, jTempCode.toString());
	}

	@Override
	public JSONObject getAccessStat(String appKey, String date) throws Exception {

		if (StringUtils.isBlank(appKey)) {
			return null;
		}
		String id = getAccessStatId(appKey, date);
		String s = pigeon.getFlexObjectFactory().getContent(id);
		if (StringUtils.isNotBlank(s)) {
			return new JSONObject(s);
		} else {
			return null;
		}
	}

	@Override
	public void saveAccessStat(String appKey, String date, JSONObject jAccessStat) throws Exception {
		if(StringUtils.isBlank(appKey)){
			return;
		}
		String id = getAccessStatId(appKey, date);
		pigeon.getFlexObjectFactory().saveContent(id, jAccessStat.toString());
	}

	@Override
	public void addAccessStat2List(String appKey, String date) throws Exception {
		// The date string itself is the sort key, so list order follows string comparison of
		// dates; appKey and date are not checked for blanks here.
		String id = getAccessStatId(appKey,date);
		SortListObject sObj=new SortListObject();
		sObj.setObjid(id);
		sObj.setKey(date);
		getAccessStatList().add(sObj);
	}

	@Override
	public ISortList getAccessStatList() throws Exception {
		String listName = "AuthAppAccessStat_all";
		return pigeon.getListFactory().getList(listName, true);
	}

	@Override
	public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception {
		// A null list is not accepted, since size() is called on it directly.
		if (sortList.size() == 0) {
			return new ArrayList<>();
		}
		List<String> objIds = Util.getIds(sortList);
		return getListDataByIds(objIds, keepNull);
	}

	@Override
	public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
		List<JSONObject> result = new ArrayList<>();
		if (ids.size() == 0) {
			return result;
		}

		// Contents for all ids are fetched in a single call rather than one lookup per id.
		List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
		for (String s : lists) {
			// Blank content becomes a null entry only when keepNull is set; e.g. contents a,
			// blank, b give [a, null, b] with keepNull and [a, b] without.
			if (StringUtils.isBlank(s)) {
				if (keepNull) {
					result.add(null);
				}
			} else {
				result.add(new JSONObject(s));
			}
		}

		return result;
	}
}
