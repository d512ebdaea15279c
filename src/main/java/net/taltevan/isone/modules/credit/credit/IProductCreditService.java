/*
 * Contract for product credit: reading a product's credit or a default, applying score updates,
 * and deriving the id it is stored under.
 */
package net.taltevan.isone.modules.credit.credit;

import org.json.JSONObject;

public interface IProductCreditService {
	
	public JSONObject getCredit(String productId) throws Exception;
	
	public JSONObject getDefaultCredit() throws Exception;
	
	public boolean updateCredit(String productId, JSONObject jUpdateValues) throws Exception;
	
	public String getCreditId(String productId) throws Exception;
	
}
