/*
 * Sends queued region records in batches to the ERP of the head_merchant account and puts back
 * every batch that ERP did not accept. Each round reads the front of the exchangeRegionData list,
 * loads the records and posts them through doPostRegion2ERP. It then deletes the batch from the
 * list whatever the outcome. Failed batches are held in errList and re-added only after the loop
 * has emptied the list. A missing ERP URL or acId ends the run before anything is read.
 */
package net.taltevan.isone.modules.interaction.process;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.UTF8PostMethod;
import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.interaction.service.InteractionSysArgumentUtils;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 1. 把列表中的地区数据交给ERP去接收
 * 2. 未交接成功的地区数据还要重新放回列表中去
 */
public class ExchangeRegionDataProcess {

    public static boolean isRunning = false;
    public static final String LOCK_KEY = "ExchangeRegionDataProcess";
    private static Log log = LogFactory.getLog(ExchangeRegionDataProcess.class);
    /**
     * Static, so a batch size set from arguments stays in force for later runs in the same
     * process.
     */
    private static int parentListLimit = 10;
    private static int subListLimit = 10;
    //开始运行方法
    public static void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            } else {
                isRunning = true;
            }
        }
        List<SortListObject> errList = new ArrayList<SortListObject>();
        try {
            String sysArgumentKey = "erpUrlRegionInfos";
            String url = InteractionSysArgumentUtils.getERPUrl("head_merchant", sysArgumentKey);
            if(StringUtils.isBlank(url)) return;

            String acId = InteractionSysArgumentUtils.getERPAcId("head_merchant");
            if(StringUtils.isBlank(acId)){
                System.out.println("商家 head_merchant 的系统参数acId未设置....");
                return;
            }
            //取出待交接的地区数据列表
            ISortList isortlist = IsoneInteractionEngine.interactionService.getList("exchangeRegionData");
            setLimitInfo(args);
            int limit = parentListLimit;
            int start = 0;
            long allMerSize = 0;
            int midListSize = 0;
            do{
                allMerSize = isortlist.getSize();
                if(allMerSize == 0) return;
                // The batch size only shrinks: with 4 entries left and a limit of 10, the limit
                // becomes 4 and stays 4 for the rest of the run.
                if(allMerSize < limit) limit = (int)allMerSize;
                // start is never advanced, because each batch is deleted from the list before the
                // next round reads again from index 0.
                List<SortListObject> midList = isortlist.getRange(start, limit);
                midListSize = midList.size();
                if(midListSize == 0) break;

                List<JSONObject> regions = IsoneBaseEngine.columnService.getListData(midList, true);
                JSONArray regionArray = new JSONArray();
                for(JSONObject region : regions){
                    regionArray.put(region);
                }
                //发送到ERP接口地址
                JSONObject result = doPostRegion2ERP(regionArray, url, acId);
                //删除已在列表中的区域数据
                for (SortListObject sortListObject : midList) {
                    // Deleting the batch before any failures are re-added is what lets the loop
                    // end; failed entries go back only after the loop, so they are not resent
                    // within the same run.
                    isortlist.delete(sortListObject);
                }

                //如果失败，加入待重新放回的列表
                if(result == null || !result.optBoolean("success")){
                    // A null result, from a non-200 status or an error inside doPostRegion2ERP,
                    // counts as a failure just like a reply whose success is false or absent.
                    errList.addAll(midList);
                }
            }while(isortlist.getSize() > 0);

            //处理未成功的数据
            if(errList.size() > 0){
                for (SortListObject sortListObject : errList) {
                    isortlist.add(sortListObject);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
            //处理未成功的数据
            if(errList.size() > 0){
                // isortlist is declared inside the try block, so the list is fetched again here to
                // put back the failed batches gathered before the exception.
                ISortList errSortList = IsoneInteractionEngine.interactionService.getList("exchangeRegionData");
                for (SortListObject sortListObject : errList) {
                    errSortList.add(sortListObject);
                }
            }
        } finally {
            try {
                synchronized (LOCK_KEY) {
                    isRunning = false;
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    /**
     * Posts the region array under the jColumns key with the given acId and returns the parsed
     * JSON reply. It returns null when the status is not 200 or when sending or parsing throws,
     * and releases the connection in every case.
     */
    private static JSONObject doPostRegion2ERP(JSONArray regionArray, String url, String acId) {
        JSONObject result = null;
        try {
            UTF8PostMethod post = null;
            try {
                post = new UTF8PostMethod(url);
                int code = InteractionUtils.sendURL(regionArray, acId, "jColumns", post);
                if (code != 200) {
                    return result;
                }
                String strResponse = post.getResponseBodyAsString();
                result = new JSONObject(strResponse);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (post != null) {
                    try {
                        post.releaseConnection();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }
    /**
     * A single argument sets parentListLimit, while exactly two arguments set only subListLimit
     * from the second one and ignore the first. A value that is not an integer throws, is printed,
     * and leaves both limits unchanged.
     */
    private static void setLimitInfo(String[] args) {
        try{
            if(args == null || args.length == 0) return;
            if(args.length == 1 && StringUtils.isNotBlank(args[0])){
                parentListLimit = Integer.valueOf(args[0]);
            }
            if(args.length == 2 && StringUtils.isNotBlank(args[1])){
                subListLimit = Integer.valueOf(args[1]);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }


}
