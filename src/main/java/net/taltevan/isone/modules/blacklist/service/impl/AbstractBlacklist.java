/*
 * Stores blacklist entries as serialized objects in the pigeon flex-object store and indexes their
 * ids in per-merchant sorted lists. The head_merchant list also receives every other merchant's
 * entries. Ids are built as prefix + objId + "_" + merchantId, and lookups by id reject ids
 * without the prefix. Subclasses supply the list lookup and removal.
 */
package net.taltevan.isone.modules.blacklist.service.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.blacklist.bean.Blacklist;
import net.taltevan.isone.modules.blacklist.service.IBlacklist;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.flexobject.FlexObjectEntry;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractBlacklist implements IBlacklist {

    /**
     * No code in this class assigns pigeon or prefix; both must be set before any method runs.
     */
    protected IPigeonEngine pigeon;

    protected String prefix;

    public String getId(String objId, String merchantId) {
        // With prefix "bl_", objId "123" and merchantId "m_100", the id is "bl_123_m_100".
        return prefix + objId + "_" + merchantId;
    }

    public abstract ISortList getBlacklists(String merchantId) throws Exception;

    private void addToBlackList(Blacklist blacklist) throws Exception {
        SortListObject sobj = new SortListObject();
        sobj.setObjid(blacklist.getId());
        // Entries are keyed by creation time, formatted by CommonTools.getComparableString with
        // width 13.
        sobj.setKey(CommonTools.getComparableString(blacklist.getCreateTime(), 13));
        getBlacklists(blacklist.getMerchantId()).add(sobj);

        // Non-head merchants' entries also go into the head_merchant list; a head_merchant entry
        // is added just once.
        if (!StringUtils.equals(blacklist.getMerchantId(), "head_merchant"))
            getBlacklists("head_merchant").add(sobj);

    }

    public String addBlacklistObj(Blacklist blacklist) throws Exception {
        // A blank id is built from the card number and merchant; a createTime of 0 is replaced by
        // the current time.
        if (StringUtils.isBlank(blacklist.getId())) {
            blacklist.setId(getId(blacklist.getCardNumber(), blacklist.getMerchantId()));
        }
        if (blacklist.getCreateTime() == 0)
            blacklist.setCreateTime(System.currentTimeMillis());

        // The content is stored before the ids are listed, so a listed id already has content
        // behind it.
        pigeon.getFlexObjectFactory().addContent(blacklist.getId(), Util.beanToJson(blacklist));
        addToBlackList(blacklist);
        return blacklist.getId();
    }

    public Blacklist getBlacklistObj(String objId, String merchantId) throws Exception {
        String id = getId(objId, merchantId);
        return getBlacklistObjById(id);
    }

    public Blacklist getBlacklistObjById(String id) throws Exception {
        if (StringUtils.isBlank(id))
            return null;
        // An id without this prefix returns null without reading the store.
        if (!id.startsWith(prefix))
            return null;
        byte[] bytes = pigeon.getFlexObjectFactory().getBytes(id);
        if (bytes == null || bytes.length == 0)
            return null;
        return (Blacklist) Util.bytesToBean(bytes, Blacklist.class);
    }

    public abstract void removeObjFromBlacklist(String objId) throws Exception;
    
    @Override
    public List<Blacklist> getBlacklistByIds( List<String> ids )  throws Exception{
    	List<FlexObjectEntry> lst = this.pigeon.getFlexObjectFactory().getFlexObjects(ids);
    	List<Blacklist> entries = new Vector<Blacklist>();
    	for( int i = 0 ; i < lst.size(); i ++ ){
    		FlexObjectEntry ffe = lst.get(i);
    		// Empty entries are skipped, so the result can be shorter than ids and its positions
    		// need not match them.
    		if( FlexObjectEntry.isEmpty(ffe)){
    			continue;
    		}
    		Blacklist bl = (Blacklist) Util.bytesToBean(ffe.getBytes(), Blacklist.class);
    		entries.add(bl);
    	}
    	return entries;		
    }

}
