/*
 * Stores deleted objects in per-merchant, per-type recycle lists on a pigeon engine.
 * add2RecycleList loads the object through the matching IsoneModulesEngine service and reads its
 * deleteTime. It then adds the id to the list from getRecycleList, keyed by that time in seconds
 * passed through CommonTools. getObject reads raw content from the engine's flex object factory
 * and parses it as JSON. setPigeon must be called before these methods.
 */
package net.taltevan.isone.modules.recycle.impl;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.info.InfoUtil;
import net.taltevan.isone.modules.merchant.tools.MerchantValueUtil;
import net.taltevan.isone.modules.product.ProductUtil;
import net.taltevan.isone.modules.recycle.IRecycleService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalRecycleService implements IRecycleService {

    IPigeonEngine pigeon;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    public String getListName(String merchantId, String objTypeColumnId) throws Exception {
        // For merchant m1 and type recycle_1000 the name is m1_recycle_1000_Recycles.
        String listName = merchantId + "_" + objTypeColumnId + "_Recycles";
        return listName;
    }

    @Override
    public ISortList getRecycleList(String merchantId, String objTypeColumnId) throws Exception {
        String listName = getListName(merchantId, objTypeColumnId);
        ISortList sortList = pigeon.getListFactory().getList(listName, true);
        return sortList;
    }

    @Override
     public void add2RecycleList(String objId, String merchantId, String objTypeColumnId) {
        try {
            // Stays 0 for types with no branch below, such as admin or hotel, which then reach the
            // early return and are not filed.
            long deleteTime = 0;
            if (objTypeColumnId.equals(OBJTYPE_COLUMNID_PRODUCT)) {
                JSONObject jProduct = IsoneModulesEngine.productService.getProduct(objId, false);
                // Product, merchant and info keep deleteTime in a noversion part; member and
                // organization read it from the top-level object.
                JSONObject noversionObj = ProductUtil.getNoversion(jProduct);
                if (noversionObj == null) {
                    return;
                }
                deleteTime = noversionObj.optLong("deleteTime");
            }
            else if (objTypeColumnId.equals(OBJTYPE_COLUMNID_MERCHANT)) {
                JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(objId, false);
                JSONObject noversionObj = MerchantValueUtil.getNoversion(jMerchant);
                if (noversionObj == null) {
                    return;
                }
                deleteTime = noversionObj.optLong("deleteTime");
            }
            else if (objTypeColumnId.equals(OBJTYPE_COLUMNID_INFO)) {
                JSONObject jInfo = IsoneModulesEngine.infoService.getInfo(objId, false);
                JSONObject noversionObj = InfoUtil.getNoversion(jInfo);
                if (noversionObj == null) {
                    return;
                }
                deleteTime = noversionObj.optLong("deleteTime");
            }
            else if (objTypeColumnId.equals(OBJTYPE_COLUMNID_MEMBER)) {
                JSONObject jUser = IsoneModulesEngine.userService.getUser(objId, false);
                if (jUser == null) {
                    return;
                }
                deleteTime = jUser.optLong("deleteTime");
            }

            else if (objTypeColumnId.equals(OBJTYPE_COLUMNID_ORGANIZATION)) {
                JSONObject jOrganization = IsoneModulesEngine.organizationService.getOrganization(objId, false);
                if (jOrganization == null) {
                    return;
                }
                deleteTime = jOrganization.optLong("deleteTime");
            }

            // optLong returns 0 when deleteTime is absent, so objects without a delete time are
            // not filed.
            if (deleteTime == 0) {
                return;
            }

            String key = getKeyRevertTime(deleteTime);
            SortListObject sobj = new SortListObject();
            sobj.setObjid(objId);
            sobj.setKey(key);
            getRecycleList(merchantId, objTypeColumnId).add(sobj);
        } catch (Exception e) {
            // Failures are printed and swallowed; the caller gets no sign that nothing was added.
            e.printStackTrace();
        }
    }


    @Override
    public JSONObject getObject(String id) throws Exception {
        // Blank ids and blank stored content both return null rather than throwing.
        if (StringUtils.isBlank(id)) {
            return null;
        }

        String sObj = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(sObj)) {
            return null;
        }

        return new JSONObject(sObj);
    }

    private String getKeyRevertTime(long dateTime) throws Exception {
        // Integer division drops milliseconds: 1500 ms becomes 1 s, so deletions within the same
        // second give the key helper the same input.
        dateTime = dateTime / 1000;//精度在秒
        String key = CommonTools.getRevertComparableString(dateTime, 11);
        return key;
    }
}
