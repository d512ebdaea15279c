/*
 * Keeps stored-value cards as JSON objects in the pigeon engine, keyed by id, and keeps each
 * card's spendable balance in a separate atomic counter. It also indexes card ids in several named
 * sorted lists: per batch, per type and merchant, per user, usable (Y) or unusable (N) per batch,
 * card number per type, and transaction records per card. Creating a card writes the JSON, seeds
 * the counter, fills the lists and queues indexing. Later saves rewrite the JSON under a per-card
 * lock and move the card between its batch's Y and N lists. Bulk state changes sort, lock, check,
 * update, log and unlock the cards; balance changes lock the counter, check bounds, increment it
 * and record a transaction.
 */
package net.taltevan.isone.modules.storedcard.service.impl;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.DigestUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.commons.WebCacheGlobal;
import net.taltevan.isone.lucene.task.StoredCardIndexingTask;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.log.ObjectLogHelper;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.storedcard.bean.SCTransactionRecord;
import net.taltevan.isone.modules.storedcard.bean.StoredCard;
import net.taltevan.isone.modules.storedcard.bean.StoredCardState;
import net.taltevan.isone.modules.storedcard.service.IStoredCardService;
import net.taltevan.isone.modules.storedcard.service.utils.StoredCardComparator;
import net.taltevan.isone.modules.storedcard.service.utils.StoredCardHelper;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.flexobject.FlexObjectEntry;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.resourcelock.IResourceLock;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 
 * 提供存储卡逻辑实现
 * 
 */
public class StoredCardServiceImpl implements IStoredCardService {
	/**
	 * Every method here reads or writes through this engine (objects, lists, locks, counters, id
	 * generator), so setPigeon must be called before any other method.
	 */
	IPigeonEngine pigeon;

	/* 
	 * 获取存储卡 ID
	 */
	@Override
	public String getId(String objTypeId, String cardNumber) throws Exception {
		// Example: type "t1" and number "0001" give "stCard_t1_0001"; addStoredCard uses this only
		// when a card arrives without an id.
		return "stCard_" + objTypeId + "_" + cardNumber;
	}

	/* 
	 * 获取存储卡卡号唯一的list
	 */
	ISortList getStoredCardNumberUniqueList(String objTypeId) throws Exception {
		// Each card type has its own list, so the same number can be registered under two
		// different types.
		String listName = "storedCardNumberUnique_" + objTypeId;
		return pigeon.getListFactory().getList(listName, true);
	}

	/* 
	 * 将卡号放入存储卡卡号唯一的list
	 */
	void addToStoredCardNumberUniqueList(String objTypeId, String cardNumber)
			throws Exception {
		SortListObject sobj = new SortListObject();
		// Object id and key are both the card number, which is what lets checkCardNumberUnique
		// find it with getSortListObject(cardNumber).
		sobj.setObjid(cardNumber);
		sobj.setKey(cardNumber);
		this.getStoredCardNumberUniqueList(objTypeId).add(sobj);
	}

	/* 
	 * 将指定id的storedCard放入列表中
	 */
	void addStoredCardToList(final StoredCard storedCard) throws Exception {
		SortListObject sobj = new SortListObject();
		sobj.setObjid(storedCard.getId());
		// Keyed by the create time in reverse-comparable form with width 13, unlike
		// addToUserStoredCardList, which uses the plain comparable form.
		sobj.setKey(CommonTools.getRevertComparableString(
				storedCard.getCreateTime(), 13));
		// The same entry goes into the batch list and the type-and-merchant list.
		this.getStoredCardList(storedCard.getBatchId()).add(sobj);
		this.getStoredCardList(storedCard.getObjType(),
				storedCard.getMerchantId()).add(sobj);

		// 将该存储卡放置入总部的列表中
		if (!StringUtils.equals("head_merchant", storedCard.getMerchantId())) {
			this.getStoredCardList(storedCard.getObjType(), "head_merchant")
					.add(sobj);
		}
	}

	/* 
	 * 添加存储卡
	 */
	@Override	
	public synchronized String addStoredCard(final StoredCard storedCard) throws Exception {
		// A caller-supplied id is kept; the type-and-number id is derived only when the id is
		// blank.
		if (StringUtils.isBlank(storedCard.getId())) {
			storedCard.setId(getId(storedCard.getObjType(),
					storedCard.getCardNumber()));
		}

		long currTime = System.currentTimeMillis();
		// An existing create time is kept, which also keeps the card's sort keys stable, while the
		// last modify time is always reset.
		if (storedCard.getCreateTime() == null) {
			storedCard.setCreateTime(currTime);
		}
		storedCard.setLastModifyTime(currTime);

		// addContent is used for a new object, whereas updateStoredCard overwrites with saveBytes.
		pigeon.getFlexObjectFactory().addContent(storedCard.getId(),
				Util.beanToJson(storedCard));

		// A card without a face value starts with a zero balance counter.
		Long balance = storedCard.getMoney();
		if (balance == null) {
			balance = 0L;
		} 
		// The long value is narrowed to int here because createAndSetBalance takes an int amount.
		int balanceInt = BigDecimal.valueOf(balance)
				.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();

		// From now on the live balance is the counter, not the money field;
		// updateStoredCardBalance uses money only as an upper bound.
		this.createAndSetBalance(storedCard.getId(), balanceInt);
		addStoredCardToList(storedCard);
		addToStoredCardNumberUniqueList(storedCard.getObjType(),
				storedCard.getCardNumber());

		// At creation only usable cards (not frozen, not invalid, not distributed) go into the Y
		// list; unusable cards are not put into N until a later updateStoredCard.
		if (checkCardState(storedCard)) {
			addToStoredCardAbleUseList(storedCard.getBatchId(),
					storedCard.getId(), "Y");
		}

		this.addIndexingQue(storedCard.getId());
		return storedCard.getId();
    }
	
	/**
	 * True only when all three fields map to their NO constants through the enum get lookups; a
	 * card in any other state counts as unusable.
	 */
	private boolean checkCardState(StoredCard storedCard) {
		StoredCardState.FROZEN frozen = StoredCardState.FROZEN.NO;
		StoredCardState.INVALID invalid = StoredCardState.INVALID.NO;
		StoredCardState.DISTRIBUTION distribution = StoredCardState.DISTRIBUTION.NO;

		if (frozen.equals(StoredCardState.FROZEN.get(storedCard.getFrozen()))
				&& invalid.equals(StoredCardState.INVALID.get(storedCard
						.getInvalid()))
				&& distribution.equals(StoredCardState.DISTRIBUTION
						.get(storedCard.getDistribution()))) {
			return true;
		}

		return false;
	}

	/**
	 * Adding is idempotent: an entry already present returns early, so repeated dispatches never
	 * duplicate a card in the list.
	 */
	private void addToStoredCardAbleUseList(String cardBatchId, String objId,
			String status) throws Exception {
		ISortList sortList = getAbleUseListFromStoredCardBatch(cardBatchId,
				status);
		SortListObject existingObj = sortList.getSortListObject(objId);

		if (existingObj != null) {
			return;
		}

		SortListObject sobj = new SortListObject();
		sobj.setObjid(objId);
		sobj.setKey(objId);
		sortList.add(sobj);
	}

	/**
	 * Removing a card that is not in the list is a no-op.
	 */
	private void removeStoredCardBatchAbleUseList(String cardBatchId,
			String objId, String status) throws Exception {
		ISortList sortList = getAbleUseListFromStoredCardBatch(cardBatchId,
				status);
		SortListObject existingObj = sortList.getSortListObject(objId);
		if (existingObj != null) {
			sortList.delete(existingObj);
		}
	}

	@Override
	public void updateStoredCard(final StoredCard storedCard) throws Exception {

		// A card with a blank id is neither locked, saved nor reindexed; the call returns
		// silently.
		if (StringUtils.isNotBlank(storedCard.getId())) {
			pigeon.getLock().Lock(storedCard.getId());
			try {
				storedCard.setLastModifyTime(System.currentTimeMillis());
				// saveBytes overwrites the whole JSON, so the bean passed in must be complete, as
				// one loaded by getStoredCard is.
				pigeon.getFlexObjectFactory().saveBytes(storedCard.getId(),
						Util.beanToJson(storedCard));
				this.addIndexingQue(storedCard.getId());

				// Done inside the lock so the Y/N membership is recomputed from the state just
				// saved.
				dispatchToAbleUseList(storedCard);
			} finally {
				pigeon.getLock().Unlock(storedCard.getId());
			}
		}
	}

	/**
	 * After this runs the card sits in exactly one of the batch's two lists, whichever it was in
	 * before.
	 */
	private void dispatchToAbleUseList(StoredCard storedCard) throws Exception {
		// 未冻结、未作废、未分配的卡放入可用列表(Y)，否则放入不可用列表(N)
		if (checkCardState(storedCard)) {
			addToStoredCardAbleUseList(storedCard.getBatchId(),
					storedCard.getId(), "Y");
			removeStoredCardBatchAbleUseList(storedCard.getBatchId(),
					storedCard.getId(), "N");
		} else {
			addToStoredCardAbleUseList(storedCard.getBatchId(),
					storedCard.getId(), "N");
			removeStoredCardBatchAbleUseList(storedCard.getBatchId(),
					storedCard.getId(), "Y");
		}
	}

	@Override
	public StoredCard getStoredCard(String id) throws Exception {
		// Returns null both for a blank id and for an id with no stored bytes.
		if (StringUtils.isBlank(id)) {
			return null;
		}
		byte[] bytes = pigeon.getFlexObjectFactory().getBytes(id);
		if (bytes == null || bytes.length == 0) {
			return null;
		}
		StoredCard storedCard = (StoredCard) Util.bytesToBean(bytes,
				StoredCard.class);
		return storedCard;
	}

	@Override
	public List<StoredCard> getStoredCardByIds(List<String> ids)
			throws Exception {
		// Empty entries are skipped, so the result can be shorter than ids and its positions need
		// not match ids.
		List<FlexObjectEntry> flexObjects = pigeon.getFlexObjectFactory()
				.getFlexObjects(ids);
		Vector result = new Vector();
		for (int i = 0; i < flexObjects.size(); i++) {
			FlexObjectEntry flexObject = flexObjects.get(i);
			if (FlexObjectEntry.isEmpty(flexObject)) {
				continue;
			}
			StoredCard storedCard = (StoredCard) Util.bytesToBean(
					flexObject.getBytes(), StoredCard.class);
			result.add(storedCard);
		}
		return result;
	}

	@Override
	public void addToUserStoredCardList(StoredCard storedCard, String userId)
			throws Exception {
		SortListObject sobj = new SortListObject();
		sobj.setObjid(storedCard.getId());
		// Keyed by the plain comparable create time with width 13, unlike the reverse-comparable
		// key used in addStoredCardToList.
		sobj.setKey(CommonTools.getComparableString(storedCard.getCreateTime(),
				13));

		this.getUserStoredCards(userId).add(sobj);
	}

	@Override
	public void addToLogs(String objId, String oldValue, String newValue,
			String reason, String ip, String modifyUserId) {
		// Any failure while building or writing the log is only printed, never rethrown, so a
		// caller's update is not undone by a logging error.
		try {
			JSONObject objectLog = new JSONObject();

			// The log stores the modifier's real name resolved through the user service, not the
			// user id.
			JSONObject jLogUser = IsoneModulesEngine.userService.getUser(modifyUserId);
			String realNameStr = UserUtil.getRealName(jLogUser);
			objectLog.put("modifyUser", realNameStr);
			objectLog.put("modifyTime",
					String.valueOf(System.currentTimeMillis()));

			objectLog.put("ip", ip);
			objectLog.put("description", reason);
			objectLog.put("oldValue", oldValue);
			objectLog.put("newValue", newValue);

			ObjectLogHelper.addLog("objectLog", objId,
					"ObjLogType_storedCard_update", objectLog);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void addIndexingQue(String objId) throws Exception {
		// Only queues the id; the indexing task processes it later.
		StoredCardIndexingTask.addTaskQueue(objId);
	}

	@Override
	public IResourceLock getLock() {
		return this.pigeon.getLock();
	}

	/** 返回json**/
	private JSONObject setResultInfo(String status, String msg) {
		// Results across this class use status "0" for success and negative codes for the
		// different failures, with a message in msg.
		JSONObject jResult = new JSONObject();
		try {
			jResult.put("status", status);
			jResult.put("msg", msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jResult;
	}

	/** 修改保存状态 **/
	private void updateState(List<StoredCard> storedCardList, int state,
			String operatorId, String oldValue, String newValue,
			String reason, String objType) throws Exception {
		// Each card is changed, saved through updateStoredCard (which also re-dispatches its Y/N
		// list membership), and logged with the same old and new labels.
		for (StoredCard storedCard : storedCardList) {
			// An objType matching none of the four branches changes no field but the card is still
			// saved and logged.
			if ("activated".equals(objType)) {
				storedCard.setActivated(state);
				// Only activation also stamps a time.
				storedCard.setActivatedTime(System.currentTimeMillis());
			} else if ("distribution".equals(objType)) {
				storedCard.setDistribution(state);
			} else if ("frozen".equals(objType)) {
				storedCard.setFrozen(state);
			} else if ("invalid".equals(objType)) {
				storedCard.setInvalid(state);
			}

			storedCard.setModifyUserId(operatorId);
			updateStoredCard(storedCard);

			// The IP is read from a shared flex-object entry under the httpRequest_ip name rather
			// than passed in.
			String ip = pigeon.getFlexObjectFactory().getContent(
					WebCacheGlobal.httpRequest_ip.name());
			addToLogs(storedCard.getId(), oldValue, newValue, reason, ip,
					operatorId);
		}
	}

	/*** 校验所选卡是否都不处于目标状态 ***/
	private boolean checkStoredCardState(List<StoredCard> storedCardList,
			int checkState, String objType) throws Exception {
		// Passes only when no card already has checkState for the named field; for example,
		// freezing three cards where the second already holds FROZEN.YES.key stops at the second
		// and returns false. A null field throws NullPointerException when unboxed, which the bulk
		// callers catch and report as -3.
		boolean isPass = true;

		for (StoredCard storedCard : storedCardList) {
			if ("activated".equals(objType)) {
				Integer state = storedCard.getActivated();
				if (checkState != state) {
					continue;
				}
				isPass = false;
				break;
			} else if ("distribution".equals(objType)) {
				Integer state = storedCard.getDistribution();
				if (checkState != state) {
					continue;
				}
				isPass = false;
				break;
			} else if ("frozen".equals(objType)) {
				Integer state = storedCard.getFrozen();
				if (checkState != state) {
					continue;
				}
				isPass = false;
				break;
			} else if ("invalid".equals(objType)) {
				Integer state = storedCard.getInvalid();
				if (checkState != state) {
					continue;
				}
				isPass = false;
				break;
			}
		}

		return isPass;
	}

	@Override
	public JSONObject activatedStoredCard(List<String> ids,
			String operatorId, String reason)
			throws Exception {
		// A null or empty id list returns -1 without loading or locking anything.
		if (ids == null || ids.size() == 0) {
			return setResultInfo("-1", "设置激活状态失败");
		}

		// Ids that do not resolve to a card are dropped, and the list is built before the try so
		// the finally block unlocks exactly the cards that were loaded.
		List<StoredCard> storedCardList = getStoredCardByIds(ids);

		try {
			// Sorting before locking gives the lock acquisitions the comparator's fixed order.
			Collections.sort(storedCardList, new StoredCardComparator());
			for (StoredCard storedCard : storedCardList) {
				pigeon.getLock().Lock(storedCard.getId());
			}
			// The check runs only after every card is locked, so the state it sees cannot be
			// changed in between by another caller using the same locks.
			boolean isPass = checkStoredCardState(storedCardList,
					StoredCardState.ACTIVATED.YES.key, "activated");

			// On -2 no card has been written yet because the check comes before any update; the
			// finally block still unlocks every card.
			if (!isPass) {
				return setResultInfo("-2", "选择的状态不一致,含有已激活状态");
			} else {
				updateState(storedCardList, StoredCardState.ACTIVATED.YES.key, operatorId,
						"未激活", "已激活", reason,"activated");
			}
		} catch (Exception e) {
			e.printStackTrace();
			return setResultInfo("-3", "出现异常:" + e.getMessage());
		} finally {
			for (StoredCard storedCard : storedCardList) {
				pigeon.getLock().Unlock(storedCard.getId());
			}
		}

		return setResultInfo("0", "设置激活状态成功");
	}

	@Override
	public JSONObject distributionStoredCard(List<String> ids, String operatorId, String reason) throws Exception {
		if (ids == null || ids.size() == 0) {
			return setResultInfo("-1", "设置分配状态失败");
		}

		// Same sort, lock, check, update and unlock sequence as activatedStoredCard.
		List<StoredCard> storedCardList = getStoredCardByIds(ids);

		try {
			Collections.sort(storedCardList, new StoredCardComparator());
			for (StoredCard storedCard : storedCardList) {
				pigeon.getLock().Lock(storedCard.getId());
			}
			boolean isPass = checkStoredCardState(storedCardList,
					StoredCardState.DISTRIBUTION.YES.key, "distribution");

			if (!isPass) {
				return setResultInfo("-2", "选择的状态不一致,含有已分配状态");
			} else {
				// Once distributed, a card fails checkCardState, so updateStoredCard moves it from
				// the batch's Y list to N.
				updateState(storedCardList, StoredCardState.DISTRIBUTION.YES.key,
						operatorId, "未分配", "已分配", reason, "distribution");
			}

		} catch (Exception e) {
			e.printStackTrace();
			return setResultInfo("-3", "出现异常:" + e.getMessage());
		} finally {
			for (StoredCard storedCard : storedCardList) {
				pigeon.getLock().Unlock(storedCard.getId());
			}
		}

		return setResultInfo("0", "设置分配状态成功");
	}

	@Override
	public JSONObject freezeStoredCard(List<String> ids,
			String operatorId, String reason)
			throws Exception {
		if (ids == null || ids.size() == 0) {
			return setResultInfo("-1", "设置冻结状态失败");
		}
		List<StoredCard> storedCardList = getStoredCardByIds(ids);

		try {
			Collections.sort(storedCardList, new StoredCardComparator());
			for (StoredCard storedCard : storedCardList) {
				pigeon.getLock().Lock(storedCard.getId());
			}
			// Freezing likewise makes checkCardState fail, so each frozen card moves to the N list
			// on save.
			boolean isPass = checkStoredCardState(storedCardList,
					StoredCardState.FROZEN.YES.key, "frozen");
			if (!isPass) {
				return setResultInfo("-2", "选择的状态不一致,含有已冻结状态");
			} else {
				updateState(storedCardList, StoredCardState.FROZEN.YES.key, operatorId,
						"未冻结", "已冻结", reason, "frozen");
			}

		} catch (Exception e) {
			e.printStackTrace();
			return setResultInfo("-3", "出现异常:" + e.getMessage());
		} finally {
			for (StoredCard storedCard : storedCardList) {
				pigeon.getLock().Unlock(storedCard.getId());
			}
		}

		return setResultInfo("0", "设置冻结状态成功");
	}

	@Override
	public JSONObject unFreezeStoredCard(List<String> ids,
			String operatorId, String reason)
			throws Exception {
		if (ids == null || ids.size() == 0) {
			return setResultInfo("-1", "设置解冻态失败");
		}
		List<StoredCard> storedCardList = getStoredCardByIds(ids);

		try {
			Collections.sort(storedCardList, new StoredCardComparator());
			for (StoredCard storedCard : storedCardList) {
				pigeon.getLock().Lock(storedCard.getId());
			}
			// Unfreezing is rejected if any selected card already holds FROZEN.NO.key; on success,
			// cards that are also not invalid and not distributed return to the Y list.
			boolean isPass = checkStoredCardState(storedCardList, StoredCardState.FROZEN.NO.key,
					"frozen");
			if (!isPass) {
				return setResultInfo("-2", "选择的状态不一致,含有已解冻状态");
			} else {
				updateState(storedCardList, StoredCardState.FROZEN.NO.key, operatorId, "未解冻",
						"已解冻", reason,"frozen");
			}

		} catch (Exception e) {
			e.printStackTrace();
			return setResultInfo("-3", "出现异常:" + e.getMessage());
		} finally {
			for (StoredCard storedCard : storedCardList) {
				pigeon.getLock().Unlock(storedCard.getId());
			}
		}

		return setResultInfo("0", "设置解冻状态成功");
	}

	@Override
	public JSONObject invalidStoredCard(List<String> ids,String operatorId,
			String reason)
			throws Exception {
		if (ids == null || ids.size() == 0) {
			return setResultInfo("-1", "设置作废状态失败");
		}
		List<StoredCard> storedCardList = getStoredCardByIds(ids);

		try {
			Collections.sort(storedCardList, new StoredCardComparator());
			for (StoredCard storedCard : storedCardList) {
				pigeon.getLock().Lock(storedCard.getId());
			}
			// Invalidated cards fail checkCardState and therefore move to the N list on save.
			boolean isPass = checkStoredCardState(storedCardList, StoredCardState.INVALID.YES.key,
					"invalid");
			if (!isPass) {
				return setResultInfo("-2", "选择的状态不一致,含有已作废状态");
			} else {
				updateState(storedCardList, StoredCardState.INVALID.YES.key, operatorId, "未作废",
						"已作废", reason, "invalid");
			}

		} catch (Exception e) {
			e.printStackTrace();
			return setResultInfo("-3", "出现异常:" + e.getMessage());
		} finally {
			for (StoredCard storedCard : storedCardList) {
				pigeon.getLock().Unlock(storedCard.getId());
			}
		}

		return setResultInfo("0", "设置作废状态成功");
	}	
	
	@Override
	public JSONObject modifyStoredCardEffectedTime(List<String> ids,
			String beginTime, String endTime,  String operatorId,
			String reason) throws Exception {
		// Blank ids or either blank time returns -1; times are epoch-millisecond strings, and a
		// non-numeric one makes parseLong throw out of this method.
		if (ids == null || ids.size() == 0 || StringUtils.isBlank(beginTime)
				|| StringUtils.isBlank(endTime)) {
			return setResultInfo("-1", "修改失败");
		}

		long beginTimeLong = Long.parseLong(beginTime);
		long endTimeLong = Long.parseLong(endTime);
		String oldBeginTime = "";
		String oldEndTime = "";
		String newTime = "";
	
		List<StoredCard> storedCardList = getStoredCardByIds(ids);

		// Unlike the bulk state changes, no locks are taken across the list and no state is
		// checked; each card is locked only inside updateStoredCard.
		for (StoredCard storedCard : storedCardList) {
			oldBeginTime = DateUtil
					.getLongDate(storedCard.getEffectiveBegin());
			oldEndTime = DateUtil.getLongDate(storedCard.getEffectiveEnd());

			// The logged old value reads "begin至end" from the card's previous dates; the new value
			// is built the same way from the new times.
			oldBeginTime = oldBeginTime + "至" + oldEndTime;

			storedCard.setEffectiveBegin(beginTimeLong);
			storedCard.setEffectiveEnd(endTimeLong);

			storedCard.setModifyUserId(operatorId);
			updateStoredCard(storedCard);

			newTime = DateUtil.getLongDate(beginTimeLong);
			newTime = newTime + "至" + DateUtil.getLongDate(endTimeLong);
			
			String ip = pigeon.getFlexObjectFactory().getContent(
					WebCacheGlobal.httpRequest_ip.name());
			addToLogs(storedCard.getId(), oldBeginTime, newTime, reason, ip,
					operatorId);
		}

		return setResultInfo("0", "修改成功");
	}

	@Override
	public JSONObject resetStoredCardPwd(String newPwd, List<String> ids,
			String operatorId, String reason) 
					throws Exception {
		if (ids == null || ids.size() == 0 || StringUtils.isBlank(newPwd)) {
			return setResultInfo("-1", "修改失败");
		}
		
		String ran = "";
		String passran = "";
		String passwordsha = "";
		
		List<StoredCard> storedCardList = getStoredCardByIds(ids);

		for (StoredCard storedCard : storedCardList) {
			// Each card gets its own salt, the text of a SecureRandom double; the stored hash is
			// the SHA digest of the new password followed by that salt, so verifying needs both
			// pwdRandom and pwdHash.
			ran = String.valueOf(new SecureRandom().nextDouble());
			passran = newPwd + ran;
			passwordsha = DigestUtil.digestString(passran, "SHA");

			storedCard.setPwdRandom(ran);
			storedCard.setPwdHash(passwordsha);
			
			storedCard.setModifyUserId(operatorId);
			updateStoredCard(storedCard);
			
			String ip = pigeon.getFlexObjectFactory().getContent(
					WebCacheGlobal.httpRequest_ip.name());
			// Only the label "修改密码" is logged, never the password or its hash.
			addToLogs(storedCard.getId(), "", "修改密码" , reason, ip,
					operatorId);
		}
		
		return setResultInfo("0", "修改成功");		
	}	
	
	/* 
	 * 获取批次的卡列表 Y 可使用的卡号   N 不可使用的卡号 
	 */
	@Override
	public ISortList getAbleUseListFromStoredCardBatch(String cardBatchId,
			String status) throws Exception {
		// Example: batch "b7" with status "Y" names the list "ableUseStoredCardBatchList_b7_Y".
		String listName = "ableUseStoredCardBatchList_" + cardBatchId + "_"
				+ status;
		return pigeon.getListFactory().getList(listName, true);
	}

	/* 
	 * 根据卡批次号获取卡列表
	 */
	@Override
	public ISortList getStoredCardList(String cardBatchId) throws Exception {
		String listName = "storedCard_" + cardBatchId;
		return pigeon.getListFactory().getList(listName, true);
	}

	/* 
	 * 根据 卡类型、商家号获取卡列表
	 */
	@Override
	public ISortList getStoredCardList(String objType, String merchantId)
			throws Exception {
		String listName = "allStoredCardList_" + objType + "_" + merchantId;
		return pigeon.getListFactory().getList(listName, true);
	}

	/* 
	 * 根据用户id，获取用户绑定的卡列表
	 */
	@Override
	public ISortList getUserStoredCards(String objId) throws Exception {
		String listName = "userSTCards_" + objId;
		return pigeon.getListFactory().getList(listName, true);
	}

	/* 
	 * 根据卡id，获取交易记录列表
	 */
	@Override
	public ISortList getTransactionRecordList(String cardId) throws Exception {
		// There is no separator between the prefix and the card id.
		String listName = "SCardTranRecords" + cardId;
		return pigeon.getListFactory().getList(listName, true);
	}

	private String getAtomId(String cardId) {
		// The counter id doubles as the lock id for balance changes, so createAndSetBalance and
		// updateStoredCardBalance exclude each other per card.
		return "cardAtom_" + cardId;
	}

	/* 
	 * 创建原子操作并设置可用金额
	 */
	private boolean createAndSetBalance(String cardId, int amount)
			throws Exception {
		String atomId = getAtomId(cardId);
		pigeon.getLock().Lock(atomId);
		try {
			return pigeon.getAtom().createAndSet(atomId, amount);
		} finally {
			pigeon.getLock().Unlock(atomId);
		}
	}
	
	/* 
	 * 获取指定ID的原子操作金额
	 */
	@Override
	public long getStoredCardBalance(String cardId) throws Exception {
		String atomId = getAtomId(cardId);
		Long balance = pigeon.getAtom().get(atomId);
		// A missing counter reads as 0 here, whereas updateStoredCardBalance treats a missing
		// counter as error -1.
		return balance != null ? balance : 0;
	}

	/* 
	 * 获取指定ID交易记录
	 */	
	@Override
	public SCTransactionRecord getTransactionRecord(String id) throws Exception {
		if (StringUtils.isBlank(id)) {
			return null;
		}
		byte[] bytes = pigeon.getFlexObjectFactory().getBytes(id);
		if (bytes == null || bytes.length == 0) {
			return null;
		}
		SCTransactionRecord transactionRecord = (SCTransactionRecord) Util
				.bytesToBean(bytes, SCTransactionRecord.class);
		return transactionRecord;
	}
	
	/* 
	 * 获取存储卡交易记录 ID
	 */
	private String getTransactionRecordNewId() throws Exception {
		// Record ids are sequential values from the id generator under "transactionRecords_SCard".
		String id = "SCRecord_"
				+ this.pigeon.getIdGenerator().getId(
						"transactionRecords_SCard");
		return id;
	}
	
	/* 
	 * 将交易记录放入该卡的交易记录列表
	 */
	private void addToTransactionRecordList(
			final SCTransactionRecord transactionRecord)
			throws Exception {
		SortListObject sobj = new SortListObject();
		sobj.setObjid(transactionRecord.getId());
		// Records for a card are keyed by transaction time in reverse-comparable form with width
		// 13.
		sobj.setKey(CommonTools.getRevertComparableString(
				transactionRecord.getTransactionTime(), 13));

		this.getTransactionRecordList(transactionRecord.getObjId()).add(sobj);
	}
	
	/* 
	 * 添加存储卡交易记录，返回交易记录 ID
	 */
	@Override
	public String addTransactionRecord(String cardId, String transactionType,
			long transactionAmount,String operatorId,String reason, String orderAliasCode,
			String merchantId) throws Exception {
		SCTransactionRecord transactionRecord = new SCTransactionRecord();
		transactionRecord.setId(this.getTransactionRecordNewId());
		transactionRecord.setObjId(cardId);
		transactionRecord.setTransactionType(transactionType);
		transactionRecord.setReason(reason);
		transactionRecord.setOperatorId(operatorId);
		if (StringUtils.isNotBlank(orderAliasCode)) {
			transactionRecord.setOrderAliasCode(orderAliasCode);
		}
		if (StringUtils.isNotBlank(merchantId)) {
			transactionRecord.setMerchantId(merchantId);
		}
		
		transactionRecord.setTransactionTime(System.currentTimeMillis());
		// The balance is read after the counter has been changed, so it is the after amount and
		// the before amount is derived: a balance of 1500 after an amount of -500 gives before
		// 2000.
		long balanceAmount = this.getStoredCardBalance(cardId);
		
		transactionRecord.setBeforeAmount(PriceUtil.getMoneyValue(balanceAmount
				- transactionAmount));
		transactionRecord.setTransactionAmount(PriceUtil
				.getMoneyValue(transactionAmount));
		transactionRecord.setAfterAmount(PriceUtil
				.getMoneyValue(balanceAmount));

		pigeon.getFlexObjectFactory().addContent(transactionRecord.getId(),
				Util.beanToJson(transactionRecord));
		this.addToTransactionRecordList(transactionRecord);
		return transactionRecord.getId();
	}
	
	/* 
	 * 根据交易记录ID列表获取交易记录
	 */
	@Override
	public List<SCTransactionRecord> getTransactionRecordListByIds(
			List<String> ids) throws Exception {

		List<FlexObjectEntry> flexObjects = pigeon.getFlexObjectFactory()
				.getFlexObjects(ids);
		Vector result = new Vector();
		for (int i = 0; i < flexObjects.size(); i++) {
			FlexObjectEntry flexObject = flexObjects.get(i);
			if (FlexObjectEntry.isEmpty(flexObject)) {
				continue;
			}
			SCTransactionRecord transactionRecord = (SCTransactionRecord) Util
					.bytesToBean(flexObject.getBytes(),
							SCTransactionRecord.class);
			result.add(transactionRecord);
		}
		return result;
	}		

	@Override
	public JSONObject bindUserByScTypeId(List<String> userIds,
			String scTypeId, int amount,String reason, String operatorId)
			throws Exception {
		// Example: 3 users with amount 2 need 6 usable cards of the type.
		int total = userIds.size() * amount;
		List<String> sCardIds = StoredCardHelper.getAbleStoredCardIds(scTypeId,
				total);
		// No cards at all gives -1; fewer than the total gives -2 before anything is locked.
		if (sCardIds.size() == 0) {
			return this.setResultInfo("-1", "此活动类型未生成有卡");
		} else if (sCardIds.size() < total) {
			return this.setResultInfo("-2", "卡数量不足");
		}

		List<StoredCard> storedCardList = IsoneModulesEngine.storedCardService
				.getStoredCardByIds(sCardIds);

		try {
			Collections.sort(storedCardList, new StoredCardComparator());
			for (StoredCard storedCard : storedCardList) {
				pigeon.getLock().Lock(storedCard.getId());
			}
			// Here a true result from the helper rejects the batch with -3, before any card is
			// changed.
			boolean isPass = StoredCardHelper
					.checkStoredCardBindState(storedCardList);

			if (isPass) {
				return this.setResultInfo("-3", "状态验证不通过,请重试");
			} else {
				// 按顺序取卡，卡仍留在列表中以便最后统一解锁
				int cardIndex = 0;
				for (int i = 0; i < userIds.size(); i++) {
					for (int j = 0; j < amount; j++) {
						StoredCard sCard = storedCardList.get(cardIndex);
						if (sCard != null) {
							cardIndex++;

							sCard.setBindUserId(userIds.get(i));
							// Marking the card distributed makes it unusable, so the following
							// updateStoredCard moves it to the batch's N list.
							sCard.setDistribution(StoredCardState.DISTRIBUTION.YES.key);
							addToUserStoredCardList(sCard, userIds.get(i));
							updateStoredCard(sCard);
							String ip = pigeon.getFlexObjectFactory()
									.getContent(
											WebCacheGlobal.httpRequest_ip
													.name());
							addToLogs(sCard.getId(), "未绑定", "已绑定", reason, ip,
									operatorId);
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			return this.setResultInfo("-4", "出现异常:" + e.getMessage());
		} finally {
			for (StoredCard storedCard : storedCardList) {
				pigeon.getLock().Unlock(storedCard.getId());
			}
		}

		return this.setResultInfo("0", "绑定成功");
	}

	@Override
	public JSONObject updateStoredCardBalance(String cardId,
			String transactionType, float transactionAmount,String operatorId,
			String reason, String orderAliasCode, String merchantId)
			throws Exception {
		String atomId = getAtomId(cardId);
		// The counter's lock is held across the read, the checks, the increment and the
		// transaction record, so the recorded balance matches this change.
		pigeon.getLock().Lock(atomId);
		String logId = "";
		try {
			Long balance = pigeon.getAtom().get(atomId);
			
			// A card without a balance counter cannot be charged or topped up.
			if(balance == null){
				return this.setResultInfo("-1", "卡余额帐号不存在");
			}
			
			// The float amount is scaled to hundredths and rounded half up: 12.34f becomes 1234,
			// which absorbs the float's small binary error; negative amounts withdraw.
			long amountLong = new BigDecimal(transactionAmount).multiply(
					new BigDecimal(100)).setScale(0, BigDecimal.ROUND_HALF_UP)
					.longValue();
			// Example: a balance of 1000 with an amount of -1500 would give -500, so the call
			// returns -2.
			if (balance + amountLong < 0) {
				return this.setResultInfo("-2", "卡余额不足");
			}
			
			StoredCard storedCard = this.getStoredCard(cardId);
            Long money = storedCard.getMoney();
            
            // The card's face value caps the balance; a null money field means no cap.
            if (money != null && balance + amountLong > money) {
            	return this.setResultInfo("-2", "卡余额不能大于卡面值");
			}
            
			int minCount = 0;
			if (amountLong < 0) {
				// For a withdrawal of 500 this gives 499, so the counter must be at least 500 for
				// the decrement to leave 0 or more.
				minCount = (int) Math.abs(amountLong) - 1; // 为了检验时，大于或等于0，所以需要-1
			}
			boolean isUpdateOk = pigeon.getAtom().greaterAndInc(atomId,
					minCount, (int) amountLong);
			// The transaction record is written only after a successful increment; on success msg
			// carries the new record id instead of a message.
			if (isUpdateOk) {
				logId = this.addTransactionRecord(cardId, transactionType, amountLong,
						operatorId, reason, orderAliasCode,merchantId);
				return this.setResultInfo("0", logId);
			}
			
		} finally {
			pigeon.getLock().Unlock(atomId);
		}

		// Reached only when the conditional increment fails; the lock has already been released.
		return this.setResultInfo("-3", "修改余额失败");
	}	
	
	/* 
	 * 验证卡卡号的唯一性
	 */
	@Override
	public boolean checkCardNumberUnique(String objTypeId,String cardNumber)
			throws Exception{
		// Returns true when the number is already registered for that type, that is, when it is
		// not available.
		ISortList sortList = this.getStoredCardNumberUniqueList(objTypeId);
		SortListObject existingObj = sortList.getSortListObject(cardNumber);
		
		if(existingObj == null){
			return false;
		}
		
		return true;
	}	
	
	/* 
	 * 获取随机数唯一的ID
	 */
	private String getRandomNumberId(String objTypeId, String key) {
		// Example: type "t1" and key "k" give "t1_kstoredCard_randomNumber", with no separator
		// before the suffix.
		return objTypeId + "_" + key + "storedCard_randomNumber";
	}

	/* 
	 * 保存生成的RandomNumber
	 */
	@Override
	public void saveRandomNumber(String objTypeId, String key, String number)
			throws Exception {
		String id = getRandomNumberId(objTypeId, key);
		pigeon.getFlexObjectFactory().saveContent(id, number);
	}

	/* 
	 * 获取存储的RandomNumber
	 */
	@Override
	public String getRandomNumber98to99(String objTypeId, String key)
			throws Exception {
		// Reads back whatever saveRandomNumber stored for the same type and key.
		String id = getRandomNumberId(objTypeId, key);
		return pigeon.getFlexObjectFactory().getContent(id);
	}

	@Override
	public void addSCardNum2TrackNum(String trackNum, String sCardNumber) throws Exception{
		// The track number is lower-cased here and in getSCardNumByTrackNum, so lookups ignore
		// case; saving again for the same track number replaces the mapping.
		String key = "s2tby_" + trackNum.toLowerCase();
		JSONObject jResult = new JSONObject();
		jResult.put("id", sCardNumber);
		pigeon.getFlexObjectFactory().saveContent(key, jResult.toString());
	}
	
	/* 
	 * 根据trackNum获得存储卡卡号
	 */	
	@Override
	public String getSCardNumByTrackNum(String trackNum) throws Exception {
		// Returns an empty string when the mapping or its id is missing.
		String result = "";
		String key = "s2tby_" + trackNum.toLowerCase();
		String s = pigeon.getFlexObjectFactory().getContent(key);
		if (StringUtils.isNotBlank(s)) {
			JSONObject obj = new JSONObject(s);
			String sCardNumber = obj.optString("id");
			if (StringUtils.isNotBlank(sCardNumber)) {
				result = sCardNumber;
			}
		}
		return result;
	}
	/**
	 * 获取卡是否补录key
	 * 
	 */
	private String getMakeUpKey(String cardNumber) {
		// Keyed by card number alone, without the card type.
		return "sCard_isMakeUp_" + cardNumber;
	}	
	
	@Override
	public String getMakeUpState(String cardNumber) throws Exception{
		// Returns the raw stored content, "Y" once saveMakeUpState has run for the number.
		return pigeon.getFlexObjectFactory().getContent(getMakeUpKey(cardNumber));
	}
	
	@Override
	public void saveMakeUpState(String cardNumber) throws Exception{
		pigeon.getFlexObjectFactory().saveContent(getMakeUpKey(cardNumber), "Y");
 	}

	/**
	 * Injection point for the engine used by every other method.
	 */
	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}
}
