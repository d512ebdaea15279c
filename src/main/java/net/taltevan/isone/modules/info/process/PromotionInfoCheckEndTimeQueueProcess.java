/*
 * Checks promotion info for expiry using the date queue from the previous day. For each queued id
 * it reads the end time from DynaAttrs.attr_052.hiValue. If that time is before now, it calls
 * updatePos with 10000, and calls it again when InfoUtil.isCanPublish returns true. Every
 * inspected entry is removed from the queue, whether expired, missing or lacking attributes. It
 * uses the same static isRunning/LOCK_KEY guard as the other queue processes, so overlapping runs
 * return at once.
 */
package net.taltevan.isone.modules.info.process;

import java.sql.Timestamp;
import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.info.InfoUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * 判断促销信息是否过期
 */
public class PromotionInfoCheckEndTimeQueueProcess {

	public static boolean isRunning = false;
	public static final String LOCK_KEY = "PromotionInfoCheckEndTimeQueueProcess";
	private static Log log = LogFactory.getLog(PromotionInfoCheckEndTimeQueueProcess.class);

	public static void run(String[] args) throws Exception {
		synchronized (LOCK_KEY) {
			if (isRunning == true)
				return;
			else
				isRunning = true;
		}
		try {
			// currentTime is captured once and used both to pick the queue date and as the expiry
			// cutoff.
			long currentTime=System.currentTimeMillis();
			// 1000*60*60*24 is 86,400,000 ms, which fits in an int. A run shortly after midnight
			// therefore reads the key of the day that just ended.
			long queTime = currentTime - 1000*60*60*24;
			String yyyymmdd = DateUtil.getStringDate(new Timestamp(
					queTime), "yyyyMMdd");
			ISortList sList = IsoneModulesEngine.dateQueueService.getList(
					"PromotionInfoCheckEndTimeQue", yyyymmdd);
			if (sList != null) {
				List lst = sList.getRange(0, -1);

				for (int i = 0; i < lst.size(); i++) {
					String userId = "u_0";
					SortListObject queObj = (SortListObject) lst.get(i);
					String id = queObj.getObjid();
					JSONObject headInfo = IsoneModulesEngine.infoService
							.getInfo(id);
					if (headInfo == null) {
						// 已被删除
						sList.delete(queObj);
					} else {
						JSONObject jDynaAttrs = headInfo.optJSONObject("DynaAttrs");
						// Info without DynaAttrs, or without attr_052, is dropped from the queue
						// with no position change.
						if(jDynaAttrs==null){
							sList.delete(queObj);
							continue;
						}
						String oriInfoMerchantId = headInfo
								.optString("merchantId");
						String oriInfoColumnId = headInfo
								.optString("columnId");
						JSONObject time = jDynaAttrs.optJSONObject("attr_052");
						if(time==null){
							sList.delete(queObj);
							continue;
						}
						// optLong returns 0 when hiValue is absent or not numeric, and 0 <
						// currentTime, so such an entry counts as expired.
						long endTime = time.optLong("hiValue");
						if(endTime<currentTime){
							int pos = 10000 ;
							IsoneModulesEngine.infoService.updatePos(id, pos, oriInfoColumnId, oriInfoMerchantId);
							String certifyType = InfoUtil.getCertifyType(
									oriInfoMerchantId, oriInfoColumnId);
							if(InfoUtil.isCanPublish(id, headInfo, certifyType)){
								IsoneModulesEngine.infoService.updatePos(id, pos, oriInfoColumnId, oriInfoMerchantId);
							}
						}
						// Entries that have not expired are also removed, so they are not checked
						// again from this queue.
						sList.delete(queObj);
					}
				}
				System.out
						.println("net.taltevan.isone.modules.info.process.PromotionInfoCheckEndTimeQueueProcess is ok!");
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
		} finally {
			// Resetting in finally lets the next run start even after an exception.
			synchronized (LOCK_KEY) {
				isRunning = false;
			}
		}

	}
}
