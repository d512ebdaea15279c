/*
 * Queues and runs re-indexing of cinema records. addTaskQueue skips blank input, stores the
 * comma-separated ids in a new task and submits it to the slow runner. exec splits the ids, wraps
 * them in a CinemaDocumentBuilder and passes it to the search service held by
 * IsoneFulltextSearchEngine. Exceptions are logged and not propagated.
 */
package net.taltevan.isone.lucene.task;

import java.util.Arrays;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.movie.cinema.CinemaDocumentBuilder;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CinemaIndexingTask implements ITask {

    private static Log log = LogFactory.getLog(CinemaIndexingTask.class);

    /**
     * Comma-separated cinema ids; init and getParams round-trip the string unchanged.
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

    public static void addTaskQueue(String cinameIds) throws Exception {
        // A null, empty or whitespace-only argument queues nothing.
        if (org.apache.commons.lang.StringUtils.isBlank(cinameIds)) {
            return;
        }

        CinemaIndexingTask task = new CinemaIndexingTask();
        task.init(cinameIds);

      IsoneJobsEngine.slowTaskRunner.submit(task, 0);
    }

    @Override
    public void exec() throws Exception {
        try {
            // Taken from the engine's static field when exec runs, not when the task is queued.
            SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
            // With "50,51" the builder receives two ids. Spaces stay in the ids, and trailing
            // empty pieces are dropped by split.
            String[] idsArray = objIds.split(",");
            List<String> ids = Arrays.asList(idsArray);
            CinemaDocumentBuilder builder = new CinemaDocumentBuilder(ids);
            searchServices.index(builder);
        } catch (Exception e) {
            // Errors, including one from a null id string, are logged here and exec returns
            // normally.
            e.printStackTrace();
            log.error(e);
        }
    }
}
