/*
 * Keeps third-party users as JSON in the pigeon flex-object store under "third_" plus a numeric
 * card id, and lists each one in the list that thirdUserList returns for the type_liangFan
 * constant name. Adding keeps a caller-supplied createTime if it is nonzero and fills the audit
 * fields from userId. Deleting rebuilds the list key from the stored createTime. Lookup by card
 * number recomputes the same id, so no separate index key is kept.
 */
package net.taltevan.thirdinterface.user.impl;

import net.taltevan.isone.commons.Util;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;
import net.taltevan.thirdinterface.user.AbstractThirdUserService;
import net.taltevan.thirdinterface.user.IThirdUserService;
import net.taltevan.thirdinterface.user.bean.CompanyType;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalThirdUserService extends AbstractThirdUserService implements
		IThirdUserService {

	/**
	 * 取pigeon引擎
	 *
	 * @return pigeon引擎实例
	 */
	public IPigeonEngine getPigeon() {
		return this.pigeon;
	}

	/**
	 * 设定pigeon引擎
	 *
	 * @param pigeon
	 *            pigeon引擎实例
	 */
	@Override
	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}

	/**
	 * 由卡号生成第三方用户的ID，卡号必须为数字，否则返回null
	 *
	 * @param cardId
	 *            , 卡号
	 * @return
	 */
	@Override
	public String getLFId(String cardId) throws Exception {
		// Only an all-digit card id yields an id: "0123" gives "third_0123", while "12a" or ""
		// gives null.
		if (!Util.isMatcher(cardId, "^[0-9]+$")) {
			return null;
		}
		return "third_" + cardId;
	}

	@Override
	public String addThirdUser(JSONObject jThirdUser) throws Exception {
		String cardId = jThirdUser.optString("cardId");
		if (StringUtils.isBlank(cardId)) {
			return null;
		}

		String id = getLFId(cardId);
		if (StringUtils.isBlank(id)) {
			return null;
		}
		// Removes the old list entry, keyed by the old createTime, before the new one is added.
		deleteThirdUser(id);
		jThirdUser.put("id", id);

		long currentTime = jThirdUser.optLong("createTime");
		// optLong gives 0 when createTime is absent, and the current time is used then; a supplied
		// value sets the list position instead.
		if (currentTime == 0l) {
			currentTime = System.currentTimeMillis();
		}
		jThirdUser.put("createUserId", jThirdUser.optString("userId"));
		// Stored as a string; org.json's optLong parses numeric strings, so deleteThirdUser can
		// read it back as a number.
		jThirdUser.put("createTime", String.valueOf(currentTime));
		jThirdUser.put("lastModifiedUserId", jThirdUser.optString("userId"));
		jThirdUser.put("lastModifiedTime", String.valueOf(currentTime));

		String key = CommonTools.getRevertComparableString((currentTime / 1000),
				11);

		// 主列表保存
		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		sobj.setKey(key);

		// Here the list entry is added before the record is saved, the reverse of the order used
		// in the group user services.
		this.thirdUserList(CompanyType.type_liangFan.name()).add(sobj);
		pigeon.getFlexObjectFactory().saveContent(id, jThirdUser.toString());

		return id;
	}

	/**
	 * 按id保存修改后的用户，卡号不应修改，否则无法再通过卡号找到该用户
	 */
	@Override
	public void updateThirdUser(JSONObject jThirdUser) throws Exception {
		String id = jThirdUser.optString("id");
		// createTime is left untouched, so the list key that delete rebuilds from it stays valid.
		jThirdUser.put("lastModifiedUserId", jThirdUser.optString("userId"));
		jThirdUser.put("lastModifiedTime",
				String.valueOf(System.currentTimeMillis()));

		pigeon.getFlexObjectFactory().saveContent(id, jThirdUser.toString());
	}

	@Override
	public void deleteThirdUser(String delThirdUserId) throws Exception {
		JSONObject jUser = this.getThirdUser(delThirdUserId);
		if (jUser == null) {
			return;
		}
		long createTime = jUser.optLong("createTime");

		SortListObject sobj = new SortListObject();
		sobj.setObjid(delThirdUserId);
		sobj.setKey(CommonTools.getRevertComparableString((createTime / 1000),
				11));
		// 主列表删除
		this.thirdUserList(CompanyType.type_liangFan.name()).delete(sobj);
		pigeon.getFlexObjectFactory().saveContent(delThirdUserId, null);
	}

	@Override
	public JSONObject getThirdUser(String thirdUserId) throws Exception {
		// A blank id returns null without reaching the store.
		if (StringUtils.isBlank(thirdUserId)) {
			return null;
		}
		String s = pigeon.getFlexObjectFactory().getContent(thirdUserId);
		if (StringUtils.isBlank(s)) {
			return null;
		}
		return new JSONObject(s);
	}

	@Override
	public JSONObject getThirdUserByCardNo(String cardNo) throws Exception {
		if (StringUtils.isBlank(cardNo)) {
			return null;
		}
		// Uses the same id rule as addThirdUser, so any card id that was stored can be found
		// again.
		String thirdUserId = getLFId(cardNo);
		String s = pigeon.getFlexObjectFactory().getContent(thirdUserId);
		if (StringUtils.isBlank(s)) {
			return null;
		}
		return new JSONObject(s);
	}

}
