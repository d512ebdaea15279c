/*
 * Builds an export file of a given export type and file type, named and tracked by export id, from
 * either search arguments or an existing sorted list.
 */
package net.taltevan.isone.modules.order.export;

import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.isone.modules.order.export.bean.ExportFileType;
import net.taltevan.isone.modules.order.export.bean.ExportType;
import net.taltevan.pigeon.list.ISortList;

public interface IExportFileBuildService {
    public void doBuildExpFile(SearchArgs args, ExportType exportType, ExportFileType exportFileType, String exportName, String exportId) throws Exception;

    public void doBuildExpFile(ISortList sortList, ExportType exportType, ExportFileType exportFileType, String exportName, String exportId) throws Exception;
}
