/*
 * Carries the amount a discount rule took off, or, when no discount applied, how much more must be
 * bought, and turns either case into a user message. Subclasses for delivery fees and full-N
 * discounts override the message logic but reuse both fields. Rule name, type, tips and recommend
 * texts come from getRule() of RuleResult.
 */
package net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.modules.businessruleEx.plan.BusinessRuleHelper;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RuleResult;

import org.apache.commons.lang.StringUtils;

public class DiscountResult extends RuleResult {
    //订单规则的方式--折扣
    BigDecimal discount;

    //还需再买的金额
    BigDecimal buyMoreAmount=BigDecimal.ZERO;

    public BigDecimal getBuyMoreAmount() {
        return buyMoreAmount;
    }

    public void setBuyMoreAmount(BigDecimal buyMoreAmount) {
        this.buyMoreAmount = buyMoreAmount;
    }

    public BigDecimal getDiscount() {
        return discount;
    }

    public void setDiscount(BigDecimal discount) {
        // Mirrors the discount into extraInfo as its string form, or an empty string for null. The
        // two stay in step only when changes go through this setter.
        this.discount = discount;
        if(discount!=null){
            this.setExtraInfo(discount.toString());
        }else{
            this.setExtraInfo("");
        }
    }

    /***
     * 根据规则类型取得优惠方式名称，取不到时为"直降"
     * @return
     */
    @Override
    public String getActionType() {
        {
            try {
                // Any exception here, such as one from a null rule, is printed and also ends in
                // the direct-cut label, so this method never throws.
                String actionType=BusinessRuleHelper.getRuleTypeName(getRule().getType());
                if(StringUtils.isNotBlank(actionType)){
                    return actionType;
                }else{
                    return "直降";
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return "直降";
    }

    @Override
    public List<String> getUserFriendlyMessages() {
        List<String> messages=new ArrayList<>();
        String msg=null;
        try {
            if(discount!=null){
                // Only the default text uses the rounded value: two places, half up, so 3.456
                // shows as 3.46. A tips template gets the raw discount in {discount}.
                BigDecimal displayAmount = discount.setScale(2, RoundingMode.HALF_UP);
                if(StringUtils.isBlank(getRule().getTips())){
                    msg="您已满足"+getRule().getName()+"，已减"+displayAmount+"元";
                }else{
                    msg=getRule().getTips();
                    msg=msg.replace("{ruleName}",getRule().getName());
                    msg=msg.replace("{discount}",discount+"");
                }
                messages.add(msg);
            }else{
                // With no discount, a non-blank recommend template is filled with {ruleName} and
                // {buyMoreAmount}. buyMoreAmount starts at zero unless set.
                if(StringUtils.isBlank(getRule().getRecommend())){
                    msg= getRule().getName() +"，再买"+buyMoreAmount+"元，即可获得（更多）优惠。";
                }else{
                    msg=getRule().getRecommend();
                    msg=msg.replace("{ruleName}",getRule().getName());
                    msg=msg.replace("{buyMoreAmount}",buyMoreAmount.toString());
                }
                messages.add(msg);
            }
        }catch (Exception e){
            msg=e.getMessage();
        }
        // The list is stored on the parent even when an exception left it empty.
        super.setUserFriendlyMessages(messages);
        return messages;
    }
}
