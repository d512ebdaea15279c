/*
 * Stores standard values and their configurations as JSON text in the pigeon flex-object store,
 * keyed by generated ids, and keeps per-configuration sort lists that order value ids by their
 * pos. Adding or updating a value writes its JSON and then inserts a sort-list entry, while
 * deleting marks the JSON as deleted and drops the list entry. Configurations are linked to an
 * object and attribute through a separate mapping record, and inherited lookups follow parentId
 * links from object to object. Per-object display positions live in their own JSON map, with 100
 * as the fallback.
 */
package net.taltevan.isone.base.dynaattr.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.base.dynaattr.IStandardValueService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalStandardValueService implements IStandardValueService {
	
	/**
	 * Engine supplying the list factory, flex-object store and id generator; it must be set before
	 * the data methods are called, since they dereference it.
	 */
	IPigeonEngine pigeon;

	public IPigeonEngine getPigeon() {
		return pigeon;
	}

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}

	@Override
	public ISortList getStandardValues(String configId) throws Exception {
		String id = "standardValueConfig_"+configId;
		return pigeon.getListFactory().getList(id,true);
	}

	@Override
	public JSONObject getValue(String valueId) throws Exception {
		if (StringUtils.isBlank(valueId)) return null;
		return CommonTools.getObject(valueId,pigeon.getFlexObjectFactory());
	}

	@Override
	public String addStandardValue(String configId,JSONObject standardValue)
			throws Exception {
		// The id is written into the JSON before saving, so the stored content and the sort-list
		// entry carry the same id; a missing pos reads as 0.
		String newId = getNewValueId();
		standardValue.put("id", newId);
		pigeon.getFlexObjectFactory().saveContent(newId,standardValue.toString());
		
		int pos = standardValue.optInt("pos");
		
		SortListObject sobj = new SortListObject();
		sobj.setKey(CommonTools.getComparableString(pos, 4));// 使用4位长的数字来代表排序值
		sobj.setObjid(newId);
		getStandardValues(configId).add(sobj);
		return newId;
	}
	
	/**
	 * Reads the whole list into a range and removes every entry whose object id matches, so
	 * duplicates of the same id are all removed.
	 */
	private void delete(ISortList list,String objId) throws Exception {
		List<SortListObject> l = list.getRange(0,(int)list.getSize());
		for (SortListObject sobj: l) {
			if (sobj.getObjid().equals(objId)) {
				list.delete(sobj);
			}
		}
	}

	@Override
	public String updateStandardValue(String configId,JSONObject standardValue)
			throws Exception {
		String id = standardValue.getString("id");
		// Old entries are removed first so that a changed pos leaves a single entry under the new
		// sort key rather than one entry per key.
		delete(getStandardValues(configId),id);
		
		pigeon.getFlexObjectFactory().saveContent(id,standardValue.toString());
		int pos = standardValue.optInt("pos");
		SortListObject sobj = new SortListObject();
		sobj.setKey(CommonTools.getComparableString(pos, 4));// 使用4位长的数字来代表排序值
		sobj.setObjid(id);
		getStandardValues(configId).add(sobj);
		return id;
	}

	@Override
	public void deleteStandardValue(String configId,String valueId) throws Exception {
		String id = valueId;
		JSONObject jValue = getValue(id);
		// With no stored content there is nothing to mark, so only the sort-list entry is dropped.
		if (jValue == null) {
			delete(getStandardValues(configId),id);
			return;
		}
		// Soft delete: the content stays in the store with a deleted flag and timestamp, so reads
		// by id still return it while readers of the sort list no longer see it.
		jValue.put("deleted",true);
		jValue.put("lastModifyTime", System.currentTimeMillis());
		delete(getStandardValues(configId),id);
		pigeon.getFlexObjectFactory().saveContent(id, jValue.toString());
	}

	@Override
	public void saveStandardValueConfig(String configId,JSONObject config) throws Exception {
		config.put("id", configId);
		pigeon.getFlexObjectFactory().saveContent(configId, config.toString());
	}

	@Override
	public void saveStandardValueConfig(String objId, String attrId,
			JSONObject config) throws Exception {
		// A config that already has an id is just rewritten; only a new config gets an svconf_ id
		// and the mapping record from the object and attribute, so an existing link is never
		// rewritten here.
		String configId = config.optString("id");
		if (StringUtils.isNotBlank(configId)) {
			config.put("id",configId);
		} else {
			configId = "svconf_" + pigeon.getIdGenerator().getId("svconfig");
			config.put("id", configId);
			saveAttr2StandardValueConfig(objId,attrId,configId);
		}
		
		pigeon.getFlexObjectFactory().saveContent(configId, config.toString());
	}

	@Override
	public JSONObject getStandardValueConfig(String configId) throws Exception{
		if (StringUtils.isBlank(configId)) return null;
		return CommonTools.getObject(configId, pigeon.getFlexObjectFactory());
	}

	@Override
	public void deleteStandardValueConfig(String configId) throws Exception {
		pigeon.getFlexObjectFactory().saveContent(configId,"");
	}
	
	public void saveAttr2StandardValueConfig(String objId, String attrId,
			String configId) throws Exception {
		// The mapping key is built from both ids, e.g. object a1 and attribute color give
		// O2SVconf_a1_color; getStandardValueConfig(objId, attrId) rebuilds the same key to follow
		// it.
		String id = "O2SVconf_" + objId + "_" + attrId;
		JSONObject jconf = new JSONObject();
		jconf.put("id",id);
		jconf.put("configId", configId);
		pigeon.getFlexObjectFactory().saveContent(id, jconf.toString());
	}
	
	public JSONObject getStandardValueConfig(String objId, String attrId) throws Exception {
		String id = "O2SVconf_" + objId + "_" + attrId;
		JSONObject o2svconf = CommonTools.getObject(id,pigeon.getFlexObjectFactory());
		if (o2svconf == null) return null;
		String configId = o2svconf.getString("configId");
		if (configId == null) return null;
		return CommonTools.getObject(configId, pigeon.getFlexObjectFactory());
	}
	
	/**
	 * 根据父类关系，查找继承的配置信息
	 */
	@Override
	public JSONObject getInheritedConfig(String objId, String attrId) throws Exception {
		
		JSONObject jconfig = getStandardValueConfig(objId,attrId);
		String origObjId = objId;
		
		int n = 0;
		// Walks up parentId links while no config is found, stopping with a null config when an
		// object has no content or no parent. The counter allows five parent steps, and the sixth
		// returns null even if that step found a config.
		while (jconfig == null) {
			JSONObject jobj = CommonTools.getObject(objId,pigeon.getFlexObjectFactory());
			if (jobj==null) break;
			String parentId = jobj.optString("parentId");
			if (StringUtils.isBlank(parentId)) break;
			objId = parentId;
			jconfig = getStandardValueConfig(objId,attrId);
			++n;
			if (n>5) {
				System.out.println("死循环："+objId+"\n..........................");
				return null;
			}
		} 
		
		// objId now names the object where the config was found, which tells the caller whether it
		// came from the original object or an ancestor.
		if (jconfig!=null) {
			jconfig.put("objId", objId);
			if (origObjId.equals(objId)) {
				jconfig.put("inherited",false);
			} else {
				jconfig.put("inherited",true);
				JSONObject obj = CommonTools.getObject(objId,pigeon.getFlexObjectFactory());
				jconfig.put("inheritedFrom", obj.getString("name"));
				jconfig.put("inheritedFromObjId", objId);
			}
		}
		return jconfig;
	}
	
	/**
	 * 查找可继承的标准值列表（注意区分继承属性值与继承标准值列表的概念）
	 */
	@Override
	public List getInheritedStandardValues(String objId, String attrId) throws Exception {
		JSONObject jconfig = getInheritedConfig(objId,attrId);
		if (jconfig==null) return null;
		Boolean inheritable = null;
		inheritable = jconfig.optBoolean("inheritable");
		// A config found on an ancestor is only used when it is marked inheritable; one found on
		// the object itself is used regardless.
		if (inheritable==null || inheritable==false) {
			String configObjId = jconfig.getString("objId");
			if (!configObjId.equals(objId)) return null;
		}
		ISortList values = getStandardValues(jconfig.getString("id"));
		List<SortListObject> listValues = values.getRange(0,-1);
		List<String> valueIds = new ArrayList<String>();
		SortListObject sobj = null;
		for (int i = 0; i < listValues.size(); i++) {
			sobj = listValues.get(i);
			valueIds.add(sobj.getObjid());
		}
		
		// Loads each value's JSON in sort-list order; entries that come back null are pruned
		// below.
		List result = CommonTools.getObjects(valueIds,pigeon.getFlexObjectFactory());
		
		// idx counts every element, removed or not, so it keeps pointing at the listValues entry
		// for the current result element; this relies on result matching valueIds in order and
		// length.
		int idx = 0;
		for (Iterator it = result.iterator();it.hasNext();) {
			Object jobj = it.next();
			if (jobj == null) {
				it.remove();
				values.delete(listValues.get(idx));
			}
			idx++;
		}
		return result;
	}

	@Override
	public String getNewValueId() throws Exception {
		return "sv_" + pigeon.getIdGenerator().getId("sv");
	}

	@Override
	public List<JSONObject> getStandardValues(String[] svIds) throws Exception {
		List<JSONObject> result = new Vector<JSONObject>();
		if (svIds == null || svIds.length == 0) {
			return result;
		}
		List<String> ids = new Vector<String>();
		for (int i = 0 ;i < svIds.length;i++) {
			if (StringUtils.isNotBlank(svIds[i])) {
				ids.add(svIds[i]);
			}
		}
		// Blank ids are dropped and blank contents skipped, so the result can be shorter than
		// svIds.
		List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
		for (String s : lists) {
			if (StringUtils.isNotBlank(s)) {
				result.add(new JSONObject(s));
			}
		}
		return result;
	}
	
	
	@Override
	public List<JSONObject> getStandardValues(String attrId,JSONObject attrCustomStandardValues,String[] svIds) throws Exception {
		List<JSONObject> result = new Vector<JSONObject>();
		if (svIds == null || svIds.length == 0) {
			return result;
		}
		
		JSONObject attrCSV = null;
		// attrCustomStandardValues maps an attribute id to an object of value id to overriding
		// value JSON.
		if (attrCustomStandardValues!=null) {
			attrCSV = attrCustomStandardValues.optJSONObject(attrId);
		}
		
		List<String> ids = new Vector<String>();
		// Overrides are added as they are met and stored values are appended after the loop, so
		// order differs from svIds: for ids [s1, s2] where only s2 is overridden, the result is
		// [s2 override, s1].
		for (int i = 0 ;i < svIds.length;i++) {
			if (StringUtils.isNotBlank(svIds[i])) {
				if (attrCSV!=null) {
					JSONObject cStandardValue = attrCSV.optJSONObject(svIds[i]);
					if (cStandardValue!=null) {
						result.add(cStandardValue);
					} else {
						ids.add(svIds[i]);
					}
				} else {
					ids.add(svIds[i]);
				}
			}
		}
		List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
		for (String s : lists) {
			if (StringUtils.isNotBlank(s)) {
				result.add(new JSONObject(s));
			}
		}
		return result;
	}
	
	@Override
	public void updatePosForObj(String sId, int pos,String objId) throws Exception {
		// Positions are kept per object in one JSON map keyed by value id, stored under
		// objId_standardPos; values are saved as strings and optInt reads them back as numbers.
		String posName = getStandardPosName(objId);
		JSONObject jPos = getStandardPos(objId);
		jPos.put(sId, String.valueOf(pos));
		pigeon.getFlexObjectFactory().saveContent(posName, jPos.toString());
	}

	public String getStandardPosName(String objId) {
		return objId+"_standardPos";
	}
	
	public JSONObject getStandardPos(String objId) throws Exception {
		String posName = getStandardPosName(objId);
		String s = pigeon.getFlexObjectFactory().getContent(posName);
		JSONObject jPos = null;
		// A missing map is treated as empty, so every lookup falls back to the defaults in getPos.
		if (s == null) {
			jPos = new JSONObject();
		} else {
			jPos = new JSONObject(s);
		}
		return jPos;
	}

	@Override
	public int getPos(String sId,String objId) throws Exception {
		JSONObject jPos = getStandardPos(objId);
		// isNull is true both for an absent key and a JSON null, so either gives the default of
		// 100.
		if (jPos.isNull(sId)) {
			return 100;
		}
		return jPos.optInt(sId);
	}
	
	@Override
	public int getPos(String sId,JSONObject jStandardValue,String objId) throws Exception {
		JSONObject jPos = getStandardPos(objId);
		if (jPos.isNull(sId)) {
			// The value's own pos is the next fallback, with 0 or absent meaning none: pos 7 gives
			// 7 while no pos gives 100.
			int defaultPos = jStandardValue.optInt("pos");
			return defaultPos==0?100:defaultPos;
		}
		return jPos.optInt(sId);
	}

}
