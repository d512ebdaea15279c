/*
 * Implements a task queue on the pigeon engine. Tasks are stored through ITaskService, and their
 * ids sit in sorted lists keyed by the task time. Each queue has a future list and a past list per
 * mid, plus shared lists under the mid "_sys". Adding writes to both the mid and the shared future
 * lists, and deleting moves an entry from the future lists to the past lists under a reverted time
 * key. Reads page a list, then fetch each id's bytes from the flex object store and decode them
 * into Task objects. The engine, service and queue name must be set before use.
 */
package net.taltevan.isone.modules.task.service.impl;

import java.util.Date;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.task.bean.Task;
import net.taltevan.isone.modules.task.service.ITaskQue;
import net.taltevan.isone.modules.task.service.ITaskService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.flexobject.FlexObjectEntry;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

public class DefaultTaskQue implements ITaskQue {
    IPigeonEngine pigeon;
    ITaskService taskService;
    String queName;

    public ITaskService getTaskService() {
        return taskService;
    }

    public void setTaskService(ITaskService taskService) {
        this.taskService = taskService;
    }

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    public String getQueName() {
        return queName;
    }

    /**
     * Hook for subclasses to choose the bean class per task id when decoding; this implementation
     * decodes every entry as Task.
     */
    protected Class getTaskClass(String id) {
        return Task.class;
    }

    public void setQueName(String queName) {
        this.queName = queName;
    }

    /**
     * A null mid maps to "_sys", so the overloads without a mid read the same list the shared
     * copies are written to; e.g. mid "m1" and queue "q" give "m1_q_past".
     */
    String getPastTaskListId(String mid) {
        if (mid == null) {
            mid = "_sys";
        }
        return mid + "_" + queName + "_past";
    }

    /**
     * Same naming without the "_past" suffix, e.g. "m1_q" or "_sys_q".
     */
    String getFutureTaskListId(String mid) {
        if (mid == null) {
            mid = "_sys";
        }
        return mid + "_" + queName;
    }

    @Override
    public void init(String arg) {
       //empty impl
    }

    @Override
    public long getPastTaskCount(String mid) throws Exception {
        // Counts list entries, not decoded tasks.
        return pigeon.getListFactory().getList(getPastTaskListId(mid), true).getSize();
    }

    @Override
    public long getFutureTaskCount(String mid) throws Exception {
        return pigeon.getListFactory().getList(getFutureTaskListId(mid), true).getSize();
    }

    /**
     * Reads count entries starting at position from, then fetches all their objects in one call;
     * the loop relies on entries matching ids index by index.
     */
    protected List<Task> getTasks(String listId, int from, int count) throws Exception {
        ISortList sortList = pigeon.getListFactory().getList(listId, true);
        List<SortListObject> objectList = sortList.getRange(from, count);
        List<String> ids = Util.getIds(objectList);
        List<FlexObjectEntry> entries = pigeon.getFlexObjectFactory().getFlexObjects(ids);
        Vector<Task> result = new Vector<Task>();
        for (int i = 0; i < ids.size(); i++) {
            FlexObjectEntry entry = entries.get(i);
            // A missing or empty object gives a null slot instead of being skipped, so result
            // positions match the list range.
            if (FlexObjectEntry.isEmpty(entry)) {
                result.add(null);
            } else {
                String id = ids.get(i);
                Task task = (Task) Util.bytesToBean(entry.getBytes(), getTaskClass(id));
                result.add(task);
            }
        }
        return result;
    }

    protected ISortList getFutureTaskList(String mid) throws Exception {
        return pigeon.getListFactory().getList(getFutureTaskListId(mid), true);
    }

    protected ISortList getPastTaskList(String mid) throws Exception {
        return pigeon.getListFactory().getList(getPastTaskListId(mid), true);
    }

    @Override
    public List<Task> getPastTasks(String mid, int from, int count) throws Exception {
        return getTasks(getPastTaskListId(mid), from, count);
    }

    @Override
    public List<Task> getFutureTasks(String mid, int from, int count) throws Exception {
        return getTasks(getFutureTaskListId(mid), from, count);
    }

    @Override
    public void addTask(String mid, Task task) throws Exception {
        // Must run first, because taskService.addTask assigns the id that the list entry then
        // references.
        taskService.addTask(task);

        // Milliseconds are divided by 1000, so tasks within the same second share a key; e.g. 1500
        // ms and 1999 ms both give 1.
        String key = getPosKey(task.getWhen().getTime());
        SortListObject sobj = new SortListObject(key, task.getId());
        getFutureTaskList(mid).add(sobj);
        // The same entry also goes into the shared "_sys" list, which the overloads without a mid
        // read.
        getFutureTaskList(null).add(sobj);
    }

    @Override
    public void deleteTask(String mid, String taskId, Date when) throws Exception {
        // The task is loaded by id so that deleteTask(Task) can rebuild its list keys from the
        // stored time and mid.
        Task task = getTaskById(taskId);
        // Missing or already deleted tasks are left alone, so repeating a delete does nothing.
        if (task == null || task.isDeleted()) {
            return;
        }
        deleteTask(task);
    }

    @Override
    public void deleteTask(String taskId, Date when) throws Exception {
        // The lists touched are chosen later from the stored task's own mid.
        deleteTask(null, taskId, when);
    }

    @Override
    public Task getTaskById(String id) throws Exception {
        return taskService.getTaskById(id);
    }

    @Override
    public void deleteTask(Task task) throws Exception {
        String futureKey = getPosKey(task.getWhen().getTime());
        // Past lists use CommonTools' reverted form of the same seconds value, while future lists
        // use the plain form.
        String pastKey = getPosKeyRevertTime(task.getWhen().getTime());

        SortListObject futureSObj = new SortListObject(futureKey, task.getId());
        SortListObject pastSObj = new SortListObject(pastKey, task.getId());
        String mid = task.getMid();
        // Entries move to the past lists only when the entry was found in the mid's future list;
        // the task is still marked deleted below either way.
        if (getFutureTaskList(mid).delete(futureSObj)) {
            getFutureTaskList(null).delete(futureSObj);
            getFutureTaskList(mid).delete(futureSObj);
            getPastTaskList(null).add(pastSObj);
            getPastTaskList(mid).add(pastSObj);
        }

        // The flag is saved back through taskService, and the early return in deleteTask(mid, id,
        // when) checks it.
        task.setDeleted(true);
        taskService.updateTask(task);
    }

    @Override
    public void cancelTask(Task task) throws Exception {
        // Rebuilds the key addTask used, so the task time must be the same as at insertion for the
        // delete to match.
        String key = getPosKey(task.getWhen().getTime());
        SortListObject sobj = new SortListObject(key, task.getId());
        String mid = task.getMid();
        if (getFutureTaskList(mid).delete(sobj)) {
            getFutureTaskList(null).delete(sobj);
            getFutureTaskList(mid).delete(sobj);
        }
        // Unlike deleteTask, the stored content is overwritten with null rather than flagged, and
        // no past entry is written.
        pigeon.getFlexObjectFactory().saveContent(task.getId(), null);
    }

    @Override
    public long getPastTaskCount() throws Exception {
        return getPastTaskCount(null);
    }

    @Override
    public long getFutureTaskCount() throws Exception {
        return getFutureTaskCount(null);
    }

    @Override
    public List<Task> getPastTasks(int from, int count) throws Exception {
        return getPastTasks(null, from, count);
    }

    @Override
    public List<Task> getFutureTasks(int from, int count) throws Exception {
        return getFutureTasks(null, from, count);
    }

    /**
     * Shared by addTask, deleteTask and cancelTask so their list entries match; passes whole
     * seconds and a width of 12 to CommonTools.
     */
    private String getPosKey(long dateTime) throws Exception {
        return CommonTools.getComparableString(dateTime / 1000, 12);
    }

    private String getPosKeyRevertTime(long dateTime) throws Exception {
        return CommonTools.getRevertComparableString(dateTime / 1000, 12);
    }
}
