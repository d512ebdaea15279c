package net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.planResults;

/***
 *  对某一个商品或订单的全部参加活动成功后的结果。
 */
public class PlanResult {
}
