/*
 * Describes a task type with four strings: the type key, a name, the Task class name and the form
 * URL. Nothing here loads the class or checks that it exists.
 */
package net.taltevan.isone.modules.task.service.bean;

/**
 * A task type: its Task class and its form.
 */
public class TaskDefinition {
    String type;
    String name;
    String className;
    String formUrl;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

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

    public String getFormUrl() {
        return formUrl;
    }

    public void setFormUrl(String formUrl) {
        this.formUrl = formUrl;
    }
}
