/*
 * Queues and executes re-indexing of after-service records. addTaskQueue ignores blank input,
 * stores the comma-separated id string in a new task and submits it to the slow job runner. exec
 * splits that string into ids, wraps them in an AfterServiceDocumentBuilder and passes it to the
 * search service held by IsoneFulltextSearchEngine. Exceptions are logged and not rethrown.
 */
package net.taltevan.isone.lucene.task;

import java.util.Arrays;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.retrunproduct.AfterServiceDocumentBuilder;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AfterServiceIndexingTask implements ITask{

    private static Log log = LogFactory.getLog(AfterServiceIndexingTask.class);

    /**
     * Comma-separated ids set by init; getParams returns the same string.
     */
    private String objIds;

    @Override
    public void init(String params) throws Exception {
        objIds = params;
    }

    @Override
    public String getParams() throws Exception {
        return objIds;
    }

    public static void addTaskQueue(String orderIds) throws Exception {
        // A null, empty or all-whitespace argument returns early with no task submitted.
        if (StringUtils.isBlank(orderIds)) {
            return;
        }

        AfterServiceIndexingTask task = new AfterServiceIndexingTask();
        task.init(orderIds);

      IsoneJobsEngine.slowTaskRunner.submit(task, 0);
    }


    @Override
    public void exec() throws Exception {
        try {
            // Read from the engine's static field at execution time, so it reflects whatever that
            // field holds when exec runs.
            SearchServices searchService = IsoneFulltextSearchEngine.searchServices;
            // "4,8" becomes ["4","8"]. Pieces are not trimmed, and "4,8," still gives two ids
            // because trailing empties are dropped.
            String[] idsArray = objIds.split(",");
            List<String> ids = Arrays.asList(idsArray);
            AfterServiceDocumentBuilder afterServiceDocumentBuilder = new AfterServiceDocumentBuilder(ids);
            searchService.index(afterServiceDocumentBuilder);
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
        }

    }
}
