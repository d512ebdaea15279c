/*
 * Stores SaaS merchant records as content objects in a pigeon engine and keeps their ids in two
 * sorted lists per mid, one active and one deleted. Add, update, delete and restore move a
 * record's list entry and then queue its id for indexing. Reads take a page of ids from a list and
 * load the matching contents. Each list entry's key is built from the record's lastModifiedDate in
 * seconds, so removing an entry needs the same date it was added with.
 */
package net.taltevan.isone.modules.saasMerchant.impl;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.lucene.task.SaasMerchantInfoIndexingTask;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.payment.applyimpl.AlipayMobile.util.StringUtil;
import net.taltevan.isone.modules.saasMerchant.ISaasMerchantService;
import net.taltevan.isone.modules.saasMerchant.bean.SaasMerchant;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.flexobject.FlexObjectEntry;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class SaasMerchantServiceImpl implements ISaasMerchantService {

    /**
     * Injected through setPigeon and used by every storage and list call, so it must be set before
     * any other method runs.
     */
    IPigeonEngine pigeon;
    /**
     * Forms the list names: for mid m_1 the active list is m_1_SaasMerchants and the deleted list
     * is m_1_SaasMerchants_delete.
     */
    String type = "SaasMerchants";
    String defaluM = "m_100";

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    @Override
    public List<SaasMerchant> getSaasMs(String mid, int from, int number) throws Exception {
        ISortList sortList = getSaasMList(mid);
        return getSaasMListBySortList(sortList, null, from, number, SaasMerchant.class);
    }

    // a blank loginId returns every entry, otherwise only the ones created by loginId
    List<SaasMerchant> getSaasMListBySortList(ISortList sortList, String loginId, int from, int number, Class theClass) throws Exception {
        // Paging happens on the list before filtering. A page of 10 ids of which 3 records were
        // created by loginId returns 3. Empty entries are dropped too, so the result can be
        // shorter than number. Callers that want every entry pass 0 and -1.
        List<SortListObject> sobjs = sortList.getRange(from, number);

        List<String> ids = Util.getIds(sobjs);

        List<FlexObjectEntry> entries = pigeon.getFlexObjectFactory().getFlexObjects(ids);

        Vector result = new Vector();

        if (StringUtil.isBlank(loginId)) {
            for (int i = 0; i < entries.size(); i++) {
                FlexObjectEntry entry = entries.get(i);
                if (!FlexObjectEntry.isEmpty(entry)) {
                    result.add(Util.bytesToBean(entry.getBytes(), theClass));
                }
            }
        } else {
            for (int i = 0; i < entries.size(); i++) {
                FlexObjectEntry entry = entries.get(i);
                if (!FlexObjectEntry.isEmpty(entry)) {
                    // The cast relies on theClass being SaasMerchant, which is what every caller
                    // here passes.
                    SaasMerchant saasM = (SaasMerchant) Util.bytesToBean(entry.getBytes(), theClass);
                    if (null != saasM.getCreateUserId() && saasM.getCreateUserId().equals(loginId)) {
                        result.add(saasM);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public ISortList getSaasList(String merchantId) throws Exception {
        return getSaasMList(merchantId);
    }

    @Override
    public List<SaasMerchant> getSaasMsByUserId(String mid, String userId, int from, int number) throws Exception {
        // A blank userId gives null, not an empty list.
        if (StringUtil.isBlank(userId)) return null;
        JSONObject userObj = IsoneModulesEngine.userService.getUser(userId);
        String loginId = userObj.optString("loginId");
        ISortList sortList = getSaasMList(mid);
        return getSaasMListBySortList(sortList, loginId, from, number, SaasMerchant.class);
    }


    @Override
    public String addSaasM(String mid, SaasMerchant saasM) throws Exception {
        // The content is saved before the list entry is added, and indexing is queued last. A
        // failure while saving therefore leaves no list entry behind.
        String id = "saasm_" + pigeon.getIdGenerator().getId("SaasMerchant");
        saasM.setId(id);
        saasM.setCreateTime(new Date());
        // This must be set before addToSaasMList, which derives the sort key from it.
        saasM.setLastModifiedDate(new Date());
        pigeon.getFlexObjectFactory().addContent(id, Util.beanToJson(saasM));
        addToSaasMList(mid, saasM);

        addIndexingQue(id);
        return saasM.getId();
    }

    @Override
    public void deleteSaasM(String mid, String saasMId) throws Exception {
        // The stored content is kept; only the list entry moves from active to deleted. It keeps
        // the same key because lastModifiedDate is unchanged, which lets restoreSaasM find it
        // again.
        SaasMerchant saasm = getSaasM(mid, saasMId);

        deleteFromAllSaasMList(mid, saasm);

        addToDeletedSaasMList(mid, saasm);

        addIndexingQue(saasMId);
    }

    @Override
    public void updateSaasM(String mid, SaasMerchant saasM) throws Exception {
        // The stored copy is read because the active list entry is keyed on its old
        // lastModifiedDate. Removing with the caller's bean would rebuild the key from a different
        // date.
        byte[] bytes = pigeon.getFlexObjectFactory().getBytes(saasM.getId());
        if (bytes == null || bytes.length <= 0) {
            throw new Exception("error , saasM not exists. saasM id=" + saasM.getId());
        }
        SaasMerchant oldPlan = (SaasMerchant) Util.bytesToBean(bytes, SaasMerchant.class);

        deleteFromAllSaasMList(mid, oldPlan);

        // The new date gives the record a new key, so the entry is removed first and re-added
        // after saving rather than updated in place.
        saasM.setLastModifiedDate(new Date());
        pigeon.getFlexObjectFactory().saveBytes(saasM.getId(), Util.beanToJson(saasM));

        addToSaasMList(mid, saasM);

        addIndexingQue(saasM.getId());
    }

    @Override
    public SaasMerchant getSaasM(String mid, String saasMId) throws Exception {
        if (StringUtil.isBlank(mid)) mid = defaluM;
        // The record is looked up by id alone, so it is returned whatever mid it was listed under.
        // Missing or empty content gives null.
        byte[] bytes = pigeon.getFlexObjectFactory().getBytes(saasMId);
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        Class c = SaasMerchant.class;
        if (c == null) {
            return null;
        }
        return (SaasMerchant) Util.bytesToBean(bytes, c);
    }

    @Override
    public JSONObject getJSONSaasM(String saasMId) throws Exception {
        if (StringUtils.isBlank(saasMId)) return null;
        String s = pigeon.getFlexObjectFactory().getContent(saasMId);
        if (StringUtils.isNotBlank(s)) {
            return new JSONObject(s);
        } else {
            return null;
        }
    }

    @Override
    public List<SaasMerchant> getDeletedSaasMs(String mid, int from, int number) throws Exception {
        ISortList sortList = pigeon.getListFactory().getList(mid + "_" + getType() + "_delete", true);
        return getSaasMListBySortList(sortList, null, from, number, SaasMerchant.class);
    }

    @Override
    public long getDeletedSaasMCount(String mid) throws Exception {
        return pigeon.getListFactory().getList(mid + "_" + getType() + "_delete", true).getSize();
    }

    @Override
    public long getSaasMCount(String mid) throws Exception {
        ISortList iSortList = getSaasMList(mid);
        return iSortList.getSize();
    }

    @Override
    public long getSaasMCountByUserId(String mid, String userId) throws Exception {
        ISortList sortList = getSaasMList(mid);
        JSONObject userObj = IsoneModulesEngine.userService.getUser(userId);
        String loginId = userObj.optString("loginId");
        // Counts by loading and filtering every entry of the active list, unlike getSaasMCount,
        // which reads the list size.
        return getSaasMListBySortList(sortList, loginId, 0, -1, SaasMerchant.class).size();
    }

    @Override
    public void restoreSaasM(String mid, String saasMId) throws Exception {
        // Reverses deleteSaasM. lastModifiedDate was not changed while the record was deleted, so
        // the key rebuilt here matches the deleted-list entry and the record returns to its old
        // place in the active list.
        SaasMerchant saasm = getSaasM(mid, saasMId);

        deleteFromDeletedSaasMMList(mid, saasm);

        addToSaasMList(mid, saasm);

        addIndexingQue(saasMId);
    }

    @Override
    public List<SaasMerchant> searchSaasMByMap(Map searchMap) throws Exception {
        // createUserId here is a user id, resolved to a login id through getSaasMsByUserId.
        // certifyState narrows the result afterwards.
        String createUserId = (String) searchMap.get("createUserId");
        String certifyState = (String) searchMap.get("certifyState");
        String mid = (String) searchMap.get("mid");
        if (StringUtil.isBlank(mid)) return null;
        ISortList sortList = getSaasMList(mid);
        List<SaasMerchant> searchSaasMList = getSaasMListBySortList(sortList, null, 0, -1, SaasMerchant.class);
        if (StringUtil.isNotBlank(createUserId)) {
            searchSaasMList = getSaasMsByUserId(mid, createUserId, 0, -1);
        }
        if (StringUtil.isNotBlank(certifyState)) {
            // Removes items in place and steps i back so the element shifted into slot i is still
            // checked. Filtering [A(x), B(y), C(x)] for x removes B at i=1, drops i to 0, then the
            // loop raises it to 1 and checks C.
            for (int i = 0; i < searchSaasMList.size(); i++) {
                SaasMerchant saasM = searchSaasMList.get(i);
                if (!saasM.getCertifyState().equals(certifyState)) {
                    searchSaasMList.remove(i);
                    i--;
                }
            }
        }
        return searchSaasMList;
    }

    public void addToSaasMList(String mid, SaasMerchant saasM) throws Exception {
        ISortList sortList = getSaasMList(mid);

        // Key example: a lastModifiedDate of 5,000 ms becomes 5 seconds, which is passed with
        // width 12 to CommonTools to build the sort text.
        SortListObject sortListObject = new SortListObject(CommonTools.getRevertComparableString(saasM.getLastModifiedDate().getTime() / 1000, 12), saasM.getId());
        sortList.add(sortListObject);
    }

    public String getType() {
        return type;
    }

    /**
     * For an id made by addSaasM, such as saasm_17, returns 17. An id with no underscore, or with
     * more than one, gives null.
     */
    String getSaasMTypeFromId(String saasMId) {
        String[] parts = saasMId.split("_");
        if (parts.length != 2) return null;
        return parts[1];
    }

    ISortList getSaasMList(String mid) throws Exception {
        return pigeon.getListFactory().getList(mid + "_" + getType(), true);
    }

    void deleteFromAllSaasMList(String mid, SaasMerchant saasM) throws Exception {
        ISortList sortList = getSaasMList(mid);

        SortListObject sortListObject = new SortListObject(CommonTools.getRevertComparableString(saasM.getLastModifiedDate().getTime() / 1000, 12), saasM.getId());
        // Removes using the same key and id that addToSaasMList builds, so both must see the same
        // lastModifiedDate.
        sortList.delete(sortListObject);

    }

    void addToDeletedSaasMList(String mid, SaasMerchant saasM) throws Exception {
        ISortList sortList = pigeon.getListFactory().getList(mid + "_" + getType() + "_delete", true);

        SortListObject sortListObject = new SortListObject(CommonTools.getRevertComparableString(saasM.getLastModifiedDate().getTime() / 1000, 12), saasM.getId());
        sortList.add(sortListObject);
    }

    void deleteFromDeletedSaasMMList(String mid, SaasMerchant saasM) throws Exception {
        ISortList sortList = pigeon.getListFactory().getList(mid + "_" + getType() + "_delete", true);

        SortListObject sortListObject = new SortListObject(CommonTools.getRevertComparableString(saasM.getLastModifiedDate().getTime() / 1000, 12), saasM.getId());
        sortList.delete(sortListObject);
    }

    @Override
    public void addIndexingQue(String objId) throws Exception {
        // Queues the id with SaasMerchantInfoIndexingTask. This is called at the end of add,
        // update, delete and restore.
        SaasMerchantInfoIndexingTask.addTaskQueue(objId);
    }

    @Override
    public List<SaasMerchant> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {

        List<SaasMerchant> result = new Vector<SaasMerchant>();
        Class c = SaasMerchant.class;
        if (ids.size() == 0) return result;
        List<String> objIds = new Vector();
        for (String objId : ids) {
            objIds.add(objId);
        }
        SaasMerchant saasM = null;
        pigeon.getFlexObjectFactory().getContents(objIds);
        List<FlexObjectEntry> listFlex = pigeon.getFlexObjectFactory().getFlexObjects(objIds);
        // With keepNull, a null is added for each missing or empty entry, so the result keeps one
        // slot per fetched entry. Without it, those entries are dropped and later positions shift.
        for (FlexObjectEntry f : listFlex) {
            if (null == f || FlexObjectEntry.isEmpty(f)) {
                if (keepNull) {
                    result.add(null);
                }
            } else {
                byte[] b1 = f.getBytes();
                saasM = (SaasMerchant) Util.bytesToBean(b1, c);
                result.add(saasM);
            }
        }
        return result;
    }
}
