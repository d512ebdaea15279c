/*
 * Declares a task queue that keeps tasks in past and future lists, optionally scoped by a mid. It
 * offers counts, paged reads, adding, lookup by id, deleting and cancelling.
 */
package net.taltevan.isone.modules.task.service;

import java.util.Date;
import java.util.List;

import net.taltevan.isone.modules.task.bean.Task;

public interface ITaskQue {
    void init(String arg);

    long getPastTaskCount(String mid) throws Exception;

    long getFutureTaskCount(String mid) throws Exception;

    /**
     * from and count page through the ordered list; DefaultTaskQue passes them straight to the
     * list's range read.
     */
    List<Task> getPastTasks(String mid, int from, int count) throws Exception;

    List<Task> getFutureTasks(String mid, int from, int count) throws Exception;

    void addTask(String mid, Task task) throws Exception;

    void deleteTask(String mid, String taskId, Date when) throws Exception;

    void deleteTask(String taskId, Date when) throws Exception;

    void deleteTask(Task task) throws Exception;

    void cancelTask(Task task) throws Exception;

    Task getTaskById(String id) throws Exception;

    /**
     * In DefaultTaskQue the overloads without a mid pass null, which selects the shared "_sys"
     * lists.
     */
    long getPastTaskCount() throws Exception;

    long getFutureTaskCount() throws Exception;

    List<Task> getPastTasks(int from, int count) throws Exception;

    List<Task> getFutureTasks(int from, int count) throws Exception;
}
