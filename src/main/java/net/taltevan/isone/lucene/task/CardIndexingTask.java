/*
 * Queues and runs card re-indexing by id. addTaskQueue drops blank input, stores the
 * comma-separated ids in a new task and submits it to the slow job runner. exec splits the ids,
 * creates a CardDocumentBuilder from them and calls index on the search service taken from
 * IsoneFulltextSearchEngine. Failures are only logged.
 */
package net.taltevan.isone.lucene.task;

import java.util.Arrays;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.card.card.CardDocumentBuilder;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CardIndexingTask implements ITask {

    private static Log log = LogFactory.getLog(CardIndexingTask.class);

    /**
     * Raw comma-separated ids; what init stores is exactly what getParams returns.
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

    public static void addTaskQueue(String cardIds) throws Exception {
        // Null, empty or whitespace-only ids produce no task.
        if (org.apache.commons.lang.StringUtils.isBlank(cardIds)) {
            return;
        }

        CardIndexingTask task = new CardIndexingTask();
        task.init(cardIds);

        IsoneJobsEngine.slowTaskRunner.submit(task, 0);
    }

    @Override
    public void exec() throws Exception {
        try {
            // The static engine field is read at exec time, not when the task is queued.
            SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
            // "40,41" gives two ids. Spaces around commas are kept, and trailing empty pieces are
            // discarded.
            String[] idsArray = objIds.split(",");
            List<String> ids = Arrays.asList(idsArray);
            CardDocumentBuilder builder = new CardDocumentBuilder(ids);
            searchServices.index(builder);
        } catch (Exception e) {
            // The exception is logged and not rethrown, so the runner sees exec finish normally.
            e.printStackTrace();
            log.error(e);
        }
    }
}
