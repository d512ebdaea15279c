package net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean;

import java.util.List;

/**
 * Groups rule results under a renderer name. GroupOps lists the ways a group's results can
 * combine.
 */
public class RuleResultGroup{
    List<RuleResult>   results;
    String groupRenderer;

    enum  GroupOps {
        applyAll,  //应用组中的所有活动的 结果。
        applyOne,   //组中有多个规则组，        但只使用最符合的一个作为最终的结果。
        chooseOneByUser  //组中有多个规则组，        但需要用户选择一个后，才会作为最终结果。 这样的可以在结果中 直接用过滤来实现。过滤后的ruleResult 就没有被选用的那个。
    }

}
