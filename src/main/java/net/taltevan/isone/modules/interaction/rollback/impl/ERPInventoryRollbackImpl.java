/*
 * Binds the inherited rollback storage helpers to the ERP constants: new rollback ids,
 * per-merchant rollback lists and the merchant-id list all pass an _erp_ enum value to the parent.
 * LocalInventoryRollbackImpl differs only in passing the _local_ values.
 */
package net.taltevan.isone.modules.interaction.rollback.impl;

import net.taltevan.isone.modules.interaction.rollback.AbstractInventoryRollback;
import net.taltevan.isone.modules.interaction.rollback.bean.InventoryRollbackListType;
import net.taltevan.isone.modules.interaction.rollback.bean.InventoryRollbackMerIdListType;
import net.taltevan.isone.modules.interaction.rollback.bean.RollbackListSuffix;
import net.taltevan.isone.modules.interaction.rollback.bean.RollbackObjSuffix;
import net.taltevan.pigeon.list.ISortList;

/**
 * 
 *<b>说明：</b><br>
 *这个类负责描述ERP异常库存列表<br>
 */
public class ERPInventoryRollbackImpl extends AbstractInventoryRollback {

    @Override
    public String getNewRollbackId(String merId) throws Exception {
        // The parent builds the id from merId together with the _erp_invRB object suffix.
        return getNewRollbackObjId(merId, RollbackObjSuffix._erp_invRB);
    }

    @Override
    public ISortList getRollbackList(String merId, InventoryRollbackListType listType) throws Exception {
        // Picks one merchant's list by combining merId, the _erp_invRBList suffix and the
        // requested list type.
        return getISortList(merId, RollbackListSuffix._erp_invRBList, listType);
    }

    @Override
    public ISortList getRollbackMerIdList(InventoryRollbackListType listType) throws Exception {
        // Has no merchant argument: it selects the list of merchant ids through the
        // _erp_invRB_merId_list constant and the requested list type.
        return getRollbackMerIdList(listType, InventoryRollbackMerIdListType._erp_invRB_merId_list);
    }

}
