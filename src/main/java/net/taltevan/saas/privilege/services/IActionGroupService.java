/*
 * Declares how action groups are stored and looked up: stock groups an app ships with, custom
 * groups a merchant adds per app, search by URL over both, and a list of app ids whose pages need
 * authorization.
 */
package net.taltevan.saas.privilege.services;

import java.util.List;

import net.taltevan.saas.privilege.bean.ActionGroup;

public interface IActionGroupService {

    // 获取应用自带的应用组
    public List<ActionGroup> getStockActionGroups(String appMd5, String appId) throws Exception;

    // 获取自定义的内置应用授权列表
    // 自定义的规则，指的是该商家的。
    List<ActionGroup> getCustomActionGroups(String merchantId, String appId) throws Exception;

    // 通过单个URL，查找匹配的功能授权
    public List<ActionGroup> searchActionGroupByUrl(String merchantId, String url) throws Exception;

    // 获取商家所有自定义的功能授权
    public List<ActionGroup> getAllCustomActionGroups(String merchantId) throws Exception;

    // 增加功能授权
    public void addActionGroup(ActionGroup actionGroup) throws Exception;

    /**
     * Update and delete both find the stored group by its id.
     */
    public void updateActionGroup(ActionGroup actionGroup) throws Exception;

    public void deleteActionGroup(String actionGroupId) throws Exception;

    // 得到所有oldApps列表
    public List<String> getOldAppIds() throws Exception;

    // 某个应用不需要授权了
    public void removeOldAppId(String appId) throws Exception;

    // 增加某个应用需要授权
    public void addOldAppId(String appId) throws Exception;
}
