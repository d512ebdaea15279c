/*
 * Queues and runs full-text indexing of movie rules. addTaskQueue builds a task around a
 * comma-separated id string and submits it to the slow task runner with a delay argument of 0. The
 * runner later calls exec, which splits the string and passes the ids to the search services
 * through a MovieRuleDocumentBuilder. init stores the string that getParams returns.
 */
package net.taltevan.isone.modules.movie.tasks;

import java.util.Arrays;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.movie.rule.lucene.MovieRuleDocumentBuilder;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MovieRuleIndexingTask implements ITask {
    private static Log log = LogFactory.getLog(MovieRuleIndexingTask.class);

    private String objIds;

    public void init(String params) throws Exception {
        objIds = params;
    }

    public String getParams() throws Exception {
        return objIds;
    }

    public static void addTaskQueue(String objIds) throws Exception {
        // Null or blank input queues nothing, so exec never sees an empty id string from this
        // path.
        if (StringUtils.isBlank(objIds)) {
            return;
        }
        MovieRuleIndexingTask task = new MovieRuleIndexingTask();
        task.init(objIds);
        IsoneJobsEngine.slowTaskRunner.submit(task,0L);
    }

    public void exec() throws Exception {
        try {
            SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
            // The split does no trimming, so "a, b" yields "a" and " b" with its leading space.
            String[] idsArray = objIds.split(",");
            List<String> ids = Arrays.asList(idsArray);
            searchServices.index(new MovieRuleDocumentBuilder(ids));
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
        }
    }

}
