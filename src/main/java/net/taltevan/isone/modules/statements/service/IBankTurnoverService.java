/*
 * Contract for storing bank turnover records: deriving an id from an object code, adding,
 * updating, deleting and reading by id or id list, a per-merchant sorted list, queuing ids for
 * indexing, and recording a change log. Only getId and addToLogs declare no checked exception.
 */
package net.taltevan.isone.modules.statements.service;

import java.util.List;

import net.taltevan.isone.modules.statements.bean.BankTurnoverBean;
import net.taltevan.pigeon.list.ISortList;

public interface IBankTurnoverService {
	String getId(String objCode);

	void addIndexingQue(String objId) throws Exception;

	String addBankTurnover(BankTurnoverBean bankTurnoverBean) throws Exception;

	void updateBankTurnover(BankTurnoverBean bankTurnoverBean) throws Exception;

	void deleteBankTurnover(String id) throws Exception;

	BankTurnoverBean getBankTurnover(String id) throws Exception;

	List<BankTurnoverBean> getBankTurnoverByIds(List<String> ids) throws Exception;

	ISortList getBankTurnoverList(String merchantId) throws Exception;

	void addToLogs(String objId, String userId, String oldValue, String newValue, String reason);
}
