/*
 * Contract for writing an export file from search arguments, tracked under the given export id.
 */
package net.taltevan.isone.modules.card.export;

import net.taltevan.discovery.search.client.services.SearchArgs;

public interface IExportFileBySearchBuilder {
    public void doBuildExpFile(final SearchArgs searchArgs,
                               String realUploadPath, String exportId) throws Exception;
}
