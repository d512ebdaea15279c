/*
 * Declares a lookup from a task type string to its task class and form URL, plus registration and
 * listing of task definitions.
 */
package net.taltevan.isone.modules.task.service;

import java.util.Collection;

import net.taltevan.isone.modules.task.service.bean.TaskDefinition;

public interface ITaskTypeRepository {
    public Class getClass(String taskType) throws ClassNotFoundException;

    public String getTaskFormUrl(String taskType);

    public void addTaskDefinition(TaskDefinition definition);

    public Collection<TaskDefinition> getDefinitions();
}
