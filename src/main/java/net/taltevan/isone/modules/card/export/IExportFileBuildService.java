package net.taltevan.isone.modules.card.export;

import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.isone.modules.card.export.bean.ExportFileType;
import net.taltevan.isone.modules.card.export.bean.ExportType;
import net.taltevan.pigeon.list.ISortList;

/**
 * Builds the export file for the export record exportId. The two overloads differ only in where
 * the data comes from.
 */
public interface IExportFileBuildService {

    /**
     * @param searchArgs
     * @param expType    导出类型
     * @param fileType   文件类型
     * @param exportId   导出记录ID
     * @param userId     用户ID
     * @throws Exception
     */
    void doBuildExpFile(SearchArgs searchArgs, ExportType expType, ExportFileType fileType, String exportId, String userId) throws Exception;

    /**
     * Same as the search-based overload, but reads the objects from a sort list.
     */
    void doBuildExpFile(ISortList sortList, ExportType expType, ExportFileType fileType, String exportId, String userId) throws Exception;

}
