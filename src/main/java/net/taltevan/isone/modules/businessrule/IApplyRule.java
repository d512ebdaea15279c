package net.taltevan.isone.modules.businessrule;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implementations must match these names exactly as written, including GiftCardApplyRule and
 * SufficientRebateApplyRule. getOrderPresentRealAmount takes jCart first and then merId and
 * memberId, unlike the others, which start with merId. orderDeliveryByCart also takes oldRuleIds
 * as one string and memberIntegralAmount as a long. presentByCartApplyRule takes ruleType, jCart
 * and isCheckMemberLevel, beyond what its Javadoc lists. getIsSureRules accepts several rule types
 * as an array, while the other methods take one ruleType string. getCommonBusinessRule returns a
 * two-level map of lists and SufficientRebateApplyRule a map of lists, so Map.get gives null for a
 * missing key.
 */
public interface IApplyRule {

    /**
     * 验证并应用会员注册的业务规则
     *
     * @param merId
     * @param memberType
     * @param memberId
     * @return
     * @throws Exception
     */
    public List<JSONObject> memberRegistration(String merId, int memberType, String memberId) throws Exception;

    /**
     * 验证并应用会员推荐的业务规则
     *
     * @param merId
     * @param memberId
     * @return
     * @throws Exception
     */
    public List<JSONObject> recommendedMember(String merId, String memberId) throws Exception;

    /**
     * 用户购物 并确认收货后  购物的业务规则
     *
     * @param merId
     * @param jCart
     * @return
     * @throws Exception
     */
    public List<JSONObject> orderDeliveryByCart(String merId, JSONObject jCart, String oldRuleIds, long memberIntegralAmount) throws Exception;

    /**
     * 计算订单满多少返现额度的 业务规则
     *
     * @param merId
     * @param jCart
     * @return
     * @throws Exception
     */
    public List<JSONObject> orderRebateByCart(String merId, JSONObject jCart) throws Exception;

    /**
     * 用户购物款 到帐 或 送货到付款(给供应商)  使用购物卡  的业务规则
     *
     * @param merId
     * @param jCart
     * @return
     * @throws Exception
     */
    public List<JSONObject> orderUseCardByCart(String merId, JSONObject jCart) throws Exception;

    /**
     * 整单赠送礼品业务规则应用
     *
     * @param merId
     * @param memberId
     * @param ruleId
     * @return
     * @throws Exception
     */
    public JSONObject presentApplyRule(String merId, String memberId, String ruleId) throws Exception;

    /**
     * 入会商品赠送业务规则应用
     *
     * @param merId
     * @param memberId
     * @param ruleId
     * @return
     * @throws Exception
     */
    public JSONObject presentByCartApplyRule(String merId, String memberId, String ruleId, String ruleType, JSONObject jCart,boolean isCheckMemberLevel) throws Exception;

    /**
     * 购物赠送积分
     *
     * @param merId
     * @param memberId
     * @return
     * @throws Exception
     */
    public JSONObject shoppingIntegralApplyRule(String merId, String memberId, String ruleType,JSONObject jCart) throws Exception;

    /**
     * 购物赠送积分,计算某商品获得的积分
     *
     * @param merId
     * @param memberId
     * @param productId
     * @param jRule
     * @return
     * @throws Exception
     */
    public JSONObject getProductIntegral(String merId, String memberId, String productId, JSONObject jRule) throws Exception;

    /**
     * 赠送卡活动(黄金组规则和钻石规则)
     *
     * @param merId
     * @param jCart
     * @return
     * @throws Exception
     */
    public List<JSONObject> GiftCardApplyRule(String merId, JSONObject jCart) throws Exception;

    /**
     * 移除赠送礼品
     *
     * @param jCart
     * @throws Exception
     */
    public void removePresentByCart(JSONObject jCart) throws Exception;

    /**
     * 购物车刷新时检测当前用户符合哪些业务规则
     *
     * @param merId
     * @param memberId
     * @param ruleType
     * @param jCart
     * @return
     * @throws Exception
     */
    public JSONObject checkCartBusinessRule(String merId, String memberId, String ruleType, JSONObject jCart) throws Exception;

    /**
     * 应用赠券赠积分业务规则
     * @param merId
     * @param memberId
     * @param ruleList
     * @throws Exception
     */
    public void applyCardOrIntegralRule(String merId, String memberId, List<JSONObject> ruleList) throws Exception;
    /**
     * 会员升降级赠送积分和卡
     * @param merId
     * @param memberId
     * @throws Exception
     */
    public void memberGradeChangeApplyRule(String merId, String memberId) throws Exception;

    /**
     * 业务确认时用此方法计算订单满足多少赠券/赠品赠送额度
     * @param jCart
     * @param merId
     * @param memberId
     * @throws Exception
     */
    public int getOrderPresentRealAmount(JSONObject jCart, String merId, String memberId) throws Exception;

    /**
     * 按时间累计赠送卡片
     */
    public Map<String,List<JSONObject>> SufficientRebateApplyRule(String merId, JSONObject jCart) throws Exception;
    /**
     * 统一获取客户端需要提示的业务规则信息
     */
    public Map<String,Map<String,List<JSONObject>>> getCommonBusinessRule(String merId, JSONObject jCart) throws Exception;

    /**
     * 获取当前符合的有效赠送业务规则
     */
    public List<JSONObject> getIsSureRules(String merId, String memberId, String[] ruleType) throws Exception;

}
