/*
 * Turns a rule's JSON into its number generator by loading the class named in "ruleService"
 * through reflection and its no-argument constructor, or returns null when the rule or name is
 * missing.
 */
package net.taltevan.isone.modules.card.generaterulepolicy;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class GenerateCardNumberRuleHelper {

    public static IGenerateCardNumberRule getRuleService(JSONObject jRule) throws Exception {
        if(jRule==null){
            return null;
        }
        String rs = jRule.optString("ruleService");
        if(StringUtils.isBlank(rs)){
            return null;
        }
        Class t = Class.forName(rs);
        return (IGenerateCardNumberRule) t.newInstance();
    }


}
