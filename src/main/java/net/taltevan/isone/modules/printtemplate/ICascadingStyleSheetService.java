/*
 * Declares storage for style sheet records kept as JSON: id generation, add, update, delete, and
 * fetch by id or in bulk. Sorted lists index these records, one default list and others chosen by
 * name. setPigeon supplies the storage engine that implementations work through.
 */
package net.taltevan.isone.modules.printtemplate;

import java.util.List;

import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

public interface ICascadingStyleSheetService {

    void setPigeon(IPigeonEngine pigeon);

    public ISortList getList() throws Exception;

    public ISortList getListByName(String listName) throws Exception;

    public List<JSONObject> getListDataByIds(List<String> longIds, boolean keepNull) throws Exception;

    public String getNewId() throws Exception;

    public String addCascadingStyleSheet(JSONObject jCascadingStyleSheet) throws Exception;

    public void updateaddCascadingStyleSheet(JSONObject jCascadingStyleSheet) throws Exception;

    public void deleteaddCascadingStyleSheet(String id) throws Exception;

    public JSONObject getCascadingStyleSheet(String id) throws Exception;
    public void addCascadingStyle(JSONObject object,String listName) throws Exception;}
