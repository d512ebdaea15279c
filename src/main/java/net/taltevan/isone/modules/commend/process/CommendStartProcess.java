/*
 * Promotes pending ("ready") recommendations to live ones once their start time has passed,
 * working from the "CommendStart" date queue bucket for the current minute. For each queued id it
 * loads the ready record, then loads the target object through the service chosen by objType. It
 * goes on only if that object's publish state is "1". It then adds a live recommendation and
 * queues the new id under its end minute in "CommendEnd" for CommendEndProcess. Last, it deletes
 * the ready record. The same LOCK_KEY flag as in CommendEndProcess keeps runs from overlapping.
 */
package net.taltevan.isone.modules.commend.process;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.info.InfoUtil;
import net.taltevan.isone.modules.merchant.tools.MerchantValueUtil;
import net.taltevan.isone.modules.movie.tools.MovieUtil;
import net.taltevan.isone.modules.product.ProductUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * 推荐起始
 * 推荐到期，添加到正式的推荐
 */
public class CommendStartProcess {
    /**
     * Set and cleared only inside synchronized(LOCK_KEY); an overlapping call returns immediately
     * rather than waiting its turn.
     */
    static public boolean isRunning = false;
    static public final String LOCK_KEY = "CommendStartProcess";
    private static Log log = LogFactory.getLog(CommendStartProcess.class);

    public static void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning) return;
            isRunning = true;
        }

        try {
            long currentTime = System.currentTimeMillis();
            String yyyyMMddHHmm = DateUtil.getStringDate(new Timestamp(currentTime), "yyyyMMddHHmm");
            ISortList sList = IsoneModulesEngine.dateQueueService.getList("CommendStart", yyyyMMddHHmm);
            if (sList == null) {
                return;
            }

            List lst = sList.getRange(0, -1);
            for (int i = 0; i < lst.size(); i++) {
                SortListObject queObj = (SortListObject) lst.get(i);
                String id = queObj.getObjid();

                // Reads the pending record, not a live one; an id with no pending record is
                // removed from the queue.
                JSONObject jCommend = IsoneModulesEngine.commendService.getReadyCommend(id);
                if (jCommend == null) {
                    sList.delete( queObj );
                } else {

                    String objType = jCommend.optString("objType");
                    String objId = jCommend.optString("objId");

                    // Each branch below fetches the target with the service matching objType and
                    // skips the entry, leaving it queued, when the target is missing. An objType
                    // that matches no branch leaves publishState empty, so that entry is skipped
                    // after the chain.
                    JSONObject jObj = null;
                    String publishState = "";
                    if (objType.equals("g")){
                        jObj = IsoneModulesEngine.groupOnService.getGroupOn(objId);
                        if (jObj == null) {
                            continue;
                        }
                        publishState = jObj.optString("publishState");
                    } else if (objType.equals("b")){
                        jObj = IsoneModulesEngine.panicBuyService.getPanicBuy(objId);
                        if (jObj == null) {
                            continue;
                        }
                        publishState = jObj.optString("publishState");
                    } else if (objType.equals("p")){
                        jObj = IsoneModulesEngine.productService.getProduct(objId);
                        if (jObj == null) {
                            continue;
                        }
                        publishState = ProductUtil.getPublishState(jObj);
                    } else if (objType.equals("m")){
                        jObj = IsoneModulesEngine.merchantService.getMerchant(objId);
                        if (jObj == null) {
                            continue;
                        }
                        publishState = MerchantValueUtil.getPublishState(jObj);
                    }  else if (objType.equals("i")){
                        jObj = IsoneModulesEngine.infoService.getInfo(objId);
                        if (jObj == null) {
                            continue;
                        }
                        publishState = InfoUtil.getPublishState(jObj);
                    }  else if (objType.equals("d")){
                        jObj = IsoneModulesEngine.diyService.getDiyTravel(objId);
                        if (jObj == null) {
                            continue;
                        }
                        // This type keeps its state in the "Publish" field, while the others read
                        // "publishState" directly or through a helper.
                        publishState = jObj.optString("Publish");
                    } else if (objType.equals("v")) {
                        jObj = IsoneModulesEngine.movieService.getMovie(objId);
                        if (jObj == null) {
                            continue;
                        }
                        publishState = MovieUtil.getPublishState(jObj);
                    }

                    if (StringUtils.isBlank(publishState)){
                        continue;
                    }
                    // Only a publish state of exactly "1" lets the recommendation go live; for any
                    // other state the entry is left in the queue untouched.
                    if (!publishState.equals("1")) {
                        continue;
                    }

                    String dateTime = jCommend.optString("dateTime");
                    // Only the first element is required here. For example, "1000,5000" gives
                    // start 1000 and later an end of 5000, while "1000" alone gives no end entry.
                    String[] dateRange = dateTime.split(",");
                    long start = Long.parseLong(dateRange[0]);
                    // The current time must be strictly after the start instant; when it equals
                    // start, the entry is skipped in this pass.
                    if ( currentTime > start) {

                        String columnId = jCommend.optString("columnId");
                        String merchantId = jCommend.optString("merchantId");

                        // The ready record's id is stripped so addCommend does not receive it; the
                        // id that addCommend returns is the one the end queue refers to.
                        jCommend.remove("id");
                        String comId = IsoneModulesEngine.commendService.addCommend(jCommend, merchantId, columnId, objType);

                        // Without an end value, the live recommendation is never queued for
                        // CommendEndProcess.
                        if (dateRange.length > 1) {
                            long last = Long.parseLong(dateRange[1]);
                            String comyyyyMMddHHmm = DateUtil.getStringDate(new Date(last), "yyyyMMddHHmm");
                            IsoneModulesEngine.dateQueueService.addQueue("CommendEnd", comyyyyMMddHHmm, comId);
                        }

                        // The ready record is deleted last, so if adding throws, the ready record
                        // is kept.
                        IsoneModulesEngine.commendService.deleteReadyCommend(id, merchantId, columnId, objType );
                    }
                }
            }
        } catch (Exception e) {
            // A failure aborts the rest of the pass.
            e.printStackTrace();
            log.error(e);
        }

        finally {
            // Cleared on every exit path, including the early return when no bucket exists.
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
        }
    }

}
