/*
 * Grants the recommender of an order's buyer a shopping reward through the business rule engine.
 * onEvent walks from the order to its buyer, from the buyer's user record to its parentId, and
 * from there to the recommender's record. It returns 1 early whenever a link is missing or a user
 * is marked deleted. Only a missing order object is thrown to the caller; every later exception is
 * caught and written to the order log.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.Map;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.businessruleEx.IsoneBusinessRuleEngineEx;
import net.taltevan.isone.modules.businessruleEx.rule.bean.Behavior;
import net.taltevan.isone.modules.order.OrderUpdateLogHelper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;

import org.json.JSONObject;
import org.tuckey.web.filters.urlrewrite.utils.StringUtils;

/**
 * 推荐会员购物奖励
 *
 */
public class RecommendMemberRewardEvent implements EventHandler {
  private String eventName;
  /**
   * Rule expression; an order not matching it is skipped.
   */
  private String condition;

  @Override
  public int onEvent(String eventName, Map ctx) throws Exception {
    String orderId = (String) ctx.get("order_id");
    Object jObject = ctx.get("order_object");
    if (jObject == null) {
      throw new Exception("订单对象为空。");
    }
    try {
      JSONObject jOrder = (JSONObject) jObject;
      if (!OrderRuleHelper.isMatch(jOrder, condition)) {
        return 1;
      }
      //1.获得用户
      JSONObject jBuyerInfo = OrderUtil.getBuyerInfo(jOrder);
      if (jBuyerInfo == null) {
        return 1;
      }
      String userId = jBuyerInfo.optString("userId");
      JSONObject user = IsoneModulesEngine.userService.getUser(userId);
      if (user == null) {
        return 1;
      }
      if (user.optBoolean("isDeleted")) {
        return 1;
      }
      //2.获取用户的推荐人
      String recommendedUserLoginId = user.optString("parentId");
      if (StringUtils.isBlank(recommendedUserLoginId)) {//没有推荐人
        return 1;
      }
      JSONObject parentUser;
      //通过用户的id获取用户的信息
      if (recommendedUserLoginId.startsWith("u_")) {
        parentUser = IsoneModulesEngine.userService.getUser(recommendedUserLoginId);
      } else {//通过用户的登录名获取用户的信息
        parentUser = IsoneModulesEngine.userService.getUserByKey(recommendedUserLoginId);
      }
      if (parentUser == null) {//推荐人不存在
        return 1;
      }
      if (parentUser.optBoolean("isDeleted")) {//推荐人已被删除
        return 1;
      }
      String recommenderUserId = parentUser.optString("id");
      //3.执行业务规则
      IsoneBusinessRuleEngineEx.recommendMemberPlanExecutor.executePlan("head_merchant", recommenderUserId, userId, Behavior.shopping);
      //4.设置日志
      OrderUpdateLogHelper.addErrorLog(orderId, "u_sys", "执行了推荐会员购物奖励规则，推荐人【" + recommenderUserId + "】被推荐人【" + userId + "】");
    } catch (Exception e) {
      OrderUpdateLogHelper.addErrorLog(orderId, "u_sys", "执行推荐会员购物奖励规则出现异常，异常信息为:" + e.getMessage());
      e.printStackTrace();
    }
    return 1;
  }

  @Override
  public String getEventName() {
    return eventName;
  }

  public void setEventName(String eventName) {
    this.eventName = eventName;
  }

  public String getCondition() {
    return condition;
  }

  public void setCondition(String condition) {
    this.condition = condition;
  }
}
