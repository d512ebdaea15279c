/*
 * Handles merchant-type admin links, resolving list entries through the merchant service and
 * keeping, in the enabled query, only undeleted merchants whose enable state is "Y".
 */
package net.taltevan.isone.modules.user.admin.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.merchant.MerchantUtil;
import net.taltevan.isone.modules.merchant.tools.MerchantValueUtil;
import net.taltevan.isone.modules.user.admin.AdminGlobal;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

public class NormalMerchantAdminService  extends AbstractAdminService {

	@Override
	String getType() {
		return AdminGlobal.MerchantType_Merchant;
	}
    @Override
    public List<JSONObject> getAllMerchantByAdmin(String userId) throws Exception {
        ISortList slist = getMerchantByAdmin(userId);
        List<SortListObject> lst = slist.getRange(0, -1);
        return IsoneModulesEngine.merchantService.getListData(lst, false);
    }

    @Override
    public List<JSONObject> getAllEnableMerchantByAdmin(String userId) throws Exception {
        List<JSONObject> merchants = getAllMerchantByAdmin(userId);
        List<JSONObject> enableMerchants = new Vector<JSONObject>();
        for (JSONObject merchant : merchants) {
            if (MerchantUtil.isDeleted(merchant))
                continue;
            String enableState = MerchantValueUtil.getEnableState(merchant);
            // Any state other than exactly "Y", such as "N" or an empty string, excludes the
            // merchant.
            if (enableState.equals("Y")) {
                enableMerchants.add(merchant);
            }
        }

        return enableMerchants;
    }

}
