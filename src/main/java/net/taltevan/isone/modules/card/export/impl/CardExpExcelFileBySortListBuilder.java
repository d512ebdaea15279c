/*
 * Fits the sorted-list export to the builder contract. Each call creates a
 * CardExpExcelFileBySortList with the configured ExpExcelParam and runs it on the calling thread.
 * realUploadPath is not passed on.
 */
package net.taltevan.isone.modules.card.export.impl;

import net.taltevan.isone.modules.card.export.IExportFileBySortListBuilder;
import net.taltevan.isone.modules.card.export.bean.ExpExcelParam;
import net.taltevan.pigeon.list.ISortList;

public class CardExpExcelFileBySortListBuilder implements IExportFileBySortListBuilder {
    /**
     * Must be set before doBuildExpFile, since the export reads its batch size and sheet limits
     * from it.
     */
    ExpExcelParam expExcelParam;

    @Override
    public void doBuildExpFile(final ISortList sortList, String realUploadPath, String exportId) throws Exception {
        // doSortList records its own failures under exportId, so Exception subclasses from the
        // export do not reach the caller.
        CardExpExcelFileBySortList expExcelFileBySortList = new CardExpExcelFileBySortList(expExcelParam, sortList, exportId);
        expExcelFileBySortList.doSortList();
    }

    public ExpExcelParam getExpExcelParam() {
        return expExcelParam;
    }

    public void setExpExcelParam(ExpExcelParam expExcelParam) {
        this.expExcelParam = expExcelParam;
    }
}
