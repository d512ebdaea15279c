/*
 * Works through the due minutes of the "AuctionPublishEndQue" date queue. Each queue record is a
 * yyyyMMddHHmm minute stamp that names a per-minute list of auction ids. run walks the records
 * until it meets one later than the current minute. In each due list, auctions whose end time is 0
 * get updatePublishState with user "system", and ids without a stored auction are deleted. Each
 * processed record is then removed from the queue. A static isRunning flag guarded by LOCK_KEY
 * keeps runs from overlapping.
 */
package net.taltevan.isone.modules.auction.process;

import java.sql.Timestamp;
import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.auction.AuctionUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class AuctionPublishQueueProcess {

    public static boolean isRunning = false;

    public static final String LOCK_KEY = "AuctionPublishQueueProcess";

    private static Log log = LogFactory.getLog(AuctionPublishQueueProcess.class);

    public static void run(String[] args) throws Exception {
        String queueType = null;

        synchronized(LOCK_KEY){
            if( isRunning) return;
            isRunning = true;
            queueType = "AuctionPublishEndQue";
        }

        try {
            // The current time is cut to the minute and parsed back, so a record stamped with the
            // current minute counts as due, not future.
            String yyyyMMddHHmm = DateUtil.getStringDate(new Timestamp(System.currentTimeMillis()),"yyyyMMddHHmm");
            ISortList allList = IsoneModulesEngine.dateQueueService.getQueueRecordList(queueType);
            if (allList == null){
                return;
            }
            List alst = allList.getRange(0, (int) allList.getSize());
            for(int i = 0; i < alst.size(); i++){
                SortListObject allQueObj = (SortListObject)alst.get(i);
                String strQueTime = allQueObj.getObjid();
                Timestamp queTime = DateUtil.getDateTimeFormatByString(strQueTime,"yyyyMMddHHmm");
                Timestamp now = DateUtil.getDateTimeFormatByString(yyyyMMddHHmm,"yyyyMMddHHmm");
                // The first record later than now ends the loop; it and every record after it stay
                // in the queue for a later run.
                if( queTime.after(now) ){
                    break;
                }
                ISortList sList = IsoneModulesEngine.dateQueueService.getList(queueType, strQueTime);
                if (sList == null) {
                    // A record with no per-minute list is removed and the run goes on to the next
                    // record.
                    IsoneModulesEngine.dateQueueService.removeQueueRecord(queueType, strQueTime);
                    continue;
                }

                List lst = sList.getRange(0, (int) sList.getSize());
                for( int z = 0; z < lst.size(); z++){
                    SortListObject queObj = (SortListObject)lst.get(z);
                    String id = queObj.getObjid();
                    //获取内容
                    JSONObject jAuction = IsoneModulesEngine.auctionService.getAuction(id);
                    // An id whose auction no longer exists is dropped from the per-minute list.
                    if(jAuction == null){
                        //删除
                        sList.delete(queObj);
                        continue;
                    }
                    //判断是否发布
                    String publishState = jAuction.optString("publishState");
                    // A blank publish state is passed on as "0".
                    if(StringUtils.isBlank(publishState))
                        publishState = "0";
                    //判断是否结束
                    String userId = "system";
                    String merchantId = jAuction.optString("merchantId");
                    // A blank merchant id falls back to "m_100".
                    if(StringUtils.isBlank(merchantId))
                        merchantId = "m_100";
                    long endTime = AuctionUtil.getAuctionEndTime(jAuction);
                    // Only an end time of 0 triggers the update. Other auctions are passed over,
                    // and because the record is removed after the loop, they are not revisited
                    // through it.
                    if(endTime == 0L){
                        //发布审核
                        IsoneModulesEngine.auctionService.updatePublishState(id, publishState, userId, merchantId);
                    }
                }
                //队列日期记录
                IsoneModulesEngine.dateQueueService.removeQueueRecord(queueType, strQueTime);
                System.out.println(AuctionPublishQueueProcess.class.getName() + " is ok!");
            }

        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
        } finally {
            // Reset in finally so the early return or an exception cannot leave the flag stuck at
            // true.
            synchronized(LOCK_KEY){
                isRunning = false;
            }
        }
    }
}
