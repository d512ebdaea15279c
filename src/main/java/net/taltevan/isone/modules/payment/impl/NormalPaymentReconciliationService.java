/*
 * Keeps payment reconciliation account files as JSON in the flex object store, under ids like
 * "pay_recon_<n>". Each added file is listed twice, in its interface's list and in
 * "all_account_file_list", using a key built from its creation time. A separate reference object,
 * stored under a merchant/interface/date/type key, names the file's id so the file can be found by
 * those fields. Adds, updates and deletes all queue the id for PaymentReconciliationIndexingTask.
 */
package net.taltevan.isone.modules.payment.impl;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.lucene.task.PaymentReconciliationIndexingTask;
import net.taltevan.isone.modules.payment.IPaymentReconciliationService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalPaymentReconciliationService implements IPaymentReconciliationService {
  /**
   * Must be set through setPigeon before use.
   */
  IPigeonEngine pigeon;


  public String addPaymentAccountFile(JSONObject jAccountFile) throws Exception{
    // 缺省情况下，id系统自动生成。
    // id: 缺省系统自动生成。
    // payInterfaceId: 支付接口id
    // date: 帐单的日期字符串
    // type: 帐单文件类型
    // merchantId: 商户id

    String id = jAccountFile.optString("id");
    if (StringUtils.isBlank(id)) {
      id = getNewId();
    }

    jAccountFile.put("id", id);

    String payInterfaceId = jAccountFile.optString("payInterfaceId");
    String date = jAccountFile.optString("date");
    String type = jAccountFile.optString("type");
    String merchantId = jAccountFile.optString("merchantId");

    long now = System.currentTimeMillis();
    // createTime is saved in the content because deletePaymentAccountFile rebuilds the list key
    // from it. Without it, optLong gives 0 and the rebuilt key would not match the one added here.
    jAccountFile.put("createTime", now);

    pigeon.getFlexObjectFactory().saveContent(id, jAccountFile.toString());

    SortListObject slo = getSortListObj(id, now);

    getPaymentAccountFileList(payInterfaceId).add(slo);
    getAllPaymentAccountFileList().add(slo);

    addIndexQue(id);   // 将id加入索引队列

    // A later file with the same merchant, interface, date and type overwrites this reference, so
    // lookups find the most recently added one.
    addRefKeyObj(payInterfaceId, date, type, merchantId, id);

    return id;
  }

  public JSONObject getPaymentAccountFile(String id) throws Exception{
    if (StringUtils.isBlank(id)) {
      return null;
    }
    String s = pigeon.getFlexObjectFactory().getContent(id);
    if (StringUtils.isBlank(s)) return null;
    return new JSONObject(s);
  }

  public void deletePaymentAccountFile(String id) throws Exception{
    if (StringUtils.isBlank(id)) {
      return;
    }

    JSONObject obj = getPaymentAccountFile(id);
    if (obj == null) return;

    String payInterfaceId = obj.optString("payInterfaceId");
    String date = obj.optString("date");
    String type = obj.optString("type");
    String merchantId = obj.optString("merchantId");
    long createTime = obj.optLong("createTime");

    SortListObject slo = getSortListObj(id, createTime);

    getAllPaymentAccountFileList().delete(slo);
    getPaymentAccountFileList(payInterfaceId).delete(slo);

    addIndexQue(id);  // 将id加入索引队列

    String key = getRefKey(payInterfaceId, date, type, merchantId);
    // 将对象的内容删除
    pigeon.getFlexObjectFactory().saveContent(id, null);

    // 如果原来的索引键中存放的就是当前正在删除的对象的id,则删除原来的键
    if (StringUtils.isNotBlank(key)) {
      // The reference holds only {"id": ...}. It is cleared only when it still names the file
      // being deleted, so a reference already taken over by a newer file is kept.
      JSONObject refObj = getPaymentAccountFile(key);
      if (refObj != null) {
        if (id.equals(refObj.optString("id"))) {
          pigeon.getFlexObjectFactory().saveContent(key, null);
        }
      }
    }
  }

  public void updatePaymentAccountFile(String id, JSONObject jAccountFile) throws Exception{
    // Null or empty input is ignored. Otherwise the content is replaced whole, but the sort lists
    // and the reference key stay as set at creation, even if date, type or merchant changed.
    if (jAccountFile == null || jAccountFile.length() == 0) {
      return;
    }
    pigeon.getFlexObjectFactory().saveContent(id, jAccountFile.toString());
    addIndexQue(id);  // 将id加入索引队列
  }

  public ISortList getPaymentAccountFileList(String payInterfaceId) throws Exception{
    return getListByName(payInterfaceId + "_" + "account_file_list");
  }

  public ISortList getAllPaymentAccountFileList() throws Exception{
    return getListByName("all_account_file_list");
  }

  public JSONObject getFileByPayInterfaceAndDate(String payInterfaceId, String date, String type, String merchantId) throws Exception{
    // Takes two reads: the reference object under the composite key, then the file it names.
    // Returns null when a required field is blank, the reference is missing, or the file's content
    // is gone.
    String key = getRefKey(payInterfaceId, date, type, merchantId);
    if (StringUtils.isBlank(key)) {
      return null;
    }
    String s = pigeon.getFlexObjectFactory().getContent(key);
    if (StringUtils.isBlank(s)) {
      return null;
    }
    JSONObject keyObj = new JSONObject(s);

    String id = keyObj.optString("id");

    return getPaymentAccountFile(id);
  }

  /**
   * With keepNull true, blank contents become null entries so positions stay aligned with ids;
   * with false they are dropped.
   */
  public List<JSONObject> getListByIds(List<String> ids, boolean keepNull) throws Exception{
    List<JSONObject> result = new ArrayList<JSONObject>();
    if(ids == null || ids.size() == 0) {
      return result;
    }
    List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
    JSONObject jObj = null;
    for(String s : lists){
      if (StringUtils.isBlank(s)) {
        if (keepNull) {
          result.add(null);
        }
        continue;
      }
      jObj = new JSONObject(s);
      result.add(jObj);
    }
    return result;
  }

  private void addRefKeyObj(String payInterfaceId, String date, String type, String merchantId, String id) throws Exception{
    String key = getRefKey(payInterfaceId, date, type, merchantId);
    if (StringUtils.isBlank(key)) {
      return;
    }
    JSONObject obj = new JSONObject();
    obj.put("id", id);
    pigeon.getFlexObjectFactory().saveContent(key, obj.toString());
  }

  private String getRefKey(String payInterfaceId, String date, String type, String merchantId) {
    // payInterfaceId, date and merchantId are required, and type is optional. Merchant "m1",
    // interface "payi_7", date "D" and type "csv" give "m1_payi_7_D_csv"; with a blank type the
    // key is "m1_payi_7_D".
    if (StringUtils.isBlank(payInterfaceId) || StringUtils.isBlank(date) || StringUtils.isBlank(merchantId)) {
      return null;
    }
    String key = merchantId + "_" + payInterfaceId + "_" + date;
    if (StringUtils.isNotBlank(type)) {
      key = key + "_" + type;
    }
    return key;
  }

  public ISortList getListByName(String listName) throws Exception{
    if (StringUtils.isBlank(listName)) {
      return null;
    }
    return pigeon.getListFactory().getList(listName, true);
  }

  public String getNewId() throws Exception{
    return "pay_recon_" + pigeon.getIdGenerator().getId("PaymentReconciliation");
  }

  private SortListObject getSortListObj(String objId, long createTime) throws Exception {
    SortListObject slo = new SortListObject();
    slo.setObjid(objId);
    slo.setKey(getPosKeyRevertCreateTime(createTime, 100));
    return slo;
  }


  private String getPosKeyRevertCreateTime(long createTime, int pos) throws Exception {
    // Cuts createTime to whole seconds, so 5999 ms becomes 5. The key puts the fixed position part
    // (100, width 5) first, then the seconds in reverted comparable form at width 11, so newer
    // files sort ahead.
    long time = createTime / 1000L;
    return CommonTools.getComparableString(pos, 5) + "_" + CommonTools.getRevertComparableString(time,11);
  }

  public void addIndexQue(String id) throws Exception{
    PaymentReconciliationIndexingTask.addTaskQue(id);
  }


  public IPigeonEngine getPigeon() {
    return pigeon;
  }

  public void setPigeon(IPigeonEngine pigeon) {
    this.pigeon = pigeon;
  }
}
