/*
 * Retries pending local inventory rollbacks, merchant by merchant. run reads up to 500 merchant
 * ids from the rollback merchant doing-list and drops merchants whose rollback list is missing or
 * empty. It hands each other merchant to doOneMerInvRollback. That method runs each pending entry
 * through the operation bean that getInventoryRollbackOperateInstance finds by its operateType,
 * and counts and saves every attempt. It deletes entries that succeeded or ran out of retries. The
 * merchant id leaves the list once its rollback list is empty, and the LOCK_KEY flag keeps runs
 * from overlapping.
 */
package net.taltevan.isone.modules.interaction.process;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.base.init.Environment;
import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.interaction.rollback.IInventoryRollback;
import net.taltevan.isone.modules.interaction.rollback.IInventoryRollbackOperate;
import net.taltevan.isone.modules.interaction.rollback.InventoryRollbackUtils;
import net.taltevan.isone.modules.interaction.rollback.bean.InventoryOperateType;
import net.taltevan.isone.modules.interaction.rollback.bean.InventoryRollbackListType;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * 本地库存回退
 */
public class LocalInventoryRollbackProcess {
    public static boolean isRunning = false;
    public final static String LOCK_KEY = "LocalInventoryRollbackProcess";
    private static Log log = LogFactory.getLog(LocalInventoryRollbackProcess.class);

    public static void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            }
            isRunning = true;
        }

        try {
            //限制每次处理的商家数
            final int limit = 500;
            IInventoryRollback inventoryRollback = IsoneInteractionEngine.localInventoryRollback;
            ISortList merIdSortList = inventoryRollback.getRollbackMerIdList(InventoryRollbackListType.doingList);
            if (merIdSortList == null) return;
            long size = merIdSortList.getSize();
            if (size == 0) return;
            int limitTemp = limit;
            // For example, 120 pending merchants give a range of 120; merchants past the first 500
            // wait for a later run.
            if (limitTemp > size) limitTemp = (int) size;
            List<SortListObject> merIdSortListObjList = merIdSortList.getRange(0, limitTemp);

            String merId = null;
            ISortList oneMerIdInvRollbackList = null;
            long oneMerIdInvRollbackSize = 0;

            for (SortListObject sortListObject : merIdSortListObjList) {
                if (sortListObject == null) continue;
                //<editor-fold desc="获取merId">
                merId = sortListObject.getObjid();
                //</editor-fold>

                //<editor-fold desc="获取单个商家库存回退操作列表对象">
                oneMerIdInvRollbackList = inventoryRollback.getRollbackList(merId, InventoryRollbackListType.doingList);
                // A merchant with no rollback list, or with an empty one, is removed so it is not
                // read again.
                if (oneMerIdInvRollbackList == null) {
                    merIdSortList.delete(sortListObject);
                    continue;
                }
                //</editor-fold>

                //<editor-fold desc="获取单个商家库存回退对象list的size">
                oneMerIdInvRollbackSize = oneMerIdInvRollbackList.getSize();
                if (oneMerIdInvRollbackSize == 0) {
                    merIdSortList.delete(sortListObject);
                    continue;
                }
                //</editor-fold>
                //<editor-fold desc="执行库存回退操作">
                doOneMerInvRollback(inventoryRollback, merIdSortList, sortListObject, merId, oneMerIdInvRollbackList, oneMerIdInvRollbackSize);
                //</editor-fold>

            }//for (SortListObject sortListObject : merIdSortListObjList) {
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
        } finally {
            try {
                synchronized (LOCK_KEY) {
                    isRunning = false;
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * 执行单个商家的库存回退处理操作
     */
    public static void doOneMerInvRollback(IInventoryRollback inventoryRollback,
                                            ISortList merIdSortList,
                                            SortListObject merIdSortListObject,
                                            String merId,
                                            ISortList oneMerIdInvRollbackList,
                                            long oneMerIdInvRollbackLimit) {

        // Every exception is caught and logged here, so one merchant's failure does not stop run
        // from moving on to the next merchant.
        try {
            List<SortListObject> rollbackFromRedisList = oneMerIdInvRollbackList.getRange(0, (int) oneMerIdInvRollbackLimit);
            List<JSONObject> rollbackList = inventoryRollback.getListData(rollbackFromRedisList, Boolean.FALSE);

            //执行完库存回退操作要删除这里面的一些对象
            List<JSONObject> deleteList = new Vector<JSONObject>();

            InventoryOperateType inventoryOperateType = null;
            IInventoryRollbackOperate inventoryRollbackOperate = null;
            boolean result = false;
            for (JSONObject jRollback : rollbackList) {
                try {
                    //重试次数超过3次,就不再处理这个对象,之后删除该对象,并记录到库存回退失败列表
                    if(InventoryRollbackUtils.getRollbackTimes(jRollback) > 3) {
                        deleteList.add(jRollback);
                        inventoryRollback.addRollbackObj2FailureList(merId, jRollback);
                        // The continue also skips the count update below, so an entry moved to the
                        // failure list is not saved back.
                        continue;
                    }
                    //<editor-fold desc="执行库存回退操作">
                    inventoryOperateType = InventoryOperateType.valueOf(jRollback.optString("operateType"));
                    inventoryRollbackOperate = getInventoryRollbackOperateInstance(inventoryOperateType);
                    result = inventoryRollbackOperate.rollbackOperate(jRollback);
                    // A false result keeps the entry in the list for another attempt on a later
                    // run.
                    if (result)
                        deleteList.add(jRollback);
                    //</editor-fold>

                } catch (Exception ex) {
                    ex.printStackTrace();
                    try {
                        InventoryRollbackUtils.setRollbackException(jRollback, ExceptionUtil.getStackMsg(ex));
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                // Reached for every entry not given up, whether it succeeded, failed or threw, so
                // each attempt raises the stored count and saves the entry together with any
                // exception message set above.
                try {
                    //更新回退操作执行次数
                    InventoryRollbackUtils.addRollbackTimes(jRollback);
                    inventoryRollback.updateRollbackObj(InventoryRollbackUtils.getRollbackId(jRollback), jRollback);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }//for (JSONObject jRollback : rollbackList) {

            //从doingList中删除已经处理完的对象
            SortListObject slo = null;
            for (JSONObject jRollback : deleteList) {
                slo = new SortListObject();
                // The entry to delete is rebuilt with the add time as key and the rollback id as
                // objid, so deletion relies on those JSON fields matching the stored entry.
                slo.setKey(InventoryRollbackUtils.getRollbackAddTime(jRollback));
                slo.setObjid(InventoryRollbackUtils.getRollbackId(jRollback));
                oneMerIdInvRollbackList.delete(slo);
            }

            //如果当前商家对应的库存回退列表为空,则移除列表中merIdSortListObject的值
            if (oneMerIdInvRollbackList.getSize() == 0) {
                // A merchant with entries left stays in the merchant list and is picked up again
                // by a later run.
                merIdSortList.delete(merIdSortListObject);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            log.info(ex);
        }
    }



    /**
     * Looks up a bean named exactly as the enum constant. A missing bean throws
     * ClassNotFoundException, and a bean of another type fails the cast with ClassCastException.
     */
    public static IInventoryRollbackOperate getInventoryRollbackOperateInstance(InventoryOperateType inventoryOperateType) throws Exception {
        IInventoryRollbackOperate iInventoryRollbackOperate = null;
        Object obj = Environment.getEnv().getBean(inventoryOperateType.name());
        if (obj != null)
            iInventoryRollbackOperate = (IInventoryRollbackOperate) obj;
        else
            throw new ClassNotFoundException("找不到 " + inventoryOperateType + " 的实现类.");

        return iInventoryRollbackOperate;
    }
}
