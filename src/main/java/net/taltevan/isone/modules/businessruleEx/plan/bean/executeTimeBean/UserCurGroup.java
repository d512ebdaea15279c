/*
 * Holds one membership as plain properties: the group ids and three long times, with no checks
 * between them.
 */
package net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean;

/**
 * The member group a user holds now, with the time span it is valid for.
 */
public class UserCurGroup {
    String groupId;
    String allGroupId;
    long createTime;
    long beginTime;
    /**
     * All three times start at 0 until set; nothing here checks that beginTime is at or before
     * endTime or judges whether the span is current.
     */
    long endTime;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getAllGroupId() {
        return allGroupId;
    }

    public void setAllGroupId(String allGroupId) {
        this.allGroupId = allGroupId;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
