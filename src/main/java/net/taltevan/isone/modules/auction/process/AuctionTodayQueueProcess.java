/*
 * Closes head-merchant auctions from the not-yet-expired list once AuctionUtil.getAuctionState
 * returns "-1". For each such auction, run sets the publish state through updatePublishState as
 * user "root" and then calls auctionBuyService.auctionOver. Ids with no stored auction are deleted
 * from the list. A static isRunning flag under LOCK_KEY keeps runs from overlapping.
 */
package net.taltevan.isone.modules.auction.process;

import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.auction.AuctionUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class AuctionTodayQueueProcess {

    public static boolean isRunning = false;

    public static final String LOCK_KEY = "AuctionTodayQueueProcess";

    private static Log log = LogFactory.getLog(AuctionTodayQueueProcess.class);

    public static void run(String[] args) throws Exception {

        synchronized(LOCK_KEY){
            if( isRunning) return;
            isRunning = true;
        }

        try {
            ISortList sList = IsoneModulesEngine.auctionService.getNoExpiredListNameSort("head_merchant");
            if (sList == null) {
                return;
            }

            // The whole list, index 0 to its size, is read into a plain list before any item is
            // handled.
            List lst = sList.getRange(0, (int) sList.getSize());
            for( int z = 0; z < lst.size(); z++){
                // Per-auction try: any failure is logged and the remaining
                // auctions are still processed.
                try{
                    SortListObject queObj = (SortListObject)lst.get(z);
                    String id = queObj.getObjid();
                    //获取内容
                    JSONObject jAuction = IsoneModulesEngine.auctionService.getAuction(id);
                    // A missing auction is removed from the not-expired list so later runs skip
                    // it.
                    if(jAuction == null){
                        //删除
                        sList.delete(queObj);
                        continue;
                    }
                    //判断是否结束
                    String current = AuctionUtil.getAuctionState(jAuction);
                    // Any state other than "-1" leaves the auction for a later run.
                    if(!"-1".equals(current)){
                        continue;
                    }
                    //处理过期商品
                    String merchantId = jAuction.optString("merchantId");
                    if(StringUtils.isBlank(merchantId))
                        merchantId = "m_100";
                    // Blank merchant and publish state default to "m_100" and "0". The publish
                    // update runs before auctionOver, so if it throws, auctionOver is skipped for
                    // this auction.
                    String publishState = jAuction.optString("publishState");
                    if(StringUtils.isBlank(publishState))
                        publishState = "0";
                    //发布审核
                    IsoneModulesEngine.auctionService.updatePublishState(id, publishState, "root", merchantId);
                    //拍卖结束处理
                    IsoneModulesEngine.auctionBuyService.auctionOver(id);
                    System.out.println(AuctionTodayQueueProcess.class.getName() + " is ok!");
                }
                catch(Exception e){
                    // The log names the item's index in the snapshot, not its id.
                    log.error(AuctionTodayQueueProcess.class.getName() + " failed for queue item " + z, e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
        } finally {
            synchronized(LOCK_KEY){
                isRunning = false;
            }
        }
    }
}
