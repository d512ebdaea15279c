/*
 * Generates shop codes and records, per merchant, which shop id each code points to, using the
 * pigeon engine's id generator and flex object store. getShopCode draws candidates from the
 * "OpenShopCode" counter. getAutoShopCode keeps drawing until no link exists for the merchant. A
 * link is a small JSON text stored under a key built from merchant id and code. The lookups read
 * it back under the same key. setPigeon must run before any other method, since every path goes
 * through the engine.
 */
package net.taltevan.isone.modules.openapi.impl;

import net.taltevan.isone.modules.openapi.IOpenPlatformShopCodeService;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalOpenPlatformShopCodeService implements IOpenPlatformShopCodeService{
	  /**
	   * Engine holding the id generator and content store; it is null until setPigeon runs.
	   */
	  IPigeonEngine pigeon;

	    public void setPigeon(IPigeonEngine pigeon) {
	        this.pigeon = pigeon;
	    }

	    public String getShopCode() throws Exception {
	        // For example, counter value 42 gives "SC42"; the counter alone does not guarantee the
	        // code is free for a merchant, which getAutoShopCode checks.
	        return "SC" + pigeon.getIdGenerator().getId("OpenShopCode");
	    }
	    /**
	     * merchantId 和shopCode 组成保存ShopId关联的Content键
	     *
	     * @param merchantId
	     * @param shopCode
	     * @return
	     * @throws Exception
	     */
	    public String getShopCode2ShopIdKey(String merchantId, String shopCode) throws Exception {
	        // For merchant "m1" and code "SC42" the key is "m1_SC42_ShopCode2OpenShop"; both the
	        // save and the read paths build keys here, so changing the format leaves existing
	        // links unreachable.
	        return merchantId + "_" + shopCode + "_ShopCode2OpenShop";
	    }

	    /**
	     * 自动生成不重复的shopCode
	     *
	     * @return
	     * @throws Exception
	     */
	    @Override
	    public String getAutoShopCode(String merchantId) throws Exception {
	        // The first candidate is checked before the loop, so a free code returns with no
	        // retries.
	        String shopCode = getShopCode();
	        boolean isExist = isExistShopCode(merchantId, shopCode);
	        int i = 0;
	        while (isExist) {
	            i++;
	            shopCode = getShopCode();
	            isExist = isExistShopCode(merchantId, shopCode);
	            // The limit is tested after a new candidate was drawn and checked: retries 1 to
	            // 1000 can still end the loop, but on retry 1001 the exception is thrown even if
	            // that candidate was free.
	            if (i > 1000) {
	                throw new Exception("警告：自动生成的店铺编码循环1000次竟然都存在");
	            }
	        }
	        // Nothing is reserved here; the code only counts as taken once saveShopCode2ShopId
	        // stores its link.
	        return shopCode;
	    }

	    /**
	     * shopCode 是否已存在关联
	     *
	     * @param merchantId
	     * @param shopCode
	     * @return
	     * @throws Exception
	     */
	    @Override
	    public boolean isExistShopCode(String merchantId, String shopCode) throws Exception {
	        JSONObject jObject = getShopCode2ShopIdObject(merchantId, shopCode);
	        // Blank ids and missing content both come back as null, so either means "not taken".
	        if (jObject == null) {
	            return false;
	        }
	        return true;
	    }
	    /**
	     * get JObject obj(ShopId,ShopCode)
	     * @param merchantId
	     * @param shopCode
	     * @return
	     * @throws Exception
	     */
	    public JSONObject getShopCode2ShopIdObject(String merchantId, String shopCode) throws Exception {
	        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(shopCode)) {
	            return null;
	        }
	        String id = getShopCode2ShopIdKey(merchantId, shopCode);
	        String s = pigeon.getFlexObjectFactory().getContent(id);
	        if (StringUtils.isBlank(s)) {
	            return null;
	        }

	        // Stored text that is not a JSON object makes the JSONObject constructor throw.
	        return new JSONObject(s);
	    }

	    /**
	     * 保存ShopCode2ShopId的关联
	     * @param merchantId
	     * @param shopCode
	     * @param shopId
	     * @throws Exception
	     */
	    @Override
	    public void saveShopCode2ShopId(String merchantId, String shopCode, String shopId) throws Exception {
	        // Any blank argument turns the save into a silent no-op.
	        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(shopCode) || StringUtils.isBlank(shopId)) {
	            return;
	        }
	        String id = getShopCode2ShopIdKey(merchantId, shopCode);

	        JSONObject obj = new JSONObject();
	        obj.put("shopId", shopId);
	        obj.put("shopCode", shopCode);

	        // Saving under an existing key replaces the earlier link, so the last shopId saved for
	        // a code wins.
	        pigeon.getFlexObjectFactory().saveContent(id, obj.toString());
	    }
	    /**
	     * shopCode 获取到ShopId
	     * @param merchantId
	     * @param shopCode
	     * @return
	     * @throws Exception
	     */
	    @Override
	    public String getShopIdByShopCode(String merchantId, String shopCode) throws Exception {
	        JSONObject jObject = getShopCode2ShopIdObject(merchantId, shopCode);
	        if (jObject != null) {
	            // optString returns "" rather than null when the stored object lacks "shopId".
	            return jObject.optString("shopId");
	        }
	        return null;
	    }

}
