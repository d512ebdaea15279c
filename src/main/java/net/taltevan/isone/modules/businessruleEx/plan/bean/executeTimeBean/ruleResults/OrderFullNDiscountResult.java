/*
 * Builds the message for an order-level full-N discount from the inherited discount and
 * buyMoreAmount fields. It names its action type the same way DiscountResult does.
 */
package net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.modules.businessruleEx.plan.BusinessRuleHelper;

import org.apache.commons.lang.StringUtils;

public class OrderFullNDiscountResult extends DiscountResult {
    @Override
    public List<String> getUserFriendlyMessages() {
        List<String> messages=new ArrayList<>();
        String msg=null;
        try {
            //检查折扣是否大于0
            if(discount!=null&&discount.compareTo(BigDecimal.ZERO)>0){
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
                if(StringUtils.isBlank(getRule().getRecommend())){
                    msg= getRule().getName();
                }else{
                    msg=getRule().getRecommend();
                    msg=msg.replace("{ruleName}",getRule().getName());
                    msg=msg.replace("{buyMoreAmount}",buyMoreAmount.toString());
                }
                messages.add(msg);
            }
        }catch (Exception e){
            msg=e.getMessage();
            e.printStackTrace();
        }
        // Exceptions, such as one from a null rule, are printed and leave the list empty, and that
        // empty list is still stored on the parent.
        super.setUserFriendlyMessages(messages);
        return messages;
    }

    /***
     * 根据规则类型取得优惠方式名称，取不到时为"直降"
     * @return
     */
    @Override
    public String getActionType() {
        {
            try {
                // Same lookup as DiscountResult.getActionType: the rule type's name from
                // BusinessRuleHelper, with any exception printed and answered by the direct-cut
                // label.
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
}
