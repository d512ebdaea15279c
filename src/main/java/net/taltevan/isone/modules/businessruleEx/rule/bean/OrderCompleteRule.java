/*
 * Order-level buy-flow rule holding BuyUserPromoteRange conditions.
 */
package net.taltevan.isone.modules.businessruleEx.rule.bean;

import java.util.List;

/**
 *  交易成功，大家都获积分之类
 *      作为获取积分的规则，可以对其他会员起作用，例如 直接推荐，间接推荐之类，或者是 part分红之类的
 *
 */
public class OrderCompleteRule extends GeneralBuyFlowRule {

    List<BuyUserPromoteRange> ranges;

    public List<BuyUserPromoteRange> getRanges() {
        return ranges;
    }

    public void setRanges(List<BuyUserPromoteRange> ranges) {
        this.ranges = ranges;
    }

    /**
     * Fixed at false, so setProductRule inherited from GeneralBuyFlowRule cannot make this a
     * product rule.
     */
    @Override
    public boolean isProductRule() {
        return false;
    }
}
