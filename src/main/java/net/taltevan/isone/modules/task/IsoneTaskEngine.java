/*
 * Exposes a task type repository and a task service through static fields. The instance getters
 * and setters read and write those shared fields, so a value set through any instance is seen by
 * every instance and by static callers.
 */
package net.taltevan.isone.modules.task;

import net.taltevan.isone.modules.task.service.ITaskService;
import net.taltevan.isone.modules.task.service.ITaskTypeRepository;

public class IsoneTaskEngine {
    public static ITaskTypeRepository taskTypeRepository;
    public static ITaskService taskService;

    public ITaskTypeRepository getTaskTypeRepository() {
        return taskTypeRepository;
    }

    public void setTaskTypeRepository(ITaskTypeRepository taskTypeRepository) {
        this.taskTypeRepository = taskTypeRepository;
    }

    public ITaskService getTaskService() {
        return taskService;
    }

    public void setTaskService(ITaskService taskService) {
        this.taskService = taskService;
    }


}
