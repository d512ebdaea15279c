/*
 * Reads module definitions stored as JSON text through the pigeon engine's flex object factory and
 * returns their "actions" arrays as lists of JSONObjects. Single lookups go through getModule and
 * batch lookups through getListDataByIds; both treat blank content as a missing module and parse
 * everything else. Every read dereferences the pigeon field, so setPigeon must run before any
 * lookup. Adding, updating and listing modules do no work here and return null or nothing.
 */
package net.taltevan.isone.base.module.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.base.module.IModuleService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NormalModuleService implements IModuleService {
    IPigeonEngine pigeon;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    @Override
    public String addModule(JSONObject jmodule) throws Exception {
        return null;
    }

    @Override
    public void updateModule(String moduleId, JSONObject jmodule) throws Exception {

    }

    @Override
    public JSONObject getModule(String moduleId) throws Exception {
        // Blank or null content from the factory means the module is absent, so null is returned
        // instead of trying to parse it.
        String s = pigeon.getFlexObjectFactory().getContent(moduleId);
        if (StringUtils.isBlank(s)) {
            return null;
        }

        return new JSONObject(s);
    }

    @Override
    public List<JSONObject> getActions(List<String> moduleIds) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();

        // keepNull is false, so missing modules are dropped and the loop never sees a null module.
        List<JSONObject> modules = this.getListDataByIds(moduleIds, false);
        for (JSONObject jModule : modules) {
            JSONArray jActions = jModule.optJSONArray("actions");
            if (jActions != null) {
                for (int i = 0; i < jActions.length(); i++) {
                    JSONObject jAction = jActions.optJSONObject(i);
                    if (jAction != null) {
                        // The owning module's id is written into the action object itself, so
                        // callers of this batch form can tell which module each action came from.
                        jAction.put("moduleId", jModule.optString("id"));
                        result.add(jAction);
                    }
                }
            }
        }

        return result;
    }

    @Override
    public List<JSONObject> getActions(String moduleId) throws Exception {
        JSONObject jModule = this.getModule(moduleId);

        // If the module is missing, getModule returns null and the JSONObject overload then
        // returns an empty list rather than throwing.
        return this.getActions(jModule);
    }

    @Override
    public List<JSONObject> getActions(JSONObject jModule) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();

        if (null != jModule) {
            JSONArray jActions = jModule.optJSONArray("actions");
            if (jActions != null) {
                for (int i = 0; i < jActions.length(); i++) {
                    JSONObject jAction = jActions.optJSONObject(i);
                    if (jAction != null) {
                        // Non-object entries in the array are skipped, and unlike the list
                        // overload these actions are not tagged with moduleId.
                        result.add(jAction);
                    }
                }
            }
        }

        return result;
    }

    @Override
    public ISortList getModules() throws Exception {
        return null;
    }

    @Override
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        // An empty id list returns at once without calling the factory.
        if (ids.size() == 0) {
            return result;
        }

        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
        for (String s : lists) {
            if (StringUtils.isBlank(s)) {
                // With keepNull true the result has one slot for each string the factory returned,
                // blank ones included as null; with false, blank entries simply vanish.
                if (keepNull) {
                    result.add(null);
                }
                continue;
            }
            result.add(new JSONObject(s));
        }
        return result;
    }
}
