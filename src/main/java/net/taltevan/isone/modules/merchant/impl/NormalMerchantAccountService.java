/*
 * Keeps two-way admin links between merchants and users, plus a one-way customer list per
 * merchant, as pigeon sort lists named by a prefix and the owning id. Adding an admin writes an
 * entry to the user's Merchant2AdminList and a mirror entry to the merchant's Admin2MerchantList.
 * deleteAdmin2Merchant removes both entries, while deleteMerchant2Admin removes only the user-side
 * one. Reads take SortListObject entries and turn their ids into JSON records: admin and merchant
 * lists go through other services' getListData, and this class's getListDataByIds fetches contents
 * from the flex-object store.
 */
package net.taltevan.isone.modules.merchant.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.merchant.IMerchantAccountService;
import net.taltevan.isone.modules.merchant.MerchantUtil;
import net.taltevan.isone.modules.merchant.tools.MerchantValueUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalMerchantAccountService implements IMerchantAccountService {

    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    private String getPosKeyRevertTime(int pos, long dateTime) throws Exception {
        return CommonTools.getComparableString(pos, 5) + "_" + CommonTools.getRevertComparableString(dateTime, 11);
    }

    /****************************************
     * begin block for Merchant2 Admin
    *****************************************/
	@Override
	public void addAdmin2Merchant(String merId, String userId) {
		// Delegates to addMerchant2Admin, so either call creates both the user-side and the
		// merchant-side entry.
		addMerchant2Admin(merId, userId);		
	}

    @Override
    public void deleteAdmin2Merchant(String merId, String userId) throws Exception {
        SortListObject user = new SortListObject();
        user.setObjid(userId);
        // Rebuilds the same objid and fixed key that addMerchant2Admin stored, so the delete
        // targets the added entries. The merchant side is removed first, then the user side.
        user.setKey(CommonTools.getRevertComparableString(100L, 10));
        getAdmin2MerchantList(merId).delete(user);
        
        SortListObject sobj = new SortListObject();
        sobj.setObjid(merId);
        sobj.setKey(CommonTools.getRevertComparableString(100L, 10));
        getMerchant2AdminList(userId).delete(sobj);
	}
    
	@Override
	public ISortList getAdmin2MerchantList(String merId) throws Exception {
        String listName = "Admin2MerchantList_" + merId;
		// List names are a prefix plus the id, e.g. merchant "m1" gives "Admin2MerchantList_m1";
		// every lookup passes true to the list factory.
		return pigeon.getListFactory().getList(listName, true);
	}

	@Override
	public List<JSONObject> getAdmin2MerchantsList(String merId) throws Exception {
        ISortList slist = this.getAdmin2MerchantList(merId);
        List<SortListObject> lst = slist.getRange(0, -1);		
		// Entry ids here are user ids, so the admin service resolves them; with keepNull false,
		// users whose records are blank are dropped.
		return IsoneModulesEngine.adminService.getListData(lst, false);
	}

    @Override
    public void addMerchant2Admin(String merId, String userId) {
        // Errors are rethrown unchecked. If the second add fails, the first list keeps an entry
        // without its mirror.
        try {
            SortListObject sobj = new SortListObject();
            sobj.setObjid(merId);
            // All admin entries in both directions carry this one fixed key, the same value the
            // delete methods rebuild.
            sobj.setKey(CommonTools.getRevertComparableString(100L, 10));
            this.getMerchant2AdminList(userId).add(sobj);
            
            sobj = new SortListObject();
            sobj.setObjid(userId);
            sobj.setKey(CommonTools.getRevertComparableString(100L, 10));
            this.getAdmin2MerchantList(merId).add(sobj);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
	}

    @Override
    public ISortList getMerchant2AdminList(String userId) throws Exception {
        String listName = "Merchant2AdminList_" + userId;
		return pigeon.getListFactory().getList(listName, true);
	}

    @Override
    public List<JSONObject> getMerchant2AdminsList(String userId) throws Exception {
        ISortList mlist = getMerchant2AdminList(userId);
        List<SortListObject> lst = mlist.getRange(0, -1);		
		// Entry ids here are merchant ids, so the merchant service resolves them.
		return IsoneModulesEngine.merchantService.getListData(lst, false);
	}

    @Override
    public List<JSONObject> getEnableMerchant2AdminsList(String userId) throws Exception {
        List<JSONObject> merchants = getMerchant2AdminsList(userId);
		List<JSONObject> enableMerchants = new Vector<JSONObject>();
		for(JSONObject merchant:merchants){
			// Deleted merchants found while reading are pruned from this user's list on the spot
			// and left out of the result. Only the user-side list is changed.
			if(MerchantUtil.isDeleted(merchant)){
				String mid = merchant.optString("objId");
				deleteMerchant2Admin(mid,userId);
				continue;
			}
			String enableState = MerchantValueUtil.getEnableState(merchant);
			// Only an enable state of exactly "Y" passes: merchants [A deleted, B "Y", C "N"]
			// return [B] and remove A's entry.
			if(enableState.equals("Y")){
				enableMerchants.add(merchant);
			}
		}
		return enableMerchants;
	}
    
    @Override
    public void deleteMerchant2Admin(String merId, String userId) throws Exception {
        SortListObject merchant = new SortListObject();
        merchant.setObjid(merId);
        merchant.setKey(CommonTools.getRevertComparableString(100L, 10));
        getMerchant2AdminList(userId).delete(merchant);
	}
	/****************************************
     * end block for Merchant2 Admin
    *****************************************/


    /****************************************
     * begin block for Merchant2Customer
     *****************************************/
    public ISortList getCustomer2MerchantList(String merchantId) throws Exception {
        String listName = "Customer2MerchantList_" + merchantId;
        return pigeon.getListFactory().getList(listName, true);
    }

    @Override
	public void addCustomer2Merchant(String merchantId, String userId) {
        try {
            SortListObject sobj = new SortListObject();
            sobj.setObjid(userId);
            // Objid and key are both the user id.
            sobj.setKey(userId);
            this.getCustomer2MerchantList(merchantId).add(sobj);
        } catch (Exception e) {
            // Only printed: the order imports call this after the order is stored.
            e.printStackTrace();
        }
	}
	
	@Override
	public List getCustomer2MerchantListData(String merchantId, int start, int limit) throws Exception {
		List result = new Vector();
        ISortList mlist = getCustomer2MerchantList(merchantId);
		// The size is the whole list's count, read before the page is taken, so callers get the
		// total next to the start/limit slice.
		long size = mlist.getSize();
		List<SortListObject> lst = mlist.getRange(start, limit);
		List<JSONObject> lists = IsoneModulesEngine.memberService.getListData(lst, false);
		// The result is a two-element list, the total then the page of member JSON objects, so
		// callers read it by position.
		result.add(size);
		result.add(lists);
		return result;
	}

    @Override
    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception {
        // Empty input returns a new empty list without touching the store.
        if (sortList.size() == 0) {
            return new Vector<JSONObject>();
        }

        List<String> objIds = Util.getIds(sortList);
        return getListDataByIds(objIds, keepNull);
    }

    @Override
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if(ids.size() == 0){
            return result;
        }
        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
        for (String s : lists) {
            // Blank content marks a missing record. With keepNull a null holds its place,
            // otherwise it is dropped: ids [a,b,c] with b missing give [A,null,C] or [A,C].
            if (StringUtils.isBlank(s)) {
                if (keepNull) {
                    result.add(null);
                }
                continue;
            }
            result.add(new JSONObject(s));
        }

        return result;
    }
    /****************************************
     * end block for Merchant2Customer
     *****************************************/

}
