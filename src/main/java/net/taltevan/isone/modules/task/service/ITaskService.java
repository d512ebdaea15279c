/*
 * Declares storage of tasks by id: loading one, a first insertion that assigns the id, and
 * overwriting an existing task.
 */
package net.taltevan.isone.modules.task.service;

import net.taltevan.isone.modules.task.bean.Task;

public interface ITaskService {
    public Task getTaskById(String id) throws Exception;

    public void addTask(Task task) throws Exception;

    public void updateTask(Task task) throws Exception;
}
