/*
 * Stores delivery templates and merchant-to-template bindings as JSON strings in the pigeon flex
 * object store, keyed by id. It also keeps their ids in pigeon sorted lists so they can be listed.
 * Template ids go into the single "delivery_template" list, and every add, update or delete of a
 * template is queued for search indexing. Each binding's id goes into both a per-merchant list and
 * a per-template list. Deletes first read the stored object, because the list key and the list
 * names come from its fields. setPigeon must be called before any storage method.
 */
package net.taltevan.isone.modules.delivery.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.lucene.task.DeliveryTemplateIndexingTask;
import net.taltevan.isone.modules.delivery.IDeliveryTemlateService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalDeliveryTemlateService implements IDeliveryTemlateService {
    /**
     * Supplies the flex object store, the list factory and the id generator; it is null until
     * setPigeon runs, so every storage method here depends on it being set first.
     */
    IPigeonEngine pigeon;

    /**
     * 创建配送模板
     *
     * @param DeliveryTemplate
     * @throws Exception
     */
    public String addDeliveryTemplate(JSONObject DeliveryTemplate) throws Exception {

        // A caller-supplied id is kept, so adding with an existing id overwrites that template's
        // content; only a blank id draws a new "dt_" id.
        String id = DeliveryTemplate.optString("id");
        if (StringUtils.isBlank(id)) {
            id = getNewTemplateId();
        }
        // Every new template starts at position 100, and the stored "pos" is what
        // deleteDeliveryTemplate later uses to rebuild the same list key.
        int pos = 100;
        DeliveryTemplate.put("id", id);
        DeliveryTemplate.put("pos", 100);

        pigeon.getFlexObjectFactory().saveContent(id, DeliveryTemplate.toString());
        SortListObject obj = new SortListObject();
        // The width argument 10 must match the one used in deleteDeliveryTemplate, or the delete
        // will not find this entry in the list.
        obj.setKey(CommonTools.getComparableString(pos, 10));
        obj.setObjid(id);
        getDeliveryTemplates().add(obj);

        // Queue failures are only printed inside addDelTemplateIndexing, so the template stays
        // saved and its id is still returned.
        addDelTemplateIndexing(id);

        return id;


    }

    /**
     * 删除配送模板
     *
     * @param templateId
     * @throws Exception
     */
    public void deleteDeliveryTemplate(String templateId) throws Exception {

        // The read must come first because the list key depends on the stored pos; an unknown or
        // blank-content id returns without touching the list or the index queue.
        JSONObject jObj = getDeliveryTemplate(templateId);
        if (jObj == null) {
            return;
        }
        // Writing null content is how every delete in these services removes a record.
        pigeon.getFlexObjectFactory().saveContent(templateId, null);

        SortListObject obj = new SortListObject();
        obj.setObjid(templateId);
        // Rebuilds the key the entry was added under: the stored pos (100 after
        // addDeliveryTemplate), or 100 when "pos" is absent or blank.
        if (StringUtils.isNotBlank(jObj.optString("pos"))) {
            obj.setKey(CommonTools.getComparableString(jObj.optInt("pos"), 10));
        } else {
            obj.setKey(CommonTools.getComparableString(100, 10));
        }
        getDeliveryTemplates().delete(obj);

        addDelTemplateIndexing(templateId);

    }

    /**
     * 更新配送模板
     *
     * @param DeliveryTemplate
     * @throws Exception
     */
    public void updateDeliveryTemplate(JSONObject DeliveryTemplate) throws Exception {
        // Only templates with an id are written; a blank id returns silently. The entry in the
        // delivery_template list is not touched here.
        String id = DeliveryTemplate.optString("id");
        if (StringUtils.isBlank(id)) {
            return;
        }
        pigeon.getFlexObjectFactory().saveContent(id, DeliveryTemplate.toString());
        addDelTemplateIndexing(id);
    }

    public JSONObject getDeliveryTemplate(String templateId) throws Exception {
        // Missing or blank content yields null rather than an empty object.
        String s = pigeon.getFlexObjectFactory().getContent(templateId);

        if (StringUtils.isBlank(s)) return null;
        return new JSONObject(s);
    }

    public List<JSONObject> getDeliveryTemplate(List<String> templateIds) throws Exception {
        // Blank contents are skipped, so the result can be shorter than templateIds and its
        // positions need not line up with the ids.
        List<JSONObject> templateObjList = new Vector<JSONObject>();
        if (templateIds == null || templateIds.size() == 0) {
            return templateObjList;
        }
        List<String> templateContents = pigeon.getFlexObjectFactory().getContents(templateIds);
        if (templateContents == null || templateContents.size() == 0) return templateObjList;
        for (String templateContent : templateContents) {
            if (StringUtils.isNotBlank(templateContent)) {
                templateObjList.add(new JSONObject(templateContent));
            }
        }
        return templateObjList;
    }

    /**
     * 根据SortList 获取对应的数据
     *
     * @param sortList
     * @return
     * @throws Exception
     */
    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception {
        if (sortList == null || sortList.size() == 0) {
            return new Vector<JSONObject>();
        }
        List<String> objIds = new Vector<String>();
        String objId;
        // Collects the object ids in list order, so the returned templates follow the order of
        // sortList.
        for (SortListObject sobj : sortList) {
            objId = sobj.getObjid();
            objIds.add(objId);
        }

        return getListDataByIds(objIds, keepNull);
    }

    /**
     * 根据 数组获取配送模板
     *
     * @param ids
     * @param keepNull
     * @return
     * @throws Exception
     */
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (ids == null || ids.size() == 0) {
            return result;
        }

        // Contents come back in the order of ids, which is what lets keepNull keep indexes
        // aligned.
        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);

        JSONObject jTemplate = null;
        for (String s : lists) {
            // With keepNull a blank content becomes a null placeholder, so result index i matches
            // ids index i; without it the entry is dropped.
            if (StringUtils.isBlank(s)) {
                if (keepNull) result.add(null);
                continue;
            }
            // Content that fails to parse is printed to stdout and skipped, even when keepNull is
            // set.
            try {
                jTemplate = new JSONObject(s);
                result.add(jTemplate);
            } catch (Exception e) {
                System.out.println("error Order =========" + s);
            }
        }


        return result;
    }

    /**
     * 获取配送模板所有的 适用配送商户列表
     *
     * @param deliverTemplateId
     * @return
     * @throws Exception
     */
    public ISortList getAllDelMerchantByDeliveryTemplateId(String deliverTemplateId) throws Exception {

        // For example, template "dt_5" keeps its merchant bindings in the list
        // "dt_5_delTemplates".
        String listName = deliverTemplateId + "_delTemplates";

        return pigeon.getListFactory().getList(listName, true);
    }

    /**
     * 获取所有配送模板类型对应的ID
     *
     * @return
     * @throws Exception
     */
    public ISortList getDeliveryTemplates() throws Exception {
        String listName = "delivery_template";

        return pigeon.getListFactory().getList(listName, true);

    }


    public String getNewTemplateId() throws Exception {
        // The id is "dt_" followed by the next value of the "DeliveryTemplate" generator sequence.
        return "dt_" + pigeon.getIdGenerator().getId("DeliveryTemplate");
    }


    /**
     * 商户模板 方法
     **/

    /**
     * 创建商户配送模板
     *
     * @param MerchantDeliveryTemplate
     * @throws Exception
     */
    public String addMerchantDeliveryTemplate(JSONObject MerchantDeliveryTemplate) throws Exception {

        String id = MerchantDeliveryTemplate.optString("id");
        if (StringUtils.isBlank(id)) {
            // The default id joins the two ids: merchant "m1" with template "dt_5" gives
            // "m1_dt_5", so binding the same pair twice reuses one id and overwrites its content.
            id = MerchantDeliveryTemplate.optString("merchantId") + "_" + MerchantDeliveryTemplate.optString("deliveryTemplateId");
        }
        int pos = 100;
        MerchantDeliveryTemplate.put("id", id);
        MerchantDeliveryTemplate.put("pos", 100);

        pigeon.getFlexObjectFactory().saveContent(id, MerchantDeliveryTemplate.toString());
        SortListObject obj = new SortListObject();
        obj.setKey(CommonTools.getComparableString(pos, 10));
        obj.setObjid(id);
        // The same entry goes into both the merchant's list and the template's list;
        // deleteMerchantDeliveryTemplate removes it from both using the ids stored in the content.
        getMerchantDeliveryTemplates(MerchantDeliveryTemplate.optString("merchantId")).add(obj);
        getAllDelMerchantByDeliveryTemplateId(MerchantDeliveryTemplate.optString("deliveryTemplateId")).add(obj);
        return id;
    }

    /**
     * 删除商户配送模板
     *
     * @param merchantTemplateId
     * @throws Exception
     */
    public void deleteMerchantDeliveryTemplate(String merchantTemplateId) throws Exception {

        // The read must come first: the stored merchantId and deliveryTemplateId name the two
        // lists to remove from, and the stored pos gives the key.
        JSONObject jObj = getMerchantDeliveryTemplate(merchantTemplateId);
        if (jObj == null) {
            return;
        }
        pigeon.getFlexObjectFactory().saveContent(merchantTemplateId, null);

        SortListObject obj = new SortListObject();
        obj.setObjid(merchantTemplateId);
        if (StringUtils.isNotBlank(jObj.optString("pos"))) {
            obj.setKey(CommonTools.getComparableString(jObj.optInt("pos"), 10));
        } else {
            obj.setKey(CommonTools.getComparableString(100, 10));
        }
        getMerchantDeliveryTemplates(jObj.optString("merchantId")).delete(obj);
        getAllDelMerchantByDeliveryTemplateId(jObj.optString("deliveryTemplateId")).delete(obj);

    }

    /**
     * 获取商户配送模板
     *
     * @throws Exception
     */

    public JSONObject getMerchantDeliveryTemplate(String merchanttemplateId) throws Exception {
        String s = pigeon.getFlexObjectFactory().getContent(merchanttemplateId);

        if (StringUtils.isBlank(s)) return null;
        JSONObject obj = new JSONObject(s);
        // Content without an "id" field counts as absent, so deleteMerchantDeliveryTemplate
        // returns early for such a record.
        if (StringUtils.isBlank(obj.optString("id"))) {
            return null;
        }
        return obj;
    }

    /**
     * 获取商户 对应的所有模板
     *
     * @param merchantId
     * @return
     * @throws Exception
     */
    public ISortList getMerchantDeliveryTemplates(String merchantId) throws Exception {
        // For example, merchant "m1" keeps its bindings in the list "delivery_template_m1".
        String listName = "delivery_template_" + merchantId;

        return pigeon.getListFactory().getList(listName, true);
    }

    /**
     * 返回 商户是否使用该配送模板
     */
    public boolean checkMerchantHasUseDeliveryTemplate(String merchantId, String deliveryMerchantId) throws Exception {
        // Linear scan: it reads the whole merchant list, loads each binding one at a time and
        // stops at the first whose deliveryTemplateId equals the second argument; bindings with no
        // stored content are skipped.
        boolean hasUse = false;

        ISortList isLists = getMerchantDeliveryTemplates(merchantId);

        int size = (int) isLists.getSize();

        // The range runs from 0 up to the list size cast to int, so the whole list is read in one
        // call.
        List lst = isLists.getRange(0, size);
        SortListObject slObj = null;
        for (int i = 0; i < lst.size(); i++) {
            slObj = (SortListObject) lst.get(i);
            String objId = slObj.getObjid();
            JSONObject jObj = getMerchantDeliveryTemplate(objId);
            if (jObj != null) {
                String dtemplateId = jObj.optString("deliveryTemplateId");
                if (dtemplateId.equals(deliveryMerchantId)) {
                    hasUse = true;
                    break;
                }
            }
        }

        return hasUse;
    }

    /**
     * 加入配送模板索引队列
     *
     * @param objId
     */
    public void addDelTemplateIndexing(String objId) {
        // Queue errors are caught and printed so they never reach the storage methods that call
        // this.
        try {
            DeliveryTemplateIndexingTask.addTaskQueue(objId);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }
}
