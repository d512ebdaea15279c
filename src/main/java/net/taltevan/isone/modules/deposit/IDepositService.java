/*
 * Declares a deposit ledger kept per merchant: a running balance, plus a sorted list of change
 * records in which each entry has a stored position key. setTotalDeposit applies a change to the
 * balance and logs it as a record.
 */
package net.taltevan.isone.modules.deposit;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

public interface IDepositService {
    String USER_ADMINISTRATOR="u_0";
	void deleteDepositRecord(String objId,String merchantId) throws Exception;	
	void updatePos(String objId, int pos,String listName)throws Exception;
	JSONObject getDepositRecord(String id)throws Exception;
	/**
	 * Returns the merchant's sorted list of deposit record ids.
	 */
	ISortList getList(String merchantId)throws Exception;

	/**
	 * 设置余额
	 * @param alterDeposit：修改记录，其中 transactionMoney 为修改金额，正数为增加
	 * @param merchantId
	 * @param userId
	 */
	String setTotalDeposit(JSONObject alterDeposit,String merchantId,String userId)throws Exception;
	long getTotalDeposit(String merchantId)throws Exception;
    /**
     * Reads the priority part of the position key stored for objId in the named list.
     */
    int getPos(String objId, String listName) throws Exception;
    List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception;
}
