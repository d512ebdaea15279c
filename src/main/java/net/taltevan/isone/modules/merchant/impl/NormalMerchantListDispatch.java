/*
 * Keeps a merchant's membership in category lists and certification work lists in step with add,
 * update, certify and delete events, by calling merchantService list methods. On add the merchant
 * joins the all-merchants list, its column list when it has one, and the needs-certify-on-add
 * list. Update and certify move it among the three virtual certification lists according to its
 * certify state. Delete removes it from every list the other handlers use.
 */
package net.taltevan.isone.modules.merchant.impl;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.merchant.IMerchantListDispatch;
import net.taltevan.isone.modules.merchant.tools.MerchantValueUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 商户分类列表派发器的实现类
 */
public class NormalMerchantListDispatch implements IMerchantListDispatch {
    @Override
    public void doDispatchListForAdd(JSONObject jMerchant) throws Exception {
        if (jMerchant == null) {
            return;
        }
        String merchantId = MerchantValueUtil.getMerchantId(jMerchant);
        String columnId = MerchantValueUtil.getColumnId(jMerchant);

        // Every merchant goes into col_merchant_all; the column list is skipped when no column id
        // is set.
        IsoneModulesEngine.merchantService.add2List(merchantId, "col_merchant_all");
        if (StringUtils.isNotBlank(columnId)) {
            IsoneModulesEngine.merchantService.add2List(merchantId, columnId);
        }

        IsoneModulesEngine.merchantService.add2VirtualColumnList(merchantId, "col_merchant_needcertify_add");
    }

    @Override
    public void doDispatchListForUpdate(JSONObject jMerchant) throws Exception {

        if (jMerchant == null) {
            return;
        }
        String merchantId = MerchantValueUtil.getMerchantId(jMerchant);
        String certifyState = MerchantValueUtil.getCertifyState(jMerchant);


        // Any update clears a failed-certification mark, so an edited merchant leaves the
        // not-passed list.
        IsoneModulesEngine.merchantService.deleteFromVirtualColumnList(merchantId, "col_merchant_certify_notPass");

        // State "0" adds nothing, so an uncertified merchant stays only where add put it. Any
        // other state, e.g. "3", queues the merchant for re-certification in needcertify_update.
        if (certifyState.equals("0")) { //未认证
        } else {//已认证(1,2,3)
            IsoneModulesEngine.merchantService.add2VirtualColumnList(merchantId, "col_merchant_needcertify_update");

        }
    }

    @Override
    public void doDispatchListForCertify(JSONObject jMerchant) throws Exception {
        if (jMerchant == null) {
            return;
        }
        String merchantId = MerchantValueUtil.getMerchantId(jMerchant);
        String certifyState = MerchantValueUtil.getCertifyState(jMerchant);
        MerchantValueUtil.getColumnId(jMerchant);

        // All three virtual lists are cleared first, so the merchant ends in at most one of them:
        // a merchant in needcertify_add given state "2" ends only in certify_notPass.
        IsoneModulesEngine.merchantService.deleteFromVirtualColumnList(merchantId, "col_merchant_needcertify_add");
        IsoneModulesEngine.merchantService.deleteFromVirtualColumnList(merchantId, "col_merchant_needcertify_update");
        IsoneModulesEngine.merchantService.deleteFromVirtualColumnList(merchantId, "col_merchant_certify_notPass");

        // State "3" adds nothing, and a state outside "0" to "3" also leaves the merchant in none
        // of the three lists.
        if (certifyState.equals("3")) {//已认证(CERTIFIED)


        } else if (certifyState.equals("2")) {//未通过(NOT_PASSED)
            IsoneModulesEngine.merchantService.add2VirtualColumnList(merchantId, "col_merchant_certify_notPass");


        } else if (certifyState.equals("0")) {//未认证
            IsoneModulesEngine.merchantService.add2VirtualColumnList(merchantId, "col_merchant_needcertify_add");
        } else if (certifyState.equals("1")) {
            IsoneModulesEngine.merchantService.add2VirtualColumnList(merchantId, "col_merchant_needcertify_update");
        }
    }


    @Override
    public void doRemoveFromAllListForDelete(JSONObject jMerchant) throws Exception {
        String merchantId = MerchantValueUtil.getMerchantId(jMerchant);
        String columnId = MerchantValueUtil.getColumnId(jMerchant);

        // Mirrors the add handler, and together with the three virtual-list removals it leaves the
        // merchant in none of the lists the other handlers fill.
        IsoneModulesEngine.merchantService.deleteFromList(merchantId, "col_merchant_all");
        if (StringUtils.isNotBlank(columnId)) {
            IsoneModulesEngine.merchantService.deleteFromList(merchantId, columnId);
        }

        IsoneModulesEngine.merchantService.deleteFromVirtualColumnList(merchantId, "col_merchant_needcertify_add");
        IsoneModulesEngine.merchantService.deleteFromVirtualColumnList(merchantId, "col_merchant_needcertify_update");
        IsoneModulesEngine.merchantService.deleteFromVirtualColumnList(merchantId, "col_merchant_certify_notPass");
    }

}
