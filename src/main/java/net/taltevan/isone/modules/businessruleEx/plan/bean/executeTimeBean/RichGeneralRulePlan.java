/*
 * Wraps the data of an existing GeneralRulePlan in a subclass instance by copying ten of its
 * properties through the inherited setters. The instance also carries two rule lists, available
 * and executable, which the constructor leaves null.
 */
package net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean;

import java.util.List;

import net.taltevan.isone.modules.businessruleEx.plan.bean.GeneralRulePlan;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;

public class RichGeneralRulePlan extends GeneralRulePlan {
/**
 * The superclass no-argument constructor runs implicitly before the copying; the source plan is
 * read directly, so passing null throws NullPointerException at the first getter.
 */
public RichGeneralRulePlan(GeneralRulePlan plan){
    super.setId( plan.getId() );
    super.setName( plan.getName() );
    super.setDescription(plan.getDescription());
    super.setBeginDate(plan.getBeginDate());
    super.setEndDate(plan.getEndDate());
    super.setEnabled(plan.isEnabled());
    super.setLastModifiedDate(plan.getLastModifiedDate());
    super.setType(plan.getType());
    super.setMutuallyExclusiveRules(plan.getMutuallyExclusiveRules());
    super.setMid( plan.getMid() );
    }


    /**
     * The setters keep the caller's list instances, so the getters return those same lists.
     */
    List<BusinessRule> availableRules;
    List<BusinessRule> executableRules;

    public List<BusinessRule> getAvailableRules() {
        return availableRules;
    }

    public void setAvailableRules(List<BusinessRule> availableRules) {
        this.availableRules = availableRules;
    }

    public List<BusinessRule> getExecutableRules() {
        return executableRules;
    }

    public void setExecutableRules(List<BusinessRule> executableRules) {
        this.executableRules = executableRules;
    }
}
