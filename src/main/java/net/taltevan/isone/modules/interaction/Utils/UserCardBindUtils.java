/*
 * Binds a member to a physical membership card, raises the member's group to match the card's type
 * level, and moves point balances between the card's offline ledger and the online
 * shoppingIntegral account. Both entry points, offLineUserCardBindOk and transferAccount, first
 * require the head_merchant interaction argument IS_CRM and return -1 otherwise. After that gate
 * they report their outcome as small integer codes rather than exceptions. Bind state lives in the
 * member record's userCardBindStatus field, which getUserCardBindStatus reads and may initialise,
 * and which updateUserCardBindStatus sets to "1". Two static maps, shared by both updateUserGrade
 * overloads, translate between member group ids and card type levels.
 */
package net.taltevan.isone.modules.interaction.Utils;

import java.math.BigDecimal;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.functions.account.AccountFunction;
import net.taltevan.isone.functions.user.MemberFunction;
import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.account.impl.OffLineIntegralHelper;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;
import net.taltevan.isone.modules.user.UserUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class UserCardBindUtils {
	/**
	 * Maps a card type level to a member group id; it is the exact inverse of gradeMapping, so a
	 * level found here maps back to itself through gradeMapping.
	 */
	static ConcurrentHashMapExt<Integer, String> cardTypeMapping = new ConcurrentHashMapExt<Integer, String>();
	/**
	 * Maps a member group id to a card type level; neither updateUserGrade overload changes a
	 * member whose group is absent here.
	 */
	static ConcurrentHashMapExt<String, Integer> gradeMapping = new ConcurrentHashMapExt<String, Integer>();

	static {
		// Levels run opposite to the group suffix: c_101 is 3 and c_103 is 1, and grade updates
		// only move a member toward a smaller level number.
		gradeMapping.put("c_101", 3);
		gradeMapping.put("c_102", 2);
		gradeMapping.put("c_103", 1);
		cardTypeMapping.put(3, "c_101");
		cardTypeMapping.put(2, "c_102");
		cardTypeMapping.put(1, "c_103");
	}

	/**
	 * 用户使用会员卡绑定电子账号成功
	 * 
	 * @param jCardInfo
	 * @param jUser
	 * @return
	 */
	public static int offLineUserCardBindOk(JSONObject jCardInfo, JSONObject jUser) {
		int returnCode = 0;
		try {
			if (!InteractionUtils.getBoolSysArgument("head_merchant", "col_sysargument_interaction",
					InteractionUtils.IS_CRM)) {
				return -1;
			}
			if (jCardInfo == null || jCardInfo.length() < 0) {
				return returnCode;
			}
			if (jUser == null || jUser.length() < 0) {
				return returnCode;
			}
			// 1.用户绑定会员卡，更新用户等级信息
			int cardTypeLevelId = getCardTypeLevel(jCardInfo);
			// A missing card type, or a card type without CardTypeLevel, yields 0, which ends the
			// bind with code 0 before any member data changes.
			if (cardTypeLevelId == 0) {
				return returnCode;
			}
			// getUserCardBindStatus returns false only when the stored status is "1", so an
			// already bound member gets code 2; a blank status is saved as "0" here as a side
			// effect.
			if (jUser != null) {
				// 2.如果用户已经绑定，不能再更新用户等级信息
				if (!getUserCardBindStatus(jUser)) {
					return 2;
				}
			}
			// 3.更新用户等级为较高等级
			returnCode = updateUserGrade(jCardInfo, jUser, cardTypeLevelId);
			// Passes on 2 when the member's current group has no level and 3 when the card level
			// has no group; in both cases the bind flag and card link are not written.
			if (returnCode != 1) {
				return returnCode;
			}
			// 4.更新会员绑定状态 保存会员与卡号关联关系
			String userId = jUser.optString("id");
			// The member is read again after the possible group change, and the bind flag is then
			// written onto this fresh record.
			jUser = MemberFunction.getUser(userId);
			// Both helpers return 1 unless they throw; a thrown exception lands in the catch and
			// yields 0.
			if (updateUserCardBindStatus(jUser) != 1
					|| saveUserId2CardId(userId, jCardInfo.optInt("cardId")) != 1) {
				return returnCode;
			}
			return 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * 线下积分与线上消费积分相互转换
	 * 
	 * @param userId
	 * @param idCard
	 * @param transferAmount
	 *            转换金额
	 * @param optType
	 *            操作类型
	 * @return 1 交易成功 0 交易失败 2 当前会员已使用实体卡进行交易 3 当前会员卡已经停卡 4 绑定身份证与当前提交身份证不一致
	 *         5 转换金额大于可用金额 6 不允许的操作 7 转换金额不大于0
	 */
	public static int transferAccount(String userId, String idCard, String transferAmount, String optType) {
		int returnCode = 0;
		try {
			if (!InteractionUtils.getBoolSysArgument("head_merchant", "col_sysargument_interaction",
					InteractionUtils.IS_CRM)) {
				return -1;
			}
			// 0.校验会员绑定状态
			JSONObject jUser = MemberFunction.getUser(userId);
			// A missing member skips this check and is rejected just below with 0; code 2 here
			// means the stored status is anything other than "1".
			if (jUser != null) {
				if (getUserCardBindStatus(jUser)) {
					return 2;
				}
			}
			// Only offline-to-online transfers consult checkTransferStatus; a true result stops
			// the transfer with -2 before any card lookup.
			if ("to_online".equals(optType)) {
				boolean isCheck = OffLineIntegralHelper.checkTransferStatus(userId, optType);
				if (isCheck) {
					return -2;
				}
			}

			// 1.获取会员卡信息
			JSONObject jCardInfo = IsoneInteractionEngine.interactionService.getCardInfoByUserId(userId);

			// 2. 校验会员信息 会员卡号 状态 身份证是否是一个会员账号
			if (jUser == null || jUser.length() == 0 || jCardInfo == null
					|| jCardInfo.length() == 0) {
				return returnCode;
			}
			if (!userCardStatusCheck(jCardInfo)) {
				return 3;
			}
			// The card's idCard is trimmed but the submitted idCard is not, and the match is
			// case-sensitive.
			if (!jCardInfo.optString("idCard").trim().equals(idCard)) {
				return 4;
			}
			// 3. 校验转换积分金额 是否大于当前积分 当前转换金额是否小于0
			BigDecimal amountBig = new BigDecimal("0");
			// An unparseable or null amount returns 7, the same code as a non-positive amount.
			try {
				amountBig = amountBig.add(new BigDecimal(transferAmount));
			} catch (Exception e) {
				return 7;
			}
			// 线下积分转换为线上积分
			if ("to_online".equals(optType)) {
				double offlineIntegral = getOfflineIntegral(userId, "head_merchant");
				// The balance check runs before the positivity check below, so a negative amount
				// passes here and is rejected with 7 afterwards.
				if (amountBig.doubleValue() > offlineIntegral) {
					return 5;
				}
			} else if ("to_offline".equals(optType)) {
				// 线上积分转换为线下积分
				// 获取会员线上消费积分账户信息
				JSONObject jAccount = AccountFunction.getUserAccount(userId, "shoppingIntegral");
				if (jAccount == null) {
					return 5;
				}
				// The stored account amount is converted with divide100 before being compared, as
				// a double, with the requested amount.
				long objAmount = AccountFunction.getObjAmount(jAccount.optString("id"));
				double d_objAmount = InteractionUtils.divide100(objAmount);
				if (amountBig.doubleValue() > d_objAmount) {
					return 5;
				}
			} else {
				// Any optType other than to_online or to_offline returns 6 without touching
				// balances.
				return 6;
			}

			if (amountBig.doubleValue() <= 0) {
				return 7;
			}

			// 4.构建积分转换信息，并和会员绑定
			long currTime = System.currentTimeMillis();
			JSONObject jTransferInfo = new JSONObject();
			jTransferInfo.put("userId", userId);
			jTransferInfo.put("cardId", jCardInfo.optString("cardId"));
			jTransferInfo.put("transferAmount", transferAmount);
			jTransferInfo.put("transactionTime", String.valueOf(currTime));
			jTransferInfo.put("optType", optType);


			String accountName = AccountFunction.getAccountType("shoppingIntegral");
			String reason = "";
			double doubleAmount = amountBig.doubleValue();
			String createTime = DateUtil.getLongDate(currTime);
			// The amount passed to addExchangeScore is negative for to_online and positive for
			// to_offline; for example, a to_online request of "12.5" records -12.5 against the
			// card.
			if ("to_online".equals(optType)) {
				reason = createTime + ",线下积分转换为线上" + accountName + ",线上收入";
				doubleAmount = -doubleAmount;
			} else if ("to_offline".equals(optType)) {
				reason = createTime + ",线上积分转换为线下" + accountName + ",线下收入";
			}

			jTransferInfo.put("reason", reason);
			// 5.构建积分转换记录 并记录在离线库中
			Boolean addOk = OffLineIntegralHelper.addExchangeScore(jUser, jCardInfo.optInt("cardId"),
					doubleAmount, currTime, reason);

			// The online debit and the transfer record happen only after the offline exchange
			// entry is added; if addExchangeScore returns false, nothing else is written and 0 is
			// returned.
			if (addOk) {

				// 5.1扣减线上消费积分
				if ("to_offline".equals(optType)) {
					// The positive to_offline amount is converted back with multiply100 and
					// subtracted from shoppingIntegral as a transfer_out transaction.
					long score = InteractionUtils.multiply100(doubleAmount);
					IsoneModulesEngine.accountService.updateAccount(userId,
							"head_merchant", "shoppingIntegral", -score, reason,userId,"objType_user","transactionType_transfer_out");
				}

				// 6.记录流转记录
				IsoneInteractionEngine.interactionService.saveTransferInfo(jTransferInfo);
				return 1;
			} else {
				return 0;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * 获取会员当前线下积分余额
	 * 
	 * @param userId
	 * @return
	 */
	public static double getOfflineIntegral(String userId,String merchantId) {
		double value = 0;
		try {
			value = IsoneInteractionEngine.interactionService.getAccount(userId,merchantId);
			// Cuts the value to two decimals without rounding by keeping two characters after the
			// dot, so 12.3456 becomes "12.34". With fewer than two decimals, as in 12.5, substring
			// throws; the exception is caught and the untruncated service value is returned.
			int dotIndex = String.valueOf(value).indexOf(".");
			String amount = String.valueOf(value).substring(0, dotIndex + 3);
			value = Double.valueOf(amount);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * 获取会员当前实际线下积分余额
	 * 
	 * @param userId
	 * @return
	 */
	public static String getOfflineRealIntegral(String userId) {
		double value = 0;
		try {
			JSONObject jCardInfo = IsoneInteractionEngine.interactionService.getCardInfoByUserId(userId);
			if (jCardInfo == null) {
				// With no card, the result is "0.0", not the two-decimal form produced below.
				return String.valueOf(value);
			}
			value = jCardInfo.optDouble("effectiveScore");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The double's exact binary value is rounded half up to two decimals; for example, 3.456
		// gives "3.46".
		BigDecimal b = new BigDecimal(value);
		return b.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
	}

	/**
	 * 查询用户卡信息 检验身份证和手机号是否不一致 不一致则实名校验失败
	 * 
	 * @param cardNo
	 * @param idCard
	 * @param telephone
	 * @return
	 * @throws Exception
	 */
	public static int userCardInfoCheck(String cardNo, String idCard, String telephone) throws Exception {
		JSONObject jCardInfo = IsoneInteractionEngine.interactionService.getCardInfo(cardNo);
		if (jCardInfo == null || jCardInfo.length() < 0) {
			return 0;
		}
		String IDCard = jCardInfo.optString("idCard");
		String telNo = jCardInfo.optString("telNo");
		// Returns 1 only when both the ID number and the telephone equal the card's stored values
		// exactly; a field missing on the card reads as an empty string and so only matches an
		// empty argument.
		if (IDCard.equals(idCard) && telNo.equals(telephone)) {
			return 1;
		}
		return 0;
	}

	/**
	 * 检验会员卡状态是否正常
	 * 
	 * @param jCardInfo
	 * @return
	 */
	public static boolean userCardStatusCheck(JSONObject jCardInfo) {
		int status = jCardInfo.optInt("status");
		// Any status of zero or more counts as usable; a missing status reads as 0 and also
		// passes.
		if (status >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * 获取卡信息 如果对应卡存在 返回非空对象
	 * 
	 * @param cardNo
	 * @return
	 * @throws Exception
	 */
	public static JSONObject userCardInfoCheck(String cardNo) throws Exception {
		return IsoneInteractionEngine.interactionService.getCardInfo(cardNo);
	}

	/**
	 * 根据userId获取会员卡信息
	 * 
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getCardInfoByUserId(String userId) throws Exception {
		return IsoneInteractionEngine.interactionService.getCardInfoByUserId(userId);
	}

	/**
	 * 根据会员获取已绑定的会员卡信息
	 * 
	 * @param jUser
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getCardInfoByUser(JSONObject jUser) throws Exception {
		// Looks up the card only when the stored status is "1" and otherwise returns null; a blank
		// status is persisted as "0" along the way.
		if (!getUserCardBindStatus(jUser)) {
			return IsoneInteractionEngine.interactionService.getCardInfoByUserId(jUser.optString("id"));
		}
		return null;
	}

	/**
	 * 返回会员卡绑定状态
	 * 
	 * @param jUser
	 * @return
	 * @throws Exception
	 */
	public static boolean getUserCardBindStatus(JSONObject jUser) throws Exception {
		String userCardBindStatus = jUser.optString("userCardBindStatus");
		// A true result means not bound. A blank status is treated as unbound and saved back as
		// "0" through updateUser, so calling this method can write to the member record.
		if (StringUtils.isBlank(userCardBindStatus)) {
			jUser.put("userCardBindStatus", "0");
			IsoneModulesEngine.memberService.updateUser(jUser, jUser.optString("id"));
			return true;
		} else {
			// The comparison ignores case, so any value other than "1", such as "0" or "2",
			// returns true.
			if (jUser.optString("userCardBindStatus").equalsIgnoreCase("1")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 更新会员卡绑定状态
	 * 
	 * @param jUser
	 * @return
	 * @throws Exception
	 */
	public static int updateUserCardBindStatus(JSONObject jUser) throws Exception {
		// The whole member object is persisted with the flag set, so any other changes already
		// made to jUser are saved with it.
		jUser.put("userCardBindStatus", "1");
		IsoneModulesEngine.memberService.updateUser(jUser, jUser.optString("id"));
		return 1;
	}

	/**
	 * 保存会员与卡号的关联
	 * 
	 * @param userId
	 * @param cardId
	 * @return
	 * @throws Exception
	 */
	public static int saveUserId2CardId(String userId, int cardId) throws Exception {
		IsoneInteractionEngine.interactionService.saveUserId2CardId(userId, cardId);
		return 1;
	}

	/**
	 * 保存会员与卡号的关联
	 * 
	 * @param userId
	 * @param cardId
	 * @return
	 * @throws Exception
	 */
	public static int saveUserId2CardId(String userId, String cardId) throws Exception {
		IsoneInteractionEngine.interactionService.saveUserId2CardId(userId, cardId);
		return 1;
	}

	/**
	 * 更新用户等级为较高等级
	 * 
	 * @param jCardInfo
	 * @param jUser
	 * @param cardTypeLevelId
	 * @throws Exception
	 */
	public static int updateUserGrade(JSONObject jCardInfo, JSONObject jUser, int cardTypeLevelId)
			throws Exception {
		String gradeId = IsoneModulesEngine.memberService.getMemberGroupId(jUser, "c_101");
		// 用户等级小于刚开通等级的话 更新
		if (null == gradeMapping.get(gradeId)) {
			return 2;
		}
		int memCardTypeId = gradeMapping.get(gradeId);
		// Example: a member in c_101 (level 3) binding a level-1 card moves to
		// cardTypeMapping.get(1), which is c_103; the same member binding a level-3 card stays
		// put, and the method still returns 1.
		if (memCardTypeId > cardTypeLevelId) {
			String memGradeId = cardTypeMapping.get(cardTypeLevelId);
			// Reached only for a level below the member's that has no mapped group, such as 0 or a
			// negative level passed directly.
			if (StringUtils.isBlank(memGradeId)) {
				return 3;
			}
			IsoneModulesEngine.memberService.updateMemberGroup(jUser.optString("id"), memGradeId);
		}
		return 1;
	}

	/**
	 * 获取会员卡类型级别
	 * 
	 * @param jCardInfo
	 * @return
	 * @throws Exception
	 */
	public static int getCardTypeLevel(JSONObject jCardInfo) throws Exception {
		int cardTypeId = jCardInfo.optInt("cardType");
		JSONObject jCardType = IsoneInteractionEngine.interactionService.getCardTypeById(cardTypeId);
		if (jCardType != null) {
			// The key is read as CardTypeLevel with a capital C; a missing key also gives 0, the
			// value callers treat as no level.
			return jCardType.optInt("CardTypeLevel");
		}
		return 0;
	}

	/**
	 * 同步会员等级
	 * 
	 * @param jUser
	 * @param jMemberGroup
	 * @throws Exception
	 */
	public static String syncMemberGrade(JSONObject jUser, JSONObject jMemberGroup) throws Exception {
		try {
			// 获取用户会员卡
			JSONObject jCardInfo = IsoneInteractionEngine.interactionService.getCardInfoByUserId(jUser.optString("id"));
			if (jCardInfo != null) {
				int cardTypeLevelId = UserCardBindUtils.getCardTypeLevel(jCardInfo);
				// Only positive levels are applied; with no card, no level, or any exception, the
				// caller gets back the groupId it passed in.
				if (cardTypeLevelId > 0) {
					return updateUserGrade(jUser, cardTypeLevelId, jMemberGroup);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return jMemberGroup.optString("groupId");
	}

	/**
	 * 更新用户等级为较高等级
	 * 
	 * @param jUser
	 * @param cardTypeLevelId
	 * @param jMemberGroup
	 * @throws Exception
	 */
	public static String updateUserGrade(JSONObject jUser, int cardTypeLevelId, JSONObject jMemberGroup)
			throws Exception {
		String gradeId = jMemberGroup.optString("groupId");
		// 用户等级小于刚开通等级的话 更新
		if (null == gradeMapping.get(gradeId)) {
			return gradeId;
		}
		int memCardTypeId = gradeMapping.get(gradeId);
		// Follows the same rule as the int-returning overload, but every outcome is a group id:
		// the one returned by updateMemberGroup when the member moves, otherwise the unchanged
		// groupId.
		if (memCardTypeId > cardTypeLevelId) {
			String memGradeId = cardTypeMapping.get(cardTypeLevelId);
			if (StringUtils.isBlank(memGradeId)) {
				return gradeId;
			}
			// 设置用户等级
			return IsoneModulesEngine.memberService.updateMemberGroup(jUser.optString("id"), memGradeId);
		}
		return gradeId;
	}

	/**
	 * 线下财务账户记录
	 * 
	 * @param objId
	 * @param merchantId
	 * @param amount
	 * @throws Exception
	 */
	public static int financeAccountLogOffLine(String objId, String merchantId, String accountType, long amount,
			String transactionReason, String objTypeId, String transactionType) throws Exception {
		JSONObject jUser = null;
		String loginId = "";
		String operateRealName = "管理员";
		int returnCode = 0;

		try {
			// 若为会员，则获取会员信息-只有会员才有用户名等信息
			if (objId.startsWith("u_")) {
				jUser = IsoneModulesEngine.memberService.getUser(objId);
				// loginId falls back to mobilPhone and then to the member id, each time the
				// previous value is blank.
				loginId = jUser.optString("loginId");
				if (StringUtils.isBlank(loginId)) {
					loginId = jUser.optString("mobilPhone");
				}
				if (StringUtils.isBlank(loginId)) {
					loginId = jUser.optString("id");
				}
				operateRealName = UserUtil.getRealName(jUser);
			}

			// 若积分为0
			if (amount == 0) {
				return 1;
			}

			// The transactionReason argument is always replaced by this fixed text.
			transactionReason = "会员卡绑定，线下积分转到线上，线下支出";
			// 增加账户日志记录
			JSONObject jAccountLog = new JSONObject();
			jAccountLog.put("objId", objId);
			jAccountLog.put("loginId", loginId);
			jAccountLog.put("objTypeId", objTypeId);
			jAccountLog.put("accountTypeId", accountType);
			// The entry records moving the whole amount out: before is amount, the change is its
			// negative, and after is 0; for example, 500 logs 500, -500, 0.
			jAccountLog.put("beforeAmount", String.valueOf(amount));
			jAccountLog.put("transactionAmount", String.valueOf(-amount));
			jAccountLog.put("afterAmount", "0");
			jAccountLog.put("transactionReason", transactionReason);
			jAccountLog.put("transactionType", transactionType);
			jAccountLog.put("transactionTime", String.valueOf(System.currentTimeMillis()));
			jAccountLog.put("transactionUser", operateRealName);
			jAccountLog.put("merchantId", merchantId);
			jAccountLog.put("direction", "reduce");
			jAccountLog.put("id", "");
			// 增加账户日志记录
			IsoneModulesEngine.accountLogsService.addAccountLog(jAccountLog, merchantId, objTypeId);
			return 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnCode;
	}
	
	/**
	 * 线上转线下财务账户记录
	 * 
	 * @param objId
	 * @param merchantId
	 * @param amount
	 * @throws Exception
	 */
	public static int financeAccountLog(String objId, String merchantId, String accountType, long amount,
			String transactionReason, String objTypeId, String transactionType) throws Exception {
		JSONObject jUser = null;
		String loginId = "";
		String operateRealName = "管理员";
		int returnCode = 0;

		try {
			// 若为会员，则获取会员信息-只有会员才有用户名等信息
			if (objId.startsWith("u_")) {
				jUser = IsoneModulesEngine.memberService.getUser(objId);
				loginId = jUser.optString("loginId");
				if (StringUtils.isBlank(loginId)) {
					loginId = jUser.optString("mobilPhone");
				}
				if (StringUtils.isBlank(loginId)) {
					loginId = jUser.optString("id");
				}
				operateRealName = UserUtil.getRealName(jUser);
			}
			
			// 若线上消费积分为0
			if (amount == 0) {
				return 1;
			}

			transactionReason = "会员卡绑定，线上肥豆转换为线下积分，线上支出";
			// 增加账户日志记录
			JSONObject jAccountLog = new JSONObject();
			jAccountLog.put("objId", objId);
			jAccountLog.put("loginId", loginId);
			jAccountLog.put("objTypeId", objTypeId);
			jAccountLog.put("accountTypeId", accountType);
			jAccountLog.put("beforeAmount", String.valueOf(amount));
			jAccountLog.put("transactionAmount", String.valueOf(-amount));
			jAccountLog.put("afterAmount", "0");
			jAccountLog.put("transactionReason", transactionReason);
			jAccountLog.put("transactionType", transactionType);
			jAccountLog.put("transactionTime", String.valueOf(System.currentTimeMillis()));
			jAccountLog.put("transactionUser", operateRealName);
			jAccountLog.put("merchantId", merchantId);
			jAccountLog.put("direction", "reduce");
			jAccountLog.put("id", "");
			// 增加账户日志记录  减后账户余额
			IsoneModulesEngine.accountLogsService.addAccountLog(jAccountLog, merchantId, objTypeId);
			
			// The same JSONObject is reused for a matching increase entry from 0 to amount; only
			// direction, amounts, reason and id are reset, so every other field carries over from
			// the reduce entry.
			jAccountLog.put("direction", "increase");
			jAccountLog.put("beforeAmount", "0");
			jAccountLog.put("transactionAmount",String.valueOf(amount));
			jAccountLog.put("afterAmount", String.valueOf(amount));
			transactionReason = "会员卡绑定，线上肥豆转换为线下积分，线下收入";
			jAccountLog.put("transactionReason", transactionReason);
			jAccountLog.put("id", "");
			// 增加账户日志记录   加前账户余额
			IsoneModulesEngine.accountLogsService.addAccountLog(jAccountLog, merchantId, objTypeId);
			return 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnCode;
	}

}
