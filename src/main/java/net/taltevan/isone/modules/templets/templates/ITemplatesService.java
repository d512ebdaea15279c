/*
 * Declares storage for templates and their styles, each kept as a JSON object under its "id".
 * Templates can be placed at a numeric position in named sorted lists, read back from those lists
 * as JSON, and checked for membership there.
 */
package net.taltevan.isone.modules.templets.templates;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

/**
 * 模板服务接口
 */
public interface ITemplatesService {

    public String addTemplates(JSONObject jTemplates) throws Exception;

    public void deleteTemplates(String id) throws Exception;

    public void updateTemplates(JSONObject jTemplates) throws Exception;

    public JSONObject getTemplates(String id) throws Exception;

    public List<JSONObject> getTemplateList(String listName) throws Exception;

    public List<JSONObject> getTemplateList2Merchant(String listName) throws Exception;

    public String setStyle(JSONObject jStyle) throws Exception;

    public JSONObject getCurrentStyle(String mid, String tid) throws Exception;

    public ISortList getList(String listName) throws Exception;

    /**
     * pos becomes the sort key of the template's entry in the named list.
     */
    public void AssignTemplates(String listName, String templateId,int pos) throws Exception;

    public Boolean IsExistedInTemplateList(String listName, String templateId) throws Exception;
}
