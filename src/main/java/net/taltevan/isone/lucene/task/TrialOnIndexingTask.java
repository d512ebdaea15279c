/*
 * Queues and runs a background job that indexes objects for search from a comma-separated id
 * string. addTaskQueue stores the string in a new task through init and submits the task to the
 * shared slow task runner. When the runner later calls exec, the string is split into ids and
 * handed to a TrialOnDocumentBuilder through the shared search services. init and getParams carry
 * the id string as the task's only parameter.
 */
package net.taltevan.isone.lucene.task;

import java.util.Arrays;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.trialon.TrialOnDocumentBuilder;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TrialOnIndexingTask implements ITask {
    private static Log log = LogFactory.getLog(TrialOnIndexingTask.class);

    /**
     * Comma-separated ids set by init; null until init runs, and exec needs it set.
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


    public static void addTaskQueue(String objIds) throws Exception {
        // Null, empty or whitespace-only input submits no task at all.
        if (StringUtils.isBlank(objIds)) {
            return;
        }
        TrialOnIndexingTask task = new TrialOnIndexingTask();
        task.init(objIds);
        IsoneJobsEngine.slowTaskRunner.submit(task, 0L);
    }


    @Override
    public void exec() throws Exception {
        // Every exception, including a null id string or unset search services, is printed and
        // logged here and not rethrown, so a failed run ends quietly.
        try {
            SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;

            // Ids are not trimmed and trailing empty strings are dropped: "5,6," gives ["5","6"],
            // but "5, 6" gives "5" and " 6".
            String[] idsArray = objIds.split(",");
            List<String> ids = Arrays.asList(idsArray);
            searchServices.index(new TrialOnDocumentBuilder(ids));
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
        }
    }
}
