/*
 * Keeps print templates per merchant and type. Templates are JSON contents in the pigeon content
 * store, indexed by a sorted list whose name is built from merchant and type. A separate pointer
 * record names the current template for each pair, so reading it takes two content lookups: first
 * the pointer, then the template it names.
 */
package net.taltevan.isone.modules.printtemplate.impl;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.printtemplate.IPrintTemplateService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalPrintTemplateService implements IPrintTemplateService {
    IPigeonEngine pigeon;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /**
     * Example: merchant "m1" and type "OrderDeliveryBill" give the list
     * "PrintTemplates_OrderDeliveryBill_m1".
     */
    public String getListName(String merchantId,String printTemplateType) throws Exception {
        return "PrintTemplates_" + printTemplateType + "_" + merchantId;
    }

    /**
     * This is the content key of the pointer record, e.g.
     * "CurrentPrintTemplate_OrderDeliveryBill_m1". It shares the content store with the template
     * ids.
     */
    public String getCurrentPrintTemplateId(String merchantId,String printTemplateType) throws Exception {
        return "CurrentPrintTemplate" + "_" + printTemplateType + "_" + merchantId;
    }



    public ISortList getPrintTemplatesList(String merchantId,String printTemplateType) throws Exception {
        String listName = getListName(merchantId,printTemplateType);
        return pigeon.getListFactory().getList(listName, true);
    }

    @Override
    public List<JSONObject> getPrintTemplates(String merchantId,String printTemplateType) throws Exception {
        ISortList isList = getPrintTemplatesList(merchantId,printTemplateType);
        List<SortListObject> list = isList.getRange(0, -1);
        List<String> ids = Util.getIds(list);
        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
        List<JSONObject> result = new ArrayList<JSONObject>();
        // Blank contents are skipped, so the result can hold fewer templates than there are ids.
        for (String s : lists) {
            if (StringUtils.isNotBlank(s)) {
                JSONObject jObj = new JSONObject(s);
                result.add(jObj);
            }
        }
        return result;
    }

    @Override
    public JSONObject getPrintTemplate(String printTemplateId) throws Exception {
        if (StringUtils.isBlank(printTemplateId)) {
            return null;
        }
        String s = pigeon.getFlexObjectFactory().getContent(printTemplateId);
        if (StringUtils.isBlank(s)) {
            return null;
        } else {
            return new JSONObject(s);
        }
    }


    @Override
    public JSONObject getCurrentPrintTemplate(String merchantId,String printTemplateType) throws Exception {
        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(printTemplateType)){
            return null;
        }
        String id = getCurrentPrintTemplateId(merchantId,printTemplateType);
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s)) {
            return null;
        } else {
            JSONObject jPrintTemplate = new JSONObject(s);
            String printTemplateId = jPrintTemplate.optString("printTemplateId");
            // A pointer with no printTemplateId, or one whose template has no content, yields null
            // through getPrintTemplate's blank checks.
            return getPrintTemplate(printTemplateId);
        }
    }

    @Override
    public void setCurrentPrintTemplate(String merchantId, String printTemplateType, String printTemplateId) throws Exception {
        // Any blank argument makes this a silent no-op. The template id is not checked against
        // stored templates, and each call overwrites the previous pointer.
        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(printTemplateType) || StringUtils.isBlank(printTemplateId)){
            return;
        }
        String id = getCurrentPrintTemplateId(merchantId,printTemplateType);
        JSONObject jPrintTemplate = new JSONObject();
        jPrintTemplate.put("id", id);
        jPrintTemplate.put("printTemplateId", printTemplateId);
        jPrintTemplate.put("merchantId", merchantId);
        jPrintTemplate.put("printTemplateType", printTemplateType);
        pigeon.getFlexObjectFactory().saveContent(id,jPrintTemplate.toString());
    }
}
