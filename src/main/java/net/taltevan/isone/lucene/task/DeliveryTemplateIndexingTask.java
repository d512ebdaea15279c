/*
 * Indexes DeliveryTemplateDocumentBuilder records named by a comma-separated id string, as a
 * deferred job. addTaskQueue creates the task, fills objIds through init and hands it to
 * IsoneJobsEngine.slowTaskRunner. exec later reads objIds, splits it on commas and gives the
 * resulting list to the search services held by IsoneFulltextSearchEngine.
 */
package net.taltevan.isone.lucene.task;

import java.util.Arrays;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.deliverytemplate.DeliveryTemplateDocumentBuilder;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeliveryTemplateIndexingTask implements ITask{
    private static Log log = LogFactory.getLog(DeliveryTemplateIndexingTask.class);

    /**
     * Holds the ids exactly as passed to init, unsplit. getParams hands back this same string.
     */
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
        DeliveryTemplateIndexingTask task = new DeliveryTemplateIndexingTask();
        task.init(ids);
        IsoneJobsEngine.slowTaskRunner.submit(task,0);
    }


    @Override
    public void exec() throws Exception {
        try {
            SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
            // split drops trailing empty pieces: "3,4," gives ["3","4"], while "3,,4" keeps an
            // empty middle entry.
            String[] idsArray=objIds.split(",");
            List<String> ids = Arrays.asList(idsArray);

            searchServices.index(new DeliveryTemplateDocumentBuilder(ids));
        }catch (Exception e){
            e.printStackTrace();
            log.error(e);
        }
    }
}
