/*
 * Keeps deal records as JSON in the pigeon object store and files each deal into many named sorted
 * lists (per merchant, per column, per day, unstarted, unexpired, expired, closed and unclosed) so
 * that other code can page through them. Each list entry is paired with a meta object stored under
 * "objId@listName" whose "pos" field holds the entry's current sort key, and that stored key is
 * what lets the entry be deleted or moved later. The add, update and publish-state methods save
 * the record first, then read its state from GroupOnUtil and move the deal into or out of the
 * lists that state selects. Deletion sets an isDeleted flag instead of dropping the record. The
 * same class also handles pick-number lists, per-buyer purchase-limit records and a six-slot
 * banner rotation that renames image files on disk.
 */
package net.taltevan.isone.modules.groupon.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.functions.groupon.GroupOnFunction;
import net.taltevan.isone.lucene.task.GroupOnIndexingTask;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.groupon.GroupOnUtil;
import net.taltevan.isone.modules.groupon.IGroupOnService;
import net.taltevan.isone.modules.product.ProductUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.resourcelock.IResourceLock;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalGroupOnService implements IGroupOnService {

	/**
	 * Every store, list, lock and id-generator call goes through this engine, so setPigeon must
	 * run before any other method; with it unset, each method fails with a NullPointerException.
	 */
	IPigeonEngine pigeon;

	/**
	 * @return the locker
	 */
	public IResourceLock getLocker() {
		// Returns the engine's lock. setGroupOnCount and getPickNumberByNum lock on the key they
		// change, newUpdatePublishState locks on the deal id through pigeon directly, and the
		// other write paths in this class take no lock.
		return pigeon.getLock();
	}

	@Override
	public IPigeonEngine getPigeon() {
		return pigeon;
	}

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}

	/**
	 * Queues the id for reindexing by GroupOnIndexingTask. Update, delete and count methods call
	 * it after they save, so the index reads the stored record and not a half-written one.
	 */
	public void addIndexingQue(String objId) throws Exception {
		GroupOnIndexingTask.addTaskQueue(objId);
	}

	@Override
	public String addGroupOn(JSONObject jGroupOn, String userId, String merchantId) throws Exception {
		// A caller may supply its own id. A blank or missing id gets a fresh one of the form
		// "gro_" followed by the generator value, and either way the id is written back into the
		// JSON before it is saved.
		String id = jGroupOn.optString("id");
		if (StringUtils.isBlank(id)) {
			id = getNewId();
		}
		jGroupOn.put("id", id);
		// One timestamp serves both create and last-modify, so a new record starts with createTime
		// equal to lastModifyTime, stored as a string of milliseconds.
		long currentTime = System.currentTimeMillis();
		jGroupOn.put("createUserId", userId);
		jGroupOn.put("createTime", String.valueOf(currentTime));
		jGroupOn.put("lastModifyUserId", userId);
		jGroupOn.put("lastModifyTime", String.valueOf(currentTime));

		// The record must be stored before the calls below run: updatePublishState reloads it by
		// id and returns at once if nothing is found, and the list helpers read its start time
		// back from the store to build their sort keys.
		pigeon.getFlexObjectFactory().saveContent(id, jGroupOn.toString());

		// 设置发布状态
		updatePublishState(id, "1", userId, merchantId);

		// 增加到全部秒杀列表
		add2List(id, merchantId);

		// 增加到全体秒杀列表
		add2NormalList(id, merchantId);

		return id;
	}

	@Override
	public String addGroupOnByColumn(JSONObject jGroupOn, String userId, String columnId,String merchantId) throws Exception {
		// Same steps as addGroupOn, but the deal is also filed into the column's list,
		// newUpdatePublishState is used so the column-scoped expired, closed and unstarted lists
		// are kept too, and the id is queued for indexing at the end.
		String id = jGroupOn.optString("id");
		if (StringUtils.isBlank(id)) {
			id = getNewId();
		}
		jGroupOn.put("id", id);
		long currentTime = System.currentTimeMillis();
		jGroupOn.put("createUserId", userId);
		jGroupOn.put("createTime", String.valueOf(currentTime));
		jGroupOn.put("lastModifyUserId", userId);
		jGroupOn.put("lastModifyTime", String.valueOf(currentTime));

		pigeon.getFlexObjectFactory().saveContent(id, jGroupOn.toString());

		// 设置发布状态
		newUpdatePublishState(id, "1", userId, columnId,merchantId);
		
		//增加到全部秒杀列表
		add2List(id, merchantId);
		//增加到全体秒杀列表
		add2NormalList(id, merchantId);
		//增加到栏目秒杀列表
		add2ListByColumn(id, columnId, merchantId);
		//添加到索引队列
		addIndexingQue(id);
		return id;
	}

	/**
	 * Files the deal into the merchant's main list. The position prefix of the key comes from any
	 * existing meta (default 100) and the time part from the start time. Any failure is printed
	 * and swallowed, so the calling add or update goes on.
	 */
	public void add2List(String objId, String merchantId) {
		try {
			String listName = getListName(merchantId);
			int pos = getPos(objId, listName);
			updatePosByStartTime(objId, pos, listName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as add2List, but for the list of one column of one merchant, for example
	 * "m1_c2_Groupons" for merchant m1 and column c2.
	 */
	public void add2ListByColumn(String objId, String columnId,String merchantId) {
		try {
			String listName = getListNameByColumn(columnId, merchantId);
			int pos = getPos(objId, listName);
			updatePosByStartTime(objId, pos, listName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The position is read from the merchant's own main list, but the entry is written to the
	 * "head_merchant_NormalGroupons" list whatever merchant is passed. A deal already placed at 7
	 * in "m1_Groupons" therefore gets 7 as its position prefix in the shared normal list too.
	 */
	public void add2NormalList(String objId, String merchantId) {
		try {
			String listName = getListName(merchantId);
			int pos = getPos(objId, listName);
			String normalListName=getNormalListName("head_merchant");
			updatePosByStartTime(objId, pos, normalListName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the position from the merchant's main list and files the deal into the list for
	 * today's date (format yyyyMMdd). When merchantId equals "head_merchant" in any letter case,
	 * nothing is written, so the call with "head_merchant" from addGroupOnByProduct has no effect
	 * on the list.
	 */
	public void add2TodayList(String objId, String merchantId) {
		try {
			String listName = getListName(merchantId);
			int pos = getPos(objId, listName);
			String yyyyMMdd = DateUtil.getStringDate(new Date(), "yyyyMMdd");
			String todayListName = getTodayListName(yyyyMMdd);
			if (!merchantId.equalsIgnoreCase("head_merchant")){
			  updatePosByStartTime(objId, pos, todayListName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Column version of add2TodayList. It names the day list as "yyyyMMdd_columnId_Groupons", and
	 * a head_merchant caller again writes nothing.
	 */
	public void add2TodayByColumnList(String objId, String columnId, String merchantId) {
		try {
			String listName = getListNameByColumn(columnId, merchantId);
			int pos = getPos(objId, listName);
			String yyyyMMdd = DateUtil.getStringDate(new Date(), "yyyyMMdd");
			String todayListName = getTodayListNameByColumn(yyyyMMdd,columnId);
			if (!merchantId.equalsIgnoreCase("head_merchant")){
			  updatePosByStartTime(objId, pos, todayListName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * As in add2NormalList, the position comes from the caller merchant's main list but the entry
	 * always goes to "head_merchant_UnExpired", whatever merchantId is passed.
	 */
	public void add2UnExpiredList(String objId, String merchantId) {
		try {
			String listName = getListName(merchantId);
			int pos = getPos(objId, listName);
			String unListName=getUnExpiredListName("head_merchant");
			updatePosByStartTime(objId, pos, unListName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The single global expired list takes a fixed position of 100 and does not consult an
	 * existing meta. If the deal is already there under the same start time, the key is unchanged
	 * and updatePosByStartTime writes nothing.
	 */
	public void add2ExpiredList(String objId) {
		try {
			String ExpiredListName = getExpiredListName();
			updatePosByStartTime(objId, 100, ExpiredListName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The unstarted lists use updatePosByAscStartTime, the only caller of getPosKeyTime, so their
	 * time part is built by getComparableString rather than the revert variant used by every other
	 * list here. The position is fixed at 100.
	 */
	public void add2UnStartList(String objId, String merchantId) {
		try {
			String unStartListName = getUnStartListName(merchantId);
			updatePosByAscStartTime(objId, 100, unStartListName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Column variant of add2UnStartList, writing to "merchantId_columnId_UnStart" with position
	 * 100 and the ascending time key.
	 */
	public void add2UnStartListByColumn(String objId, String columnId, String merchantId) {
		try {
			String unStartListName = getUnStartListNameByColumn(columnId, merchantId);
			updatePosByAscStartTime(objId, 100, unStartListName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//将秒杀增加到按商户分类的过期秒杀列表中
	public void add2MerchantExpiredList(String objId, String merchantId) {
		try {
			// Per-merchant expired list named "merchantId_expiredGroupons", fixed position 100.
			// Exceptions are printed, not thrown.
			String merchantExpiredListName = getMerchantExpiredListName(merchantId);
			updatePosByStartTime(objId, 100, merchantExpiredListName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes to the per-merchant, per-column expired list "merchantId_columnId_expiredGroupons"
	 * with position 100.
	 */
	public void add2MerchantExpiredListByColumn(String objId,String columnId, String merchantId) {
		try {
			String merchantExpiredListName = getMerchantColumnExpiredListName(columnId,merchantId);
			updatePosByStartTime(objId, 100, merchantExpiredListName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Its body is the same as add2MerchantExpiredListByColumn, so which list it touches depends
	 * only on the columnId the caller passes.
	 */
	public void add2MerchantExpiredListByOldColumn(String objId,String columnId, String merchantId) {
		try {
			String merchantExpiredListName = getMerchantColumnExpiredListName(columnId,merchantId);
			updatePosByStartTime(objId, 100, merchantExpiredListName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void deleteGroupOn(String id, String merchantId) throws Exception {
		// A missing or already soft-deleted record makes getGroupOn return null, so deleting twice
		// is a no-op the second time.
		JSONObject jGroupOn = getGroupOn(id);
		if (jGroupOn == null) {
			return;
		}
		
		// The column and the stored merchant come from the saved record, while the main, today and
		// unstarted lists use the merchantId argument. A caller passing a different merchant
		// leaves the stored merchant's main list untouched.
		String columnId=jGroupOn.optString("columnId");

		deleteGroupOnFromNormalList(id,"head_merchant");
		deleteGroupOnFromUnExpiredList(id);
		// 从秒杀列表中删除此秒杀
		deleteGroupOnFromList(id, merchantId);
		deleteGroupOnFromListByColumn(id, columnId, merchantId);

		// 从今日新增加秒杀列表删除此秒杀
		String yyyyMMdd = DateUtil.getStringDate(new Date(), "yyyyMMdd");
		deleteGroupOnFromTodayList(id, yyyyMMdd);
		deleteGroupOnFromTodayListByColumn(id, columnId, yyyyMMdd);

		// 从过期秒杀表中删除此秒杀
		deleteGroupOnFromExpiredList(id);

		// 从秒杀前列表中删除此秒杀
		deleteGroupOnFromUnStartList(id, "head_merchant");
		deleteGroupOnFromUnStartList(id, merchantId);
		deleteGroupOnFromUnStartListByColumn(id, columnId, merchantId);
		
		// 从商户过期秒杀列表及按栏目过期秒杀列表中删除
		String oriMerchantId=jGroupOn.optString("merchantId");
		deleteGroupOnFromMerchantExpiredList(id, oriMerchantId);
		deleteGroupOnFromMerchantColumnExpiredList(id, columnId, oriMerchantId);
		
		// Each closed and unclosed list is cleared twice, once for the column-scoped name and once
		// for the merchant-wide name (null column), because add2UnClosedList and
		// add2MerchantClosedList file into both.
		deleteGroupOnFromUnClosedList(id, oriMerchantId, columnId);
		deleteGroupOnFromUnClosedList(id, oriMerchantId, null);
		deleteGroupOnFromMerchantClosedList(id, oriMerchantId, columnId);
		deleteGroupOnFromMerchantClosedList(id, oriMerchantId, null);
		
		//若已经和商品挂钩,删除秒杀时，应解除挂钩
		String productId = jGroupOn.optString("productId");
		// The product is unlinked only when its default version still points at this deal id, as
		// checked in deleteGroupOnByProduct.
		if (StringUtils.isNotBlank(productId)) {
			deleteGroupOnByProduct(productId, id);
		}
		
		// 标记为已删除
		jGroupOn.put("isDeleted", true);
		pigeon.getFlexObjectFactory().saveContent(id, jGroupOn.toString());
		
		addIndexingQue(id);
	}

	/**
	 * Removal relies on the meta object: its stored "pos" is the exact key the entry was added
	 * with, so the SortListObject rebuilt from objId plus that key matches the list entry. With no
	 * meta, the deal is taken as never filed and nothing happens. After removal the meta is
	 * overwritten with null content so a later getPos starts again at 100.
	 */
	public void deleteGroupOnFromNormalList(String objId, String merchantId) throws Exception {
		String listName = getNormalListName(merchantId);
		JSONObject meta = CommonTools.getObject(objId + "@" + listName, pigeon.getFlexObjectFactory());
		if (meta == null) {
			return;
		}
		String key = meta.getString("pos");
		SortListObject sobj = new SortListObject();
		sobj.setObjid(objId);
		sobj.setKey(key);
		ISortList list = pigeon.getListFactory().getList(listName, true);
		list.delete(sobj);
		pigeon.getFlexObjectFactory().saveContent(objId + "@" + listName, null);
	}
	
	/**
	 * Removes the deal from "merchantId_Groupons" using the key held in its meta, then clears the
	 * meta. A null meta returns early.
	 */
	public void deleteGroupOnFromList(String objId, String merchantId) throws Exception {
		String listName = getListName(merchantId);
		JSONObject meta = CommonTools.getObject(objId + "@" + listName, pigeon.getFlexObjectFactory());
		if (meta == null) {
			return;
		}
		String key = meta.getString("pos");
		SortListObject sobj = new SortListObject();
		sobj.setObjid(objId);
		sobj.setKey(key);
		ISortList list = pigeon.getListFactory().getList(listName, true);
		list.delete(sobj);
		pigeon.getFlexObjectFactory().saveContent(objId + "@" + listName, null);
	}
	
	/**
	 * Same removal for "merchantId_columnId_Groupons". A blank columnId still yields a name with
	 * an empty middle part, such as "m1__Groupons".
	 */
	public void deleteGroupOnFromListByColumn(String objId, String columnId,String merchantId) throws Exception {
		String listName = getListNameByColumn(columnId, merchantId);
		JSONObject meta = CommonTools.getObject(objId + "@" + listName, pigeon.getFlexObjectFactory());
		if (meta == null) {
			return;
		}
		String key = meta.getString("pos");
		SortListObject sobj = new SortListObject();
		sobj.setObjid(objId);
		sobj.setKey(key);
		ISortList list = pigeon.getListFactory().getList(listName, true);
		list.delete(sobj);
		pigeon.getFlexObjectFactory().saveContent(objId + "@" + listName, null);
	}

	/**
	 * The day string is part of the list name, so callers must pass the same yyyyMMdd that was
	 * current when the deal was added.
	 */
	public void deleteGroupOnFromTodayList(String objId, String yyyyMMdd) throws Exception {
		String listName = getTodayListName(yyyyMMdd);
		JSONObject meta = CommonTools.getObject(objId + "@" + listName, pigeon.getFlexObjectFactory());
		if (meta == null) {
			return;
		}
		String key = meta.getString("pos");
		SortListObject sobj = new SortListObject();
		sobj.setObjid(objId);
		sobj.setKey(key);
		ISortList list = pigeon.getListFactory().getList(listName, true);
		list.delete(sobj);
		pigeon.getFlexObjectFactory().saveContent(objId + "@" + listName, null);
	}

	/**
	 * Removes the deal from the column day list "yyyyMMdd_columnId_Groupons". Note that
	 * getTodayListNameByColumn takes the date first and the column second.
	 */
	public void deleteGroupOnFromTodayListByColumn(String objId, String columnId, String yyyyMMdd) throws Exception {
		String listName = getTodayListNameByColumn(yyyyMMdd,columnId);
		JSONObject meta = CommonTools.getObject(objId + "@" + listName, pigeon.getFlexObjectFactory());
		if (meta == null) {
			return;
		}
		String key = meta.getString("pos");
		SortListObject sobj = new SortListObject();
		sobj.setObjid(objId);
		sobj.setKey(key);
		ISortList list = pigeon.getListFactory().getList(listName, true);
		list.delete(sobj);
		pigeon.getFlexObjectFactory().saveContent(objId + "@" + listName, null);
	}

	/**
	 * Always targets "head_merchant_UnExpired", which matches where add2UnExpiredList files every
	 * deal.
	 */
	public void deleteGroupOnFromUnExpiredList(String objId) throws Exception {
		String listName = getUnExpiredListName("head_merchant");
		JSONObject meta = CommonTools.getObject(objId + "@" + listName, pigeon.getFlexObjectFactory());
		if (meta == null) {
			return;
		}
		String key = meta.getString("pos");
		SortListObject sobj = new SortListObject();
		sobj.setObjid(objId);
		sobj.setKey(key);
		ISortList list = pigeon.getListFactory().getList(listName, true);
		list.delete(sobj);
		pigeon.getFlexObjectFactory().saveContent(objId + "@" + listName, null);
	}

	@Override
	public void deleteGroupOnFromExpiredList(String objId) throws Exception {
		String listName = getExpiredListName();
		JSONObject meta = CommonTools.getObject(objId + "@" + listName, pigeon.getFlexObjectFactory());
		if (meta == null) {
			return;
		}
		String key = meta.getString("pos");
		SortListObject sobj = new SortListObject();
		sobj.setObjid(objId);
		sobj.setKey(key);
		ISortList list = pigeon.getListFactory().getList(listName, true);
		list.delete(sobj);
		pigeon.getFlexObjectFactory().saveContent(objId + "@" + listName, null);

	}
	
	/**
	 * Removes the deal from "merchantId_expiredGroupons". Callers pass the merchant stored in the
	 * record, matching how add2MerchantExpiredList was called.
	 */
	public void deleteGroupOnFromMerchantExpiredList(String objId, String merchantId) throws Exception {
		String listName = getMerchantExpiredListName(merchantId);
		JSONObject meta = CommonTools.getObject(objId + "@" + listName, pigeon.getFlexObjectFactory());
		if (meta == null) {
			return;
		}
		String key = meta.getString("pos");
		SortListObject sobj = new SortListObject();
		sobj.setObjid(objId);
		sobj.setKey(key);
		ISortList list = pigeon.getListFactory().getList(listName, true);
		list.delete(sobj);
		pigeon.getFlexObjectFactory().saveContent(objId + "@" + listName, null);

	}
	
	/**
	 * Removes the deal from "merchantId_columnId_expiredGroupons" and clears the meta kept for
	 * that list.
	 */
	public void deleteGroupOnFromMerchantColumnExpiredList(String objId, String columnId, String merchantId) throws Exception {
		String listName = getMerchantColumnExpiredListName(columnId,merchantId);
		JSONObject meta = CommonTools.getObject(objId + "@" + listName, pigeon.getFlexObjectFactory());
		if (meta == null) {
			return;
		}
		String key = meta.getString("pos");
		SortListObject sobj = new SortListObject();
		sobj.setObjid(objId);
		sobj.setKey(key);
		ISortList list = pigeon.getListFactory().getList(listName, true);
		list.delete(sobj);
		pigeon.getFlexObjectFactory().saveContent(objId + "@" + listName, null);

	}

	/**
	 * Callers call this twice, with their merchant and with "head_merchant", because
	 * add2UnStartList is called for both.
	 */
	public void deleteGroupOnFromUnStartList(String objId, String merchantId) throws Exception {
		String listName = getUnStartListName(merchantId);
		JSONObject meta = CommonTools.getObject(objId + "@" + listName, pigeon.getFlexObjectFactory());
		if (meta == null) {
			return;
		}
		String key = meta.getString("pos");
		SortListObject sobj = new SortListObject();
		sobj.setObjid(objId);
		sobj.setKey(key);
		ISortList list = pigeon.getListFactory().getList(listName, true);
		list.delete(sobj);
		pigeon.getFlexObjectFactory().saveContent(objId + "@" + listName, null);

	}

	/**
	 * Column form of the unstarted removal, for "merchantId_columnId_UnStart".
	 */
	public void deleteGroupOnFromUnStartListByColumn(String objId, String columnId, String merchantId) throws Exception {
		String listName = getUnStartListNameByColumn(columnId, merchantId);
		JSONObject meta = CommonTools.getObject(objId + "@" + listName, pigeon.getFlexObjectFactory());
		if (meta == null) {
			return;
		}
		String key = meta.getString("pos");
		SortListObject sobj = new SortListObject();
		sobj.setObjid(objId);
		sobj.setKey(key);
		ISortList list = pigeon.getListFactory().getList(listName, true);
		list.delete(sobj);
		pigeon.getFlexObjectFactory().saveContent(objId + "@" + listName, null);

	}

	@Override
	public void updateGroupOn(JSONObject jGroupOn, String userId, String merchantId) throws Exception {
		// The id must already be in the JSON, since no new id is generated here. The position is
		// read before saving so the deal keeps its place prefix when it is re-sorted.
		String objId = jGroupOn.optString("id");
		String listName = getListName(merchantId);
		int pos = getPos(objId, listName);

		// 写入对象
		jGroupOn.put("lastModifyUserId", userId);
		jGroupOn.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
		// Saving before updatePosByStartTime matters, because that method reloads the record to
		// read the start time. A changed start time therefore moves the deal within the merchant
		// list.
		pigeon.getFlexObjectFactory().saveContent(objId, jGroupOn.toString());

		// 重新按开始时间排序
		updatePosByStartTime(objId, pos, listName);

		// 判断现在Groupon状态
		String grouponState = GroupOnUtil.getGroupOnState(jGroupOn);
		String publishState = jGroupOn.optString("publishState");
		
		String oriMerchantId=jGroupOn.optString("merchantId");
		
		String productId = jGroupOn.optString("productId");
		
		// The deal stays in the active lists only if it is published ("1"), its state code is "1"
		// or "0", and the sellable count is above zero. A published deal with zero stock therefore
		// takes the else branch.
		long sellableCount = GroupOnFunction.getSellableCount(objId);

		if (publishState.equals("1") && (grouponState.equals("1") || grouponState.equals("0")) && sellableCount > 0) {
			//将此Groupon扔进结束时间队列
			long last = GroupOnUtil.getGroupOnLastTime(jGroupOn);
			// The last time is formatted to the minute (yyyyMMddHHmm), so the end queue buckets
			// deals by minute. Queueing the same deal again on each update is left to the date
			// queue service to handle.
			String yyyyMMddHHmm=DateUtil.getStringDate(new Date(last),"yyyyMMddHHmm");
			IsoneModulesEngine.dateQueueService.addQueue("GroupOnPublishEndQue",yyyyMMddHHmm, objId);
			// 从过期列表中删除此Groupon
			deleteGroupOnFromExpiredList(objId);
			
			// 从商户过期秒杀列表中删除此秒杀
			deleteGroupOnFromMerchantExpiredList(objId, oriMerchantId);
			
			// Today-list filing needs both a linked product and state "1". A deal in state "0" is
			// kept active but not put into today's lists.
			if (StringUtils.isNotBlank(productId) && grouponState.equals("1")) {
				addGroupOnByProduct(productId, objId, merchantId);
			}
			//将此秒杀放入总表里
			add2UnExpiredList(objId, "head_merchant");
		} else {
			// 将当前这个Groupon增加到过期列表中或进行过期处理， 并从当日新品列表中删除
			if (grouponState.equals("-1")) {
				// 将此Groupon增加到过期秒杀列表
				add2ExpiredList(objId);
				
				add2MerchantExpiredList(objId, oriMerchantId);
			}
			// 若未过期，但发布状态不满足，将此Groupon从当天新秒杀列表中删除
			String yyyyMMdd = DateUtil.getStringDate(new Date(), "yyyyMMdd");
			deleteGroupOnFromTodayList(objId, yyyyMMdd);
			// 从未过期秒杀列表中删除此秒杀
			deleteGroupOnFromUnExpiredList(objId);

			// 若已经和商品挂钩
			// 且未过期的状态变更为“已结束”时，应解除挂钩
			if (StringUtils.isNotBlank(productId)) {
				deleteGroupOnByProduct(productId, objId);
			}

		}
		
		// Membership in the unstarted lists is decided by state alone, apart from the publish
		// branch above, so an unpublished deal in state "0" still goes into the unstarted lists.
		if (grouponState.equals("0")) {
			add2UnStartList(objId, merchantId);
			add2UnStartList(objId, "head_merchant");
		} else {
			// 当前此Groupon从未开始列表中删除
			deleteGroupOnFromUnStartList(objId, merchantId);
			deleteGroupOnFromUnStartList(objId, "head_merchant");
		}
		
		addIndexingQue(objId);
	}
	
	@Override
	public void updateGroupOnByColumn(JSONObject jGroupOn, String userId, String merchantId) throws Exception {
		String objId = jGroupOn.optString("id");
		// The column comes from the saved record, and the position and re-sort use the column list
		// rather than the merchant main list that updateGroupOn uses.
		String columnId=jGroupOn.optString("columnId");
		String listName = getListNameByColumn(columnId,merchantId);
		int pos = getPos(objId, listName);

		// 写入对象
		jGroupOn.put("lastModifyUserId", userId);
		jGroupOn.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
		pigeon.getFlexObjectFactory().saveContent(objId, jGroupOn.toString());

		// 重新按开始时间排序
		updatePosByStartTime(objId, pos, listName);

		// 判断现在Groupon状态
		String grouponState = GroupOnUtil.getGroupOnState(jGroupOn);
		String publishState = jGroupOn.optString("publishState");
		
		String oriMerchantId=jGroupOn.optString("merchantId");
		
		String productId = jGroupOn.optString("productId");
		
		long sellableCount = GroupOnFunction.getSellableCount(objId);

		if (publishState.equals("1") && (grouponState.equals("1") || grouponState.equals("0")) && sellableCount > 0) {
			//将此Groupon扔进结束时间队列
			long last = GroupOnUtil.getGroupOnLastTime(jGroupOn);
			String yyyyMMddHHmm=DateUtil.getStringDate(new Date(last),"yyyyMMddHHmm");
			IsoneModulesEngine.dateQueueService.addQueue("GroupOnPublishEndQue",yyyyMMddHHmm, objId);
			// 从过期列表中删除此Groupon
			deleteGroupOnFromExpiredList(objId);
			
			// 从商户过期秒杀列表中删除此秒杀
			deleteGroupOnFromMerchantExpiredList(objId, oriMerchantId);
			// Beyond updateGroupOn, this branch also clears the column expired list and both
			// closed lists, and files the deal into the unclosed lists, keeping closed and
			// unclosed membership exclusive.
			deleteGroupOnFromMerchantColumnExpiredList(objId, columnId, oriMerchantId);
			
			if (StringUtils.isNotBlank(productId) && grouponState.equals("1")) {
				addGroupOnByProductByColumn(productId, objId,columnId,merchantId);
			}
			// 从按分类的已结束秒杀列表中删除此秒杀
			deleteGroupOnFromMerchantClosedList(objId, oriMerchantId, columnId);
			deleteGroupOnFromMerchantClosedList(objId, oriMerchantId, null);
			// 增加到未结束秒杀列表
			add2UnClosedList(objId, oriMerchantId, columnId);
			//将此秒杀放入总表里
			add2UnExpiredList(objId, "head_merchant");
		} else {
			// 将当前这个Groupon增加到过期列表中或进行过期处理， 并从当日新品列表中删除
			if (grouponState.equals("-1")) {
				// 将此Groupon增加到过期秒杀列表
				add2ExpiredList(objId);
				
				add2MerchantExpiredList(objId, oriMerchantId);
				// The column expired list is keyed on the stored merchant, as are the merchant
				// expired and closed lists in this branch.
				add2MerchantExpiredListByColumn(objId,columnId, oriMerchantId);
			}
			// 若未过期，但发布状态不满足，将此Groupon从当天新秒杀列表中删除
			String yyyyMMdd = DateUtil.getStringDate(new Date(), "yyyyMMdd");
			deleteGroupOnFromTodayList(objId, yyyyMMdd);
			deleteGroupOnFromTodayListByColumn(objId, columnId, yyyyMMdd);
			// 从未过期秒杀列表中删除此秒杀
			deleteGroupOnFromUnExpiredList(objId);
			// 若已经和商品挂钩
			// 且未过期的状态变更为“已结束”时，应解除挂钩
			if (StringUtils.isNotBlank(productId)) {
				deleteGroupOnByProduct(productId, objId);
			}
			// 增加到按分类的已结束秒杀列表
			add2MerchantClosedList(objId, oriMerchantId, columnId);
			// 从未结束秒杀列表中删除此秒杀
			deleteGroupOnFromUnClosedList(objId, oriMerchantId, columnId);
			deleteGroupOnFromUnClosedList(objId, oriMerchantId, null);

		}
		
		// Adds or removes the deal in three unstarted lists: the caller's merchant, that
		// merchant's column, and head_merchant.
		if (grouponState.equals("0")) {
			add2UnStartList(objId, merchantId);
			add2UnStartListByColumn(objId, columnId, merchantId);
			add2UnStartList(objId, "head_merchant");
		} else {
			// 当前此Groupon从未开始列表中删除
			deleteGroupOnFromUnStartList(objId, merchantId);
			deleteGroupOnFromUnStartListByColumn(objId,columnId,merchantId);
			deleteGroupOnFromUnStartList(objId, "head_merchant");
		}
		
		addIndexingQue(objId);
	}

	@Override
	public void updatePos(String objId, int pos, String listName) throws Exception {
		JSONObject sourceObj = CommonTools.getObject(objId, pigeon.getFlexObjectFactory());
		long dateTime = Long.valueOf(sourceObj.optString("createTime"));
		// Milliseconds are cut to seconds before the time is formatted into the 11-character time
		// part of the key.
		dateTime = dateTime / 1000;
		String newKey = getPosKeyRevertTime(pos, dateTime);
		JSONObject meta = CommonTools.getObject(objId + "@" + listName, pigeon.getFlexObjectFactory());
		String oldKey = "";
		// With no meta, oldKey stays "", the delete of an entry with an empty key matches nothing,
		// and only the add takes effect.
		if (meta != null) {
			oldKey = meta.getString("pos");
		} else {
			meta = new JSONObject();
		}
		// Nothing is written when the computed key matches the stored one. Re-adding a deal with
		// unchanged position and time is therefore cheap and leaves no duplicate entries.
		if (!newKey.equalsIgnoreCase(oldKey)) {
			SortListObject oldObj = new SortListObject();
			SortListObject newObj = new SortListObject();
			oldObj.setKey(oldKey);
			newObj.setKey(newKey);
			oldObj.setObjid(objId);
			newObj.setObjid(objId);
			// The meta is saved before the list is changed, so a failure in the list calls leaves
			// the meta pointing at the new key.
			meta.put("pos", newKey);
			pigeon.getFlexObjectFactory().saveContent(objId + "@" + listName, meta.toString());
			ISortList list = pigeon.getListFactory().getList(listName, true);
			list.delete(oldObj);
			list.add(newObj);
		}
	}

	@Override
	public void updatePosByStartTime(String objId, int pos, String listName) throws Exception {
		// The record is reloaded from the store, not taken from the caller, so callers must save
		// their changes first. The time comes from GroupOnUtil.getGroupOnStartTime.
		JSONObject sourceObj = CommonTools.getObject(objId, pigeon.getFlexObjectFactory());
		long dateTime = GroupOnUtil.getGroupOnStartTime(sourceObj);
		dateTime = dateTime / 1000;
		// Example: pos 100 and a start time of 1,500,000,000 seconds give a key of the 5-wide pos
		// string, "_", then the 11-wide revert string of that time.
		String newKey = getPosKeyRevertTime(pos, dateTime);
		JSONObject meta = CommonTools.getObject(objId + "@" + listName, pigeon.getFlexObjectFactory());
		String oldKey = "";
		if (meta != null) {
			oldKey = meta.getString("pos");
		} else {
			meta = new JSONObject();
		}
		// The old entry is removed and the new one added only when the key changes, which is how a
		// deal moves when its start time or position changes.
		if (!newKey.equalsIgnoreCase(oldKey)) {
			SortListObject oldObj = new SortListObject();
			SortListObject newObj = new SortListObject();
			oldObj.setKey(oldKey);
			newObj.setKey(newKey);
			oldObj.setObjid(objId);
			newObj.setObjid(objId);
			meta.put("pos", newKey);
			pigeon.getFlexObjectFactory().saveContent(objId + "@" + listName, meta.toString());
			ISortList list = pigeon.getListFactory().getList(listName, true);
			list.delete(oldObj);
			list.add(newObj);
		}
	}

	/**
	 * Same as updatePosByStartTime except that the key comes from getPosKeyTime. Only the
	 * unstarted lists use it.
	 */
	public void updatePosByAscStartTime(String objId, int pos, String listName) throws Exception {
		JSONObject sourceObj = CommonTools.getObject(objId, pigeon.getFlexObjectFactory());
		long dateTime = GroupOnUtil.getGroupOnStartTime(sourceObj);
		dateTime = dateTime / 1000;
		String newKey = getPosKeyTime(pos, dateTime);
		JSONObject meta = CommonTools.getObject(objId + "@" + listName, pigeon.getFlexObjectFactory());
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
			pigeon.getFlexObjectFactory().saveContent(objId + "@" + listName, meta.toString());
			ISortList list = pigeon.getListFactory().getList(listName, true);
			list.delete(oldObj);
			list.add(newObj);
		}
	}

	private String getPosKeyRevertTime(int pos, long dateTime) throws Exception {
		// The position is formatted to width 5 and the seconds to width 11 with the revert helper,
		// joined by "_". getPos depends on that underscore to split the position back out.
		String key = CommonTools.getComparableString(pos, 5) + "_"
				+ CommonTools.getRevertComparableString(dateTime, 11);
		return key;
	}

	private String getPosKeyTime(int pos, long dateTime) throws Exception {
		// Same layout as getPosKeyRevertTime, but the time part uses getComparableString instead
		// of the revert helper.
		return CommonTools.getComparableString(pos, 5) + "_" + CommonTools.getComparableString(dateTime, 11);
	}

	@Override
	public int getPos(String objId, String listName) throws Exception {
		// With no meta, a deal defaults to position 100, the same value the expired and unstarted
		// adds pass directly.
		JSONObject meta = CommonTools.getObject(objId + "@" + listName, pigeon.getFlexObjectFactory());
		if (meta == null) {
			return 100;
		} else {
			String key = meta.getString("pos");
			// Only the text before the first underscore is parsed. A stored key starting with
			// "00100_" gives 100, and a non-numeric prefix throws NumberFormatException.
			String[] parts = key.split("_");
			String pos = parts[0];
			return Integer.parseInt(pos);
		}
	}

	@Override
	public String updatePublishState(String objId, String publishState, String userId, String merchantId) throws Exception {
		// The result string is "old,new", for example "0,1" when a deal stored with publishState
		// "0" is set to "1". A missing deal yields "".
		String result = "";
		JSONObject jGroupOn = getGroupOn(objId);
		if (jGroupOn == null) {
			return result;
		}
		// The state is worked out from the record as loaded, before the new publish state is put
		// in.
		String grouponState = GroupOnUtil.getGroupOnState(jGroupOn);
		String oldPublishState = jGroupOn.optString("publishState");
		result = oldPublishState + "," + publishState;
		jGroupOn.put("publishState", publishState);
		jGroupOn.put("lastModifyPublishStateUserId", userId);
		jGroupOn.put("lastModifyPublishStateTime", String.valueOf(System.currentTimeMillis()));
		pigeon.getFlexObjectFactory().saveContent(objId, jGroupOn.toString());

		String oriMerchantId=jGroupOn.optString("merchantId");
		String productId = jGroupOn.optString("productId");
		// Unlike newUpdatePublishState, this path neither checks the sellable count nor touches
		// the column, closed or unclosed lists, and it takes no lock.
		if (publishState.equals("1") && (grouponState.equals("1") || grouponState.equals("0"))) {
			//将此Groupon扔进结束时间队列
			long last = GroupOnUtil.getGroupOnLastTime(jGroupOn);
			
			// A java.sql.Timestamp is passed where updateGroupOn passes a Date. Both are Date
			// instances given to the same yyyyMMddHHmm format.
			String yyyyMMddHHmm=DateUtil.getStringDate(new java.sql.Timestamp(last),"yyyyMMddHHmm");
			IsoneModulesEngine.dateQueueService.addQueue("GroupOnPublishEndQue",yyyyMMddHHmm, objId);
			if (StringUtils.isNotBlank(productId) && grouponState.equals("1")) {
				addGroupOnByProduct(productId, objId, merchantId);
			}
			// 从过期列表中删除此Groupon
			deleteGroupOnFromExpiredList(objId);
			//从商户过期列表中删除此秒杀
			deleteGroupOnFromMerchantExpiredList(objId, oriMerchantId);
			add2UnExpiredList(objId, "head_merchant");
		} else {
			// 从当日新增加列表中删除此Groupon
			String yyyyMMdd = DateUtil.getStringDate(new Date(), "yyyyMMdd");
			deleteGroupOnFromTodayList(objId, yyyyMMdd);
			// 从未过期列表中删除此Groupon
			deleteGroupOnFromUnExpiredList(objId);
			// 若已经和商品挂钩
			if (StringUtils.isNotBlank(productId)) {
				deleteGroupOnByProduct(productId, objId);
			}
			if (grouponState.equals("-1")) {
				// 将此Groupon增加到过期秒杀列表
				add2ExpiredList(objId);
				//将秒杀增加到商户过期列表中
				add2MerchantExpiredList(objId, oriMerchantId);
			}
		}
		
		// Filing into the unstarted lists depends only on the state code, whatever publishState
		// was set.
		if (grouponState.equals("0")) {
			add2UnStartList(objId, merchantId);
			add2UnStartList(objId, "head_merchant");
		} else {
			// 当前此Groupon从未开始列表中删除
			deleteGroupOnFromUnStartList(objId, merchantId);
			deleteGroupOnFromUnStartList(objId, "head_merchant");
		}
		
		return result;
	}
	
	@Override
	public String newUpdatePublishState(String objId, String publishState, String userId, String columnId, String merchantId) throws Exception {
		String result = "";
		try {
			// The lock on the deal id covers the whole read-compare-write sequence, and the
			// finally block releases it on every path, including the early returns inside the try.
			pigeon.getLock().Lock(objId);
			JSONObject jGroupOn = getGroupOn(objId);
			if (jGroupOn == null) {
				return result;
			}
			String oldPublishState = jGroupOn.optString("publishState");
			result = oldPublishState + "," + publishState;
			
			// An unchanged, non-blank publish state returns at once with "old,new" (for example
			// "1,1") and without touching any list. If either value is blank, the full update
			// runs.
			if (StringUtils.isNotBlank(oldPublishState)&&StringUtils.isNotBlank(publishState)){
				if (oldPublishState.equals(publishState)){
					return result;
				}
			}
			
			String grouponState = GroupOnUtil.getGroupOnState(jGroupOn);
			jGroupOn.put("publishState", publishState);
			jGroupOn.put("lastModifyPublishStateUserId", userId);
			jGroupOn.put("lastModifyPublishStateTime", String.valueOf(System.currentTimeMillis()));
			pigeon.getFlexObjectFactory().saveContent(objId, jGroupOn.toString());

			String oriMerchantId=jGroupOn.optString("merchantId");
			String productId = jGroupOn.optString("productId");
			
			long sellableCount = GroupOnFunction.getSellableCount(objId);
			
			// Active filing needs publish "1", state "1" or "0", and a positive sellable count,
			// the same test updateGroupOnByColumn uses.
			if (publishState.equals("1") && (grouponState.equals("1") || grouponState.equals("0")) && sellableCount > 0) {
				//将此Groupon扔进结束时间队列
				long last = GroupOnUtil.getGroupOnLastTime(jGroupOn);
				
				String yyyyMMddHHmm=DateUtil.getStringDate(new java.sql.Timestamp(last),"yyyyMMddHHmm");
				IsoneModulesEngine.dateQueueService.addQueue("GroupOnPublishEndQue",yyyyMMddHHmm, objId);
				if (StringUtils.isNotBlank(productId) && grouponState.equals("1")) {
					addGroupOnByProductByColumn(productId, objId, columnId, merchantId);
				}
				// 从过期列表中删除此Groupon
				deleteGroupOnFromExpiredList(objId);
				//从商户过期列表中删除此秒杀
				deleteGroupOnFromMerchantExpiredList(objId, oriMerchantId);
				//从商户栏目过期列表中删除此秒杀
				deleteGroupOnFromMerchantColumnExpiredList(objId, columnId, oriMerchantId);
				add2UnExpiredList(objId, "head_merchant");
				
				// 发布时，添加秒杀至按分类的未结束列表
				add2UnClosedList(objId, oriMerchantId, columnId);
				// The unclosed lists are updated for both the columnId argument and the column
				// stored in the record. If the two differ, both columns' lists are kept in step.
				// If they are equal, the second call finds matching keys and writes nothing.
				add2UnClosedList(objId, oriMerchantId, jGroupOn.optString("columnId"));
				
				// 将秒杀从按分类的已结束列表中删除
				deleteGroupOnFromMerchantClosedList(objId, oriMerchantId, columnId);
				deleteGroupOnFromMerchantClosedList(objId, oriMerchantId, jGroupOn.optString("columnId"));
				// The third call with a null column clears the merchant-wide closed list,
				// "merchantId_Closed_Groupons".
				deleteGroupOnFromMerchantClosedList(objId, oriMerchantId, null);
				
			} else {
				// 从当日新增加列表中删除此Groupon
				String yyyyMMdd = DateUtil.getStringDate(new Date(), "yyyyMMdd");
				deleteGroupOnFromTodayList(objId, yyyyMMdd);
				deleteGroupOnFromTodayListByColumn(objId, columnId, yyyyMMdd);
				// 从未过期列表中删除此Groupon
				deleteGroupOnFromUnExpiredList(objId);
				// 若已经和商品挂钩
				if (StringUtils.isNotBlank(productId)) {
					deleteGroupOnByProduct(productId, objId);
				}
				if (grouponState.equals("-1")) {
					// 将此Groupon增加到过期秒杀列表
					add2ExpiredList(objId);
					//将秒杀增加到商户过期列表中
					add2MerchantExpiredList(objId, oriMerchantId);
					//将秒杀增加到商户栏目过期列表中
					add2MerchantExpiredListByColumn(objId,columnId, oriMerchantId);
				}
				
				// 将秒杀增加到按分类的已结束列表中
				add2MerchantClosedList(objId, oriMerchantId, columnId);
				// Mirrors the active branch: the deal is filed as closed under both the argument
				// column and the stored column, and both merchant-wide names are covered by
				// add2MerchantClosedList itself.
				add2MerchantClosedList(objId, oriMerchantId, jGroupOn.optString("columnId"));
				
				// 将秒杀从按分类的未结束列表中删除
				deleteGroupOnFromUnClosedList(objId, oriMerchantId, columnId);
				deleteGroupOnFromUnClosedList(objId, oriMerchantId, jGroupOn.optString("columnId"));
				// Removal from the merchant-wide unclosed list is called explicitly here, because
				// deleteGroupOnFromUnClosedList only removes the one list it is named for.
				deleteGroupOnFromUnClosedList(objId, oriMerchantId, null);
			}
			
			if (grouponState.equals("0")) {
				add2UnStartList(objId, merchantId);
				add2UnStartListByColumn(objId, columnId, merchantId);
				add2UnStartList(objId, "head_merchant");
			} else {
				// 当前此Groupon从未开始列表中删除
				deleteGroupOnFromUnStartList(objId, merchantId);
				deleteGroupOnFromUnStartListByColumn(objId,columnId,merchantId);
				deleteGroupOnFromUnStartList(objId, "head_merchant");
			}
			
			addIndexingQue(objId);
		} finally {
			try {
				// An unlock failure is printed and swallowed so it cannot hide the method's result
				// or an exception from the try block.
				pigeon.getLock().Unlock(objId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	private void deleteGroupOnByProduct(String productId, String objId) throws Exception {
		// Reads the product's default version and clears its groupOnId only when it equals this
		// deal id, so a product already linked to another deal keeps that link.
		JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
		// 当前产品的默认版本
		JSONObject jNoversion = ProductUtil.getNoversion(jProduct);
		String groupOnId = jNoversion.optString("groupOnId");
		if (StringUtils.isNotBlank(groupOnId) && groupOnId.equals(objId)) {
			IsoneModulesEngine.productService.noversionUpdateGroupOn(productId, "");
		}
	}

	/**
	 * productId is not used here. The call files the deal into today's list through its own
	 * merchant, and the head_merchant call writes nothing because add2TodayList skips that id.
	 */
	private void addGroupOnByProduct(String productId, String objId, String merchantId) throws Exception {
		add2TodayList(objId, merchantId);
		add2TodayList(objId, "head_merchant");
	}
	
	/**
	 * Adds column day-list filing to addGroupOnByProduct's two calls. The productId argument is
	 * again unused.
	 */
	private void addGroupOnByProductByColumn(String productId, String objId, String columnId, String merchantId) throws Exception {
		add2TodayList(objId, merchantId);
		add2TodayList(objId, "head_merchant");
		add2TodayByColumnList(objId, columnId, merchantId);
	}
	
	@Override
	public void normalToToday(JSONObject jGroupOn, String merchantId) throws Exception {
		String objId = jGroupOn.optString("id");
		// The day-based state from getGroupOnStateByDay is used here instead of getGroupOnState. A
		// published deal with a linked product whose day state is "1" is filed into today's list.
		String grouponStateDay = GroupOnUtil.getGroupOnStateByDay(jGroupOn);
		String publishState = jGroupOn.optString("publishState");
		// 若已经和商品挂钩
		String productId = jGroupOn.optString("productId");
		if (grouponStateDay.equals("1") && publishState.equals("1") && StringUtils.isNotBlank(productId)) {
			addGroupOnByProduct(productId, objId, merchantId);
		}
	}
	
	@Override
	public void normalToTodayByColumn(JSONObject jGroupOn, String columnId,String merchantId) throws Exception {
		String objId = jGroupOn.optString("id");
		// Column form of normalToToday, which also files into the column's day list when the same
		// three conditions hold.
		String grouponStateDay = GroupOnUtil.getGroupOnStateByDay(jGroupOn);
		String publishState = jGroupOn.optString("publishState");
		// 若已经和商品挂钩
		String productId = jGroupOn.optString("productId");
		if (grouponStateDay.equals("1") && publishState.equals("1") && StringUtils.isNotBlank(productId)) {
			addGroupOnByProductByColumn(productId, objId, columnId,merchantId);
		}
	}
	
	@Override
	public void normalToExpiredByColumn(JSONObject jGroupOn, String columnId, String merchantId) throws Exception {
		String objId = jGroupOn.optString("id");
		// Day state "-1" files the deal into the global, merchant and column expired lists. Any
		// other value removes it from all three, so calling this for every deal keeps expired
		// membership in step with the day state.
		String grouponStateDay = GroupOnUtil.getGroupOnStateByDay(jGroupOn);
		String publishState = jGroupOn.optString("publishState");
		if (grouponStateDay.equals("-1")) {
			add2ExpiredList(objId);
			add2MerchantExpiredList(objId, merchantId);
			add2MerchantExpiredListByColumn(objId, columnId, merchantId);
		} else {
			deleteGroupOnFromExpiredList(objId);
			deleteGroupOnFromMerchantExpiredList(objId, merchantId);
			deleteGroupOnFromMerchantColumnExpiredList(objId, columnId, merchantId);
		}
	}
	
	@Override
	public void normalToUnStart(JSONObject jGroupOn, String merchantId) throws Exception {
		String objId = jGroupOn.optString("id");
		// Keeps the merchant and head_merchant unstarted lists in step with the state code: "0"
		// adds, any other value removes.
		String grouponState = GroupOnUtil.getGroupOnState(jGroupOn);
		if (grouponState.equals("0")) {
			add2UnStartList(objId, merchantId);
			add2UnStartList(objId, "head_merchant");
		} else {
			deleteGroupOnFromUnStartList(objId, merchantId);
			deleteGroupOnFromUnStartList(objId, "head_merchant");
		}
	}
	
	@Override
	public void normalToUnStartByDay(JSONObject jGroupOn, String merchantId) throws Exception {
		String objId = jGroupOn.optString("id");
		String columnId = jGroupOn.optString("columnId");
		// Uses the day-based state and the column stored in the record, and adds the column
		// unstarted list to the pair handled by normalToUnStart.
		String grouponState = GroupOnUtil.getGroupOnStateByDay(jGroupOn);
		if (grouponState.equals("0")) {
			add2UnStartList(objId, merchantId);
			add2UnStartListByColumn(objId, columnId, merchantId);
			add2UnStartList(objId, "head_merchant");
		}else{
			deleteGroupOnFromUnStartList(objId, merchantId);
			deleteGroupOnFromUnStartListByColumn(objId, columnId, merchantId);
			deleteGroupOnFromUnStartList(objId, "head_merchant");
		}
	}

	@Override
	public JSONObject getGroupOn(String id) throws Exception {
		// A blank id, an empty stored content or an isDeleted flag all give null, so callers
		// cannot tell a soft-deleted deal from a missing one.
		if (StringUtils.isBlank(id)) {
			return null;
		}
		String s = pigeon.getFlexObjectFactory().getContent(id);
		if (StringUtils.isBlank(s)) {
			return null;
		}
		JSONObject jGroupon = new JSONObject(s);
		boolean isDeleted = jGroupon.optBoolean("isDeleted");
		if (isDeleted) {
			return null;
		} else {
			// The title is set on the parsed copy only and is not saved back.
			GroupOnUtil.setGrouponTitle(jGroupon);
			return jGroupon;
		}
	}

	@Override
	public JSONObject getOrderGroupOn(String id) throws Exception {
		// Same lookup as getGroupOn without the isDeleted filter, so deals deleted after an order
		// was placed can still be read.
		if (StringUtils.isBlank(id)) {
			return null;
		}
		String s = pigeon.getFlexObjectFactory().getContent(id);
		if (StringUtils.isBlank(s)) {
			return null;
		}
		JSONObject jGroupon = new JSONObject(s);
		GroupOnUtil.setGrouponTitle(jGroupon);
		return jGroupon;
	}

	@Override
	public String getListName(String merchantId) throws Exception {
		// Example: merchant "m1" gives "m1_Groupons". The name is also the prefix of every meta
		// key, "objId@m1_Groupons".
		return merchantId + "_Groupons";
	}

	@Override
	public String getListNameByColumn(String columnId, String merchantId) throws Exception {
		// Example: merchant "m1" and column "c2" give "m1_c2_Groupons". Note the merchant comes
		// first in the name though the column is the first parameter.
		return merchantId + "_" + columnId + "_Groupons";
	}
	
	@Override
	public String getNormalListName(String merchantId) throws Exception {
		// add2NormalList always passes "head_merchant", giving "head_merchant_NormalGroupons".
		return merchantId+"_NormalGroupons";
	}
	
	@Override
	public String getNormalListNameByColumn(String columnId, String merchantId) throws Exception {
		// The name is built in the same merchant-column order as getListNameByColumn.
		return merchantId+"_"+columnId+"_NormalGroupons";
	}
	
	@Override
	public String getExpiredListName() throws Exception {
		// A single list shared by every merchant, not scoped by merchant or column.
		return "expired_Groupons";
	}

	@Override
	public String getMerchantExpiredListName(String merchantId) throws Exception {
		return merchantId + "_expiredGroupons";
	}

	@Override
	public String getMerchantColumnExpiredListName(String columnId,String merchantId) throws Exception {
		return merchantId +"_"+columnId+"_expiredGroupons";
	}

	@Override
	public String getTodayListName(String yyyyMMdd) throws Exception {
		// Example: day "20xx0101"-style strings give "yyyyMMdd_Groupons". The caller supplies the
		// formatted day, and this class always formats it as yyyyMMdd.
		return yyyyMMdd + "_Groupons";
	}
	
	@Override
	public String getTodayListNameByColumn(String yyyyMMdd, String columnId) throws Exception {
		// The date comes first, then the column, for example "yyyyMMdd_c2_Groupons".
		return yyyyMMdd + "_"+columnId+"_Groupons";
	}

	@Override
	public String getUnExpiredListName(String merchantId) throws Exception {
		// This class only ever calls it with "head_merchant", giving "head_merchant_UnExpired".
		return merchantId + "_UnExpired";
	}

	/**
	 * Unstarted lists exist per merchant and for head_merchant, named "merchantId_UnStart".
	 */
	public String getUnStartListName(String merchantId) throws Exception {
		return merchantId + "_UnStart";
	}

	public String getUnStartListNameByColumn(String columnId, String merchantId) throws Exception {
		return merchantId + "_" + columnId + "_UnStart";
	}

	@Override
	public ISortList getList(String merchantId) throws Exception {
		// Each getter below resolves its name the same way the add and delete methods do and
		// passes true as getList's second argument, so readers and writers address the same list.
		String listName = getListName(merchantId);
		return pigeon.getListFactory().getList(listName, true);
	}

	@Override
	public ISortList getListByColumn(String columnId, String merchantId) throws Exception {
		String listName = getListNameByColumn(columnId, merchantId);
		return pigeon.getListFactory().getList(listName, true);
	}
	
	@Override
	public ISortList getNormalList(String merchantId) throws Exception {
		String normalListName = getNormalListName(merchantId);
		return pigeon.getListFactory().getList(normalListName, true);
	}
	
	@Override
	public ISortList getNormalListByColumn(String columnId, String merchantId) throws Exception {
		String normalListName = getNormalListNameByColumn(columnId, merchantId);
		return pigeon.getListFactory().getList(normalListName, true);
	}

	@Override
	public ISortList getTodayList(String yyyyMMdd) throws Exception {
		String todayListName = getTodayListName(yyyyMMdd);
		return pigeon.getListFactory().getList(todayListName, true);
	}

	@Override
	public ISortList getTodayListByColumn(String yyyyMMdd, String columnId) throws Exception {
		String todayListName = getTodayListNameByColumn(yyyyMMdd,columnId);
		return pigeon.getListFactory().getList(todayListName, true);
	}

	@Override
	public ISortList getExpiredList() throws Exception {
		String expiredListName = getExpiredListName();
		return pigeon.getListFactory().getList(expiredListName, true);
	}
	
	@Override
	public ISortList getMerchantExpiredList(String merchantId) throws Exception {
		String listName = getMerchantExpiredListName(merchantId);
		return pigeon.getListFactory().getList(listName, true);
	}
	
	@Override
	public ISortList getMerchantExpiredListByColumn(String columnId, String merchantId) throws Exception {
		String listName = getMerchantColumnExpiredListName(columnId, merchantId);
		return pigeon.getListFactory().getList(listName, true);
	}

	@Override
	public ISortList getUnExpiredList(String merchantId) throws Exception {
		String listName = getUnExpiredListName(merchantId);
		return pigeon.getListFactory().getList(listName, true);
	}

	@Override
	public ISortList getUnStartList(String merchantId) throws Exception {
		String listName = getUnStartListName(merchantId);
		return pigeon.getListFactory().getList(listName, true);
	}

	@Override
	public ISortList getUnStartListByColumn(String columnId, String merchantId) throws Exception {
		String listName = getUnStartListNameByColumn(columnId, merchantId);
		return pigeon.getListFactory().getList(listName, true);
	}

	@Override
	public String getNewId() throws Exception {
		// Ids are "gro_" followed by the generator's next value for the "groupon" sequence. Pick
		// numbers use a separate "pickNumber" sequence with the "pcn_" prefix.
		return "gro_" + pigeon.getIdGenerator().getId("groupon");
	}

	@Override
	public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception {
		// Returns an empty Vector at once for an empty input without calling the store. Otherwise
		// the ids are taken from the sort entries and loaded in one batch.
		List<JSONObject> result = new Vector<JSONObject>();
		if (sortList.size() == 0)
			return result;
		List<String> objIds = Util.getIds(sortList);
		return getListDataByIds(objIds, keepNull);
	}

	@Override
	public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
		List<JSONObject> result = new Vector<JSONObject>();
		if (ids.size() == 0)
			return result;
		// Reads all contents in one call. With keepNull true, a blank content gives a null in its
		// slot so the result stays aligned with the input ids; with false it is skipped, and the
		// result may be shorter.
		List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
		for (String s : lists) {
			if (StringUtils.isBlank(s)) {
				if (keepNull) {
					result.add(null);
				}
				continue;
			}
			// Unlike getGroupOn, records flagged isDeleted are returned here too.
			JSONObject jObj = new JSONObject(s);
			GroupOnUtil.setGrouponTitle(jObj);
			result.add(jObj);
		}
		return result;
	}

	// 秒杀已经购买的数量
	@Override
	public void setGroupOnCount(String objId, long count) throws Exception {
		// The lock serializes concurrent increments, so two purchases cannot both read the same
		// old count and lose one addition.
		getLocker().Lock(objId);
		try {
			JSONObject jGroupOn = this.getGroupOn(objId);
			long oldCount = this.getGroupOnCount(jGroupOn);
			// Only positive counts are added. For example, a stored 5 plus 3 saves 8, while 0 or a
			// negative value changes nothing. A missing or deleted deal makes getGroupOn return
			// null, and the exception that follows is caught and printed.
			if (count > 0) {
				jGroupOn.put("count", oldCount + count);
				pigeon.getFlexObjectFactory().saveContent(objId, jGroupOn.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			getLocker().Unlock(objId);
		}
	}

	@Override
	public long getGroupOnCount(JSONObject jGroupOn) throws Exception {
		return jGroupOn.optLong("count");
	}

	@Override
	public long getGroupOnVirtualCount(JSONObject jGroupOn) throws Exception {
		return jGroupOn.optLong("virtualCount");
	}

	@Override
	public void updateGroupOnVirtualCount(String objId, long count) throws Exception {
		JSONObject jGroupOn = getGroupOn(objId);
		long oldCount = this.getGroupOnCount(jGroupOn);
		long oldVirtualCount = this.getGroupOnVirtualCount(jGroupOn);

		// The same delta is applied to both count and virtualCount. Example: count 10, virtual 3,
		// delta -5 gives virtual -2, which throws before anything is saved. Delta +4 saves 14 and
		// 7. A delta of zero does nothing.
		if (count != 0) {
			long newCount = oldCount + count;
			long newVirtualCount = oldVirtualCount + count;
			if (newVirtualCount < 0) {
				throw new Exception("扣除的虚拟成功购买件数必须小于等于当前虚拟成功购买件数");
			}
			jGroupOn.put("count", newCount);
			jGroupOn.put("virtualCount", newVirtualCount);
			pigeon.getFlexObjectFactory().saveContent(objId, jGroupOn.toString());
			
			addIndexingQue(objId);
		}
	}

	public String getGroupOnLimitBuyObjectId(String paperType, String paperId, String grouponId) {
		// Example: paper type "ID", paper id "123" and deal "gro_7" give
		// "ID_123_gro_7_GroupOnLimitBuyAmount", one record per buyer document per deal.
		return paperType + "_" + paperId + "_" + grouponId + "_GroupOnLimitBuyAmount";
	}

	@Override
	public JSONObject getGroupOnLimitBuyObject(String paperType, String paperId, String grouponId) throws Exception {
		// Any blank part yields null instead of reading a record under a malformed id.
		if (StringUtils.isBlank(paperType) || StringUtils.isBlank(paperId) || StringUtils.isBlank(grouponId))
			return null;
		String id = getGroupOnLimitBuyObjectId(paperType, paperId, grouponId);
		String s = pigeon.getFlexObjectFactory().getContent(id);
		if (StringUtils.isBlank(s)) {
			return null;
		}
		return new JSONObject(s);
	}

	@Override
	public boolean saveGroupOnLimitBuyObject(String paperType, String paperId, String grouponId, JSONObject jLimitBuyObject)
			throws Exception {
		// Returns false without saving when any id part is blank or the object is null, and true
		// once the content is written.
		if (StringUtils.isBlank(paperType) || StringUtils.isBlank(paperId) || StringUtils.isBlank(grouponId)
				|| null == jLimitBuyObject)
			return false;
		String id = getGroupOnLimitBuyObjectId(paperType, paperId, grouponId);
		pigeon.getFlexObjectFactory().saveContent(id, jLimitBuyObject.toString());
		return true;

	}

	// 保存电影券提货编码
	@Override
	public String addGroupOnPickNumber(JSONObject jPickNumber, String userId, String grouponId) throws Exception {
		// Same id and timestamp handling as addGroupOn, with ids of the form "pcn_" followed by
		// the generator value. After saving, the code goes into both the all-codes list and the
		// valid-codes list of the deal.
		String id = jPickNumber.optString("id");
		if (StringUtils.isBlank(id)) {
			id = getNewPickNumberId();
		}
		jPickNumber.put("id", id);
		long currentTime = System.currentTimeMillis();
		jPickNumber.put("createUserId", userId);
		jPickNumber.put("createTime", String.valueOf(currentTime));
		jPickNumber.put("lastModifyUserId", userId);
		jPickNumber.put("lastModifyTime", String.valueOf(currentTime));

		pigeon.getFlexObjectFactory().saveContent(id, jPickNumber.toString());

		add2PickNumberAllList(id, grouponId);
		add2PickNumberValidList(id, grouponId);

		return id;
	}

	public String getNewPickNumberId() throws Exception {
		return "pcn_" + pigeon.getIdGenerator().getId("pickNumber");
	}

	/**
	 * 获取全部提货编码列表名称
	 */
	@Override
	public String getPickNumberAllListName(String grouponId) {
		// Example: deal "gro_7" gives "gro_7_productAllPickNumbers".
		return grouponId + "_productAllPickNumbers";
	}

	/**
	 * 获取有效提货编码名称
	 */
	@Override
	public String getPickNumberValidListName(String grouponId) {
		// Example: deal "gro_7" gives "gro_7_productValidPickNumbers". getPickNumberByNum removes
		// codes from this list as they are handed out.
		return grouponId + "_productValidPickNumbers";
	}

	@Override
	public void add2PickNumberAllList(String objId, String grouponId) {
		try {
			String listName = getPickNumberAllListName(grouponId);
			// Pick-number entries use a constant objid of "0" with the code id as the key, which
			// is how deleteFormPickNumberList rebuilds a matching entry.
			SortListObject sobj = new SortListObject();
			sobj.setObjid("0");
			sobj.setKey(objId);
			// Failures to get or add to the list are swallowed without printing, so the caller of
			// addGroupOnPickNumber gets no sign that the entry is missing.
			try {
				ISortList list = this.getPickNumberList(listName);
				list.add(sobj);
			} catch (Exception exp) {
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void add2PickNumberValidList(String objId, String grouponId) {
		try {
			String listName = getPickNumberValidListName(grouponId);
			SortListObject sobj = new SortListObject();
			sobj.setObjid("0");
			sobj.setKey(objId);
			try {
				ISortList list = this.getPickNumberList(listName);
				list.add(sobj);
			} catch (Exception exp) {
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public ISortList getPickNumberList(String listName) throws Exception {
		return pigeon.getListFactory().getList(listName, true);
	}

	@Override
	public void deleteFormPickNumberList(String objId, String listName) throws Exception {
		// Rebuilds the entry from the code id and the constant objid "0", matching what the add
		// methods stored.
		SortListObject sobj = new SortListObject();
		sobj.setObjid("0");
		sobj.setKey(objId);
		ISortList list = pigeon.getListFactory().getList(listName, true);
		list.delete(sobj);
	}

	@Override
	public void clearPickNumberList(String grouponId) throws Exception {
		String validListName = getPickNumberValidListName(grouponId);
		ISortList validSortList = getPickNumberList(validListName);
		// Reads the range 0 to -1 of each list and deletes every non-null entry it gets back,
		// first from the valid list, then from the all list. The code records themselves are left
		// in the store.
		List<SortListObject> validCodeList = validSortList.getRange(0, -1);

		for (SortListObject slObj : validCodeList) {
			if (slObj == null)
				continue;
			validSortList.delete(slObj);
		}

		String allListName = getPickNumberAllListName(grouponId);
		ISortList allSortList = getPickNumberList(allListName);
		List<SortListObject> allCodeList = allSortList.getRange(0, -1);

		for (SortListObject slObj : allCodeList) {
			if (slObj == null)
				continue;
			allSortList.delete(slObj);
		}

	}

	@Override
	public String getPickNumberByNum(String grouponId, int count) throws Exception {
		// Locking on the deal id keeps two buyers from reading the same leading codes before
		// either has removed them.
		getLocker().Lock(grouponId);
		try {
			String ids = "";
			String validListName = getPickNumberValidListName(grouponId);
			ISortList validSortList = getPickNumberList(validListName);
			// Takes the leading range from the valid list, of a size given by count and by
			// getRange's own bounds.
			List<SortListObject> validCodeList = validSortList.getRange(0, count);

			JSONObject jGroupon = IsoneModulesEngine.groupOnService.getGroupOn(grouponId);
			String merchantId = jGroupon.optString("merchantId");

			for (SortListObject sObj : validCodeList) {
				// The returned string ends with a comma, for example "pcn_1,pcn_2," for two codes.
				// An empty valid list returns "".
				ids = ids + sObj.getKey() + ",";
				// Each code is looked up as a movie code under the deal's merchant and updated
				// with payState "1" and state "5" by user "u_0". Codes with no movie-code record
				// are still listed and removed.
				JSONObject jMovieCode = IsoneModulesEngine.movieCodeService.getMovieCode(sObj.getKey(), merchantId);
				if (jMovieCode == null)
					continue;
				jMovieCode.put("payState", "1");
				jMovieCode.put("state", "5");
				IsoneModulesEngine.movieCodeService.updateMovieCode(jMovieCode, "u_0");
			}

			// Removal from the valid list happens only after every update has run, so an exception
			// during the updates returns "" and leaves all taken codes in the valid list.
			for (SortListObject sObj : validCodeList) {
				validSortList.delete(sObj);
			}

			return ids;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			getLocker().Unlock(grouponId);
		}
	}

	@Override
	public JSONObject getPaperType() {
		try {
			// Reads the stored object under the fixed key "grouponPaperType". Errors are printed
			// and null is returned.
			return CommonTools.getObject("grouponPaperType", pigeon.getFlexObjectFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public JSONObject getGrouponAdv() {
		try {
			// The banner setup lives under the fixed key "grouponAdv". Errors are printed and null
			// is returned.
			return CommonTools.getObject("grouponAdv", pigeon.getFlexObjectFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void setGrouponAdv(JSONObject jAdv) throws Exception {
		// Replaces the whole banner object. grouponAdvGoUpdate saves through this after changing
		// it in memory.
		pigeon.getFlexObjectFactory().saveContent("grouponAdv", jAdv.toString());
	}

	@Override
	public void grouponAdvGoUpdate() throws Exception {
		// The banner object is read through the engine's shared service reference, not this, so
		// the whole update works on one object that is written back at the end.
		JSONObject jGrouponAdv = IsoneModulesEngine.groupOnService.getGrouponAdv();
		String path_300 = "/data/oncc/upload/groupbuy/300.jpg";
		String path_728 = "/data/oncc/upload/groupbuy/728.jpg";

		String path_300_default = "/data/oncc/upload/groupbuy/300_default.jpg";
		String path_728_default = "/data/oncc/upload/groupbuy/728_default.jpg";

		if (jGrouponAdv != null) {
			boolean isHave_300 = false;
			boolean isHave_728 = false;
			String use_300_default = jGrouponAdv.optString("300isUseDefault");
			String use_728_default = jGrouponAdv.optString("728isUseDefault");
			// Slots Adv1 to Adv6 are checked in order. Odd numbers feed the 300 banner and even
			// numbers the 728 banner. If several odd slots are live, each renames its file onto
			// 300.jpg in turn, and the highest-numbered one is left in place.
			for (int i = 1; i < 7; i++) {
				String id = "Adv" + i;
				JSONObject adv = jGrouponAdv.optJSONObject(id);
				if(adv!=null){
				String timeData = adv.optString("time");
				if (StringUtils.isNotBlank(timeData)) {
					// "time" holds two "yyyy-MM-dd HH:mm:ss" values separated by a comma. A value
					// with no comma makes time[1] throw an ArrayIndexOutOfBoundsException,
					// stopping the whole update.
					String[] time = timeData.split(",");
					Date startDate = DateUtil.getDateFormatByString(time[0], "yyyy-MM-dd HH:mm:ss");
					Date lastDate = DateUtil.getDateFormatByString(time[1], "yyyy-MM-dd HH:mm:ss");
					long startTime = startDate.getTime();
					long lastTime = lastDate.getTime();
					long cTime = System.currentTimeMillis();
					// A slot is live only strictly between its start and end. Once its end has
					// passed, the slot is dropped from the object. A slot not yet started is left
					// as it is.
					if (startTime < cTime && lastTime > cTime) {
						if (i % 2 == 1) {
							isHave_300 = true;
							jGrouponAdv.put("300isUseDefault", "N");
						} else {
							isHave_728 = true;
							jGrouponAdv.put("728isUseDefault", "N");
						}
						rename(jGrouponAdv, adv, i, id);
					} else if (cTime > lastTime) {
						jGrouponAdv.remove(id);
					}
				}
				}
			}
			// The default image is copied back only when no slot of that size is live and the flag
			// is "N" or blank. The flag is then set to "Y", so later runs skip the copy until a
			// live slot sets it back to "N".
			if (!isHave_300 && (use_300_default.equals("N") || StringUtils.isBlank(use_300_default))) {
				copyFile(path_300_default, path_300);
				jGrouponAdv.put("300isUseDefault", "Y");
			}
			if (!isHave_728 && (use_728_default.equals("N") || StringUtils.isBlank(use_728_default))) {
				copyFile(path_728_default, path_728);
				jGrouponAdv.put("728isUseDefault", "Y");
			}

		}
		// The object is saved only when it was found, with live-slot flags, dropped slots and
		// default flags all written together.
		if (jGrouponAdv != null) {
			IsoneModulesEngine.groupOnService.setGrouponAdv(jGrouponAdv);
		}
	}

	private void rename(JSONObject jGrouponAdv, JSONObject adv, int i, String id) throws Exception {
		String fullText = "/data/oncc/upload";
		String path_300 = "/data/oncc/upload/groupbuy/300.jpg";
		String path_728 = "/data/oncc/upload/groupbuy/728.jpg";
		String isUse = adv.optString("isUse");
		// A slot already marked isUse "Y" is skipped, so its uploaded file is moved onto the fixed
		// banner path once, when the slot first becomes live.
		if (StringUtils.isBlank(isUse) || isUse.equals("N")) {
			String filePath = adv.optString("filePath");
			// filePath is stored relative to the upload root, so the root is put in front of it to
			// find the uploaded file.
			File file = new File(fullText + filePath);
			// Odd slots replace 300.jpg and even slots replace 728.jpg. The old target is deleted
			// first so the rename has a free path.
			if (i % 2 == 1) {
				delFile(path_300);
				file.renameTo(new File(path_300));
			} else {
				delFile(path_728);
				file.renameTo(new File(path_728));
			}
			adv.put("isUse", "Y");
			jGrouponAdv.put(id, adv);
		}
	}

	private void copyFile(String defaultPath, String path) throws Exception {
		int bytesum = 0;
		int byteread = 0;
		File file = new File(defaultPath);
		// A missing default file is skipped silently, leaving the current banner image in place.
		if (file.exists()) { // 文件存在时
			InputStream inStream = new FileInputStream(defaultPath); // 读入原文件
			FileOutputStream fs = new FileOutputStream(path);
			// The file is copied in chunks of the buffer size, and each chunk prints the running
			// byte total to standard out.
			byte[] buffer = new byte[1444];
			while ((byteread = inStream.read(buffer)) != -1) {
				bytesum += byteread; // 字节数 文件大小
				System.out.println(bytesum);
				fs.write(buffer, 0, byteread);
			}
			inStream.close();
			fs.close();
		}
	}

	public void delFile(String filePathAndName) {
		try {
			String filePath = filePathAndName;
			filePath = filePath.toString();
			java.io.File myDelFile = new java.io.File(filePath);
			// File.delete reports a failure through its return value, which is ignored here, so a
			// missing file is skipped silently.
			myDelFile.delete();

		} catch (Exception e) {
			System.out.println("删除文件操作出错");
			e.printStackTrace();

		}

	}

	public void deleteGroupOnFromUnClosedList(String objId, String merchantId, String columnId) throws Exception {
		// Removes the deal from one unclosed list, column-scoped or merchant-wide depending on
		// whether columnId is blank, so callers call it once for each name.
		String listName = getUnClosedListName(merchantId, columnId);
		JSONObject meta = CommonTools.getObject(objId + "@" + listName, pigeon.getFlexObjectFactory());
		if (meta == null) {
			return;
		}
		String key = meta.getString("pos");
		SortListObject sobj = new SortListObject();
		sobj.setObjid(objId);
		sobj.setKey(key);
		ISortList list = pigeon.getListFactory().getList(listName, true);
		list.delete(sobj);
		pigeon.getFlexObjectFactory().saveContent(objId + "@" + listName, null);
	}

	/**
	 * 获取当前商户所有未结束的秒杀列表名
	 */
	@Override
	public String getUnClosedListName(String merchantId, String columnId) throws Exception {
		// Example: merchant "m1" with column "c2" gives "m1_c2_UnClosed_Groupons". A null or blank
		// column gives "m1_UnClosed_Groupons".
		StringBuffer listName = new StringBuffer();
		listName.append(merchantId);
		if (StringUtils.isNotBlank(columnId)) {
			listName.append("_").append(columnId);
		}
		listName.append("_UnClosed_Groupons");
		return listName.toString();
	}

	/**
	 * 获取当前商户所有未结束的秒杀列表
	 */
	@Override
	public ISortList getUnClosedList(String merchantId, String columnId) throws Exception {
		// Passing a blank columnId returns the merchant-wide unclosed list.
		String listName = getUnClosedListName(merchantId, columnId);
		return pigeon.getListFactory().getList(listName, true);
	}

	/**
	 * 获取当前商户已结束的秒杀列表名
	 */
	@Override
	public String getMerchantClosedListName(String merchantId, String columnId) throws Exception {
		// Built like getUnClosedListName with the "_Closed_Groupons" suffix, for example
		// "m1_Closed_Groupons" when the column is blank.
		StringBuffer listName = new StringBuffer();
		listName.append(merchantId);
		if (StringUtils.isNotBlank(columnId)) {
			listName.append("_").append(columnId);
		}
		listName.append("_Closed_Groupons");
		return listName.toString();
	}

	/**
	 * 
	 * 获取当前商户已结束的秒杀列表
	 */
	@Override
	public ISortList getMerchantClosedList(String merchantId, String columnId) throws Exception {
		// Passing a blank columnId returns the merchant-wide closed list.
		String listName = getMerchantClosedListName(merchantId, columnId);
		return pigeon.getListFactory().getList(listName, true);
	}

	/**
	 * 添加秒杀至未结束列表中
	 */
	public void add2UnClosedList(String objId, String merchantId, String columnId) {
		try {
			// Files the deal into the column list and then the merchant-wide list, each keeping
			// its own meta and position. With a blank column both names are equal, so the second
			// call computes the same key and writes nothing.
			String unListName = getUnClosedListName(merchantId, columnId);
			int pos = getPos(objId, unListName);
			this.updatePosByStartTime(objId, pos, unListName);
			// 同时添加到该商户未结束列表下
			unListName = getUnClosedListName(merchantId, null);
			pos = getPos(objId, unListName);
			this.updatePosByStartTime(objId, pos, unListName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 添加秒杀到已结束列表中
	 */
	public void add2MerchantClosedList(String objId, String merchantId, String columnId) {
		try {
			// Files the deal into both the column-scoped and the merchant-wide closed lists,
			// keeping any earlier position in each. Failures are printed, not thrown.
			String merchantClosedListName = getMerchantClosedListName(merchantId, columnId);
			int pos = getPos(objId, merchantClosedListName);
			updatePosByStartTime(objId, pos, merchantClosedListName);
			// 同时添加到该商户已结束列表下
			merchantClosedListName = getMerchantClosedListName(merchantId, null);
			pos = getPos(objId, merchantClosedListName);
			updatePosByStartTime(objId, pos, merchantClosedListName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 从秒杀已结束列表中删除秒杀
	 */
	public void deleteGroupOnFromMerchantClosedList(String objId, String merchantId, String columnId) throws Exception {
		// Clears one closed list entry and its meta. Callers pass null as the column to clear the
		// merchant-wide list too.
		String listName = getMerchantClosedListName(merchantId, columnId);
		JSONObject meta = CommonTools.getObject(objId + "@" + listName, pigeon.getFlexObjectFactory());
		if (meta == null) {
			return;
		}
		String key = meta.getString("pos");
		SortListObject sobj = new SortListObject();
		sobj.setObjid(objId);
		sobj.setKey(key);
		ISortList list = pigeon.getListFactory().getList(listName, true);
		list.delete(sobj);
		pigeon.getFlexObjectFactory().saveContent(objId + "@" + listName, null);
	}

	@Override
	public void normalToUnClosed(JSONObject jGroupOn, String columnId, String merchantId) throws Exception {
		String objId = jGroupOn.optString("id");
		// Uses the same publish, state and sellable-count test as updateGroupOnByColumn to put the
		// deal into either the unclosed or the closed lists, removing it from the other side.
		String panicbuyState = GroupOnUtil.getGroupOnState(jGroupOn);
		String publishState = jGroupOn.optString("publishState");

		long sellableCount = GroupOnFunction.getSellableCount(objId);

		// Example: a published deal in state "0" with 3 sellable units goes into the unclosed
		// lists. The same deal with 0 sellable units goes into the closed lists.
		if (publishState.equals("1") && (panicbuyState.equals("0") || panicbuyState.equals("1")) && sellableCount > 0) {
			// 增加到未结束秒杀列表
			this.add2UnClosedList(objId, merchantId, columnId);
			// 从按分类的已结束列表中删除秒杀
			deleteGroupOnFromMerchantClosedList(objId, merchantId, columnId);
			deleteGroupOnFromMerchantClosedList(objId, merchantId, null);
		} else {
			// 从未结束秒杀列表中删除此秒杀
			deleteGroupOnFromUnClosedList(objId, merchantId, columnId);
			deleteGroupOnFromUnClosedList(objId, merchantId, null);
			// 增加到按分类的已结束列表
			add2MerchantClosedList(objId, merchantId, columnId);
		}
	}
}
