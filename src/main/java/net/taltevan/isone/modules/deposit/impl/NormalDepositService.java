/*
 * Keeps each merchant's deposit balance in an atomic integer counter named
 * merchantId_totalDeposit, and logs each change as a JSON record in the flex object store.
 * setTotalDeposit parses the change, writes the new balance, then stamps the record and saves it
 * through addDepositRecord. addDepositRecord then adds the record's id to the list
 * merchantId_depositRecords via add2List and updatePos. Each list entry's current sort key is kept
 * in a separate meta object stored under objId@listName. updatePos, getPos and deleteDepositRecord
 * read that meta object to find or replace the entry.
 */
package net.taltevan.isone.modules.deposit.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.deposit.IDepositService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalDepositService implements IDepositService {

    /**
     * Storage engine injected through setPigeon; every method dereferences it, so it must be set
     * before any other call.
     */
    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

	
	/**
	 * Saves the record under its own id, or under a generated dep_ id when the id is blank. The
	 * record must already carry createTime, because updatePos reads it back from the store.
	 */
	public String addDepositRecord(JSONObject jDepositRecord,
			String merchantId) throws Exception {
		String id = jDepositRecord.optString("id");
        if (StringUtils.isBlank(id)) {
        	id = getNewId();
        }
        
        jDepositRecord.put("id", id);
        pigeon.getFlexObjectFactory().saveContent(id, jDepositRecord.toString());
		
		// Must follow saveContent, since updatePos loads the stored record to build the sort key.
		add2List(id,merchantId);
		
		return id;
	}
    /**
     * Inserts the id at priority 100, the same value getPos reports for unlisted ids. Failures are
     * printed and dropped, so a record can be saved yet be absent from the list.
     */
    public void add2List(String objId,String merchantId) {
	    try{
            String listName = getListName(merchantId);
	        updatePos(objId,100,listName);
	    }catch(Exception e){
	    	e.printStackTrace();
	    }   
	}
   @Override
	public void deleteDepositRecord(String objId,String merchantId) throws Exception {

            String listName = getListName(merchantId);
            // The meta object holds the entry's current key; without it the list entry cannot be
            // located, so nothing is removed.
            JSONObject meta = CommonTools.getObject(objId + "@" + listName, pigeon.getFlexObjectFactory());
            if (meta == null) {
                return;
            }

            String key = meta.getString("pos");

            SortListObject sobj = new SortListObject();
            sobj.setObjid(objId);
            sobj.setKey(key);
          
            ISortList list = pigeon.getListFactory().getList(listName, true);
            list.delete(sobj);
            // Saving null clears the meta object; the record content stored under objId itself is
            // left in place.
            pigeon.getFlexObjectFactory().saveContent(objId + "@" + listName, null);
        }
	
	public void updateDepositRecord(JSONObject jDepositRecord)
			throws Exception {
		String id = jDepositRecord.optString("id");
		pigeon.getFlexObjectFactory().saveContent(id, jDepositRecord.toString());
	}

	@Override
	public void updatePos(String objId, int pos,String listName) throws Exception {
		
		 JSONObject sourceObj = CommonTools.getObject(objId, pigeon.getFlexObjectFactory());
         // createTime is stored as milliseconds in a string; dividing by 1000 gives seconds, e.g.
         // "5000" becomes 5.
         long dateTime = Long.valueOf(sourceObj.optString("createTime"));
            dateTime /= 1000;
            String newKey =  getPosKeyRevertTime(pos,dateTime);
            String oldKey;

            JSONObject meta = CommonTools.getObject(objId + "@" + listName, pigeon.getFlexObjectFactory());
            // With no meta the id is not listed yet, so the old key is empty and the delete below
            // targets an empty key.
            if (meta != null) {
                oldKey = meta.getString("pos");
            } else {
                meta = new JSONObject();
                oldKey = "";
            }

            SortListObject oldObj = new SortListObject();
            SortListObject newObj = new SortListObject();
            oldObj.setKey(oldKey);
            newObj.setKey(newKey);
            oldObj.setObjid(objId);
            newObj.setObjid(objId);

            meta.put("pos", newKey);
            // The meta is saved before the list changes so that it already names the new key.
            pigeon.getFlexObjectFactory().saveContent(objId + "@" + listName, meta.toString());

            ISortList list = pigeon.getListFactory().getList(listName, true);
            // The old entry is removed before the new one is added so the id does not stay listed
            // under two keys.
            list.delete(oldObj);

            list.add(newObj);
		
	}

	@Override
	public JSONObject getDepositRecord(String id) throws Exception {
		 String s = pigeon.getFlexObjectFactory().getContent(id);
	        // Blank or missing content yields null rather than an empty object.
	        if (StringUtils.isBlank(s)) {
	            return null;
	        }
	        else return new JSONObject(s);
	}

	@Override
	public ISortList getList(String merchantId) throws Exception {
		// Same name as getListName builds, so this is the list that add2List fills.
		String listName = merchantId + "_depositRecords";
        return pigeon.getListFactory().getList(listName, true);
	}

	public String getNewId() throws Exception {
		return "dep_" + pigeon.getIdGenerator().getId("DepositRecord");
	}
	
	public String getListName(String merchantId) throws Exception {
		return merchantId + "_depositRecords";
	}
	
	public String getTotalDepositName(String merchantId) throws Exception{
		return merchantId + "_totalDeposit";
	}
	/**
	 * synchronized serialises the read, compute and write of balances for callers of this
	 * instance. Returns "null" when input is missing, "noNum" for unusable or out-of-range
	 * amounts, and "success" otherwise.
	 */
	@Override
	public synchronized String setTotalDeposit(JSONObject jDeposit,String merchantId,String userId) throws Exception {
		if(jDeposit == null){
			return "null";
		}
		String name = getTotalDepositName(merchantId);
		String countStr = jDeposit.optString("transactionMoney");
		if(StringUtils.isBlank(countStr)){
			return "null";
		}
		long oldCount = getTotalDeposit(merchantId);
		// beforeMoney keeps the balance as read before the change.
		jDeposit.put("beforeMoney",String.valueOf(oldCount));
		long alterCount = 0L ;
		// A signed amount such as "-200" fails isNumeric, so its first character is taken as the
		// sign. With a balance of 500, "-200" gives 300 and "+200" gives 700, while "x200" returns
		// "noNum".
		if(!StringUtils.isNumeric(countStr)){//非数字，需首先判断出数值及+-符号
			String symbol = countStr.substring(0, 1);	
			String deposit = countStr.substring(1, countStr.length());
			if(!StringUtils.isNumeric(deposit)){
				return "noNum";
			}
			long count = Long.parseLong(deposit);
			if(symbol.equals("-")){
				alterCount =  oldCount - count;
			}else if(symbol.equals("+")){
				alterCount =  oldCount + count;
			}else{
				return "noNum";
			}
			// alterMoney holds the resulting balance, not the size of the change.
			jDeposit.put("alterMoney",String.valueOf(alterCount));
		}else{
			// Plain digits are added: a balance of 500 with "150" gives 650.
			long count = Long.parseLong(countStr);
			alterCount = oldCount + count;
			jDeposit.put("alterMoney",String.valueOf(alterCount));
		}
		// The counter holds an int, so a result outside int range is rejected before anything is
		// written.
		if(alterCount > Integer.MAX_VALUE || alterCount < Integer.MIN_VALUE){
			return "noNum";
		}
		
		//记录余额
		boolean isOk =  pigeon.getAtom().createAndSet(name, (int)alterCount);
		// If the counter write fails, an exception is thrown and no record is saved. On success,
		// the record gets the current time and the user before it is saved and listed.
		if(isOk){
			//记录操作细目
			 long currentTime = System.currentTimeMillis();
			 jDeposit.put("createTime", String.valueOf(currentTime));
			 jDeposit.put("transactionUser", userId);
			 addDepositRecord(jDeposit, merchantId);
			 }else{
			 throw new Exception("balance could not be stored for " + name);
			 }
		return "success";
	}

	@Override
	public long getTotalDeposit(String merchantId) throws Exception {
        // Any exception while reading the counter yields 0, so a read failure looks the same as a
        // zero balance.
        long deposit = 0;
		try{
			String name = getTotalDepositName(merchantId);
			return   pigeon.getAtom().get(name);
			                     
		}catch(Exception e){
			
		}
		return deposit;
		
	}
    private String getPosKeyRevertTime(int pos, long dateTime) throws Exception {
        // The key is a priority part, then "_", then a time part; getPos parses the part before
        // the first "_" back into the priority.
        String key = CommonTools.getComparableString(pos, 5) + "_" + CommonTools.getRevertComparableString(dateTime, 11);
        return key;
    }

    @Override
    public int getPos(String objId, String listName) throws Exception {
        JSONObject meta = CommonTools.getObject(objId + "@" + listName, pigeon.getFlexObjectFactory());
        // A missing meta object reports 100, the priority add2List uses.
        if (meta == null) {
            return 100;
        }

        String key = meta.getString("pos");
        String[] parts = key.split("_");
        String pos = parts[0];
        int ipos = Integer.parseInt(pos);

        return ipos;
    }

    @Override
    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception {

        List<JSONObject> result = new Vector<JSONObject>();
        if (sortList.size() == 0) {
            return result;
        }

        List<String> objIds = Util.getIds(sortList);

        List<String> lists = pigeon.getFlexObjectFactory().getContents(objIds);
        for (String s : lists) {
            // Blank contents are dropped, or kept as null when keepNull is set so the result lines
            // up with sortList by index.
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
}
