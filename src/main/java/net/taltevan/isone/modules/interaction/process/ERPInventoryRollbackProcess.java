/*
 * Batch job that rolls back ERP inventory operations one merchant at a time. run takes up to 500
 * merchant ids from the doing list, removes merchants whose own rollback list is missing or empty,
 * and passes the rest to doOneMerInvRollback. That method loads the merchant's operations as JSON,
 * sends each to the operate bean named after its operateType, and bumps and saves its retry count.
 * It then deletes succeeded or abandoned entries, and deletes the merchant itself once its list is
 * empty. A static isRunning flag guarded by LOCK_KEY lets only one run proceed at a time.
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
 * ERP同步库存服务rollback处理类<br>
 *     每次最多取500个商户执行回滚操作，执行失败时累计执行次数，<br>
 *     执行次数大于3次时不再执行，加入失败任务列表。<br>
 */
public class ERPInventoryRollbackProcess {



	/**
	 * Shared across threads and read or written only inside synchronized(LOCK_KEY), which locks on
	 * the interned string literal.
	 */
	public static boolean isRunning = false;
	public static final String LOCK_KEY = "ERPInventoryRollbackProcess";

	private static Log log = LogFactory.getLog(ERPInventoryRollbackProcess.class);

	/**
	 * ERP同步库存服务rollback处理方法。 <br>
	 */
	public static void run(String []args) throws Exception{
		// A caller that arrives while a run is active returns at once instead of waiting. Setting
		// the flag inside the lock makes the check and the set one atomic step.
		synchronized (LOCK_KEY) {
			if (isRunning) {
				return;
			}
			isRunning=true;
		}

		try {

			IInventoryRollback inventoryRollback = IsoneInteractionEngine.erpInventoryRollback;
			//获取需要rollback的商户列表
            ISortList merIdSortList = inventoryRollback.getRollbackMerIdList(InventoryRollbackListType.doingList);
            // These early returns still pass through finally, which clears isRunning.
            if(merIdSortList == null){
                return;
            }
            long size = merIdSortList.getSize();
            if(size == 0){
                return;
            }
            // Caps the batch: 1200 merchants give getRange(0, 500) and 120 give getRange(0, 120).
            // The remaining merchants wait for later runs.
            int limit = 500;
            if(limit > size){
                limit = (int)size;
            }
            List<SortListObject> merIdSortListObjList = merIdSortList.getRange(0, limit);
            SortListObject sortListObject = null;
            String merId = null;
            ISortList oneMerIdInvRollbackList = null;
            long oneMerIdInvRollbackSize = 0;
            //处理每个商户的库存同步回滚操作
            for(int i=0,len = merIdSortListObjList.size();i<len;i++){
                sortListObject = merIdSortListObjList.get(i);
                if(sortListObject == null){
                    continue;
                }
                merId = sortListObject.getObjid();
                //获取某商户需要rollback的操作列表
                oneMerIdInvRollbackList = inventoryRollback.getRollbackList(merId, InventoryRollbackListType.doingList);
                // A merchant with no rollback list, or an empty one, has nothing to undo, so its
                // entry is removed from the doing list.
                if(oneMerIdInvRollbackList == null){
                    merIdSortList.delete(sortListObject);
                    continue;
                }
                oneMerIdInvRollbackSize = oneMerIdInvRollbackList.getSize();
                if(oneMerIdInvRollbackSize == 0){
                    merIdSortList.delete(sortListObject);
                    continue;
                }

                doOneMerInvRollback(inventoryRollback,merIdSortList,sortListObject,merId,oneMerIdInvRollbackList,oneMerIdInvRollbackSize);
            }


		} catch (Exception e) {
            // Any failure ends the batch but is only logged, not thrown to the caller.
            e.printStackTrace();
            log.error(e);
		}finally{
			try {
		        // Always clears the flag so the next run can start, even after an exception or
		        // early return.
		        synchronized (LOCK_KEY) {
		            isRunning = false;
		        }
		        
		    } catch (Exception e) {
		        e.printStackTrace();
		    }
		}
	}

    /**
     * Handles every operation of one merchant. The last parameter is the list size read by run and
     * is used as the getRange bound.
     */
    public static void doOneMerInvRollback(IInventoryRollback inventoryRollback,ISortList merIdSortList,SortListObject merIdSortListObject,String merId,ISortList oneMerIdInvRollbackList,long oneMerIdInvRollbackLimit){
        JSONObject jRollback = null;
        try {
           List<JSONObject> rollbackList = inventoryRollback.getListData(oneMerIdInvRollbackList.getRange(0, (int)oneMerIdInvRollbackLimit), Boolean.FALSE);
           // Deletions are held until every entry has been attempted.
           List<JSONObject> deleteList = new Vector<JSONObject>();
           //根据操作类型，执行操作回滚
           InventoryOperateType operateType = null;
           for(int j=0,rollbackLen=rollbackList.size();j<rollbackLen;j++){
               jRollback = rollbackList.get(j);
               try{
                   // An entry already tried more than 3 times is moved to the merchant's failure
                   // list and marked for deletion without another attempt. The continue also skips
                   // the retry-count update below.
                   if(InventoryRollbackUtils.getRollbackTimes(jRollback)>3){
                       deleteList.add(jRollback);
                       inventoryRollback.addRollbackObj2FailureList(merId, jRollback);
                       continue;
                   }
                   // optString gives "" for a missing field, and valueOf throws for an empty or
                   // unknown name; the catch below records that on the entry.
                   operateType = InventoryOperateType.valueOf(jRollback.optString("operateType"));
                   //根据操作类型，执行具体的操作回滚
                   IInventoryRollbackOperate rollbackOperate = getInventoryRollbackOperateInstance(operateType);
                   boolean result = rollbackOperate.rollbackOperate(jRollback);
                   // Only a true result marks the entry done; false leaves it for the next run.
                   if(result){
                       deleteList.add(jRollback);
                   }
               }catch(Exception ex){
                   // The stack trace is written into the entry itself, so it is saved by the
                   // update that follows.
                   ex.printStackTrace();
                   try {
                       InventoryRollbackUtils.setRollbackException(jRollback, ExceptionUtil.getStackMsg(ex));
                   } catch (Exception e2) {
                       e2.printStackTrace();
                   }
               }
               try{
                   // Runs for each entry not given up, whether it succeeded or failed, so the
                   // retry count grows by one per run. An entry whose count has passed 3 is
                   // abandoned on the following run.
                   InventoryRollbackUtils.addRollbackTimes(jRollback);
                   inventoryRollback.updateRollbackObj(InventoryRollbackUtils.getRollbackId(jRollback), jRollback);
               }catch (Exception ex){
                   ex.printStackTrace();
               }
           }
           SortListObject slo = null;
           for(JSONObject jobj :  deleteList){
               // Rebuilds each list entry from the JSON, using the rollback add time as key and
               // the rollback id as objid.
               slo = new SortListObject();
               slo.setKey(InventoryRollbackUtils.getRollbackAddTime(jobj));
               slo.setObjid(InventoryRollbackUtils.getRollbackId(jobj));
               oneMerIdInvRollbackList.delete(slo);
           }
           // The merchant leaves the doing list only after all its operations are gone.
           if(oneMerIdInvRollbackList.getSize() == 0){
               merIdSortList.delete(merIdSortListObject);
           }
       }catch (Exception ex){
           // Logged at info level; run then goes on to the next merchant.
           ex.printStackTrace();
           log.info(ex);
       }
    }
    /**
     * 根据不同的操作类型获取IInventoryRollbackOperate接口的实现类
     * @param inventoryOperateType
     * @return
     * @throws Exception
     */
    public static IInventoryRollbackOperate getInventoryRollbackOperateInstance(InventoryOperateType inventoryOperateType) throws Exception{
        // The bean name is the enum constant's name, so a constant X resolves to bean "X". A null
        // lookup becomes ClassNotFoundException, and a bean of another type fails the cast with
        // ClassCastException.
        Object obj = Environment.getEnv().getBean(inventoryOperateType.name());
        if(obj == null){
            throw new ClassNotFoundException("找不到 "+inventoryOperateType+" 的实现类.");
        }
        return (IInventoryRollbackOperate)obj;
    }
}
