package net.taltevan.isone.modules.businessruleEx.plan.excutor;

import java.util.List;

import net.taltevan.isone.modules.businessruleEx.plan.bean.BuyFlowPlan;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyItem;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyOrderOrCart;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RuleResult;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;

/**
 * 应当最终调用【IBuyFlowRuleExecutor】的 getResults和applyResult函数
 */
public interface IRuleExecutor {

    /**
     * @param memberID 会员id
     * @param platform 端
     * @param order    如果是商品列表页面，或者详情页面，则没有 order或购物车
     * @param rule     购买流程规则
     * @param plan     计划
     * @param buyItem  单个商品
     */
    RuleResult getRuleResults(BuyOrderOrCart order, BuyItem buyItem, BuyFlowPlan plan,
                              String memberID, String platform, BusinessRule rule) throws Exception;


    /**
     * @param memberID     会员id
     * @param platform     端
     * @param order        如果是商品列表页面，或者详情页面，则没有 order或购物车
     * @param rule         购买流程规则
     * @param plan         计划
     * @param buyItemsList 多个商品
     */
    RuleResult getRuleResults(BuyOrderOrCart order, List<BuyItem> buyItemsList, BuyFlowPlan plan, String memberID, String platform, BusinessRule rule) throws Exception;


    /**
     * 在保存订单之后调用，该函数设定订单参数、会员各参数，并添加日志
     * 【但是，考虑到立即生效的可能性，该函数也需要在订单创建后、保存订单前调用。】
     *
     * @param memberID 会员id
     * @param platform 端
     * @param order    如果是商品列表页面，或者详情页面，则没有 order或购物车
     * @param rule     购买流程规则
     * @param plan     计划
     * @param buyItem  单个商品
     */
    public RuleResult applyRuleResult(BuyOrderOrCart order, BuyItem buyItem, BuyFlowPlan plan, String memberID, String platform, BusinessRule rule) throws Exception;


    /**
     * 在保存订单之后调用，该函数设定订单参数、会员各参数，并添加日志
     * 【但是，考虑到立即生效的可能性，该函数也需要在订单创建后、保存订单前调用。】
     *
     * @param memberID     会员id
     * @param platform     端
     * @param order        如果是商品列表页面，或者详情页面，则没有 order或购物车
     * @param rule         购买流程规则
     * @param plan         计划
     * @param buyItemsList 多个商品
     */
    RuleResult applyRuleResult(BuyOrderOrCart order, List<BuyItem> buyItemsList, BuyFlowPlan plan, String memberID, String platform, BusinessRule rule) throws Exception;
}
