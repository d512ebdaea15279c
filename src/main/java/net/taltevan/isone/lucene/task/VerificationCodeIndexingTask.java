/*
 * Submits and runs background search indexing for the objects whose ids arrive as one
 * comma-separated string. addTaskQueue ignores blank strings, otherwise builds a task, stores the
 * string via init and submits it to the shared slow task runner. exec runs later, splits the
 * string on commas and passes the list to a VerificationCodeDocumentBuilder through the shared
 * search services.
 */
package net.taltevan.isone.lucene.task;

import java.util.Arrays;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.orderVerificationCode.VerificationCodeDocumentBuilder;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VerificationCodeIndexingTask implements ITask {
    private static Log log = LogFactory.getLog(VerificationCodeIndexingTask.class);

    /**
     * Holds the id string exactly as given to init, with no parsing until exec.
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
        // Blank strings, null included, end here so no empty job is queued.
        if (StringUtils.isBlank(objIds)) {
            return;
        }
        VerificationCodeIndexingTask task = new VerificationCodeIndexingTask();
        task.init(objIds);
        IsoneJobsEngine.slowTaskRunner.submit(task, 0L);
    }


    @Override
    public void exec() throws Exception {
        // exec catches every exception itself, printing and logging it, so the runner never sees a
        // failure from this task.
        try {
            SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;

            // split keeps leading spaces and drops trailing empty entries: "1,2,," yields two ids.
            String[] idsArray = objIds.split(",");
            List<String> ids = Arrays.asList(idsArray);
            searchServices.index(new VerificationCodeDocumentBuilder(ids));
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
        }
    }
}
