/*
 * Stores auctions as JSON documents in the pigeon engine's flex object store and keeps each one
 * filed in sorted per-merchant lists. Each list change for a merchant is repeated for the lists
 * named from the literal head_merchant. An auction's list membership is recorded in a separate
 * document keyed objId@listName, whose pos field holds the sort key it was filed under, so it can
 * be found again and removed. Writes go through updatePublishState, which picks today,
 * not-started, normal, expired and not-expired membership from the publish state and the auction
 * state, then queues the auction for reindexing. Deletes only set an isDeleted flag, which
 * getAuction then treats as absent.
 */
package net.taltevan.isone.modules.auction.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.lucene.task.AuctionIndexingTask;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.auction.AuctionUtil;
import net.taltevan.isone.modules.auction.IAuctionService;
import net.taltevan.isone.modules.product.ProductUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.resourcelock.IResourceLock;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NormalAuctionService implements
		IAuctionService {

    /**
     * Engine injected through setPigeon; every storage, list, id and lock call goes through it, so
     * it must be set before any other method runs.
     */
    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    public IResourceLock getLock() {
        return pigeon.getLock();
    }

    public void addIndexingQue(String objId) throws Exception{
        AuctionIndexingTask.addTaskQueue(objId);
    }

    /**
     * Creates and publishes a new auction and returns its id. A blank or missing id is replaced
     * with a generated one. The create and modify fields both get the same millisecond timestamp.
     */
    @Override
	public String addAuction(JSONObject jAuction, String userId,
			String merchantId) throws Exception {
        String id = jAuction.optString("id");
        if (StringUtils.isBlank(id)) {
            id = getNewId();
        }

        jAuction.put("id", id);
        long currentTime = System.currentTimeMillis();
        jAuction.put("createUserId", userId);
        jAuction.put("createTime", String.valueOf(currentTime));
        jAuction.put("lastModifyUserId", userId);
        jAuction.put("lastModifyTime", String.valueOf(currentTime));
		// optInt gives 0 both for a missing pos and for an explicit 0, so either case becomes 100,
		// and that value is used as the list sort position.
		int pos = jAuction.optInt("pos");
		if (pos == 0) {
			jAuction.put("pos", 100);
			pos = 100;
		}
		pigeon.getFlexObjectFactory().saveContent(id, jAuction.toString());
		// Publishing with state "1" files the auction into the lists for its current auction
		// state. The all-auctions lists are then filled here, because updatePublishState never
		// touches them.
		updatePublishState(id, "1", userId, merchantId);
		addToAllList(id, pos, merchantId);
		addToAllList(id, pos, "head_merchant");
		return id;
	}


    /**
     * Saves a new publish state and re-files the auction in the lists. It returns "old,new", for
     * example "0,1", or an empty string when getAuction finds nothing (blank id, missing or
     * deleted).
     */
    @Override
    public String updatePublishState(String objId, String publishState, String userId, String merchantId) throws Exception {
        String result = "";
        JSONObject jAuction = getAuction(objId);
        if (jAuction == null) {
            return result;
        }
        int pos = jAuction.optInt("pos");
        String auctionState = AuctionUtil.getAuctionState(jAuction);
        String oldPublishState = jAuction.optString("publishState");
        result = oldPublishState + "," + publishState;
        jAuction.put("publishState", publishState);
        jAuction.put("lastModifyPublishStateUserId",userId);
        jAuction.put("lastModifyPublishStateTime",String.valueOf(System.currentTimeMillis()));
        pigeon.getFlexObjectFactory().saveContent(objId, jAuction.toString());
        String oriMerchantId = jAuction.optString("merchantId");
        String productId = jAuction.optString("productId");
        // Only a published auction ("1") whose state is "1" or "0" goes on the active lists. Any
        // other combination, such as an unpublished auction or a published one with state "-1",
        // takes the else branch.
        if (publishState.equals("1")&&(auctionState.equals("1") || auctionState.equals("0")) ) {
            //设置一个竞拍的定时作业
            long last = AuctionUtil.getAuctionLastTime(jAuction);
            // The end time is formatted to minute precision, so the auction is queued under that
            // minute's key on AuctionPublishEndQue.
            String yyyyMMddHHmm = DateUtil.getStringDate(new java.sql.Timestamp(last), "yyyyMMddHHmm");
            IsoneModulesEngine.dateQueueService.addQueue("AuctionPublishEndQue", yyyyMMddHHmm, objId);
            //将拍卖从已结束列表移除
            deleteAuctionFromExpiredList(objId, oriMerchantId);
            deleteAuctionFromExpiredList(objId, "head_merchant");
            //按拍卖状态更新今日列表与未开始列表
            if (auctionState.equals("1")) {
                deleteAuctionFromNoStartList(objId, merchantId);
                deleteAuctionFromNoStartList(objId, "head_merchant");
                addToTodayList(objId, pos, merchantId);
                addToTodayList(objId, pos, "head_merchant");
            } else if (auctionState.equals("0")) {
                deleteAuctionFromTodayList(objId, merchantId);
                deleteAuctionFromTodayList(objId, "head_merchant");
                addToNoStartList(objId, pos, merchantId);
                addToNoStartList(objId, pos, "head_merchant");
            }
            // Both running and not-started auctions belong to the normal list. Only the today and
            // not-started lists depend on the auction state.
            addToNormalList(objId, pos, merchantId);
            addToNormalList(objId, pos, "head_merchant");
            //更新商品的无版本定义的竞拍Id
            IsoneModulesEngine.productService.noversionUpdateAuction(productId, objId);
        } else {//竞拍设置为无效的状态
            //移除处于今日、未开始以及正常拍卖里面的商品
            deleteAuctionFromTodayList(objId, merchantId);
            deleteAuctionFromTodayList(objId, "head_merchant");
            deleteAuctionFromNoStartList(objId, merchantId);
            deleteAuctionFromNoStartList(objId, "head_merchant");
            deleteAuctionFromNormalList(objId, merchantId);
            deleteAuctionFromNormalList(objId, "head_merchant");

            // Only an ended auction ("-1") is filed as expired. Other inactive cases are just
            // removed from the active lists.
            if (auctionState.equals("-1")) {
                addToExpiredList(objId, pos, merchantId);
                addToExpiredList(objId, pos, "head_merchant");
            }
            deleteAuctionByProduct(productId,objId);
        }

        // 未开始或进行中的拍卖加入未结束列表，否则从中移除
        if(auctionState.equals("1")||auctionState.equals("0"))
        {
            // Not-expired membership is decided by auction state alone. An unpublished auction in
            // state "0" or "1" is still added here.
            addToNoExpiredList(objId, pos, merchantId);
            addToNoExpiredList(objId, pos, "head_merchant");
        }
        else
        {
            deleteAuctionFromNoExpiredList(objId, merchantId);
            deleteAuctionFromNoExpiredList(objId, "head_merchant");
        }

        //索引刷新
        addIndexingQue(objId);

        return result;
    }

    /**
     * Replaces the stored auction with jAuction under its lock. It returns false for a null
     * argument, a missing or deleted auction, or one whose stored isSuccess is "1". Because the
     * whole object is saved, any field absent from jAuction is absent afterward.
     */
    @Override
    public boolean updateAuction(JSONObject jAuction, String userId, String merchantId) throws Exception {
        if (null == jAuction) {
            return false;
        }
        String objId = jAuction.optString("id");
        getLock().Lock(objId);
        try {
            JSONObject oldAuction = getAuction(objId);//获取旧的拍卖信息
            if (null == oldAuction) {//如果旧的拍卖为空
                return false;
            }

            // The check reads the stored copy, not the incoming one, so the caller cannot get past
            // it by changing isSuccess in jAuction.
            String isSuccess = oldAuction.optString("isSuccess");
            if ("1".equals(isSuccess)) {
                //已成交的拍卖不允许修改
                return false;
            }

            jAuction.put("lastModifyUserId", userId);
            jAuction.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
            pigeon.getFlexObjectFactory().saveContent(objId, jAuction.toString());
            String publishState = jAuction.optString("publishState");
            // List membership is recomputed from the new publishState. This runs while the lock on
            // objId is still held.
            updatePublishState(objId, publishState, userId, merchantId);
        } finally {
            getLock().Unlock(objId);
        }
        return true;
    }

    /**
     * Bids from this entry point always set isCanDelete to "false" when they are accepted.
     */
    @Override
    public boolean updateHighPrice(JSONObject buyInfo, String auctionId) throws Exception {
        return updateHighPrice(buyInfo, auctionId, "false");
    }

    /**
     * Passes an empty flag, so an accepted system bid leaves any stored isCanDelete unchanged.
     */
    @Override
    public boolean updateHighPriceBySystem(JSONObject buyInfo, String auctionId) throws Exception {
        return updateHighPrice(buyInfo, auctionId, "");
    }

    /**
     * Records a bid map under the auction's lock. buyInfo is a JSON object whose values are
     * objects carrying highPrice. Deleted auctions are still read, through getAuctionNoCondition.
     * It returns false for empty input, a missing auction or any exception, including a value that
     * isn't an object. A bid that is too low is not saved but still returns true.
     */
    public boolean updateHighPrice(JSONObject buyInfo, String auctionId, String isCanDelete) throws Exception {
        if (null == buyInfo || buyInfo.length() < 1 || StringUtils.isBlank(auctionId)) {
            return false;
        }
        getLock().Lock(auctionId);
        try{
            JSONObject oldAuction = getAuctionNoCondition(auctionId);//获取旧的拍卖信息
            if (null == oldAuction) {//如果旧的拍卖为空
                return false;
            }
            JSONArray buyInfoArray = buyInfo.names();
            String highPrice = oldAuction.optString("highPrice");
            // The bid read is the highest highPrice among all entries in buyInfo.
            Long newPriceLong = Long.MIN_VALUE;
            // buyInfo has at least one key here, so newPriceLong never stays at Long.MIN_VALUE. An
            // entry without highPrice counts as 0.
            for (int i = 0; i < buyInfoArray.length(); i++) {
                newPriceLong = Math.max(newPriceLong, buyInfo.optJSONObject(buyInfoArray.optString(i)).optLong("highPrice"));
            }
            //新出价不低于当前最高价时才更新
            if (StringUtils.isBlank(highPrice) || !StringUtils.isNumeric(highPrice) || newPriceLong >= Long.parseLong(highPrice)) {
                // Example: stored "500" with entries 300 and 600 gives max 600 >= 500, so
                // highPrice becomes "600". Entries 300 and 400 give 400 < 500, and nothing is
                // saved. A stored value that isNumeric rejects, such as "-5" or "1.5", is always
                // overwritten.
                oldAuction.put("buyInfo", buyInfo);
                oldAuction.put("highPrice", String.valueOf(newPriceLong));
                if (StringUtils.isNotBlank(isCanDelete)) {
                    oldAuction.put("isCanDelete", isCanDelete);
                }
                pigeon.getFlexObjectFactory().saveContent(auctionId, oldAuction.toString());
                addIndexingQue(auctionId);
            }
        }catch (Exception e){
            // The exception is printed and turned into false. The finally block still releases the
            // lock.
            e.printStackTrace();
            return false;
        }finally {
            getLock().Unlock(auctionId);
        }
        return true;
    }

    /**
     * Overwrites buyInfo under the lock with no price comparison and no reindexing. Deleted
     * auctions are updated too.
     */
    @Override
    public boolean updateBuyInfo(JSONObject buyInfo, String auctionId) throws Exception {
        if (null == buyInfo || StringUtils.isBlank(auctionId)) {
            return false;
        }
        getLock().Lock(auctionId);
        try {
            JSONObject oldAuction = getAuctionNoCondition(auctionId);//获取旧的拍卖信息
            if (null == oldAuction) {//如果旧的拍卖为空
                return false;
            }
            oldAuction.put("buyInfo", buyInfo);

            pigeon.getFlexObjectFactory().saveContent(auctionId, oldAuction.toString());
        } finally {
            getLock().Unlock(auctionId);
        }
        return true;
    }

    /*
     * 将某一拍卖从不过期列表中删除
     * */
    public void deleteAuctionFromNoExpiredList(String objId, String merchantId) throws Exception {
        String listName = getNoExpiredListName(merchantId);
        deleteListToolMethod(objId,listName);
    }

    //拍卖从已结束的列表中删除
    public void deleteAuctionFromExpiredList(String objId, String merchantId) throws Exception {
        String listName = getExpiredListName(merchantId);
        deleteListToolMethod(objId,listName);
    }

    //从当前的拍卖列表中移除拍卖
    public void deleteAuctionFromTodayList(String objId, String merchantId) throws Exception {
        String listName = getTodayListName(merchantId);
        deleteListToolMethod(objId,listName);
    }

    //从未开始的列表中移除
    public void deleteAuctionFromNoStartList(String objId, String merchantId) throws Exception {
        String listName = getNoStartListName(merchantId);
        deleteListToolMethod(objId,listName);
    }

    //从正常的列表里面移除拍卖
    public void deleteAuctionFromNormalList(String objId, String merchantId) throws Exception {
        String listName = getNormalListName(merchantId);
        deleteListToolMethod(objId,listName);
    }

    public void deleteAuctionFromAllList(String objId, String merchantId) throws Exception {
        String listName = getAllListName(merchantId);
        deleteListToolMethod(objId,listName);
    }

    /**
     * Removes objId from listName using the sort key saved in its membership document. If that
     * document is missing, the auction is treated as not in the list and nothing happens.
     */
    public void deleteListToolMethod(String objId, String listName) throws Exception{
        JSONObject meta = CommonTools.getObject(objId + "@" + listName, pigeon.getFlexObjectFactory());
        if (meta == null) {
            return;
        }
        String key = meta.getString("pos");
        SortListObject sobj = new SortListObject();
        sobj.setObjid(objId);
        sobj.setKey(key);
        // The key must match the one used when the entry was added, which is why it is read from
        // the membership document rather than recomputed.
        ISortList list = pigeon.getListFactory().getList(listName, true);
        if (null != list) {
            list.delete(sobj);
            // Saving null content clears the membership record, so a second delete finds no meta
            // and does nothing.
            pigeon.getFlexObjectFactory().saveContent(objId + "@" + listName, null);
        }
    }

    //添加到过期列表
    public void addToExpiredList(String objId, int pos, String merchantId) throws Exception {
        // Blank ids are reported on stdout, without a newline, and skipped. No exception is
        // raised, so the caller never sees the failure.
        if (StringUtils.isBlank(objId) || StringUtils.isBlank(merchantId)) {
            System.out.print("-------------objId Or merchantId is null");
            return;
        }
        String listName = getExpiredListName(merchantId);
        updatePos(objId, pos, listName);
    }

    //添加到当前的拍卖列表
    public void addToTodayList(String objId, int pos, String merchantId) throws Exception {
        if (StringUtils.isBlank(objId) || StringUtils.isBlank(merchantId)) {
            System.out.print("-------------objId Or merchantId is null");
            return;
        }
        String listName = getTodayListName(merchantId);
        updatePos(objId, pos, listName);
    }

    //添加未开始的拍卖列表
    public void addToNoStartList(String objId, int pos, String merchantId) throws Exception {
        if (StringUtils.isBlank(objId) || StringUtils.isBlank(merchantId)) {
            System.out.print("-------------objId Or merchantId is null");
            return;
        }
        String listName = getNoStartListName(merchantId);
        updatePos(objId, pos, listName);
    }
    //添加为正常的拍卖列表
    public void addToNormalList(String objId, int pos, String merchantId) throws Exception {
        if (StringUtils.isBlank(objId) || StringUtils.isBlank(merchantId)) {
            System.out.print("-------------objId Or merchantId is null");
            return;
        }
        String listName = getNormalListName(merchantId);
        updatePos(objId, pos, listName);
    }

    //添加到系统的所有拍卖列表中
    public void addToAllList(String objId, int pos, String merchantId) throws Exception {
        if (StringUtils.isBlank(objId) || StringUtils.isBlank(merchantId)) {
            System.out.print("-------------objId Or merchantId is null");
            return;
        }
        String listName = getAllListName(merchantId);
        updatePos(objId, pos, listName);
    }

    /*
    添加到不过期的列表
    * */
    public void addToNoExpiredList(String objId, int pos, String merchantId) throws Exception {
        if (StringUtils.isBlank(objId) || StringUtils.isBlank(merchantId)) {
            System.out.print("-------------objId Or merchantId is null");
            return;
        }
        String listName = getNoExpiredListName(merchantId);
        updatePos(objId, pos, listName);
    }

    //更新位置信息
    public void updatePos(String objId, int pos, String listName) throws Exception {
        // Files objId in listName under a key built from pos and createTime. objId must resolve
        // through getAuction, because its createTime is read. The membership record is saved
        // first, then the old entry is deleted and the new one added. This leaves the object once
        // in the list, even when pos changes. With no prior record, the old key is "".
        getLock().Lock(objId);
        try {
            JSONObject jAuction = getAuction(objId);
            JSONObject meta = CommonTools.getObject(objId + "@" + listName, pigeon.getFlexObjectFactory());
            // The creation time is subtracted from Long.MAX_VALUE, so a later createTime gives a
            // smaller second key part among auctions with equal pos.
            long dateTime = Long.MAX_VALUE - jAuction.optLong("createTime");
            String newKey = getPosKey(pos, dateTime);
            String oldKey;
            if (meta != null) {
                oldKey = meta.getString("pos");
            } else {
                meta = new JSONObject();
                oldKey = "";
            }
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
        } finally {
            getLock().Unlock(objId);
        }
    }

    /**
     * Joins pos and the inverted time as comparable strings of widths 5 and 11 with "_". The key
     * orders first by pos, then by that time part.
     */
    private String getPosKey(int pos, long dateTime) throws Exception {
        String key = CommonTools.getComparableString(pos, 5) + "_" + CommonTools.getComparableString(dateTime, 11);
        return key;
    }
    //获取当前时间段的列表名称
    public String getTodayListName(
            String merchantId) {
        // List names are the merchant id plus a fixed suffix. Passing "head_merchant" gives, for
        // example, head_merchant_TodayAuction.
        return merchantId + "_TodayAuction";
    }

    /*
     * 获取过期的名称列表
     * */
    public String getExpiredListName(
            String merchantId) {
        return merchantId + "_ExpiredAuction";
    }

    /*
    * 获取未开始拍卖列表名称
    * */
    public String getNoStartListName(
            String merchantId) {
        return merchantId + "_NoStartAuction";
    }

    /*
    * 获取正常拍卖列表名称
    * */
    public String getNormalListName(
            String merchantId) {
        return merchantId + "_NormalAuction";
    }

    /*
    * 所有的列表名称
    * */
    public String getAllListName(
            String merchantId) {
        return merchantId + "_AllAuction";
    }

    /*
    * 获取不过期的列表名
    * */
    public String getNoExpiredListName(
            String merchantId) {
        return merchantId + "_NoExpiredAuction";
    }

    /**
     * Ids are "auc_" followed by the next value the engine's generator returns for the auction
     * sequence.
     */
    public String getNewId() throws Exception {
        return "auc_" + pigeon.getIdGenerator().getId("auction");
    }

    /**
     * The read accessors below pass false to getList, while every writing path in this class
     * passes true.
     */
    @Override
    public ISortList getTodayListNameSort(
            String merchantId) throws Exception {
        String listName = getTodayListName(merchantId);//获取当前列表的名称
        return pigeon.getListFactory().getList(listName, false);
    }
    @Override
    public ISortList getExpiredListNameSort(
            String merchantId) throws Exception {
        String listName = getExpiredListName(merchantId);
        return pigeon.getListFactory().getList(listName, false);
    }

    @Override
    public ISortList getNoExpiredListNameSort(
            String merchantId) throws Exception {
        String listName = getNoExpiredListName(merchantId);
        return pigeon.getListFactory().getList(listName, false);
    }

    @Override
    public ISortList getNoStartListNameSort(
            String merchantId) throws Exception {
        String listName = getNoStartListName(merchantId);
        return pigeon.getListFactory().getList(listName, false);
    }

    @Override
	public ISortList getNormalListNameSort(
			String merchantId) throws Exception {
		String listName = getNormalListName(merchantId);
		ISortList sortList = pigeon.getListFactory()
				.getList(listName, false);
		return sortList;
	}

	@Override
	public ISortList getAllListNameSort(
			String merchantId) throws Exception {
		String listName = getAllListName(merchantId);
		ISortList sortList = pigeon.getListFactory()
				.getList(listName, false);
		return sortList;
	}

    /**
     * Resolves sorted list entries to auction documents. An empty list returns an empty Vector
     * without touching the store.
     */
    @Override
	public List<JSONObject> getListData(
			List<SortListObject> sortList, boolean keepNull)
			throws Exception {
		List<JSONObject> result = new Vector<JSONObject>();
		if (sortList.size() == 0) {
			return result;
		}
		List<String> objIds = Util.getIds(sortList);
		return getListDataByIds(objIds, keepNull);
	}

    @Override
	public List<JSONObject> getListDataByIds(List<String> ids,
			boolean keepNull) throws Exception {
		List<JSONObject> result = new Vector<JSONObject>();
		// Fetches all ids in one batch call to the store instead of one read per id.
		if (ids.size() == 0) {
			return result;
		}
		// 批量获取拍卖
		List<String> lists = pigeon.getFlexObjectFactory()
				.getContents(ids);
		for (String s : lists) {
			if (StringUtils.isBlank(s)) {
				// With keepNull a blank content keeps a null slot, so the result lines up entry
				// for entry with the contents returned. Without it the entry is dropped.
				if (keepNull) {
					result.add(null);
				} else {
					// there must be an error
					// ignore it for now.
					continue;
				}
			} else {
				// 对读取的拍卖进行操作
				JSONObject jObj = new JSONObject(s);
                AuctionUtil.setAuctionTitle(jObj);
				result.add(jObj);
			}
		}
		return result;
	}

	/**
	 * Returns null for a blank id, for missing content, or for an auction flagged deleted. Callers
	 * therefore cannot tell the three cases apart.
	 */
	@Override
	public JSONObject getAuction(String id) throws Exception {
		if (StringUtils.isBlank(id)) {
			return null;
		}
		String s = pigeon.getFlexObjectFactory().getContent(id);
		if (StringUtils.isBlank(s)) {
			return null;
		}
		JSONObject jAuction = new JSONObject(s);
		// deleteAuction stores the string "true", and org.json's optBoolean accepts that string as
		// true.
		boolean isDeleted = jAuction.optBoolean("isDeleted");
		if(isDeleted)
		{
            return null;
        }
		AuctionUtil.setAuctionTitle(jAuction);
		return jAuction;
	}

    /**
     * Same read as getAuction but without the deleted check. The bid and buyInfo updates use it,
     * so they still work after a delete.
     */
    @Override
    public JSONObject getAuctionNoCondition(String id) throws Exception {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s)) {
            return null;
        }
        JSONObject jAuction = new JSONObject(s);
        AuctionUtil.setAuctionTitle(jAuction);
        return jAuction;
    }

    /**
     * Clears the product's no-version auction id only when it still equals objId. A product
     * already pointing at another auction is left alone. A missing product or no-version section
     * is skipped.
     */
    private void deleteAuctionByProduct(String productId,String objId) throws Exception{
        if (StringUtils.isBlank(productId) || StringUtils.isBlank(objId)) {
            return;
        }
        JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
        if (null != jProduct) {
            JSONObject jNoversion = ProductUtil.getNoversion(jProduct);
            if (null != jNoversion) {
                String auctionId = jNoversion.optString("auctionId");
                //商品无版本定义的拍卖Id为当前拍卖时，将拍卖ID置空
                if (StringUtils.isNotBlank(auctionId) && auctionId.equals(objId)) {
                    IsoneModulesEngine.productService.noversionUpdateAuction(productId, "");
                }
            }
        }
    }

    /**
     * Soft-deletes an auction. It is taken out of all six kinds of list for both the merchant and
     * head_merchant, flagged deleted, unlinked from its product and queued for reindexing. A
     * second call returns false, because getAuction hides deleted auctions.
     */
    @Override
    public boolean deleteAuction(String id, String merchantId) throws Exception {
        try {
            JSONObject jAuction = getAuction(id);//获取拍卖信息
            if (jAuction == null) {
                return false;
            }
            //从各拍卖列表中移除拍卖
            deleteAuctionFromExpiredList(id, merchantId);
            deleteAuctionFromExpiredList(id, "head_merchant");
            deleteAuctionFromTodayList(id,merchantId);
            deleteAuctionFromTodayList(id, "head_merchant");
            deleteAuctionFromNoStartList(id,merchantId);
            deleteAuctionFromNoStartList(id, "head_merchant");
            deleteAuctionFromNormalList(id,merchantId);
            deleteAuctionFromNormalList(id, "head_merchant");
            deleteAuctionFromAllList(id, merchantId);
            deleteAuctionFromAllList(id, "head_merchant");
            deleteAuctionFromNoExpiredList(id, merchantId);
            deleteAuctionFromNoExpiredList(id, "head_merchant");
            //添加是否已删除标识
            jAuction.put("isDeleted","true");
            // The content is kept rather than removed, so getAuctionNoCondition can still read it.
            pigeon.getFlexObjectFactory().saveContent(id,jAuction.toString());
            //如果拍卖对应的商品id存在，将拍卖相关的ID删除
            String productId = jAuction.optString("productId");
            if (StringUtils.isNotBlank(productId)) {
                deleteAuctionByProduct(productId,id);
            }
            //索引刷新
            addIndexingQue(id);
        } catch (Exception e) {
            // Any failure is logged to stdout with the merchant and auction ids and reported as
            // false. Steps done before the failure stay done.
            System.out.println("---------------商家Id："+merchantId+"删除拍卖出现异常id："+id);
            return false;
        }
        return true;
    }
}
