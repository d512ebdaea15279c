/*
 * Declares the contract for attribute templates: each template groups attribute groups, and its
 * members are read as sort lists or as JSON data. Templates can be created, looked up by a
 * third-party id, renamed and deleted. Groups can be placed at positions, moved and removed within
 * a template or a column. Every method throws a checked Exception.
 */
package net.taltevan.isone.base.dynaattr;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

public interface IDynaAttrTemplateService {

    public ISortList getAttrTemplateList(String templateId) throws Exception;

    public List<JSONObject> getAttrTemplates(String templateId) throws Exception;

    /**
     * Converts sort list entries into JSON template data; showAttrs says whether each template's
     * attributes are included.
     */
    public List<JSONObject> getAttrTemplateListData(List<SortListObject> sortlist, boolean showAttrs) throws Exception;

    /**
     * Same as getAttrTemplateListData but starts from plain template ids instead of sort list
     * entries.
     */
    public List<JSONObject> getAttrTemplateListDataByIds(List<String> ids, boolean showAttrs) throws Exception;

    public ISortList getAttrGroupList(String templateId) throws Exception;

    public List<JSONObject> getAttrGroups(String templateId)throws Exception;
    public void addTemplate(String type, String name, JSONObject jtemplate) throws Exception;
    /**
     * Takes a third-party id and a parentId on top of addTemplate's arguments, and returns a
     * template id as a String.
     */
    public String getAddTemplateId(String thirdId, String type, String name, JSONObject jtemplate, String parentId) throws Exception;
    public String getTemplateIdByThird(String thirdId, String type) throws Exception;

    /**
     * pos is an int position for the group inside the template.
     */
    public void addAttrGroupToTemplate(String templateId, String attrGroupId, int pos) throws Exception;

    public void removeGroupFromTemplate(String templateId, String attrGroup) throws Exception;

    public void deleteTemplate(String templateId) throws Exception;

    public JSONObject getAttrTemplate(String templateId) throws Exception;

    public void removeTemplateFromColumn(String AttrTemplateId, String columnId) throws Exception;

    /**
     * The new position is an int while the old one arrives as a String; columnId and type name the
     * scope the move applies to.
     */
    public void updatePosTemplateGroup(String attrTemplateId, int newPos, String attrGroupId, String oldPosition, String columnId, String type) throws Exception;

    public JSONObject getGroupPos(String columnId, String groupId) throws Exception;

    public JSONObject getTemplate(String templateId) throws Exception;

    public JSONObject updateTemplate(String templateId, String name)throws Exception;




}
