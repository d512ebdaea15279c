/*
 * Contract for card types per merchant: add, update, delete and fetch as JSON, built-in types by
 * id, sorted lists and bulk loading. CardBatchUtils reads getList's first entry as a default, and
 * calls addCardType when that list is empty.
 */
package net.taltevan.isone.modules.card;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

public interface ICardTypeService {
	public void addCardType(JSONObject jCardType, String merchantId)
			throws Exception;

	public void updateCardType(JSONObject jCardType) throws Exception;

	public void deleteCardType(String id, String merchantId)
			throws Exception;

	public JSONObject getCardType(String id) throws Exception;

	/**
	 * Built-in types come back as one JSON object, without a merchant argument or checked
	 * exception.
	 */
	public JSONObject getInterCardTypes();

	public JSONObject getInterCardTypeById(String id) throws Exception;

	public ISortList getList(String merchantId) throws Exception;

	public ISortList getCardNumCodeList(String merchantId) throws Exception;

    public List<JSONObject> getListDataByIds(List<String> ids,boolean unique) throws Exception ;

}
