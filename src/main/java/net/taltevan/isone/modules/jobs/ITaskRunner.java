/*
 * A contract for a task queue: submit a task or a class name with params and a due time to get an
 * id, run() executes due tasks, and the getters list pending, running and failed tasks.
 */
package net.taltevan.isone.modules.jobs;

import java.util.List;

import net.taltevan.isone.modules.jobs.bean.TaskBean;

public interface ITaskRunner {
    
	String submit(ITask task, long when) throws Exception;
    String submitTask(String className, String params, long when) throws Exception;

    void deleteTask(String taskId) throws Exception;

    List<TaskBean> getTasks(int number) throws Exception;

    List<TaskBean> getRunningTasks(int number) throws Exception;

    List<TaskBean> getErrorTasks(int number) throws Exception;

    void run() throws Exception;

}
