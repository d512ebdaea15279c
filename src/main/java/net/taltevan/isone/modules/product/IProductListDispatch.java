/*
 * Declares four dispatch steps, for add, update, certify and delete, each taking the same JSON
 * content object.
 */
package net.taltevan.isone.modules.product;

import org.json.JSONObject;

public interface IProductListDispatch {

    void doDispatchListForAdd(JSONObject jContent) throws Exception;

    void doDispatchListForUpdate(JSONObject jContent) throws Exception;

    void doDispatchListForCertify(JSONObject jContent) throws Exception;

    void doRemoveFromAllListForDelete(JSONObject jContent) throws Exception;
}
