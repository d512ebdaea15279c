/*
 * Builds a named export file, tracked by its export id, from search arguments.
 */
package net.taltevan.isone.modules.order.export;

import net.taltevan.discovery.search.client.services.SearchArgs;

public interface IExportFileBySearchBuilder {
    public void doBuildExpFile(SearchArgs args, String exportName, String exportId) throws Exception;
}
