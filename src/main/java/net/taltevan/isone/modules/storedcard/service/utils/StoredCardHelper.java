/*
 * Selects ids of available stored cards of one type and checks the state of individual cards.
 * getAbleStoredCardIds pages through the type's batch list 20 at a time, keeps only enabled
 * batches and takes available cards from each batch until the requested count is reached or the
 * batches run out. The two check methods read flags on StoredCard beans and return a status code
 * or a boolean.
 */
package net.taltevan.isone.modules.storedcard.service.utils;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.storedcard.bean.StoredCard;
import net.taltevan.isone.modules.storedcard.bean.StoredCardBatch;
import net.taltevan.isone.modules.storedcard.bean.StoredCardState;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;

/**
 * 储值卡工具类
 * 
 */
public class StoredCardHelper {
	/**
	 *获取指定张数的储值卡ID列表
	 * 
	 * @param scTypeId
	 *                储值卡类型id
	 * @param  number
	 * 			   索要储值卡张数
	 * @return 储值卡id列表
	 */
	public static List<String> getAbleStoredCardIds(String scTypeId, int number) {
		// start is the offset into the batch list, limit is the page size and index counts pages
		// for the loop guard.
		int start = 0;
		int limit = 20;
		int index = 0;
		List<String> ids = new ArrayList<String>();
		try {
			ISortList iSortListBatch = IsoneModulesEngine.storedCardBatchService.getStoredCardBatchList(scTypeId);
			// The size is read once, so batches added during the loop are not visited.
			int size = (int) (iSortListBatch.getSize());
			while (start < size) {
				List<SortListObject> list = iSortListBatch.getRange(start, limit);
				if (list == null || list.size() == 0)
					break;
			
				// 迭代增加start
				start += list.size();
				List<String> batchIds = Util.getIds(list);

				// 根据batch的id列表获取batch列表
				List<StoredCardBatch> scBatchList = IsoneModulesEngine.storedCardBatchService.getStoredCardBatchByIds(batchIds);
				List<String> ableBatchIds = new ArrayList<String>();
				for (StoredCardBatch scBatch : scBatchList) {
					// 只有批次号有效的可用
					if (StoredCardState.STATE.ENABLE.key == scBatch.getState()) {
						// 只有批次有效才可能有有效的储值卡
						ableBatchIds.add(scBatch.getId());
					}
				}

				boolean flag = false;
				// limit_sc is how many ids are still needed: with number 5 and 3 found, at most 2
				// are taken from the next batch, always starting at that batch's first available
				// card.
				int limit_sc = number - ids.size();
				for (String batchId : ableBatchIds) {
					ISortList iSortListAbleSCardList = IsoneModulesEngine.storedCardService.getAbleUseListFromStoredCardBatch(batchId, "Y");
					if (iSortListAbleSCardList.getSize() == 0)
						continue;
					List<SortListObject> listAble = iSortListAbleSCardList.getRange(0, limit_sc);
					ids.addAll(Util.getIds(listAble));
					if (ids.size() >= number) {
						flag = true;
						break;
					} else {
						limit_sc = number - ids.size();
					}
				}
				// 只要找到预期的个数就返回
				if (flag) {
					break;
				}
				// Counts pages; the cap stops the loop after 20000 pages even if start never
				// reaches size.
				index += 1;
				// 防止死循环
				if (index > 20000) {
					break;
				}
			}

		} catch (Exception e) {
			// Errors are printed and rethrown. A returned list may hold fewer than number ids only
			// when too few cards are available, so callers must check the size.
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return ids;
	}


	/**
	 * 获取储值卡状态
	 * @param storedCard
	 * @return
	 * @throws Exception
	 */
	public static String checkStoredCardState(StoredCard storedCard) throws Exception {

		// The checks run in order (invalid, frozen, not activated) and the first match decides, so
		// a card both invalid and frozen returns "1_1"; "0" means none apply.
		int invalid = storedCard.getInvalid();
		if (StoredCardState.INVALID.YES.key == invalid) {
			return "1_1";
		}
		
		int frozen = storedCard.getFrozen();
		if (StoredCardState.FROZEN.YES.key == frozen) {
			return "1_2";
		}
		
		int activated = storedCard.getActivated();
        if( StoredCardState.ACTIVATED.NO.key == activated) {
            return "1_3";
		}
        
		return "0";
	}

	/**
	 * 判断指定储值卡列表是否可以进行绑定操作
	 * @param storedCardList
	 * @return
	 * @throws Exception
	 */
	public static boolean checkStoredCardBindState(List<StoredCard> storedCardList) throws Exception {
		// Returns true as soon as any card is bound to a user, invalid, frozen or distributed, so
		// true means the list cannot be bound as a whole; an empty list returns false.
		boolean flag = false;
		for (StoredCard sCard : storedCardList) {
			int invalid = sCard.getInvalid();
			int frozen = sCard.getFrozen();
			int distribution = sCard.getDistribution();
			// 判断是否已绑定用户
			if (StringUtils.isNotBlank(sCard.getBindUserId()) || StoredCardState.INVALID.YES.key == invalid
					|| StoredCardState.FROZEN.YES.key == frozen || StoredCardState.DISTRIBUTION.YES.key == distribution) {
				flag = true;
				break;
			}
		}
		return flag;
	}

}
