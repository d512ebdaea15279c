/*
 * Queues and runs a background job that reindexes product ledger log records in the full-text
 * search service. addTaskQueue builds a task, stores the comma-separated id string through init
 * and submits it to IsoneJobsEngine.slowTaskRunner. exec later splits that string and hands the
 * ids to a ProductLedgerLogDocumentBuilder for SearchServices.index.
 */
package net.taltevan.isone.lucene.task;

import java.util.Arrays;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.productledgerlog.ProductLedgerLogDocumentBuilder;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 商品流水日志
 * 通过此方式来添加索引
 */
public class ProductLedgerLogIndexingTask implements ITask {
    private static Log log = LogFactory.getLog(ProductLedgerLogIndexingTask.class);

    /**
     * Raw comma-separated id string, set by init and read back by getParams and exec.
     */
    private String ids;


    @Override
    public void init(String params) throws Exception {
        ids = params;
    }

    @Override
    public String getParams() throws Exception {
        return ids;
    }

    public static void addTaskQueue(String ids) throws Exception {
        // Blank or null input queues nothing, so no task is created.
        if (StringUtils.isBlank(ids)) return;
        ProductLedgerLogIndexingTask task = new ProductLedgerLogIndexingTask();
        task.init(ids);
        IsoneJobsEngine.slowTaskRunner.submit(task, 0);
    }

    @Override
    public void exec() throws Exception {
        try {
            SearchServices searchServices = IsoneFulltextSearchEngine.searchServices;
            // split keeps inner empty pieces and drops trailing ones, so "1,,2," yields
            // ["1","","2"]; spaces are not trimmed.
            String[] idsArray = this.ids.split(",");
            List<String> ids = Arrays.asList(idsArray);
            searchServices.index(new ProductLedgerLogDocumentBuilder(ids));
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
        }
    }
}
