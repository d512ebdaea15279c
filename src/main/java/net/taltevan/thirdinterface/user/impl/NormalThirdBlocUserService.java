/*
 * Keeps group users as JSON in the pigeon flex-object store under "third_bloc_" plus memberId, and
 * lists each one in the list that thirdUserList returns for the type_jiTuan constant name. A side
 * key built from the lowercased mobileNO holds the user id, so getThirdBlocUserByMobileNO can find
 * users by phone number. Adding deletes any earlier record for the same member first. Deleting
 * removes the list entry, then the phone index only if it still points at this user, then the
 * record. The pigeon field comes from AbstractThirdUserService and is set through setPigeon.
 */
package net.taltevan.thirdinterface.user.impl;

import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;
import net.taltevan.thirdinterface.user.AbstractThirdUserService;
import net.taltevan.thirdinterface.user.IThirdBlocUserService;
import net.taltevan.thirdinterface.user.bean.CompanyType;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalThirdBlocUserService extends AbstractThirdUserService
		implements IThirdBlocUserService {

	/**
	 * Despite its name, this prefix is followed by the lowercased mobile number, not a member id.
	 */
	private static final String MEMID2MOBILEKEY = "memId2mobileNo_";

	@Override
	public void setPigeon(IPigeonEngine pigeon) {
		super.pigeon = pigeon;
	}

	/**
	 * 由会员id生成集团用户的ID
	 *
	 * @param memberId
	 * @return
	 */
	@Override
	public String getBlocId(String memberId) throws Exception {
		// One record per member: "m1" gives "third_bloc_m1", so adding again for the same member
		// replaces the record.
		return "third_bloc_" + memberId;
	}

	@Override
	public String addThirdBlocUser(JSONObject jThirdBlocUser) throws Exception {
		String memberId = jThirdBlocUser.optString("memberId");
		// A blank memberId, mobileNO or IdNO returns null and writes nothing; IdNO is only checked
		// and then stored as part of the JSON.
		if (StringUtils.isBlank(memberId)) {
			return null;
		}

		String mobileNO = jThirdBlocUser.optString("mobileNO");
		if (StringUtils.isBlank(mobileNO)) {
			return null;
		}

		String IdNO = jThirdBlocUser.optString("IdNO");
		if (StringUtils.isBlank(IdNO)) {
			return null;
		}
		String id = getBlocId(memberId);
		// Clears the old list entry and phone index before the new record is written.
		deleteThirdBlocUser(id);
		jThirdBlocUser.put("id", id);
		long currTime = System.currentTimeMillis();
		jThirdBlocUser.put("createTime", currTime);
		pigeon.getFlexObjectFactory().saveContent(id,
				jThirdBlocUser.toString());

		// If two members share a phone number, the later add overwrites the index, so lookup
		// returns the later user.
		blocMemId2mobileNO(id, mobileNO);// memid2MobileNO
		String key = CommonTools.getRevertComparableString((currTime / 1000),
				11);

		// 主列表保存
		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		sobj.setKey(key);
		this.thirdUserList(CompanyType.type_jiTuan.name()).add(sobj);

		return id;
	}

	@Override
	public JSONObject getThirdBlocUser(String id) throws Exception {

		String s = pigeon.getFlexObjectFactory().getContent(id);
		if (StringUtils.isBlank(s)) {
			return null;
		}

		return new JSONObject(s);
	}

	@Override
	public JSONObject getThirdBlocUserByMobileNO(String mobileNO)
			throws Exception {
		// Lowercased the same way as in blocMemId2mobileNO, so lookups ignore letter case.
		String key = MEMID2MOBILEKEY + mobileNO.toLowerCase();
		String s = pigeon.getFlexObjectFactory().getContent(key);
		if (StringUtils.isNotBlank(s)) {
			JSONObject obj = new JSONObject(s);
			String objId = obj.optString("id");
			return getThirdBlocUser(objId);
		}
		return null;
	}

	@Override
	public void deleteThirdBlocUser(String id) throws Exception {
		JSONObject jThirdBlocUser = getThirdBlocUser(id);
		if (jThirdBlocUser == null) {
			return;
		}
		// The list key is rebuilt from the stored createTime exactly as in addThirdBlocUser, so
		// the delete matches the entry.
		long createTime = jThirdBlocUser.optLong("createTime");

		String key = CommonTools.getRevertComparableString((createTime / 1000),
				11);
		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		sobj.setKey(key);
		// 主列表删除
		this.thirdUserList(CompanyType.type_jiTuan.name()).delete(sobj);

		String mobileNO = jThirdBlocUser.optString("mobileNO");
		String memId2mobileKey = MEMID2MOBILEKEY + mobileNO.toLowerCase();
		String indexed = pigeon.getFlexObjectFactory().getContent(memId2mobileKey);
		// The index is cleared only if it still names this id; e.g. if user B later took A's
		// number, deleting A leaves B's index in place.
		if (StringUtils.isNotBlank(indexed)
				&& id.equals(new JSONObject(indexed).optString("id"))) {
			pigeon.getFlexObjectFactory().saveContent(memId2mobileKey, null);
		}
		pigeon.getFlexObjectFactory().saveContent(id, null);

	}

	@Override
	public void updateThirdBlocUser(JSONObject jThirdBlocUser) throws Exception {
		// Only the record is rewritten; if mobileNO changes, the phone index stays under the old
		// number.
		String id = jThirdBlocUser.optString("id");
		if (StringUtils.isNotBlank(id)) {
			pigeon.getFlexObjectFactory().saveContent(id,
					jThirdBlocUser.toString());
		}
	}

	/**
	 * 保存键值：手机号对象id
	 *
	 * @param objId
	 * @throws Exception
	 */
	private void blocMemId2mobileNO(String objId, String mobileNO)
			throws Exception {

		String key = MEMID2MOBILEKEY + mobileNO.toLowerCase();
		JSONObject jResult = new JSONObject();
		jResult.put("id", objId);
		pigeon.getFlexObjectFactory().saveContent(key, jResult.toString());

	}

}
