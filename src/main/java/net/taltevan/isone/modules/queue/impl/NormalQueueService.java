/*
 * Implements a single queue, named by queName, as a sort list on a pigeon engine. Entries are
 * added with a key that is either given or the current millisecond time, and are read from the
 * front with peek. With a SaasPigeonEngine, each add also records the current merchant id in a
 * raw_<queName> list on the raw engine. getDirtySaasAccounts reads tenant ids from that list, and
 * CheckAndDelete switches to a tenant and removes it from that list only when its queue is empty.
 * The add, delete and CheckAndDelete methods are synchronized on the instance.
 */
package net.taltevan.isone.modules.queue.impl;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.saas.SaasPigeonEngine;

@Deprecated
public class NormalQueueService implements IQueueService {

    /**
     * Must be set before use: getList returns null while it is null, and it also names the raw
     * tenant list.
     */
    String queName;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    IPigeonEngine pigeon;

    public String getQueName() {
        return queName;
    }

    public void setQueName(String queName) {
        this.queName = queName;
    }

    @Override
    public synchronized void addQueue(String objId) {
        try {
            // Uses the add time in milliseconds as the key.
            String pos = String.valueOf(System.currentTimeMillis());
            addQueue(objId, pos);
        }
        catch (Exception e) {
            // Checked exceptions from the two-argument form are rethrown unchecked, because this
            // interface method declares none.
            throw new RuntimeException(e);
        }
    }

    @Override
    public synchronized void addQueue(String objId, String pos) throws Exception {
        SortListObject sobj = new SortListObject();
        sobj.setObjid(objId);
        sobj.setKey(pos);
        getList().add(sobj);

        // Records which tenant added work, in a raw-engine list that getDirtySaasAccounts and
        // CheckAndDelete later read, with the merchant id as both key and id.
        if (pigeon instanceof SaasPigeonEngine) {
            String saasId = ((SaasPigeonEngine) pigeon).getCurrentMerchantId();
            IPigeonEngine rawPigeon = ((SaasPigeonEngine) pigeon).getRawPigeonEngine();
            ISortList list = rawPigeon.getListFactory().getList("raw_" + queName, true);
            list.add(new SortListObject(saasId, saasId));
        }

    }

    @Override
    public synchronized void deleteQueue(SortListObject obj) throws Exception {
        getList().delete(obj);
    }


    @Override
    public ISortList getList() throws Exception {
        if (queName == null) {
            return null;
        }
        try {
            ISortList sortList = pigeon.getListFactory().getList(queName, true);
            return sortList;
        }
        catch (Exception e) {
            throw e;
        }

    }

    @Override
    public boolean isQueEmpty() throws Exception {
        try {
            ISortList slist = getList();
            // A null list from getList throws a NullPointerException here, which the catch below
            // turns into true, so an unset queName counts as empty.
            return (slist.getSize() == 0);
        }
        catch (Exception e) {
            return true;
        }

    }

    @Override
    public List<SortListObject> peek(int n) throws Exception {
        ISortList list = getList();
        int size = (int) list.getSize();
        // Clamps n to the list size: asking for 10 entries from a 3-entry list reads the range 0
        // to 3.
        if (n > size) {
            n = size;
        }
        return list.getRange(0, n);
    }

    /**
     * 用于saas环境，要去处理的任务列表，之后可以用 CheckAndDelete 清理
     * 等同于 peek，只在saas环境特殊
     */
    @Override
    public List<String> getDirtySaasAccounts(int number) throws Exception {
        if (pigeon instanceof SaasPigeonEngine) {
            IPigeonEngine rawPigeon = ((SaasPigeonEngine) pigeon).getRawPigeonEngine();
            ISortList list = rawPigeon.getListFactory().getList("raw_" + queName, true);
            // Reads the first number entries and returns their ids, which are the tenant ids
            // stored by addQueue.
            List<SortListObject> objs = list.getRange(0, number);
            List<String> result = new ArrayList<String>();

            for (SortListObject so : objs) {
                result.add(so.getObjid());
            }
            return result;
        } else {
            return null;//缺省是单租户
        }

    }

    /**
     * 用于saas环境，处理完 getDirtySaasAccounts(int) 之后可以用，等同于 delete, 只在saas环境有效
     */
    @Override
    public synchronized boolean CheckAndDelete(String saasAccountId) throws Exception {
        if (pigeon instanceof SaasPigeonEngine) {
            ((SaasPigeonEngine) pigeon).setCurrentMerchantId(saasAccountId);
            // A tenant with entries still queued stays in the raw list and gets false, so
            // getDirtySaasAccounts returns it again.
            if (this.getList().getSize() == 0) {
                IPigeonEngine rawPigeon = ((SaasPigeonEngine) pigeon).getRawPigeonEngine();
                ISortList list = rawPigeon.getListFactory().getList("raw_" + queName, true);
                list.delete(new SortListObject(saasAccountId, saasAccountId));
                return true;
            } else {
                return false;
            }
        } else {
            return false;//缺省是单租户
        }
    }

}
