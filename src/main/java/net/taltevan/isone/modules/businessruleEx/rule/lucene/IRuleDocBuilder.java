/*
 * Contract for turning one business rule into a JSON search document; implementations may throw.
 */
package net.taltevan.isone.modules.businessruleEx.rule.lucene;

import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;

import org.json.JSONObject;

/**
 * 描述: 构建规则的搜索引擎 lucene文档
 */
public interface IRuleDocBuilder {
      JSONObject getDocument(BusinessRule rule) throws Exception ;
}
