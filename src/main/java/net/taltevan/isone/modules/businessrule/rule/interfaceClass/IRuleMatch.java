/*
 * Defines a rule matcher: match tests one rule against the matcher's data, and
 * getMatchBusinessRule returns the rules it accepted.
 */
package net.taltevan.isone.modules.businessrule.rule.interfaceClass;

import java.util.List;

import org.json.JSONObject;

/**
 * 判断购物车中商品是否符合该规则
 *
 */
public interface IRuleMatch {
    boolean match(JSONObject rule) throws Exception;

    /**
     * 获取匹配的营销规则列表
     */
    List<JSONObject> getMatchBusinessRule();
}
