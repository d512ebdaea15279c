/*
 * Pushes queued stock changes to the docked ERP, at most 500 per run, while blocking overlapping
 * runs. run claims the static isRunning flag under LOCK_KEY, continues only when the third-party
 * ERP setting is "1", then reads the queue from the inventory queue service and passes each entry
 * to updateStockToERP. That method sends the entry's stored items to the stock service and deletes
 * the entry only on success, so failures stay queued for the next run.
 */
package net.taltevan.thirdinterface.taifu.process;

import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 商品库存信息更新到对接的ERP的任务
 */
public class ERPInventoryUpdateProcess {
    /**
     * Read and set only inside synchronized(LOCK_KEY); a caller that finds it true returns at
     * once.
     */
    public static boolean isRunning = false;
    public static final String LOCK_KEY = "ERPInventoryUpdateProcess";
    private static Log log = LogFactory.getLog(ERPInventoryUpdateProcess.class);

    public static void run(String[] args) throws Exception{
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            } else {
                isRunning = true;
            }
        }

        String third = MerchantSysArgumentUtil.getThirdERPDocking();
        if(StringUtils.isNotBlank(third)){
            if(!third.equals("1")){
                synchronized (LOCK_KEY) {
                    isRunning = false;
                }
                return;
            }

            try {
                //获取待同步库存的列表
                ISortList upOrderSortList = IsoneModulesEngine.ierpInventoryQueService.getUpdateStockToERPList("updateStockToERPList");
                // These returns still run the finally below, which clears isRunning, but they skip
                // the completion message.
                if (upOrderSortList == null) {
                    return;
                }
                long size = upOrderSortList.getSize();
                if (size == 0) {
                    return;
                }

                // With 1200 entries queued, getRange(0, 500) takes the first 500 and the rest wait
                // for later runs; with 30 queued, limit becomes 30.
                int limit = 500;
                if (limit > size) {
                    limit = (int) size;
                }

                List<SortListObject> upOrderIdSortListObjList = upOrderSortList.getRange(0, limit);
                String id = null;
                for (SortListObject sortListObject : upOrderIdSortListObjList) {
                    if (sortListObject == null) {
                        continue;
                    }
                    id = sortListObject.getObjid();
                    updateStockToERP(upOrderSortList, sortListObject, id);
                }
            } catch(Exception e){
                e.printStackTrace();
                log.error(e);
            } finally {
                try {
                    synchronized (LOCK_KEY) {
                        isRunning = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            System.out.println("net.taltevan.isone.modules.groupon.process.ERPInventoryUpdateProcess is ok!");
        } else {
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
        }
    }

    /**
     * Looks the update object up by the entry's own objid and sends its "items" and "aliasCode" to
     * updateERPSkuStockInfo; exceptions are logged here, so the loop in run goes on with the next
     * entry.
     */
    public static void updateStockToERP(ISortList upOrderSortList, SortListObject upOrderIdSortListObject, String merId){
        try {
            String id = upOrderIdSortListObject.getObjid();
            JSONObject objJSON = IsoneModulesEngine.ierpInventoryQueService.getUpDateStockObj(id);

            //将items交给库存服务更新
            JSONArray jBuySkuInfoArray = objJSON.optJSONArray("items");
            JSONObject result = IsoneModulesEngine.operateStockService.updateERPSkuStockInfo("", jBuySkuInfoArray, objJSON.optString("aliasCode"), "");
            boolean releaseSkuInv = result.optBoolean("success");

            // A false or missing "success" keeps the entry queued for a retry.
            if(releaseSkuInv){
                //更新成功 , 删除列表中的记录
                 upOrderSortList.delete(upOrderIdSortListObject);
            }
        } catch( Exception ex){
            ex.printStackTrace();
            log.info(ex);
        }
    }
}
