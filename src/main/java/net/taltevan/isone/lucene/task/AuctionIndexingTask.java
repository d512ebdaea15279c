/*
 * Background task that re-indexes auctions for a comma-separated list of ids. The static
 * addTaskQueue creates a task, stores the ids via init and submits it to the slow job runner. At
 * run time exec splits the ids, builds an AuctionDocumentBuilder and sends it through the shared
 * search engine's index method. Failures are logged and swallowed.
 */
package net.taltevan.isone.lucene.task;

import java.util.Arrays;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.auction.AuctionDocumentBuilder;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AuctionIndexingTask implements ITask {

    private static Log log = LogFactory.getLog(AuctionIndexingTask.class);

    /**
     * Comma-separated ids, kept verbatim for getParams.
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
        // Blank strings (null, empty or whitespace) are rejected silently.
        if (StringUtils.isBlank(orderIds)) {
            return;
        }

        AuctionIndexingTask task = new AuctionIndexingTask();
        task.init(orderIds);

      IsoneJobsEngine.slowTaskRunner.submit(task, 0);
    }


    @Override
    public void exec() throws Exception {
        try {
            SearchServices searchService = IsoneFulltextSearchEngine.searchServices;
            // With "12,13,14" the builder gets three ids. Spaces next to commas remain part of an
            // id, and trailing empty pieces are dropped.
            String[] idsArray = objIds.split(",");
            List<String> ids = Arrays.asList(idsArray);
            AuctionDocumentBuilder auctionDocumentBuilder = new AuctionDocumentBuilder(ids);
            searchService.index(auctionDocumentBuilder);
        } catch (Exception e) {
            // Logging instead of rethrowing means the runner never receives an exception from this
            // task.
            e.printStackTrace();
            log.error(e);
        }

    }
}
