/*
 * Schedules indexing, through DeliveryTicketTypeDocumentBuilder, of each id in a comma-separated
 * string. addTaskQueue refuses blank strings, creates a task, calls init with the ids and submits
 * it to IsoneJobsEngine.slowTaskRunner. exec, run later, splits objIds on commas, wraps the list
 * in the builder and calls index on the shared search services.
 */
package net.taltevan.isone.lucene.task;

import java.util.Arrays;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.deliveryticket.tickettype.DeliveryTicketTypeDocumentBuilder;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeliveryTicketTypeIndexingTask implements ITask{
    private static Log log = LogFactory.getLog(DeliveryTicketTypeIndexingTask.class);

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
        // Null, empty or whitespace-only ids stop here, so no task is ever submitted for them.
        if (StringUtils.isBlank(ids)) {
            return;
        }
        DeliveryTicketTypeIndexingTask task = new DeliveryTicketTypeIndexingTask();
        task.init(ids);
        IsoneJobsEngine.slowTaskRunner.submit(task,0);
    }


    @Override
    public void exec() throws Exception {
        try {
            SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
            String[] idsArray=objIds.split(",");
            List<String> ids = Arrays.asList(idsArray);

            searchServices.index(new DeliveryTicketTypeDocumentBuilder(ids));
        }catch (Exception e){
            // Failures are both printed to standard error and written to the class log. The
            // exception is swallowed rather than passed on.
            e.printStackTrace();
            log.error(e);
        }
    }
}
