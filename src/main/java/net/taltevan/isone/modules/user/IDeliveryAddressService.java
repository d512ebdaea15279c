package net.taltevan.isone.modules.user;

import org.json.JSONObject;

public interface IDeliveryAddressService {
	
	String getNewId()throws Exception;
	
	/**
	 * 保存/更新用户自己的送货地址
	 * @param userId
	 * @param jAddress
	 * @return
	 * @throws Exception
	 */
	String saveAddress(String userId,JSONObject jAddress)throws Exception;
	
	/**
	 *  删除用户自己的送货地址
	 * @param userId
	 * @param addressId
	 * @return
	 * @throws Exception
	 */
	boolean deleteAddress(String userId,String addressId)throws Exception;
	
	/**
	 * 获取送货地址
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	JSONObject getDeliveryAddress(String userId)throws Exception;
	
	/**
	 * 获取默认送货地址
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	JSONObject getDefaultAddress(String userId)throws Exception;
	
	/**
	 * 获取指定id地址
	 * @param userId
	 * @param addressId
	 * @return
	 * @throws Exception
	 */
	JSONObject getAddress(String userId,String addressId)throws Exception;
	
	/**
	 * 保存
	 * @param jDeliveryAddress
	 * @param userId
	 * @throws Exception
	 */
	void saveDeliveryAddress(JSONObject jDeliveryAddress,String userId)throws Exception;
	
	boolean setAsDefaultAddress(String userId,String addressId)throws Exception;
	
}
