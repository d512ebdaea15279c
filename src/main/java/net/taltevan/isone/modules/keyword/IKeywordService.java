/*
 * Contract for storing keyword records as JSON objects and keeping them in a sortable list, with
 * create, read, update, delete and reordering operations.
 */
package net.taltevan.isone.modules.keyword;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

public interface IKeywordService {

    public abstract void addKeyword(JSONObject jKeyword) throws Exception;

    public abstract void deleteKeyword(String argId) throws Exception;

    public abstract void updateKeyword(JSONObject jKeyword) throws Exception;

    public abstract JSONObject getKeyword(String argId) throws Exception;

    public abstract ISortList getList() throws Exception;

    public abstract List<JSONObject> getKeywordList() throws Exception;

    /**
     * NormalKeywordService compares this argument with each record's name field, not its id.
     */
    public JSONObject checkKeyword(String argId) throws Exception;

    public abstract void updatePos(JSONObject jKeyword) throws Exception;


}
