/*
 * Records a merchant's opening logs and uses them to set the merchant's grade. Each log is stored
 * as JSON content under its id, and the id is also added to a per-merchant sort list, so reads
 * walk the list and load each id's content. doByOpenLogs reads that list, closes expired logs,
 * queues future ones and applies the newest current log's grade, or a default grade when none is
 * current. The pigeon engine must be injected through setPigeon before any method runs.
 */
package net.taltevan.isone.modules.merchant.impl;

import java.sql.Timestamp;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.merchant.IMerchantOpenLogsService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalMerchantOpenLogsService  implements IMerchantOpenLogsService {

	 /**
	  * Storage engine that supplies the content store, list store and id generator used by every
	  * method here.
	  */
	 IPigeonEngine pigeon;
	    
	    public IPigeonEngine getPigeon() {
			return pigeon;
		}

		public void setPigeon(IPigeonEngine pigeon) {
			this.pigeon = pigeon;
		}
		

	@Override
	public String addMerchantOpenLog(JSONObject jMerchantOpenLog) throws Exception {
		String id=jMerchantOpenLog.optString("id");
		if(StringUtils.isBlank(id)){
			id=getNewId();
		}
		// Written back so the stored content carries its own id, which updateMerchantOpenLog later
		// reads to overwrite it.
		jMerchantOpenLog.put("id", id);
		SortListObject sobj=new SortListObject();
		sobj.setObjid(id);
		sobj.setKey(CommonTools.getRevertComparableString(100,10));
		// getString throws when "mid" is absent, before anything is saved. If the content save
		// below fails, the list entry stays but is pruned by getMerchantOpenLogsList.
		this.getList(jMerchantOpenLog.getString("mid")).add(sobj);
		pigeon.getFlexObjectFactory().saveContent(id, jMerchantOpenLog.toString());
		return id;
	}

	@Override
	public void deleteMerchantOpenLog(String id) throws Exception {
		JSONObject jObj=this.getMerchantOpenLog(id);
		if(jObj==null)return;
		SortListObject sobj=new SortListObject();
		sobj.setObjid(id);
		// The key is built exactly as in addMerchantOpenLog, so the object passed to delete
		// matches the one that was added.
		sobj.setKey(CommonTools.getRevertComparableString(100,10));
		getList(jObj.getString("mid")).delete(sobj);
		// Saving null content makes getMerchantOpenLog return null for this id from now on.
		pigeon.getFlexObjectFactory().saveContent(id, null);
	}

	@Override
	public void updateMerchantOpenLog(JSONObject jMerchantOpenLog)
			throws Exception {
		String id=jMerchantOpenLog.optString("id");
		// Only the content is replaced; the merchant's list is left as is, so a changed "mid" does
		// not move the log to another list.
		pigeon.getFlexObjectFactory().saveContent(id,jMerchantOpenLog.toString());
	}

	@Override
	public JSONObject getMerchantOpenLog(String id) throws Exception {
		String s = pigeon.getFlexObjectFactory().getContent(id);
		// Deleted or never-saved ids read as blank and are reported as null.
		if (StringUtils.isBlank(s)) {
            return null;
        }
        return new JSONObject(s);
	}
	
	@Override
	public ISortList getList(String merId) throws Exception {
		// Each merchant has its own list, e.g. merchant "m1" uses "m1_openlogs".
		String listName=merId+"_openlogs";
		return pigeon.getListFactory().getList(listName, true);
	}

	@Override
	public List<JSONObject> getMerchantOpenLogsList(String merId)
			throws Exception {
		ISortList slist = this.getList(merId);
    	// Reads every entry from position 0 up to the list's size.
    	List<SortListObject> lst = slist.getRange(0, (int) slist.getSize()); 
        Vector<JSONObject> result = new Vector<JSONObject>();
        for (SortListObject sobj : lst) {
            String colId = sobj.getObjid();
            JSONObject jcolumn = getMerchantOpenLog(colId);
            // List entries whose content is gone are removed here, so the list heals itself on
            // each read.
            if(jcolumn==null){
            	slist.delete(sobj);
            	continue;
            }
            result.add(jcolumn);
        }
        return result;
	}
	
	 public String getNewId() throws Exception{
	        // Ids look like "moLog_" plus the generator's next value for the "MerchantOpenLog"
	        // sequence.
	        return "moLog_"+ pigeon.getIdGenerator().getId("MerchantOpenLog");
	    }

	@Override
	public boolean doByOpenLogs(String merId) {
		 boolean isOK=false;
		try {
			long curTime = System.currentTimeMillis();
			List<JSONObject> openLogs = this.getMerchantOpenLogsList(merId);
			// 没有开通记录，还原为普通商家
			if (openLogs.size() == 0) {
				String merchantGrade = "col_merGrade_100";
				long validEndTime = DateUtil.getLongDate("2099-12-31 23:59:59").getTime();
				String validTime = String.valueOf(curTime) + "," + String.valueOf(validEndTime);
				IsoneModulesEngine.merchantService.noversionUpdateMerchantGrade(merId, merchantGrade, validTime);
				return true;
			}
			// 有开通记录，检查开通状态开通中（过期最新判断）
			List<JSONObject> tempOpenLogs = new Vector<JSONObject>();
			List<JSONObject> validOpenLogs = new Vector<JSONObject>();
			for (int i = 0; i < openLogs.size(); i++) {
				JSONObject openLog = openLogs.get(i);
				// Only logs in state "1" are considered; logs already closed with "0" are ignored.
				if (openLog.optString("state").equals("1")) {
					tempOpenLogs.add(openLog);
				}
			}
			for (int i = 0; i < tempOpenLogs.size(); i++) {
				JSONObject openLog = tempOpenLogs.get(i);
				// A missing or non-numeric time makes parseLong throw, which ends the run through
				// the outer catch.
				long beginTime = Long.parseLong(openLog.optString("beginTime"));
				long endTime = Long.parseLong(openLog.optString("endTime"));
				// 过期的－关闭
				if (endTime < curTime) {
					openLog.put("state", "0");
					// Persisting state "0" keeps this log out of later runs.
					this.updateMerchantOpenLog(openLog);
				} else if (beginTime > curTime) {
					// 未生效状态，加入任务队列
					try {
						String yyyymmdd = DateUtil.getStringDate(new Timestamp(beginTime), "yyyyMMdd");
						// The merchant is queued for the day the log starts, so it is processed
						// again then; queueing errors are ignored.
						IsoneModulesEngine.dateQueueService.addQueue("MerchantOpenQue", yyyymmdd,merId);
					} catch (Exception ex) {
						
					}
				} else {// 在有效期内的记录
					validOpenLogs.add(openLog);
				}
			}
			// 没有有效商家版本
			if(validOpenLogs.size()==0){
				String merchantGrade = "col_merGrade_100";
				long validEndTime = DateUtil.getLongDate("2099-12-31 23:59:59").getTime();
				String validTime = String.valueOf(curTime) + "," + String.valueOf(validEndTime);
				IsoneModulesEngine.merchantService.noversionUpdateMerchantGrade(merId, merchantGrade, validTime);
				return true;
			}
			// The current log with the largest createTime wins; with createTimes 10 and 20 the
			// second is chosen, and on a tie the earlier one in the list stays.
			JSONObject okOpenLog=validOpenLogs.get(0);
			if(validOpenLogs.size()>1){
				for (int i = 1; i < validOpenLogs.size(); i++) {
					JSONObject openLog = validOpenLogs.get(i);
					long createTime1=Long.parseLong(okOpenLog.optString("createTime"));
					long createTime2=Long.parseLong(openLog.optString("createTime"));
					if(createTime2>createTime1){
						okOpenLog=openLog;
					}
				}
			}
			//更新商家等级
			String merchantGrade=okOpenLog.optString("merchantGradeId");
			long endTime=Long.parseLong(okOpenLog.optString("endTime"));
			// Unlike the default-grade branches, which use the current time and a fixed far end,
			// the validity here is the chosen log's own begin and end.
			String validTime = okOpenLog.optString("beginTime") + "," + okOpenLog.optString("endTime");
			IsoneModulesEngine.merchantService.noversionUpdateMerchantGrade(merId, merchantGrade, validTime);
			//加入任务队列
			try{
				 String yyyymmdd = DateUtil.getStringDate(new Timestamp(endTime), "yyyyMMdd");
				 // Queued for the day the chosen log ends, so its expiry is handled by a later
				 // run.
				 IsoneModulesEngine.dateQueueService.addQueue("MerchantOpenQue",yyyymmdd,merId);
			 }catch (Exception ex) {
					
			}
			isOK=true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isOK;
	}
	
}
