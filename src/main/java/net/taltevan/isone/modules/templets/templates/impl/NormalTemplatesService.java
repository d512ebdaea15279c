/*
 * Keeps templates and styles as JSON text in the pigeon content store under each object's "id",
 * and tracks template ids in pigeon sorted lists. addTemplates writes to both the fixed
 * "templates" list and the store, and deleteTemplates undoes both. AssignTemplates places an
 * existing id into any named list at a chosen position. The list readers load each listed id from
 * the store and remove list entries whose content is blank. The pigeon engine must be injected
 * through setPigeon before any method runs, since every operation goes through it.
 */
package net.taltevan.isone.modules.templets.templates.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.modules.templets.templates.ITemplatesService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 模板服务接口实现类
 */
public class NormalTemplatesService implements ITemplatesService {

    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /**
     * 添加Templates 返回ID
     */
    public String addTemplates(JSONObject jTemplates) throws Exception {
        String id = jTemplates.optString("id");
        // A caller-supplied id is kept, so re-adding an existing id overwrites its stored content;
        // a blank or absent id gets a fresh one from getNewId.
        if (StringUtils.isBlank(id)) {
            id = getNewId();
        }
        jTemplates.put("id", id);
        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        // Every entry in the "templates" list gets the same key, built from the arguments 100 and
        // 10, so deleteTemplates can rebuild an identical entry.
        sobj.setKey(CommonTools.getRevertComparableString(100, 10));
        getList().add(sobj);
        pigeon.getFlexObjectFactory().saveContent(id, jTemplates.toString());
        return id;
    }

    /**
     * 删除Templates
     */
    public void deleteTemplates(String argId) throws Exception {
        JSONObject jObj = getTemplates(argId);
        // An unknown or already deleted id returns quietly without touching the list or the store.
        if (jObj == null) {
            return;
        }
        SortListObject sobj = new SortListObject();
        sobj.setObjid(argId);
        sobj.setKey(CommonTools.getRevertComparableString(100, 10));
        getList().delete(sobj);
        pigeon.getFlexObjectFactory().saveContent(argId, null);
    }

    public void AssignTemplates(String listName, String templateId, int pos) throws Exception {
        SortListObject sobj = new SortListObject();
        sobj.setObjid(templateId);
        // Unlike addTemplates, the key is derived from pos, so entries in the named list carry the
        // caller's position.
        sobj.setKey(CommonTools.getRevertComparableString(pos, 10));
        getList(listName).add(sobj);

    }

    /**
     * 更新Templates
     */
    public void updateTemplates(JSONObject jTemplates) throws Exception {
        String id = jTemplates.optString("id");
        // Only the stored content is replaced; list membership and keys are left as they are.
        pigeon.getFlexObjectFactory().saveContent(id, jTemplates.toString());
    }

    /**
     * 获取Templates
     */
    public JSONObject getTemplates(String argId) throws Exception {
        String s = pigeon.getFlexObjectFactory().getContent(argId);
        if (StringUtils.isBlank(s)) {
            return null;
        }
        return new JSONObject(s);
    }

    public ISortList getList() throws Exception {
        String listName = "templates";
        ISortList sortList = pigeon.getListFactory().getList(listName, true);
        return sortList;
    }

    public ISortList getList(String listName) throws Exception {
        ISortList sortList = pigeon.getListFactory().getList(listName, true);
        return sortList;
    }

    /**
     * 获取模板列表
     */
    public List<JSONObject> getTemplateList(String templateListName) throws Exception {
        ISortList slist = getList(templateListName);
        List<SortListObject> lst = slist.getRange(0, -1);
        Vector<JSONObject> result = new Vector<JSONObject>();
        for (SortListObject sobj : lst) {
            String colId = sobj.getObjid();
            JSONObject jcolumn = getTemplates(colId);
            // A listed id with no stored content is removed from the list during the read, so
            // reading also prunes stale entries and the result can be shorter than the list.
            if (jcolumn == null) {
                slist.delete(sobj);
            } else {
                result.add(jcolumn);
            }
        }
        return result;
    }

    /**
     * 获取模板列表Json list
     */
    public List<JSONObject> getTemplateList2Merchant(String listName) throws Exception {
        ISortList slist = getList(listName);
        List<SortListObject> lst = slist.getRange(0, -1);
        Vector<JSONObject> result = new Vector<JSONObject>();
        for (SortListObject sobj : lst) {
            String colId = sobj.getObjid();
            JSONObject jcolumn = getTemplates(colId);
            if (jcolumn == null) {
                slist.delete(sobj);
            } else {
                result.add(jcolumn);
            }
        }
        return result;
    }

    /**
     * 获取新的ID
     */
    public String getNewId() throws Exception {
        String id = "tem_" + pigeon.getIdGenerator().getId("templates");
        return id;
    }

    public String setStyle(JSONObject jStyle) throws Exception {
        String id = jStyle.optString("id");
        // Saves under whatever id the style object carries; getCurrentStyle reads styles back
        // under ids of the form "style_<mid>_<tid>".
        pigeon.getFlexObjectFactory().saveContent(id, jStyle.toString());
        return id;
    }

    public JSONObject getCurrentStyle(String mid, String tid) throws Exception {
        // For mid "m1" and tid "t2" the lookup id is "style_m1_t2".
        String id = "style_" + mid + "_" + tid;
        String s = pigeon.getFlexObjectFactory().getContent(id);
        // With nothing stored, a default style is built and returned but not saved, so repeated
        // calls keep returning fresh defaults until setStyle stores one.
        if (StringUtils.isBlank(s)) {
            JSONObject jStyle = new JSONObject();
            jStyle.put("id", id);
            jStyle.put("layoutFileName", "default");
            jStyle.put("layoutName", "默认布局");
            jStyle.put("styleFileName", "1");
            jStyle.put("styleName", "默认风格");
            jStyle.put("merchantId", mid);
            return jStyle;
        }
        return new JSONObject(s);

    }

	@Override
	public Boolean IsExistedInTemplateList(String listName, String templateId)
			throws Exception {
		 ISortList slist = getList(listName);
	        // The list is scanned linearly from index 0 to its reported size, and the first id
	        // equal to templateId ends the scan with true.
	        List<SortListObject> lst = slist.getRange(0, (int) slist.getSize());
	        for (SortListObject sobj : lst) {
	            String objId = sobj.getObjid();
	            if (objId.equals(templateId)) {
	                return true;
	            }
	        }
	        return false;
	}

}
