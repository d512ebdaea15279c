/*
 * Background job that re-indexes columns for a comma-separated list of ids. The static
 * addTaskQueue ignores blank input, stores the ids in a new task through init and submits it to
 * the slow job runner. exec later splits the ids, creates a ColumnDocumentBuilder and passes it to
 * the engine-wide search service's index method, logging rather than rethrowing any failure.
 */
package net.taltevan.isone.lucene.task;

import java.util.Arrays;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.column.ColumnDocumentBuilder;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ColumnIndexingTask implements ITask {

    private static Log log = LogFactory.getLog(ColumnIndexingTask.class);

    /**
     * Comma-separated column ids, kept verbatim and returned by getParams.
     */
    private String objIds;

    @Override
    public void init(String params) throws Exception {
        objIds =  params;
    }

    @Override
    public String getParams() throws Exception {
        return objIds;
    }

    public static void addTaskQueue(String columnIds) throws Exception {
        // Null, empty or whitespace-only ids return early without a task.
        if (org.apache.commons.lang.StringUtils.isBlank(columnIds)) {
            return;
        }

        ColumnIndexingTask task = new ColumnIndexingTask();
        task.init(columnIds);

      IsoneJobsEngine.slowTaskRunner.submit(task, 0);
    }

    @Override
    public void exec() throws Exception {
        try {
            SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
            // "60,61,62" gives three ids. Pieces are not trimmed, and trailing empty pieces are
            // dropped.
            String[] idsArray = objIds.split(",");
            List<String> ids = Arrays.asList(idsArray);
            ColumnDocumentBuilder builder = new ColumnDocumentBuilder(ids);
            searchServices.index(builder);
        } catch (Exception e) {
            // The whole body is covered by this catch, so neither a null id string nor an indexing
            // error escapes exec.
            e.printStackTrace();
            log.error(e);
        }
    }
}
