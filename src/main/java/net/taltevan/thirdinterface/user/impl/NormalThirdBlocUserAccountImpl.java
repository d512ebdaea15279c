/*
 * Keeps group user account records as JSON strings in the pigeon flex-object store, under an id
 * built from memberId and companyNO. Each record is also entered in the sorted list
 * "thirdUserList_blocAccount", keyed by its creation time in whole seconds. A side key built from
 * the lowercased memberId holds the id of the account added last for that member, and
 * getBlocUserByMemberId reads it. Adding first deletes any record with the same id, so the list
 * entry for the old createTime is removed before the new one goes in.
 */
package net.taltevan.thirdinterface.user.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;
import net.taltevan.thirdinterface.user.IThirdBlocUserAccountService;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalThirdBlocUserAccountImpl implements
		IThirdBlocUserAccountService {
	/**
	 * Prefix of the side key; the rest of the key is the lowercased value passed as mobileNO,
	 * which addBlocUserAccount fills with the memberId.
	 */
	private static final String BLOCACCID2MEMBERID = "blocAccId2memberId_";

	/**
	 * pigeon引擎
	 */
	IPigeonEngine pigeon;

	/**
	 * 设定pigeon引擎
	 *
	 * @param pigeon
	 *            pigeon引擎实例
	 */
	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}

	/**
	 * 保存键值：会员id对应的对象id
	 *
	 * @param objId
	 * @throws Exception
	 */
	private void blocAccId2memberId(String objId, String mobileNO)
			throws Exception {

		// Lowercased so that getBlocUserByMemberId, which also lowercases, finds the same key.
		String key = BLOCACCID2MEMBERID + mobileNO.toLowerCase();
		JSONObject jResult = new JSONObject();
		jResult.put("id", objId);
		pigeon.getFlexObjectFactory().saveContent(key, jResult.toString());

	}

	/**
	 * 由会员id和公司编号生成集团用户帐号的ID
	 *
	 * @param memberId
	 * @param companyNO
	 * @return
	 */
	@Override
	public String getId(String memberId, String companyNO) throws Exception {
		// For example, memberId "m1" and companyNO "c9" give "blocUserAcc_m1_c9", so one member
		// gets a separate account per company.
		return "blocUserAcc_" + memberId + "_" + companyNO;
	}

	/**
	 * 新增
	 *
	 * @param jBlocUserAccount
	 * @return
	 * @throws Exception
	 */
	@Override
	public String addBlocUserAccount(JSONObject jBlocUserAccount)
			throws Exception {
		String memberId = jBlocUserAccount.optString("memberId");
		// optString gives "" for a missing field, so a missing or blank memberId or companyNO
		// returns null before anything is written.
		if (StringUtils.isBlank(memberId)) {
			return null;
		}

		String companyNO = jBlocUserAccount.optString("companyNO");
		if (StringUtils.isBlank(companyNO)) {
			return null;
		}

		String id = getId(memberId, companyNO);
		// Removes the old list entry, whose key comes from the old createTime; without this,
		// adding again would leave a stale entry beside the new one.
		deleteBlocUserAccount(id);
		jBlocUserAccount.put("id", id);
		long currTime = System.currentTimeMillis();
		// Stored as a long so that deleteBlocUserAccount can read it back with optLong and rebuild
		// the same list key.
		jBlocUserAccount.put("createTime", currTime);

		pigeon.getFlexObjectFactory().saveContent(id,
				jBlocUserAccount.toString());

		// The side key depends only on memberId, so a member with accounts in several companies
		// points to the one added last.
		blocAccId2memberId(id, memberId);
		// Built from whole seconds, e.g. 5500 ms gives 5, matching the createTime / 1000 that the
		// delete method recomputes.
		String key = CommonTools.getRevertComparableString((currTime / 1000),
				11);

		// 主列表保存
		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		sobj.setKey(key);
		this.getBlocUserAccountList().add(sobj);
		return id;
	}

	@Override
	public JSONObject getBlocUserAccount(String id) throws Exception {

		// Missing or blank content is reported as null rather than parsed.
		String s = pigeon.getFlexObjectFactory().getContent(id);
		if (StringUtils.isBlank(s)) {
			return null;
		}

		return new JSONObject(s);
	}

	/**
	 * 通过memberId获取集团用户帐号
	 *
	 * @param memberId
	 * @return
	 * @throws Exception
	 */
	@Override
	public JSONObject getBlocUserByMemberId(String memberId) throws Exception {
		String key = BLOCACCID2MEMBERID + memberId.toLowerCase();
		String s = pigeon.getFlexObjectFactory().getContent(key);
		if (StringUtils.isNotBlank(s)) {
			JSONObject obj = new JSONObject(s);
			String objId = obj.optString("id");
			return getBlocUserAccount(objId);
		}
		return null;
	}

	/**
	 * 删除
	 *
	 * @param id
	 * @throws Exception
	 */
	@Override
	public void deleteBlocUserAccount(String id) throws Exception {
		JSONObject jBlocUserAccount = getBlocUserAccount(id);
		if (jBlocUserAccount == null) {
			return;
		}
		// The list key must be derived exactly as in addBlocUserAccount, or delete will not match
		// the entry.
		long createTime = jBlocUserAccount.optLong("createTime");

		String key = CommonTools.getRevertComparableString((createTime / 1000),
				11);
		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		sobj.setKey(key);
		// 主列表删除
		this.getBlocUserAccountList().delete(sobj);

		pigeon.getFlexObjectFactory().saveContent(id, null);

	}

	/**
	 * 更新
	 *
	 * @param jBlocUserAccount
	 * @throws Exception
	 */
	@Override
	public void updateBlocUserAccount(JSONObject jBlocUserAccount)
			throws Exception {
		// A blank id writes nothing; the list entry and side key are not rewritten, so they keep
		// the values from add time.
		String id = jBlocUserAccount.optString("id");
		if (StringUtils.isNotBlank(id)) {
			pigeon.getFlexObjectFactory().saveContent(id,
					jBlocUserAccount.toString());
		}
	}

	/**
	 * 取集团用户帐号主列表
	 *
	 * @return
	 * @throws Exception
	 */
	@Override
	public ISortList getBlocUserAccountList() throws Exception {
		String listName = "thirdUserList_blocAccount";
		return pigeon.getListFactory().getList(listName, true);
	}

	@Override
	public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull)
			throws Exception {
		List<JSONObject> result = new Vector<JSONObject>();
		// An empty id list returns at once without calling the store.
		if (ids.size() == 0) {
			return result;
		}
		List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
		for (String s : lists) {
			// With keepNull false, blank contents are dropped, so the result can be shorter than
			// ids.
			if (StringUtils.isBlank(s)) {
				if (keepNull) {
					result.add(null);
				}
				continue;
			}
			result.add(new JSONObject(s));
		}
		return result;
	}

}
