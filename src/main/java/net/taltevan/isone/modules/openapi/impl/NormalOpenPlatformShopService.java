/*
 * Stores open-platform shops and their authorization records in the pigeon engine. Each record is
 * a JSON text in the flex object store under a generated id. Sorted lists index the records: one
 * per merchant and platform flag for shops, one per shop for auths. A list entry carries the
 * record id and a position key derived from the creation time in seconds. Deletes rebuild that key
 * from the stored createTime. Creating a shop also fixes its shop code and registers the
 * code-to-id link through the engine's shop-code service, which the by-code lookups use. setPigeon
 * must be called first.
 */
package net.taltevan.isone.modules.openapi.impl;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.openapi.IOpenPlatformShopService;
import net.taltevan.isone.modules.openapi.PlatformShopUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NormalOpenPlatformShopService implements IOpenPlatformShopService {
	  /**
	   * Engine for ids, content and lists; it is null until setPigeon runs.
	   */
	  IPigeonEngine pigeon;

	    public void setPigeon(IPigeonEngine pigeon) {
	        this.pigeon = pigeon;
	    }

	    public String getNewShopId() throws Exception {
	        // The "openshop_" prefix is what updateShop checks before it overwrites a record.
	        return "openshop_" + pigeon.getIdGenerator().getId("OpenShop");
	    }

	    public String getNewAuthId() throws Exception {
	        // The "openshopauth_" prefix is what updateAuth checks before it overwrites a record.
	        return "openshopauth_" + pigeon.getIdGenerator().getId("OpenShopAuth");
	    }
	    /**
	     * Mutates the caller's jShop, adding id, platformFlag, shopCode, createTime and
	     * createUserId, then indexes and stores it and returns the new id.
	     */
	    @Override
	    public String addShop(String merchantId, String platformFlag, JSONObject jShop, String createUserId) throws Exception {
	        String id = getNewShopId();
	        jShop.put("id", id);
	        jShop.put("platformFlag", platformFlag);

	        // A caller-supplied code is kept without an existence check; only a blank one is
	        // replaced by a generated free code.
	        String shopCode = jShop.optString("shopCode");
	        if (StringUtils.isBlank(shopCode)) {
	            shopCode = IsoneModulesEngine.openPlatformShopCodeService.getAutoShopCode(merchantId);
	        }
	        jShop.put("shopCode", shopCode);

	        long curTime = System.currentTimeMillis();
	        // createTime is kept as a string of milliseconds; deleteShop reads it back with
	        // optLong to rebuild the list key.
	        jShop.put("createTime", String.valueOf(curTime));
	        jShop.put("createUserId", createUserId);

	        SortListObject sobj = new SortListObject();
	        sobj.setObjid(id);
	        // The key uses whole seconds: 5000 ms and 5999 ms both give second 5, so shops created
	        // in the same second share a key and differ only by id.
	        sobj.setKey(getPosKey(curTime));

	        // The list entry goes in first, then the content, then the code link; a failure
	        // partway leaves the earlier steps in place.
	        getAllShops(merchantId, platformFlag).add(sobj);
	        pigeon.getFlexObjectFactory().saveContent(id, jShop.toString());

	        //写入shopCode到shopId的关联
	        IsoneModulesEngine.openPlatformShopCodeService.saveShopCode2ShopId(merchantId, shopCode, id);
	        return id;
	    }

	    @Override
	    public void updateShop(JSONObject jShop) throws Exception {
	        // getString throws if "id" is absent; ids without the shop prefix are ignored, so only
	        // shop records can be overwritten here.
	        String id = jShop.getString("id");
	        if (!id.startsWith("openshop_")) {
	            return;
	        }
	        // The record is replaced whole; the list entry and code link are not touched, so
	        // editing createTime or shopCode here does not move them.
	        pigeon.getFlexObjectFactory().saveContent(id, jShop.toString());
	    }

	    @Override
	    public void deleteShop(String merchantId, String platformFlag, String id) throws Exception {
	        JSONObject jShop = getShop(id);
	        if (jShop == null) {
	            return;
	        }
	        // A shop stored under a different platform flag is left alone; the argument must match
	        // the stored flag.
	        String platformType = jShop.optString("platformFlag");
	        if (!platformType.equals(platformFlag)) {
	            return;
	        }
	        // optLong gives 0 if createTime is missing, which yields a key different from the one
	        // addShop stored.
	        long createTime = jShop.optLong("createTime");

	        SortListObject sobj = new SortListObject();
	        sobj.setObjid(id);
	        sobj.setKey(getPosKey(createTime));

	        // Only the list entry is removed; the shop JSON and its code link remain, so getShop
	        // and getShopByShopCode still return it.
	        getAllShops(merchantId, platformFlag).delete(sobj);
	    }

	    @Override
	    public JSONObject getShop(String id) throws Exception {
	        if (StringUtils.isBlank(id)) {
	            return null;
	        }
	        String s = pigeon.getFlexObjectFactory().getContent(id);
	        if (StringUtils.isBlank(s)) {
	            return null;
	        }
	        return new JSONObject(s);
	    }
	    @Override
	    public JSONObject getShopByShopCode(String merchantId, String shopCode) throws Exception {
	        // Resolves code to id through the code service, then id to record; a link whose shop
	        // has no content also yields null.
	        String shopId = IsoneModulesEngine.openPlatformShopCodeService.getShopIdByShopCode(merchantId, shopCode);
	        if (shopId != null) {
	            return getShop(shopId);
	        }
	        return null;
	    }

	    @Override
	    public ISortList getAllShops(String merchantId, String platformFlag) throws Exception {
	        // Merchant "m1" with flag "p" gives "m1_p_AllPlatfromShops"; the spelling is part of
	        // the stored name and must stay exactly as is.
	        String listName = merchantId + "_" + platformFlag + "_" + "AllPlatfromShops";
	        return pigeon.getListFactory().getList(listName, true);
	    }

	    @Override
	    public List<JSONObject> getAllShopList(String merchantId, String platformFlag) throws Exception {
	        ISortList iSortList = getAllShops(merchantId, platformFlag);
	        if (iSortList.getSize() > 0) {
	            // Range 0 to -1 is the form this class uses whenever it reads a whole list.
	            List<SortListObject> lists = iSortList.getRange(0, -1);
	            // Goes through the engine's registered shop service rather than this instance,
	            // with keepNull false so records with blank content are dropped.
	            return IsoneModulesEngine.openPlatformShopService.getListData(lists, false);
	        }
	        return new ArrayList<>();
	    }

	    @Override
	    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
	        List<JSONObject> result = new ArrayList<>();
	        // Empty input returns before any store call.
	        if (ids.size() == 0) {
	            return result;
	        }

	        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
	        for (String s : lists) {
	            if (StringUtils.isBlank(s)) {
	                // With keepNull, each blank content becomes a null slot so results stay
	                // aligned with ids; without it, blanks are skipped and positions shift.
	                if (keepNull) {
	                    result.add(null);
	                }
	            } else {
	                JSONObject jObj = new JSONObject(s);
	                result.add(jObj);
	            }
	        }
	        return result;
	    }

	    @Override
	    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception {
	        if ( sortList.size() == 0) {
	            return new ArrayList<>();
	        }
	        List<String> objIds = Util.getIds(sortList);
	        return getListDataByIds(objIds, keepNull);
	    }

	    @Override
	    public List<JSONObject> getInitAuthColumns(String flag) throws Exception {
	        List<JSONObject> result = new ArrayList<>();
	        // Flag "x" reads the template from "x_shop_params_demo"; missing content gives an
	        // empty list.
	        String objId = flag + "_shop_params_demo";

	        String s = pigeon.getFlexObjectFactory().getContent(objId);
	        if (StringUtils.isNotBlank(s)) {
	            JSONObject jParams = new JSONObject(s);
	            JSONArray jValues = jParams.optJSONArray("values");
	            for (int i = 0; i < jValues.length(); i++) {
	                // optJSONObject yields null for elements that are not objects, so those appear
	                // as null entries.
	                result.add(jValues.optJSONObject(i));
	            }
	        }
	        return result;
	    }

	    /**
	     * Mirrors addShop but indexes the auth in the shop's own list; jAuth is mutated with id,
	     * shopId, createTime and createUserId, and shopId is not checked against stored shops.
	     */
	    @Override
	    public String addAuth(String shopId, JSONObject jAuth, String createUserId) throws Exception {
	        String id = getNewAuthId();
	        jAuth.put("id", id);
	        jAuth.put("shopId", shopId);
	        long curTime = System.currentTimeMillis();
	        jAuth.put("createTime", String.valueOf(curTime));
	        jAuth.put("createUserId", createUserId);

	        SortListObject sobj = new SortListObject();
	        sobj.setObjid(id);
	        sobj.setKey(getPosKey(curTime));

	        // Same order as addShop: list entry first, then content.
	        getAllAuths(shopId).add(sobj);
	        pigeon.getFlexObjectFactory().saveContent(id, jAuth.toString());
	        return id;
	    }

	    @Override
	    public void updateAuth(JSONObject jAuth) throws Exception {
	        // getString throws if "id" is absent; ids without the auth prefix are ignored.
	        String id = jAuth.getString("id");
	        if (!id.startsWith("openshopauth_")) {
	            return;
	        }
	        pigeon.getFlexObjectFactory().saveContent(id, jAuth.toString());
	    }

	    @Override
	    public void deleteAuth(String shopId, String authId) throws Exception {
	        JSONObject jAuth = getAuth(authId);
	        if (jAuth == null) {
	            return;
	        }

	        long createTime = jAuth.optLong("createTime");
	        SortListObject sobj = new SortListObject();
	        sobj.setObjid(authId);
	        sobj.setKey(getPosKey(createTime));
	        // The key is rebuilt from the stored createTime so it equals the key addAuth used.
	        getAllAuths(shopId).delete(sobj);
	        //这里需不需要彻底删除APP授权信息
	        pigeon.getFlexObjectFactory().saveContent(authId, jAuth.toString());
	    }

	    @Override
	    public void deleteAllAuth(String shopId) throws Exception {
	        ISortList shopAuthISortList = getAllAuths(shopId);
	        List<SortListObject> jShopAuthISortList = shopAuthISortList.getRange(0, -1);
	        // Entries whose content is blank are dropped by getListData, so their list entries are
	        // not removed by this loop.
	        List<JSONObject> jsonObjects = getListData(jShopAuthISortList,false);
	        // One entry object is reused; its id and key are overwritten on each pass before the
	        // delete.
	        SortListObject sobj = new SortListObject();
	        for (JSONObject jsa : jsonObjects) {

	            long createTime = jsa.optLong("createTime");
	            String shopAuthId = jsa.optString("id");
	            sobj.setObjid(shopAuthId);
	            sobj.setKey(getPosKey(createTime));
	            // The list is fetched again for each record, and each record is rewritten
	            // unchanged, so getAuth still returns it afterwards.
	            getAllAuths(shopId).delete(sobj);
	            pigeon.getFlexObjectFactory().saveContent(shopAuthId, jsa.toString());
	        }
	    }

	    @Override
	    public JSONObject getAuth(String authId) throws Exception {
	        if (StringUtils.isBlank(authId)) {
	            return null;
	        }
	        String s = pigeon.getFlexObjectFactory().getContent(authId);
	        if (StringUtils.isBlank(s)) {
	            return null;
	        }
	        return new JSONObject(s);
	    }
	    /**
	     * 返回一个shop下授权后的第一个app 的授权信息
	     * @param shopId
	     * @return
	     * @throws Exception
	     */
	    @Override
	    public JSONObject getFirstAuthByShopId(String shopId) throws Exception {
	    	// A blank shopId returns null without touching any list.
	    	if(StringUtils.isNotBlank(shopId)){
	    		   ISortList allList = getAllAuths(shopId);
	    	        // Only the first element in the list's order is used, and that order follows
	    	        // the keys getPosKey produced.
	    	        List<SortListObject> list = allList.getRange(0, 1);
	    	        if (list.size() > 0) {
	    	            SortListObject sobj = list.get(0);
	    	            if (sobj != null) {
	    	                String authId = sobj.getObjid();
	    	                return getAuth(authId);
	    	            }
	    	        }
	    	}
	        return null;
	     
	    }
	    /**
	     * 获取商铺和商铺下面第一个App和app的授权信息
	     * @param merchantId
	     * @param shopCode
	     * @return
	     * @throws Exception
	     */
	    @Override
	    public JSONObject getShopAndAuthByShopCode(String merchantId, String shopCode) throws Exception {
	        JSONObject jShop = getShopByShopCode(merchantId, shopCode);
	        if (jShop != null) {
	        	// The same jShop object, after PlatformShopUtil.setShopAuth receives it, is
	        	// returned; a missing shop returns null.
	        	PlatformShopUtil.setShopAuth(jShop);
	        }
	        return jShop;
	    }
	   
	    /**
	     * 返回一个shop下授权后的第一个app 的授权信息
	     *
	     * @param merchantId
	     * @param shopCode
	     * @return
	     * @throws Exception
	     */
	    public JSONObject getFirstAuthByShopCode(String merchantId, String shopCode) throws Exception {
	        // Same as getFirstAuthByShopId, but the shop id is first resolved from the code link;
	        // a missing link gives null.
	        String shopId = IsoneModulesEngine.openPlatformShopCodeService.getShopIdByShopCode(merchantId, shopCode);
	        if (shopId != null) {
	            ISortList allList = getAllAuths(shopId);
	            List<SortListObject> list = allList.getRange(0, 1);
	            if (list.size() > 0) {
	                SortListObject sobj = list.get(0);
	                if (sobj != null) {
	                    String authId = sobj.getObjid();
	                    return getAuth(authId);
	                }
	            }
	        }
	        return null;
	    }

	    @Override
	    public ISortList getAllAuths(String shopId) throws Exception {
	        // Shop "openshop_7" gives "openshop_7_AllPlatfromShopAuths"; deleting an auth removes
	        // only its entry here, not the record.
	        String listName = shopId + "_" + "AllPlatfromShopAuths";
	        return pigeon.getListFactory().getList(listName, true);
	    }

	    private String getPosKey(long dateTime) throws Exception {
	        // Integer division drops the milliseconds, so 5999 becomes 5; both add and delete
	        // paths must build keys through here for entries to match.
	        return CommonTools.getRevertComparableString(dateTime /*要求精度为秒*/ / 1000, 11);
	    }
}
