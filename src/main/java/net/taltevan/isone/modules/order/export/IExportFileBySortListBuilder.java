/*
 * Builds a named export file, tracked by its export id, from a sorted list.
 */
package net.taltevan.isone.modules.order.export;

import net.taltevan.pigeon.list.ISortList;

public interface IExportFileBySortListBuilder {
    public void doBuildExpFile(ISortList sortList, String exportName, String exportId) throws Exception;
}
