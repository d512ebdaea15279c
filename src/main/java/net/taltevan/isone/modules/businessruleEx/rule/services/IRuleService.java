package net.taltevan.isone.modules.businessruleEx.rule.services;

import java.util.List;

import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;

/**
 * Rule ids carry the rule type, which getTypeFromId extracts. Listing and counting are per type,
 * with from and number selecting a page of that type's list.
 */
public interface IRuleService {

	/**
	 * 增加一条促销规则，返回rule的id
	 * @param rule
	 * @throws Exception
	 */
    String addRule(BusinessRule rule) throws Exception;

	/**
	 * 根据规则ID取得一条规则
	 * @param id
	 * @throws Exception
	 */
    BusinessRule getRule(String id) throws Exception;

	/**
	 * 更新规则
	 * @param rule
	 * @throws Exception
	 */
    void updateRule(BusinessRule rule) throws Exception;

	/**
	 * 删除规则
	 * @param id
	 * @throws Exception
	 */
    void deleteRule(String id) throws Exception;

	/**
	 * 得到规则列表
	 * @param type
	 * @param from
	 * @param number
	 * @throws Exception
	 */
    List<BusinessRule> getRules(String type, int from, int number) throws Exception;

    /**
     * 得到规则列表
     * @param ruleIds
     * @throws Exception
     */
    List<BusinessRule> getRulesByIds(List<String> ruleIds) throws Exception ;

	/**
	 * 得到指定类型的促销规则数目
	 * @param type
	 * @throws Exception
	 */
    long getCount(String type) throws Exception;

	/**
	 * 根据促销规则id得到promotionRule的类型
	 * @param id
	 */
    public String getTypeFromId(String id);
}
