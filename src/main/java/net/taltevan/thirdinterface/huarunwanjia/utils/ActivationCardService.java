/*
 * Keeps two kinds of records for batch card activation in the pigeon store: a named sort list of
 * back-office bill numbers, and, for each bill number, a flex object holding the serial number
 * that actually succeeded. addToBillNoList appends to the list returned by
 * activationCardBillNoList. addSerialNoRelation writes the per-bill record and getSerialNoRelation
 * reads it, both under the "hrwj_activationCard_" prefix, so the two methods must keep that prefix
 * in step.
 */
package net.taltevan.thirdinterface.huarunwanjia.utils;

import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 激活卡流水
 */
public class ActivationCardService {

	/**
     * 添加批量激活的后台交易流水id列表
     */
    public static void addToBillNoList(String billNo) throws Exception {
        // The bill number is used as both the object id and the sort key of the list entry.
        SortListObject sobj = new SortListObject();
        sobj.setObjid(billNo);
        sobj.setKey(billNo);
        ActivationCardService.activationCardBillNoList().add(sobj);
    }

    public static ISortList activationCardBillNoList() throws Exception {
        String listName = "hrwj_ActivationCardBillNoList";
        return StaticPigeonEngine.pigeon.getListFactory().getList(listName, true);
    }

    /**
     * 记录激活卡流水编号,提供真实的成功的流水编号
     */
    public static void addSerialNoRelation(String billNo, String serialNo) throws Exception {
        String id = "hrwj_activationCard_" + billNo;
        // A blank serial number stores null content, which clears the relation;
        // getSerialNoRelation then sees blank content and returns "".
        if (StringUtils.isNotBlank(serialNo)) {
            JSONObject jRecord = new JSONObject();
            jRecord.put("id", serialNo);
            StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(id, jRecord.toString());
        } else {
            StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(id, null);
        }
    }

    /**
     * 获取激活卡对应的流水编号
     */
    public static String getSerialNoRelation(String billNo) throws Exception {
        String result = "";
        String id = "hrwj_activationCard_" + billNo;
        String s = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isNotBlank(s)) {
            // The content is JSON such as {"id":"S1"}, which gives "S1"; a record without an id
            // yields "" from optString.
            JSONObject obj = new JSONObject(s);
            result = obj.optString("id");
        }
        return result;
    }
}
