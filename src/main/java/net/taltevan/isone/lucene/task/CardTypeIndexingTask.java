/*
 * Background task that indexes card types from a comma-separated id list. addTaskQueue returns
 * early on blank input; otherwise it initialises a new task with the ids and submits it to the
 * slow job runner. When exec runs, it splits the ids, builds a CardTypeDocumentBuilder and passes
 * it to the shared search service's index method, logging any exception instead of throwing it.
 */
package net.taltevan.isone.lucene.task;

import java.util.Arrays;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.card.cardtype.CardTypeDocumentBuilder;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CardTypeIndexingTask implements ITask {

    private static Log log = LogFactory.getLog(CardTypeIndexingTask.class);

    /**
     * Comma-separated card type ids, set by init and read back by getParams.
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

    public static void addTaskQueue(String cardTypeIds) throws Exception {
        // Input that is null, empty or only whitespace is ignored.
        if (org.apache.commons.lang.StringUtils.isBlank(cardTypeIds)) {
            return;
        }

        CardTypeIndexingTask task = new CardTypeIndexingTask();
        task.init(cardTypeIds);

        IsoneJobsEngine.slowTaskRunner.submit(task, 0);
    }

    @Override
    public void exec() throws Exception {
        try {
            SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
            // "7,8" becomes ["7","8"]. Nothing is trimmed, and trailing empty strings are dropped,
            // so "7,8," still gives two ids.
            String[] idsArray = objIds.split(",");
            List<String> ids = Arrays.asList(idsArray);
            CardTypeDocumentBuilder builder = new CardTypeDocumentBuilder(ids);
            searchServices.index(builder);
        } catch (Exception e) {
            // Catching every exception keeps a null id string or a failed index call from leaving
            // exec.
            e.printStackTrace();
            log.error(e);
        }
    }
}
