/*
 * Declares the store for points rules and per-user rule logs: rule lookup by name or id, rule
 * update, listing by type and enabled flag, and the log that IntegralRuleHelper reads before
 * running a rule and rewrites after it.
 */
package net.taltevan.isone.modules.integralrule;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

public abstract interface IIntegralRuleService
{
	public static final String RULE_REGISTER = "register";//积分规则-初次注册
	public static final String RULE_LOGIN = "login";//积分规则-首次登录
	/**
	 * These are the ruleType strings IntegralRuleHelper compares to credit or debit points.
	 */
	public static final String RULETYPE_AWARD = "award";
	public static final String RULETYPE_PUNISH = "punish";
      
    
    
    public String getId(String ruleName);
    
    
    public JSONObject getIntegralRule(String id)throws Exception;
    
    public boolean updateIntegralRule(String id,JSONObject json)throws Exception;
    
    public ISortList getList(String ruleType, String enabled)throws Exception;
    
    public List<JSONObject> getListData(List<SortListObject> list, boolean descended)throws Exception;
    
    public List<JSONObject> getListDataByIds(List<String> idsList, boolean descended) throws Exception;
    
    
    public JSONObject getNearestRuleLog(String userId)throws Exception;
    
    /**
     * IntegralRuleHelper passes the whole per-user object here, with every rule's entry.
     */
    public boolean updateNearestRuleLog(String userId,JSONObject json)throws Exception;
}
