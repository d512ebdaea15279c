/*
 * Runs indexing for a comma-separated list of ids as a deferred job, using MessageDocumentBuilder
 * from the message module. addTaskQueue rejects blank strings, fills a new task's objIds through
 * init and submits it to IsoneJobsEngine.slowTaskRunner. When exec runs, it splits objIds and
 * passes the list, inside the builder, to the shared search services.
 */
package net.taltevan.isone.lucene.task;

import java.util.Arrays;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.message.lucene.MessageDocumentBuilder;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExMessageIndexingTask implements ITask {

    private static Log log = LogFactory.getLog(ExMessageIndexingTask.class);

    private String objIds;

    @Override
    public void init(String ids) throws Exception {
        this.objIds = ids;
    }

    @Override
    public String getParams() throws Exception {
        return objIds;
    }

    public static void addTaskQueue(String ids) throws Exception {
        // StringUtils.isBlank also treats null as blank, so a null argument returns quietly.
        if (StringUtils.isBlank(ids)) {
            return;
        }
        ExMessageIndexingTask task = new ExMessageIndexingTask();
        task.init(ids);
        IsoneJobsEngine.slowTaskRunner.submit(task, 0);
    }

    @Override
    public void exec() throws Exception {
        try {
            SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
            // split uses a regular expression, and a lone comma is a literal match. "10,11" yields
            // ["10","11"].
            String[] idsArray = objIds.split(",");
            List<String> ids = Arrays.asList(idsArray);

            searchServices.index(new MessageDocumentBuilder(ids));
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
        }
    }
}
