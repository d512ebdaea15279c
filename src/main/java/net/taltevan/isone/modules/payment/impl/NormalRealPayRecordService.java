/*
 * Saves real payment records as JSON in the flex object store, under ids "rPayRec_<n>", and gives
 * each one a 16-character outer serial number that OrderPayRecUtil maps back to the id. A new
 * record is added to four lists named "rPayRecs_<merchant>_<interface>", with "_all" standing in
 * for either part. These lists are keyed by creation time in reverse order and serve the paging
 * and count methods. Updates keep per-interface, per-day paid lists in step with the pay state and
 * paid time, fire a "realPayChanged" event, and queue the id for RealPayRecIndexingTask.
 */
package net.taltevan.isone.modules.payment.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.lucene.task.RealPayRecIndexingTask;
import net.taltevan.isone.modules.order.OrderPayRecUtil;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.order.ordereventbus.impl.AdvancedEventBus;
import net.taltevan.isone.modules.payment.IRealPayRecordService;
import net.taltevan.isone.modules.payment.RealPayRecordUtil;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.json.JSONObject;

public class NormalRealPayRecordService implements IRealPayRecordService {
  IPigeonEngine pigeon;

  public IPigeonEngine getPigeon() {
    return pigeon;
  }

  public void setPigeon(IPigeonEngine pigeon) {
    this.pigeon = pigeon;
  }

  /**
   * 获取指定支付记录名称的 ISortList List。
   *
   * @param merchantId 商户ID。
   * @param payi       指定的支付方式。如果此参数为"_all",则获取指定商户下所有的支付实收记录。
   * @return 支付实收记录对应的索引列表。
   * @throws Exception
   */

  public ISortList getList(String merchantId, String payi) throws Exception {
    // For merchant "m1" and interface "payi_7", a record sits in "rPayRecs_m1_payi_7",
    // "rPayRecs__all_payi_7", "rPayRecs__all__all" and "rPayRecs_m1__all".
    return pigeon.getListFactory().getList("rPayRecs_" + merchantId + "_" + payi, true);
  }

  public RealPayRecord get(String id) throws Exception {

    String content = pigeon.getFlexObjectFactory().getContent(id);
    if (StringUtils.isBlank(content)) {
      return null;
    }
    // The content is JSON text; it is turned into UTF-8 bytes and mapped onto RealPayRecord.
    return (RealPayRecord) Util.bytesToBean(content.getBytes("utf-8"), RealPayRecord.class);
  }

  public JSONObject getJSONRealPayRec(String id) throws Exception {
    if (StringUtils.isBlank(id)) {
      return null;
    }
    String content = pigeon.getFlexObjectFactory().getContent(id);
    if (StringUtils.isBlank(content)) {
      return null;
    }
    return new JSONObject(content);
  }

  public RealPayRecord getRealPayRecByOuterId(String outerId) throws Exception {
    // Resolves through the outerId-to-id mapping that addRealPayRecord stores.
    String id = OrderPayRecUtil.getOrderIdByOrderPayRecId(outerId);

    if (StringUtils.isBlank(id)) {
      return null;
    }

    return get(id);
  }

  public JSONObject getJSONRealPayRecByOuterId(String outerId) throws Exception {
    String id = OrderPayRecUtil.getOrderIdByOrderPayRecId(outerId);

    if (StringUtils.isBlank(id)) {
      return null;
    }
    String content = pigeon.getFlexObjectFactory().getContent(id);
    if (StringUtils.isBlank(content)) {
      return null;
    }

    return new JSONObject(content);
  }

  public String addRealPayRecord(RealPayRecord rec) throws Exception {

    // outerId 由 "990" + 支付记录编号 + 时间戳的末尾若干位组成
    long number = pigeon.getIdGenerator().getId("rPayRec");
    String numberString = "" + number;
    String id = "rPayRec_" + numberString;

    //16位：
    String outerId = "990" + numberString;
    String now = "" + System.currentTimeMillis();
    // Number 123 gives id "rPayRec_123" and outerId "990123" (6 characters), so paddingNumber is
    // 10 and the last 10 digits of the current millis complete 16 characters. numberString must
    // stay within 13 digits to keep paddingNumber non-negative.
    int paddingNumber = 16 - outerId.length();
    outerId = outerId + now.substring(now.length() - paddingNumber);
    String aliasCodeType = RealPayRecordUtil.getAliasCodeGenerateType();
    // In alias mode "1", a record with exactly one alias code, whose orderIds lack the preSale
    // type name, uses that code as its outerId. "A1" replaces the generated number, while "A1,A2"
    // keeps it.
    if (aliasCodeType.equals("1")) {
      if (StringUtils.isNotBlank(rec.getOrderAliasCodes())) {
        if (rec.getOrderAliasCodes().split(",").length == 1) {
          String orderIds = rec.getOrderIds();
          if (!StringUtils.contains(orderIds, OrderType.preSale.name())) {
            outerId = rec.getOrderAliasCodes().split(",")[0];
          }
        }
      }
    }

    rec.setId(id);
    // outerId: 支付流水号。用于系统内部的唯一标识此支付记录。
    rec.setOuterId(outerId);
    OrderPayRecUtil.addOrderPayRecId2OrderId(outerId, id);

    pigeon.getFlexObjectFactory().addContent(id, Util.beanToJson(rec));

    // The list keys below come from this time, reversed at width 13 so the newest records come
    // first.
    rec.setCreateTime(System.currentTimeMillis());

    // key根据创建时间倒序生成
    String key = CommonTools.getRevertComparableString(rec.getCreateTime(), 13);

    // 根据key分别将支付实收记录放至到对应的索引列表中
    getList(rec.getMerchantId(), rec.getPayInterfaceId()).add(new SortListObject(key, id));

    // The same entry goes into all four lists, so a record can be paged by merchant, by interface,
    // across all merchants, or in total.
    getList("_all", rec.getPayInterfaceId()).add(new SortListObject(key, id));
    getList("_all", "_all").add(new SortListObject(key, id));
    getList(rec.getMerchantId(), "_all").add(new SortListObject(key, id));

    addIndexingQue(id);

    return id;
  }

  private ISortList getPaidList(RealPayRecord rec) throws Exception {
    // Paid lists are split by interface and by the paidTime day formatted as yyyyMMdd.
    String datePart = FastDateFormat.getInstance("yyyyMMdd").format(rec.getPaidTime());
    String listName = getPaidListName(rec.getPayInterfaceId(), datePart);
    return pigeon.getListFactory().getList(listName, true);
  }

  private String getPaidListName(String payInterfaceId, String dateString) {
    return "paidRecs_" + payInterfaceId + "_" + dateString;
  }

  public long getPaidRecsCount(String payInterfaceId, String dateString) throws Exception {
    String listName = getPaidListName(payInterfaceId, dateString);
    return pigeon.getListFactory().getList(listName, true).getSize();
  }

  public List<RealPayRecord> getPaidRecs(String payInterfaceId, String dateString,
                                         int from, int number) throws Exception {
    String listName = getPaidListName(payInterfaceId, dateString);
    ISortList list = pigeon.getListFactory().getList(listName, true);
    return Util.getObjects(list, from, number, RealPayRecord.class, pigeon.getFlexObjectFactory());
  }

  public void updateRealPayRecord(String id, RealPayRecord rec) throws Exception {
    rec.setLastModifyTime(System.currentTimeMillis());
    Map ctx = new HashMap();

    if (rec.getPaidTime() == 0 && StringUtils.equals("paid", rec.getPayState())) {
      throw new Exception("已支付的支付记录，必须有支付时间。");
    }
    // The stored version is read before saving so its state and paid time can be compared with the
    // new ones.
    RealPayRecord oldRec = get(id);

    pigeon.getFlexObjectFactory().saveBytes(id, Util.beanToJson(rec));

    // Moving from any state other than "paid" into "paid" adds one entry to the new day's paid
    // list, keyed by paidTime at width 14.
    if (!StringUtils.equals(oldRec.getPayState(),"paid")) {
      if (StringUtils.equals(rec.getPayState(), "paid")) {
        SortListObject sobj = new SortListObject(CommonTools.getComparableString(rec.getPaidTime(), 14), rec.getId());
        getPaidList(rec).add(sobj);
      }
    }
    // When the old record was paid and its paidTime changed, the entry keyed by the old time is
    // removed from the list derived from oldRec. An entry for the new time is then added to the
    // list for rec, so a record whose paid day changes moves between lists.
    if (StringUtils.equals(oldRec.getPayState(),"paid") && rec.getPaidTime() != oldRec.getPaidTime()) {
      SortListObject sobj = new SortListObject(CommonTools.getComparableString(oldRec.getPaidTime(), 14), oldRec.getId());
      getPaidList(oldRec).delete(sobj);

      sobj = new SortListObject(CommonTools.getComparableString(rec.getPaidTime(), 14), rec.getId());
      getPaidList(rec).add(sobj);
    }


    ctx.put("id", id);
    ctx.put("realPayRec", rec);
    // Listeners on "realPayChanged" get the id and the new record in ctx.
    AdvancedEventBus.fire("realPayChanged", ctx);

    addIndexingQue(id);

  }


  public List<RealPayRecord> getRecords(String merchantId, int from, int number) throws Exception {
    return Util.getObjects(getList(merchantId, "_all"), from, number, RealPayRecord.class, pigeon.getFlexObjectFactory());
  }

  public long getNumber(String merchantId) throws Exception {
    return getList(merchantId, "_all").getSize();
  }

  public List<RealPayRecord> getRecordsByPayInterface(String merchantId, String payInterfaceId, int from, int number) throws Exception {
    return Util.getObjects(getList(merchantId, payInterfaceId), from, number, RealPayRecord.class, pigeon.getFlexObjectFactory());
  }

  public long getNumberByPayInterface(String merchantId, String payInterfaceId) throws Exception {

    return getList(merchantId, payInterfaceId).getSize();
  }

  /**
   * With keepNull true, blank contents become null entries so positions match ids; otherwise they
   * are dropped.
   */
  public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
    List<JSONObject> result = new ArrayList<JSONObject>();
    if (ids == null || ids.size() == 0) {
      return result;
    }
    List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
    JSONObject jObj = null;
    for (String s : lists) {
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

  public void addIndexingQue(String objId) throws Exception {
    RealPayRecIndexingTask.addTaskQueue(objId);
  }
}
