/*
 * Declares storage for UrlRuleMapping rules, with adding, deleting by object or by id, clearing
 * all and paged listing, plus getUrlTarget, which resolves a URL to a UrlTarget.
 */
package net.taltevan.isone.modules.appmarket.service;

import java.util.List;

import net.taltevan.isone.modules.appmarket.bean.UrlRuleMapping;
import net.taltevan.isone.modules.appmarket.bean.UrlTarget;

public interface IUrlRuleService {

    public void addUrlRule(UrlRuleMapping urlRuleMapping) throws Exception;

    public void deleteUrlRule(UrlRuleMapping urlRuleMapping) throws Exception;

    public UrlTarget getUrlTarget(String url) throws Exception;

    public void deleteUrlRuleById(String id) throws Exception;

    public void clearAll() throws Exception;

    public List<UrlRuleMapping> getUrlRuleMappings(int start, int limit) throws Exception;

}
