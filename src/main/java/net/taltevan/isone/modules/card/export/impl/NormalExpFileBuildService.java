/*
 * Routes a build request to a registered file builder chosen by export type plus file type. Two
 * maps hold the builders: one for search-argument sources and one for sort-list sources. Both maps
 * use the same string key from getKey. The maps start empty and can be replaced whole through the
 * setters, so builders must be registered before doBuildExpFile is called, or it throws.
 */
package net.taltevan.isone.modules.card.export.impl;

import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.card.export.IExportFileBuildService;
import net.taltevan.isone.modules.card.export.IExportFileBySearchBuilder;
import net.taltevan.isone.modules.card.export.IExportFileBySortListBuilder;
import net.taltevan.isone.modules.card.export.bean.ExportFileType;
import net.taltevan.isone.modules.card.export.bean.ExportType;
import net.taltevan.pigeon.list.ISortList;

public class NormalExpFileBuildService implements IExportFileBuildService {

    /**
     * Builders for search-argument input, keyed like "T_F" for an export type named T and a file
     * type named F.
     */
    Map<String, IExportFileBySearchBuilder> exportFileBySearchMap = new ConcurrentHashMapExt<>();

    Map<String, IExportFileBySortListBuilder> exportFileBySortListMap = new ConcurrentHashMapExt<>();

    @Override
    public void doBuildExpFile(SearchArgs searchArgs, ExportType expType, ExportFileType expFileType, String uploadPath, String exportId) throws Exception {
        // The key is computed on each call. A pair with no registered builder fails with
        // NoSuchMethodException rather than returning quietly.
        String key = getKey(expType, expFileType);
        if (exportFileBySearchMap.containsKey(key)) {
            IExportFileBySearchBuilder exportFileBuilder = exportFileBySearchMap.get(key);

            exportFileBuilder.doBuildExpFile(searchArgs, uploadPath, exportId);
            return;
        }
        throw new NoSuchMethodException("找不到对应的实现。");
    }

    @Override
    public void doBuildExpFile(ISortList sortList, ExportType expType, ExportFileType expFileType, String uploadPath, String exportId) throws Exception {
        String key = getKey(expType, expFileType);
        // Only the sort-list map is consulted here, so a builder registered just for search input
        // does not serve this overload.
        if (exportFileBySortListMap.containsKey(key)) {
            IExportFileBySortListBuilder exportFileBuilder = exportFileBySortListMap.get(key);

            exportFileBuilder.doBuildExpFile(sortList, uploadPath, exportId);
            return;
        }
        throw new NoSuchMethodException("找不到对应的实现。");
    }

    /**
     * Joins the two enum constant names with an underscore. A null argument throws
     * NullPointerException on name().
     */
    private String getKey(ExportType expType, ExportFileType expFileType) {
        StringBuilder sb = new StringBuilder();
        sb.append(expType.name());
        sb.append("_");
        sb.append(expFileType.name());
        return sb.toString();
    }

    public Map<String, IExportFileBySearchBuilder> getExportFileBySearchMap() {
        return exportFileBySearchMap;
    }

    public void setExportFileBySearchMap(Map<String, IExportFileBySearchBuilder> exportFileBySearchMap) {
        this.exportFileBySearchMap = exportFileBySearchMap;
    }

    public Map<String, IExportFileBySortListBuilder> getExportFileBySortListMap() {
        return exportFileBySortListMap;
    }

    public void setExportFileBySortListMap(Map<String, IExportFileBySortListBuilder> exportFileBySortListMap) {
        this.exportFileBySortListMap = exportFileBySortListMap;
    }

}
