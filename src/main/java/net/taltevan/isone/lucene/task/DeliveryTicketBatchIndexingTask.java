/*
 * Defers indexing of the ids in a comma-separated string to the jobs engine, using
 * DeliveryTicketBatchDocumentBuilder. Callers use addTaskQueue, which ignores blank input and
 * otherwise submits a task whose objIds was set by init. When exec runs, it turns objIds into a
 * list and calls index on the shared search services with the builder around that list.
 */
package net.taltevan.isone.lucene.task;

import java.util.Arrays;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.deliveryticket.tickebatch.DeliveryTicketBatchDocumentBuilder;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeliveryTicketBatchIndexingTask implements ITask{
    private static Log log = LogFactory.getLog(DeliveryTicketBatchIndexingTask.class);

    private String objIds;
    @Override
    public void init(String ids) throws Exception {
        this.objIds = ids;
    }

    @Override
    public String getParams() throws Exception {
        return objIds;
    }

    public static void addTaskQueue(String ids) throws Exception{
        // Returning early means blank input creates no task and submits nothing.
        if (StringUtils.isBlank(ids)) {
            return;
        }
        DeliveryTicketBatchIndexingTask task = new DeliveryTicketBatchIndexingTask();
        task.init(ids);
        IsoneJobsEngine.slowTaskRunner.submit(task,0);
    }


    @Override
    public void exec() throws Exception {
        try {
            SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
            String[] idsArray=objIds.split(",");
            // Arrays.asList returns a fixed-size list backed by the array. Adding or removing ids
            // through it throws UnsupportedOperationException.
            List<String> ids = Arrays.asList(idsArray);

            searchServices.index(new DeliveryTicketBatchDocumentBuilder(ids));
        }catch (Exception e){
            e.printStackTrace();
            log.error(e);
        }
    }
}
