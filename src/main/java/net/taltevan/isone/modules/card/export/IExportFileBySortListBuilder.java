/*
 * Contract for writing an export file from a sorted list, tracked under the given export id.
 */
package net.taltevan.isone.modules.card.export;

import net.taltevan.pigeon.list.ISortList;

public interface IExportFileBySortListBuilder {
    public void doBuildExpFile(final ISortList sortList,
                               String realUploadPath, String exportId) throws Exception;
}
