/*
 * Contract for two-way links between a merchant-like entity and its admin users, with lookups in
 * both directions and an enabled-only variant.
 */
package net.taltevan.isone.modules.user.admin;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

public interface IAdminService {
    /**
     * Links are added and removed as a pair, touching both the entity's admin list and the user's
     * entity list.
     */
    public void addAdmin(String merchantId, String userId);

    public void deleteAdminFromMerchant(String merchantId, String userId);

    /**
     * The ISortList methods return the stored sort lists; the getAll variants return resolved
     * records as JSON.
     */
    public ISortList getAdminByMerchant(String merchantId) throws Exception;

    public List<JSONObject> getAllAdminByMerchant(String merchantId) throws Exception;

    public ISortList getMerchantByAdmin(String userId) throws Exception;

    public List<JSONObject> getAllMerchantByAdmin(String userId) throws Exception;

    /**
     * 查看某用户管理的所有启用中的商家列表
     */
	public List<JSONObject> getAllEnableMerchantByAdmin(String userId) throws Exception;
	
	/**
	 * 查询某用户是否存在于商家$merchantId的管理列表中
	 */
	public boolean isMerchantAdmin(String merchantId,String userId) throws Exception;
	
}
