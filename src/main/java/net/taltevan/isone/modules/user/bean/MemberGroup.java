/*
 * Plain bean for one member group: an id, a name, an icon, the id of its group type and a
 * common-group flag. The fields have no access modifier, so classes in this package can read and
 * write them without the setters. Nothing is checked, so the strings stay null until set.
 */
package net.taltevan.isone.modules.user.bean;

/**
 * A member group (grade) under a group type.
 */
public class MemberGroup {
    String id;
    String name;
    String icon;
    String groupTypeId;
    /**
     * False until set, like any boolean field.
     */
    boolean commonGroup;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getGroupTypeId() {
        return groupTypeId;
    }

    public void setGroupTypeId(String groupTypeId) {
        this.groupTypeId = groupTypeId;
    }

    public boolean isCommonGroup() {
        return commonGroup;
    }

    public void setCommonGroup(boolean commonGroup) {
        this.commonGroup = commonGroup;
    }
}
