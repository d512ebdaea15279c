/*
 * Stores payment interface definitions as JSON text in the pigeon flex object store, under ids
 * like "payi_<n>", and keeps their ids in one sorted list named "PayInterfaces". Adding and
 * deleting change both the content and that list, while updating rewrites only the content.
 * Parameter edits load a definition, change it through PayInterfaceUtil and save it once, calling
 * IsoneModulesEngine.payInterfaceService rather than this instance.
 */
package net.taltevan.isone.modules.payment.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.payment.IPayInterfaceService;
import net.taltevan.isone.modules.payment.PayInterfaceUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NormalPayInterfaceService implements IPayInterfaceService {
	/**
	 * Supplies the content store, list factory and id generator, so it must be set through
	 * setPigeon before any other method runs.
	 */
	IPigeonEngine pigeon;
	public IPigeonEngine getPigeon() {
		return pigeon;
	}

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}

  // 新建支付接口，如果id存在，则会覆盖
  public String addPayInterface(JSONObject jPayInterface)throws Exception{

    // A blank or absent id gets a fresh one. A given id overwrites any content already saved under
    // it, and the list add below runs in either case.
    String id = jPayInterface.optString("id");
    if(StringUtils.isBlank(id)){
      id = getNewId();
    }
    jPayInterface.put("id", id);
    pigeon.getFlexObjectFactory().saveContent(id, jPayInterface.toString());

    SortListObject sobj = new SortListObject();
    sobj.setObjid(id);
    // Every entry uses the same key built from 100, so deletePayInterface can rebuild a matching
    // entry from the id alone.
    sobj.setKey(CommonTools.getComparableString(100L,5));
    getList().add(sobj);

    return id;
  }

  public void addParameters(String payInterfaceId, JSONArray parameters) throws Exception{
    JSONObject jPayInterface = IsoneModulesEngine.payInterfaceService.getPayInterface(payInterfaceId);

    for (int i = 0; i < parameters.length(); i++){

      JSONObject jObj = parameters.getJSONObject(i);

      // Each element of parameters is applied to the loaded definition in turn, and the result is
      // saved once after the loop.
      PayInterfaceUtil.addParameter(jPayInterface, jObj);
    }

    IsoneModulesEngine.payInterfaceService.updatePayInterface(jPayInterface) ;
  }

  public void deleteParameters(String payInterfaceId, String innerName) throws Exception{
    JSONObject jPayInterface = IsoneModulesEngine.payInterfaceService.getPayInterface(payInterfaceId);

    boolean isOK = PayInterfaceUtil.removeParameter(jPayInterface, innerName);
    // Saves only when removeParameter returns true, so an unknown innerName leaves the stored
    // content as it was.
    if(isOK)
      IsoneModulesEngine.payInterfaceService.updatePayInterface(jPayInterface) ;
  }

  public void deletePayInterface(String id) throws Exception{
    JSONObject jObj = getPayInterface(id);
    // An id with no stored content returns here and leaves the list untouched.
    if(jObj == null){
      return;
    }

    SortListObject sobj = new SortListObject();
    sobj.setObjid(id);
    sobj.setKey(CommonTools.getComparableString(100L,5));
    getList().delete(sobj);

    pigeon.getFlexObjectFactory().saveContent(id, null);
  }

  public void updatePayInterface(JSONObject jPayInterface) throws Exception{
    String id = jPayInterface.optString("id");
    pigeon.getFlexObjectFactory().saveContent(id, jPayInterface.toString());
  }

  public JSONObject getPayInterface(String id) throws Exception{
    String s = pigeon.getFlexObjectFactory().getContent(id);
    JSONObject jObj = null;
    // Blank or missing content yields null, not an empty object.
    if(StringUtils.isNotBlank(s)){
      jObj = new JSONObject(s);
    }
    return jObj;
  }

  public List<JSONObject> getPayInterfaces(List<String> ids) throws Exception{
    List<JSONObject> result = new Vector<JSONObject>();
    if(ids == null || ids.size() == 0) {
      return result;
    }
    List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
    JSONObject jObj = null;
    // Order follows getContents, but blank entries are dropped, so the result can be shorter than
    // ids.
    for(String s : lists){
      if (StringUtils.isBlank(s)) {
        continue;
      }
      jObj = new JSONObject(s);
      result.add(jObj);
    }
    return result;
  }

  public ISortList getList() throws Exception{
    String listName = "PayInterfaces";
    return pigeon.getListFactory().getList(listName, true);
  }
  public ISortList getAllPaymentByPayInterfaceId(String payInterfaceId) throws Exception{
    // For "payi_3" this names the list "payi_3_payments".
    String listName = payInterfaceId + "_payments";
    return pigeon.getListFactory().getList(listName, true);
  }

  public List<JSONObject> getAllPayInterfaces () throws  Exception{
    List<String> ids = Util.getIds(getList().getRange(0,-1));
    return getPayInterfaces(ids);
  }

  public String getNewId() throws Exception{
    return "payi_" + pigeon.getIdGenerator().getId("PayInterface");
  }
}
