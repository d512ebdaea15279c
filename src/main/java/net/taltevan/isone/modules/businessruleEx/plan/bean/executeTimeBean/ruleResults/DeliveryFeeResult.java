/*
 * Builds the delivery-fee message for a discount rule result and reports the delivery-fee label as
 * its action type.
 */
package net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class DeliveryFeeResult extends DiscountResult{

    @Override
    public List<String> getUserFriendlyMessages() {
        List<String> messages=new ArrayList<>();
        String msg=null;
        try {
            // A positive discount is shown as the amount taken off the fee, a negative one as a
            // full waiver, and null or zero shows only the rule name. For example, discount 5
            // yields the fee-cut text containing 5.
            if(discount!=null&&discount.compareTo(BigDecimal.ZERO)>0){
                msg=getRule().getName()+"：优惠配送费"+discount+"元";
                messages.add(msg);
            }else if(discount!=null&&discount.compareTo(BigDecimal.ZERO)<0){
                msg=getRule().getName()+"：全免配送费";
                messages.add(msg);
            }else{
                msg=getRule().getName();
                messages.add(msg);
            }
        }catch (Exception e){
            msg=e.getMessage();
        }

        return messages;
    }

    @Override
    public String getActionType(){
        return "运费";
    }
}
