/*
 * Binds the inherited rollback storage helpers to the local constants: new rollback ids,
 * per-merchant rollback lists and the merchant-id list each pass a _local_ enum value to the
 * parent, mirroring ERPInventoryRollbackImpl.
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
 *这个类负责描述本地库存异常列表<br>
 */
public class LocalInventoryRollbackImpl extends AbstractInventoryRollback {

    @Override
    public String getNewRollbackId(String merId) throws Exception {
        // The parent derives the id from merId and the _local_invRB object suffix.
        return getNewRollbackObjId(merId, RollbackObjSuffix._local_invRB);
    }

    @Override
    public ISortList getRollbackList(String merId, InventoryRollbackListType listType) throws Exception {
        // Selects one merchant's list from merId, the _local_invRBList suffix and the requested
        // list type.
        return getISortList(merId, RollbackListSuffix._local_invRBList, listType);
    }

    @Override
    public ISortList getRollbackMerIdList(InventoryRollbackListType listType) throws Exception {
        // Has no merchant argument: it picks the merchant-id list through _local_invRB_merId_list
        // and the requested list type.
        return getRollbackMerIdList(listType, InventoryRollbackMerIdListType._local_invRB_merId_list);
    }

}
