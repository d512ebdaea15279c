/*
 * Reports the points a rule awarded, labelled with the account type name that AccountTypeUtil
 * returns for shoppingIntegral. It builds a single message line from the rule's tips template or
 * from a default text.
 */
package net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.modules.account.AccountTypeUtil;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RuleResult;

import org.tuckey.web.filters.urlrewrite.utils.StringUtils;

public class HighPointResult extends RuleResult {
    BigDecimal points;

    public BigDecimal getPoints() {
        return points;
    }

    public void setPoints(BigDecimal points) {
        this.points = points;
    }

    @Override
    public List<String> getUserFriendlyMessages() {
        List<String> messages=new ArrayList<>();
        // Overwrites the stored points with a two-place value rounded half down, so 1.005 becomes
        // 1.00. Later getPoints calls also see this rounded value.
        points=points.setScale(2,BigDecimal.ROUND_HALF_DOWN);
        if(StringUtils.isBlank(getRule().getTips())){
            String msg=getRule().getName()+"：获得"+points+getAccountTypeName();
            messages.add(msg);
        }else{
            String msg=getRule().getTips();
            msg=msg.replace("{ruleName}",getRule().getName());
            msg=msg.replace("{amount}",points.toString());
            messages.add(msg);
        }
        this.setUserFriendlyMessages(messages);
        return messages;
    }

    @Override
    public String getActionType(){
        return getAccountTypeName();
    }

    public String getAccountTypeName(){
       return AccountTypeUtil.getAccountTypeName("shoppingIntegral");
    }
}
