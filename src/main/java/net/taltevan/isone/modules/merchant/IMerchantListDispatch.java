/*
 * Declares list upkeep for a merchant JSON object on add, update and certify, and its removal from
 * all lists on delete.
 */
package net.taltevan.isone.modules.merchant;

import org.json.JSONObject;

public interface IMerchantListDispatch {

    public void doDispatchListForAdd(JSONObject merchant) throws Exception;

    public void doDispatchListForUpdate(JSONObject merchant) throws Exception;

    public void doDispatchListForCertify(JSONObject merchant) throws Exception;

    public void doRemoveFromAllListForDelete(JSONObject merchant) throws Exception;
}
