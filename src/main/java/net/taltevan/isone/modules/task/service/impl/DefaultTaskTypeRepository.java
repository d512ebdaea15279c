/*
 * Maps task type strings to task definitions in a concurrent map. The constructor pre-fills it
 * with one definition for SetOrCancelEffectivePlanTask, whose type is read from a fresh instance.
 * Class and form URL lookups fall back to Task.class and to a configurable default form URL when
 * the type is unknown.
 */
package net.taltevan.isone.modules.task.service.impl;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import net.taltevan.isone.modules.businessruleEx.plan.task.taskBean.SetOrCancelEffectivePlanTask;
import net.taltevan.isone.modules.task.bean.Task;
import net.taltevan.isone.modules.task.service.ITaskTypeRepository;
import net.taltevan.isone.modules.task.service.bean.TaskDefinition;

public class DefaultTaskTypeRepository implements ITaskTypeRepository {
    /**
     * Raw map keyed by type string; values are cast to TaskDefinition on read.
     */
    ConcurrentHashMap type2Definition;

    String DEFAULT_TASK_FORM_URL = "form/taskDetail.jsp";

    public DefaultTaskTypeRepository() {
        type2Definition = new ConcurrentHashMap();

        TaskDefinition def=new TaskDefinition();
        def.setClassName(SetOrCancelEffectivePlanTask.class.getName());
        def.setName("设置有效业务规则。");
        def.setFormUrl("/OurHome/modules/task/form/setEffectivePlanTaskForm.jsp");
        // The type comes from the task object itself, so the key matches what getType returns on
        // stored tasks of this class.
        def.setType(new SetOrCancelEffectivePlanTask().getType());
        type2Definition.put(def.getType(),def);
    }

    public String getDEFAULT_TASK_FORM_URL() {
        return DEFAULT_TASK_FORM_URL;
    }

    public void setDEFAULT_TASK_FORM_URL(String DEFAULT_TASK_FORM_URL) {
        this.DEFAULT_TASK_FORM_URL = DEFAULT_TASK_FORM_URL;
    }

    @Override
    public Class getClass(String taskType) throws ClassNotFoundException {
        TaskDefinition def = (TaskDefinition) type2Definition.get(taskType);
        if (def == null) {
            return Task.class;
        }
        // Class.forName throws ClassNotFoundException when the stored class name cannot be loaded.
        return Class.forName(def.getClassName());
    }

    @Override
    public String getTaskFormUrl(String taskType) {
        // Checked first because ConcurrentHashMap.get throws NullPointerException on a null key.
        if (taskType == null) {
            return DEFAULT_TASK_FORM_URL;
        }
        TaskDefinition def = (TaskDefinition) type2Definition.get(taskType);
        // A definition without a form URL also falls back to the default.
        if (def != null && def.getFormUrl() != null) {
            return def.getFormUrl();
        }
        return DEFAULT_TASK_FORM_URL;
    }

    @Override
    public void addTaskDefinition(TaskDefinition definition) {
        // Replaces any definition already registered for the same type; a null type makes
        // ConcurrentHashMap throw NullPointerException.
        type2Definition.put(definition.getType(), definition);
    }

    @Override
    public Collection<TaskDefinition> getDefinitions() {
        // A live view of the map values, so later additions show up in it.
        return type2Definition.values();
    }
}
