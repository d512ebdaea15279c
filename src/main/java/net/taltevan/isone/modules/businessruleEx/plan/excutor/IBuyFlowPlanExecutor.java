package net.taltevan.isone.modules.businessruleEx.plan.excutor;

import java.util.List;

import net.taltevan.isone.modules.businessruleEx.plan.bean.BuyFlowPlan;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyItem;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyOrderOrCart;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RuleResult;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.planResults.BuyFlowPlanResult;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralBuyFlowRule;

import org.json.JSONObject;

/**
 * Runs buy-flow plans on an order or cart. The device and platform arguments take the
 * IPlanExecutor values.
 */
public interface IBuyFlowPlanExecutor extends IPlanExecutor {
    /**
     * @param order      待执行的订单或购物车
     * @param plan       BuyFlowPlan
     * @param memberID   会员id
     * @param platform   平台  pc 或者 mobile
     */
    List<BusinessRule> getApplicableRules(BuyOrderOrCart order, BuyFlowPlan plan, String memberID, String platform);

    /**
     * 获取 满足规则，但是还没有对其应用规则的  结果
     */
    List<BusinessRule> getRulesNotApplied(BuyOrderOrCart order, BuyFlowPlan plan, String memberID, String platform);


    /**
     * In this method plan is the last parameter, while in the neighbouring methods it comes third.
     */
    List<GeneralBuyFlowRule> getRulesForItem(BuyOrderOrCart order, BuyItem item, String memberID, String platform, BuyFlowPlan plan) throws Exception;

    /**
     * Here plan comes before memberID. Because the trailing arguments are all Strings, swapping
     * them still compiles.
     */
    List<BusinessRule> getRulesNotAppliedForItem(BuyOrderOrCart order, BuyItem item, BuyFlowPlan plan, String memberID, String platform) throws Exception;


    /**
     * 返回一个规则应用结果的辅助函数，方便测试。
     *
     * @param order    待执行的订单或购物车
     * @param item     待执行的 buyItem
     * @param plan
     * @param memberID 会员id
     * @param platform 平台  pc 或者 mobile
     * @return 三个List  第一个是用券，第二个是积分，第三个是赠品。
     * @throws Exception
     */
    public List<List<RuleResult>> executeRulesForItem(BuyOrderOrCart order, BuyItem item, BuyFlowPlan plan, String memberID, String platform) throws Exception;

    /**
     * 核心功能函数
     * 启动方法
     *
     * @param order    待执行的订单或购物车
     * @param memberId 会员id
     * @param device   平台  pc 或者 mobile
     * @return BuyFlowPlanResult
     * @throws Exception
     */
    BuyFlowPlanResult executePlan(BuyOrderOrCart order, String memberId, String device) throws Exception;

    /**
     * 到商品详情页面，应该显示的购买流程规则、赠送积分规则、赠送卡券规则
     */
    List<BusinessRule> getRulesForProduct(String productId, String memberID, String platform) throws Exception;


    public BuyFlowPlanResult setAfterAddOrderRules(BuyOrderOrCart order, String memberId, String platform) throws Exception;



    void populateRules(JSONObject input, String device) throws Exception;

    /**
     * 在【经模拟匹配】后，产生了一个优惠结果。为了实现规则执行日志，就需要沿用当初匹配的 PlanVersion 日志信息，结果才能保存。
     *
     * @param input
     * @param device
     * @param newPlanVersionId 设为0，则根据时间匹配PlanVersion。  非零，则使用该 PlanVersion
     * @return
     * @throws Exception
     */
    boolean executePlans(JSONObject input, String device, long newPlanVersionId, boolean simulation) throws Exception;
}
