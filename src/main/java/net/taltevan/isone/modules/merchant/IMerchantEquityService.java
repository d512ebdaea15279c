/*
 * Declares saving and reading one JSON equity object per merchant and type.
 */
package net.taltevan.isone.modules.merchant;

import org.json.JSONObject;

public interface  IMerchantEquityService {

    public boolean saveEquity(String merchantId, String type, JSONObject equity)throws Exception;

    public JSONObject getEquity(String merchantId, String type) throws Exception ;

}
