package net.taltevan.isone.modules.storedcard.service;

import java.util.List;

import net.taltevan.isone.modules.storedcard.bean.StoredCardType;
import net.taltevan.pigeon.list.ISortList;

/**
 * Service for stored-card types. Type codes are checked for uniqueness, and types are listed per
 * object type and merchant.
 */
public interface IStoredCardTypeService {

	/**
	 * 新建储值卡类别.
	 *
	 * @return
	 * @throws Exception
	 */
	public String addStoredCardType(final StoredCardType storedCardType, final String objTypeId, final String merchantId) throws Exception;


	/**
	 * 修改储值卡类别.
	 *
	 * @param storedCardType
	 * @throws Exception
	 */
	public void updateStoredCardType(final StoredCardType storedCardType) throws Exception;


	/**
	 * 读取储值卡类别信息.
	 *
	 * @param cardcodeNo
	 * @return
	 * @throws Exception
	 */
	public StoredCardType getStoredCardType(final String cardcodeNo) throws Exception;


	/**
	 * 读取储值卡类别信息.
	 *
	 * @param idList
	 * @return
	 * @throws Exception
	 */
	public List<StoredCardType> getStoredCardTypeByIds(final List<String> idList) throws Exception;


	/**
	 * 检查储值卡类别编码的唯一性.
	 *
	 * @param targetValue
	 * @param objTypeId
	 * @param merchantId
	 * @return
	 * @throws Exception
	 */
	public boolean checkStoredCardTypeCodingUnique(String targetValue, String objTypeId, String merchantId) throws Exception;


	/**
	 * 储值卡类型列表.
	 *
	 * @param objTypeId
	 * @param merchantId
	 * @return
	 * @throws Exception
	 */
	public ISortList getStoredCardTypeList(String objTypeId, String merchantId) throws Exception;

	/**
	 * Queues a type object id for indexing.
	 */
	void addIndexingQue(final String objId) throws Exception;

}
