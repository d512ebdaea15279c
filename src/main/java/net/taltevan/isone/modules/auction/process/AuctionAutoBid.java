/*
 * Places automatic bids on head-merchant auctions from today's list. An auction qualifies if it is
 * published, ends within thirty minutes and has a high price still below its safe price. run
 * collects these first. If any qualify, it waits a random few seconds and passes each one that is
 * still open to AuctionBuyUtil.virtualBids. The static isRunning flag is set and cleared under a
 * lock on LOCK_KEY, so an overlapping call returns at once.
 */
package net.taltevan.isone.modules.auction.process;

import java.util.List;
import java.util.Random;
import java.util.Vector;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.auction.AuctionBuyUtil;
import net.taltevan.isone.modules.auction.AuctionUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * 拍卖出价服务
 */
public class AuctionAutoBid {

    public static boolean isRunning = false;

    public static final String LOCK_KEY = "AuctionAutoBid";

    private static Log log = LogFactory.getLog(AuctionAutoBid.class);

    public static void run(String[] args) throws Exception {

        // The check and the set share one lock, so of two concurrent callers only one proceeds.
        synchronized(LOCK_KEY){
            if( isRunning) return;
            isRunning = true;
        }

        try {
            ISortList allList = IsoneModulesEngine.auctionService.getTodayListNameSort("head_merchant");
            if (allList == null){
                return;
            }
            List alst = allList.getRange(0, (int) allList.getSize());
            List<JSONObject> needDealAuction = new Vector<JSONObject>();
            for( int  z = 0; z < alst.size(); z++){
                SortListObject queObj = (SortListObject)alst.get(z);
                String id = queObj.getObjid();
                //获取内容
                JSONObject jAuction = IsoneModulesEngine.auctionService.getAuction(id);
                if (jAuction == null)
                    continue;
                //判断是否发布
                String publishState = jAuction.optString("publishState");
                // An auction whose publish state is blank or "0" is skipped.
                if(StringUtils.isBlank(publishState) || "0".equals(publishState))
                    continue;
                Long lastTime = AuctionUtil.getAuctionLastTime(jAuction);
                // 30*60*1000 is 1,800,000 ms. An auction ending 20 minutes from now passes; one
                // ending 40 minutes from now is skipped. Auctions already past their end also pass
                // here and are filtered again before bidding.
                Long currentTime = System.currentTimeMillis();
                //只处理30分钟内结束的拍卖
                if( (currentTime + 30*60*1000) < lastTime)
                    continue;
                //判断当前价格
                String highPrice = jAuction.optString("highPrice");
                // Blank prices count as 0, so an auction with no bids and safePrice "500" compares
                // 0 < 500 and is queued.
                if(StringUtils.isBlank(highPrice))
                    highPrice = "0";
                String safePrice = jAuction.optString("safePrice");
                if(StringUtils.isBlank(safePrice))
                    safePrice = "0";
                // Long.parseLong throws on a non-integer price such as "12.5". Such an auction is
                // skipped and the others are still checked.
                Long highPriceLong;
                Long safePriceLong;
                try {
                    highPriceLong = Long.parseLong(highPrice);
                    safePriceLong = Long.parseLong(safePrice);
                } catch (NumberFormatException e) {
                    log.error(e);
                    continue;
                }
                // Only a strictly lower high price qualifies; equal prices get no bid.
                if(highPriceLong < safePriceLong){
                    needDealAuction.add(jAuction);
                }
            }
            if( needDealAuction.size() > 0){
                Random r = new Random();
                // nextInt(8) gives 0 to 7, so the pause is 0 to 7 seconds; n = 5 sleeps 5000 ms.
                int n = r.nextInt(8);
                Thread.sleep(n*1000);
                for( int f = 0; f < needDealAuction.size(); f++){
                    JSONObject jAuction = needDealAuction.get(f);
                    if(null != jAuction)
                    {
                        try{
                            // Time is read again after the pause because an auction may have ended
                            // while waiting; only those with current time at or before their last
                            // time get a bid.
                            Long currentTime_2 = System.currentTimeMillis();
                            Long lastTime_2 = AuctionUtil.getAuctionLastTime(jAuction);
                            if (currentTime_2 <= lastTime_2)
                                AuctionBuyUtil.virtualBids(jAuction);
                        }
                        catch(Exception e){
                            // A failure is printed and the loop moves on, skipping the success
                            // line for that auction.
                            e.printStackTrace();
                            continue;
                        }
                        System.out.println(AuctionAutoBid.class.getName() + " is ok!");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
        } finally {
            // Cleared in finally, so the flag resets after the early return, an exception or
            // normal completion.
            synchronized(LOCK_KEY){
                isRunning = false;
            }
        }
    }
}
