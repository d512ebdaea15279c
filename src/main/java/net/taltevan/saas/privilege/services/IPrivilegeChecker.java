/*
 * Declares three ways to decide whether a user of a merchant may act: by action group id, by an
 * app's stock rule name, or by the requested URL. Each returns true when the action is allowed.
 */
package net.taltevan.saas.privilege.services;

import javax.servlet.http.HttpServletRequest;

public interface IPrivilegeChecker {

    /**
     * 通过rule判断权限
     */
    public boolean hasPrivilege(String ruleId, String appId, String userId, String merchantId, HttpServletRequest request) throws Exception;

    /**
     * 通过内部的应用的rulName判断权限
     */
    public boolean hasStockPrivilege(String ruleName, String appId, String userId, String merchantId, HttpServletRequest request) throws Exception;

    /**
     * 通过Url判断权限
     */
    public boolean hasUrlPrivilege(String url, String userId, String merchantId, HttpServletRequest request) throws Exception;
}
