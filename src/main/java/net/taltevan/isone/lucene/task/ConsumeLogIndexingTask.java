/*
 * Queues a comma-separated id string for background indexing with ConsumeLogDocumentBuilder.
 * addTaskQue turns away blank input, stores the string in a new task through init and submits it
 * to the jobs engine's slow runner. Later, exec splits the stored string into a list and passes
 * it, wrapped in the builder, to the shared search services.
 */
package net.taltevan.isone.lucene.task;

import java.util.Arrays;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.card.card.ConsumeLogDocumentBuilder;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConsumeLogIndexingTask implements ITask{

    private static Log log = LogFactory.getLog(ConsumeLogIndexingTask.class);

    String params;

    @Override
    public void init(String ids) throws Exception {
        this.params=ids;
    }

    @Override
    public String getParams() throws Exception {
        return params;
    }
    public static void addTaskQue(String ids)throws Exception{
        if(StringUtils.isBlank(ids)){
            return;
        }
        ConsumeLogIndexingTask task=new ConsumeLogIndexingTask();
        task.init(ids);
        IsoneJobsEngine.slowTaskRunner.submit(task,0);

    }

    @Override
    public void exec() throws Exception {
        try {
            // exec repeats the blank check, so a task created and run without addTaskQue does
            // nothing when params is null or whitespace.
            if(StringUtils.isBlank(params)){
                return;
            }
            SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
            // For "7,8" the split gives ["7","8"]. Spaces are kept, so "7, 8" yields " 8".
            String[] idsArray = params.split(",");
            List<String> ids = Arrays.asList(idsArray);
            searchServices.index(new ConsumeLogDocumentBuilder(ids));


        }catch (Exception e){
            e.printStackTrace();
            log.error(e);
        }
    }
}
