/*
 * Builds task queues from queue definitions persisted in the pigeon flex object store under the
 * key "_taskrepos", falling back to one built-in definition when nothing is stored. getTaskQue
 * first looks in tasksMap, then instantiates a queue class by reflection and injects the queue
 * name, pigeon engine and task service. The engine and service sit in static fields written by
 * instance setters, so setPigeon must have run before getRepository, getTaskQue or
 * addTaskQueDefinition is called.
 */
package net.taltevan.isone.modules.task.service;

import java.util.concurrent.ConcurrentHashMap;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.task.bean.TaskQueDefinition;
import net.taltevan.isone.modules.task.bean.TaskQueRepository;
import net.taltevan.isone.modules.task.service.impl.DefaultTaskQue;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.springframework.beans.BeanUtils;

public class TaskQueFactory {
    static ConcurrentHashMap<String, ITaskQue> tasksMap = new ConcurrentHashMap<String, ITaskQue>();
    /**
     * Static so that the static factory methods can use what an instance setter stored.
     */
    static IPigeonEngine pigeon;
    static ITaskService taskService;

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

    public static TaskQueRepository getRepository() throws Exception {
        byte[] bytes = pigeon.getFlexObjectFactory().getBytes("_taskrepos");
        // Null or empty bytes mean no repository was saved yet. The default built here is not
        // saved, so the first addTaskQueDefinition call persists it together with the new
        // definition.
        if (bytes == null || bytes.length == 0) {
            TaskQueRepository repository = new TaskQueRepository();
            TaskQueDefinition def = new TaskQueDefinition();
            def.setClassName("net.taltevan.isone.modules.businessruleEx.plan.task.taskque.SetOrCancelEffectiveTaskQue");
            def.setName("setOrCancelEffectivePlanTaskQue");//设置生效和取消生效计划的队列。
            repository.getTaskQueDefs().add(def);
            return repository;
        } else {
            // The bytes are the JSON that addTaskQueDefinition writes with Util.beanToJson.
            return (TaskQueRepository)Util.bytesToBean(bytes, TaskQueRepository.class);
        }
    }

    public static ITaskQue getTaskQue(String name) throws Exception {
        ITaskQue taskQue = tasksMap.get(name);
        if (taskQue != null) {
            return taskQue;
        }

        TaskQueRepository repo = getRepository();
        //todo:根据名称进行查找，现在是查找第一个。
        for (TaskQueDefinition def : repo.getTaskQueDefs()) {
            // The class needs a constructor BeanUtils can call and must be a DefaultTaskQue or a
            // subclass of it, because the casts below assume that.
            taskQue = (ITaskQue) BeanUtils.instantiateClass(Class.forName(def.getClassName()));
            ((DefaultTaskQue) taskQue).setQueName(name);
            ((DefaultTaskQue) taskQue).setPigeon(pigeon);
            ((DefaultTaskQue) taskQue).setTaskService(taskService);
            // init runs only when init args are defined, and only after the dependencies are set,
            // so an init override can use them.
            if(def.getInitArgs()!=null)
            {
                taskQue.init(def.getInitArgs());
            }
            return taskQue;
        }
        // Reached only when the repository holds no definitions.
        return null;
    }

    /**
     * Returns false without adding when a definition with the same name exists; otherwise the
     * repository with the new definition is saved under "_taskrepos". A stored
     * definition with a null name makes the comparison throw.
     */
    public static boolean addTaskQueDefinition(TaskQueDefinition def) throws Exception {
        TaskQueRepository repo = getRepository();
        for (TaskQueDefinition d : repo.getTaskQueDefs()) {
            if (d.getName().equals(def.getName())) {
                return false;
            }
        }
        repo.getTaskQueDefs().add(def);
        pigeon.getFlexObjectFactory().saveBytes("_taskrepos", Util.beanToJson(repo));
        return true;
    }
}
