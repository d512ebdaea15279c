/*
 * Keeps a cache of member-card data as JSON in the pigeon engine's flex object store, filling it
 * from the Ext* database services, and passes most other interface calls (orders, products,
 * packages, after-sales, refunds, logs, transfers) to injected services. Card records sit under
 * "cil_" plus the card id. Lookup entries map user ids and card numbers to card ids under "u2c_"
 * and "c2c_", and card types and levels sit under "cardType_" and "cardLevel_". When a new record
 * is created, its key is also added to a sort list so the records can be enumerated. Card-number,
 * type and level reads check the store first, then fall back to the database and write the result
 * back. All collaborators arrive through setters and must be set before the methods that use them
 * run, and many save paths print exceptions instead of rethrowing them.
 */
package net.taltevan.isone.modules.interaction.impl;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.interaction.IInteractionService;
import net.taltevan.isone.modules.interaction.bean.ExtCardInfo;
import net.taltevan.isone.modules.interaction.bean.ExtCardLevel;
import net.taltevan.isone.modules.interaction.bean.ExtCardScore;
import net.taltevan.isone.modules.interaction.bean.ExtCardType;
import net.taltevan.isone.modules.interaction.bean.ExtMemberInfo;
import net.taltevan.isone.modules.interaction.bean.LockLedgerResult;
import net.taltevan.isone.modules.interaction.service.ExtAfterService;
import net.taltevan.isone.modules.interaction.service.ExtCardInfoService;
import net.taltevan.isone.modules.interaction.service.ExtCardLevelService;
import net.taltevan.isone.modules.interaction.service.ExtCardScoreService;
import net.taltevan.isone.modules.interaction.service.ExtCardTypeService;
import net.taltevan.isone.modules.interaction.service.ExtDeliveryPointService;
import net.taltevan.isone.modules.interaction.service.ExtExchangeScoreService;
import net.taltevan.isone.modules.interaction.service.ExtMemberInfoService;
import net.taltevan.isone.modules.interaction.service.ExtOrderHandOnOffService;
import net.taltevan.isone.modules.interaction.service.ExtOrderService;
import net.taltevan.isone.modules.interaction.service.ExtPackageService;
import net.taltevan.isone.modules.interaction.service.ExtProductService;
import net.taltevan.isone.modules.interaction.service.ExtRefundService;
import net.taltevan.isone.modules.interaction.service.InteractionLogService;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.isone.tasks.order.SendOrderToErpTask;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.resourcelock.IResourceLock;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements IInteractionService. No collaborator is created here, so every field below stays null
 * until its setter (or Spring-style wiring) has run.
 */
public class NormalInteractionService implements IInteractionService {
	/**
	 * Engine whose flex object factory is the key-value store for every cached JSON record here,
	 * whose list factory supplies the sort lists, and whose id generator names transfer records.
	 */
	IPigeonEngine pigeon;
	ExtCardInfoService cardInfoService;
	ExtCardTypeService cardTypeService;
	ExtCardScoreService cardScoreService;
	ExtMemberInfoService memberInfoService;
	ExtExchangeScoreService exchangeScoreService;
	ExtCardLevelService cardLevelService;
	ExtOrderService orderService;
	ExtProductService productService;
	ExtPackageService packageService;
	ExtAfterService afterService;
	ExtDeliveryPointService deliveryPointService;
	ExtRefundService refundService;
	ExtOrderHandOnOffService orderHandOnOffService;
	InteractionLogService interactionLogService;
	IResourceLock locker;
	/**
	 * Queue that receives transfer record ids. It may stay null, and then addTransferInfoQueue
	 * does nothing.
	 */
	IQueueService transferQueueService;

	public void setLocker(IResourceLock locker) {
		this.locker = locker;
	}

	/**
	 * Maps the user to a card id through the u2c_ entry, reads the cached card record, and passes
	 * its effectiveScore through InteractionUtils.getMemberScore for the merchant. Returns 0.0
	 * when no record is cached. Exceptions are printed and the value reached so far is returned,
	 * so a failure inside getMemberScore yields the raw cached score.
	 */
	@Override
	public double getAccount(String userId, String merchantId) throws Exception {
		double effectiveScore = 0.0;
		try {
			int cardId = this.getCardId(userId);

			JSONObject jCardInfo = this.getCardInfoByCardId(cardId);
			JSONObject jUser = null;
			if (jCardInfo == null) {
				return effectiveScore;
			}

			// optDouble gives NaN, not 0, when the cached record has no effectiveScore field, for
			// example a record created only by saveCardInfo(JSONObject).
			effectiveScore = jCardInfo.optDouble("effectiveScore");
			effectiveScore = InteractionUtils.getMemberScore(merchantId,
					userId, effectiveScore);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return effectiveScore;
	}

	/**
	 * Reads straight from the card score service and bypasses the cache, so it can differ from the
	 * effectiveScore stored in the cil_ record. A missing score row gives 0.
	 */
	@Override
	public float getEffectiveScore(int cardId) throws Exception {
		ExtCardScore cardScore = this.cardScoreService
				.getExtCardScoreById(cardId);

		if (cardScore == null) {
			return 0F;
		}
		return cardScore.getEffectiveScore();
	}

	/**
	 * Only positive card ids are looked up. A user with no u2c_ entry resolves to card id 0 and
	 * gets null.
	 */
	@Override
	public JSONObject getCardInfoByUserId(String userId) throws Exception {
		int cardId = this.getCardId(userId);
		if (cardId > 0) {
			return this.getCardInfoByCardId(cardId);
		}
		return null;
	}

	/**
	 * Text variant for card ids stored as strings, as the String overloads of saveUserId2CardId
	 * and saveCardInfo(JSONObject) write them. With no mapping, the default "0" is not blank, so
	 * the lookup still runs against key cil_0.
	 */
	@Override
	public JSONObject getCardInfoByUserIdForString(String userId)
			throws Exception {
		String cardId = this.getCardIdForString(userId);
		if (StringUtils.isNotBlank(cardId)) {
			return getAngJieCardInfoByCardId(cardId);
		}
		return null;
	}

	/**
	 * Reads the JSON stored under u2c_ plus the user id. optInt returns 0 when cardId is absent or
	 * not numeric, and 0 is also returned when nothing is stored, so callers treat 0 as "no card".
	 * A numeric string such as "42" is parsed to 42.
	 */
	public int getCardId(String userId) throws Exception {

		int cardId = 0;
		String name = "u2c_" + userId;
		String content = pigeon.getFlexObjectFactory().getContent(name);

		if (StringUtils.isNotBlank(content)) {
			JSONObject jContent = new JSONObject(content);
			cardId = jContent.optInt("cardId");
		}
		return cardId;
	}

	/**
	 * Same lookup as getCardId but keeps the value as text. Returns "0" when nothing is stored and
	 * an empty string when the stored entry lacks cardId.
	 */
	public String getCardIdForString(String userId) throws Exception {

		String cardId = "0";
		String name = "u2c_" + userId;
		String content = pigeon.getFlexObjectFactory().getContent(name);

		if (StringUtils.isNotBlank(content)) {
			JSONObject jContent = new JSONObject(content);
			cardId = jContent.optString("cardId");
		}
		return cardId;
	}

	/**
	 * Reverse lookup of the card-side entry written by saveUserId2CardId, which uses the same u2c_
	 * prefix followed by the card id; for example, card 42 reads key u2c_42. Returns null when
	 * nothing is stored.
	 */
	public String getUserId(int cardId) throws Exception {
		String name = "u2c_" + cardId;
		String content = pigeon.getFlexObjectFactory().getContent(name);
		if (StringUtils.isNotBlank(content)) {
			JSONObject jContent = new JSONObject(content);
			return jContent.optString("userId");
		}
		return null;
	}

	/**
	 * Writes both directions of the mapping, then adds both keys to user2cardList keyed by the
	 * current time. For example, user "u7" with card 42 stores u2c_u7 -> {cardId:42} and u2c_42 ->
	 * {userId:"u7"}. Blank users and non-positive ids are ignored. Unlike saveCardNo2CardId, list
	 * entries are added on every call, whether or not the mapping existed.
	 */
	@Override
	public void saveUserId2CardId(String userId, int cardId) throws Exception {
		if (StringUtils.isBlank(userId) || cardId <= 0)
			return;

		String u_name = "u2c_" + userId;
		JSONObject jU = new JSONObject();
		jU.put("cardId", cardId);

		String c_name = "u2c_" + cardId;
		JSONObject jC = new JSONObject();
		jC.put("userId", userId);

		pigeon.getFlexObjectFactory().saveContent(u_name, jU.toString());
		pigeon.getFlexObjectFactory().saveContent(c_name, jC.toString());
		ISortList sortList = this.getList("user2cardList");

		SortListObject u_Obj = new SortListObject();
		u_Obj.setKey(String.valueOf(System.currentTimeMillis()));
		u_Obj.setObjid(u_name);

		SortListObject c_Obj = new SortListObject();
		c_Obj.setKey(String.valueOf(System.currentTimeMillis()));
		c_Obj.setObjid(c_name);

		sortList.add(u_Obj);
		sortList.add(c_Obj);

	}

	/**
	 * Same as the int overload but stores cardId as a JSON string. getCardIdForString reads it as
	 * is, and getCardId still parses it when it is numeric.
	 */
	@Override
	public void saveUserId2CardId(String userId, String cardId)
			throws Exception {
		if (StringUtils.isBlank(userId) || StringUtils.isBlank(cardId))
			return;

		String u_name = "u2c_" + userId;
		JSONObject jU = new JSONObject();
		jU.put("cardId", cardId);

		String c_name = "u2c_" + cardId;
		JSONObject jC = new JSONObject();
		jC.put("userId", userId);

		pigeon.getFlexObjectFactory().saveContent(u_name, jU.toString());
		pigeon.getFlexObjectFactory().saveContent(c_name, jC.toString());
		ISortList sortList = this.getList("user2cardList");

		SortListObject u_Obj = new SortListObject();
		u_Obj.setKey(String.valueOf(System.currentTimeMillis()));
		u_Obj.setObjid(u_name);

		SortListObject c_Obj = new SortListObject();
		c_Obj.setKey(String.valueOf(System.currentTimeMillis()));
		c_Obj.setObjid(c_name);

		sortList.add(u_Obj);
		sortList.add(c_Obj);

	}

	/**
	 * getCardIdByCardNo may query the database and fill the cache first. A result of 0 makes
	 * getCardInfoByCardId return null.
	 */
	@Override
	public JSONObject getCardInfo(String cardNo) throws Exception {
		int cardId = this.getCardIdByCardNo(cardNo);
		return this.getCardInfoByCardId(cardId);
	}

	/**
	 * Cache-only counterpart of getCardInfo: it never falls back to the database, so an uncached
	 * card number yields an empty id and therefore null.
	 */
	@Override
	public JSONObject getLocalCardInfo(String cardNo) throws Exception {
		String cardId = this.getLocalCardIdByCardNo(cardNo);
		return this.getAngJieCardInfoByCardId(cardId);
	}

	/**
	 * Cache-first lookup of the c2c_ entry. On a miss it asks the card info service for the id,
	 * builds the full cil_ record through saveCardInfo, and records the c2c_ mapping. Errors in
	 * that fallback are printed, and the id found so far (possibly 0) is returned.
	 */
	public int getCardIdByCardNo(String cardNo) throws Exception {

		int cardId = 0;
		String name = "c2c_" + cardNo;
		String content = pigeon.getFlexObjectFactory().getContent(name);

		if (StringUtils.isNotBlank(content)) {
			JSONObject jContent = new JSONObject(content);
			cardId = jContent.optInt("cardId");
		} else {
			try {
				cardId = queryCardId(cardNo);
				// saveCardInfo(int) returns early for id 0 and saveCardNo2CardId ignores id 0, so
				// an unknown card number leaves nothing cached and the next call queries the
				// database again.
				saveCardInfo(cardId);
				saveCardNo2CardId(cardNo, cardId);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return cardId;
	}

	public String getLocalCardIdByCardNo(String cardNo) throws Exception {

		String cardId = "";
		String name = "c2c_" + cardNo;
		String content = pigeon.getFlexObjectFactory().getContent(name);

		if (StringUtils.isNotBlank(content)) {
			JSONObject jContent = new JSONObject(content);
			cardId = jContent.optString("cardId");
		}
		return cardId;
	}

	/**
	 * Database lookup by card number. 0 means no card was found.
	 */
	public int queryCardId(String cardNo) throws Exception {
		int cardId = 0;
		ExtCardInfo cardInfo = cardInfoService.getByCardNo(cardNo);
		if (cardInfo != null) {
			cardId = cardInfo.getCardId();

		}
		return cardId;

	}

	/**
	 * Upserts the c2c_ entry and adds it to cardNo2cardIdList only when no content existed before.
	 * Repeated saves therefore refresh the value without growing the list. The existence check
	 * must run before saveContent, or the first save would never be listed.
	 */
	public void saveCardNo2CardId(String cardNo, int cardId) throws Exception {
		if (StringUtils.isBlank(cardNo) || cardId <= 0)
			return;
		String name = getCardNo2CardIdKey(cardNo);
		JSONObject json = new JSONObject();
		json.put("cardId", cardId);
		if (StringUtils.isBlank(pigeon.getFlexObjectFactory().getContent(name))) {
			ISortList sortList = this.getList("cardNo2cardIdList");
			SortListObject obj = new SortListObject();
			obj.setKey(String.valueOf(System.currentTimeMillis()));
			obj.setObjid(name);
			sortList.add(obj);
		}
		pigeon.getFlexObjectFactory().saveContent(name, json.toString());
	}

	/**
	 * Text-id variant with the same first-write-only list rule and the same blank-argument guard.
	 */
	public void saveCardNo2CardId(String cardNo, String cardId)
			throws Exception {
		if (StringUtils.isBlank(cardNo) || StringUtils.isBlank(cardId))
			return;
		String name = getCardNo2CardIdKey(cardNo);
		JSONObject json = new JSONObject();
		json.put("cardId", cardId);
		if (StringUtils.isBlank(pigeon.getFlexObjectFactory().getContent(name))) {
			ISortList sortList = this.getList("cardNo2cardIdList");
			SortListObject obj = new SortListObject();
			obj.setKey(String.valueOf(System.currentTimeMillis()));
			obj.setObjid(name);
			sortList.add(obj);
		}
		pigeon.getFlexObjectFactory().saveContent(name, json.toString());
	}

	/**
	 * Key used for c2c_ writes. getCardIdByCardNo and getLocalCardIdByCardNo build the same string
	 * inline, so all three must change together.
	 */
	public String getCardNo2CardIdKey(String cardNo) {
		return "c2c_" + cardNo;
	}

	/**
	 * Raw read of any stored key, whatever its prefix. Returns null when the content is blank or
	 * absent.
	 */
	@Override
	public JSONObject getCard(String name) throws Exception {

		JSONObject jContent = null;
		String content = pigeon.getFlexObjectFactory().getContent(name);

		if (StringUtils.isNotBlank(content)) {
			jContent = new JSONObject(content);
		}
		return jContent;
	}

	/**
	 * Assembles the flattened card record from card info, member info, card type, and card level;
	 * the level is found through the type's class id and type level. It stops silently if any of
	 * these four is missing, so no partial record is written, while a missing score row just
	 * yields 0. An existing record is updated in place and keeps its createTime. A new record is
	 * also added to cardInfoList. Exceptions are printed, not thrown.
	 */
	@Override
	public void saveCardInfo(int cardId) throws Exception {
		if (cardId <= 0)
			return;
		try {
			String name = "cil_" + cardId;

			ExtCardInfo extCardInfo = cardInfoService
					.getExtCardInfoById(cardId);
			if (extCardInfo == null) {
				return;
			}
			ExtMemberInfo extMemberInfo = memberInfoService
					.getExtMemberInfoById(cardId);;
			if (extMemberInfo == null) {
				return;
			}

			int cardType = extCardInfo.getCardType();
			ExtCardType extCardType = cardTypeService
					.getExtCardTypeById(cardType);
			if (extCardType == null) {
				return;
			}

			int cardClassID = extCardType.getCardClassID();
			int cardTypeLevel = extCardType.getCardTypeLevel();
			ExtCardLevel cardLevel = cardLevelService.getExtCardLevelById(
					cardClassID, cardTypeLevel);
			if (cardLevel == null) {
				return;
			}

			String cardNo = extCardInfo.getCardNo();
			String memberName = extCardInfo.getMemberName();// 客户姓名
			Date endDate = extCardInfo.getEndDate();// 会员卡结束日期
			// Dates are stored as epoch milliseconds, with 0 standing for no date.
			long lEndDate = 0;
			if (endDate != null)
				lEndDate = endDate.getTime();
			int status = extCardInfo.getStatus();

			String cardTypeName = extCardType.getCardTypeName();
			String cardTypeLevelName = cardLevel.getCardTypeLevelName();

			int sex = extMemberInfo.getSex();
			Date birthday = extMemberInfo.getBirthDay();
			long lBirthday = 0;
			if (birthday != null) {
				lBirthday = birthday.getTime();
			}
			String telNo = extMemberInfo.getTelNo();
			String mobile = extMemberInfo.getMobile();
			String email = extMemberInfo.getEmail();
			String address = extMemberInfo.getAddress();
			String postalCode = extMemberInfo.getPostalCode();
			String idCard = extMemberInfo.getIdCard();

			ExtCardScore extCardScore = this.cardScoreService
					.getExtCardScoreById(cardId);
			float effectiveScore = 0.0F;
			if (extCardScore != null) {
				effectiveScore = extCardScore.getEffectiveScore();
			}

			// Reading the existing cil_ record first lets fields written by other save methods,
			// such as regDate from saveCardInfo(ExtCardInfo), survive this update.
			JSONObject jCardInfo = CommonTools.getObject(name,
					pigeon.getFlexObjectFactory());
			if (jCardInfo != null) {
				jCardInfo.put("cardClassID", cardClassID);
				jCardInfo.put("cardTypeLevel", cardTypeLevel);
				jCardInfo.put("cardTypeLevelName", cardTypeLevelName);
				jCardInfo.put("cardId", cardId);
				jCardInfo.put("cardNo", cardNo);
				jCardInfo.put("cardType", cardType);
				jCardInfo.put("memberName", memberName);
				jCardInfo.put("endDate", lEndDate);
				jCardInfo.put("status", status);

				jCardInfo.put("cardTypeName", cardTypeName);
				jCardInfo.put("sex", sex);
				jCardInfo.put("telNo", telNo);
				jCardInfo.put("mobile", mobile);
				jCardInfo.put("birthday", lBirthday);
				jCardInfo.put("email", email);
				jCardInfo.put("address", address);
				jCardInfo.put("postalCode", postalCode);
				jCardInfo.put("idCard", idCard);
				jCardInfo.put("effectiveScore", effectiveScore);
				// optString keeps the first createTime and falls back to now only when the
				// existing record has none.
				jCardInfo.put("createTime", jCardInfo.optString("createTime",
						String.valueOf(System.currentTimeMillis())));
				jCardInfo.put("modifyTime",
						String.valueOf(System.currentTimeMillis()));
				pigeon.getFlexObjectFactory().saveContent(name,
						jCardInfo.toString());
				// The update path refreshes the c2c_ mapping before returning, so a changed card
				// number gets its own entry. Nothing here removes the previous number's entry.
				saveCardNo2CardId(cardNo, cardId);
				return;
			}

			jCardInfo = new JSONObject();
			jCardInfo.put("cardClassID", cardClassID);
			jCardInfo.put("cardTypeLevel", cardTypeLevel);
			jCardInfo.put("cardTypeLevelName", cardTypeLevelName);
			jCardInfo.put("cardId", cardId);
			jCardInfo.put("cardNo", cardNo);
			jCardInfo.put("cardType", cardType);
			jCardInfo.put("memberName", memberName);
			jCardInfo.put("endDate", lEndDate);
			jCardInfo.put("status", status);

			jCardInfo.put("cardTypeName", cardTypeName);
			jCardInfo.put("sex", sex);
			jCardInfo.put("telNo", telNo);
			jCardInfo.put("mobile", mobile);
			jCardInfo.put("birthday", lBirthday);
			jCardInfo.put("email", email);
			jCardInfo.put("address", address);
			jCardInfo.put("postalCode", postalCode);
			jCardInfo.put("idCard", idCard);
			jCardInfo.put("effectiveScore", effectiveScore);
			jCardInfo.put("createTime",
					String.valueOf(System.currentTimeMillis()));
			jCardInfo.put("modifyTime",
					String.valueOf(System.currentTimeMillis()));

			// Only the create path adds to cardInfoList, so each record is listed once. The sort
			// key is the card id rather than a timestamp.
			ISortList sortList = this.getList("cardInfoList");
			SortListObject sortObj = new SortListObject();
			sortObj.setKey(String.valueOf(cardId));
			sortObj.setObjid(name);
			sortList.add(sortObj);

			pigeon.getFlexObjectFactory().saveContent(name,
					jCardInfo.toString());
			saveCardNo2CardId(cardNo, cardId);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds a card record from an external payload's c-prefixed fields: cErpId as the card id,
	 * plus cCardNo, cId, cMobile and cName. The card class is left blank and the card type level
	 * is fixed at "3". The whole cil_ record is replaced rather than merged, and a cardInfoList
	 * entry is added on every call. The id is stored as text, so the string lookups read it back.
	 */
	@Override
	public void saveCardInfo(JSONObject cardInfo) throws Exception {
		try {
			String name = "cil_" + cardInfo.optString("cErpId");
			String cardNo = cardInfo.optString("cCardNo");
			String idCard = cardInfo.optString("cId");
			String mobile = cardInfo.optString("cMobile");
			String memberName = cardInfo.optString("cName");

			JSONObject jCardInfo = new JSONObject();
			if (jCardInfo != null) {
				jCardInfo.put("cardClassID", "");
				jCardInfo.put("cardTypeLevel", "3");
				jCardInfo.put("cardId", cardInfo.optString("cErpId"));
				jCardInfo.put("cardNo", cardNo);
				jCardInfo.put("memberName", memberName);
				jCardInfo.put("mobile", mobile);
				jCardInfo.put("idCard", idCard);
				jCardInfo.put("createTime",
						String.valueOf(System.currentTimeMillis()));
				jCardInfo.put("modifyTime",
						String.valueOf(System.currentTimeMillis()));

				ISortList sortList = this.getList("cardInfoList");
				SortListObject sortObj = new SortListObject();
				sortObj.setKey(cardInfo.optString("cErpId"));
				sortObj.setObjid(name);
				sortList.add(sortObj);

				pigeon.getFlexObjectFactory().saveContent(name,
						jCardInfo.toString());
				saveCardNo2CardId(cardNo, cardInfo.optString("cErpId"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Merges member fields into the cil_ record for the member's card id. When the record is
	 * absent it creates it and adds it to cardInfoList. Card fields already present are kept, and
	 * createTime is set only on creation.
	 */
	@Override
	public void saveMemberInfo(ExtMemberInfo extMemberInfo) throws Exception {
		try {

			String name = getCardInfoKey(extMemberInfo.getCardId());

			Date birthday = extMemberInfo.getBirthDay();
			long lBirthday = 0;
			if (birthday != null) {
				lBirthday = birthday.getTime();
			}

			JSONObject jCardInfo = CommonTools.getObject(name,
					pigeon.getFlexObjectFactory());
			if (jCardInfo != null) {
				jCardInfo.put("cardId", extMemberInfo.getCardId());
				jCardInfo.put("sex", extMemberInfo.getSex());
				jCardInfo.put("telNo", extMemberInfo.getTelNo());
				jCardInfo.put("mobile", extMemberInfo.getMobile());
				jCardInfo.put("birthday", lBirthday);
				jCardInfo.put("email", extMemberInfo.getEmail());
				jCardInfo.put("address", extMemberInfo.getAddress());
				jCardInfo.put("postalCode", extMemberInfo.getPostalCode());
				jCardInfo.put("idCard", extMemberInfo.getIdCard());
				jCardInfo.put("modifyTime",
						String.valueOf(System.currentTimeMillis()));
				pigeon.getFlexObjectFactory().saveContent(name,
						jCardInfo.toString());
			} else {
				jCardInfo = new JSONObject();

				jCardInfo.put("cardId", extMemberInfo.getCardId());
				jCardInfo.put("sex", extMemberInfo.getSex());
				jCardInfo.put("telNo", extMemberInfo.getTelNo());
				jCardInfo.put("mobile", extMemberInfo.getMobile());
				jCardInfo.put("birthday", lBirthday);
				jCardInfo.put("email", extMemberInfo.getEmail());
				jCardInfo.put("address", extMemberInfo.getAddress());
				jCardInfo.put("postalCode", extMemberInfo.getPostalCode());
				jCardInfo.put("idCard", extMemberInfo.getIdCard());
				jCardInfo.put("createTime",
						String.valueOf(System.currentTimeMillis()));
				jCardInfo.put("modifyTime",
						String.valueOf(System.currentTimeMillis()));

				ISortList sortList = this.getList("cardInfoList");
				SortListObject sortObj = new SortListObject();
				sortObj.setKey(String.valueOf(extMemberInfo.getCardId()));
				sortObj.setObjid(name);
				sortList.add(sortObj);

				pigeon.getFlexObjectFactory().saveContent(name,
						jCardInfo.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Touches only effectiveScore and modifyTime in the cached card record. When no record exists,
	 * it creates a minimal one holding just cardId and the score, and later card or member saves
	 * fill in the rest.
	 */
	@Override
	public void saveCardScore(ExtCardScore extCardScore) throws Exception {
		try {

			String name = getCardInfoKey(extCardScore.getCardId());

			float effectiveScore = 0.0F;
			if (extCardScore != null) {
				effectiveScore = extCardScore.getEffectiveScore();
			}

			JSONObject jCardInfo = CommonTools.getObject(name,
					pigeon.getFlexObjectFactory());
			if (jCardInfo != null) {

				jCardInfo.put("cardId", extCardScore.getCardId());
				jCardInfo.put("effectiveScore", effectiveScore);
				jCardInfo.put("modifyTime",
						String.valueOf(System.currentTimeMillis()));
				pigeon.getFlexObjectFactory().saveContent(name,
						jCardInfo.toString());
			} else {
				jCardInfo = new JSONObject();

				jCardInfo.put("cardId", extCardScore.getCardId());
				jCardInfo.put("effectiveScore", effectiveScore);
				jCardInfo.put("createTime",
						String.valueOf(System.currentTimeMillis()));
				jCardInfo.put("modifyTime",
						String.valueOf(System.currentTimeMillis()));

				ISortList sortList = this.getList("cardInfoList");
				SortListObject sortObj = new SortListObject();
				sortObj.setKey(String.valueOf(extCardScore.getCardId()));
				sortObj.setObjid(name);
				sortList.add(sortObj);

				pigeon.getFlexObjectFactory().saveContent(name,
						jCardInfo.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public String getCardScoreKey(int cardId) {
		return "cardScore_" + cardId;
	}

	/**
	 * Shared cil_ key builder. getCardInfoByCardId, getAngJieCardInfoByCardId and
	 * saveCardInfo(int) write the same prefix inline.
	 */
	public String getCardInfoKey(int cardId) {
		return "cil_" + cardId;
	}

	/**
	 * Merges the card table's own fields, including regDate, into the cached record and refreshes
	 * the c2c_ mapping on both paths; type, level and member fields are left to the other save
	 * methods. The key is built outside the try, so a null argument throws to the caller instead
	 * of being printed.
	 */
	@Override
	public void saveCardInfo(ExtCardInfo extCardInfo) throws Exception {

		String name = getCardInfoKey(extCardInfo.getCardId());
		try {

			Date endDate = extCardInfo.getEndDate();
			long lEndDate = 0;
			if (endDate != null) {
				lEndDate = endDate.getTime();
			}
			Date regDate = extCardInfo.getRegDate();
			long lRegDate = 0;
			if (regDate != null) {
				lRegDate = regDate.getTime();
			}
			JSONObject jCardInfo = CommonTools.getObject(name,
					pigeon.getFlexObjectFactory());
			if (jCardInfo != null) {
				jCardInfo.put("cardId", extCardInfo.getCardId());
				jCardInfo.put("cardNo", extCardInfo.getCardNo());
				jCardInfo.put("cardType", extCardInfo.getCardType());
				jCardInfo.put("memberName", extCardInfo.getMemberName());
				jCardInfo.put("endDate", lEndDate);
				jCardInfo.put("regDate", lRegDate);
				jCardInfo.put("status", extCardInfo.getStatus());

				jCardInfo.put("modifyTime",
						String.valueOf(System.currentTimeMillis()));
				pigeon.getFlexObjectFactory().saveContent(name,
						jCardInfo.toString());
				saveCardNo2CardId(extCardInfo.getCardNo(),
						extCardInfo.getCardId());
			} else {
				jCardInfo = new JSONObject();
				jCardInfo.put("cardId", extCardInfo.getCardId());
				jCardInfo.put("cardNo", extCardInfo.getCardNo());
				jCardInfo.put("cardType", extCardInfo.getCardType());
				jCardInfo.put("memberName", extCardInfo.getMemberName());
				jCardInfo.put("endDate", lEndDate);
				jCardInfo.put("regDate", lRegDate);
				jCardInfo.put("status", extCardInfo.getStatus());

				jCardInfo.put("createTime",
						String.valueOf(System.currentTimeMillis()));
				jCardInfo.put("modifyTime",
						String.valueOf(System.currentTimeMillis()));
				ISortList sortList = this.getList("cardInfoList");

				SortListObject sortObj = new SortListObject();
				sortObj.setKey(String.valueOf(extCardInfo.getCardId()));
				sortObj.setObjid(name);

				sortList.add(sortObj);

				pigeon.getFlexObjectFactory().saveContent(name,
						jCardInfo.toString());
				saveCardNo2CardId(extCardInfo.getCardNo(),
						extCardInfo.getCardId());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cache-first read of a cardType_ entry. On a miss it loads the type from the database and
	 * caches it through addCardType. Returns null when neither source has it, or after a printed
	 * error.
	 */
	@Override
	public JSONObject getCardTypeById(int cardTypeId) throws Exception {
		JSONObject jCardType = null;
		try {
			String name = getCardTypeKey(cardTypeId);
			jCardType = CommonTools.getObject(name,
					pigeon.getFlexObjectFactory());

			if (jCardType != null) {
				return jCardType;
			}

			ExtCardType extCardType = this.cardTypeService
					.getExtCardTypeById(cardTypeId);
			if (extCardType == null)
				return jCardType;
			return addCardType(extCardType);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jCardType;
	}

	/**
	 * Reads the same cardType_ entry as getCardTypeById, with the same database fallback. The
	 * result is a card type object whose CardClassID and CardTypeLevel fields the
	 * getCardTypeLevelName overloads use to find the level.
	 */
	@Override
	public JSONObject getCardLevelById(int cardTypeId) throws Exception {
		JSONObject jCardType = null;
		try {
			String name = getCardTypeKey(cardTypeId);
			jCardType = CommonTools.getObject(name,
					pigeon.getFlexObjectFactory());

			if (jCardType != null) {
				return jCardType;
			}

			ExtCardType extCardType = this.cardTypeService
					.getExtCardTypeById(cardTypeId);
			if (extCardType == null)
				return jCardType;
			return addCardType(extCardType);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jCardType;
	}

	/**
	 * Expects a cached card type object with the capitalised CardClassID and CardTypeLevel keys
	 * and resolves the level name through getCardLevelByKey. The result is an empty string when
	 * the type or level is missing or either id is not positive.
	 */
	@Override
	public String getCardTypeLevelName(JSONObject jCardType) throws Exception {

		try {
			if (jCardType == null)
				return "";
			JSONObject jCardLevel = this.getCardLevelByKey(
					jCardType.optInt("CardClassID"),
					jCardType.optInt("CardTypeLevel"));
			if (jCardLevel == null)
				return "";
			return jCardLevel.optString("CardTypeLevelName");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Same resolution starting from a card type id. For example, type 5 cached as {CardClassID:2,
	 * CardTypeLevel:3} reads cardLevel_2_3 and returns its CardTypeLevelName.
	 */
	@Override
	public String getCardTypeLevelName(int cardType) throws Exception {

		try {
			JSONObject jCardType = this.getCardLevelById(cardType);
			if (jCardType == null)
				return "";
			JSONObject jCardLevel = this.getCardLevelByKey(
					jCardType.optInt("CardClassID"),
					jCardType.optInt("CardTypeLevel"));
			if (jCardLevel == null)
				return "";
			return jCardLevel.optString("CardTypeLevelName");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Starts from a card number; getCardInfo may fill the cache from the database first. Any
	 * exception along the way, including one raised when no card record is found, is printed and
	 * yields an empty string.
	 */
	@Override
	public String getCardTypeLevelName(String cardNo) throws Exception {

		try {
			if (StringUtils.isBlank(cardNo))
				return "";
			JSONObject jCardInfo = this.getCardInfo(cardNo);

			// The cil_ record stores the type under lower-case cardType, unlike the capitalised
			// keys inside cardType_ entries.
			int cardType = jCardInfo.optInt("cardType");
			JSONObject jCardType = this.getCardLevelById(cardType);
			if (jCardType == null)
				return "";
			JSONObject jCardLevel = this.getCardLevelByKey(
					jCardType.optInt("CardClassID"),
					jCardType.optInt("CardTypeLevel"));
			if (jCardLevel == null)
				return "";
			return jCardLevel.optString("CardTypeLevelName");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Cache-only read of a cil_ record. Ids of 0 or below and absent records give null, and
	 * nothing is loaded from the database here.
	 */
	public JSONObject getCardInfoByCardId(int cardId) throws Exception {

		if (cardId > 0) {
			String name = "cil_" + cardId;
			String s = pigeon.getFlexObjectFactory().getContent(name);

			if (StringUtils.isNotBlank(s)) {
				return new JSONObject(s);
			}
		}

		return null;
	}

	/**
	 * Counterpart for records saved with text ids; blank ids give null.
	 */
	public JSONObject getAngJieCardInfoByCardId(String cardId) throws Exception {

		if (StringUtils.isNotBlank(cardId)) {
			String name = "cil_" + cardId;
			String s = pigeon.getFlexObjectFactory().getContent(name);
			if (StringUtils.isNotBlank(s)) {
				return new JSONObject(s);
			}
		}

		return null;
	}

	/**
	 * Cache-only read of a card type. Unlike getCardTypeById it never consults the database, and
	 * non-positive ids give null.
	 */
	public JSONObject getCardType(int cardType) throws Exception {

		if (cardType > 0) {
			String name = "cardType_" + cardType;
			String s = pigeon.getFlexObjectFactory().getContent(name);
			if (StringUtils.isNotBlank(s)) {
				return new JSONObject(s);
			}
		}
		return null;
	}

	/**
	 * Upserts a type under cardType_, using capitalised keys for every field except cardType. The
	 * update branch keeps any extra fields already stored in the entry.
	 */
	@Override
	public void saveCardType(ExtCardType extCardType) throws Exception {
		try {

			String name = getCardTypeKey(extCardType.getCardType());

			JSONObject jCardType = CommonTools.getObject(name,
					pigeon.getFlexObjectFactory());

			if (jCardType != null) { // 卡类型已存在
				jCardType.put("cardType", extCardType.getCardType());
				jCardType.put("CardTypeName", extCardType.getCardTypeName());
				jCardType.put("CardClassID", extCardType.getCardClassID());
				jCardType.put("CardTypeLevel", extCardType.getCardTypeLevel());
				pigeon.getFlexObjectFactory().saveContent(name,
						jCardType.toString());
			} else {
				jCardType = new JSONObject();
				jCardType.put("cardType", extCardType.getCardType());
				jCardType.put("CardTypeName", extCardType.getCardTypeName());
				jCardType.put("CardClassID", extCardType.getCardClassID());
				jCardType.put("CardTypeLevel", extCardType.getCardTypeLevel());

				pigeon.getFlexObjectFactory().saveContent(name,
						jCardType.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Overwrites the cardType_ entry with a fresh object and returns it. If saving fails, the
	 * error is printed and the object is still returned, so callers get the data even though it
	 * was not cached.
	 */
	public JSONObject addCardType(ExtCardType extCardType) throws Exception {
		String name = getCardTypeKey(extCardType.getCardType());
		JSONObject jCardType = null;
		try {
			jCardType = new JSONObject();
			jCardType.put("cardType", extCardType.getCardType());
			jCardType.put("CardTypeName", extCardType.getCardTypeName());
			jCardType.put("CardClassID", extCardType.getCardClassID());
			jCardType.put("CardTypeLevel", extCardType.getCardTypeLevel());
			pigeon.getFlexObjectFactory()
					.saveContent(name, jCardType.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jCardType;
	}

	/**
	 * Key shared by getCardTypeById, getCardLevelById, saveCardType and addCardType; getCardType
	 * builds the same string inline.
	 */
	public String getCardTypeKey(int cardTypeId) throws Exception {
		return "cardType_" + cardTypeId;
	}

	/**
	 * Cache-only level read; both ids must be positive or null is returned.
	 */
	public JSONObject getCardLevel(int cardClassID, int cardTypeLevel)
			throws Exception {
		if (cardClassID > 0 && cardTypeLevel > 0) {
			String name = getCardLevelKey(cardClassID, cardTypeLevel);
			return CommonTools.getObject(name, pigeon.getFlexObjectFactory());
		}
		return null;
	}

	/**
	 * Cache-first level read that loads the level from the database on a miss and caches it
	 * through addCardLevel. Null when either id is not positive or the level exists nowhere.
	 */
	public JSONObject getCardLevelByKey(int cardClassID, int cardTypeLevel)
			throws Exception {
		JSONObject jCardLevel = null;
		if (cardClassID > 0 && cardTypeLevel > 0) {
			String name = getCardLevelKey(cardClassID, cardTypeLevel);
			jCardLevel = CommonTools
					.getObject(name, pigeon.getFlexObjectFactory());
			if (jCardLevel != null) {
				return jCardLevel;
			}

			ExtCardLevel extCardLevel = this.cardLevelService
					.getExtCardLevelById(cardClassID, cardTypeLevel);

			if (extCardLevel != null) {
				return addCardLevel(extCardLevel);
			}
		}
		return jCardLevel;
	}

	/**
	 * Overwrites the cached level with the three database fields and returns the object even when
	 * saving failed.
	 */
	public JSONObject addCardLevel(ExtCardLevel extCardLevel) throws Exception {
		JSONObject jCardLevel = null;
		try {
			jCardLevel = new JSONObject();
			String name = getCardLevelKey(extCardLevel.getCardClassID(),
					extCardLevel.getCardTypeLevel());
			jCardLevel.put("CardClassID", extCardLevel.getCardClassID());
			jCardLevel.put("CardTypeLevel", extCardLevel.getCardTypeLevel());
			jCardLevel.put("CardTypeLevelName",
					extCardLevel.getCardTypeLevelName());
			pigeon.getFlexObjectFactory().saveContent(name,
					jCardLevel.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}
		return jCardLevel;
	}

	/**
	 * Example: class 2 and level 3 give cardLevel_2_3. saveCardLevel builds the same key inline.
	 */
	public String getCardLevelKey(int CardClassID, int CardTypeLevel)
			throws Exception {
		return "cardLevel_" + CardClassID + "_" + CardTypeLevel;
	}

	/**
	 * Upsert of a level entry; the update branch keeps any extra fields already stored.
	 */
	@Override
	public void saveCardLevel(ExtCardLevel extCardLevel) throws Exception {
		try {

			String name = "cardLevel_" + extCardLevel.getCardClassID() + "_"
					+ extCardLevel.getCardTypeLevel();

			JSONObject jCardLevel = CommonTools.getObject(name,
					pigeon.getFlexObjectFactory());

			if (jCardLevel != null) { // 卡等级已存在
				jCardLevel.put("CardClassID", extCardLevel.getCardClassID());
				jCardLevel.put("CardTypeLevel", extCardLevel.getCardTypeLevel());
				jCardLevel.put("CardTypeLevelName",
						extCardLevel.getCardTypeLevelName());
				pigeon.getFlexObjectFactory().saveContent(name,
						jCardLevel.toString());
			} else {
				jCardLevel = new JSONObject();
				jCardLevel.put("CardClassID", extCardLevel.getCardClassID());
				jCardLevel.put("CardTypeLevel", extCardLevel.getCardTypeLevel());
				jCardLevel.put("CardTypeLevelName",
						extCardLevel.getCardTypeLevelName());
				pigeon.getFlexObjectFactory().saveContent(name,
						jCardLevel.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 保存接口日志
	public void interactionLog(String content, String parentListName,
			String date, String subListName, String objId) throws Exception {
		// Files log content in three tiers. The parent list holds sub-list names. Each sub-list
		// holds day lists named after it plus a yyyy-MM-dd date. Each day list holds object ids
		// whose content is stored under that id. A tier is linked only when its name is not
		// already present, which is found by scanning the whole list.
		ISortList parentList = pigeon.getListFactory().getList(parentListName,
				true);
		// getRange over the full size loads every entry, so each call costs time in proportion to
		// the list length.
		List<SortListObject> lt = parentList.getRange(0, (int) parentList
				.getSize());

		// 1.判断父list目录是否存在
		Boolean isAdd = true;
		List<String> ids = Util.getIds(lt);
		for (int i = 0; i < ids.size(); i++) {
			String pid = ids.get(i);
			if (pid.equals(subListName)) {
				isAdd = false;
				break;
			}
		}
		if (isAdd) {
			SortListObject sort = new SortListObject();
			sort.setKey(String.valueOf(System.currentTimeMillis()));
			sort.setObjid(subListName);
			parentList.add(sort);
		}
		// 2.判断当前list目录是否存在
		ISortList subList = pigeon.getListFactory().getList(subListName, true);
		Timestamp time = new Timestamp(System.currentTimeMillis());
		// The day boundary follows the JVM default time zone, which SimpleDateFormat uses unless
		// given another.
		SimpleDateFormat sdfd = new SimpleDateFormat("yyyy-MM-dd");
		String currDate = sdfd.format(time);
		String currentListName = subListName + currDate;

		List<SortListObject> sortListObjectList = subList.getRange(0,
				(int) subList.getSize());
		Boolean isUpdate = false;
		List<String> subIds = Util.getIds(sortListObjectList);
		for (int i = 0; i < subIds.size(); i++) {
			String pid = subIds.get(i);
			if (pid.equals(currentListName)) {
				isUpdate = true;
				break;
			}
		}
		if (!isUpdate) {
			SortListObject sort = new SortListObject();
			sort.setKey(String.valueOf(System.currentTimeMillis()));
			sort.setObjid(currentListName);
			subList.add(sort);
		}

		// 3.将记录保存在对象中 将obid保存在当前list
		ISortList currentList = pigeon.getListFactory().getList(
				currentListName, true);
		// Each call adds a new day-list entry for objId, and the content stored under objId is
		// replaced by the latest call.
		SortListObject sort = new SortListObject();
		sort.setKey(String.valueOf(System.currentTimeMillis()));
		sort.setObjid(objId);
		currentList.add(sort);

		// 添加内容
		pigeon.getFlexObjectFactory().saveContent(objId, content);
	}

	/**
	 * Parses each id's stored content into the array in order. Ids with null content are skipped,
	 * and ids whose content fails to parse are printed and skipped. A null list yields an empty
	 * array.
	 */
	@Override
	public JSONArray getListDataByIds(List<String> ids) throws Exception {
		JSONArray array = new JSONArray();
		if (ids != null) {
			for (String id : ids) {
				try {
					String s = pigeon.getFlexObjectFactory().getContent(id);
					if (s == null)
						continue;
					JSONObject json = new JSONObject(s);
					array.put(json);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return array;
	}

	@Override
	public void saveExchangeProductToDSSDataErrorLog(String error)
			throws Exception {
		this.productService.saveExchangeProductToDSSDataErrorLog(error);
	}

	/**
	 * Both addExchangeScoreLog overloads only delegate to the exchange score service; nothing is
	 * cached here.
	 */
	@Override
	public void addExchangeScoreLog(JSONObject jAccountLog, JSONObject jCardInfo)
			throws Exception {
		this.exchangeScoreService.addExtExchangeScore(jAccountLog, jCardInfo);
	}

	@Override
	public void addExchangeScoreLog(int cardId, Timestamp transactionTime,
			String transactionReason, float transactionAmount) throws Exception {
		this.exchangeScoreService.addExtExchangeScore(cardId, transactionTime,
				transactionReason, transactionAmount);
	}

	/**
	 * Log reads and writes from here on are delegated to InteractionLogService; only
	 * interactionLog above writes the log lists directly.
	 */
	@Override
	public JSONArray getInteractionLogList(String parentListName)
			throws Exception {
		return interactionLogService.getInteractionLogList(parentListName);
	}

	// 初始化接口日志状态
	@Override
	public ISortList getInitInteractionLogs(String listName) throws Exception {
		return interactionLogService.getInitInteractionLogs(listName);
	}

	// 日志记录 用于记录当前接口日志
	@Override
	public JSONObject getInteractionLog(String logId) throws Exception {
		return interactionLogService.getInteractionLog(logId);
	}

	// 根据不同类型的接口获取不同的log数据
	@Override
	public JSONObject getInteractionLogContent(String objId, String objType,
			String logType, String logAction, long actionTime, String info,
			String exception, String state, String loginId, String u_ip)
			throws Exception {
		return interactionLogService.getInteractionLogContent(objId, objType,
				logType, logAction, actionTime, info, exception, state,
				loginId, u_ip);
	}

	@Override
	public void addInteractionLog(String parentListName, String subListName,
			String content) throws Exception {
		interactionLogService.addInteractionLog(parentListName, subListName,
				content);
	}

	@Override
	public void addInteractionLog(String listName, String content)
			throws Exception {
		interactionLogService.addInteractionLog(listName, content);
	}

	@Override
	public String getSubListName(String listName, String format)
			throws Exception {
		return interactionLogService.getSubListName(listName, format);
	}

	@Override
	public JSONObject addFieldIntoOrder(JSONObject jOrder) throws Exception {
		return orderService.addFieldIntoOrder(jOrder);
	}

	/**
	 * Calls the static SendOrderToErpTask.sendOrderToErp directly rather than an injected service,
	 * while the two-argument overload goes through orderService.
	 */
	@Override
	public void addRecordOrder(String objId) throws Exception {
		SendOrderToErpTask.sendOrderToErp(objId);
	}

	@Override
	public JSONArray getProducts(List<SortListObject> lists, String merchantId)
			throws Exception {
		return productService.getProducts(lists, merchantId);
	}

	@Override
	public JSONArray getOrders(List<SortListObject> lists, String merchantId)
			throws Exception {
		return orderService.getOrders(lists, merchantId);
	}

	@Override
	public ConcurrentHashMapExt getOrders(String columnId, String merchantId,
			int page, int number) {
		return orderService.getOrders(columnId, merchantId, page, number);
	}

	@Override
	public JSONObject getOrderChannelInfo(JSONObject jOrderDynaState)
			throws Exception {
		return orderService.getOrderChannelInfo(jOrderDynaState);
	}

	@Override
	public boolean savePackage(JSONObject jPackage, boolean needBuildPackage)
			throws Exception {
		return packageService.savePackage(jPackage, needBuildPackage);
	}

	@Override
	public boolean cancelPackage(String aliasCode, String merchantId,
			String cancelType, JSONObject jOrderUpdateContent) throws Exception {
		return packageService.cancelPackage(aliasCode, merchantId, cancelType,
				jOrderUpdateContent);
	}

	@Override
	public JSONObject getSkuInventoryList(String merchantId,
			List<String> skuIdList, boolean needShowEffTime) throws Exception {
		return productService.getSkuInventoryList(merchantId, skuIdList,
				needShowEffTime);
	}

	@Override
	public JSONObject getSkuInventoryList(String merchantId,
			List<JSONObject> skuIdList) throws Exception {
		return productService.getSkuInventoryList(merchantId, skuIdList);
	}

	@Override
	public JSONObject getSkuInventory(JSONObject jSku) throws Exception {
		return productService.getSkuInventory(jSku);
	}

	@Override
	public List<LockLedgerResult> checkOrderLedger(JSONObject jOrder)
			throws Exception {
		return productService.checkOrderLedger(jOrder);
	}

	/**
	 * Ledger check, lock, release and modify calls are passed unchanged to the product service,
	 * which owns all ledger state.
	 */
	@Override
	public List<LockLedgerResult> lockLedger(JSONArray opLedger, String userId,
			String lockTime, String mid, String aliasCode, JSONObject jOrder)
			throws Exception {

		return productService.lockLedger(opLedger, userId, lockTime, mid,
				aliasCode, jOrder);

	}

	@Override
	public boolean releaseLedger(JSONArray opLedger, String aliasCode,
			String mid, JSONObject jOrder) throws Exception {
		return productService.releaseLedger(opLedger, aliasCode, mid, jOrder);
	}

	@Override
	public boolean releaseDocLedger(JSONArray opLedger, String aliasCode,
			String mid, JSONObject jOrder) throws Exception {
		return productService.releaseDocLedger(opLedger, aliasCode, mid,
				jOrder);
	}

	// ==========================================售后部分 start======================================================================

	@Override
	public JSONArray getReturnProductOrderForERPInit(List<SortListObject> lists,
			String merchantId) throws Exception {
		// After-sales return and exchange queries and their data logs are delegated to
		// afterService.
		return afterService.getReturnProductOrderForERPInit(lists, merchantId);
	}

	@Override
	public JSONArray getReturnProductOrder(List<SortListObject> lists,
			String merchantId) throws Exception {
		return this.afterService.getReturnProductOrder(lists, merchantId);
	}

	public JSONObject modifyReturnInfo(JSONObject jReturnOrder)
			throws Exception {
		return this.afterService.modifyReturnInfo(jReturnOrder);
	}

	@Override
	public void recordExchangeReturnProductOrderDataLog(String id)
			throws Exception {
		this.afterService.recordExchangeReturnProductOrderDataLog(id);
	}

	// ==========================================售后部分 end======================================================================

	@Override
	public void saveExchangeReturnProductOrderDataErrorLog(String error)
			throws Exception {

		afterService.saveExchangeReturnProductOrderDataErrorLog(error);

	}

	/**
	 * 换货部分
	 */
	@Override
	public JSONArray getChangeProductOrder(List<SortListObject> lists,
			String merchantId) throws Exception {
		return this.afterService.getChangeProductOrder(lists, merchantId);
	}

	@Override
	public void recordExchangeChangeProductOrderDataLog(String id)
			throws Exception {
		this.afterService.recordExchangeChangeProductOrderDataLog(id);
	}

	/**
	 * Package existence and cancel checks are answered entirely by the package service.
	 */
	@Override
	public boolean checkPackageCancel(String aliasCode, String merchantId)
			throws Exception {
		return this.packageService.checkPackageCancel(aliasCode, merchantId);
	}

	@Override
	public boolean checkOrderPackageIsExist(String aliasCode, String merchantId)
			throws Exception {
		return this.packageService.checkOrderPackageIsExist(aliasCode,
				merchantId);
	}

	@Override
	public void saveExchangeChangeProductOrderDataErrorLog(String error)
			throws Exception {
		this.afterService.saveExchangeChangeProductOrderDataErrorLog(error);
	}

	@Override
	public ConcurrentHashMapExt getDeliveryPointList(String columnId,
			String merchantId, int page, int number) throws Exception {
		return this.deliveryPointService.getDeliveryPointList(columnId,
				merchantId, page, number);
	}

	@Override
	public List<ExtCardType> getExtCardTypeByProcState(int procState)
			throws Exception {
		return this.cardTypeService.getExtCardTypeByProcState(procState);
	}

	@Override
	public int getExchangeScoreNoDeal(int cardId) throws Exception {
		return this.exchangeScoreService.getExchangeScoreNoDeal(cardId);
	}

	@Override
	public int getExchangeScoreRecord(int cardId, long exchangeTime)
			throws Exception {
		return this.exchangeScoreService.getExchangeScoreRecord(cardId,
				exchangeTime);
	}

	@Override
	public int getCardScoreNoDeal(int cardId) throws Exception {
		return this.cardScoreService.getCardScoreNoDeal(cardId);
	}

	@Override
	public void recordExchangeDeliveryPointDataLog(String id) throws Exception {
		this.deliveryPointService.recordExchangeDeliveryPointDataLog(id);
	}

	@Override
	public void saveExchangeDeliveryPointDataErrorLog(String error)
			throws Exception {
		this.deliveryPointService.saveExchangeDeliveryPointDataErrorLog(error);
	}

	/**
	 * Writes the score to the database only. The cached cil_ record keeps its old effectiveScore
	 * until saveCardScore or saveCardInfo(int) runs.
	 */
	@Override
	public void updateEffectiveScoreByCardId(float cardScore, int cardId)
			throws Exception {
		this.cardScoreService.updateEffectiveScoreByCardId(cardScore, cardId);
	}

	/**
	 * The ByProcState queries return database rows in a given processing state, and the
	 * update...ProcState methods below change that state.
	 */
	@Override
	public List<ExtCardInfo> getExtCardInfoByProcState(int procState)
			throws Exception {
		return this.cardInfoService.getExtCardInfoByProcState(procState);
	}

	@Override
	public List<ExtMemberInfo> getExtMemberInfoByProcState(int procState)
			throws Exception {
		return this.memberInfoService.getExtMemberInfoByProcState(procState);
	}

	@Override
	public List<ExtCardScore> getExtCardScoreByProcState(int procState)
			throws Exception {
		return this.cardScoreService.getExtCardScoreByProcState(procState);
	}

	@Override
	public ConcurrentHashMapExt getProductList(String columnId,
			String merchantId, int page, int number) throws Exception {
		return this.productService.getProductList(columnId, merchantId, page,
				number);
	}

	@Override
	public void recordExchangeProductDataLog(String id) throws Exception {
		this.productService.recordExchangeProductDataLog(id);
	}

	/**
	 * Sets the processing state on the card, member and score rows in that order. If one update
	 * throws, the later ones are skipped and the exception is only printed, so the three rows can
	 * end up in different states.
	 */
	@Override
	public void updateProcStateByCardId(int procState, int cardId)
			throws Exception {
		try {
			this.cardInfoService.updateExtCardInfoByCardId(procState, cardId);
			this.memberInfoService.updateExtMemberInfoByCardId(procState,
					cardId);
			this.cardScoreService.updateExtCardScoreByCardId(procState, cardId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Failures from the card type service are printed, not passed to the caller.
	 */
	@Override
	public void updateExtCardTypeByCardId(int procState, int cardType)
			throws Exception {
		try {
			this.cardTypeService.updateExtCardTypeByCardId(procState, cardType);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void saveExchangeProductDataErrorLog(String error) throws Exception {
		this.productService.saveExchangeProductDataErrorLog(error);
	}

	@Override
	public void saveExchangeOrderDataErrorLog(String error) throws Exception {
		this.orderService.saveExchangeOrderDataErrorLog(error);
	}

	/**
	 * Every sort list used in this class is obtained through the list factory with the flag set to
	 * true; interactionLog calls the factory directly, and the rest go through this method.
	 */
	@Override
	public ISortList getList(String listName) throws Exception {
		return pigeon.getListFactory().getList(listName, true);
	}

	@Override
	public void setOrderKey(String orderId, String userId, String lockTiem)
			throws Exception {
		orderService.setOrderKey(orderId, userId, lockTiem);
	}

	@Override
	public String getOrderKey(String orderId) throws Exception {
		return orderService.getOrderKey(orderId);
	}

	public void setCardInfoService(ExtCardInfoService cardInfoService) {
		this.cardInfoService = cardInfoService;
	}

	public void setCardTypeService(ExtCardTypeService cardTypeService) {
		this.cardTypeService = cardTypeService;
	}

	public void setCardScoreService(ExtCardScoreService cardScoreService) {
		this.cardScoreService = cardScoreService;
	}

	public void setMemberInfoService(ExtMemberInfoService memberInfoService) {
		this.memberInfoService = memberInfoService;
	}

	public void setExchangeScoreService(
			ExtExchangeScoreService exchangeSocreService) {
		this.exchangeScoreService = exchangeSocreService;
	}

	@Override
	public IPigeonEngine getPigeon() {
		return pigeon;
	}

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}

	public void setOrderService(ExtOrderService orderService) {
		this.orderService = orderService;
	}

	public void setProductService(ExtProductService productService) {
		this.productService = productService;
	}

	public void setPackageService(ExtPackageService packageService) {
		this.packageService = packageService;
	}

	public InteractionLogService getInteractionLogService() {
		return interactionLogService;
	}

	public void setAfterService(ExtAfterService afterService) {
		this.afterService = afterService;
	}

	public void setRefundService(ExtRefundService refundService) {
		this.refundService = refundService;
	}

	public void setInteractionLogService(
			InteractionLogService interactionLogService) {
		this.interactionLogService = interactionLogService;
	}

	public void setDeliveryPointService(
			ExtDeliveryPointService deliveryPointService) {
		this.deliveryPointService = deliveryPointService;
	}

	public void setCardLevelService(ExtCardLevelService cardLevelService) {
		this.cardLevelService = cardLevelService;
	}

	@Override
	public List<ExtCardLevel> getExtCardLevelByProcState(int procState)
			throws Exception {
		return this.cardLevelService.getExtCardLevelByProcState(procState);
	}

	/**
	 * Rows are chosen by the level's class id and type level taken from the passed object; a null
	 * object is printed as an error.
	 */
	@Override
	public void updateExtCardLevelByCardId(int procState, ExtCardLevel extCardLevel)
			throws Exception {
		try {
			this.cardLevelService.updateExtCardLevelByCardId(procState,
					extCardLevel.getCardClassID(),
					extCardLevel.getCardTypeLevel());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void updateExtCardInfoProcStateByCardId(int procState, int cardId)
			throws Exception {
		try {
			this.cardInfoService.updateExtCardInfoByCardId(procState, cardId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Batch updates hand the whole collection to the service in one call; failures are printed,
	 * not thrown.
	 */
	@Override
	public void updateExtCardInfoProcStateBatch(int procState,
			Collection<ExtCardInfo> saveList) throws Exception {
		try {
			this.cardInfoService.updateExtCardInfoProcStatusBatch(procState,
					saveList);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void updateExtMemberInfoProcStateBatch(int procState,
			Collection<ExtMemberInfo> saveList) throws Exception {
		try {
			this.memberInfoService.updateExtMemberInfoProcStatusBatch(
					procState, saveList);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void updateExtCardScoreProcStateBatch(int procState,
			Collection<ExtCardScore> saveList) throws Exception {
		try {
			this.cardScoreService.updateExtCardScoreProcStatusBatch(procState,
					saveList);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void updateExtMemberInfoProcStateByCardId(int procState, int cardId)
			throws Exception {
		try {
			this.memberInfoService.updateExtMemberInfoByCardId(procState, cardId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void updateExtCardScoreProcStateByCardId(int procState, int cardId)
			throws Exception {
		try {
			this.cardScoreService.updateExtCardScoreByCardId(procState, cardId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject modifyOrderLedger(JSONArray opLedger, String userId,
			String lockTime, String mid, JSONObject jOrder) throws Exception {
		return productService.modifyOrderLedger(opLedger, userId, lockTime,
				mid, jOrder);
	}

	@Override
	public long getSellableCount(JSONObject jProduct, JSONObject jSku) {
		return this.productService.getSellableCount(jProduct, jSku);
	}

	@Override
	public JSONArray getRefundDocs(List<SortListObject> lists, String merchantId)
			throws Exception {
		return refundService.getRefundDocs(lists, merchantId);
	}

	@Override
	public JSONArray getRefundDocsForERPInit(List<SortListObject> lists,
			String merchantId) throws Exception {
		return refundService.getRefundDocsForERPInit(lists, merchantId);
	}

	public JSONObject modifyRefundDocInfo(JSONObject jRefund) throws Exception {
		return this.refundService.modifyRefundDocInfo(jRefund);
	}

	/**
	 * Hand-on, hand-off and ledger transfer go to the hand-on/off service; transferOrderLedger
	 * reaches it through orderTransferLedger.
	 */
	@Override
	public JSONObject handOnOrder(JSONArray orderList, String mid)
			throws Exception {
		return this.orderHandOnOffService.handOnOrder(orderList, mid);
	}

	@Override
	public JSONObject handOffOrder(JSONArray orderList, String mid)
			throws Exception {
		return this.orderHandOnOffService.handOffOrder(orderList, mid);
	}

	@Override
	public JSONObject transferOrderLedger(String targetOrderAliasCode,
			JSONArray sourceAliasCodeArray, String merId) throws Exception {
		return this.orderHandOnOffService.orderTransferLedger(
				targetOrderAliasCode, sourceAliasCodeArray, merId);
	}

	public void setOrderHandOnOffService(
			ExtOrderHandOnOffService orderHandOnOffService) {
		this.orderHandOnOffService = orderHandOnOffService;
	}

	@Override
	public boolean cancelPackage(String aliasCode, String merchantId,
			String cancelType) throws Exception {
		return this.packageService.cancelPackage(aliasCode, merchantId,
				cancelType);
	}

	@Override
	public boolean modifyPackageInfo(String aliasCode, String merchantId,
			String cancelType, JSONObject jOrderUpdateContent) throws Exception {
		return this.packageService.modifyPackageInfo(aliasCode, merchantId,
				cancelType, jOrderUpdateContent);
	}

	@Override
	public JSONObject returnCoupon(String merchantId, JSONArray jReturnCoupons,
			boolean isLocalHost) throws Exception {
		return this.refundService.returnCoupon(merchantId, jReturnCoupons,
				isLocalHost);
	}

	/**
	 * Synchronized on this instance, as returnEWallet is, so integral and e-wallet returns on the
	 * same service object run one at a time across both methods; returnCoupon is not synchronized.
	 */
	@Override
	public synchronized JSONObject returnIntegral(String merchantId,
			JSONArray jReturnIntegral, boolean isLocalHost) throws Exception {
		return this.refundService.returnIntegral(merchantId, jReturnIntegral,
				isLocalHost);
	}

	@Override
	public synchronized JSONObject returnEWallet(String merchantId,
			JSONArray jReturnEWallet, boolean isLocalHost) throws Exception {
		return this.refundService.returnEWallet(merchantId, jReturnEWallet,
				isLocalHost);
	}

	/**
	 * Ids come from the engine's generator for the transferInfo sequence, prefixed with trans_.
	 */
	public String getTransferNewId() throws Exception {
		String id = "trans_" + pigeon.getIdGenerator().getId("transferInfo");
		return id;
	}

	/**
	 * Assigns an id when the payload has none and stamps createTime, overwriting any earlier
	 * value; both changes are made on the caller's object. It then adds the id to
	 * user_transferInfoList, stores the JSON under the id, and finally queues the id, so the
	 * content is saved before any queue consumer sees the id.
	 */
	@Override
	public void saveTransferInfo(JSONObject jTransferInfo) throws Exception {
		String id = jTransferInfo.optString("id");
		if (StringUtils.isBlank(id)) {
			id = getTransferNewId();
		}
		jTransferInfo.put("id", id);
		jTransferInfo.put("createTime", String.valueOf(System.currentTimeMillis()));
		String listName = "user_transferInfoList";

		SortListObject sObj = new SortListObject();
		sObj.setObjid(id);
		// Every transfer entry gets the same fixed key, so the key does not tell entries apart.
		sObj.setKey("100");
		getList(listName).add(sObj);
		pigeon.getFlexObjectFactory().saveContent(id, jTransferInfo.toString());
		addTransferInfoQueue(id);
	}

	@Override
	public void addTransferInfoQueue(String objId) throws Exception {
		if (transferQueueService != null) {
			transferQueueService.addQueue(objId);
		}
	}

	/**
	 * Null when nothing is stored under the id.
	 */
	@Override
	public JSONObject getTransferInfo(String id) throws Exception {
		String s = pigeon.getFlexObjectFactory().getContent(id);
		if (StringUtils.isBlank(s)) {
			return null;
		}
		return new JSONObject(s);
	}

	public void setTransferQueueService(IQueueService transferQueueService) {
		this.transferQueueService = transferQueueService;
	}

	@Override
	public IQueueService getTransferQueueService() {
		return transferQueueService;
	}

	/**
	 * Order and return exports for this ERP variant are built by the order and after-sales
	 * services.
	 */
	@Override
	public JSONObject getOrdersWithAngJieERP(List<SortListObject> lists,
			String merchantId) throws Exception {
		return orderService.getOrdersWithAngJieERP(lists, merchantId);
	}

	/**
	 * Unlike the one-argument overload, this records the order through orderService with a type.
	 */
	@Override
	public void addRecordOrder(String objId, String type) throws Exception {
		orderService.addRecordOrder(objId, type);
	}

	@Override
	public JSONObject getReturnOrdersWithAngJieERP(List<SortListObject> lists,
			String merchantId) throws Exception {
		return afterService.getReturnOrderWithAngJieERP(lists, merchantId);
	}
}
