/*
 * Declares storage for cooperation records as JSON objects. Add and delete take the owning
 * merchant id for its list, while update and get work by record id alone.
 */
package net.taltevan.isone.modules.businessCooperation;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

public interface IBusinessCooperationService {

    public void addCooperation(JSONObject jCooperation, String merchantId) throws Exception;

    public void updateCooperation(JSONObject jCooperation) throws Exception;

    public void deleteCooperation(String id, String merchantId) throws Exception;

    public JSONObject getCooperation(String id) throws Exception;

    public ISortList getList(String merchantId) throws Exception;

}
