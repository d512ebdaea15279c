/*
 * Manages each merchant's payment methods, stored as JSON strings in the pigeon flex object store
 * under their id. Each method is indexed twice: in the per-merchant sorted list
 * "MerchantPayments_<merchantId>" and in the pay interface service's list for its payInterfaceId.
 * Both index entries carry a sort key built from the record's pos. Deleting a method removes only
 * its two index entries and records its id in a per-merchant recycle object keyed by
 * payInterfaceId, so adding the same interface again reuses that id. The query methods read the
 * merchant's list, load the JSON records, fetch their pay interfaces in one batch and join or
 * filter on payInterfaceId.
 */
package net.taltevan.isone.modules.payment.impl;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.payment.IMerchantPaymentService;
import net.taltevan.isone.modules.payment.PayInterfaceUtil;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Every storage call goes through pigeon, which is set only through setPigeon, so that setter must
 * run before any other method is called.
 */
public class NormalMerchantPaymentService  implements IMerchantPaymentService {

	IPigeonEngine pigeon;

	public IPigeonEngine getPigeon() {
		return pigeon;
	}

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}
	
	@Override
	public String addMerchantPayment(JSONObject jMerchantPayment, String merchantId, String payInterfaceId) throws Exception {
		String id = jMerchantPayment.optString("id");
		if (StringUtils.isBlank(id) || id.equals("0")) {
			JSONObject jMerRecycle = this.getRecycleObj(merchantId);
			id = jMerRecycle.optString(payInterfaceId);
			if (StringUtils.isBlank(id)) {
				id = getNewId();
			}
		}
		jMerchantPayment.put("id", id);
		// A missing or zero pos becomes 100, stored as the string "100"; optInt and getInt read
		// either form back as a number.
		int pos = jMerchantPayment.optInt("pos");
		if (pos == 0) {
			jMerchantPayment.put("pos", "100");
			pos = 100;
		}
		pigeon.getFlexObjectFactory().saveContent(id, jMerchantPayment.toString());
		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		// The sort key is CommonTools.getComparableString(pos, 5); deleteMerchantPayment and
		// updatePos rebuild the key from the stored pos, so the stored pos must stay equal to the
		// one used here or their deletes will not match this entry.
		sobj.setKey(CommonTools.getComparableString(pos, 5));
		this.getList(merchantId).add(sobj);
		IsoneModulesEngine.payInterfaceService.getAllPaymentByPayInterfaceId(payInterfaceId).add(sobj);
		return id;
	}
	
	@Override
	public void deleteMerchantPayment(String id) throws Exception {
		// A missing record returns quietly. getInt("pos") throws if the stored JSON has no numeric
		// pos. The content itself stays in the store; only the two index entries are removed, and
		// the id goes into the recycle object.
		JSONObject jObj = getMerchantPayment(id);
		if (jObj == null) {
			return;
		}
		String merchantId = jObj.optString("merchantId");
		String payInterfaceId = jObj.optString("payInterfaceId");
		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		sobj.setKey(CommonTools.getComparableString(jObj.getInt("pos"), 5));
		this.getList(merchantId).delete(sobj);
		IsoneModulesEngine.payInterfaceService.getAllPaymentByPayInterfaceId(payInterfaceId).delete(sobj);
		saveOneRecycle(merchantId, payInterfaceId, id);
	}
	
	@Override
	public void updatePos(String id, int pos) throws Exception {
		JSONObject jObj = getMerchantPayment(id);
		if (jObj != null) {
			String merchantId = jObj.optString("merchantId");
			String payInterfaceId = jObj.optString("payInterfaceId");
			ISortList sortList = getList(merchantId);
			int oldPos = 100;
			if (StringUtils.isNotBlank(jObj.optString("pos"))) {
				oldPos = jObj.optInt("pos");
			}
			SortListObject oldObj = new SortListObject();
			oldObj.setObjid(id);
			oldObj.setKey(CommonTools.getComparableString(oldPos, 5));
			sortList.delete(oldObj);
			IsoneModulesEngine.payInterfaceService.getAllPaymentByPayInterfaceId(payInterfaceId).delete(oldObj);
			SortListObject newObj = new SortListObject();
			newObj.setObjid(id);
			newObj.setKey(CommonTools.getComparableString(pos, 5));
			sortList.add(newObj);
			IsoneModulesEngine.payInterfaceService.getAllPaymentByPayInterfaceId(payInterfaceId).add(newObj);
			jObj.put("pos", String.valueOf(pos));
			this.updateMerchantPayment(jObj);
		}
	}
	
	@Override
	public void updateMerchantPayment(JSONObject jMerchantPayment) throws Exception {
		String id = jMerchantPayment.optString("id");
		pigeon.getFlexObjectFactory().saveContent(id, jMerchantPayment.toString());
	}
	
	@Override
	public JSONObject getMerchantPayment(String id) throws Exception {
		String s = pigeon.getFlexObjectFactory().getContent(id);
		JSONObject jObj = null;
		if (StringUtils.isNotBlank(s)) {
			jObj = new JSONObject(s);
		}
		return jObj;
	}
	

	@Override
	public List<JSONObject> getMerchantSimplePayments(String merchantId) throws Exception {	
		//1.获取商户的支付方式列表（简单）
		ISortList isLists=IsoneModulesEngine.merchantPaymentService.getList(merchantId);
		List<SortListObject> lst=isLists.getRange(0, -1);
		return getListData(lst, false);
		
	}

	@Override
	public List<JSONObject> getMerchantSimplePayments(String merchantId,boolean hasDescription) throws Exception {
		//1.获取商户的支付方式列表（简单）,
		// 构建出的简单的payment
		List<JSONObject>  lists=getMerchantSimplePayments(merchantId);
		if(hasDescription){
			//2.payment中列出所有的payInterfaceId列表
			List<String> payInterfaceIdList = new Vector<String>(lists.size());
		for (JSONObject jPayment : lists) {
			payInterfaceIdList.add(jPayment.optString("payInterfaceId"));
		}
		//3.得到正式的payInterface列表
		List<JSONObject> payInterfaceList= IsoneModulesEngine.payInterfaceService.getPayInterfaces(payInterfaceIdList);
		Map<String, JSONObject> payInterfaceId2Object= new ConcurrentHashMapExt<String, JSONObject>();
		for (JSONObject jPayInterface : payInterfaceList) {
			payInterfaceId2Object.put(jPayInterface.optString("id"), jPayInterface);
		}
		JSONObject jPayInterface=null;
		for (JSONObject jPayment : lists) {
			jPayInterface=payInterfaceId2Object.get(jPayment.optString("payInterfaceId"));
			if(jPayInterface==null){
				continue;
			}
			jPayment.put("payInterfaceDescription", jPayInterface.optString("payInterfaceDescription"));
			jPayment.put("payInterfaceName", jPayInterface.optString("payInterfaceName"));
			jPayment.put("payInterface", jPayInterface);
		 }
		}
		return lists;
	}
	
	
	@Override
	public List<JSONObject> getMerchantPayments(String merchantId) throws Exception {
		List<JSONObject> result=new Vector<JSONObject>();	
		//1.获取商户的支付方式列表（简单）,
		// 构建出的简单的payment
		List<JSONObject>  lists=getMerchantSimplePayments(merchantId);

		//2.payment中列出所有的payInterfaceId列表
		List<String> payInterfaceIdList = new Vector<String>(lists.size());
		for (JSONObject jPayment : lists) {
			payInterfaceIdList.add(jPayment.optString("payInterfaceId"));
		}
		//3.得到正式的payInterface列表
		List<JSONObject> payInterfaceList= IsoneModulesEngine.payInterfaceService.getPayInterfaces(payInterfaceIdList);
		Map<String, JSONObject> payInterfaceId2Object= new ConcurrentHashMapExt<String, JSONObject>();
		for (JSONObject jPayInterface : payInterfaceList) {
			payInterfaceId2Object.put(jPayInterface.optString("id"), jPayInterface);
		}
		
		//4.由payment调整成要求的格式
		JSONObject jPayInterface=null;
		for (JSONObject jPayment : lists) {
			jPayInterface=payInterfaceId2Object.get(jPayment.optString("payInterfaceId"));
			if(jPayInterface==null){
				continue;
			}
			jPayment.put("payInterface", jPayInterface);
			result.add(jPayment);
		 }
		return result;
	}
	

	@Override
	public List<JSONObject> getMerchantThirdPartPayments(String merchantId) throws Exception {
		List<JSONObject> result=new Vector<JSONObject>();	
		ISortList isLists=IsoneModulesEngine.merchantPaymentService.getList(merchantId);
		List<SortListObject> lst=isLists.getRange(0, -1);
		List<JSONObject>  lists=getListData(lst, false);
		List<String> payInterfaceIdList = new Vector<String>(lists.size());
		for (JSONObject jPayment : lists) {
			payInterfaceIdList.add(jPayment.optString("payInterfaceId"));
		}
		List<JSONObject> payInterfaceList= IsoneModulesEngine.payInterfaceService.getPayInterfaces(payInterfaceIdList);
		Map<String, JSONObject> payInterfaceId2Object= new ConcurrentHashMapExt<String, JSONObject>();
		for (JSONObject jPayInterface : payInterfaceList) {
			payInterfaceId2Object.put(jPayInterface.optString("id"), jPayInterface);
		}
		JSONObject jPayInterface=null;
		String isPayOnLine=null;
		String isThirdPart=null;
		for (JSONObject jPayment : lists) {
			jPayInterface=payInterfaceId2Object.get(jPayment.optString("payInterfaceId"));
			if(jPayInterface==null){
				continue;
			}
			String isMerApp = jPayInterface.optString("isMerApp");
			if (isMerApp.equals("N")) {
				continue;
			}
			isPayOnLine=jPayInterface.optString("isPayOnLine");
			isThirdPart=jPayInterface.optString("isThirdPart");
			if(isPayOnLine.equals("Y") && "Y".equals(isThirdPart)){
				jPayment.put("payInterface", jPayInterface);
				result.add(jPayment);
			}
		 }
		return result;
	} 

	@Override
	public List<JSONObject> getMerchantPayOnLinePayments(String merchantId) throws Exception {
		return getMerchantPayments(merchantId,true);

	}

	@Override
	public List<JSONObject> getMerchantPayUnOnLinePayments(String merchantId) throws Exception {
		return getMerchantPayments(merchantId,false);
	}

	
	/**
	 * First collects the ids of interfaces whose isPayOnLine equals "Y" (online) or "N" (offline),
	 * then keeps the payments whose interface is in that list. An interface with any other value,
	 * including a missing one, falls into neither result.
	 */
	private List<JSONObject> getMerchantPayments(String merchantId,boolean payOnLine) throws Exception{
		
		List<JSONObject> result=new Vector<JSONObject>();
		
		//1.找到商户的全部支付方式
		ISortList isLists=IsoneModulesEngine.merchantPaymentService.getList(merchantId);
		List<SortListObject> lst=isLists.getRange(0, -1);
		List<JSONObject>  lists=getListData(lst, false);
		//1.1列出全部支付方式的全部的接口id
		List<String> payInterfaceIdList = new Vector<String>(lists.size());
		for (JSONObject jPayment : lists) {
			payInterfaceIdList.add(jPayment.optString("payInterfaceId"));
		}
		//2.找到全部的支付方式对应的支付接口信息
		List<JSONObject> payInterfaceList= IsoneModulesEngine.payInterfaceService.getPayInterfaces(payInterfaceIdList);
		//3.从支付接口信息中找到符合线上/线下要求的支付接口id
		List<String> onlinePay_payInterfaceIdList=new Vector<String>();
		String isPayOnLine=null;
		Map<String, JSONObject> payInterfaceId2Object= new ConcurrentHashMapExt<String, JSONObject>();
		for (JSONObject jPayInterface : payInterfaceList) {
		    isPayOnLine=jPayInterface.optString("isPayOnLine");
		    if(payOnLine){
		    	if(isPayOnLine.equals("Y")){
		    		onlinePay_payInterfaceIdList.add(jPayInterface.optString("id"));
		    	}
		    }else{
		    	if(isPayOnLine.equals("N")){
		    		onlinePay_payInterfaceIdList.add(jPayInterface.optString("id"));
		    	}
		    }
			//因放在一起，再存一次 
			payInterfaceId2Object.put(jPayInterface.optString("id"), jPayInterface);
		}
	
		JSONObject jPayInterface=null;
		String payInterfaceId=null;
		for (JSONObject jPayment : lists) {
			payInterfaceId=jPayment.optString("payInterfaceId");
			jPayInterface=payInterfaceId2Object.get(payInterfaceId);
			if(jPayInterface==null){
				continue;
			}
			//如果不符合线上/线下要求,跳过
			if(!onlinePay_payInterfaceIdList.contains(payInterfaceId)){
				continue;
			}
			jPayment.put("payInterface", jPayInterface);
			result.add(jPayment);
		}
		return result;
	}

	@Override
	public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception {
		if (sortList.size() == 0) {
			return new Vector<JSONObject>();
		}
		List<String> objIds = new Vector<String>();
		for (SortListObject sobj : sortList) {
			String objId = sobj.getObjid();
			objIds.add(objId);
		}
		return getListDataByIds(objIds, keepNull);
	}
	
	@Override
	public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
		List<JSONObject> result = new Vector<JSONObject>();
		if (ids.size() == 0) {
			return result;
		}
		List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
		for (String s : lists) {
			if (StringUtils.isBlank(s)) {
				if (keepNull) {
					result.add(null);
				}
			} else {
				result.add(new JSONObject(s));
			}
		}
		return result;
	}
	
	@Override
	public ISortList getList(String merchantId) throws Exception {
		String listName = "MerchantPayments_" + merchantId;
		return pigeon.getListFactory().getList(listName, true);
	}

	public String getNewId() throws Exception {
		// Ids are "mpay_" followed by the value the id generator returns for the "MerchantPayment"
		// sequence.
		return "mpay_" + pigeon.getIdGenerator().getId("MerchantPayment");
	}

	@Override
	public JSONObject getPaymentByPayInterface(String merchantId, String payInterfaceId) throws Exception {
		ISortList isLists = IsoneModulesEngine.merchantPaymentService.getList(merchantId);
		List lst;
		lst = isLists.getRange(0, (int)isLists.getSize());
		for (int i = 0; i < lst.size(); i++) {
		    SortListObject slObj = (SortListObject)lst.get(i);
		    String objId = slObj.getObjid();
			//用于检查是否已经使用该payment方式
		    JSONObject jObj = getMerchantPayment(objId);
	    	if(null != jObj) {
	    		String pid = jObj.optString("payInterfaceId");
	    		if(pid.equals(payInterfaceId)) {
	    			return jObj;
	    		}
	    	}
		}
		return null;
	}

	@Override
	public boolean checkMerchantHasUsePayInterface(String merchantId,
			String payInterfaceId) throws Exception {
		JSONObject jPayment=getPaymentByPayInterface(merchantId,payInterfaceId);
		return jPayment!=null;
	}

	
	@Override
	public List<JSONObject> getMerPaymentByPayInterface(String merchantId,List<String> payInterfaceIds) throws Exception{
		List<JSONObject> paymentList=new Vector<JSONObject>();
		ISortList isLists = IsoneModulesEngine.merchantPaymentService.getList(merchantId);
		String interfaceId=null;
		long size=isLists.getSize();
		int start=0;
		List<SortListObject> lst = null;
		while(start<size){
			lst=isLists.getRange(start, 30);
			start+=lst.size();
			List<JSONObject> list=getListData(lst, Boolean.FALSE);
			for (JSONObject jPayment : list) {
				interfaceId=jPayment.optString("payInterfaceId");
				if(payInterfaceIds.contains(interfaceId)){
					paymentList.add(jPayment);
				}
			}
		}
		
		return paymentList;
	}

	@Override
	public boolean merchantHasAppliedPayInterface(String merchantId,
			String payInterfaceId) throws Exception {
		ISortList isLists = IsoneModulesEngine.merchantPaymentService.getList(merchantId);
		String interfaceId=null;
		long size=isLists.getSize();
		int start=0;
		List<SortListObject> lst = null;
		while(start<size){
			lst=isLists.getRange(start, 30);
			start+=lst.size();
			List<JSONObject> list=getListData(lst, Boolean.FALSE);
			for (JSONObject jPayment : list) {
				interfaceId=jPayment.optString("payInterfaceId");
				if(payInterfaceId.equals(interfaceId)){
					return true;
				}
			}
		 }
	
		return false;
	}

	@Override
	public ConcurrentHashMapExt getParameterByPaymentId(String paymentId) throws Exception {
		
		ConcurrentHashMapExt hm = new ConcurrentHashMapExt();
		try {
			JSONObject merchantPayment = getMerchantPayment(paymentId);
			if(merchantPayment == null) return hm;
			String payInterfaceId = merchantPayment.optString("payInterfaceId");
			String isInheritHeadMerchant = merchantPayment.optString("isInheritHeadMerchant");
		JSONObject jPayInterface=IsoneModulesEngine.payInterfaceService.getPayInterface(payInterfaceId);
		List<JSONObject> jParameters = PayInterfaceUtil.getPayInterfaceParameters(jPayInterface);
		
		
		if(isInheritHeadMerchant.equals("N")){
			
		JSONObject jPaymentParameters = PaymentUtil.getParameters(merchantPayment);
		if(jPaymentParameters != null){
			Map ms = jPaymentParameters.getObjectMap();
			
				Iterator it = ms.entrySet().iterator();
				 while (it.hasNext()) {
		            Map.Entry entry = (Map.Entry) it.next();
		            JSONObject value = (JSONObject) entry.getValue();
		            if (value == null) continue;
		            String key = value.optString("innerName");
		            String defaultValue = value.optString("value");
		            hm.put(key, defaultValue);
				 }
		}
		 
		for(int i = 0; i < jParameters.size(); i++){
			JSONObject jParameter = jParameters.get(i);
			String type = jParameter.optString("type");
			if(type.equals("0")){
				String key = jParameter.optString("innerName");
				String defaultValue = jParameter.optString("defaultValue");
				hm.put(key, defaultValue);
			}
		}

		
		}else if(isInheritHeadMerchant.equals("Y")){
		 for(int i = 0; i < jParameters.size(); i++){
				JSONObject jparam = jParameters.get(i);
				String key = jparam.optString("innerName");
				String defaultValue = jparam.optString("defaultValue");
				hm.put(key, defaultValue);
			 }
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
	
		return hm;
		
	}
	
	
	
	@Override
	public ConcurrentHashMapExt getSystemParameterMap(String merchantId,String columnId) throws Exception {
		ConcurrentHashMapExt hm = new ConcurrentHashMapExt();
        JSONObject jArgument = IsoneModulesEngine.sysArgumentService.getSysArgument(merchantId,columnId);
		if(jArgument != null){
			List<JSONObject> lists = SysArgumentUtil.getSysArgumentValues(jArgument);
	        for (int i = 0; i < lists.size(); i++) {
	        	 JSONObject list = lists.get(i);
	        	 String key = list.optString("key");
	             String defaultvalue = list.optString("value");
	             hm.put(key, defaultvalue);
	        	
			}
	    	}
	    return hm;
	}
	
	
	/**
	 * 获取商户的回收对象
	 * @param merId 商户id
	 * @return 如果没有取到，则返回一个新的json
	 * @throws Exception
	 */
	public JSONObject getRecycleObj(String merId) throws Exception{
		String recycleObjKey = pigeon.getFlexObjectFactory().getContent(this.getMerRecycleKey(merId));
		if(StringUtils.isBlank(recycleObjKey)){
			return new JSONObject();
		}
		return new JSONObject(recycleObjKey);
	}
	
	
	
	/**
	 * 插入一份回收的数据
	 * @param merId 商户id
	 * @param payItfId 支付接口id
	 * @param paymentId 支付方式id
	 * @return 更新后的回收对象
	 * @throws Exception
	 */
	public JSONObject saveOneRecycle(String merId, String payItfId, String paymentId) throws Exception{
		// This is a read-modify-write of the whole recycle object, holding one entry per
		// interface; a later delete for the same interface replaces the earlier id.
		JSONObject jRecycleObj = getRecycleObj(merId);
		jRecycleObj.put(payItfId, paymentId);
		pigeon.getFlexObjectFactory().saveContent(getMerRecycleKey(merId), jRecycleObj.toString());
		return jRecycleObj;
	}
	
	
	private String getMerRecycleKey(String merId) {
		return "MerRecyclePayments_" + merId;
	}
	
	
}
