package net.taltevan.isone.modules.task.bean;

/**
 * A task queue: its name, its ITaskQue class and the argument its init takes.
 */
public class TaskQueDefinition {
    String name;
    String className;
    String initArgs;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getInitArgs() {
        return initArgs;
    }

    public void setInitArgs(String initArgs) {
        this.initArgs = initArgs;
    }
}
