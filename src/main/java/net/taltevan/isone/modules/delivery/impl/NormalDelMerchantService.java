/*
 * Manages a merchant's delivery-carrier records. Each record is a JSON object kept in the pigeon
 * flex-object store under its id, and that id is also indexed in two sorted lists: one per
 * merchant and one per platform carrier, both keyed by a string derived from the record's "pos".
 * addDelMerchant, deleteDelMerchant and updatePos keep the stored object and both lists in step,
 * so each must rebuild the same key from "pos" that was used when the entry was added. Deleting a
 * record stores its id in a per-merchant recycle object keyed by carrier id, and a later add for
 * that carrier with no id reuses it. Read methods load ids from the merchant list, fetch contents
 * in bulk and attach the platform carrier, while getDeliveryInfoByBill passes a parameter object
 * to a class named in the carrier record.
 */
package net.taltevan.isone.modules.delivery.impl;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.functions.order.OrderFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.delivery.DeliveryDetail;
import net.taltevan.isone.modules.delivery.IDelMerchantService;
import net.taltevan.isone.modules.delivery.PlatformDelMerchantUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.payment.PayInterfaceUtil;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NormalDelMerchantService implements IDelMerchantService {
    /**
     * Every storage, list and id call goes through this engine, so setPigeon must run before any
     * other method.
     */
    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }


    /* 增加一个物流商
     */
    public String addDelMerchant(JSONObject jDelMerchant, String merchantId, String deliveryMerchantId)
            throws Exception {
        String id = jDelMerchant.optString("id");
        // A blank id means a new record. It takes the id last recycled for this carrier under this
        // merchant, or a freshly generated one.
        if (StringUtils.isBlank(id)) {

            JSONObject jMerRecycle = getRecycleObj(merchantId);
            // 从json对象recycle中，找出旧有物流商id，从而延续旧id
            id = jMerRecycle.optString(deliveryMerchantId);
            // optString yields "" when the carrier was never deleted for this merchant, which
            // leads to a new id.
            if (StringUtils.isBlank(id)) {
                // 生成id
                id = getNewId();
            }
        }
        jDelMerchant.put("id", id);
        int pos = jDelMerchant.optInt("pos");
        // optInt gives 0 when "pos" is missing or not numeric, so 0 counts as unset and becomes
        // 100. The stored "100" is a string, which optInt and getInt in the other methods still
        // parse as 100.
        if (pos == 0) {
            jDelMerchant.put("pos", "100");
            pos = 100;
        }
        // Content is written before the list entries are added, so any id found in either list
        // already has stored content.
        pigeon.getFlexObjectFactory().saveContent(id, jDelMerchant.toString());
        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        // deleteDelMerchant and updatePos rebuild this key with the same width 5. If they produced
        // a different key, their delete would miss this entry and leave it in the list.
        sobj.setKey(CommonTools.getComparableString(pos, 5));
        //保存在商户物流商中
        getList(merchantId).add(sobj);
        //保存在平台物流商中
        IsoneModulesEngine.flatformDelMerchantService.getAllDelMerchantByDeliveryMerchantId(deliveryMerchantId).add(sobj);
        return id;
    }

    /* 删除一个物流商
    */
    public void deleteDelMerchant(String id) throws Exception {
        JSONObject jObj = getDelMerchant(id);
        // An unknown id makes deletion a no-op.
        if (jObj == null) {
            return;
        }

        // Both ids come from the stored object, not from addDelMerchant's arguments, so the object
        // passed to add must already carry "merchantId" and "deliveryMerchantId".
        String merchantId = jObj.optString("merchantId");
        String deliveryMerchantId = jObj.optString("deliveryMerchantId");


        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        // getInt throws when "pos" is absent or non-numeric. Records made by addDelMerchant always
        // have one.
        sobj.setKey(CommonTools.getComparableString(jObj.getInt("pos"), 5));
        // 从商户物流列表中删除
        getList(merchantId).delete(sobj);
        // 从平台物流列表中删除
        IsoneModulesEngine.flatformDelMerchantService.getAllDelMerchantByDeliveryMerchantId(deliveryMerchantId).delete(sobj);
        // Only the list entries are removed and the stored content stays. Recording the id here
        // lets a later add for the same carrier reuse it.
        saveOneRecycle(merchantId, deliveryMerchantId, id);

    }

    /* 更新物流商位置
     */
    public void updatePos(String id, int pos) throws Exception {
        JSONObject jObj = getDelMerchant(id);
        if (jObj != null) {
            String merchantId = jObj.optString("merchantId");
            ISortList sortList = getList(merchantId);
            // Defaults to 100 when "pos" is blank, matching addDelMerchant's default, so the
            // delete below targets the key the entry was added with.
            int oldPos = 100;
            if (StringUtils.isNotBlank(jObj.optString("pos"))) {
                oldPos = jObj.optInt("pos");
            }

            SortListObject oldObj = new SortListObject();
            oldObj.setObjid(id);
            oldObj.setKey(CommonTools.getComparableString(oldPos, 5));
            // Example: stored pos "7" and new pos 3. The entry keyed from 7 is removed and one
            // keyed from 3 is added, first here and then in the platform list.
            sortList.delete(oldObj);
            SortListObject newObj = new SortListObject();
            newObj.setObjid(id);
            newObj.setKey(CommonTools.getComparableString(pos, 5));
            sortList.add(newObj);
            String deliveryMerchantId = jObj.optString("deliveryMerchantId");
            IsoneModulesEngine.flatformDelMerchantService.getAllDelMerchantByDeliveryMerchantId(deliveryMerchantId).delete(oldObj);
            IsoneModulesEngine.flatformDelMerchantService.getAllDelMerchantByDeliveryMerchantId(deliveryMerchantId).add(newObj);
            // The stored "pos" is updated last, so a later delete or move rebuilds the new key.
            jObj.put("pos", String.valueOf(pos));
            updateDelMerchant(jObj);
        }
    }

    /* 更新一个物流商
     */
    public void updateDelMerchant(JSONObject jDelMerchant) throws Exception {
        String id = jDelMerchant.optString("id");
        // Overwrites the whole content and leaves the lists untouched. A change of "pos" made only
        // through this method would no longer match the list keys, so moves go through updatePos.
        pigeon.getFlexObjectFactory().saveContent(id, jDelMerchant.toString());
    }

    /* 获取一个物流商对象
     */
    public JSONObject getDelMerchant(String id) throws Exception {
        String s = pigeon.getFlexObjectFactory().getContent(id);
        JSONObject jObj = null;
        // Returns null when nothing, or only a blank string, is stored under the id.
        if (StringUtils.isNotBlank(s)) {
            jObj = new JSONObject(s);
        }
        return jObj;
    }

    /* 获取一个商户下所有物流商
     */
    //读取商户使用的所有物流商内容，每个内容都包含“物流—》商户物流—》商户”关系信息
    public List<JSONObject> getDelMerchants(String merchantId) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();

        ISortList isLists = IsoneModulesEngine.delMerchantService.getList(merchantId);
        List<SortListObject> lst = isLists.getRange(0, -1);
        // keepNull is false, so list ids whose content is missing are dropped.
        List<JSONObject> lists = getListData(lst, false);

        List<String> deliveryMerchantIdList =
        new Vector<String>(lists.size());
        for (JSONObject jDelMerchant : lists) {
            deliveryMerchantIdList.add(jDelMerchant.optString("deliveryMerchantId"));
        }
        List<JSONObject> deliveryMerchantList = 
        IsoneModulesEngine.flatformDelMerchantService.getDeliveryMerchants(deliveryMerchantIdList);
        // Indexes the fetched platform carriers by their "id" so each record can be joined without
        // a nested scan.
        Map<String,JSONObject> deliveryMerchantId2Object = new ConcurrentHashMapExt<String, JSONObject>();
        for (JSONObject jDeliveryMerchant : deliveryMerchantList) {
            deliveryMerchantId2Object.put(jDeliveryMerchant.optString("id"), jDeliveryMerchant);
        }
        JSONObject jDeliveryMerchant = null;
        for (JSONObject jDelMerchant : lists) {
            jDeliveryMerchant = 
            deliveryMerchantId2Object.get(jDelMerchant.optString("deliveryMerchantId"));
            // Records whose platform carrier was not returned are left out of the result.
            if (jDeliveryMerchant == null) {
                continue;
            }
            // Mutates the loaded record by embedding the full carrier object under
            // "deliveryMerchant".
            jDelMerchant.put("deliveryMerchant", jDeliveryMerchant);
            result.add(jDelMerchant);
        }
        return result;
    }

    /* 返回一个物流商List下的内容
     */
    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception {
        // An empty list skips the bulk fetch.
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

    /* 按id列表返回物流商内容
    */
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (ids.size() == 0) {
            return result;
        }
        // One bulk read for all ids, in list order.
        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
        for (String s : lists) {
            if (StringUtils.isBlank(s)) {
                // With keepNull the result stays aligned with the ids. Example: ids [a,b,c] with b
                // blank gives [A,null,C], or [A,C] without keepNull.
                if (keepNull) {
                    result.add(null);
                }
            } else {
                result.add(new JSONObject(s));
            }
        }
        return result;
    }

    /* 取得商户物流商列表List
     */
    public ISortList getList(String merchantId) throws Exception {
        // The merchant's sorted list name is the prefix plus merchantId.
        String listName = "DelMerchants_" + merchantId;
        return pigeon.getListFactory().getList(listName, true);
    }

    /* 生成一个新的id
     */
    public String getNewId() throws Exception {
        // Ids carry the "dm_" prefix followed by the generator's next value for the "DelMerchant"
        // sequence.
        return "dm_" + pigeon.getIdGenerator().getId("DelMerchant");
    }

    // 判断一个商户是否已有某个物流商
    public boolean checkMerchantHasUseDeliveryMerchant(String merchantId, String deliveryMerchantId) throws Exception {

        JSONObject jDelMerchant = getMerchantHasUseDeliveryMerchant(merchantId, deliveryMerchantId);

        return (jDelMerchant != null);
    }

    public JSONObject getMerchantHasUseDeliveryMerchant(String merchantId, String deliveryMerchantId) throws Exception {

        //取得商户物流商列表
        ISortList isLists = IsoneModulesEngine.delMerchantService.getList(merchantId);

        // Only the range from 0 to 1000 of the merchant list is scanned, and the first record
        // matching the carrier wins.
        List<SortListObject> lst = isLists.getRange(0, 1000);

        List<JSONObject> listData = IsoneModulesEngine.delMerchantService.getListData(lst, false);

        for (JSONObject jObj : listData) {
            if (jObj != null) {
                String pid = jObj.optString("deliveryMerchantId");
                // optString returns "" for a missing field, so equals is called on a non-null
                // string.
                if (pid.equals(deliveryMerchantId)) {
                    return jObj;
                }

            }
        }

        return null;
    }

    /**
     * 获取商户使用的物流商所用接口参数：
     * 物流商使用自己的配置的参数————接口参数———接口模板参数，没有不需要继承参数。
     * 物流商使用继承某一支付类型的接口参数,不判断是否有使用接口参数。
     */
    public ConcurrentHashMapExt getParameterByPaymentId(String delMerchantId) throws Exception {
        // Any exception below is printed, and whatever entries were added before it are returned.
        ConcurrentHashMapExt hm = new ConcurrentHashMapExt();
        try {

            //商户使用的物流商对象
            JSONObject merchantPayment = getDelMerchant(delMerchantId);
            // An unknown record yields an empty map.
            if (merchantPayment == null) {
                return hm;
            }

            //物流商使用接口
            String payInterfaceId = merchantPayment.optString("payInterfaceId");
            //使用继承参数
            String isInheritHeadMerchant = merchantPayment.optString("isInheritHeadMerchant");
            JSONObject jPayInterface = IsoneModulesEngine.payInterfaceService.getPayInterface(payInterfaceId);
            //物流商使用接口的参数列表
            List<JSONObject> jParameters = PayInterfaceUtil.getPayInterfaceParameters(jPayInterface);
            //物流商使用自己的配置的参数
            if (isInheritHeadMerchant.equals("N")) {
                for (int i = 0; i < jParameters.size(); i++) {
                    JSONObject jParameter = jParameters.get(i);
                    String type = jParameter.optString("type");
                    //接口参数
                    if (type.equals("0")) {
                        String key = jParameter.optString("innerName");
                        String defaultValue = jParameter.optString("defaultValue");
                        hm.put(key, defaultValue);
                    }
                }
                //物流商参数列表
                JSONObject jPaymentParameters = PaymentUtil.getParameters(merchantPayment);
                if (jPaymentParameters != null) {
                    Map ms = jPaymentParameters.getObjectMap();
                    Iterator it = ms.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry entry = (Map.Entry) it.next();
                        JSONObject value = (JSONObject) entry.getValue();
                        // Null parameter entries are skipped. A non-JSONObject value throws
                        // ClassCastException, which the outer catch absorbs.
                        if (value == null) {
                            continue;
                        }
                        String key = value.optString("innerName");
                        String defaultValue = value.optString("value");
                        hm.put(key, defaultValue);
                    }
                }

            }//物流商使用继承参数
            else if (isInheritHeadMerchant.equals("Y")) {

                for (int i = 0; i < jParameters.size(); i++) {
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

    /**
     * 获取系统参数HashMap<key,value>
     */
    public ConcurrentHashMapExt getSystemParameterMap(String merchantId, String columnId) throws Exception {
        ConcurrentHashMapExt hm = new ConcurrentHashMapExt();
        JSONObject jArgument = IsoneModulesEngine.sysArgumentService.getSysArgument(merchantId, columnId);
        if (jArgument != null) {
            // When two argument values share a key, the later one overwrites the earlier.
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

    public JSONObject getRecycleObj(String merId) throws Exception {

        // 读取merId对应的json对象--recycle
        String recycleObjKey = pigeon.getFlexObjectFactory().getContent(getMerRecycleKey(merId));
        // An empty object is returned when nothing is stored, so callers can call optString
        // without a null check.
        if (StringUtils.isBlank(recycleObjKey)) {
            return new JSONObject();
        } else {
            return new JSONObject(recycleObjKey);
        }
    }

    /**
     * 保存老商户物流的ID。（缓存以删除老商户物流ID）
     */
    public JSONObject saveOneRecycle(String merId, String deliveryMerchantId, String delMerchantId) throws Exception {

        // 读取merId对应的json对象--recycle
        JSONObject jRecycleObj = getRecycleObj(merId);

        // Holds one id per carrier, so a later deletion for the same carrier overwrites the
        // earlier id.
        jRecycleObj.put(deliveryMerchantId, delMerchantId);

        // 保存在flexObject
        pigeon.getFlexObjectFactory().saveContent(getMerRecycleKey(merId), jRecycleObj.toString());
        return jRecycleObj;

    }

    // 每个商户用一个key，保存老商户物流id（key:merId，value:json对象）
    private String getMerRecycleKey(String merId) {

        return "MerRecyclePayments_" + merId;
    }

    public JSONObject getDeliveryMerchantByDelMerchantId(String delMerchantId) throws Exception {

        JSONObject jDelMerchant = IsoneModulesEngine.delMerchantService.getDelMerchant(delMerchantId);
        String deliveryMerchantId="";
        JSONObject jDeliveryMerchant=null;
        // Returns null when the record is missing. Otherwise the carrier is looked up by the
        // record's "deliveryMerchantId".
        if (jDelMerchant!=null){
        	deliveryMerchantId = jDelMerchant.optString("deliveryMerchantId");
        	jDeliveryMerchant=IsoneModulesEngine.flatformDelMerchantService.getDeliveryMerchant(deliveryMerchantId);
        }
        return jDeliveryMerchant;

    }

	@Override
	public JSONArray getDeliveryInfoByBill(String delMerchantId,
			String orderId,String bill, String verifyCode, String sessionId) throws Exception {
		
		JSONObject jDeliverMerchant=IsoneModulesEngine.delMerchantService.getDeliveryMerchantByDelMerchantId(delMerchantId);
	    List<JSONObject> values=PlatformDelMerchantUtil.getDeliveryMerchantParameters(jDeliverMerchant);
        if (jDeliverMerchant!=null){
        	//取得orderId的sellerId
        	JSONObject jOrder=OrderFunction.getOrder(orderId);
        	String sellerId="";
        	// sellerId stays "" when the order is not found.
        	if (jOrder!=null){
        		sellerId=OrderUtil.getSellerId(jOrder);
        	}
        	
        	JSONObject jDeliveryInfo=new JSONObject();
        	// Parameter defaults are written first, so the fixed keys put below overwrite any
        	// parameter with the same innerName.
        	for (JSONObject value:values){
        		String innerName=value.optString("innerName");
        		String defaultValue=value.optString("defaultValue");
        		jDeliveryInfo.put(innerName, defaultValue);
        	}
        	
        	jDeliveryInfo.put("orderId", orderId);
        	//物流单号
        	jDeliveryInfo.put("bill", bill);
        	
			jDeliveryInfo.put("verifyCode", verifyCode);
			jDeliveryInfo.put("sessionId", sessionId);
			
			//电话
			String deliveryMerchantTelphone=jDeliverMerchant.optString("deliveryMerchantTelphone");
			jDeliveryInfo.put("deliveryMerchantTelphone", deliveryMerchantTelphone);
			
			jDeliveryInfo.put("delMerchantId", delMerchantId);
	      //订单卖家的id
			jDeliveryInfo.put("sellerId", sellerId);
			
			String deliveryMerchantAPI=jDeliverMerchant.optString("deliveryMerchantAPI");
			// With no implementation class named on the carrier, no lookup is attempted and null
			// is returned.
			if (StringUtils.isBlank(deliveryMerchantAPI)){
				return null;
			}
			// Reflection needs a class on the classpath with an accessible no-argument constructor
			// that implements DeliveryDetail. Otherwise an exception propagates to the caller.
			DeliveryDetail zto=(DeliveryDetail)Class.forName(deliveryMerchantAPI).newInstance();
			return zto.getDeliveryDetail(jDeliveryInfo);
        }
    
		return null;
	}

    

}
