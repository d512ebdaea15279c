/*
 * Stores user domain records as JSON content in the pigeon engine, keyed by record id, and indexes
 * each one in the sorted list "userDomainList" under a key built from its position and createTime.
 * addDomains saves the content, adds the list entry, pushes the id to the queue service and then
 * points the user's relation key at the new id. Deleting rebuilds the same list key from the
 * stored record and reverses these steps, and it also pushes the id to the queue. Both pigeon and
 * queueService must be set through their setters before any other method is called.
 */
package net.taltevan.isone.modules.domainU.impl;

import net.taltevan.isone.modules.domainU.IUserDomainService;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalUserDomainService implements IUserDomainService {

    IPigeonEngine pigeon;
    IQueueService queueService;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    public IPigeonEngine getPigeon() throws Exception {
        return pigeon;
    }

    public IQueueService getQueueService() {
        return queueService;
    }

    public void setQueueService(IQueueService queueService) {
        this.queueService = queueService;
    }

    /**
     * 对用户域名进行记录
     *
     * @param domain
     */
    public void addDomains(JSONObject domain) throws Exception {
        // Null or empty input returns before any write, so nothing is enqueued and no relation is
        // touched.
        if (domain == null || domain.length() == 0) return;
        String id = domain.optString("id");
        // The caller's JSONObject is changed in place: it gains a generated "ud_" id when none was
        // given, plus the pos field.
        if (StringUtils.isBlank(id)) id = getNewId();

        // deleteUserDomain rebuilds the list key with a literal 100, so changing this value
        // without changing it there leaves list entries that can never be deleted.
        int pos = 100;
        domain.put("id", id);
        domain.put("pos", pos);

        pigeon.getFlexObjectFactory().saveContent(id, domain.toString());
        SortListObject obj = new SortListObject();
        // A missing createTime reads as 0; the stored record keeps that 0, so the delete-time key
        // still matches.
        long createTime = domain.optLong("createTime");
        String key = getPosKeyRevertCreateTime(createTime, pos);
        obj.setObjid(id);
        obj.setKey(key);
        getList().add(obj);

        queueService.addQueue(id); // push id to queue

        // The relation holds a single id, so each user ends up pointing only at the most recently
        // added domain.
        addRelationCode(domain.optString("userId"), id);
    }

    /**
     * 根据域名的记录id，获取域名记录
     *
     * @param id
     * @return
     * @throws Exception
     */
    public JSONObject getDomainById(String id) throws Exception {
        if (StringUtils.isBlank(id)) return null;
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s)) return null;
        return new JSONObject(s);
    }

    /**
     * 从数据库中物理删除用户域名的记录
     *
     * @param object
     * @throws Exception
     */
    private void deleteUserDomain(JSONObject object) throws Exception {
        if (object == null) return;
        String id = object.optString("id");
        long createTime = object.optLong("createTime");
        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        // The entry is only removed if this key equals the one built in addDomains, which depends
        // on the stored createTime not having changed.
        sobj.setKey(getPosKeyRevertCreateTime(createTime, 100));
        getList().delete(sobj);

        pigeon.getFlexObjectFactory().saveContent(id, null);

        // The relation is cleared only while it still holds this domain id.
        String userId = object.optString("userId");
        try {
            String relation = pigeon.getFlexObjectFactory().getContent(getRelationCode(userId));
            if (StringUtils.isNotBlank(relation) && id.equals(new JSONObject(relation).optString("id"))) {
                deleteRelationCode(userId);
            }
        } catch (Exception e) {
            // A failure here is printed and swallowed, so the id is still pushed to the queue
            // below.
            e.printStackTrace();
        }

        queueService.addQueue(id); // push id to queue
    }

    public void deleteUserDomain(String id) throws Exception {
        // A blank or unknown id makes getDomainById return null, and the private overload then
        // returns without doing anything.
        deleteUserDomain(this.getDomainById(id));
    }

    /**
     * 生成用户域名记录id
     *
     * @return
     * @throws Exception
     */
    public String getNewId() throws Exception {
        return "ud_" + pigeon.getIdGenerator().getId("userDomain");
    }

    public String getRelationCode(String userId) {
        return "user2domain_" + userId;
    }

    /**
     * 获取用户域名记录的列表
     *
     * @return
     * @throws Exception
     */
    public ISortList getList() throws Exception {
        return pigeon.getListFactory().getList("userDomainList", true);
    }

    /**
     * 记录用户和域名的绑定关系
     *
     * @param userId
     * @param domainId
     */
    public void addRelationCode(String userId, String domainId) {
        // Any existing fields in the relation JSON are kept; only id and createTime are
        // overwritten.
        try {
            String relationCode = getRelationCode(userId);
            String pigeonContent = pigeon.getFlexObjectFactory().getContent(relationCode);
            JSONObject object = null;
            if (StringUtils.isBlank(pigeonContent)) {
                object = new JSONObject();
            } else {
                object = new JSONObject(pigeonContent);
            }
            object.put("id", domainId);
            // createTime is stored as a string of the current milliseconds.
            object.put("createTime", "" + System.currentTimeMillis());
            pigeon.getFlexObjectFactory().saveContent(relationCode, object.toString());
        } catch (Exception e) {
            // Errors are printed and not rethrown, so addDomains completes even when the relation
            // write fails.
            e.printStackTrace();
        }
    }

    /**
     * 删除用户和域名的绑定关系
     *
     * @param userId
     */
    public void deleteRelationCode(String userId) {
        try {
            String relationCode = getRelationCode(userId);
            pigeon.getFlexObjectFactory().saveContent(relationCode, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getPosKeyRevertCreateTime(long createTime,int pos) throws Exception {
        // Integer division drops the sub-second part, e.g. 12345 becomes 12.
        long time = createTime / 1000;
        // The key is the position formatted to width 5, an underscore, then the seconds formatted
        // to width 11, both through CommonTools.
        String key = CommonTools.getComparableString(
                pos, 5)
                + "_"
                + CommonTools.getRevertComparableString(
                time, 11);
        return key;
    }
}
