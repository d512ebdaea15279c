/*
 * Stores templates and their list memberships through the pigeon engine: template JSON lives in
 * the flex object factory by id, and each sort list "template_list_"+sortId holds entries made of
 * a template id plus a key built from position and add time. That key comes from the clock and
 * cannot be rebuilt later, so add2List writes it into a per-template relation record
 * ("<templateId>_relation_list_record", mapping sortId to key), and deleteFromList reads it back
 * to find the entry. Each merchant's added templates are MyTemplate beans saved as bytes and
 * listed in "myTemplates_"+merchantId, keyed by add time. setPigeon must be called before any
 * other method.
 */
package net.taltevan.isone.modules.template.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.template.ITemplateService;
import net.taltevan.isone.modules.template.bean.MyTemplate;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NormalTemplateService implements ITemplateService {

	IPigeonEngine pigeon;

	public IPigeonEngine getPigeon() {
		return pigeon;
	}

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}
	
	
	private JSONObject getJsonObject(String id) throws Exception {
		if (StringUtils.isBlank(id)) {
			return null;
		}
		String s = pigeon.getFlexObjectFactory().getContent(id);
		if (StringUtils.isBlank(s)) {
			return null;
		}
		return new JSONObject(s);
	}
	
	private boolean saveJsonObject(JSONObject json) throws Exception {
		if (json == null) {
			return false;
		}
		String id =json.optString("id");
		if (StringUtils.isBlank(id)) {
			return false;
		}
		pigeon.getFlexObjectFactory().saveContent(id, json.toString());
		return true;
	}
	
	private boolean clearJsonObject(String id) throws Exception {
		if (StringUtils.isBlank(id)) {
			return false;
		}
		pigeon.getFlexObjectFactory().saveContent(id, null);
		return true;
	}
	
	/**
	 * All ids go to getContents in one call. With keepNull, blank contents become null
	 * placeholders so the result stays position-aligned with what getContents returns; otherwise
	 * they are skipped.
	 */
	private List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
		List<JSONObject> result = new Vector<JSONObject>();
		if (ids == null || ids.size() == 0) {
			return result;
		}
		List<String> lists =pigeon.getFlexObjectFactory().getContents(ids);
		for (String s:lists) {
			if (StringUtils.isBlank(s)) {
				if (keepNull) {
					result.add(null);
				}
				continue;
			}
			JSONObject json = new JSONObject(s);
			result.add(json);
		}
		return result;
	}
	
	private String getTemplateRelationListObjId(String templateId) throws Exception {
		return templateId+"_relation_list_record";
	}
	
	/**
	 * Returns the template's sortId-to-key map. When the record or its "records" field is absent
	 * it returns a new empty object, so callers can always put or remove and then save.
	 */
	private JSONObject getTemplateRelationListRecord(String templateId) throws Exception {
		JSONObject json = getJsonObject(getTemplateRelationListObjId(templateId));
		if (json == null) {
			return new JSONObject();
		}
		JSONObject jRecord =json.optJSONObject("records");
		if (jRecord == null) {
			return new JSONObject();
		}
		return jRecord;
	}
	
	/**
	 * Writes a fresh wrapper holding only id and records, replacing whatever was stored under that
	 * id; the add and delete helpers below therefore read, change and save the whole map.
	 */
	private boolean saveTemplateRelationListRecord(String templateId,JSONObject jRecord) throws Exception {
		String id =getTemplateRelationListObjId(templateId);
		JSONObject json =new JSONObject();
		json.put("id", id);
		json.put("records", jRecord);
		return saveJsonObject(json);
	}
	
	private boolean add2TemplateRelationListRecord(String templateId,String relationId,String key) throws Exception{
		JSONObject jRecord = getTemplateRelationListRecord(templateId);
		jRecord.put(relationId, key);
		return saveTemplateRelationListRecord(templateId, jRecord);
	}
	
	private String getTemplateRelationListKey(String templateId,String relationId) throws Exception{
		JSONObject jRecord = getTemplateRelationListRecord(templateId);
		return jRecord.optString(relationId);
	}
	
	private boolean deleteTemplateRelationListKey(String templateId,String relationId) throws Exception{
		JSONObject jRecord = getTemplateRelationListRecord(templateId);
		jRecord.remove(relationId);
		return saveTemplateRelationListRecord(templateId, jRecord);
	}
	
	private String createTemplateId() throws Exception {
		return "tmpl_"+pigeon.getIdGenerator().getId("templates");
	}
	
	/**
	 * Milliseconds are cut to seconds by integer division, so 1700000000123 becomes 1700000000.
	 * The key is the position at width 5, an underscore, and then those seconds passed through
	 * getRevertComparableString at width 11, so the position leads the key.
	 */
	private String getPosKeyRevertTime(int pos,long dateTime) throws Exception {
		long time =dateTime/1000;
		return CommonTools.getComparableString(pos, 5) + "_"+CommonTools.getRevertComparableString(time, 11);
	}
	
	private String getListName(String sortId) throws Exception {
		return "template_list_"+sortId;
	}
	
	/**
	 * Returns the first element of "styles" whose "folder" equals styleId, or null. styleId must
	 * be non-null, which the public callers ensure by their blank checks.
	 */
	private JSONObject findStyle(JSONObject jTemplate, String styleId) {
		if (jTemplate == null) {
			return null;
		}
		
		JSONArray jStyles =jTemplate.optJSONArray("styles");
		if (jStyles==null) {
			return null;
		}
		int iStyleCount =jStyles.length();
		boolean hasStyle = false;
		JSONObject jStyle =null;
		for(int i=0;i<iStyleCount;i++){
			jStyle= jStyles.optJSONObject(i);
			if (jStyle == null) {
				continue;
			}
			if (styleId.equals(jStyle.optString("folder"))) {
				hasStyle =true;
				break;
			}
		}
		if (!hasStyle) {
			return null;
		}
		return jStyle;
	}
	
	public JSONObject getTemplate(String templateId, String styleId) throws Exception {
		if (StringUtils.isBlank(templateId) || StringUtils.isBlank(styleId)) {
			return null;
		}
		// getJsonObject returns null for a missing template. findStyle then returns null, so the
		// method returns before jTemplate is dereferenced.
		JSONObject jTemplate =getJsonObject(templateId);

		JSONObject jStyle=findStyle(jTemplate, styleId);
		if (jStyle == null) {
			return null;
		}
		JSONArray jStyles =jTemplate.optJSONArray("styles");
		if (jStyles==null) {
			return null;
		}
		// The returned object has its "styles" array replaced by the single chosen "style", the
		// same shape TemplateUtil.formatTemplateByStyleId produces.
		jTemplate.put("style", jStyle);
		jTemplate.remove("styles");
		return jTemplate;
	}
	
	public boolean hasStyle(String templateId, String styleId) throws Exception {
		if (StringUtils.isBlank(templateId) || StringUtils.isBlank(styleId)) {
			return false;
		}
		JSONObject jTemplate =getJsonObject(templateId);

		JSONObject jStyle=findStyle(jTemplate, styleId);
		if (jStyle == null) {
			return false;
		}
		return true;
	}
	
	public ISortList getList(String sortId) throws Exception {
		if (StringUtils.isBlank(sortId)) {
			return null;
		}
		String listName = getListName(sortId);
		return pigeon.getListFactory().getList(listName, true);
	}

	public ISortList getList(String mainColumnId,String gradeId) throws Exception {
		return getList(mainColumnId+"_"+gradeId);
	}

	public boolean add2List(String sortId,String templateId) throws Exception {
		return add2List(sortId, templateId,100);
	}
	
	public boolean add2List(String mainColumnId,String gradeId,String templateId) throws Exception {
		return add2List(mainColumnId+"_"+gradeId, templateId,100);
	}

	public boolean add2List(String sortId,String templateId,int pos) throws Exception {
		if (StringUtils.isBlank(sortId) || StringUtils.isBlank(templateId)) {
			return false;
		}
		// Positions below 1 fall back to 100, the same default the shorter overloads pass.
		if (pos < 1) {
			pos = 100;
		}
		ISortList iSortList = getList(sortId);
		// Membership is tested with the key remembered from an earlier add. For a template never
		// added to this list, the record has no entry, and optString yields an empty key.
		String key = getTemplateRelationListKey(templateId, sortId);
		if (iSortList.isExists(key, templateId)) {
			return false;
		}
		key =getPosKeyRevertTime(pos, System.currentTimeMillis());
		SortListObject sortObj = new SortListObject();
		sortObj.setObjid(templateId);
		sortObj.setKey(key);
		iSortList.add(sortObj);
		// The list entry is added first and the relation record saved afterwards. The record is
		// what lets deleteFromList rebuild the same SortListObject later.
		add2TemplateRelationListRecord(templateId, sortId, key);
		return true;
	}
	
	public boolean deleteFromList(String sortId,String templateId) throws Exception {
		if (StringUtils.isBlank(sortId) || StringUtils.isBlank(templateId)) {
			return false;
		}
		String key = getTemplateRelationListKey(templateId,sortId);
		ISortList iSortList = getList(sortId);
		if (!iSortList.isExists(key, templateId)) {
			return false;
		}
		// The entry is rebuilt from the remembered key and the template id so the list can locate
		// it. The relation record entry is removed after the list delete.
		SortListObject sortObj = new SortListObject();
		sortObj.setObjid(templateId);
		sortObj.setKey(key);
		iSortList.delete(sortObj);
		deleteTemplateRelationListKey(templateId, sortId);
		return true;
	}
	
	public boolean deleteFromList(String mainColumnId,String gradeId,String templateId) throws Exception {
		return deleteFromList(mainColumnId+"_"+gradeId, templateId);
	}

	public List<JSONObject> getTemplateListDataByIds(List<String> ids, boolean keepNull) throws Exception {
		return getListDataByIds(ids, keepNull);
	}
	
	public List<JSONObject> getTemplateListListData(List<SortListObject> sortList,boolean keepNull) throws Exception {
		List<JSONObject> result = new Vector<JSONObject>();
		if (sortList == null || sortList.size() == 0) {
			return result;
		}
		List<String> ids =Util.getIds(sortList);
		result = getListDataByIds(ids, keepNull);
		return result;
	}

	ISortList getMyTemplateList(String merchantId) throws Exception{
		return pigeon.getListFactory().getList("myTemplates_"+merchantId, true);
	}
	
	@Override
	public List<MyTemplate> getMyTemplates(String merchantId) throws Exception{
		// Reads the merchant's list with start 0 and end -1 and turns each entry into a MyTemplate
		// bean through the flex object factory.
		return CommonTools.getObjects(getMyTemplateList(merchantId), 0,-1, MyTemplate.class,pigeon.getFlexObjectFactory());	
	}
	
	@Override
	public void addTemplate(String merchantId, String templateId,
			String styleId,long validateDate) throws Exception {
		MyTemplate myTemplate = new MyTemplate();
		myTemplate.setAddDate(System.currentTimeMillis());
		myTemplate.setTemplateId(templateId);
		myTemplate.setStyleId(styleId);
		myTemplate.setValidDate(validateDate);
		// The bean is saved under its own id and listed with the add time in milliseconds, at
		// width 13, as its key. removeFromMyTemplates rebuilds that key from addDate to delete the
		// entry.
		myTemplate.setId("myTemplate_"+pigeon.getIdGenerator().getId("myTemplate"));
		pigeon.getFlexObjectFactory().saveBytes(myTemplate.getId(), CommonTools.beanToJson(myTemplate));
		getMyTemplateList(merchantId).add(new SortListObject(CommonTools.getComparableString(myTemplate.getAddDate(), 13), myTemplate.getId()));
	}

	@Override
	public void removeFromMyTemplates(String merchantId, String templateId, String styleId)
			throws Exception {
		List<MyTemplate> templates = getMyTemplates(merchantId);
		for (MyTemplate template : templates) {
			// There is no break, so every stored entry with the same template and style is
			// removed, both from the list and as saved content.
			if (StringUtils.equals(template.getTemplateId(),templateId)&&StringUtils.equals(styleId, template.getStyleId())) {
				getMyTemplateList(merchantId).delete(new SortListObject(CommonTools.getComparableString(template.getAddDate(), 13), template.getId()));
				pigeon.getFlexObjectFactory().deleteContent(template.getId());
			}
		}
	}

	@Override
	public boolean isAlreadyAdd(String merchantId, String templateId,
			String styleId) throws Exception {
		List<MyTemplate> myTemplates = getMyTemplates(merchantId);
		for (MyTemplate myTemplate : myTemplates) {
			// Linear scan over all the merchant's templates. A null styleId or templateId matches
			// only stored nulls, since StringUtils.equals treats two nulls as equal.
			if (StringUtils.equals(myTemplate.getStyleId(), styleId)&&StringUtils.equals(myTemplate.getTemplateId(), templateId)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public long getMyTemplatesCount(String merchantId) throws Exception {
		// Counts list entries without loading the beans.
		return getMyTemplateList(merchantId).getSize();
	}
}
