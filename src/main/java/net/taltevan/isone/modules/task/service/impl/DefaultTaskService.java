/*
 * Stores tasks as JSON in the pigeon flex object store under ids of the form
 * task_<type>_<generated>. It loads them back by taking the type from the id and asking the task
 * type repository for the bean class. addTask must run before updateTask, because it sets the id
 * that updateTask writes under.
 */
package net.taltevan.isone.modules.task.service.impl;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.task.bean.Task;
import net.taltevan.isone.modules.task.service.ITaskService;
import net.taltevan.isone.modules.task.service.ITaskTypeRepository;
import net.taltevan.pigeon.adapter.IPigeonEngine;

public class DefaultTaskService implements ITaskService {
    IPigeonEngine pigeon;
    ITaskTypeRepository taskTypeRepository;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    public ITaskTypeRepository getTaskTypeRepository() {
        return taskTypeRepository;
    }

    public void setTaskTypeRepository(ITaskTypeRepository taskTypeRepository) {
        this.taskTypeRepository = taskTypeRepository;
    }


    String getTypeFromId(String id) {
        // Expects exactly three parts, e.g. "task_plan_42" gives "plan". A type or generated part
        // containing an underscore yields more parts and returns null.
        String[] parts = id.split("_");
        if (parts.length != 3) {
            return null;
        }
        return parts[1];
    }

    @Override
    public Task getTaskById(String id) throws Exception {
        byte[] bytes = pigeon.getFlexObjectFactory().getBytes(id);
        if (bytes != null && bytes.length > 0) {
            String type = getTypeFromId(id);
            // Ids without the expected shape fall back to plain Task decoding.
            if (type == null) {
                return (Task) Util.bytesToBean(bytes, Task.class);
            }

            // DefaultTaskTypeRepository returns Task.class for unknown types and throws
            // ClassNotFoundException when a registered class name cannot be loaded.
            Class clazz = taskTypeRepository.getClass(type);
            if (clazz != null) {
                return (Task) Util.bytesToBean(bytes, clazz);
            } else {
                return (Task) Util.bytesToBean(bytes, Task.class);
            }
        }
        // Null is returned for missing or empty bytes.
        return null;
    }

    @Override
    public void addTask(Task task) throws Exception {
        // The type is embedded so getTaskById can pick the class later; the last part comes from
        // the engine's id generator under the name "task".
        String id = "task_" + task.getType() + "_" + pigeon.getIdGenerator().getId("task");
        task.setId(id);
        pigeon.getFlexObjectFactory().addContent(id, Util.beanToJson(task));
    }

    @Override
    public void updateTask(Task task) throws Exception {
        pigeon.getFlexObjectFactory().saveBytes(task.getId(), Util.beanToJson(task));
    }
}
