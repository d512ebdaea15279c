/*
 * Holds the list of task queue definitions that TaskQueFactory stores as JSON bytes and reads
 * back.
 */
package net.taltevan.isone.modules.task.bean;

import java.util.List;
import java.util.Vector;

public class TaskQueRepository {
    /**
     * Starts as an empty Vector, so a newly built repository can be added to directly.
     */
    List<TaskQueDefinition> taskQueDefs = new Vector<TaskQueDefinition>();

    public List<TaskQueDefinition> getTaskQueDefs() {
        return taskQueDefs;
    }

    public void setTaskQueDefs(List<TaskQueDefinition> taskQueDefs) {
        this.taskQueDefs = taskQueDefs;
    }
}
