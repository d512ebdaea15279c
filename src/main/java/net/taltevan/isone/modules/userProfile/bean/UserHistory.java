/*
 * Plain bean for one recorded profile value: a record id, the user id, the key, the value and the
 * time it was recorded. The fields have no access modifier, so same-package code can set them
 * directly. No check is made on any of them.
 */
package net.taltevan.isone.modules.userProfile.bean;

/**
 * One remembered value of a user's profile (key and value) and when it was recorded.
 */
public class UserHistory {
    String id;
    String userId;
    String key;
    String value;
    /**
     * 0 until set. The unit of the time is whatever the caller stores.
     */
    long when;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public long getWhen() {
        return when;
    }

    public void setWhen(long when) {
        this.when = when;
    }
}
