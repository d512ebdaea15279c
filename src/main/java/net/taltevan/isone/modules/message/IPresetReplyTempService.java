/*
 * Declares storage for preset reply templates grouped into columns, where a column is created
 * under a parent by name and holds child columns and templates. A default column is looked up per
 * merchant id.
 */
package net.taltevan.isone.modules.message;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

public interface IPresetReplyTempService {

    public JSONObject getReplyColumn(String id) throws Exception;

    public JSONObject addToColumn(String columnId, String name) throws Exception;

    /**
     * getChildren and getTemps return sorted-list handles, while listChildren and listTemps return
     * the entries themselves as JSON objects.
     */
    public ISortList getChildren(String columnId) throws Exception;

    public List<JSONObject> listChildren(String columnId) throws Exception;

    public ISortList getTemps(String columnId) throws Exception;

    public List<JSONObject> listTemps(String columnId) throws Exception;

    public void updateTempColumn(JSONObject obj) throws Exception;

    public void deleteTempColumn(String columnId) throws Exception;

    public String saveTemp(JSONObject obj) throws Exception;

    /**
     * Deletion takes the owning column id as well as the template id.
     */
    public void delTemp(String tempId, String columnId) throws Exception;

    public JSONObject getDefaultTempColumn(String merchantId) throws Exception;
}
