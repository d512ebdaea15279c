/*
 * Declares the verification-code service used by order handling. It creates and updates code
 * records per order type, and marks a code as used. It also looks codes up by id, by ids, or by
 * merchant with aliasCode and code value, and maintains list and index entries.
 */
package net.taltevan.isone.modules.orderVerificationCode;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

public interface IVerificationCodeService {
	public static final String TYPE_GROUP		= "group";
	public String addVerificationCode(JSONObject jVerificationCode, String userId, String orderType) throws Exception;
	public boolean updateVerificationCode(JSONObject jVerificationCode,
			String loginId, String orderType) throws Exception;
	/**
	 * VerificationCodeUtil passes "1" as the used value and the current epoch milliseconds as text
	 * for updateTime.
	 */
	public boolean updateWhetherHaveUsed(String id, String value, String updateTime, String loginId) throws Exception;
	public ISortList getList(String merchantId, String showAll) throws Exception;
	public JSONObject getVerificationCode(String id) throws Exception;
	public List<JSONObject> getListDataByIds(List<String> idsList, boolean showAll) throws Exception;
	public void addIndexingQue(String id) throws Exception;
	public void add2List(String id, String userId, String type, String value) throws Exception;
	public JSONObject getVerificationCode(String merchantId, String aliasCode, String validateCodeValue)throws Exception;
	
}
