/*
 * Fits the search export to the builder contract. Each call creates a CardExpExcelFileBySearch
 * with the configured ExpExcelParam and runs it on the calling thread. realUploadPath is not
 * passed on.
 */
package net.taltevan.isone.modules.card.export.impl;

import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.isone.modules.card.export.IExportFileBySearchBuilder;
import net.taltevan.isone.modules.card.export.bean.ExpExcelParam;

public class CardExpExcelFileBySearchBuilder implements IExportFileBySearchBuilder {
    /**
     * Must be set before doBuildExpFile, since the export reads its batch size and sheet limits
     * from it.
     */
    ExpExcelParam expExcelParam;

    @Override
    public void doBuildExpFile(final SearchArgs searchArgs, String realUploadPath, String exportId) throws Exception {
        // doSearch records its own failures under exportId, so Exception subclasses from the
        // export do not reach the caller.
        CardExpExcelFileBySearch expExcelFileBySearch = new CardExpExcelFileBySearch(expExcelParam, searchArgs, exportId);
        expExcelFileBySearch.doSearch();
    }

    public ExpExcelParam getExpExcelParam() {
        return expExcelParam;
    }

    public void setExpExcelParam(ExpExcelParam expExcelParam) {
        this.expExcelParam = expExcelParam;
    }
}
