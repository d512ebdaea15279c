/*
 * Declares a binding from category path strings to ids, kept once globally and once per customId,
 * with sorted lists that can be read and cleared. getPath2Id returns a JSON object and getIdByPath
 * only the id string.
 */
package net.taltevan.isone.modules.product;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

public interface IProductCategoryService
{
    public void bindPath2Id(String path, String id) throws Exception;

    /**
     * The ForCustom variants take customId first and otherwise mirror the global bind and remove
     * calls.
     */
    public void bindPath2IdForCustom(String customId, String path, String id) throws Exception;

    public void removePath2Id(String path) throws Exception;

    public void removePath2IdForCustom(String customId, String path) throws Exception;

    public JSONObject getPath2Id(String path) throws Exception;

    public String getIdByPath(String path) throws Exception;

    public String getPathKey(String path) throws Exception;

    /**
     * clearList and clearCustomList are separate, so clearing the global list takes no customId
     * argument.
     */
    public void clearList() throws Exception;

    public ISortList getList() throws Exception;

    public ISortList getCustomList(String customId) throws Exception;

    public void clearCustomList(String customId) throws Exception;

}
