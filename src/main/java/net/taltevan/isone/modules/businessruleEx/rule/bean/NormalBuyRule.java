/*
 * Order-completion rule whose only addition is its type code NBR.
 */
package net.taltevan.isone.modules.businessruleEx.rule.bean;

public class NormalBuyRule extends OrderCompleteRule {

    @Override
    public String getType() {
        return "NBR";
    }

}
