/*
 * Stores group items as versioned objects, places them in per-merchant, per-column sort lists and
 * queues them for indexing. Adding creates an id, stamps create and modify fields, stores the
 * first version, hands the object to the list dispatcher and queues it. Updates run checkout,
 * update and checkin in that order. Deletion is logical: it removes the item from its lists, flags
 * the head record, saves it straight to content storage and records the id for recycling. The
 * engine, versioned service and dispatcher are used without null checks; only the index queue may
 * stay unset.
 */
package net.taltevan.isone.modules.freegroup.impl;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.common.ObjectPosUtil;
import net.taltevan.isone.modules.freegroup.IFreeGroupListDispatch;
import net.taltevan.isone.modules.freegroup.IFreeGroupService;
import net.taltevan.isone.modules.freegroup.tools.FreeGroupUtil;
import net.taltevan.isone.modules.freegroup.tools.FreeGroupValueUtil;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.isone.modules.versionobject.IVersionedObjectService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 *  团品服务接口实现
 */
public class NormalFreeGroupService implements IFreeGroupService {

	/**
	 * Supplies id generation, raw content storage and sort-list access.
	 */
	IPigeonEngine pigeon;
	IVersionedObjectService versionObjectService;
	/**
	 * May be null, in which case addIndexingQue does nothing.
	 */
	IQueueService indexQueueService;
	/**
	 * Chooses which lists a new or deleted item enters or leaves.
	 */
	IFreeGroupListDispatch freeGroupListDispatch;

	/**
	 * 添加团品
	 */
	@Override
	public String addFreeGroup(JSONObject jFreeGroup, String operatorId) throws Exception {
		// Example: a generator value of 42 gives the id "fgroup_42".
		String freeGroupId = getNewId();
		jFreeGroup.put("id", freeGroupId);
		jFreeGroup.put("objId", freeGroupId);
		long createTime = System.currentTimeMillis();
		// Times are millisecond strings, and one value sets both create and last-modified time, so
		// they match on a new item.
		jFreeGroup.put("createTime", String.valueOf(createTime));

		jFreeGroup.put("createUserId", operatorId);
		jFreeGroup.put("lastModifiedUserId", operatorId);
		jFreeGroup.put("lastModifiedTime", String.valueOf(createTime));

		// Part ids are set before addObject, so the first stored version already holds them.
		FreeGroupUtil.initFreeGroupPartIds(jFreeGroup);   //初始化团品分部的ID
		// Stored before listing, because a dispatcher that calls add2List reaches updatePos, which
		// reads the item back by id and does nothing if none is found.
		versionObjectService.addObject(jFreeGroup, freeGroupId, operatorId, false);

		// 进入列表， 设置排序
		freeGroupListDispatch.doDispatchList(jFreeGroup);

		// 加入索引队列
		addIndexingQue(freeGroupId);

		return freeGroupId;
	}

	/**
	 * 获取未删除的团品信息
	 *
	 * @param freeGroupId
	 * @return
	 * @throws Exception
	 */
	@Override
	public JSONObject getFreeGroup(String freeGroupId) throws Exception {
        // The default read hides items flagged as deleted.
        return getFreeGroup(freeGroupId, true);
	}

    @Override
    public JSONObject getFreeGroup(String freeGroupId, boolean checkDeleteState) throws Exception {
        // A blank id returns null without touching storage.
        if (StringUtils.isBlank(freeGroupId)) {
            return null;
        }
        JSONObject jFreeGroup = this.versionObjectService.getHeadCopy(freeGroupId);
        // With checkDeleteState false, flagged items are still returned; deleteFreeGroup relies on
        // this.
        if (checkDeleteState && FreeGroupValueUtil.isDeleted(jFreeGroup)) {
            return null;
        }
        return jFreeGroup;
    }

	/**
	 * 获得团品信息
	 *
	 * @param freeGroupId
	 * @param version
	 * @return
	 * @throws Exception
	 */
	@Override
	public JSONObject getFreeGroup(String freeGroupId, String version) throws Exception {
		return versionObjectService.getObject(freeGroupId, version);
	}

	public JSONObject getCheckoutCopy(String freeGroupId) throws Exception {
		// Gives the checked-out copy only while a checkout exists, otherwise null.
		if (this.versionObjectService.isCheckedOut(freeGroupId)) {
			return versionObjectService.getCheckedOutCopy(freeGroupId);
		}
		return null;
	}

	/**
	 * 修改团品信息
	 */
	@Override
	public void updateFreeGroup(String freeGroupId, JSONObject jFreeGroup, String operatorId)
	    throws Exception {
		// checkout returns false when the item is already checked out; that result is ignored, so
		// the update goes ahead on the existing checkout.
		checkout(freeGroupId, operatorId);
		// Part ids are initialised on the incoming data before it is stored, as in addFreeGroup.
		FreeGroupUtil.initFreeGroupPartIds(jFreeGroup);
		versionObjectService.update(freeGroupId, jFreeGroup, operatorId);
		checkin(freeGroupId, operatorId);
		// Indexing is queued only after checkin, once the change is in place.
		addIndexingQue(freeGroupId);
	}

	/**
	 * 删除团品
	 */
	@Override
	public void deleteFreeGroup(String freeGroupId, String operatorId) throws Exception {
		// Reads without the deletion check, so an already-deleted item still has its list entries
		// removed.
		JSONObject jFreeGroup = this.getFreeGroup(freeGroupId, false);
		if (jFreeGroup == null) {
			return;
		}

		freeGroupListDispatch.doRemoveFromListForDelete(jFreeGroup);

        // The flag, audit fields and recycle entry are written once; a repeated delete only clears
        // list entries and re-queues indexing.
        if (!FreeGroupValueUtil.isDeleted(jFreeGroup)) {
            jFreeGroup.put("isDeleted", true);
            jFreeGroup.put("deleteUserId", operatorId);
            jFreeGroup.put("deleteTime", String.valueOf(System.currentTimeMillis()));
            // Saved directly under the head id, not through versionObjectService.update; for
            // "fgroup_42" the key is "fgroup_42_hd".
            pigeon.getFlexObjectFactory().saveContent(getHeadId(freeGroupId), jFreeGroup.toString());
            IsoneModulesEngine.recycleService.add2RecycleList(freeGroupId, "head_merchant", "recycle_1007");
        }
		// Queued even when the item was already deleted.
		addIndexingQue(freeGroupId);
	}

	/**
	 * 设置团品在列表中的排序数值
	 */
	@Override
	public void updatePos(String freeGroupId, int pos, String columnId, String merchantId) throws Exception {
		// Deleted or missing items are not repositioned.
		JSONObject jProduct = getFreeGroup(freeGroupId);
		if (jProduct == null) {
			return;
		}
		long dateTime = System.currentTimeMillis();
		// The key holds seconds, not milliseconds.
		dateTime = dateTime / 1000;
		// The key joins position and time, so two items with the same pos get different keys
		// unless both are set within the same second.
		String newKey = getPosKey(pos, dateTime);
		// The old key must be read before updatePos on the next steps overwrites it; otherwise the
		// old list entry could not be found to delete.
		String oldKey = ObjectPosUtil.getObjectKey(freeGroupId, columnId, merchantId);

		SortListObject newObj = new SortListObject();
		newObj.setKey(newKey);
		newObj.setObjid(freeGroupId);

		ObjectPosUtil.updatePos(freeGroupId, columnId, merchantId, newKey);

		ISortList list = this.getFreeGroupList(merchantId, columnId);
		// A blank old key means the item has no entry in this list yet, so only the add runs.
		if (StringUtils.isNotBlank(oldKey)) {
			SortListObject oldObj = new SortListObject();
			oldObj.setKey(oldKey);
			oldObj.setObjid(freeGroupId);

			list.delete(oldObj);
		}
		list.add(newObj);

		addIndexingQue(freeGroupId);
	}

	@Override
	public void add2List(String freeGroupId, String columnId, String merchantId) {
		try {
			// The stored position is reused, so the item keeps its pos and only gets a fresh time
			// in its key.
			int pos = getPos(freeGroupId, columnId, merchantId);
			updatePos(freeGroupId, pos, columnId, merchantId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 从列表删除团品
	 */
	@Override
	public void deleteFromList(String freeGroupId, String columnId, String merchantId)
	    throws Exception {
		try {
			// With no stored key there is no entry to remove, so the call returns quietly.
			String listKey = ObjectPosUtil.getObjectKey(freeGroupId, columnId, merchantId);
			if (StringUtils.isBlank(listKey)) {
				return;
			}
			SortListObject sobj = new SortListObject();
			sobj.setObjid(freeGroupId);
			sobj.setKey(listKey);
			ISortList list = this.getFreeGroupList(merchantId, columnId);
			list.delete(sobj);

			// The stored key is cleared only after the list delete succeeds.
			ObjectPosUtil.updatePos(freeGroupId, columnId, merchantId, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取团品列表
	 */
	@Override
	public ISortList getFreeGroupList(String merchantId, String columnId) throws Exception {
		String listName = getListName(merchantId, columnId);
		// Example: merchant "m1" and column "c2" give the list "m1_c2_FreeGroupList".
		return pigeon.getListFactory().getList(listName, true);
	}

	/**
	 * 获得所有版本
	 */
	@Override
	public ISortList getAllVersions(String freeGroupId) throws Exception {
		return this.versionObjectService.getAllVersions(freeGroupId);
	}

	/**
	 * 团品归属栏目列表
	 *
	 * @param freeGroupId
	 * @return
	 * @throws Exception
	 */
	@Override
	public ISortList getMultiColumnList(String freeGroupId) throws Exception {
		String listName = getMultiColumnListName(freeGroupId);
		// Example: "fgroup_42" gives "fgroup_42_FreeGroup2Columns".
		return pigeon.getListFactory().getList(listName, true);
	}

	/**
	 * 获得团品排序数值
	 */
	@Override
	public int getPos(String freeGroupId, String columnId, String merchantId) throws Exception {
		return ObjectPosUtil.getObjectPos(freeGroupId, columnId, merchantId);
	}

	/**
	 * 获取团品归属栏目列表名称
	 *
	 * @param freeGroupId
	 * @return
	 * @throws Exception
	 */
	public String getMultiColumnListName(String freeGroupId) throws Exception {
		return freeGroupId + "_FreeGroup2Columns";
	}

	/**
	 * 获取团品列表名称
	 *
	 * @param merchantId
	 * @param columnId
	 * @return
	 */
	public String getListName(String merchantId, String columnId) {
		return merchantId + "_" + columnId + "_FreeGroupList";
	}

	/**
	 * 获取团品新ID
	 *
	 * @return
	 * @throws Exception
	 */
	public String getNewId() throws Exception {
		return "fgroup_" + pigeon.getIdGenerator().getId("FreeGroup");
	}

	@Override
	public String getNewPartId() throws Exception {
		// Part ids draw from their own counter, separate from item ids.
		return "fgpart_" + pigeon.getIdGenerator().getId("FreeGroupPart");
	}

	/**
	 * 获取团品的头部对象ID
	 *
	 * @param freeGroupId
	 * @return
	 * @throws Exception
	 */
	public String getHeadId(String freeGroupId) throws Exception {
		// getListDataByIds builds the same suffix inline, so both must change together.
		return freeGroupId + "_" + "hd";
	}

	/**
	 * 获取团品的新SKU ID
	 *
	 * @param freeGroupId 团品ID
	 * @return 团品的SKU ID
	 * @throws Exception
	 */
	@Override
	public String getFreeGroupSkuId(String freeGroupId) throws Exception {
		// Example: "fgroup_42" with a generator value of 7 gives "fgroup_42_7".
		return freeGroupId + "_" + pigeon.getIdGenerator().getId("FreeGroupSkuId");
	}

    /**
     * 根据团品IDs获取团品数据
     *
     * @param productIds
     * @return
     * @throws Exception
     */
    @Override
    public List<JSONObject> getListDataByIds(List<String> productIds, boolean keepNull) throws Exception {
        List<JSONObject> result = new ArrayList<JSONObject>();
        // An empty input returns an empty list without a storage call; a null list throws.
        if (productIds.size() == 0) {
            return result;
        }

        List<String> objIds = new ArrayList<String>();
        for (final String objId : productIds) {
            // Mirrors getHeadId with the suffix written inline.
            objIds.add(objId + "_" + "hd");
        }
        // Contents are matched to ids only by position in the returned list.
        List<String> lists = pigeon.getFlexObjectFactory().getContents(objIds);
        for (int i = 0; i < lists.size(); i++) {
            final String s = lists.get(i);
            // Blank content marks an id with nothing stored. Example: ids [a,b,c] with b missing
            // give [a,null,c] when keepNull is true and [a,c] otherwise.
            if (StringUtils.isBlank(s)) {
                if (keepNull) {
                    result.add(null);
                }
            } else {
                // Stored text that is not valid JSON throws here and aborts the whole call.
                JSONObject jProduct = new JSONObject(s);
                result.add(jProduct);
            }
        }

        return result;
    }

	private String getPosKey(int pos, long dateTime) throws Exception {
		String postfix = CommonTools.getRevertComparableString(dateTime, 11);
		// The position is rendered to 5 characters and the seconds to 11, joined by "_".
		return CommonTools.getComparableString(pos, 5) + "_" + postfix;
	}

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}

	public void setVersionObjectService(IVersionedObjectService versionObjectService) {
		this.versionObjectService = versionObjectService;
	}

	public void setIndexQueueService(IQueueService indexQueueService) {
		this.indexQueueService = indexQueueService;
	}

	public void setFreeGroupListDispatch(IFreeGroupListDispatch freeGroupListDispatch) {
		this.freeGroupListDispatch = freeGroupListDispatch;
	}

	/**
	 * 增加建立索引的任务
	 */
	@Override
	public void addIndexingQue(String productId) throws Exception {
		// With no queue set, indexing is skipped silently.
		if (indexQueueService == null) {
			return;
		}
		indexQueueService.addQueue(productId);
	}

	public boolean checkout(String objId, String userId) throws Exception {
		// Any existing checkout makes this return false without checking out again.
		if (this.versionObjectService.isCheckedOut(objId)) {
			return false;
		}
		// Passes "hd", the same suffix that getHeadId appends.
		return versionObjectService.checkOut(objId, userId, "hd");
	}

	public boolean checkin(String objId, String userId) throws Exception {
		return versionObjectService.checkin(objId, userId);
	}
}
