/*
 * Grade rule bean that adds a list of upgrade ranges to its parent's settings and reports the
 * fixed type code "sbsuuodgr".
 */
package net.taltevan.isone.modules.businessruleEx.rule.bean;

import java.util.List;

public class StepByStepUserUpOrDownGradeRule extends GeneralUserUpOrDownGradeRule {
    List<UpGradeRange> upGradeRanges;

    public List<UpGradeRange> getUpGradeRanges() {
        return upGradeRanges;
    }

    public void setUpGradeRanges(List<UpGradeRange> upGradeRanges) {
        this.upGradeRanges = upGradeRanges;
    }

    @Override
    public String getType() {
        return "sbsuuodgr";
    }
}
