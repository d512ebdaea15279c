/*
 * A general rule plan for member grade changes. It adds an upgrade type, which the setter does not
 * check against the one_step and step_by_step constants declared below.
 */
package net.taltevan.isone.modules.businessruleEx.plan.bean;

public class UpOrDownGradeRulePlan extends GeneralRulePlan{
    String upGradeType;

    public String getUpGradeType() {
        return upGradeType;
    }

    public void setUpGradeType(String upGradeType) {
        this.upGradeType = upGradeType;
    }
    public static final String UpGradeType_One_Step = "one_step";
    public static final String UpGradeType_Step_By_Step = "step_by_step";
}
