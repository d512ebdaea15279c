/*
 * Stores bank turnover beans as JSON in the pigeon flex-object store, keeps a per-merchant sorted
 * list of their ids, and queues each added or updated id for BankTurnoverIndexingTask. The list
 * entry key is derived from the bean's creation time, and deletion rebuilds that key from the
 * stored bean, so createTime and merchantId must stay unchanged after add for the entry to be
 * found and removed. setPigeon must be called before any method that uses the engine.
 */
package net.taltevan.isone.modules.statements.service.imp;

import java.util.Date;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.lucene.task.BankTurnoverIndexingTask;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.log.ObjectLogHelper;
import net.taltevan.isone.modules.statements.bean.BankTurnoverBean;
import net.taltevan.isone.modules.statements.service.IBankTurnoverService;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.flexobject.FlexObjectEntry;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalBankTurnoverService implements IBankTurnoverService {
	/**
	 * Null until setPigeon is called, so every store call before that throws NullPointerException.
	 */
	IPigeonEngine pigeon;

	/**
	 * Draws from the id generator's "bankTurnover" sequence with the same prefix as getId;
	 * addBankTurnover uses getId instead.
	 */
	public String getNewId() throws Exception {
		String id = "bto_" + pigeon.getIdGenerator().getId("bankTurnover");
		return id;
	}

	/**
	 * Deterministic, so the same objCode always maps to the same stored id.
	 */
	public String getId(String objCode) {
		return "bto_" + objCode;
	}

	public void addIndexingQue(String objId) throws Exception {
		BankTurnoverIndexingTask.addTaskQueue(objId);
	}

	private void addBankTurnoverToList(BankTurnoverBean bankTurnoverBean) throws Exception {
		SortListObject sobj = new SortListObject();
		sobj.setObjid(bankTurnoverBean.getId());
		// The key uses creation time in whole seconds (5,999 ms becomes 5) passed with width 10 to
		// getRevertComparableString, so beans created within the same second share a key.
		sobj.setKey(CommonTools.getRevertComparableString((bankTurnoverBean.getCreateTime().getTime() / 1000L), 10));
		this.getBankTurnoverList(bankTurnoverBean.getMerchantId()).add(sobj);
	}

	public String addBankTurnover(BankTurnoverBean bankTurnoverBean) throws Exception {
		String objCode = bankTurnoverBean.getObjCode();
		// The id always comes from objCode, replacing any id the bean already had.
		bankTurnoverBean.setId(this.getId(objCode));
		if (bankTurnoverBean.getCreateTime() == null) {
			// createTime must be set before addBankTurnoverToList, which dereferences it.
			bankTurnoverBean.setCreateTime(new Date());
		}

		bankTurnoverBean.setModifyTime(new Date());
		// Content is stored first, then the list entry, then the indexing queue; an exception in a
		// later step leaves the earlier steps done.
		pigeon.getFlexObjectFactory().addContent(bankTurnoverBean.getId(), Util.beanToJson(bankTurnoverBean));
		addBankTurnoverToList(bankTurnoverBean);
		addIndexingQue(bankTurnoverBean.getId());
		return bankTurnoverBean.getId();
	}

	public void updateBankTurnover(BankTurnoverBean bankTurnoverBean) throws Exception {
		// A blank id does nothing; a valid one leaves the list entry untouched, so a createTime or
		// merchantId changed here leaves the entry keyed on the old values.
		if (StringUtils.isNotBlank(bankTurnoverBean.getId())) {
			bankTurnoverBean.setModifyTime(new Date());
			pigeon.getFlexObjectFactory().saveBytes(bankTurnoverBean.getId(), Util.beanToJson(bankTurnoverBean));
			addIndexingQue(bankTurnoverBean.getId());
		}
	}

	private void deleteBankTurnoverFromList(BankTurnoverBean turnoverBean) throws Exception {
		SortListObject sobj = new SortListObject();
		sobj.setObjid(turnoverBean.getId());
		// Must produce the same key as addBankTurnoverToList, or the delete will not match the
		// stored entry.
		sobj.setKey(CommonTools.getRevertComparableString(turnoverBean.getCreateTime().getTime() / 1000L, 10));
		this.getBankTurnoverList(turnoverBean.getMerchantId()).delete(sobj);

	}

	public void deleteBankTurnover(String id) throws Exception {
		// The stored bean, not the caller's, supplies createTime and merchantId; an unknown id
		// does nothing.
		BankTurnoverBean turnoverBean = this.getBankTurnover(id);
		if (turnoverBean != null) {
			deleteBankTurnoverFromList(turnoverBean);
			pigeon.getFlexObjectFactory().deleteContent(id);
		}
	}

	public BankTurnoverBean getBankTurnover(String id) throws Exception {
		if (StringUtils.isBlank(id))
			return null;
		// A blank id or absent or empty bytes return null instead of throwing.
		byte[] bytes = pigeon.getFlexObjectFactory().getBytes(id);
		if (bytes == null || bytes.length == 0) {
			return null;
		} else {
			BankTurnoverBean turnoverBean = (BankTurnoverBean) Util
					.bytesToBean(bytes, BankTurnoverBean.class);
			return turnoverBean;
		}
	}

	public List<BankTurnoverBean> getBankTurnoverByIds(List<String> ids) throws Exception {

		List<FlexObjectEntry> flexObjects = pigeon.getFlexObjectFactory().getFlexObjects(ids);
		Vector result = new Vector();
		for (int i = 0; i < flexObjects.size(); ++i) {
			FlexObjectEntry flexObject = flexObjects.get(i);
			// Empty entries are skipped, so the result may be shorter than ids and its positions
			// need not match them.
			if (!FlexObjectEntry.isEmpty(flexObject)) {
				BankTurnoverBean bankTurnoverBean = (BankTurnoverBean) Util.bytesToBean(flexObject.getBytes(),
						BankTurnoverBean.class);
				result.add(bankTurnoverBean);
			}
		}

		return result;
	}

	public ISortList getBankTurnoverList(String merchantId) throws Exception {
		// One list per merchant, named by appending the merchant id.
		String listName = "bankTurnoverList_" + merchantId;
		return this.pigeon.getListFactory().getList(listName, true);
	}

	public void addToLogs(String objId, String userId, String oldValue, String newValue, String reason) {
		try {

			JSONObject objectLog = new JSONObject();

			// A failed user lookup, like any other exception here, is printed and swallowed, so
			// the caller never sees a logging failure.
			JSONObject jLogUser = IsoneModulesEngine.userService.getUser(userId);
			String realNameStr = UserUtil.getRealName(jLogUser);
			objectLog.put("modifyUser", realNameStr);
			// Stored as an epoch-milliseconds string; the ip field is a fixed value.
			objectLog.put("modifyTime", String.valueOf(System.currentTimeMillis()));
			objectLog.put("ip", "127.0.0.1");
			objectLog.put("description", reason);

			objectLog.put("oldValue", oldValue);
			objectLog.put("newValue", newValue);

			// Always logged under the bankTurnoverState update type, whatever oldValue and
			// newValue describe.
			ObjectLogHelper.addLog("objectLog", objId, "ObjLogType_bankTurnoverState_update", objectLog);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}
}
