/*
 * Stores notices, their message templates and per-notice enable states as JSON strings in the
 * pigeon engine's content store, keyed by generated ids, and indexes notices and templates in
 * named sorted lists from the list factory. Adding writes the content first and then adds an entry
 * to the index list; deleting removes the index entry and then writes null content for the id.
 * Each notice's "template" object maps type-and-merchant keys to template ids, which
 * deleteMerchantTemplate uses to clear one merchant's templates or all but the head-merchant ones.
 * The pigeon field must be set through setPigeon before any other call.
 */
package net.taltevan.isone.modules.noticeTrigger.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.noticeTrigger.INoticeService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NoticeService implements INoticeService {

    /**
     * Engine supplying the content store, the list factory and the id generator; every method
     * reads it, so a null engine fails on first use.
     */
    IPigeonEngine pigeon;

    @Override
    public String addNotice(JSONObject jNotice) throws Exception {
        // The id is "notice_" followed by the next number from the "NoticeList" counter; it is
        // also written into the JSON so the stored copy carries its own id, which updateNotice
        // later relies on.
        String id = getNewNoticeId();
        jNotice.put("id", id);
        pigeon.getFlexObjectFactory().saveContent(id, jNotice.toString());

        // The id is both object id and sort key, so notices sort by id string and deleteNotice can
        // rebuild the same entry from the id alone.
        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        sobj.setKey(id);
        getNoticePigeonList().add(sobj);

        return id;
    }

    @Override
    public void deleteNotice(String id) throws Exception {
        JSONObject jObj = this.getNotice(id);
        // Nothing stored under the id means nothing to remove, so the list and content are left
        // untouched.
        if (jObj == null) {
            return;
        }
        getNoticePigeonList().delete(new SortListObject(id, id));
        pigeon.getFlexObjectFactory().saveContent(id, null);
    }

    @Override
    public void updateNotice(JSONObject jNotice) throws Exception {
        // Only a notice whose JSON carries a non-blank "id" is written, otherwise the call does
        // nothing; the index list is not touched since the id does not change.
        String id = jNotice.optString("id");
        if (StringUtils.isNotBlank(id)) {
            pigeon.getFlexObjectFactory().saveContent(id, jNotice.toString());
        }
    }

    public String getNewNoticeId() throws Exception {
        String id = "notice_" + pigeon.getIdGenerator().getId("NoticeList");
        return id;
    }

    @Override
    public JSONObject getNotice(String id) throws Exception {
        // A blank id and blank stored content both give null rather than an exception;
        // deleteNotice and deleteMerchantTemplate treat null as not found.
        if (StringUtils.isBlank(id)) {
            return null;
        }
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isNotBlank(s)) {
            return new JSONObject(s);
        }
        return null;
    }

    @Override
    public List<JSONObject> getNoticeList() throws Exception {
        return getListData(getNoticePigeonList().getRange(0, -1), false);
    }

    @Override
    public ISortList getNoticePigeonList() throws Exception {
        return pigeon.getListFactory().getList("NoticeList", true);
    }

    @Override
    public ISortList getMerchantNoticeList(String merchantId) throws Exception {
        // Each merchant has its own list, e.g. merchant "m1" uses "m1_NoticeList".
        String listName = merchantId + "_NoticeList";
        return pigeon.getListFactory().getList(listName, true);
    }

    @Override
    public void addToMerchantNoticeList(String objId, String merchantId) throws Exception {
        SortListObject sObj = new SortListObject();
        sObj.setObjid(objId);
        sObj.setKey(objId);
        getMerchantNoticeList(merchantId).add(sObj);
    }

    @Override
    public void deleteMerchantNoticeList(String objId, String merchantId) throws Exception {
        SortListObject sObj = new SortListObject();
        sObj.setObjid(objId);
        sObj.setKey(objId);
        getMerchantNoticeList(merchantId).delete(sObj);

        //删除该商家对应的模板
        deleteMerchantTemplate(objId, merchantId);
    }

    /**
     * 删除商家对应模板
     *
     * @param objId      通知id
     * @param merchantId 商家id
     * @throws Exception
     */
    @Override
    public void deleteMerchantTemplate(String objId, String merchantId) throws Exception {
        // Template keys have the form "<type>Template_<merchantId>" with template ids as values;
        // for merchant "m1" the keys checked are "smsTemplate_m1", "emailTemplate_m1",
        // "letterTemplate_m1" and "weiXinTemplate_m1".
        JSONObject jNotice = getNotice(objId);
        if (jNotice != null) {
            JSONObject jTemplate = jNotice.optJSONObject("template");
            if (jTemplate != null && jTemplate.length() > 0) {
                List<String> templateTypeList = new ArrayList<>(3);
                if (StringUtils.isNotBlank(merchantId)) {//删除单个商家
                    //短信模板
                    templateTypeList.add("smsTemplate_" + merchantId);

                    //邮件模板
                    templateTypeList.add("emailTemplate_" + merchantId);

                    //站内信模板
                    templateTypeList.add("letterTemplate_" + merchantId);

                    //微信模板
                    templateTypeList.add("weiXinTemplate_" + merchantId);

                } else {//删除所有商家
                    // Keys are only collected here and removed in the loop below, so the map is
                    // not changed while it is being iterated.
                    Map<String, String> templates = jTemplate.getObjectMap();
                    for (Map.Entry<String, String> entry : templates.entrySet()) {
                        String key = entry.getKey();
                        if ("smsTemplate_head_merchant".equals(key) || "emailTemplate_head_merchant".equals(key) ||
                                "letterTemplate_head_merchant".equals(key)  || "weiXinTemplate_head_merchant".equals(key)) {
                            continue;
                        }
                        templateTypeList.add(key);
                    }
                }
                String value = "";
                for (String templateType : templateTypeList) {
                    value = jTemplate.optString(templateType);
                    // A key absent from the template object reads as blank and is skipped, so
                    // listing a type the merchant never had is harmless.
                    if (StringUtils.isNotBlank(value)) {
                        jTemplate.remove(templateType);
                        //删除对应内容
                        pigeon.getFlexObjectFactory().saveContent(value, null);
                    }
                }
                // The notice is saved once after all removals, persisting the smaller template
                // object; it is saved even when nothing was removed.
                updateNotice(jNotice);
            }
        }
    }

    @Override
    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception {
        if (sortList.size() == 0) {
            return new Vector<JSONObject>();
        }
        return getListByIds(Util.getIds(sortList), keepNull);
    }

    public List<JSONObject> getListByIds(List<String> ids, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (ids.size() == 0) {
            return result;
        }

        // With keepNull true a blank content becomes a null element, keeping one slot per fetched
        // content; with false blanks are dropped and the result can be shorter than ids.
        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
        for (String s : lists) {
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

    @Override
    public String addTemplate(JSONObject jTemplate) throws Exception {
        // The same timestamp goes into "createTime" and into the sort key, so deleteTemplate can
        // rebuild the key; changing createTime through updateTemplate would stop deleteTemplate
        // from matching the index entry.
        long currTime = System.currentTimeMillis();
        String id = getNewTemplateId();
        jTemplate.put("id", id);
        jTemplate.put("createTime", currTime);
        pigeon.getFlexObjectFactory().saveContent(id, jTemplate.toString());

        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        // The key input is the time in tenths of a second, e.g. 1000000 ms gives 10000, formatted
        // by getRevertComparableString with width 11.
        sobj.setKey(CommonTools.getRevertComparableString(currTime / 100, 11));
        // The template is indexed in the list for its own "noticeId" and "merchantId" fields, e.g.
        // "notice_5" and "m1" give "notice_5_m1_NoticeTemplateList"; a missing field reads as an
        // empty string in the name.
        getTemplatePigeonList(jTemplate.optString("noticeId"), jTemplate.optString("merchantId")).add(sobj);
        return id;
    }

    @Override
    public void deleteTemplate(String id) throws Exception {
        JSONObject jObj = this.getTemplate(id);
        if (jObj == null) {
            return;
        }
        // Rebuilds the index entry exactly as addTemplate made it, from the stored createTime,
        // noticeId and merchantId; if any of them changed since adding, the delete targets a
        // different entry or list.
        long createTime = jObj.optLong("createTime");
        SortListObject sortObj = new SortListObject();
        sortObj.setObjid(id);
        sortObj.setKey(CommonTools.getRevertComparableString(createTime / 100, 11));
        getTemplatePigeonList(jObj.optString("noticeId"), jObj.optString("merchantId")).delete(sortObj);
        pigeon.getFlexObjectFactory().saveContent(id, null);
    }

    @Override
    public void updateTemplate(JSONObject jTemplate) throws Exception {
        String id = jTemplate.optString("id");
        if (StringUtils.isNotBlank(id)) {
            pigeon.getFlexObjectFactory().saveContent(id, jTemplate.toString());
        }
    }

    public String getNewTemplateId() throws Exception {
        String id = "noticeTemplate_" + pigeon.getIdGenerator().getId("NoticeTemplateList");
        return id;
    }

    @Override
    public JSONObject getTemplate(String id) throws Exception {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isNotBlank(s)) {
            return new JSONObject(s);
        }
        return null;
    }

    @Override
    public List<JSONObject> getTemplateList() throws Exception {
        return getListData(getTemplatePigeonList().getRange(0, -1), false);
    }

    @Override
    public ISortList getTemplatePigeonList() throws Exception {
        return pigeon.getListFactory().getList("NoticeTemplateList", true);
    }

    @Override
    public ISortList getTemplatePigeonList(String noticeId, String merchantId) throws Exception {
        String listName = noticeId + "_" + merchantId + "_NoticeTemplateList";
        return pigeon.getListFactory().getList(listName, true);
    }

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /**
     * 获取全局触发器开关状态
     *
     * @param noticeId
     * @return
     * @throws Exception
     */
    @Override
    public JSONObject getEnableState(String noticeId) throws Exception {
        if (StringUtils.isBlank(noticeId)) {
            return null;
        }
        // The state lives under "<noticeId>_enableState", apart from the notice content, so
        // updateNotice does not overwrite it.
        String id = getNoticeEnableStateId(noticeId);
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isNotBlank(s)) {
            return new JSONObject(s);
        }
        return null;
    }

    /**
     * 获取通知开关id
     *
     * @param noticeId 通知id
     * @return 开关Id
     * @throws Exception 异常
     */
    public String getNoticeEnableStateId(String noticeId) throws Exception {
        if (StringUtils.isBlank(noticeId)) {
            return null;
        }
        return noticeId + "_enableState";
    }


    @Override
    public String updateEnableState(JSONObject states, String noticeId) throws Exception {
        // The given object is stored whole, replacing any earlier state, with its "id" set to the
        // state id; a blank noticeId yields a null id that is passed on unchanged.
        String id = getNoticeEnableStateId(noticeId);
        states.put("id", id);
        pigeon.getFlexObjectFactory().saveContent(id, states.toString());
        return id;
    }

}
