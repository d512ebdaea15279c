/*
 * Background job that indexes card batches for the ids it carries. addTaskQueue ignores blank
 * input and otherwise submits a new task, initialised with the comma-separated ids, to the slow
 * runner. exec splits those ids, builds a CardBatchDocumentBuilder and passes it to the shared
 * search service's index method. Errors are logged rather than rethrown.
 */
package net.taltevan.isone.lucene.task;

import java.util.Arrays;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.card.cardbatch.CardBatchDocumentBuilder;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CardBatchIndexingTask implements ITask {

    private static Log log = LogFactory.getLog(CardBatchIndexingTask.class);

    /**
     * Comma-separated ids held between init and exec; getParams returns them unchanged.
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

    public static void addTaskQueue(String cardBatchIds) throws Exception {
        // Blank input returns without submitting anything. This covers null, empty and
        // whitespace-only strings.
        if (org.apache.commons.lang.StringUtils.isBlank(cardBatchIds)) {
            return;
        }

        CardBatchIndexingTask task = new CardBatchIndexingTask();
        task.init(cardBatchIds);

        IsoneJobsEngine.slowTaskRunner.submit(task, 0);
    }

    @Override
    public void exec() throws Exception {
        try {
            SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
            // For "30,31" the builder gets ["30","31"]. Ids are not trimmed, and trailing empty
            // pieces are dropped.
            String[] idsArray = objIds.split(",");
            List<String> ids = Arrays.asList(idsArray);
            CardBatchDocumentBuilder builder = new CardBatchDocumentBuilder(ids);
            searchServices.index(builder);
        } catch (Exception e) {
            // Any failure, such as a null id string or an indexing error, is logged here, and exec
            // still returns normally.
            e.printStackTrace();
            log.error(e);
        }
    }
}
