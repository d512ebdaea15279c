/*
 * Re-indexes brands in the background from a comma-separated id list. addTaskQueue skips blank
 * input, builds a task holding the ids and submits it to the slow job runner. exec splits the
 * stored ids, wraps them in a BrandDocumentBuilder and hands that builder to the search service
 * held by IsoneFulltextSearchEngine. An exception during this is logged and swallowed.
 */
package net.taltevan.isone.lucene.task;

import java.util.Arrays;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.brand.BrandDocumentBuilder;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BrandIndexingTask implements ITask{

    private static Log log = LogFactory.getLog(BrandIndexingTask.class);

    /**
     * Comma-separated brand ids; init stores them and getParams returns them as is.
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

    public static void addTaskQueue(String brandIds) throws Exception {
        // Nothing happens for null, empty or whitespace-only ids.
        if (StringUtils.isBlank(brandIds)) {
            return;
        }

        BrandIndexingTask task = new BrandIndexingTask();
        task.init(brandIds);

        IsoneJobsEngine.slowTaskRunner.submit(task, 0);
    }


    @Override
    public void exec() throws Exception {
        try {
            SearchServices searchService = IsoneFulltextSearchEngine.searchServices;
            // "2,9" becomes ["2","9"]. Spaces are kept inside ids, and trailing empty pieces are
            // removed by split.
            String[] idsArray = objIds.split(",");
            List<String> ids = Arrays.asList(idsArray);
            BrandDocumentBuilder brandDocumentBuilder = new BrandDocumentBuilder(ids);
            searchService.index(brandDocumentBuilder);
        } catch (Exception e) {
            // Because the catch covers the whole body, a null id string or a failing index call
            // does not escape exec.
            e.printStackTrace();
            log.error(e);
        }
    }
}
