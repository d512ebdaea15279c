/*
 * Drains two ID queues that drive the financial cache. The first pass loads the financial records
 * for queued IDs and builds their cache data. The second pass loads them and removes their cache
 * data. Both passes take batches of 30 entries and hand each record to the cache builder; on
 * failure they store a failure note and push the ID onto a shared failure queue tagged "addQueue"
 * or "removeQueue". A static flag guarded by a lock lets only one run proceed at a time, and the
 * add pass completes before the remove pass begins.
 */
package net.taltevan.isone.modules.orderfinancial.process;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.orderfinancial.bean.FinancialRecord;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.tuckey.web.filters.urlrewrite.utils.StringUtils;

/**
 * 往缓存增加对应的id or 往缓存增加数据后，再删除队列
 */
public class OrderFinancialCacheBuilderProcess {
    /**
     * Set and cleared only inside blocks synchronized on LOCK_KEY; while it is true, further calls
     * to run return at once without touching either queue.
     */
    public static boolean isRunning = false;
    public static final String LOCK_KEY = "OrderFinancialCacheBuilderProcess";
    private static Log log = LogFactory.getLog(OrderFinancialCacheBuilderProcess.class);
    /**
     * Exceptions from either pass are printed and logged rather than rethrown; if the add pass
     * throws, the remove pass is skipped for this run.
     */
    public static void run(String args[]) throws Exception{
        synchronized (LOCK_KEY){
            if( isRunning ){
                return;
            }
            isRunning = true;
        }
        try{
            doAddCacheQueue();
            doRemoveCacheQueue();
        }catch(Exception e){
            e.printStackTrace();    
            log.error(e);
        }finally{
            // Clearing the flag in finally lets the next run proceed even after a failed pass.
            synchronized (LOCK_KEY){
                isRunning = false;
            }
        }
    }

    /**
     * 新增只能增加ID到队列，只能采用队列的方式，
     * 静待每一次queue进来再处理
     * @throws Exception
     */
    private static void doAddCacheQueue() throws Exception{
        IQueueService queueService = IsoneOrderEngine.financialCacheDataBuilder.getAddToBuildCacheQueueService();
        if( queueService.isQueEmpty()){
            return;
        }
        
        while ( !queueService.isQueEmpty()){
            // Works in batches of up to 30. The batch entries are deleted only after every record
            // in it has been attempted, so a crash before then leaves them for the next run. A
            // record that fails is recorded and pushed to the failure queue, then its entry is
            // deleted along with the rest. If that push fails too, its entry stays and the pass
            // ends, so the record is retried on the next run.
            List<SortListObject> ques = queueService.peek(30);
            // getObjIds drops null queue entries, so the ID list can be shorter than the batch.
            List<FinancialRecord> financialRecords = IsoneOrderEngine.orderFinancialService.getOrderFinancials(getObjIds(ques));
            List<String> keptIds = new ArrayList<String>();
            for ( FinancialRecord financialRecord : financialRecords ){
                boolean hasException = false;
                try{
                    IsoneOrderEngine.financialCacheDataBuilder.buildCacheData(financialRecord);
                }catch (Exception ee){
                    ee.printStackTrace();
                    hasException = true;
                    recordFailureInfo( financialRecord.getId(),ee );
                }finally{
                    if ( hasException ){
                        try{
                            IsoneOrderEngine.financialCacheDataBuilder.getFailureCacheQueueService().addQueue( financialRecord.getId(),"addQueue");
                        }catch (Exception ex){
                            ex.printStackTrace();
                            keptIds.add(financialRecord.getId());
                        }
                    }
                }
            }
            // Deletion is driven by the queue entries, not the loaded records, so an entry whose
            // ID returned no record is removed too; null entries are deleted without calling
            // getObjid on them.
            for ( SortListObject que : ques ){
                if (null == que || !keptIds.contains(que.getObjid()))
                    queueService.deleteQueue(que);
            }
            // Checked after the deletion loop, so the batch's other entries are still removed
            // before the pass stops.
            if (!keptIds.isEmpty()) return;
        }
    }

    /**
     * 删除只能增加ID到队列
     * @throws Exception
     */
    private static void doRemoveCacheQueue() throws Exception{
        // Uses the same batching as the add pass, but every peeked entry is deleted afterwards.
        // That includes entries whose record failed and whose failure-queue push also failed; such
        // a record is then left with at most the failure note from recordFailureInfo.
        IQueueService queueService = IsoneOrderEngine.financialCacheDataBuilder.getAddToRemoveCacheQueueService();
        if( queueService.isQueEmpty()){
            return;
        }
        while ( !queueService.isQueEmpty()){
            List<SortListObject> ques = queueService.peek(30);
            List<FinancialRecord> financialRecords = IsoneOrderEngine.orderFinancialService.getOrderFinancials(getObjIds(ques));
            for ( FinancialRecord financialRecord : financialRecords ){
                boolean hasException = false;
                try{
                    IsoneOrderEngine.financialCacheDataBuilder.removeCacheData(financialRecord);
                }catch (Exception ee){
                    ee.printStackTrace();
                    hasException = true;
                    recordFailureInfo( financialRecord.getId(),ee );
                }finally {
                    if ( hasException ){
                        try{
                            IsoneOrderEngine.financialCacheDataBuilder.getFailureCacheQueueService().addQueue( financialRecord.getId() ,"removeQueue");
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                }
            }
            for ( SortListObject que : ques ){
                queueService.deleteQueue(que);
            }
        }
    }

    /**
     * Keeps the order of the entries and skips nulls, so a batch of 30 with two null slots yields
     * 28 IDs.
     */
    private static List<String> getObjIds(List<SortListObject> sortListObjects){
        List<String> ids = new ArrayList<String>(sortListObjects.size());
        for ( SortListObject sortListObject : sortListObjects ){
            if ( null == sortListObject ){
                continue;
            }
            ids.add(sortListObject.getObjid());
        }
        return ids;
    }

    /**
     * Writes a JSON note with the original ID, creation time and stack text under the key objId
     * plus "_FailureId", so "A1" is saved as "A1_FailureId". Blank IDs are skipped. Errors while
     * saving are only printed, so they cannot interrupt the batch loop that called this.
     */
    private static void recordFailureInfo( String objId,Exception exception ){
        if( StringUtils.isBlank(objId) ){
            return;
        }
        try{
            String failureObjId = objId + "_FailureId";
            JSONObject json = new JSONObject();
            json.put("origId", objId);
            json.put("id", failureObjId);
            json.put("createTime", DateUtil.getLongDate(System.currentTimeMillis()));
            json.put("exception", ExceptionUtil.getStackMsg(exception));
            StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(failureObjId,json.toString());
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

}
