/*
 * Holds a queued task's id, mid, type, due time and deleted flag as a plain bean with
 * package-access fields and one getter and setter each. when is a mutable java.util.Date, and the
 * getter hands out the same instance the task holds, so changing that Date changes the task's due
 * time.
 */
package net.taltevan.isone.modules.task.bean;

import java.util.Date;

/**
 * A task in a task queue, due at when, stored as JSON.
 */
public class Task {
    String id;
    String mid;
    String type;
    Date when;
    boolean deleted;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Date getWhen() {
        return when;
    }

    public void setWhen(Date when) {
        this.when = when;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
