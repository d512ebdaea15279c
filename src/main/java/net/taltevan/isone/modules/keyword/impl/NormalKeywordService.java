/*
 * Keeps keyword records as JSON content in the pigeon store, keyed by id, and mirrors each one in
 * the sorted list "Tags", whose key comes from the record's pos. Add inserts a list entry and then
 * saves the content. Update and updatePos delete the entry under the old key, save the content,
 * and add an entry under the new key. List scans load content through getKeyword and drop entries
 * whose content is gone. setPigeon must run before any other method.
 */
package net.taltevan.isone.modules.keyword.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.modules.keyword.IKeywordService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalKeywordService implements IKeywordService 
{

	/**
	 * Engine that supplies the content store, the list factory and the id generator.
	 */
	IPigeonEngine pigeon;

	public IPigeonEngine getPigeon() {
		return pigeon;
	}

	public void setPigeon(IPigeonEngine argPigeon) {
		pigeon = argPigeon;
	}

	@Override
	public void addKeyword(JSONObject jKeyword) throws Exception {
		// The caller's object is changed in place, so the saved JSON always carries the id and pos
		// used for the list key.
		String id = jKeyword.optString("id");
		if (StringUtils.isBlank(id)) {
			id = getNewId();
		}
		
		jKeyword.put("id", id);
		
		int pos = jKeyword.optInt("pos");
		// A missing or zero pos falls back to 100; for example {"name":"a"} is stored with pos
		// 100.
		if(pos == 0){
			pos = 100;
		}
		jKeyword.put("pos", pos);
		
		SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        sobj.setKey(CommonTools.getComparableString(pos, 10));
        getList().add(sobj);
		pigeon.getFlexObjectFactory().saveContent(id, jKeyword.toString());
	}

	public void deleteKeyword(String argId) throws Exception {
		JSONObject jObj = getKeyword(argId);
		if (jObj == null) {
			return;
		}
		
		SortListObject sobj = new SortListObject();
        sobj.setObjid(argId);
        // The entry to remove is described by the id together with a key built from 100, not from
        // the stored pos.
        sobj.setKey(CommonTools.getComparableString(100L, 10));
        getList().delete(sobj);
		
		pigeon.getFlexObjectFactory().saveContent(argId, null);
	}

	@Override
	public void updateKeyword(JSONObject jKeyword) throws Exception {
		
		String id = jKeyword.optString("id");
		
		// The record must already exist; otherwise oldJKey is null and optInt throws
		// NullPointerException.
		JSONObject oldJKey = getKeyword(id);
		int oldPos = oldJKey.optInt("pos");
		
		
		SortListObject oldSobj = new SortListObject();
		oldSobj.setObjid(id);
        oldSobj.setKey(CommonTools.getComparableString(oldPos, 10));
        getList().delete(oldSobj);
        
        pigeon.getFlexObjectFactory().saveContent(id, jKeyword.toString());
        
        SortListObject newSobj = new SortListObject();
        newSobj.setObjid(id);
        // Unlike addKeyword, there is no default here: getInt throws if pos is missing.
        newSobj.setKey(CommonTools.getComparableString(jKeyword.getInt("pos"), 10));
        getList().add(newSobj);
        
        
	}

	@Override
	public JSONObject getKeyword(String argId) throws Exception {
		String s = pigeon.getFlexObjectFactory().getContent(argId);
		if (StringUtils.isBlank(s)) {
			return null;
		}
		return new JSONObject(s);
	}

	public ISortList getList() throws  Exception {
		String listName = "Tags";
		return pigeon.getListFactory().getList(listName, true);
	}
	
	public List<JSONObject> getKeywordList() throws Exception {
		ISortList slist = getList();
		int count = (int)slist.getSize();
		List<SortListObject> lst = slist.getRange(0, count);
		List<JSONObject> result = new Vector<JSONObject>();
		for (SortListObject sobj : lst) {
			String colId = sobj.getObjid();
			JSONObject jcolumn = getKeyword(colId);
			if(jcolumn == null){
				slist.delete(sobj); //当前数据列表与内容不匹配，删除这个key
				continue;
			}
			result.add(jcolumn);
		}
		return result;
	}

    public JSONObject checkKeyword(String name) throws Exception {
        ISortList slist = getList();
        int count = (int)slist.getSize();
        // Only the first 100 list entries are searched, so a keyword positioned after them is not
        // found.
        count = count > 100 ? 100:count;
        List<SortListObject> lst = slist.getRange(0, count);
        JSONObject result = null;
        for (SortListObject sobj : lst) {
            String colId = sobj.getObjid();
            JSONObject jcolumn = getKeyword(colId);
            if(jcolumn == null){
                slist.delete(sobj); //当前数据列表与内容不匹配，删除这个key
                continue;
            }
            String keyTitle = (String) jcolumn.get("name");
            // The loop does not stop on a match, so when several records share the name, the last
            // one in list order is returned; null means none matched.
            if(name != keyTitle && !name.equals(keyTitle))continue;
            result = jcolumn;
        }
        return result;
    }
    public void updatePos(JSONObject jKeyword) throws Exception
    {
        String id = jKeyword.optString("id");

        SortListObject oldSobj=new SortListObject();
        oldSobj.setObjid(id);
        // The old entry is located with the caller-supplied oldPos rather than the stored record,
        // and the saved JSON keeps the oldPos field.
        oldSobj.setKey(CommonTools.getComparableString(jKeyword.getInt("oldPos"),10));
        getList().delete(oldSobj);

        pigeon.getFlexObjectFactory().saveContent(id, jKeyword.toString());

        SortListObject newSobj=new SortListObject();
        newSobj.setObjid(id);
        newSobj.setKey(CommonTools.getComparableString(jKeyword.getInt("pos"),10));
        getList().add(newSobj);

    }

	public String getNewId() throws Exception{
		// Ids come from the generator counter named "Tags", with a tag_ prefix.
		return "tag_"+pigeon.getIdGenerator().getId("Tags");
	}
}
