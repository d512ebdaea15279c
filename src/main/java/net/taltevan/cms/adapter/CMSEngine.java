/*
 * Holds the column and versioned-object services in static fields that instance setters fill. Once
 * an instance is configured, they are reachable everywhere as CMSEngine.columnService and
 * CMSEngine.versionedObjectService.
 */
package net.taltevan.cms.adapter;

import net.taltevan.cms.versionedobject.IVersionedObjectService;
import net.taltevan.isone.base.column.IColumnService;

public class CMSEngine {

    public static IColumnService columnService;
    
    
    public IColumnService getColumnService() {
        return columnService;
    }

    /**
     * Writes the static field, so the last setter call on any instance wins.
     */
    public void setColumnService(IColumnService columnService) {
        CMSEngine.columnService = columnService;
    }

    public static IVersionedObjectService versionedObjectService;

    public IVersionedObjectService getVersionedObjectService() {
        return versionedObjectService;
    }

    public void setVersionedObjectService(
            IVersionedObjectService versionedObjectService) {
        CMSEngine.versionedObjectService = versionedObjectService;
    }
}
