/*
 * Stores CKTemplate beans in the pigeon flex object store under ids of the form "ckt_" plus a
 * generated number, and indexes each bean in two sorted lists: one for all templates and one for
 * its type. Adds and deletes write both the store and the lists while the template id is locked;
 * updates rewrite only the stored object. Counts and paged reads go through the lists: a range of
 * list entries becomes a list of ids, and the beans for those ids are loaded in one batch. The
 * pigeon engine must be set before any call, and the locker before add, update or delete.
 */
package net.taltevan.isone.modules.cktemplate.service.impl;

import java.util.Date;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.cktemplate.CKTemplateUtil;
import net.taltevan.isone.modules.cktemplate.bean.CKTemplate;
import net.taltevan.isone.modules.cktemplate.service.ICKTemplateService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.resourcelock.IResourceLock;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;

public class NormalCKTemplateService implements ICKTemplateService {

    /**
     * Supplies the object store, the list factory and the id generator that every public method
     * uses.
     */
    IPigeonEngine pigeon;
    /**
     * Locked per template id; each Lock in this class is paired with an Unlock in a finally block,
     * so an exception from the store still releases the id.
     */
    IResourceLock locker;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    public void setLocker(IResourceLock _locker) {
        this.locker = _locker;
    }

    /**
     * Returns null for a blank id and for an id whose stored bytes are null or empty; otherwise
     * the bytes are converted back into a CKTemplate.
     */
    public CKTemplate getCKTemplate(String id) throws Exception {
        if(StringUtils.isBlank(id)) {
            return null;
        }
        byte[] bytes = pigeon.getFlexObjectFactory().getBytes(id);
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        return (CKTemplate) Util.bytesToBean(bytes, CKTemplate.class);
    }

    /**
     * Returns "" instead of throwing when validation fails, so callers must test for the empty
     * string. The id, creator and create time are set before locking, and that create time is the
     * one the list keys are built from.
     */
    public String addCKTemplate(CKTemplate bean, String userId) throws Exception {

        if(!CKTemplateUtil.validateCKTemplate(bean)) {
            return "";
        }

        String id = getNewId();
        bean.setId(id);
        bean.setCreateUserId(userId);
        bean.setCreateTime(new Date());

        locker.Lock(id);
        try {
            // 保存到pigeon中,并加入到集合中
            pigeon.getFlexObjectFactory().addContent(bean.getId(), Util.beanToJson(bean));
            // add2List catches its own exceptions, so once the content write succeeds the id is
            // returned even if a list insert failed.
            add2List(bean);
        } finally {
            // 解锁资源
            locker.Unlock(id);
        }
        return id;
    }

    /**
     * Returns false for an invalid bean or an unknown id. Only title, image, description and html
     * are copied from the argument, along with the modifier fields; the stored id, type, merchant
     * and create time are kept.
     */
    public boolean updateCKTemplate(CKTemplate bean, String userId) throws Exception {
        if(!CKTemplateUtil.validateCKTemplate(bean)) {
            return false;
        }

        String id = bean.getId();
        locker.Lock(id);
        try {
            // The stored copy is read after the lock is taken, so the copied fields are applied to
            // the version that is current while the lock is held.
            CKTemplate tem = getCKTemplate(id);
            if(tem == null) {
                return false;
            }

            tem.setTitle(bean.getTitle());
            tem.setImage(bean.getImage());
            tem.setDescription(bean.getDescription());
            tem.setHtml(bean.getHtml());
            tem.setLastModifyUserId(userId);
            tem.setLastModifyTime(new Date());

            // List entries are left alone: their keys come from create time and type, and this
            // method changes neither.
            pigeon.getFlexObjectFactory().saveBytes(id, Util.beanToJson(tem));
        } finally {
            // 解锁资源
            locker.Unlock(id);
        }
        return true;
    }

    public long getCKTemplateSize() throws Exception {

        // The count is the size of the all-templates list, not a scan of the store.
        return getListAll().getSize();
    }

    public long getCKTemplateSize(CKTemplate.Type type) throws Exception {
        return getListByType(type).getSize();
    }

    /**
     * A null or empty id list returns an empty Vector without touching the store.
     */
    public List<CKTemplate> getCKTemplates(List<String> idList) throws Exception {
        if(idList == null || idList.size() == 0) {
            return new Vector<CKTemplate>();
        }
        return CommonTools.getObjects(idList, CKTemplate.class, pigeon.getFlexObjectFactory());
    }

    public List<CKTemplate> getCKTemplates(int offset, int limit) throws Exception {
        // offset and limit go straight to getRange on the list, and the ids of that range are
        // loaded in list order.
        return getCKTemplates(Util.getIds(getListAll().getRange(offset, limit)));
    }

    public List<CKTemplate> getCKTemplates(CKTemplate.Type type, int offset, int limit) throws Exception {
        // Guards against null because getListByType calls type.getValue() to build the list name.
        if(type == null) {
            return new Vector<CKTemplate>();
        }
        return getCKTemplates(Util.getIds(getListByType(type).getRange(offset, limit)));
    }

    /**
     * The bean is loaded first so that its stored type and create time can rebuild the exact list
     * keys. An unknown id does nothing.
     */
    public void deleteCKTemplate(String id) throws Exception {
        CKTemplate tem = getCKTemplate(id);
        if(tem == null) {
            return;
        }

        locker.Lock(id);
        try {
            // 从pigeon中删除,并移出集合
            pigeon.getFlexObjectFactory().saveContent(tem.getId(), null);
            deleteFromList(tem);
        } finally {
            // 解锁资源
            locker.Unlock(id);
        }
    }

    /**
     * Adds one entry to the all-templates list and one to the list for the bean's type. Both
     * entries have the same key, which is built from position 100 and the create time.
     */
    private void add2List(CKTemplate tem) {
        SortListObject sObj;
        try {
            // 所有模板集合
            sObj = new SortListObject();
            sObj.setObjid(tem.getId());
            // The position is always 100, so keys in these lists differ only in their time part.
            sObj.setKey(getPosKeyRevertTime(100, tem.getCreateTime().getTime()));
            getListAll().add(sObj);

            // 类型模板集合中
            sObj = new SortListObject();
            sObj.setObjid(tem.getId());
            sObj.setKey(getPosKeyRevertTime(100, tem.getCreateTime().getTime()));
            getListByType(tem.getType()).add(sObj);

        } catch (Exception e) {
            // Exceptions are printed and not passed on; deleteFromList, by contrast, rethrows
            // them.
            e.printStackTrace();
        }
    }

    /**
     * Builds the same keys as add2List from the stored bean, so the delete matches the entries
     * that were added. Failures are rethrown as RuntimeException.
     */
    private void deleteFromList(CKTemplate tem) {
        SortListObject sObj;
        try {
            // 所有模板集合
            sObj = new SortListObject();
            sObj.setObjid(tem.getId());
            sObj.setKey(getPosKeyRevertTime(100, tem.getCreateTime().getTime()));
            getListAll().delete(sObj);

            // 类型模板集合中
            sObj = new SortListObject();
            sObj.setObjid(tem.getId());
            sObj.setKey(getPosKeyRevertTime(100, tem.getCreateTime().getTime()));
            getListByType(tem.getType()).delete(sObj);

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    private ISortList getListAll() throws Exception {
        String listName = "sys_allcktemplate_list";
        return pigeon.getListFactory().getList(listName, true);
    }

    private ISortList getListByType(CKTemplate.Type type) throws Exception {
        String listName = "type_" + type.getValue() + "_cktemplate_list";
        return pigeon.getListFactory().getList(listName, true);
    }

    private String getNewId() throws Exception {
        return "ckt_" + pigeon.getIdGenerator().getId("cktemplate");
    }

    /**
     * Joins pos at width 5 and dateTime at width 11 with "_". Example: pos 100 and a create time
     * of 1234567890123 ms give dateTime 12345678901, which has 11 digits, so the key is the 5-wide
     * form of 100, then "_", then the 11-wide form of 12345678901.
     */
    private String getPosKeyRevertTime(int pos, long dateTime) throws Exception {
        // 毫秒值除以100,不然11位数字放不下
        dateTime = dateTime / 100;
        return CommonTools.getComparableString(pos, 5) + "_" + CommonTools.getRevertComparableString(dateTime, 11);
    }
}
