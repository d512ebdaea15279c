/*
 * Login rule that grants a number of points, held as a BigDecimal so fractions fit; its type code
 * is LGP. Timing limits come from LoginBehaviorRule.
 */
package net.taltevan.isone.modules.businessruleEx.rule.bean;

import java.math.BigDecimal;

/**
 *   会员登录奖励积分
 */
public class LoginGivePointRule extends LoginBehaviorRule {
    BigDecimal points;

    public BigDecimal getPoints() {
        return points;
    }

    public void setPoints(BigDecimal points) {
        this.points = points;
    }
    @Override
    public String getType() {
        return "LGP";
    }
}
