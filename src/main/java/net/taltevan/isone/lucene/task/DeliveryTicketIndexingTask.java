/*
 * Turns a comma-separated id string into a background job that indexes those ids with
 * DeliveryTicketDocumentBuilder. addTaskQueue checks the input, stores it through init and submits
 * the task to the slow runner of IsoneJobsEngine. exec then splits the stored string and passes
 * the list to IsoneFulltextSearchEngine.searchServices for indexing.
 */
package net.taltevan.isone.lucene.task;

import java.util.Arrays;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.deliveryticket.ticket.DeliveryTicketDocumentBuilder;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeliveryTicketIndexingTask implements ITask{
    private static Log log = LogFactory.getLog(DeliveryTicketIndexingTask.class);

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
        if (StringUtils.isBlank(ids)) {
            return;
        }
        DeliveryTicketIndexingTask task = new DeliveryTicketIndexingTask();
        task.init(ids);
        IsoneJobsEngine.slowTaskRunner.submit(task,0);
    }


    /**
     * exec relies on objIds having been set by init, which addTaskQueue does before submitting.
     */
    @Override
    public void exec() throws Exception {
        try {
            SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
            // A single id such as "42" contains no comma and gives a one-element array ["42"].
            String[] idsArray=objIds.split(",");
            List<String> ids = Arrays.asList(idsArray);

            searchServices.index(new DeliveryTicketDocumentBuilder(ids));
        }catch (Exception e){
            e.printStackTrace();
            log.error(e);
        }
    }
}
