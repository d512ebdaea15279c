/*
 * Stores auction records in the pigeon flex-object store and keeps each auction's membership in a
 * family of sorted lists: per-merchant lists, global lists under the "head_merchant" name, and
 * lists for today, un-expired, expired and un-started auctions. Membership in a list is mirrored
 * by a side record stored under "objId@listName" whose "pos" field holds the entry's sort key.
 * Adding an entry builds a key from a position and the start time, then replaces the old entry.
 * Removing one reads the stored key, deletes that entry and clears the side record. addAuction and
 * updateAuction save the record and then route it into or out of these lists according to its
 * publish state and auction state.
 */
package net.taltevan.isone.modules.auction.impl;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.auction.AuctionUtil;
import net.taltevan.isone.modules.product.ProductUtil;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.resourcelock.IResourceLock;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalAuctionService2 {

	/**
	 * Static, so the engine and queue passed to the instance setters are shared by every instance;
	 * setPigeon must run before any store or list call, or those calls fail with a
	 * NullPointerException.
	 */
	static IPigeonEngine pigeon;
	static IQueueService queueService;
	IResourceLock locker;

	public IResourceLock getLocker() {
		return locker;
	}

	public void setLocker(IResourceLock locker) {
		this.locker = locker;
	}

	public IPigeonEngine getPigeon() {
		return pigeon;

	}

	public void setPigeon(IPigeonEngine pigeon) {
		NormalAuctionService2.pigeon = pigeon;

	}

	public void setQueueService(IQueueService queueService) {

		NormalAuctionService2.queueService = queueService;

	}

	/**
	 * Queues the id for indexing; when no queue service was set, the call does nothing.
	 */
	public void addIndexingQue(String objId) throws Exception {
		if (queueService != null) {
			queueService.addQueue(objId);
		}

	}

	/**
	 * @param jAuction
	 *            拍卖数据
	 */
	public String addAuction(JSONObject jAuction, String userId,
			String merchantId) throws Exception {

		// 得到新建拍卖的ID号
		String id = jAuction.optString("id");
		if (StringUtils.isBlank(id)) {
			id = getNewId();
		}
		// Written back so that the saved record carries the id even when a new id was generated
		// above.
		jAuction.put("id", id);

		// 保存新建拍卖
		long currentTime = System.currentTimeMillis();
		// Creation and last-modify fields start out equal, both holding the current time in
		// milliseconds as a decimal string.
		jAuction.put("createUserId", userId);
		jAuction.put("createTime", String.valueOf(currentTime));
		jAuction.put("lastModifyUserId", userId);
		jAuction.put("lastModifyTime", String.valueOf(currentTime));
		// The record must be saved before updatePublishState runs, because that method reloads it
		// through getAuction; without this save it would find nothing, return "" and leave every
		// list untouched.
		pigeon.getFlexObjectFactory().saveContent(id, jAuction.toString());

		// 默认发布状态是1
		updatePublishState(id, "1", userId, merchantId);

		// 添加到列表
		add2List(id, merchantId);
		// add2NormalList reads the position from the merchant list that add2List has just written,
		// so the two calls must stay in this order; a new auction has no side record there yet, so
		// both lists get position 100.
		add2NormalList(id, merchantId);

		addIndexingQue(id);

		return id;
	}

	/**
	 * Ids are "auc_" followed by whatever the engine's id generator returns for the "auction"
	 * name.
	 */
	public String getNewId() throws Exception {
		return "auc_" + pigeon.getIdGenerator().getId("auction");
	}

	/**
	 * Sets the publish state, saves it, then moves the auction between the list families, using
	 * its current auction state as computed by AuctionUtil.
	 */
	public String updatePublishState(String objId, String publishState,
			String userId, String merchantId) throws Exception {

		// Stays "" when the auction is missing, blank or flagged deleted, since getAuction returns
		// null in all three cases.
		String result = "";
		JSONObject jAuction = getAuction(objId);
		if (jAuction == null) {
			return result;
		}

		String auctionState = AuctionUtil.getAuctionState(jAuction);

		// 记录原发布状态和新发布状态,记录修改发布状态的用户和时间,不修改最后修改和创建的用户和时间
		String oldPublishState = jAuction.optString("publishState");
		// The result joins the old and new states with a comma, e.g. "0" changed to "1" gives
		// "0,1"; a record without a publish state gives ",1".
		result = oldPublishState + "," + publishState;
		jAuction.put("publishState", publishState);
		jAuction.put("lastModifyPublishStateUserId", userId);
		jAuction.put("lastModifyPublishStateTime",
				String.valueOf(System.currentTimeMillis()));
		pigeon.getFlexObjectFactory().saveContent(objId, jAuction.toString());

		// 商铺
		String oriMerchantId = jAuction.optString("merchantId");
		String productId = jAuction.optString("productId");

		// 发布并且未结束
		if (publishState.equals("1")
				&& (auctionState.equals("1") || auctionState.equals("0"))) {
			// 下线时间放到队列，用于检查结束拍卖
			long last = AuctionUtil.getAuctionLastTime(jAuction);
			// The end time in milliseconds is formatted to minute precision, so the auction id is
			// queued under the minute in which it ends.
			String yyyyMMddHHmm = DateUtil.getStringDate(new Timestamp(last),
					"yyyyMMddHHmm");
			IsoneModulesEngine.dateQueueService.addQueue(
					"AuctionPublishEndQue", yyyyMMddHHmm, objId);

			// 拍品不为空
			if (StringUtils.isNotBlank(productId) && auctionState.equals("1")) {
				// Only state "1" reaches the today list, and addAuctionByProduct uses objId and
				// merchantId only, never productId.
				this.addAuctionByProduct(productId, objId, merchantId);
			}

			// A published, not-ended auction must not remain in either expired list; each removal
			// returns early when the auction was never in that list.
			deleteAuctionFromExpiredList(objId);
			deleteAuctionFromMerchantExpiredList(objId, oriMerchantId);

			// 添加到未过期列表中
			add2UnExpiredList(objId, "head_merchant");

		} else {

			// Only the list for the current date is cleaned, so entries left in the lists of
			// earlier days stay where they are.
			String yyyyMMdd = DateUtil
					.getStringDate(new Date(), "yyyyMMdd");
			deleteAuctionFromTodayList(objId, yyyyMMdd);

			// 取消发布需要从未过期列表移除
			deleteAuctionFromUnExpiredList(objId);

			if (StringUtils.isNotBlank(productId)) {
				this.deleteAuctionByProduct(productId, objId);
			}

			// State "-1" is the only case that adds to the expired lists; any other unpublished
			// state just leaves them unchanged.
			if (auctionState.equals("-1")) {
				add2ExpiredList(objId);
				add2MerchantExpiredList(objId, oriMerchantId);
			}
		}

		// 添加到未开始列表
		if (auctionState.equals("0")) {
			// The un-started lists are kept in step for state "0" whatever the publish state is;
			// any other state removes the auction from both.
			add2UnStartList(objId, merchantId);
			add2UnStartList(objId, "head_merchant");
		} else {
			deleteAuctionFromUnStartList(objId, merchantId);
			deleteAuctionFromUnStartList(objId, "head_merchant");
		}

		return result;
	}

	/**
	 * @param id
	 *            拍卖id
	 * @return 拍卖数据，不存在或已删除时为null
	 */
	public JSONObject getAuction(String id) throws Exception {

		// A blank id returns null without reaching the store.
		if (StringUtils.isBlank(id)) {
			return null;

		}

		String s = pigeon.getFlexObjectFactory().getContent(id);
		if (StringUtils.isBlank(s)) {
			return null;
		}
		JSONObject jAuction = new JSONObject(s);

		// Deletion is a flag set on the record (see deleteAuction), so a flagged record reads as
		// absent here even though its content still exists.
		boolean isDeleted = jAuction.optBoolean("isDeleted");
		if (isDeleted) {
			return null;
		}

		// 设置拍卖标题
		AuctionUtil.setAuctionTitle(jAuction);

		return jAuction;

	}

	/**
	 * Despite its parameters, this only adds the auction to today's lists; productId is not read.
	 */
	private void addAuctionByProduct(String productId, String objId,
			String merchantId) throws Exception {

		// 添加到今天列表
		add2TodayList(objId, merchantId);
		add2TodayList(objId, "head_merchant");

	}

	/**
	 * 添加到今天列表(当天列表，用于首页介绍)
	 */
	public void add2TodayList(String objId, String merchantId) {
		try {
			// 原列表的位置
			String listName = this.getListName(merchantId);
			int pos = this.getPos(objId, listName);

			String yyyyMMdd = DateUtil.getStringDate(new Date(),
					"yyyyMMdd");
			String todayListName = getTodayListName(yyyyMMdd);
			// Only a merchant other than "head_merchant" (compared ignoring case) gets a
			// today-list entry; for "head_merchant" the names are computed and nothing is written.
			if (!merchantId.equalsIgnoreCase("head_merchant")) {
				updatePosByStartTime(objId, pos, todayListName);
			}

		} catch (Exception e) {
			// Failures are printed and swallowed, so callers such as updatePublishState carry on
			// even when the entry could not be written.
			e.printStackTrace();
		}

	}

	public String getListName(String merchantId) throws Exception {
		return merchantId + "_Auction";
	}

	/**
	 * Recovers an auction's numeric position in a list from the key stored in its side record.
	 */
	public int getPos(String objId, String listName) throws Exception {

		JSONObject meta = CommonTools.getObject(objId + "@" + listName,
				pigeon.getFlexObjectFactory());

		if (meta == null) {
			// 100 is the default position used both for auctions with no side record and for the
			// expired and un-started lists.
			return 100;
		}

		String key = meta.getString("pos");

		// The position is the text before the first underscore, e.g. a key of "00042_x" gives 42;
		// a non-numeric prefix makes Integer.parseInt throw.
		String[] parts = key.split("_");
		String pos = parts[0];

		int ipos = Integer.parseInt(pos);

		return ipos;
	}

	public String getTodayListName(String yyyyMMdd) throws Exception {
		String listName = yyyyMMdd + "_Auction";

		return listName;

	}

	/**
	 * Repositions objId in listName under a key made of pos and the auction's start time, read
	 * from the stored record rather than from any caller's copy.
	 */
	public void updatePosByStartTime(String objId, int pos, String listName)
			throws Exception {

		JSONObject sourceObj = CommonTools.getObject(objId,
				pigeon.getFlexObjectFactory());
		long dateTime = AuctionUtil.getAuctionStartTime(sourceObj);

		// Milliseconds are truncated to whole seconds, e.g. 5999 becomes 5, so start times within
		// the same second produce the same time part.
		dateTime = dateTime / 1000;
		String newKey = getPosKeyRevertTime(pos, dateTime);

		JSONObject meta = CommonTools.getObject(objId + "@" + listName,
				pigeon.getFlexObjectFactory());
		String oldKey = "";
		// With no side record the old key is "", so the delete below is called with an empty key
		// and a fresh side record is created.
		if (meta != null) {
			oldKey = meta.getString("pos");
		} else {
			meta = new JSONObject();
		}

		// An unchanged key (compared ignoring case) skips both the store and list writes.
		if (!newKey.equalsIgnoreCase(oldKey)) {
			SortListObject oldObj = new SortListObject();
			SortListObject newObj = new SortListObject();
			oldObj.setKey(oldKey);
			newObj.setKey(newKey);
			oldObj.setObjid(objId);
			newObj.setObjid(objId);
			meta.put("pos", newKey);

			// The side record is saved before the list is changed, so if a list call throws, the
			// side record already holds the new key.
			pigeon.getFlexObjectFactory().saveContent(objId + "@" + listName,
					meta.toString());

			ISortList list = pigeon.getListFactory().getList(listName, false);

			// The old entry is deleted before the new one is added so that the list keeps a single
			// entry for this object.
			list.delete(oldObj);
			list.add(newObj);

		}

	}

	/**
	 * Joins the position and the start time with an underscore, which is what lets getPos split
	 * the position back out; the time part comes from getRevertComparableString, unlike
	 * getPosKeyTime.
	 */
	private String getPosKeyRevertTime(int pos, long dateTime) throws Exception {
		String key = CommonTools.getComparableString(pos, 5)
				+ "_"
				+ net.taltevan.pigeon.util.CommonTools.getRevertComparableString(
						dateTime, 11);
		return key;
	}

	/**
	 * Removal pattern shared by every deleteAuctionFrom method: find the side record, delete the
	 * entry with that key from the list, then save null content under the side record's name.
	 */
	public void deleteAuctionFromExpiredList(String objId) throws Exception {
		String listName = getExpiredListName();

		JSONObject meta = CommonTools.getObject(objId + "@" + listName,
				pigeon.getFlexObjectFactory());

		if (meta == null) {
			return;
		}

		// org.json getString throws when "pos" is absent, so a side record without a key aborts
		// the removal.
		String key = meta.getString("pos");
		SortListObject sobj = new SortListObject();
		sobj.setObjid(objId);
		sobj.setKey(key);
		ISortList list = pigeon.getListFactory().getList(listName, false);
		list.delete(sobj);

		// Saving null under the side record's name is what the later getObject lookups rely on to
		// see the auction as absent from this list.
		pigeon.getFlexObjectFactory().saveContent(objId + "@" + listName, null);
	}

	public String getExpiredListName() throws Exception {
		String listName = "expired_Auction";

		return listName;
	}

	public void deleteAuctionFromMerchantExpiredList(String objId,
			String merchantId) throws Exception {
		String listName = getMerchantExpiredListName(merchantId);

		JSONObject meta = CommonTools.getObject(objId + "@" + listName,
				pigeon.getFlexObjectFactory());

		if (meta == null) {
			return;
		}

		String key = meta.getString("pos");
		SortListObject sobj = new SortListObject();
		sobj.setObjid(objId);
		sobj.setKey(key);
		ISortList list = pigeon.getListFactory().getList(listName, false);
		list.delete(sobj);
		pigeon.getFlexObjectFactory().saveContent(objId + "@" + listName, null);

	}

	public String getMerchantExpiredListName(String merchantId)
			throws Exception {
		String listName = merchantId + "_expiredAuction";

		return listName;

	}

	/**
	 * 添加到未过期列表
	 * 
	 * @param objId
	 * @param merchantId
	 */
	public void add2UnExpiredList(String objId, String merchantId) {
		try {
			// 原列表的位置
			String listName = this.getListName(merchantId);
			// The position comes from the list of the merchantId passed in, while the entry always
			// goes into the "head_merchant" un-expired list whatever that argument is.
			int pos = this.getPos(objId, listName);

			String unListName = getUnExpiredListName("head_merchant");
			this.updatePosByStartTime(objId, pos, unListName);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public String getUnExpiredListName(String merchantId) throws Exception {
		String listName = merchantId + "_unExpiredAuction";

		return listName;
	}

	/**
	 * Only the list named after the given yyyyMMdd date is touched.
	 */
	public void deleteAuctionFromTodayList(String objId, String yyyyMMdd)
			throws Exception {

		String listName = getTodayListName(yyyyMMdd);

		JSONObject meta = CommonTools.getObject(objId + "@" + listName,
				pigeon.getFlexObjectFactory());

		if (meta == null) {
			return;
		}

		String key = meta.getString("pos");
		SortListObject sobj = new SortListObject();
		sobj.setObjid(objId);
		sobj.setKey(key);
		ISortList list = pigeon.getListFactory().getList(listName, false);
		list.delete(sobj);

		pigeon.getFlexObjectFactory().saveContent(objId + "@" + listName, null);

	}

	public void deleteAuctionFromUnExpiredList(String objId) throws Exception {

		String listName = getUnExpiredListName("head_merchant");

		JSONObject meta = CommonTools.getObject(objId + "@" + listName,
				pigeon.getFlexObjectFactory());

		if (meta == null) {
			return;
		}

		String key = meta.getString("pos");
		SortListObject sobj = new SortListObject();
		sobj.setObjid(objId);
		sobj.setKey(key);
		ISortList list = pigeon.getListFactory().getList(listName, false);
		list.delete(sobj);

		pigeon.getFlexObjectFactory().saveContent(objId + "@" + listName, null);

	}

	/**
	 * Unlinks the product from this auction by reading the product's auctionId from its
	 * non-versioned data.
	 */
	private void deleteAuctionByProduct(String productId, String objId)
			throws Exception {
		JSONObject jProduct = IsoneModulesEngine.productService
				.getProduct(productId);
		JSONObject jNoversion = ProductUtil.getNoversion(jProduct);
		String auctionId = jNoversion.optString("auctionId");
		// The link is cleared only when the product points at this very auction, so a product
		// already moved to another auction keeps that link.
		if (StringUtils.isNotBlank(auctionId) && auctionId.equals(objId)) {
			// 拍品id清除
			IsoneModulesEngine.productService.noversionUpdateAuction(productId,
					"");
		}
	}

	/**
	 * 添加到已经到期列表
	 */
	public void add2ExpiredList(String objId) {
		try {
			String ExpiredListName = getExpiredListName();
			// Expired lists always use position 100, so their order depends only on the time part
			// of the key.
			updatePosByStartTime(objId, 100, ExpiredListName);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 添加到已经过期列表
	 */
	public void add2MerchantExpiredList(String objId, String merchantId) {
		try {
			String merchantExpiredListName = getMerchantExpiredListName(merchantId);
			updatePosByStartTime(objId, 100, merchantExpiredListName);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 添加到未开始列表
	 * 
	 * @param objId
	 * @param merchantId
	 */
	public void add2UnStartList(String objId, String merchantId) {
		try {
			String unStartListName = getUnStartListName(merchantId);
			// Un-started lists use the ascending-time variant of the key and always position 100.
			updatePosByAscStartTime(objId, 100, unStartListName);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 商铺未开始拍品列表名称
	 * 
	 * @param merchantId
	 * @return
	 * @throws Exception
	 */
	public String getUnStartListName(String merchantId) throws Exception {
		return merchantId + "_UnStart";
	}

	/**
	 * 根据开始时间排序
	 */
	public void updatePosByAscStartTime(String objId, int pos, String listName)
			throws Exception {
		// 每条数据的key需要表达位置和时间(时间按照升序排)

		JSONObject sourceObj = CommonTools.getObject(objId,
				pigeon.getFlexObjectFactory());
		long dateTime = AuctionUtil.getAuctionStartTime(sourceObj);
		// 转换为秒
		dateTime = dateTime / 1000;
		String newKey = getPosKeyTime(pos, dateTime);

		JSONObject meta = CommonTools.getObject(objId + "@" + listName,
				pigeon.getFlexObjectFactory());
		String oldKey = "";
		if (meta != null) {
			oldKey = meta.getString("pos");
		} else {
			meta = new JSONObject();
		}

		if (!newKey.equalsIgnoreCase(oldKey)) {
			SortListObject oldObj = new SortListObject();
			SortListObject newObj = new SortListObject();
			oldObj.setKey(oldKey);
			newObj.setKey(newKey);
			oldObj.setObjid(objId);
			newObj.setObjid(objId);
			meta.put("pos", newKey);

			pigeon.getFlexObjectFactory().saveContent(objId + "@" + listName,
					meta.toString());

			ISortList list = pigeon.getListFactory().getList(listName, false);

			list.delete(oldObj);
			list.add(newObj);

		}

	}

	/**
	 * Same layout as getPosKeyRevertTime, but the time part comes from getComparableString, which
	 * gives the ascending order the un-started lists need.
	 */
	private String getPosKeyTime(int pos, long dateTime) throws Exception {
		String key = CommonTools.getComparableString(pos, 5) + "_"
				+ CommonTools.getComparableString(dateTime, 11);
		return key;
	}

	/**
	 * 删除未开始列表
	 * 
	 * @param objId
	 * @param merchantId
	 * @throws Exception
	 */
	public void deleteAuctionFromUnStartList(String objId, String merchantId)
			throws Exception {
		String listName = getUnStartListName(merchantId);

		JSONObject meta = CommonTools.getObject(objId + "@" + listName,
				pigeon.getFlexObjectFactory());

		if (meta == null) {
			return;
		}

		String key = meta.getString("pos");
		SortListObject sobj = new SortListObject();
		sobj.setObjid(objId);
		sobj.setKey(key);
		ISortList list = pigeon.getListFactory().getList(listName, false);
		list.delete(sobj);

		pigeon.getFlexObjectFactory().saveContent(objId + "@" + listName, null);
	}

	/**
	 * 添加到商铺列表(根据开始时间排序)
	 */
	public void add2List(String objId, String merchantId) {
		try {
			// 原列表的位置
			String listName = this.getListName(merchantId);
			// On a first add there is no side record, so the auction gets position 100; later
			// calls keep whatever position it already has.
			int pos = this.getPos(objId, listName);

			this.updatePosByStartTime(objId, pos, listName);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 添加到拍卖所有列表(根据开始时间排序)
	 */
	public void add2NormalList(String objId, String merchantId) {
		try {
			// 原列表的位置
			String listName1 = this.getListName(merchantId);
			// The position is read from the merchant's own list but written into the global
			// "head_merchant" normal list, so the auction keeps the same position in both.
			int pos = this.getPos(objId, listName1);

			String listName = getNormalListName("head_merchant");
			this.updatePosByStartTime(objId, pos, listName);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 所有拍卖列表名称
	 * 
	 * @param merchantId
	 * @return
	 * @throws Exception
	 */
	public String getNormalListName(String merchantId) throws Exception {
		return merchantId + "_NormalAuction";
	}

	/**
	 * 取得有序列表
	 */
	public ISortList getList(String merchantId) throws Exception {
		String listName = getListName(merchantId);
		return pigeon.getListFactory().getList(listName, false);
	}

	/**
	 * An empty input returns an empty Vector without touching the store; otherwise the ids from
	 * Util.getIds are passed to getListDataByIds.
	 */
	public List<JSONObject> getListData(List<SortListObject> sortList,
			boolean keepNull) throws Exception {
		List<JSONObject> result = new Vector<JSONObject>();
		if (sortList.size() == 0) {
			return result;
		}

		List<String> objIds = Util.getIds(sortList);
		return getListDataByIds(objIds, keepNull);

	}

	public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull)
			throws Exception {
		List<JSONObject> result = new Vector<JSONObject>();
		if (ids.size() == 0) {
			return result;
		}

		// Contents are fetched in one batch call, and each non-blank one is parsed and given a
		// title by AuctionUtil before it is added.
		List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
		{
			for (String s : lists) {
				if (StringUtils.isBlank(s)) {
					// With keepNull true a blank content adds null in its place; with false it is
					// skipped, so the result can be shorter than ids.
					if (keepNull) {
						result.add(null);
					}
					continue;
				}
				JSONObject jObj = new JSONObject(s);
				AuctionUtil.setAuctionTitle(jObj);
				result.add(jObj);
			}
		}
		return result;

	}

	/**
	 * 取得有序列表
	 */
	public ISortList getNormalList(String merchantId) throws Exception {
		String normalListName = getNormalListName(merchantId);
		ISortList sortList = pigeon.getListFactory().getList(normalListName,
				false);
		return sortList;
	}

	/**
	 * Removes the auction from every list family and then flags the record as deleted; a missing
	 * or already flagged auction returns at once, so a repeated call is harmless.
	 */
	public void deleteAuction(String id, String merchantId) throws Exception {

		JSONObject jAuction = getAuction(id);
		if (jAuction == null) {
			return;
		}
		String columnId = jAuction.optString("columnId");

		// Global lists use "head_merchant", the merchant, column and un-started lists use the
		// caller's merchantId, and the expired, closed and un-closed lists use the merchant stored
		// in the record.
		deleteAuctionFromNormalList(id, "head_merchant");
		deleteAuctionFromList(id, merchantId);

		// The column comes from the stored record; a record with no columnId yields "" here and so
		// a list name with an empty column part.
		deleteAuctionFromListByColumn(id, columnId, merchantId);

		String yyyyMMdd = DateUtil.getStringDate(new Date(),
				"yyyyMMdd");
		deleteAuctionFromTodayList(id, yyyyMMdd);

		deleteAuctionFromTodayListByColumn(id, columnId, yyyyMMdd);
		deleteAuctionFromExpiredList(id);
		deleteAuctionFromUnExpiredList(id);

		deleteAuctionFromUnStartList(id, "head_merchant");
		deleteAuctionFromUnStartList(id, merchantId);

		deleteAuctionFromUnStartListByColumn(id, columnId, merchantId);

		String oriMerchantId = jAuction.optString("merchantId");
		deleteAuctionFromMerchantExpiredList(id, oriMerchantId);

		deleteAuctionFromMerchantColumnExpiredList(id, columnId, oriMerchantId);

		// Each of these two removals runs twice: once for the column-specific list and once with
		// null, which names the merchant-wide list because a blank column is left out of the name.
		deleteAuctionFromUnClosedList(id, oriMerchantId, columnId);
		deleteAuctionFromUnClosedList(id, oriMerchantId, null);

		deleteAuctionFromMerchantClosedList(id, oriMerchantId, columnId);
		deleteAuctionFromMerchantClosedList(id, oriMerchantId, null);

		String productId = jAuction.optString("productId");
		if (StringUtils.isNotBlank(productId)) {
			this.deleteAuctionByProduct(productId, id);
		}

		// The flag is saved only after the list removals, so if a removal throws, the record is
		// still live and the delete can be retried.
		jAuction.put("isDeleted", true);
		pigeon.getFlexObjectFactory().saveContent(id, jAuction.toString());

		addIndexingQue(id);

	}

	public void deleteAuctionFromNormalList(String objId, String merchantId)
			throws Exception {
		String listName = getNormalListName(merchantId);

		JSONObject meta = CommonTools.getObject(objId + "@" + listName,
				pigeon.getFlexObjectFactory());

		if (meta == null) {
			return;
		}

		String key = meta.getString("pos");
		SortListObject sobj = new SortListObject();
		sobj.setObjid(objId);
		sobj.setKey(key);
		ISortList list = pigeon.getListFactory().getList(listName, false);
		list.delete(sobj);

		pigeon.getFlexObjectFactory().saveContent(objId + "@" + listName, null);

	}

	public void deleteAuctionFromList(String objId, String merchantId)
			throws Exception {
		String listName = getListName(merchantId);

		JSONObject meta = CommonTools.getObject(objId + "@" + listName,
				pigeon.getFlexObjectFactory());

		if (meta == null) {
			return;
		}

		String key = meta.getString("pos");
		SortListObject sobj = new SortListObject();
		sobj.setObjid(objId);
		sobj.setKey(key);
		ISortList list = pigeon.getListFactory().getList(listName, false);
		list.delete(sobj);

		pigeon.getFlexObjectFactory().saveContent(objId + "@" + listName, null);

	}

	public void deleteAuctionFromListByColumn(String objId, String columnId,
			String merchantId) throws Exception {
		String listName = getListNameByColumn(columnId, merchantId);

		JSONObject meta = CommonTools.getObject(objId + "@" + listName,
				pigeon.getFlexObjectFactory());

		if (meta == null) {
			return;
		}

		String key = meta.getString("pos");
		SortListObject sobj = new SortListObject();
		sobj.setObjid(objId);
		sobj.setKey(key);
		ISortList list = pigeon.getListFactory().getList(listName, false);
		list.delete(sobj);

		pigeon.getFlexObjectFactory().saveContent(objId + "@" + listName, null);

	}

	public String getListNameByColumn(String columnId, String merchantId)
			throws Exception {
		return merchantId + "_" + columnId + "_Auction";
	}

	public void deleteAuctionFromTodayListByColumn(String objId,
			String columnId, String yyyyMMdd) throws Exception {

		String listName = getTodayListNameByColumn(yyyyMMdd, columnId);

		JSONObject meta = CommonTools.getObject(objId + "@" + listName,
				pigeon.getFlexObjectFactory());

		if (meta == null) {
			return;
		}

		String key = meta.getString("pos");
		SortListObject sobj = new SortListObject();
		sobj.setObjid(objId);
		sobj.setKey(key);
		ISortList list = pigeon.getListFactory().getList(listName, false);
		list.delete(sobj);

		pigeon.getFlexObjectFactory().saveContent(objId + "@" + listName, null);
	}

	public String getTodayListNameByColumn(String yyyyMMdd, String columnId)
			throws Exception {
		return yyyyMMdd + "_" + columnId + "_Auction";
	}

	public void deleteAuctionFromUnStartListByColumn(String objId,
			String columnId, String merchantId) throws Exception {
		String listName = getUnStartListNameByColumn(columnId, merchantId);

		JSONObject meta = CommonTools.getObject(objId + "@" + listName,
				pigeon.getFlexObjectFactory());

		if (meta == null) {
			return;
		}

		String key = meta.getString("pos");
		SortListObject sobj = new SortListObject();
		sobj.setObjid(objId);
		sobj.setKey(key);
		ISortList list = pigeon.getListFactory().getList(listName, false);
		list.delete(sobj);

		pigeon.getFlexObjectFactory().saveContent(objId + "@" + listName, null);
	}

	public String getUnStartListNameByColumn(String columnId, String merchantId)
			throws Exception {
		return merchantId + "_" + columnId + "_UnStart";
	}

	public void deleteAuctionFromMerchantColumnExpiredList(String objId,
			String columnId, String merchantId) throws Exception {
		String listName = getMerchantColumnExpiredListName(columnId, merchantId);

		JSONObject meta = CommonTools.getObject(objId + "@" + listName,
				pigeon.getFlexObjectFactory());

		if (meta == null) {
			return;
		}

		String key = meta.getString("pos");
		SortListObject sobj = new SortListObject();
		sobj.setObjid(objId);
		sobj.setKey(key);
		ISortList list = pigeon.getListFactory().getList(listName, false);
		list.delete(sobj);
		pigeon.getFlexObjectFactory().saveContent(objId + "@" + listName, null);

	}

	public String getMerchantColumnExpiredListName(String columnId,
			String merchantId) throws Exception {
		String listName = merchantId + "_" + columnId + "_expiredAuction";

		return listName;

	}

	public void deleteAuctionFromUnClosedList(String objId, String merchantId,
			String columnId) throws Exception {
		String listName = getUnClosedListName(merchantId, columnId);

		JSONObject meta = CommonTools.getObject(objId + "@" + listName,
				pigeon.getFlexObjectFactory());

		if (meta == null) {
			return;
		}

		String key = meta.getString("pos");
		SortListObject sobj = new SortListObject();
		sobj.setObjid(objId);
		sobj.setKey(key);
		ISortList list = pigeon.getListFactory().getList(listName, false);
		list.delete(sobj);
		pigeon.getFlexObjectFactory().saveContent(objId + "@" + listName, null);

	}

	/**
	 * Example: merchant "m1" with column "c2" gives "m1_c2_UnClosed_Auction"; a blank or null
	 * column gives "m1_UnClosed_Auction".
	 */
	public String getUnClosedListName(String merchantId, String columnId)
			throws Exception {
		StringBuffer listName = new StringBuffer();

		listName.append(merchantId);
		if (StringUtils.isNotBlank(columnId)) {
			listName.append("_").append(columnId);
		}
		listName.append("_UnClosed_Auction");

		return listName.toString();

	}

	public void deleteAuctionFromMerchantClosedList(String objId,
			String merchantId, String columnId) throws Exception {
		String listName = getMerchantClosedListName(merchantId, columnId);

		JSONObject meta = CommonTools.getObject(objId + "@" + listName,
				pigeon.getFlexObjectFactory());

		if (meta == null) {
			return;
		}

		String key = meta.getString("pos");
		SortListObject sobj = new SortListObject();
		sobj.setObjid(objId);
		sobj.setKey(key);
		ISortList list = pigeon.getListFactory().getList(listName, false);
		list.delete(sobj);

		pigeon.getFlexObjectFactory().saveContent(objId + "@" + listName, null);

	}

	/**
	 * Builds the name the same way as getUnClosedListName, with "_Closed_Auction" as the suffix.
	 */
	public String getMerchantClosedListName(String merchantId, String columnId)
			throws Exception {
		StringBuffer listName = new StringBuffer();
		listName.append(merchantId);
		if (StringUtils.isNotBlank(columnId)) {
			listName.append("_").append(columnId);
		}
		listName.append("_Closed_Auction");
		return listName.toString();
	}

	/**
	 * 取得有序列表未过期
	 */
	public ISortList getUnExpiredList(String merchantId) throws Exception {
		String listName = getUnExpiredListName(merchantId);
		return pigeon.getListFactory().getList(listName, false);
	}

	/**
	 * 取得有序列表过期
	 */
	public ISortList getExpiredList(String merchantId) throws Exception {
		String expiredListName = getMerchantExpiredListName(merchantId);
		// Both expired getters open their list with true as the second argument, unlike the other
		// list getters here.
		ISortList sortList = pigeon.getListFactory().getList(expiredListName,
				true);
		return sortList;
	}

	/**
	 * 取得有序列表过期
	 */
	public ISortList getExpiredList() throws Exception {
		String expiredListName = getExpiredListName();
		ISortList sortList = pigeon.getListFactory().getList(expiredListName,
				true);
		return sortList;
	}

	/**
	 * Saves an edited record and re-routes it through the list families the same way
	 * updatePublishState does, but with the publish state taken from the record itself.
	 */
	public void updateAuction(JSONObject jAuction, String userId,
			String merchantId) throws Exception {
		String objId = jAuction.optString("id");
		String listName = this.getListName(merchantId);
		// The position is read before the save, and then the merchant list entry is repositioned
		// by the record's new start time while keeping that position.
		int pos = this.getPos(objId, listName);
		
		// Only the last-modify fields are stamped, so the creation fields already in jAuction are
		// kept as the caller passed them.
		jAuction.put("lastModifyUserId", userId);
		jAuction.put("lastModifyTime",
				String.valueOf(System.currentTimeMillis()));
		pigeon.getFlexObjectFactory().saveContent(objId, jAuction.toString());

		// 更新位置
		this.updatePosByStartTime(objId, pos, listName);

		// The state is computed from the caller's object, which is the same content that was just
		// saved.
		String auctionState = AuctionUtil.getAuctionState(jAuction);
		String publishState = jAuction.optString("publishState");

		// 商铺
		String oriMerchantId = jAuction.optString("merchantId");

		String productId = jAuction.optString("productId");

		if (publishState.equals("1")
				&& (auctionState.equals("1") || auctionState.equals("0"))) {
			// 下线时间放到队列，用于检查结束拍卖
			long last = AuctionUtil.getAuctionLastTime(jAuction);
			String yyyyMMddHHmm = DateUtil.getStringDate(new Date(last),
					"yyyyMMddHHmm");
			IsoneModulesEngine.dateQueueService.addQueue(
					"AuctionPublishEndQue", yyyyMMddHHmm, objId);

			deleteAuctionFromExpiredList(objId);
			deleteAuctionFromMerchantExpiredList(objId, oriMerchantId);

			// 更新
			this.add2UnExpiredList(objId, "head_merchant");

			// 拍品不为空
			if (StringUtils.isNotBlank(productId) && auctionState.equals("1")) {
				this.addAuctionByProduct(productId, objId, merchantId);
			}

		} else {
			// Here the expired lists are filled before the today and un-expired removals, the
			// reverse of the order in updatePublishState; as there, only state "-1" adds to them.
			if (auctionState.equals("-1")) {
				this.add2ExpiredList(objId);
				this.add2MerchantExpiredList(objId, oriMerchantId);
			}

			String yyyyMMdd = DateUtil
					.getStringDate(new Date(), "yyyyMMdd");
			deleteAuctionFromTodayList(objId, yyyyMMdd);
			deleteAuctionFromUnExpiredList(objId);

			if (StringUtils.isNotBlank(productId)) {
				this.deleteAuctionByProduct(productId, objId);
			}

		}

		// As in updatePublishState, the un-started lists are kept in step for state "0" no matter
		// what the publish state is.
		if (auctionState.equals("0")) {
			this.add2UnStartList(objId, merchantId);
			this.add2UnStartList(objId, "head_merchant");
		} else {
			this.deleteAuctionFromUnStartList(objId, merchantId);
			this.deleteAuctionFromUnStartList(objId, "head_merchant");
		}

		// Indexing is queued last, after the record and all list updates.
		addIndexingQue(objId);

	}

	/**
	 * 当天正在拍卖时，添加到当天列表
	 * 
	 * @param jAuction
	 * @param merchantId
	 * @throws Exception
	 */
	public void normalToToday(JSONObject jAuction, String merchantId)
			throws Exception {

		String objId = jAuction.optString("id");
		// Uses the day-based state from AuctionUtil rather than getAuctionState, so this can be
		// run again for a record whose state changes as the days pass.
		String autionStateDay = AuctionUtil.getAuctionStateByDay(jAuction);

		String publishState = jAuction.optString("publishState");

		String productId = jAuction.optString("productId");

		// 发布了并且当天正在拍卖
		if (autionStateDay.equals("1") && publishState.equals("1")) {
			// Without a product nothing is added, even when the auction is published and running
			// today.
			if (StringUtils.isNotBlank(productId)) {
				this.addAuctionByProduct(productId, objId, merchantId);
			}
		}

	}

	/**
	 * 拍卖时处理未开始列表
	 * 
	 * @param jAuction
	 * @throws Exception
	 */
	public void normalToUnStartByDay(JSONObject jAuction, String merchantId)
			throws Exception {
		String objId = jAuction.optString("id");
		String columnId = jAuction.optString("columnId");

		// State "0" adds the auction to both the merchant and "head_merchant" un-started lists;
		// any other state removes it from both.
		String auctionState = AuctionUtil.getAuctionStateByDay(jAuction);
		if (auctionState.equals("0")) {
			this.add2UnStartList(objId, merchantId);
			this.add2UnStartList(objId, "head_merchant");
		} else {
			this.deleteAuctionFromUnStartList(objId, merchantId);
			this.deleteAuctionFromUnStartList(objId, "head_merchant");
		}

	}

	/**
	 * 对于正在拍卖的公告记录处理（结束的添加到已过期列表）
	 * 
	 * @param jAuction
	 * @throws Exception
	 */
	public void normalToExpired(JSONObject jAuction, String merchantId)
			throws Exception {
		String objId = jAuction.optString("id");
		String autionStateDay = AuctionUtil.getAuctionStateByDay(jAuction);
		String publishState = jAuction.optString("publishState");

		// Unlike updatePublishState, publish state plays no part here: a day state of "-1" adds to
		// both expired lists, and any other state removes from them, with the merchant list chosen
		// by the merchantId argument.
		if (autionStateDay.equals("-1")) {
			this.add2ExpiredList(objId);
			this.add2MerchantExpiredList(objId, merchantId);
		}else{
			this.deleteAuctionFromExpiredList(objId);
			this.deleteAuctionFromMerchantExpiredList(objId, merchantId);			
		}
	}

}
