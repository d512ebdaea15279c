/*
 * Stores each admin link twice in pigeon sort lists: one list per entity id holding user ids, and
 * one list per user id and admin type holding entity ids. Subclasses supply the type through
 * getType and may override how entries resolve to records. addAdmin and deleteAdminFromMerchant
 * keep both lists in step and queue the user for reindexing. The query methods read whole lists
 * via getRange(0, -1).
 */
package net.taltevan.isone.modules.user.admin.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.merchant.MerchantUtil;
import net.taltevan.isone.modules.merchant.tools.MerchantValueUtil;
import net.taltevan.isone.modules.user.admin.IAdminService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.json.JSONObject;

public abstract class AbstractAdminService implements IAdminService {
    /**
     * Must be injected through setPigeon before any list method runs, since every list comes from
     * its list factory.
     */
    IPigeonEngine pigeon;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /**
     * Type segment of the per-user list name, so one user keeps separate system, organization,
     * merchant and supplier lists.
     */
    abstract String getType();

    @Override
    public void addAdmin(String merchantId, String userId) {
        try {
            // Both entries share one key built from position 100 and the current time, so the link
            // sorts the same way in both lists.
            String key = getPosKeyRevertTime(100, System.currentTimeMillis());
            SortListObject uObj = new SortListObject(key, userId);
            getAdminByMerchant(merchantId).add(uObj);
            SortListObject mObj = new SortListObject(key, merchantId);
            getMerchantByAdmin(userId).add(mObj);
            // 更新user的索引
            IsoneModulesEngine.memberService.addIndexingQue(userId);
        } catch (Exception e) {
            // Exceptions are printed and rethrown so callers know the link may not be complete.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void deleteAdminFromMerchant(String merchantId, String userId) {
        try {
            ISortList uSortList = getAdminByMerchant(merchantId);
            // Only the first entry with this user id is deleted from each list; any further
            // duplicate would remain.
            List<SortListObject> uList = uSortList.getRange(0, -1);
            for (SortListObject obj : uList) {
                String objId = obj.getObjid();
                if (objId.equals(userId)) {
                    uSortList.delete(obj);
                    break;
                }
            }
            ISortList mSortList = getMerchantByAdmin(userId);
            List<SortListObject> mList = mSortList.getRange(0, -1);
            for (SortListObject obj : mList) {
                String objId = obj.getObjid();
                if (objId.equals(merchantId)) {
                    mSortList.delete(obj);
                    break;
                }
            }
            // 更新user的索引
            IsoneModulesEngine.memberService.addIndexingQue(userId);
        } catch (Exception e) {
            // Failures here are printed and rethrown like those in addAdmin.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public String getMerchantAdminListName(String merchantId) throws Exception {
        // The entity-side name has no type segment, so every subclass reads and writes the same
        // admin list for a given id.
        return "Admin2MerchantList_" + merchantId;
    }

    public String getMerchantByAdminListName(String userId) throws Exception {
        // Example: type "merchant" and user "u_5" give "Merchant2AdminList_merchant_u_5".
        return "Merchant2AdminList_" + getType() + "_" + userId;
    }


    @Override
    public ISortList getAdminByMerchant(String merchantId) throws Exception {
        String listName = getMerchantAdminListName(merchantId);
        return pigeon.getListFactory().getList(listName, true);
    }

    @Override
    public List<JSONObject> getAllAdminByMerchant(String merchantId) throws Exception {
        ISortList slist = getAdminByMerchant(merchantId);
        List<SortListObject> lst = slist.getRange(0, -1);
        return IsoneModulesEngine.userService.getListData(lst, false);
    }

    @Override
    public ISortList getMerchantByAdmin(String userId) throws Exception {
        String listName = getMerchantByAdminListName(userId);
        return pigeon.getListFactory().getList(listName, true);
    }

    @Override
    public List<JSONObject> getAllMerchantByAdmin(String userId) throws Exception {
        ISortList slist = getMerchantByAdmin(userId);
        List<SortListObject> lst = slist.getRange(0, -1);
        // Base resolution treats entries as merchants; NormalSystemAdminService keeps it, while
        // the other subclasses read from their own services.
        return IsoneModulesEngine.merchantService.getListData(lst, false);
    }

    @Override
    public List<JSONObject> getAllEnableMerchantByAdmin(String userId) throws Exception {
        List<JSONObject> merchants = getAllMerchantByAdmin(userId);
        List<JSONObject> enableMerchants = new Vector<JSONObject>();
        for (JSONObject merchant : merchants) {
            // Deleted merchants are skipped first; of the rest, only enable state "Y" is kept.
            if (MerchantUtil.isDeleted(merchant))
                continue;
            String enableState = MerchantValueUtil.getEnableState(merchant);
            if (enableState.equals("Y")) {
                enableMerchants.add(merchant);
            }
        }

        return enableMerchants;
    }

    private String getPosKeyRevertTime(int pos, long dateTime) throws Exception {
        // Milliseconds are cut to whole seconds, e.g. 5,250 ms becomes 5, before formatting with
        // width 11; the position uses width 5.
        long time = dateTime / 1000;
        String key = CommonTools.getComparableString(pos, 5) + "_" + CommonTools.getRevertComparableString(time, 11);
        return key;
    }


    /**
     * 查询某用户是否存在于商家$merchantId的管理列表中-普通商家管理员
     */
	@Override
	public boolean isMerchantAdmin(String merchantId, String userId) throws Exception {
		// Reads the merchant-type service on IsoneModulesEngine whatever this instance's type, and
		// uses the unfiltered list, without the deleted or enable-state filtering of
		// getAllEnableMerchantByAdmin.
		List<JSONObject> merchants = IsoneModulesEngine.merchantAdminService.getAllMerchantByAdmin(userId);
		for (JSONObject jMer : merchants) {
			final String mid = jMer.optString("objId");
			if(mid.equals(merchantId)){
				return true;
			}
		}
		return false;
	}


}
