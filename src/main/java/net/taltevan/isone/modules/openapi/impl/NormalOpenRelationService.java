/*
 * Maintains sorted lists of object ids in the pigeon list store, one list per merchant, platform
 * flag, shop code and type. Each entry uses the object id as both key and id, so adding and
 * deleting need nothing but the id. setPigeon must be called before any method.
 */
package net.taltevan.isone.modules.openapi.impl;

import net.taltevan.isone.modules.openapi.IOpenRelationService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

public class NormalOpenRelationService implements IOpenRelationService {
	  /**
	   * Engine for the list store; it is null until setPigeon runs.
	   */
	  IPigeonEngine pigeon;

	    public void setPigeon(IPigeonEngine pigeon) {
	        this.pigeon = pigeon;
	    }

	    @Override
	    public void add2List(String merchantId, String platformFlag, String shopCode, String type, String objId) throws Exception {

	        ISortList list = getList(merchantId, platformFlag, shopCode, type);
	        SortListObject jObj = new SortListObject();
	        // Key and id are both objId, so deleteFromList can rebuild the exact entry from the id
	        // alone.
	        jObj.setKey(objId);
	        jObj.setObjid(objId);
	        list.add(jObj);
	    }

	    @Override
	    public void deleteFromList(String merchantId, String platformFlag, String shopCode, String type, String objId) throws Exception {
	        ISortList list = getList(merchantId, platformFlag, shopCode, type);
	        SortListObject jObj = new SortListObject();
	        jObj.setKey(objId);
	        jObj.setObjid(objId);
	        list.delete(jObj);
	    }

	    @Override
	    public ISortList getList(String merchantId, String platformFlag, String shopCode, String type) throws Exception {
	        return pigeon.getListFactory().getList(getListName(merchantId, platformFlag, shopCode, type), true);
	    }

	    private String getListName(String merchantId, String platformFlag, String shopCode, String type) throws Exception {
	        // Arguments "m1", "p", "SC42", "t" give "m1_p_SC42_t_OpenRelationList"; every method
	        // builds list names here.
	        return merchantId + "_" + platformFlag + "_" + shopCode + "_" + type + "_" + "OpenRelationList";
	    }
	    
}
