/*
 * Contract for importing one brand from a row of cells under a config, reporting the outcome as
 * JSON.
 */
package net.taltevan.isone.modules.brand.brandimport;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IBrandImportExecutor {
    public JSONObject doImportBrand(String merchantId, String userId, JSONArray jCells, JSONObject jConfig);
}
