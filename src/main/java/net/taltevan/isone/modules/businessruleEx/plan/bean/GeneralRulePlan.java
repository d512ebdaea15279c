/*
 * A rule plan whose rules form one flat list of GeneralObject entries, which is null until set and
 * returned without copying.
 */
package net.taltevan.isone.modules.businessruleEx.plan.bean;

import java.util.List;

import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralObject;

public class GeneralRulePlan extends BusinessRulePlan{
    List<GeneralObject> rules;

    public List<GeneralObject> getRules() {
        return rules;
    }

    public void setRules(List<GeneralObject> rules) {
        this.rules = rules;
    }
}
