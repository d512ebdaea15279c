/*
 * Points-based promotion rule with type code PUPR, holding a list of UserPromoteRange conditions.
 * Per the class note, a percentage is measured against total points.
 */
package net.taltevan.isone.modules.businessruleEx.rule.bean;

import java.util.List;

/**
 *  积分晋升  包含多项
 *        百分比是对于 总积分而言的意思
 *        例如 ：积分为2000 积分比例满20% 用户晋升到结盟商a
 */
public class PointUserPromoteRule extends BusinessRule {
    List<UserPromoteRange> ranges;

    public List<UserPromoteRange> getRanges() {
        return ranges;
    }

    public void setRanges(List<UserPromoteRange> ranges) {
        this.ranges = ranges;
    }
    
	@Override
	public String getType() {
		return "PUPR";
	}

}
