/*
 * Indexes user records for search in a background job. addTaskQueue skips blank input, wraps the
 * comma-separated user ids in a new task through init and submits it to the shared slow task
 * runner. exec later splits the ids and indexes them through the shared search services, using a
 * UserDocumentBuilder tagged with SearchTypes.USER. getParams returns the same string init stored.
 */
package net.taltevan.isone.lucene.task;

import java.util.Arrays;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.lucene.search.user.UserDocumentBuilder;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserIndexingTask implements ITask {

    private static Log log = LogFactory.getLog(UserIndexingTask.class);

    /**
     * Comma-separated user ids, set only through init.
     */
    private String userIds;

    @Override
    public void init(String params) throws Exception {
        userIds = params;
    }

    @Override
    public String getParams() throws Exception {
        return userIds;
    }

    public static void addTaskQueue(String userIds) throws Exception {
        // Blank input (null, empty or only whitespace) returns without creating a task.
        if (StringUtils.isBlank(userIds)) {
            return;
        }

        UserIndexingTask task = new UserIndexingTask();
        task.init(userIds);
        IsoneJobsEngine.slowTaskRunner.submit(task, 0L);
    }


    @Override
    public void exec() throws Exception {

        // All failures are printed and logged but swallowed, so exec never throws despite its
        // signature.
        try {
            SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;

            // Example: "3,8" becomes the list ["3","8"]; spaces around commas stay in the ids.
            String[] idsArray = userIds.split(",");
            List<String> ids = Arrays.asList(idsArray);
            // The builder is given the ids and the USER search type, so this task writes entries
            // of that type only.
            searchServices.index(new UserDocumentBuilder(ids, SearchTypes.USER));

        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
        }
    }
}
