/*
 * Declares how modules, each held as a JSONObject, are fetched and how their action lists are
 * read: by one module id, by an already loaded module, or by a list of ids.
 */
package net.taltevan.isone.base.module;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

public interface IModuleService {
    public static final String ACTION_ID_SUPERACTION = "superAction";

    public String addModule(JSONObject jmodule) throws Exception;

    public void updateModule(String moduleId, JSONObject jmodule) throws Exception;

    public JSONObject getModule(String moduleId) throws Exception;

    public List<JSONObject> getActions(String moduleId) throws Exception;

    public List<JSONObject> getActions(JSONObject jModule) throws Exception;

    public List<JSONObject> getActions(List<String> moduleIds) throws Exception;

    public ISortList getModules() throws Exception;

    /**
     * In the implementation shown, the flag decides whether an id with no stored content leaves a
     * null entry in the returned list or is dropped.
     */
    public List<JSONObject> getListDataByIds(List<String> lstIds, boolean addNull) throws Exception;

}
