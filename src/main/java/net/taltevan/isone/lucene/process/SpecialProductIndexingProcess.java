/*
 * Moves product ids from a date-keyed queue into the product indexing queue once their time has
 * come. Records of type specialUpdateProductIndex carry yyyyMMddHHmmss timestamps as ids. run
 * walks them in list order and stops at the first one later than now. For each due record, it
 * hands every product id in that record's list to productService.addIndexingQue, deletes the id,
 * then removes the record. The static isRunning flag under LOCK_KEY keeps runs from overlapping.
 * isSpecial reports whether any price value of a product passes PriceUtil.isSpecial.
 */
package net.taltevan.isone.lucene.process;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public class SpecialProductIndexingProcess {

    public static final String LOCK_KEY = "SpecialProductIndexingProcess";
    static public boolean isRunning = false;
    private static Log log = LogFactory.getLog(SpecialProductIndexingProcess.class);

    static public void run(String[] args) throws Exception {
        String queueType;
        synchronized (LOCK_KEY) {
            if (isRunning) return;
            isRunning = true;
            queueType = "specialUpdateProductIndex";
        }
        try {
            // The current time is taken once as a yyyyMMddHHmmss string and reparsed below, so now
            // has whole-second precision, the same as the record ids it is compared with.
            String yyyyMMddHHmmss = DateUtil.getStringDate(new Timestamp(System.currentTimeMillis()), "yyyyMMddHHmmss");
            ISortList allList = IsoneModulesEngine.dateQueueService.getQueueRecordList(queueType);
            if (allList == null)
                return;
            // All records are read in one getRange call covering the full size; the size is cast
            // from long to int.
            List alst = allList.getRange(0, (int) allList.getSize());
            for (int z = 0, t = alst.size(); z < t; z++) {
                SortListObject allQueObj = (SortListObject) alst.get(z);
                String strQueTime = allQueObj.getObjid();
                Timestamp queTimeTemp = DateUtil.getDateTimeFormatByString(strQueTime, "yyyyMMddHHmmss");
                Timestamp now = DateUtil.getDateTimeFormatByString(yyyyMMddHHmmss, "yyyyMMddHHmmss");
                // This is a break, not a continue, so a record one second past now ends the whole
                // pass. That record and every one listed after it wait for a later run.
                if (queTimeTemp.after(now)) {
                    break;
                }
                ISortList sList = IsoneModulesEngine.dateQueueService.getList(queueType, strQueTime);
                // A record with no list is skipped but not removed, so it is visited again on
                // every later run.
                if (sList == null)
                    continue;

                List<SortListObject> lst = sList.getRange(0, (int) sList.getSize());
                for (SortListObject sObj : lst) {
                    String productId = sObj.getObjid();
                    IsoneModulesEngine.productService.addIndexingQue(productId);
                    // Each id is deleted only after it has been queued for indexing. If the delete
                    // throws, the id stays and is queued again on a later run.
                    IsoneModulesEngine.dateQueueService.getList(queueType, strQueTime).delete(sObj);
                }
                // The record is removed only after all its products are queued. An exception
                // anywhere earlier ends the whole pass through the catch and leaves the record in
                // place.
                IsoneModulesEngine.dateQueueService.removeQueueRecord(queueType, strQueTime);
                System.out.println("net.taltevan.isone.lucene.process.SpecialProductIndexingProcess is ok!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
        } finally {
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
        }
    }

    /**
     * Returns true as soon as any price value under any SKU of the product's price passes
     * PriceUtil.isSpecial. It returns false when the product is missing, when no value qualifies,
     * or when any step throws, because the catch falls through to flag.
     */
    private static boolean isSpecial(String pid) {
        boolean flag = false;
        try {
            JSONObject headProduct = IsoneModulesEngine.productService.getProduct(pid);
            if (headProduct == null) {
                flag = false;
                return flag;
            }
            String priceId = headProduct.optString("priceId");
            JSONObject jPrice = IsoneModulesEngine.priceService.getPrice(priceId);
            // values is read as a map from each SKU to an object whose members are all JSONArrays
            // of price entries. A different shape makes the casts below throw, which yields false.
            JSONObject prices = jPrice.optJSONObject("values");
            Map map = prices.getObjectMap();
            Iterator it = map.entrySet().iterator();
            while (it.hasNext()) {//遍历所有的SKU
                Map.Entry entry = (Map.Entry) it.next();
                JSONObject sku_prices = (JSONObject) entry.getValue();
                Map pricesMap = sku_prices.getObjectMap();
                Iterator priceIt = pricesMap.entrySet().iterator();
                while (priceIt.hasNext()) {
                    Map.Entry priceMap = (Map.Entry) priceIt.next();
                    JSONArray priceValues = (JSONArray) priceMap.getValue();
                    for (int i = 0, j = priceValues.length(); i < j; i++) {
                        JSONObject priceValue = priceValues.optJSONObject(i);
                        boolean isSpecial = PriceUtil.isSpecial(priceValue);
                        if (isSpecial) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.print("SpecialProductIndexingProcess : isOutTime(" + pid + ") throws Exception");
            e.printStackTrace();
        }
        return flag;
    }

}
