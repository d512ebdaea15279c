/*
 * Queues and runs indexing of bank turnover statements by id. addTaskQueue returns early for blank
 * input; otherwise it stores the comma-separated ids in a new task and submits it to the slow job
 * runner. exec splits the ids into a list, builds a BankTurnoverDocumentBuilder and passes it to
 * the engine-wide search service's index call, logging any exception instead of throwing it.
 */
package net.taltevan.isone.lucene.task;

import java.util.Arrays;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.statements.bankTurnover.BankTurnoverDocumentBuilder;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BankTurnoverIndexingTask implements ITask {
    private static Log log = LogFactory.getLog(BankTurnoverIndexingTask.class);

    /**
     * Comma-separated ids, set once by init and returned unchanged by getParams.
     */
    private String objIds;

    @Override
    public void init(String params) throws Exception {
        this.objIds = params;
    }

    @Override
    public String getParams() throws Exception {
        return objIds;
    }

    public static void addTaskQueue(String orderIds) throws Exception {
        // Null, empty or whitespace-only input adds no task to the queue.
        if (StringUtils.isBlank(orderIds)) {
            return;
        }

        BankTurnoverIndexingTask task = new BankTurnoverIndexingTask();
        task.init(orderIds);

        IsoneJobsEngine.slowTaskRunner.submit(task, 0);
    }


    @Override
    public void exec() throws Exception {
        try {
            // The engine field is read when exec runs rather than when the task is created.
            SearchServices searchService = IsoneFulltextSearchEngine.searchServices;
            // "20,21" yields ["20","21"]. No trimming is done, and split drops trailing empty
            // strings, so "20,21," also gives two ids.
            String[] idsArray = objIds.split(",");
            List<String> ids = Arrays.asList(idsArray);
            BankTurnoverDocumentBuilder bankTurnoverDocumentBuilder = new BankTurnoverDocumentBuilder(ids);
            searchService.index(bankTurnoverDocumentBuilder);
        } catch (Exception e) {
            // Every exception, including one from a null id string, is logged and suppressed here.
            e.printStackTrace();
            log.error(e);
        }

    }
}
