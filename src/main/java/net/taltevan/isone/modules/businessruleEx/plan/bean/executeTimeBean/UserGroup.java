package net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean;

/**
 * A member group and the group type it belongs to.
 */
public class UserGroup {
    String groupId;
    String groupType;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupType() {
        return groupType;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }
}
