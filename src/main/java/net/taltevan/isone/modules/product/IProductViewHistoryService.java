/*
 * Declares a per-user view history: save a product JSON for a userId and read or delete that
 * user's history.
 */
package net.taltevan.isone.modules.product;

import org.json.JSONObject;

public interface IProductViewHistoryService {

	public boolean saveViewHistoryProduct(String userId, JSONObject jproduct)throws Exception;

	public JSONObject getViewHistoryProduct(String userId)throws Exception;

	public void deleteViewHistoryProduct(String userId)throws Exception;

}
