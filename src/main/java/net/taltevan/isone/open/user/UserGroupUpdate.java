/*
 * Moves a member into a member group, either for a number of days or with no end. exec refuses any
 * app whose appMerchantId is not "head_merchant". updateUserGroup then checks, in order, that the
 * user exists, that groupType is a child of column "c_101", and that groupId's column path
 * contains that type. It returns codes 101 to 103 at the first failure. Only then does it compute
 * the validity window and call memberService.updateMemberGroup. A non-numeric effectiveTime or a
 * failed update gives 104, and success gives code 0 with the userId.
 */
package net.taltevan.isone.open.user;

import java.util.List;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

public class UserGroupUpdate implements IOpenService {

	@Override
	public JSONObject exec(JSONObject jParamInfo) throws Exception {

		String userId = jParamInfo.optString("userId");
		String groupType = jParamInfo.optString("groupType");
		String groupId = jParamInfo.optString("groupId");
		String effectiveTime = jParamInfo.optString("effectiveTime");
		String appMerchantId = jParamInfo.optString("appMerchantId");
		// optString gives "" for a missing appMerchantId, so a request without one is refused too.
		if (!appMerchantId.equals("head_merchant")) {
			return MessageHelper.getMessage("100", "当前应用无此API接口权限");
		}

		return updateUserGroup(userId, groupType, groupId, effectiveTime);
	}

	public static JSONObject updateUserGroup(String userId, String groupType,
			String groupId, String effectiveTime) throws Exception {
		JSONObject jResult = new JSONObject();
		JSONObject jUser = IsoneModulesEngine.memberService.getUser(userId);
		if (jUser == null) {
			return MessageHelper.getMessage("101", "ID为【" + userId + "】的会员不存在");
		}

		boolean isGroupTypeExist = checkGroupTypeId(groupType);
		if (!isGroupTypeExist) {
			return MessageHelper.getMessage("102", "ID为【" + groupType + "】的会员组类型不存在");
		}
		boolean isGroupIdExist = checkGroupId(groupType, groupId);
		if (!isGroupIdExist) {
			return MessageHelper.getMessage("103", "ID为【" + groupId + "】的会员组不存在"
					+ "或者" + "或者不属于当前会员组类型");
		}
		// The membership window always starts at the moment of the call, and this same value is
		// passed as the begin time.
		long beginTime = System.currentTimeMillis();
		long endTime;

		// An effectiveTime of exactly "-1" means the membership is open-ended; any other value
		// must parse as a whole number of days.
		if (effectiveTime.equals("-1")) {
			endTime = 4102415999000L; // "2099-12-31 23:59:59"
		} else {
			int days;
			try {
				days = Integer.parseInt(effectiveTime);
			} catch (NumberFormatException e) {
				return MessageHelper.getMessage("104", "修改失败，effectiveTime参数无效");
			}
			// The cast to long comes before the multiplication, so 30 days gives 30 × 86,400,000 =
			// 2,592,000,000 ms without wrapping past the int range.
			endTime = beginTime + (long) 24 * 3600 * 1000 * days;
		}
		boolean updateSuccess = IsoneModulesEngine.memberService
				.updateMemberGroup(userId, groupType, groupId, beginTime,
						endTime);
		if (!updateSuccess) {
			return MessageHelper.getMessage("104", "修改失败");
		}
		jResult.put("code", "0");
		jResult.put("userId", userId);
		return jResult;

	}

	/**
	 * Reads the child list of column "c_101" with getRange(0, -1). Returns true at the first entry
	 * whose objid equals groupType exactly.
	 */
	private static boolean checkGroupTypeId(String groupType) throws Exception {
		ISortList iSortList = IsoneBaseEngine.columnService.getChildren("c_101");
		List<SortListObject> groupTypeList = iSortList.getRange(0, -1);
		for (SortListObject sobj : groupTypeList) {
			String gId = sobj.getObjid();
			if (gId.equals(groupType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A group counts as belonging to the type when any entry of the column path returned for
	 * groupId and "c_101" has an id equal to groupType.
	 */
	private static boolean checkGroupId(String groupType, String groupId)
			throws Exception {

		List<JSONObject> columns = IsoneBaseEngine.columnService
				.getColumnPath(groupId, "c_101");
		for (JSONObject jColumn : columns) {
			String gId = jColumn.optString("id");
			if (gId.equals(groupType)) {
				return true;
			}
		}
		return false;
	}

}
